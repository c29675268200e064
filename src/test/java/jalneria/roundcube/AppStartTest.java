package jalneria.roundcube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsWithCrashReportsAndTheLauncherScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof myApplication);
        assertEquals(ReportingInteractionMode.TOAST, ACRA.getConfig().mode());
        assertEquals(R.string.crash_toast_text, ACRA.getConfig().resToastText());
        assertEquals("crash-reports@mail.example", ACRA.getConfig().mailTo());

        TestSupport.saveAccount("https://mail.example/roundcube/", "", "");
        roundcubeActivity activity = Robolectric.buildActivity(roundcubeActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals("https://mail.example/roundcube/", shadowOf((WebView) activity.findViewById(R.id.web1)).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void firstStartOpensTheSettingsScreen() {
        roundcubeActivity activity = Robolectric.buildActivity(roundcubeActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(settingsActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf((WebView) activity.findViewById(R.id.web1)).getLastLoadedUrl());
    }
}
