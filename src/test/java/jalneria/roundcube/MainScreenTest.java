package jalneria.roundcube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String URL = "https://mail.example/roundcube/";
    private roundcubeActivity activity;
    private WebView page, list;
    private JavascriptBridge bridge;

    @Before
    public void start() {
        TestSupport.saveAccount(URL, "anna", "it's");
        activity = Robolectric.buildActivity(roundcubeActivity.class).setup().get();
        page = (WebView) activity.findViewById(R.id.web1);
        list = (WebView) activity.findViewById(R.id.web2);
        bridge = (JavascriptBridge) shadowOf(page).getJavascriptInterface("android");
    }

    private String pageScript() {
        return shadowOf(page).getLastLoadedUrl();
    }

    /** The hidden page finishes loading and the login script runs on it; returns how often it submitted the form. */
    private int finishPage(String address, boolean login) {
        shadowOf(page).getWebViewClient().onPageFinished(page, address);
        int submitted = TestSupport.runOnPage(pageScript(), address, login, bridge);
        TestSupport.idle();
        return submitted;
    }

    @Test
    public void signsInAndShowsTheList() {
        assertEquals(URL, pageScript());
        assertEquals(1, finishPage(URL, true));
        assertTrue(pageScript().contains("getElementById('rcmloginuser').value='anna';"));
        assertTrue(pageScript().contains("getElementById('rcmloginpwd').value='it'+String.fromCharCode(39)+'s';"));

        CookieManager.getInstance().setCookie(URL, "roundcube_sessid=abc");
        finishPage(URL + "?_task=mail&_mbox=INBOX", false);
        assertEquals(URL, Settings2.defaultUrl);
        shadowOf(activity).clickMenuItem(R.id.menu_compose);
        assertEquals(URL + "?_task=mail&_action=compose", RoundcubeSupport.serverUrl);
        assertTrue(TestSupport.prefs().getString("cookie", "").contains("roundcube_sessid=abc"));
        assertTrue(pageScript().contains("android.clearMailboxes();"));

        bridge.clearMailboxes();
        bridge.addMailbox("Sent", "rcmliSent", "Sent", "mailbox sent selected");
        bridge.sendBroadcast("update_mailboxes");
        TestSupport.idle();
        assertEquals("Sent", activity.getTitle().toString());

        bridge.addCss("skins/larry/styles.css");
        bridge.setHtml("<table id='messagelist'><tr><td class='subject'>Hello</td></tr></table>", 1);
        bridge.setRcmcountdisplay("Messages 1 to 1 of 1");
        bridge.sendBroadcast("refresh");
        TestSupport.idle();
        assertTrue(shadowOf(list).getLastLoadData().data.contains("Hello"));
        assertTrue(shadowOf(list).getLastLoadData().data.contains(URLEncoder.encode("href='" + URL + "skins/larry/styles.css'", StandardCharsets.UTF_8)));
        assertEquals(View.GONE, page.getVisibility());
        assertEquals("Messages 1 to 1 of 1", ((TextView) activity.findViewById(R.id.rcmcountdisplay)).getText().toString());
    }

    @Test
    public void withoutStoredCredentialsThePersonSignsInOnThePage() {
        Settings2.getCurrentAccount().username = "";
        String script = activity.getLoginScript();
        assertTrue(script.contains("android.showHTML();"));
        assertTrue(!script.contains("submit()"));
        bridge.showHTML();
        TestSupport.idle();
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void aLoginPageThatComesBackIsShownAndNotSubmittedAgain() {
        assertEquals(1, finishPage(URL, true));
        assertEquals(0, finishPage(URL, true));
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.menu_accounts);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(1, finishPage(URL, true));
    }

    @Test
    public void listCommandsFoldersAndFilterRunOnThePage() {
        bridge.command("list", "Sent", null);
        TestSupport.idle();
        assertTrue(pageScript().startsWith("javascript:rcmail.command('list','Sent');"));
        assertTrue(pageScript().contains("android.sendBroadcast('refresh')"));

        RoundcubeSupport.folders.clear();
        bridge.addMailbox("Inbox", "rcmliINBOX", "INBOX", "mailbox inbox selected");
        bridge.addMailbox("Drafts", "rcmliDrafts", "Drafts", "mailbox drafts");
        shadowOf(activity).clickMenuItem(R.id.menu_folders);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(pageScript().startsWith("javascript:rcmail.command('list','Drafts');"));

        bridge.clearFilter();
        bridge.addFilter("ALL", "All");
        bridge.addFilter("UNSEEN", "Unread");
        shadowOf(activity).clickMenuItem(R.id.menu_filter);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(pageScript().startsWith("javascript:rcmail.filter_mailbox('UNSEEN');"));

        bridge.clearMessageList();
        bridge.addMessageList("1", "Bob", "Hello", "Mon", "unread", "1 KB", "");
        bridge.addMessageList("2", "Eve", "Plans", "Tue", "", "2 KB", "");
        for (JavascriptBridge.MessageRow row : bridge.messageRows) row.selected = true;
        assertEquals(2, bridge.messageListSelectedCount());
    }

    private ViewGroup searchDialog() {
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        return (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void theSearchDialogSearchesThePageAndKeepsItsChoices() {
        ViewGroup layout = searchDialog();
        ((EditText) layout.getChildAt(6)).setText("invoice");
        layout.getChildAt(7).performClick();
        TestSupport.idle();
        assertTrue(pageScript().contains("qsb.value='invoice'"));
        assertTrue(pageScript().contains("rcmail.command('search');"));
        assertEquals("invoice", TestSupport.prefs().getString("search_search", ""));
        // the body ("text") modifier is on only while its box is ticked
        assertFalse(pageScript().contains("cb.value='text';cb.checked=true;"));
        layout = searchDialog();
        ((CheckBox) layout.getChildAt(5)).setChecked(true);
        layout.getChildAt(7).performClick();
        TestSupport.idle();
        assertTrue(pageScript().contains("cb.value='text';cb.checked=true;rcmail_ui.set_searchmod(cb);rcmail.command('search');"));
    }

    @Test
    public void aMessageTapOpensTheMessageScreen() {
        String message = URL + "?_task=mail&_mbox=INBOX&_uid=42&_action=show";
        assertTrue(shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, message));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(messageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(message, RoundcubeSupport.getBaseUrl());

        assertTrue(shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, "http://other.example/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theAccountChooserCountsConfiguredSlotsOnly() {
        Settings2.accounts[2].name = "Work";
        Settings2.accounts[2].url = "https://work.example/";
        shadowOf(activity).clickMenuItem(R.id.menu_accounts);
        assertEquals("Work", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(2, Settings2.currentAccount);
        assertEquals(2, TestSupport.prefs().getInt("accountCur", 0));
        assertEquals("https://work.example/", pageScript());
        assertEquals("Roundcube (Work)", activity.getTitle().toString());
    }
}
