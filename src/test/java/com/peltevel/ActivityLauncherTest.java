/*
 * Checks ActivityLauncher under Robolectric, launching from a bare activity. Launching by name
 * either starts the named activity with clear-top set, or creates a class that is no activity and
 * calls its runIntent with the source. launchIntent must start the very intent it is given. The
 * last test builds the Audio45900 screen and checks its action bar title, its display options and
 * its background image.
 */
package com.peltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherTest {
    /** A class that is no activity: the launcher creates it and calls its runIntent. */
    public static class Runner {
        /**
         * Static because the launcher makes its own instance; each test resets it before the call
         * and reads it after.
         */
        static Activity ranWith;

        public void runIntent(Activity activity) {
            ranWith = activity;
        }
    }

    private Activity source;

    @Before
    public void setUp() {
        source = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void launchActivityByNameStartsTheActivityWithClearTop() {
        // A short class name; the assertion shows it resolves to com.peltevel.Audio45900.
        ActivityLauncher.launchActivityByName(source, "Audio45900", "name");
        Intent started = shadowOf(source).getNextStartedActivity();
        assertEquals(Audio45900.class.getName(), started.getComponent().getClassName());
        // The mask checks only the clear-top bit, so other flags may be set too.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void launchActivityByNameRunsANonActivityClass() {
        // Reset because the static field would otherwise carry over from an earlier test.
        Runner.ranWith = null;
        // The $ form is the nested class's binary name within the package.
        ActivityLauncher.launchActivityByName(source, "ActivityLauncherTest$Runner", "name");
        assertSame(source, Runner.ranWith);
        // A runner class is only called, so no intent is started.
        assertNull(shadowOf(source).getNextStartedActivity());
    }

    @Test
    public void launchIntentStartsTheIntent() {
        Intent intent = new Intent(source, Audio45900.class);
        ActivityLauncher.launchIntent(source, intent);
        // assertSame: the same Intent object, not an equal one, reaches the started-activity
        // queue.
        assertSame(intent, shadowOf(source).getNextStartedActivity());
    }

    @Test
    public void screenStartsWithTitledActionBarAndBackgroundImage() {
        // Created for its side effects only; the reference is not kept.
        new ServiceHost();
        Audio45900 activity = Robolectric.buildActivity(Audio45900.class).setup().get();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(activity.getString(R.string.app_name), bar.getTitle());
        // Compared whole rather than masked: home and title are shown, and home-as-up is off.
        assertEquals(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE, bar.getDisplayOptions());
        assertNotNull(((ImageView) activity.findViewById(R.id.background_image)).getDrawable());
    }
}
