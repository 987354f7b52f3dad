/*
 * Robolectric tests for the launcher. Each one builds MainActivity with a given intent and
 * inspects the next activity it starts. They cover the first-run detour to the setup screen, the
 * URI that the setup screen's buttons hand back, the default launch URL, and the toast shown when
 * nothing can view the URL.
 */
package com.obrezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the launcher with the intent and returns what it started in turn. */
    private Intent launch(Intent intent) {
        // setup() runs create, start and resume, so onCreate's redirect and finish() have already
        // happened by the time get() returns.
        var main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(main.isFinishing());
        // Null when nothing was started, for example when startActivity threw.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens the setup screen, taps the button and returns the intent it hands the launcher. */
    private Intent tapOnSetupScreen(int button) {
        var screen = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        screen.findViewById(button).performClick();
        // The setup screen must close itself after either button, or the user would return to it
        // from the browser.
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void firstStartOpensSetupScreenThenLaterStartsTheH5App() {
        var launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        var setup = launch(launcher);
        assertEquals(NotificationSettingsActivity.class.getName(),
            setup.getComponent().getClassName());
        // Running the setup screen once with the intent it was started with is enough for the next
        // launch to skip it.
        Robolectric.buildActivity(NotificationSettingsActivity.class, setup).setup();

        var view = launch(launcher);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The launcher intent carries no data, so the view intent falls back to the launch URL
        // resource.
        assertEquals(app.getString(R.string.launch_url), view.getDataString());
    }

    @Test
    public void connectOpensTheNoticesPage() {
        var view = launch(tapOnSetupScreen(R.id.notification_connect));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.planner.example/mis-avisos", view.getDataString());
    }

    @Test
    public void continueOpensTheLaunchUrl() {
        var main = tapOnSetupScreen(R.id.notification_continue);
        // Continue passes no data, so the launcher's fallback to the launch URL resource is what
        // decides the page.
        assertNull(main.getData());
        assertEquals("https://app.planner.example/", launch(main).getDataString());
    }

    @Test
    public void withoutBrowserAToastAsksForOne() {
        // Marks setup as seen so the launcher skips it and goes straight to the view intent.
        app.getSharedPreferences(NotificationSettingsActivity.PREFS, 0).edit()
            .putBoolean("seen", true).commit();
        // From here startActivity throws ActivityNotFoundException for any intent that nothing
        // resolves, which mimics a device with no app able to view the URL.
        shadowOf(app).checkActivities(true);
        assertNull(launch(new Intent(app, MainActivity.class)));
        assertEquals(app.getString(R.string.browser_needed), ShadowToast.getTextOfLatestToast());
    }
}
