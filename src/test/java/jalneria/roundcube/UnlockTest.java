/*
 * Tests paying for the unlock, the manual unlock code, the rating and unlock prompts at start, and
 * the about dialog, using the account from account(). The unlock is read back through
 * RoundcubeSupport.notifyEnabled, the unlock_secret preference and adViews(). adViews() builds a
 * message screen and counts its ad views: 1 when locked, 0 when unlocked. start() builds a fresh
 * activity, so a repeat shows what survives a restart.
 */
package jalneria.roundcube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest {
    /**
     * One day in milliseconds as a long, so 7 * DAY = 604,800,000 and the other products stay
     * long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Before
    public void account() {
        TestSupport.saveAccount("https://mail.example/roundcube/", "anna", "secret");
    }

    private roundcubeActivity start() {
        return Robolectric.buildActivity(roundcubeActivity.class).setup().get();
    }

    private static String title(Dialog dialog) {
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    private static int adViews() {
        messageActivity message = Robolectric.buildActivity(messageActivity.class).setup().get();
        return ((LinearLayout) message.findViewById(R.id.adViewFB)).getChildCount();
    }

    @Test
    public void onlyAPaidPurchaseUnlocksAndTheUnlockOutlastsARestart() {
        roundcubeActivity main = start();
        // The pay button's label is the payment string followed by the price, and clickText must
        // match it exactly.
        String pay = main.getString(R.string.payment) + " ($4.10)";
        shadowOf(main).clickMenuItem(R.id.menu_unlock);
        TestSupport.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), pay);
        // Unpaid, the purchase fails: still locked, payment_failed toast, no secret stored, ad
        // still shown.
        assertFalse(RoundcubeSupport.notifyEnabled);
        assertEquals(main.getString(R.string.payment_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("", TestSupport.prefs().getString("unlock_secret", ""));
        assertEquals(1, adViews());

        store.Billing.setPaid(true);
        try {
            shadowOf(main).clickMenuItem(R.id.menu_unlock);
            TestSupport.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), pay);
        } finally {
            // Reset in finally so a failure cannot leave later tests paid.
            store.Billing.setPaid(false);
        }
        assertEquals(main.getString(R.string.unlock_done), ShadowToast.getTextOfLatestToast());
        // A new activity reloads from storage, so being unlocked and ad-free afterwards shows the
        // unlock was saved.
        main = start();
        assertTrue(RoundcubeSupport.notifyEnabled);
        assertEquals(0, adViews());
        shadowOf(main).clickMenuItem(R.id.menu_about);
        View about = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // True only when the about dialog shows the registered name and the stored unlock code.
        assertTrue(TestSupport.clickText(about, main.getString(R.string.about_reg) + ": anna"));
        assertFalse(Settings2.unlockSecret.isEmpty());
        assertTrue(TestSupport.clickText(about, main.getString(R.string.about_regcode) + ": " + Settings2.unlockSecret));
    }

    @Test
    public void aWrongOrEmptyCodeIsRefusedAndNothingStored() {
        roundcubeActivity main = start();
        for (String code : new String[] {"not-a-code", ""}) {
            UnlockPrompt.showUnlockDialog(main, null);
            TestSupport.clickText(ShadowDialog.getLatestDialog(), R.string.manual_unlock);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The manual dialog's view holds the address field first and the code field second.
            LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
            ((EditText) fields.getChildAt(0)).setText("anna@mail.example");
            ((EditText) fields.getChildAt(1)).setText(code);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.idle();
            // Both a malformed and an empty code must give unlock_wrong and store no secret.
            assertFalse(RoundcubeSupport.notifyEnabled);
            assertEquals(main.getString(R.string.unlock_wrong), ShadowToast.getTextOfLatestToast());
            assertEquals("", Settings2.unlockSecret);
            assertEquals("", TestSupport.prefs().getString("unlock_secret", ""));
        }
    }

    @Test
    public void theRatePromptWaitsForTwentyStartsAndEightDays() {
        SharedPreferences rater = TestSupport.context().getSharedPreferences("apprater", 0);
        // 30 starts but only 7 days is too early. Then 18 starts and 9 days: the start at the next
        // line makes 19 and shows nothing, while the following start makes 20, past both limits,
        // so the prompt appears.
        rater.edit().putLong("launch_count", 30).putLong("date_firstlaunch", System.currentTimeMillis() - 7 * DAY).commit();
        start();
        assertFalse(title(ShadowDialog.getLatestDialog()).equals("Rate the app"));
        rater.edit().putLong("launch_count", 18).putLong("date_firstlaunch", System.currentTimeMillis() - 9 * DAY).commit();
        start();
        assertFalse(title(ShadowDialog.getLatestDialog()).equals("Rate the app"));
        roundcubeActivity main = start();
        assertEquals(main.getString(R.string.app_rate), title(ShadowDialog.getLatestDialog()));
        TestSupport.clickText(ShadowDialog.getLatestDialog(), R.string.rate_noremind);
        assertTrue(rater.getBoolean("dontshowagain", false));
    }

    @Test
    public void theUnlockPromptComesAfterThreeDays() {
        start();
        // The first start records launch_date and shows no prompt; moving it four days back makes
        // the next start show the unlock prompt.
        long first = TestSupport.prefs().getLong("launch_date", 0);
        assertTrue(first > 0);
        assertFalse(title(ShadowDialog.getLatestDialog()).equals("Unlock the app"));
        TestSupport.prefs().edit().putLong("launch_date", System.currentTimeMillis() - 4 * DAY).commit();
        roundcubeActivity main = start();
        assertEquals(main.getString(R.string.unlock_app), title(ShadowDialog.getLatestDialog()));
        // launch_date was set before first, so >= first means that start wrote a new date and the
        // wait begins again.
        assertTrue(TestSupport.prefs().getLong("launch_date", 0) >= first);
    }

    @Test
    public void theAboutDialogSharesAndRates() {
        roundcubeActivity main = start();
        shadowOf(main).clickMenuItem(R.id.menu_about);
        // Share is expected to open a chooser wrapping ACTION_SEND; rate opens the market page for
        // the app's package.
        TestSupport.clickText(ShadowDialog.getLatestDialog(), R.string.share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(main).clickMenuItem(R.id.menu_about);
        TestSupport.clickText(ShadowDialog.getLatestDialog(), R.string.rate_rate);
        assertEquals("market://details?id=jalneria.roundcube", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
