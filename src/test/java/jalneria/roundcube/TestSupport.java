/*
 * Shares helpers across the tests. context() and prefs() give Robolectric's application and its
 * "roundcube" preferences, and saveAccount writes account slot 0 through Settings2. idle() runs
 * everything queued on the main looper, and clickText finds a dialog view by its text. runOnPage
 * runs an injected script under Rhino against a small fake document, and server()/address() start
 * a loopback HTTP server.
 */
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

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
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
        // commit() writes synchronously, so an activity built right after reads the account.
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

    /** Clicks the view of a dialog that shows the text; false when none shows it. */
    static boolean clickText(View view, String text) {
        // Depth-first: the first view in child order whose text matches is clicked and the search
        // stops; contentEquals also matches styled text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
            return true;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Ignores whether a view was found, so a missing text clicks nothing and fails nothing here.
     */
    static void clickText(Dialog dialog, int text) {
        clickText(dialog.getWindow().getDecorView(), context().getString(text));
    }

    /**
     * Runs an injected script, with the bridge as "android", on a page at the address that holds Roundcube's
     * login form where login is set. Returns how often the form was submitted.
     */
    static int runOnPage(String script, String address, boolean login, JavascriptBridge android) {
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            // Level -1 runs Rhino in interpreted mode, so no Java classes are generated for the
            // script.
            js.setOptimizationLevel(-1);
            Scriptable page = js.initStandardObjects();
            ScriptableObject.putProperty(page, "android", org.mozilla.javascript.Context.javaToJS(android, page));
            // The fake document holds the two login fields, the form only when login is true, and
            // location.href. The address sits inside single quotes, so it must not contain one. A
            // leading javascript: is removed so injected URLs run as plain script.
            js.evaluateString(page, "submitted=0;fields={rcmloginuser:{},rcmloginpwd:{}};"
                    + (login ? "fields['login-form']={tagName:'FORM',submit:function(){submitted++;}};" : "")
                    + "document={location:{href:'" + address + "'},getElementById:function(id){return fields[id];}};"
                    + script.replaceFirst("^javascript:", ""), "page", 1, null);
            return ((Number) page.get("submitted", page)).intValue();
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    /** A server on this machine's loopback address. */
    static HttpServer server(HttpHandler handler) throws Exception {
        // Port 0 picks a free port; the context "/" handles every path.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String address(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
