package jalneria.roundcube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MailCheckTest {
    private HttpServer server;
    private volatile String page;
    private volatile String cookieSeen;
    private Application app;

    @Before
    public void startServer() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.server(exchange -> {
            cookieSeen = exchange.getRequestHeaders().getFirst("Cookie");
            byte[] data = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.app_name);
    }

    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    private void check(int storedCount) {
        TestSupport.prefs().edit().putString("service_url", TestSupport.address(server) + "?_task=mail&_mbox=INBOX")
                .putString("service_cookie", RoundcubeSupport.encrypt(app, "ENCRYPTION_KEY_PLACEHOLDER", "sess=1", false))
                .putInt("service_mcount", storedCount).commit();
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);
    }

    @Test
    public void theMainScreenSetsTheCheckGoingAndNewMailIsNotified() {
        String url = TestSupport.address(server);
        TestSupport.saveAccount(url, "anna", "secret");
        TestSupport.prefs().edit().putInt("notification", 15).commit();
        roundcubeActivity main = Robolectric.buildActivity(roundcubeActivity.class).setup().get();
        RoundcubeSupport.notifyEnabled = true;
        CookieManager.getInstance().setCookie(url, "roundcube_sessid=abc");
        WebView web = (WebView) main.findViewById(R.id.web1);
        TestSupport.runOnPage(main.getLoginScript(), url + "?_task=mail&_mbox=INBOX", false, (JavascriptBridge) shadowOf(web).getJavascriptInterface("android"));
        TestSupport.idle();
        assertEquals(url + "?_task=mail&_mbox=INBOX", TestSupport.prefs().getString("service_url", ""));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(15 * 60000L, alarm.getIntervalMs());
        Intent start = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MyService.class.getName(), start.getComponent().getClassName());

        page = "<script>rcmail.set_unread_count(\\\"INBOX\\\",5,true);</script>";
        TestSupport.prefs().edit().putInt("service_mcount", 2).commit();
        Robolectric.buildService(MyService.class, start).create().startCommand(0, 1);
        assertTrue(cookieSeen.contains("roundcube_sessid=abc"));
        assertEquals(5, TestSupport.prefs().getInt("service_mcount", 0));
        assertEquals("Roundcube (5)", shadowOf(notification()).getContentTitle().toString());
        assertEquals(5, broadcasts().get(broadcasts().size() - 2).getIntExtra("mcount", 0));
        assertEquals(5, broadcasts().get(broadcasts().size() - 1).getIntExtra("badge_count", 0));
    }

    @Test
    public void fewerUnreadOnlyUpdates() {
        page = "rcmail.set_unread_count(\"INBOX\",3,true);";
        check(5);
        assertEquals(3, TestSupport.prefs().getInt("service_mcount", 0));
        assertEquals("jalneria.rc.UPDATE_WIDGET", broadcasts().get(0).getAction());
        assertNull(notification());
    }

    @Test
    public void signedOutStopsTheCheck() {
        RoundcubeSupport.startService(app);
        page = "<div id=\"login-form\"><form></form></div>";
        check(4);
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(notification()).getContentText().toString().startsWith("-100: "));
        assertEquals(0, TestSupport.prefs().getInt("service_mcount", -1));
    }

    @Test
    public void anUnreachableServerLeavesAllAsItWas() {
        server.stop(0);
        check(4);
        assertEquals(4, TestSupport.prefs().getInt("service_mcount", -1));
        assertTrue(broadcasts().isEmpty());
        assertNull(notification());
    }
}
