package jalneria.roundcube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ComposeTest {
    private static final String URL = "https://mail.example/roundcube/";

    private static String encodeURIComponent(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
    }

    @Test
    public void newMessageFromTheMenuPutsAMailtoAddressInTo() {
        TestSupport.saveAccount(URL, "anna", "secret");
        roundcubeActivity main = Robolectric.buildActivity(roundcubeActivity.class).setup().get();
        RoundcubeSupport.mailtoAddress = "bob@mail.example";
        shadowOf(main).clickMenuItem(R.id.menu_compose);
        assertEquals(URL + "?_task=mail&_action=compose", RoundcubeSupport.serverUrl);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(urlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", RoundcubeSupport.mailtoAddress);

        RoundcubeSupport.mailtoAddress = "o'brien@mail.example";
        urlActivity compose = Robolectric.buildActivity(urlActivity.class, next).setup().get();
        WebView web = (WebView) compose.findViewById(R.id.web1);
        assertEquals(URL + "?_task=mail&_action=compose", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, URL + "?_task=mail&_action=compose&_id=1");
        assertEquals("javascript:document.getElementById('_to').value='o'+String.fromCharCode(39)+'brien@mail.example';",
                shadowOf(web).getLastLoadedUrl());
        assertEquals("", RoundcubeSupport.mailtoAddress);
    }

    @Test
    public void subjectAndBodyAreEditedNativelyAndGoBackIntoThePage() throws Exception {
        TestSupport.saveAccount(URL, "anna", "secret");
        RoundcubeSupport.serverUrl = URL + "?_task=mail&_action=compose&_id=5";
        urlActivity compose = Robolectric.buildActivity(urlActivity.class).setup().get();
        WebView web = (WebView) compose.findViewById(R.id.web1);
        shadowOf(compose).clickMenuItem(R.id.menu_edit);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("android.setHtml2(encodeURIComponent(document.getElementById('compose-subject').value));"));

        JavascriptBridge bridge = (JavascriptBridge) shadowOf(web).getJavascriptInterface("android");
        bridge.setHtml2(encodeURIComponent("It's 100% ünï"));
        bridge.setMessageBody(encodeURIComponent("Dear Zoë,\nsee \"below\" + more"));
        bridge.sendBroadcast("refresh");
        TestSupport.idle();
        ShadowActivity.IntentForResult started = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(composeBodyActivity.class.getName(), started.intent.getComponent().getClassName());

        composeBodyActivity editor = Robolectric.buildActivity(composeBodyActivity.class, started.intent).setup().get();
        EditText subject = (EditText) editor.findViewById(R.id.subject);
        EditText body = (EditText) editor.findViewById(R.id.body);
        assertEquals("It's 100% ünï", subject.getText().toString());
        assertEquals("Dear Zoë,\nsee \"below\" + more", body.getText().toString());
        body.append("\nBest");
        editor.okClick(null);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        shadowOf(compose).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("javascript:document.getElementById('compose-subject').value='It'+String.fromCharCode(39)+'s 100% ünï';"
                + "document.getElementById('composebody').value='Dear Zoë,'+String.fromCharCode(10)+'see \"below\" + more'+String.fromCharCode(10)+'Best';",
                shadowOf(web).getLastLoadedUrl());
    }
}
