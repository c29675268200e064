package jalneria.roundcube;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: a hidden Roundcube page that the bridge reads, and the mailbox list built from it.
 */
public class roundcubeActivity extends Activity {

    private WebView pageWeb, listWeb;
    private ProgressBar progressBar;
    private TextView countDisplay;
    private final JavascriptBridge jsInterface = new JavascriptBridge(this);
    private BroadcastReceiver receiver;
    private SharedPreferences prefs;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("roundcube", MODE_PRIVATE);
        Settings2.loadSettings(this, prefs);
        SearchSettings.loadSearchPrefs(prefs);
        Settings2.applyTheme(this, false);
        setContentView(R.layout.main);
        findViewById(android.R.id.content).setBackgroundColor(Settings2.getThemeColor());
        RoundcubeSupport.notifyEnabled = Settings2.hasUnlockCredentials(this);

        progressBar = (ProgressBar) findViewById(R.id.webprogress);
        countDisplay = (TextView) findViewById(R.id.rcmcountdisplay);
        pageWeb = (WebView) findViewById(R.id.web1);
        listWeb = (WebView) findViewById(R.id.web2);

        pageWeb.getSettings().setJavaScriptEnabled(true);
        pageWeb.addJavascriptInterface(jsInterface, "android");
        listWeb.getSettings().setJavaScriptEnabled(true);
        listWeb.addJavascriptInterface(jsInterface, "rcmail");

