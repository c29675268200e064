package jalneria.roundcube;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * The compose page (new, reply, forward, mailto); its subject and body can be edited in composeBodyActivity.
 */
public class urlActivity extends Activity {

    private WebView web;
    private ProgressBar progressBar;
    private final JavascriptBridge jsInterface = new JavascriptBridge(this);
    private BroadcastReceiver receiver;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings2.applyTheme(this, true);
        setContentView(R.layout.url);
        progressBar = (ProgressBar) findViewById(R.id.webprogress);
        web = (WebView) findViewById(R.id.web1);
        web.getSettings().setJavaScriptEnabled(true);
        if (Settings2.getCurrentAccount().userAgent.length() > 0)
            web.getSettings().setUserAgentString(Settings2.getCurrentAccount().userAgent);
        jsInterface.messageCount = -2;
        web.addJavascriptInterface(jsInterface, "android");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.INVISIBLE);
                if (RoundcubeSupport.mailtoAddress.length() > 0 && url.contains("_action=compose")) {
                    web.loadUrl("javascript:document.getElementById('_to').value='" + jsInterface.safeString(RoundcubeSupport.mailtoAddress) + "';");
                    RoundcubeSupport.mailtoAddress = "";
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                RoundcubeSupport.showSslDialog(urlActivity.this, handler);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
            }
        });
        web.loadUrl(RoundcubeSupport.serverUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // the page has handed its subject and body, URL-encoded
                RoundcubeSupport.composeSubject = jsInterface.html2;
                RoundcubeSupport.composeBody = jsInterface.messageBody;
                startActivityForResult(new Intent(urlActivity.this, composeBodyActivity.class), 0);
            }
        };
        registerReceiver(receiver, new IntentFilter("jalneria.rc.URL"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) return;
        web.loadUrl("javascript:document.getElementById('compose-subject').value='" + jsInterface.safeString(RoundcubeSupport.composeSubject) + "';"
                + "document.getElementById('composebody').value='" + jsInterface.safeString(RoundcubeSupport.composeBody) + "';");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_url, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_edit) {
            web.loadUrl("javascript:android.setHtml2(encodeURIComponent(document.getElementById('compose-subject').value));"
                    + "android.setMessageBody(encodeURIComponent(document.getElementById('composebody').value));"
                    + "android.sendBroadcast('refresh');");
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
