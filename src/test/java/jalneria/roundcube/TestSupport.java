package jalneria.roundcube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests. */
class TestSupport {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return context().getSharedPreferences("roundcube", Context.MODE_PRIVATE);
    }

    /** Stores account slot 0 as the settings screen would. */
    static void saveAccount(String url, String username, String password) {
        Settings2.loadSettings(context(), prefs());
        AccountConfig account = Settings2.accounts[0];
        account.url = url;
        account.username = username;
        account.password = password;
        SharedPreferences.Editor editor = prefs().edit();
        Settings2.saveSettings(context(), editor);
        editor.commit();
    }

    /** A broadcast as the bridge sends it, delivered. */
    static void broadcast(String action, String message) {
        context().sendBroadcast(new Intent(action).putExtra("message", message));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view of a dialog that shows the text. */
    static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    static void clickText(Dialog dialog, int text) {
        clickText(dialog.getWindow().getDecorView(), context().getString(text));
    }

    /** A server on this machine's loopback address. */
    static HttpServer server(HttpHandler handler) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String address(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