        pageWeb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                RoundcubeSupport.logDebug("main.web1.onPageFinished." + url);
                pageWeb.loadUrl("javascript:" + getLoginScript());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                RoundcubeSupport.showSslDialog(roundcubeActivity.this, handler);
            }
        });
        pageWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
            }
        });
        listWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("_uid=")) {
                    RoundcubeSupport.serverUrl = url;
                    startActivity(new Intent(roundcubeActivity.this, messageActivity.class));
                    return true;
                }
                if (url.startsWith("http")) {
                    RoundcubeSupport.openUrl(roundcubeActivity.this, url);
                    return true;
                }
                return false;
            }
        });

        UnlockPrompt.checkUnlockPrompt(this);
        AppRater.maybeShowRatePrompt(this);
        loadAccount();
    }

    private void loadAccount() {
        AccountConfig account = Settings2.getCurrentAccount();
        Settings2.defaultUrl = account.url;
        jsInterface.loginForm = 0;
        setTitle(getString(R.string.app_name) + Settings2.getAccountSuffix());
        if (account.url.length() == 0) {
            startActivityForResult(new Intent(this, settingsActivity.class), 0);
            return;
        }
        if (account.userAgent.length() > 0) pageWeb.getSettings().setUserAgentString(account.userAgent);
        progressBar.setVisibility(View.VISIBLE);
        pageWeb.loadUrl(account.url);
    }

    /**
     * On the login form it signs in with the stored credentials once for each load of an account, or shows
     * the page when there are none or the form comes back; otherwise it hands the page's address, without
     * its query, to the bridge.
     */
    String getLoginScript() {
        AccountConfig account = Settings2.getCurrentAccount();
        String script = "login=document.getElementById('login-form');";
        script += "if (login==undefined) {android.loadRcUrl(document.location.href.split('?')[0]);} else {";
        if (account.username.length() == 0 || jsInterface.loginForm == 1) {
            script += "android.showHTML();";
        } else {
            script += "android.setLoginForm(1);";
            script += "document.getElementById('rcmloginuser').value='" + jsInterface.safeString(account.username) + "';";
            script += "document.getElementById('rcmloginpwd').value='" + jsInterface.safeString(account.password) + "';";
            script += "h=document.getElementById('rcmloginhost');";
            script += "if (h!=undefined) {h.value='" + jsInterface.safeString(account.host) + "';}";
            script += "(login.tagName=='FORM'?login:login.getElementsByTagName('form')[0]).submit();";
        }
        return script + "}";
    }

    public void showWebView() {
        runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
                listWeb.setVisibility(View.GONE);
                pageWeb.setVisibility(View.VISIBLE);
            }
        });
    }

    // runs the script on the page, then reads the list again
    private void readList(String script) {
        progressBar.setVisibility(View.VISIBLE);
        pageWeb.loadUrl("javascript:" + script + jsInterface.getMessages());
    }

    private void runCommand(String arguments) {
        readList("rcmail.command(" + arguments + ");");
    }

    private void updateMailCheck() {
        if (RoundcubeSupport.notifyEnabled && Settings2.notification > 0)
            RoundcubeSupport.startService(this);
        else
            RoundcubeSupport.cancelService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("message");
                RoundcubeSupport.logDebug("main.onReceive." + message);
                if ("refresh".equals(message)) {
                    if (jsInterface.checkHTML())
                        listWeb.loadData(jsInterface.getHTML(), "text/html; charset=" + Settings2.encoding, Settings2.encoding);
                    pageWeb.setVisibility(View.GONE);
                    listWeb.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    countDisplay.setText(jsInterface.rcmCountDisplay);
                } else if ("update_mailboxes".equals(message)) {
                    for (FolderInfo folder : RoundcubeSupport.folders)
                        if (folder.selected) setTitle(folder.name + Settings2.getAccountSuffix());
                } else if ("load_rc_url".equals(message)) {
                    String cookie = CookieManager.getInstance().getCookie(Settings2.defaultUrl);
                    Settings2.cookie = cookie == null ? "" : cookie;
                    prefs.edit().putString("cookie", Settings2.cookie).apply();
                    updateMailCheck();
                    pageWeb.loadUrl("javascript:" + jsInterface.getMailboxes());
                } else if ("command1".equals(message)) {
                    runCommand("'" + jsInterface.safeString(jsInterface.command) + "'");
                } else if ("command3".equals(message)) {
                    runCommand("'" + jsInterface.safeString(jsInterface.command) + "','" + jsInterface.safeString(jsInterface.commandArg) + "'");
                } else if ("search".equals(message)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    SearchSettings.saveSearchPrefs(editor);
                    editor.apply();
                    readList(SearchSettings.buildSearchScript().substring("javascript:".length()));
                } else if ("reset-search".equals(message)) {
                    runCommand("'reset-search'");
                } else if ("refresh_click".equals(message)) {
                    readList("");
                }
            }
        };
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_MAIN));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) loadAccount();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_compose:
                RoundcubeSupport.serverUrl = Settings2.defaultUrl + "?_task=mail&_action=compose";
                RoundcubeSupport.mailtoAddress = "";
                startActivity(new Intent(this, urlActivity.class));
                return true;
            case R.id.menu_refresh:
                readList("");
                return true;
            case R.id.menu_folders:
                RoundcubeSupport.showFolderPicker(getString(R.string.folders), this, new RoundcubeSupport.FolderSelectListener() {
                    @Override
                    public void onFolderSelected(int index) {
                        runCommand("'list','" + jsInterface.safeString(RoundcubeSupport.folders.get(index).name) + "'");
                    }
                }, true);
                return true;
            case R.id.menu_filter:
                List<String> labels = new ArrayList<String>();
                for (Pair<String, String> filter : RoundcubeSupport.filters) labels.add(filter.second);
                RoundcubeSupport.showItemDialog(getString(R.string.filter), this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        readList("rcmail.filter_mailbox('" + jsInterface.safeString(RoundcubeSupport.filters.get(index).first) + "');");
                    }
                }, labels);
                return true;
            case R.id.menu_search:
                SearchSettings.showSearchDialog(this);
                return true;
            case R.id.menu_accounts:
                Settings2.showAccountChooser(getString(R.string.accounts), this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        for (int slot = 0; slot < Settings2.accountCount; slot++) {
                            if (Settings2.accounts[slot].isConfigured() && position-- == 0) {
                                Settings2.currentAccount = slot;
                                break;
                            }
                        }
                        SharedPreferences.Editor editor = prefs.edit();
                        Settings2.saveSettings(roundcubeActivity.this, editor);
                        editor.apply();
                        loadAccount();
                    }
                });
                return true;
            case R.id.menu_settings:
                startActivityForResult(new Intent(this, settingsActivity.class), 0);
                return true;
            case R.id.menu_unlock:
                UnlockPrompt.showUnlockDialog(this, null);
                return true;
            case R.id.menu_about:
                AboutDialog.showAboutDialog(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * manual: the registration code dialog; otherwise the store's purchase.
     */
    void startPaymentFlow(boolean manual) {
        if (!manual) {
            if (store.Billing.purchase(this, "unlock")) {
                AccountConfig registered = Settings2.getCurrentAccount();
                Settings2.unlockAccount = registered.username.length() > 0 ? registered.username : registered.getDisplayName();
                Settings2.unlockSecret = Settings2.protectValue(this, Settings2.unlockAccount, true);
                RoundcubeSupport.notifyEnabled = true;
                SharedPreferences.Editor editor = prefs.edit();
                Settings2.saveSettings(this, editor);
                editor.apply();
                RoundcubeSupport.showToast(this, RoundcubeSupport.MessageType.MYTOAST, getString(R.string.unlock_done));
            } else {
                RoundcubeSupport.showToast(this, RoundcubeSupport.MessageType.ERROR, getString(R.string.payment_failed));
            }
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText account = new EditText(this);
        account.setHint(R.string.unlock_account);
        account.setText(Settings2.unlockAccount);
        layout.addView(account);
        final EditText code = new EditText(this);
        code.setHint(R.string.unlock_code);
        layout.addView(code);
        new AlertDialog.Builder(this)
                .setTitle(R.string.manual_unlock)
                .setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String oldAccount = Settings2.unlockAccount, oldSecret = Settings2.unlockSecret;
                        Settings2.unlockAccount = account.getText().toString().trim();
                        Settings2.unlockSecret = code.getText().toString().trim();
                        if (Settings2.hasUnlockCredentials(roundcubeActivity.this)) {
                            RoundcubeSupport.notifyEnabled = true;
                            SharedPreferences.Editor editor = prefs.edit();
                            Settings2.saveSettings(roundcubeActivity.this, editor);
                            editor.apply();
                            RoundcubeSupport.showToast(roundcubeActivity.this, RoundcubeSupport.MessageType.MYTOAST, getString(R.string.unlock_done));
                        } else {
                            Settings2.unlockAccount = oldAccount;
                            Settings2.unlockSecret = oldSecret;
                            RoundcubeSupport.showToast(roundcubeActivity.this, RoundcubeSupport.MessageType.ERROR, getString(R.string.unlock_wrong));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
