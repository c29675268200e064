/*
 * Covers the credential encryption round trip, the answer to a WebView certificate error on the
 * main screen, and the unread-count fetch over HTTPS. The fetch runs against a local server whose
 * certificate comes from /localhost.p12. Settings2.sslProceed is static, so each test sets it
 * right before the step that reads it.
 */
package jalneria.roundcube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    @Test
    public void credentialsDecryptOnlyWithTheirKey() {
        Context context = TestSupport.context();
        // Both values of the device flag must round-trip, and a wrong key gives an empty string
        // rather than an exception.
        for (boolean device : new boolean[] {false, true}) {
            String sealed = RoundcubeSupport.encrypt(context, "ENCRYPTION_KEY_PLACEHOLDER", "pässword", device);
            assertNotEquals("pässword", sealed);
            assertEquals("pässword", RoundcubeSupport.decrypt(context, "ENCRYPTION_KEY_PLACEHOLDER", sealed, device));
            assertEquals("", RoundcubeSupport.decrypt(context, "another key", sealed, device));
        }
        // Text that was never encrypted also decrypts to an empty string.
        assertEquals("", RoundcubeSupport.decrypt(context, "ENCRYPTION_KEY_PLACEHOLDER", "plain text", false));
    }

    @Test
    public void certificateErrorsAskUnlessTheSettingIsOn() {
        TestSupport.saveAccount("https://mail.example/roundcube/", "anna", "secret");
        roundcubeActivity main = Robolectric.buildActivity(roundcubeActivity.class).setup().get();
        WebView page = (WebView) main.findViewById(R.id.web1);
        final List<String> answers = new ArrayList<String>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        Settings2.sslProceed = true;
        // The SslError is null; with sslProceed on, the handler is expected to proceed at once,
        // without a dialog.
        shadowOf(page).getWebViewClient().onReceivedSslError(page, handler, null);
        assertEquals("[proceed]", answers.toString());

        Settings2.sslProceed = false;
        // With the setting off, nothing is answered at first; a dialog asks, and its negative
        // button cancels after idle().
        shadowOf(page).getWebViewClient().onReceivedSslError(page, handler, null);
        assertEquals("[proceed]", answers.toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertEquals("[proceed, cancel]", answers.toString());
    }

    @Test
    public void theMailCheckOverHttpsAcceptsAnUntrustedCertificateOnlyWhenAllowed() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(getClass().getResourceAsStream("/localhost.p12"), "changeit".toCharArray());
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only the key manager is set; null trust managers and random source select the defaults.
        tls.init(managers.getKeyManagers(), null, null);
        // Port 0 takes a free port, read back below for the URL.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // The reply is one line of Roundcube's script; fetchMessageCount is expected to read 7
            // from its set_unread_count call.
            byte[] data = "rcmail.set_unread_count(\"INBOX\",7,true);".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        server.start();
        try {
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/?_task=mail&_mbox=INBOX";
            Settings2.sslProceed = false;
            // With sslProceed off, the certificate is refused and the count is -1. With it on, the
            // same request gives 7, and result.message is the failure text if not.
            assertEquals(-1, RoundcubeSupport.fetchMessageCount(url, "sess=1").count);
            Settings2.sslProceed = true;
            PostResult result = RoundcubeSupport.fetchMessageCount(url, "sess=1");
            assertEquals(result.message, 7, result.count);
        } finally {
            server.stop(0);
        }
    }
}
