/*
 * Keeps the app-wide settings in static fields and copies them to and from SharedPreferences under
 * matching keys. loadSettings builds and loads the four account slots before reading the scalar
 * values; until it runs, the slots are null and the account helpers cannot rely on them.
 * saveSettings writes each loaded slot and every scalar to the given editor but leaves applying it
 * to the caller. The remaining helpers count the configured accounts, label the current one, list
 * the configured names for a chooser, wrap values with the encrypt and decrypt helpers, and style
 * activity windows from the stored theme.
 */
package jalneria.roundcube;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class Settings2
{
    final static Integer accountCount = 4;
    /**
     * There are always four account slots. Indices 0..3 are passed to the AccountConfig constructor, and
     * currentAccount must fall in that range.
     */
    final static AccountConfig [] accounts = new AccountConfig [accountCount];
    static int listWidth = 570;
    /**
     * The field initializers match the defaults used in loadSettings, and other code reads these
     * statics as fallbacks before any load.
     */
    public static int notification = 0;
    static int listZoom, subjectHeight, buttonWidth = 50,
            buttonHeight = 50, theme, currentAccount, downloadManager;
    static String defaultUrl = "";
    static String encoding = "UTF-8";
    static Boolean doubleRow = false;
    static Boolean advancedMesList = true;
    static String cookie = "";
    static Boolean repeatNotification = false;
    static String notificationSound = "";
    static boolean playNotificationSound = true;
    static String unlockAccount = "", unlockSecret = "";
    static boolean sslProceed = false;


    /**
     * Each call replaces every account object with a fresh one, so objects taken from the array
     * earlier are no longer the stored ones.
     */
    static void loadSettings (Context context, SharedPreferences prefs) {
        for (int i=0; i<accountCount; i++) {
            accounts[i] = new AccountConfig(i);
            accounts[i].load(context, prefs);
        }
        subjectHeight = prefs.getInt("subjectHeight", 0);
        listZoom = prefs.getInt("listZoom", 0);
        listWidth = prefs.getInt("listWidth", 570);
        notification = prefs.getInt("notification", 0);
        repeatNotification = prefs.getBoolean("repeat_notification", false);
        encoding = prefs.getString("encoding", "UTF-8");
        doubleRow = prefs.getBoolean("doublerow", false);
        buttonWidth = prefs.getInt("buttonWidth", 50);
        buttonHeight = prefs.getInt("buttonHeight", 50);
        cookie = prefs.getString("cookie","");
        notificationSound = prefs.getString("notification_sound","");
        playNotificationSound = prefs.getBoolean("play_notification_sound", true);
        advancedMesList  = prefs.getBoolean("advanced_mes_list", true);
        theme  = prefs.getInt("theme", 0);
        currentAccount = prefs.getInt ("accountCur", 0);
        downloadManager = prefs.getInt ("download_manager", 0);
        unlockAccount = prefs.getString("unlock_account", "");
        unlockSecret = prefs.getString("unlock_secret", "");
        sslProceed = prefs.getBoolean("ssl_proceed", false);
    }

    static void saveSettings (Context context, SharedPreferences.Editor e) {
        // Null slots are skipped, so saving before any load writes only the scalar settings.
        for (int i=0; i<accountCount; i++)
            if (accounts[i] != null) accounts[i].save(context, e);
        e.putInt("subjectHeight", subjectHeight);
        e.putInt("listZoom", listZoom);
        e.putInt("listWidth", listWidth);
        e.putInt("notification", notification);
        e.putBoolean("repeat_notification", repeatNotification);
        e.putString("encoding", encoding);
        e.putBoolean("doublerow", doubleRow);
        e.putInt("buttonWidth", buttonWidth);
        e.putInt("buttonHeight", buttonHeight);
        // A null cookie leaves the previously saved value in place instead of overwriting it.
        if (cookie != null) e.putString("cookie", cookie);
        e.putString("notification_sound", notificationSound);
        e.putBoolean("play_notification_sound", playNotificationSound);
        e.putBoolean("advanced_mes_list", advancedMesList);
        e.putInt("theme", theme);
        e.putInt("accountCur", currentAccount);
        e.putInt("download_manager", downloadManager);
        e.putString("unlock_account", unlockAccount);
        e.putString("unlock_secret", unlockSecret);
        e.putBoolean("ssl_proceed", sslProceed);
    }

    static AccountConfig getFirstAccount () {
        return accounts[0];
    }

    static AccountConfig getCurrentAccount () {
        return accounts[currentAccount];
    }

    static int countActiveAccounts () {
        int result = 0;
        for (int i=0; i<accountCount; i++) {
            if ((accounts[i] != null) && accounts[i].isConfigured())
                result++;
        }
        return result;
    }

    /**
     * Returns an empty string only when exactly one account is configured; with zero or several it
     * returns " (name)" for the current account.
     */
    static String getAccountSuffix () {
        if (countActiveAccounts() == 1)
            return "";
        String result = " ";
        result += "(" + Settings2.getCurrentAccount().getDisplayName() + ")";
        return result;
    }

    static void showAccountChooser (String title, Context context, DialogInterface.OnClickListener listener) {
        List<String> text = new ArrayList<String>();
        // Only configured accounts are listed, so a list position can differ from the slot index:
        // if slot 1 is unconfigured, item 1 is slot 2.
        for (AccountConfig acc : Settings2.accounts) {
            if (acc.isConfigured()) text.add(acc.getDisplayName());
        }
        RoundcubeSupport.showItemDialog (title, context, listener, text);
    }

    static String protectValue (Context context, String data, boolean encrypt) {
        String result = "";
        // Empty input returns an empty string without calling encrypt.
        if (data.length() == 0) return result;
        result = RoundcubeSupport.encrypt(context, data, "ENCRYPTION_KEY_PLACEHOLDER", encrypt);
        return result;
    }

    /**
     * Requires both stored values to be non-empty, then tries decrypting with each setting of the
     * boolean flag and returns true if either result equals the fixed constant.
     */
    static boolean hasUnlockCredentials (Context context) {
        if (unlockAccount.length() == 0) return false;
        if (unlockSecret.length() == 0) return false;
        String decryptedAccount = RoundcubeSupport.decrypt(context, unlockAccount, unlockSecret, true);
        if (decryptedAccount.equals("ENCRYPTION_KEY_PLACEHOLDER")) return true;
        decryptedAccount = RoundcubeSupport.decrypt(context, unlockAccount, unlockSecret, false);
        if (decryptedAccount.equals("ENCRYPTION_KEY_PLACEHOLDER")) return true;
        return false;
    }

    @SuppressLint("NewApi")
    static void applyTheme (Activity activity, boolean showBackButton) {
        try {
            // Any exception thrown while styling is caught and ignored, so the activity keeps its
            // current look.
            if (RoundcubeSupport.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
                activity.setTheme(theme);
                // action bar:
                ActionBar bar = activity.getActionBar();
                int color = 0xFF00A1DB;
                ColorDrawable colorDrawable = new ColorDrawable(color);
                bar.setBackgroundDrawable(colorDrawable);
                bar.setDisplayHomeAsUpEnabled(showBackButton);
            }
            if (RoundcubeSupport.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                // status bar:
                double percentage = 0.9;
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                int color = 0xFF00A1DB;
                // Each channel is scaled to 90 percent and truncated: 0x00A1DB becomes rgb(0, 144,
                // 197), a darker status bar than the action bar.
                int red = (int) (Color.red(color) * percentage);
                int green = (int) (Color.green(color) * percentage);
                int blue = (int) (Color.blue(color) * percentage);
                window.setStatusBarColor(Color.rgb(red, green, blue));
            }
        } catch (Exception ignore) {}

    }

    /**
     * theme holds a style resource id; any value not listed, including the default 0, counts as
     * dark.
     */
    private static boolean isDarkTheme() {
        switch (theme) {
            case android.R.style.Theme_Holo: return true;
            case android.R.style.Theme_Holo_Light: return false;
            case android.R.style.Theme_DeviceDefault: return true;
            case android.R.style.Theme_DeviceDefault_Light: return false;
            default: return true;
        }
    }

    static int getThemeColor() {
        return isDarkTheme() ? Color.rgb(56, 56, 56) : Color.rgb(232, 232, 232);
    }

}
