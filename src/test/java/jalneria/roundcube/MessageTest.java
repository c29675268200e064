/*
 * Drives messageActivity under Robolectric the way the Roundcube page would. open() stores an
 * account and sets the static Settings2 and RoundcubeSupport fields that the activity reads while
 * it is built. It then takes web1 as the message page, web2 as the body view, and the
 * JavascriptBridge that web1 exposes as "android". Each test calls bridge methods as the injected
 * script would, then idles the main looper so posted work runs. It then checks the last URL loaded
 * into web1, the data loaded into web2, started intents or dialogs.
 */
package jalneria.roundcube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    /**
     * The trailing slash matters: relative addresses are expected to resolve against it, so
     * "./?_task=mail&_mbox=INBOX..." in serverUrl loads as URL + "?_task=mail&_mbox=INBOX...".
     */
    private static final String URL = "https://mail.example/roundcube/";
    private messageActivity activity;
    private WebView page, body;
    private JavascriptBridge bridge;

    @Before
    public void open() {
        TestSupport.saveAccount(URL, "anna", "secret");
        Settings2.defaultUrl = URL;
        // False is the locked state, in which adsShowWhileLockedOnly expects one ad view; it must
        // be set before the build, since that test shows the value at build time decides the ads.
        RoundcubeSupport.notifyEnabled = false;
        RoundcubeSupport.serverUrl = "./?_task=mail&_mbox=INBOX&_uid=7&_action=show";
        activity = Robolectric.buildActivity(messageActivity.class).setup().get();
        page = (WebView) activity.findViewById(R.id.web1);
        body = (WebView) activity.findViewById(R.id.web2);
        // Commands are read off web1, so the bridge must be the one registered there; web2 carries
        // a separate "rcmail" interface.
        bridge = (JavascriptBridge) shadowOf(page).getJavascriptInterface("android");
    }

    /**
     * The activity sends commands by loading javascript: URLs, so this returns only the most
     * recent one, and each assertion must follow its own action.
     */
    private String pageScript() {
        return shadowOf(page).getLastLoadedUrl();
    }

    private String countText() {
        return ((TextView) activity.findViewById(R.id.rcmcountdisplay)).getText().toString();
    }

    /**
     * Feeds a body the way the page script does: style sheet, HTML, count text, then a "refresh"
     * broadcast. idle() lets the broadcast reach the activity so web2 and the count view are
     * updated before any check.
     */
    private void showBody(String html) {
        bridge.addCss("skins/larry/mail.css");
        bridge.setHtml(html, -1);
        bridge.setRcmcountdisplay("Message 3 of 9");
        bridge.sendBroadcast("refresh");
        TestSupport.idle();
    }

    @Test
    public void readsTheMessageBodyInTheChosenEncoding() {
        assertEquals(URL + "?_task=mail&_mbox=INBOX&_uid=7&_action=show", pageScript());
        // A finished load of a message address is expected to inject the script that reads the
        // element with id messagebody.
        shadowOf(page).getWebViewClient().onPageFinished(page, URL + "?_task=mail&_uid=7");
        assertTrue(pageScript().contains("getElementById('messagebody')"));

        // The title closes the title tag early; the check below needs it escaped inside the body's
        // title element, and the body data is URL-encoded, hence the decode.
        bridge.setTitle("Roundcube :: Q1 </title><b>");
        showBody("<div>Dear Anna</div>");
        assertTrue(shadowOf(body).getLastLoadData().data.contains("Dear Anna"));
        assertTrue(URLDecoder.decode(shadowOf(body).getLastLoadData().data, StandardCharsets.UTF_8)
                .contains("<title>Roundcube :: Q1 &lt;/title&gt;&lt;b&gt;</title>"));
        assertEquals("Message 3 of 9", countText());

        shadowOf(activity).clickMenuItem(R.id.menu_encoding3);
        // Item 1 of the encoding list is expected to reload the body with charset windows-1250 in
        // its mime type.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("text/html; charset=windows-1250", shadowOf(body).getLastLoadData().mimeType);
    }

    @Test
    public void buttonsKeysAndSwipesMoveBetweenMessagesWithNotices() {
        showBody("<div>Body</div>");
        activity.findViewById(R.id.page_next).performClick();
        assertEquals("javascript:rcmail.command('nextmessage','',this);", pageScript());
        // Running the posted notice replaces the count with the next_message string.
        TestSupport.idle();
        assertEquals(activity.getString(R.string.next_message), countText());

        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("javascript:rcmail.command('previousmessage','',this);", pageScript());
        activity.findViewById(R.id.page_last).performClick();
        assertEquals("javascript:rcmail.command('lastmessage','',this);", pageScript());

        View count = activity.findViewById(R.id.rcmcountdisplay);
        long now = SystemClock.uptimeMillis();
        // Down at x 10 and up at x 400 is a 390-pixel swipe to the right on the count view,
        // expected to go to the previous message.
        count.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        count.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 400, 12, 0));
        assertEquals("javascript:rcmail.command('previousmessage','',this);", pageScript());

        // Twenty seconds of looper time let the delayed restore run, bringing back the saved count
        // text and the page_first button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("Message 3 of 9", countText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_first).getVisibility());
    }

    @Test
    public void linksMailtoSmsAndRemoteContent() throws Exception {
        showBody("<div>Call me</div>");
        // the mail's page reaches rcmail.command alone, and its commands still run on the message page
        Object rcmail = shadowOf(body).getJavascriptInterface("rcmail");
        for (Method method : rcmail.getClass().getMethods())
            if (method.isAnnotationPresent(JavascriptInterface.class)) assertEquals("command", method.getName());
        // The call reaches web1 only after idle(), as a javascript: URL carrying just the command
        // name.
        rcmail.getClass().getMethod("command", String.class).invoke(rcmail, "load-remote");
        TestSupport.idle();
        assertEquals("javascript:rcmail.command('load-remote')", pageScript());

        bridge.setMessageBody("<p>Call me</p>");
        // "display: block" is expected to show the show_content view, whose click sends
        // load-images to web1.
        bridge.setShowContent("display: block");
        TestSupport.idle();
        View showContent = activity.findViewById(R.id.show_content);
        assertEquals(View.VISIBLE, showContent.getVisibility());
        showContent.performClick();
        assertEquals("javascript:rcmail.command('load-images')", pageScript());

        // True means web2 does not load the link itself; an intent carrying the address is started
        // instead.
        assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "https://elsewhere.example/a"));
        assertEquals("https://elsewhere.example/a", shadowOf(activity).getNextStartedActivity().getDataString());

        // A mailto link hands over to urlActivity, with the address in mailtoAddress and serverUrl
        // set to the compose address under URL.
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "mailto:bob@mail.example");
        assertEquals(urlActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("bob@mail.example", RoundcubeSupport.mailtoAddress);
        assertEquals(URL + "?_task=mail&_action=compose", RoundcubeSupport.serverUrl);

        shadowOf(activity).clickMenuItem(R.id.menu_sendsms);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS text comes from the last setMessageBody with its tags removed; trim() allows for
        // whitespace around it.
        assertEquals("Call me", sms.getStringExtra("sms_body").trim());
    }

    @Test
    public void deleteMoveAndReplyUseTheToolbar() {
        bridge.clearMessageToolbarBtn();
        // The class "button delete" is expected to bind the delete view, and its onclick source
        // runs wrapped in a function so its return statement is valid.
        bridge.addMessageToolbarBtn("button delete", "return rcmail.command('delete','',this,event)");
        activity.findViewById(R.id.delete).performClick();
        assertEquals("javascript:(function(){return rcmail.command('delete','',this,event)})();", pageScript());

        RoundcubeSupport.folders.clear();
        // The first mailbox is marked selected; item 0 still leads to Old's, so the selected Inbox
        // is not first in the move list.
        bridge.addMailbox("Inbox", "rcmliINBOX", "INBOX", "mailbox inbox selected");
        bridge.addMailbox("Old", "rcmliOld", "Old's", "mailbox");
        activity.findViewById(R.id.move).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The quote in "Old's" is escaped for the single-quoted string, and move runs only when
        // moveto returns a false value.
        assertEquals("javascript:if (!rcmail.command('moveto','Old\\'s')) {rcmail.command('move','Old\\'s');};", pageScript());

        activity.findViewById(R.id.reply).performClick();
        assertEquals("javascript:rcmail.command('plugin.replynewwindow');", pageScript());
        String compose = URL + "?_task=mail&_reply_uid=7&_action=compose";
        shadowOf(page).getWebViewClient().onPageFinished(page, compose);
        assertEquals(urlActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(compose, RoundcubeSupport.serverUrl);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadsAnAttachmentOverHttpWithCookieAndAuth() throws Exception {
        final List<String> seen = new ArrayList<String>();
        // Records Cookie and Authorization for every request. A request without Authorization gets
        // 401 and a Basic challenge, so the download must retry with the account's credentials to
        // get the 17-byte body.
        HttpServer server = TestSupport.server(exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            seen.add(exchange.getRequestHeaders().getFirst("Cookie") + "|" + auth);
            if (auth == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"mail\"");
                exchange.sendResponseHeaders(401, -1);
            } else {
                byte[] data = "quarterly numbers".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "text/plain");
                exchange.sendResponseHeaders(200, data.length);
                exchange.getResponseBody().write(data);
            }
            exchange.close();
        });
        try {
            Settings2.defaultUrl = TestSupport.address(server);
            Settings2.cookie = "roundcube_sessid=abc";
            // 0 selects the download the app does itself; the relative link resolves against the
            // server's address.
            Settings2.downloadManager = 0;
            Settings2.getCurrentAccount().authUsername = "web";
            Settings2.getCurrentAccount().authPassword = "gate";
            // The filename is percent-encoded; the file is expected as "report Q1.txt".
            shadowOf(body).getDownloadListener().onDownloadStart("?_task=mail&_action=get&_uid=7&_part=2",
                    "agent", "attachment; filename=\"report%20Q1.txt\"", "text/plain", 17);
            File saved = new File(new File(Environment.getExternalStorageDirectory(), "Roundcube"), "report Q1.txt");
            // The download runs off the main thread; this waits at most 200 × 50 ms = 10 s, idling
            // each round so main-thread callbacks run.
            for (int i = 0; i < 200 && !saved.exists(); i++) {
                Thread.sleep(50);
                TestSupport.idle();
            }
            assertEquals("quarterly numbers", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            // Only the last request is checked; it must carry the session cookie and the Basic
            // header built from authUsername and authPassword.
            assertEquals("roundcube_sessid=abc|Basic d2ViOmdhdGU=", seen.get(seen.size() - 1));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadsWithTheDownloadManagerOrInTheBrowser() {
        Settings2.cookie = "roundcube_sessid=abc";
        // 1 selects the system DownloadManager: one request carrying the session cookie, then the
        // downloads screen.
        Settings2.downloadManager = 1;
        shadowOf(body).getDownloadListener().onDownloadStart(URL + "?_task=mail&_action=get&_uid=7&_part=2",
                "agent", "attachment; filename=\"plan.pdf\"", "application/pdf", 10);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertTrue(shadowOf(shadowOf(manager).getRequest(0)).getRequestHeaders().toString().contains("roundcube_sessid=abc"));
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());

        // 2 hands the link to another app, resolved against URL as the intent's data.
        Settings2.downloadManager = 2;
        shadowOf(body).getDownloadListener().onDownloadStart("?_task=mail&_action=get&_uid=7&_part=3",
                "agent", "attachment; filename=\"plan.pdf\"", "application/pdf", 10);
        assertEquals(URL + "?_task=mail&_action=get&_uid=7&_part=3", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void adsShowWhileLockedOnly() {
        LinearLayout adContainer = (LinearLayout) activity.findViewById(R.id.adViewFB);
        assertEquals(1, adContainer.getChildCount());
        // Delivers the ad's posted onError, after which adWeb is expected visible.
        TestSupport.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adWeb).getVisibility());

        RoundcubeSupport.notifyEnabled = true;
        messageActivity unlocked = Robolectric.buildActivity(messageActivity.class).setup().get();
        assertEquals(0, ((LinearLayout) unlocked.findViewById(R.id.adViewFB)).getChildCount());
        assertFalse(unlocked.findViewById(R.id.adWeb).getVisibility() == View.VISIBLE);
    }
}
