/*
 * Tests the settings screen's save. The first start of roundcubeActivity opens settings, the
 * fields are filled and saved, and the stored preferences are read back through
 * Settings2.loadSettings. The second test checks that an emptied number field keeps its stored
 * value.
 */
package jalneria.roundcube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void anAccountEnteredOnFirstStartIsStoredAndLoaded() {
        roundcubeActivity main = Robolectric.buildActivity(roundcubeActivity.class).setup().get();
        Intent opened = shadowOf(main).getNextStartedActivity();
        settingsActivity settings = Robolectric.buildActivity(settingsActivity.class, opened).setup().get();
        settings.url.setText("mail.example/roundcube/?_task=mail");
        settings.username.setText("anna");
        settings.password.setText("s3cret");
        settings.sslProceed.setChecked(true);
        clickSave(settings);

        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        SharedPreferences prefs = TestSupport.prefs();
        assertEquals("http://mail.example/roundcube/", prefs.getString("url", ""));
        // The password is not kept in plain text. The "password" key stays empty and "spassword"
        // does not contain it, yet loadSettings gives s3cret back.
        assertEquals("", prefs.getString("password", ""));
        assertFalse(prefs.getString("spassword", "").contains("s3cret"));
        Settings2.loadSettings(TestSupport.context(), prefs);
        assertEquals("anna", Settings2.accounts[0].username);
        assertEquals("s3cret", Settings2.accounts[0].password);
        assertTrue(Settings2.sslProceed);

        // Returning RESULT_OK to the main screen is expected to load the saved address into web1.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, null);
        assertEquals("http://mail.example/roundcube/", shadowOf((WebView) main.findViewById(R.id.web1)).getLastLoadedUrl());
    }

    @Test
    public void anEmptyNumberFieldKeepsItsValue() {
        Settings2.loadSettings(TestSupport.context(), TestSupport.prefs());
        settingsActivity settings = Robolectric.buildActivity(settingsActivity.class).setup().get();
        settings.listWidth.setText("");
        settings.notification.setText("15");
        clickSave(settings);
        Settings2.loadSettings(TestSupport.context(), TestSupport.prefs());
        assertEquals(570, Settings2.listWidth);
        assertEquals(15, Settings2.notification);
    }

    /**
     * The save button is taken as the last child of the layout holding the notification field, so
     * a change in layout order breaks this.
     */
    private static void clickSave(settingsActivity settings) {
        ViewGroup layout = (ViewGroup) settings.notification.getParent();
        layout.getChildAt(layout.getChildCount() - 1).performClick();
    }
}
