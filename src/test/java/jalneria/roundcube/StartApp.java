/*
 * Builds roundcubeActivity from a MAIN/LAUNCHER intent, then prints the application class, the
 * title, the last URL loaded into web1 and the class of the next started activity. Nothing is
 * asserted, so it passes whatever it prints.
 */
package jalneria.roundcube;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Robolectric creates myApplication and the launcher activity as Android does, then this
 * prints what the screen shows. Run it with the README's start command; `mvn test` does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        roundcubeActivity activity = Robolectric.buildActivity(roundcubeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Page loaded: " + shadowOf((WebView) activity.findViewById(R.id.web1)).getLastLoadedUrl());
        Intent next = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity gives null when the start opened nothing, printed as "none".
        System.out.println("Screen opened next: " + (next == null ? "none" : next.getComponent().getClassName()));
    }
}
