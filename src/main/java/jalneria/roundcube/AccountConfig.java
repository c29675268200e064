/*
 * Holds one mail account's connection settings and moves them between memory and
 * SharedPreferences. load reads keys suffixed with the account index, normalizes the URL, and lets
 * decrypted secure credentials override plain-text ones. save writes the same keys back, blanking
 * the plain-text credential keys in favour of encrypted copies. The getEffective methods prefer
 * authentication credentials over login credentials.
 */
package jalneria.roundcube;

import android.content.Context;
import android.content.SharedPreferences;

class AccountConfig {
    public String url = "";
    String username = "";
    String password = "";
    String authUsername = "";
    String authPassword = "";
    public String host = "";
    public String name = "";
    String userAgent = "";

    /**
     * Zero-based position of the account; it selects the preference key suffix and the default
     * display number.
     */
    private final int accountIndex;

    AccountConfig(int accountNum) {
        accountIndex = accountNum;
    }
    boolean isConfigured() {
        // Account 0 counts as configured even with no name; any other account counts only once it
        // has a non-empty name.
        return ((accountIndex == 0) || ( name.length() > 0 ));
    }

    /**
     * Gets the name to display for this account
     * @return The configured name - or default name if not configured
     */
    String getDisplayName() {
        // e.g. index 2 with an empty name gives "Account #3", because display numbering is
        // one-based.
        if (name.length() == 0)
            return "Account #" + Integer.toString(accountIndex + 1);
        else
            return name;
    }

    /**
     * Removes only the first occurrence of sub; a string without it is returned unchanged.
     */
    private String removeSubstring(String main, String sub) {
        int i = main.indexOf(sub);
        if (i > -1) {
            main = main.substring(0, i) + main.substring(i + sub.length(), main.length());
        }
        return main;
    }

    /**
     * Obtains the effective username - which is the authentication username if one is configured, otherwise the
     * actual login username.
     * @return Effective username.
     */
    String getEffectiveUsername()
    {
        // An empty authUsername means none is set, so the login username is used.
        if (authUsername.length() == 0) {
            return username;
        } else {
            return authUsername;
        }
    }

    /**
     * Obtains the effective password - which is the authentication password if one is configured, otherwise the
     * actual login password.
     * @return Effective password.
     */
    String getEffectivePassword()
    {
        if (authPassword.length() == 0) {
            return password;
        } else {
            return authPassword;
        }
    }

    void normalizeUrl() {
        // The early return is needed because taking the last character below would throw on an
        // empty string.
        if (url.length() == 0) {
            return;
        }

        // remove parts of URL
        url = removeSubstring(url, "/?_task=mail");
        url = removeSubstring(url, "/?_task=login");
        url = removeSubstring(url, "/?_task=logout");

        String urlEnd = url.substring(url.length() - 1, url.length());
        if (!urlEnd.equals("/")) {
            url += "/";
        }

        if (url.contains("http://"))
            return;

        if (url.contains("https://"))
            return;

        url = "http://" + url;
    }

    void load(Context context, SharedPreferences prefs) {
        // Account 0 uses bare keys such as "url", while account 3 uses "url3".
        String ns  = "";
        if (accountIndex > 0)
            ns = Integer.toString(accountIndex);
        url = prefs.getString("url" + ns, "");

        // Remove any /?task stuff in the URL
        normalizeUrl();

        String susername = prefs.getString("susername" + ns, "");
        String spassword = prefs.getString("spassword" + ns, "");
        username = prefs.getString("username" + ns, "");
        password = prefs.getString("password" + ns, "");
        String sauthusername = prefs.getString("auth_username" + ns, "");
        String sauthpassword = prefs.getString("auth_password" + ns, "");
        host = prefs.getString("host" + ns, "127.0.0.1");
        name = prefs.getString("name" + ns, "");
        userAgent = prefs.getString("user_agent" + ns, "android.webview");

        // If secure fields are not empty, load from saved secure content
        if (susername.length() != 0) {
            // A non-empty encrypted value overrides the plain-text one read above; plain-text
            // entries are still used when no encrypted value exists.
            username = RoundcubeSupport.decrypt(context, "ENCRYPTION_KEY_PLACEHOLDER", susername, false);
        }
        if (spassword.length() != 0) {
            password = RoundcubeSupport.decrypt(context, "ENCRYPTION_KEY_PLACEHOLDER", spassword, false);
        }
        if (sauthusername.length() != 0) {
            authUsername = RoundcubeSupport.decrypt(context, "ENCRYPTION_KEY_PLACEHOLDER", sauthusername, false);
        }
        if (sauthpassword.length() != 0) {
            authPassword = RoundcubeSupport.decrypt(context, "ENCRYPTION_KEY_PLACEHOLDER", sauthpassword, false);
        }
    }

    /**
     * The plain username and password keys are overwritten with empty strings so only the
     * encrypted copies remain. The caller owns the editor and must apply or commit it.
     */
    void save(Context context, SharedPreferences.Editor ed) {
        // Account specific settings
        String nsa = "";
        if (accountIndex > 0)
            nsa = Integer.toString(accountIndex);
        ed.putString("url" + nsa, url);
        ed.putString("username" + nsa, "");
        ed.putString("password" + nsa, "");
        ed.putString("susername" + nsa, RoundcubeSupport.encrypt(context, "ENCRYPTION_KEY_PLACEHOLDER", username, false));
        ed.putString("spassword" + nsa, RoundcubeSupport.encrypt(context, "ENCRYPTION_KEY_PLACEHOLDER", password, false));
        ed.putString("auth_username" + nsa, RoundcubeSupport.encrypt(context, "ENCRYPTION_KEY_PLACEHOLDER", authUsername, false));
        ed.putString("auth_password" + nsa, RoundcubeSupport.encrypt(context, "ENCRYPTION_KEY_PLACEHOLDER", authPassword, false));
        ed.putString("host" + nsa, host);
        ed.putString("name" + nsa, name);
        ed.putString("user_agent" + nsa, userAgent);
    }
}
