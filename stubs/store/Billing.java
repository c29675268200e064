/*
 * Stand-in for the app store's in-app purchase (not a real store): no store is reachable here, so
 * every purchase answers unpaid. Only a test's own call to setPaid may change that.
 */
package store;

import android.app.Activity;

public class Billing {
    private static boolean paid = false;

    /** Buys the item; true when it is paid. */
    public static boolean purchase(Activity activity, String item) {
        return paid;
    }

    /** For tests only. */
    public static void setPaid(boolean value) {
        paid = value;
    }
}
