/*
 * Robolectric tests for the notification setup screen. A shared ActivityController drives it while
 * the tests check its status text, which buttons are enabled, the intents it starts, the test
 * notification it posts and the alarm it schedules. Between steps, shadows change the permission,
 * the channel's importance, the app-wide switch and which activities resolve. pause().resume()
 * then makes the screen read them again. NotificationTestReceiver is also tested directly: its
 * action filter, its permission check when the alarm fires, and where a tap on its notification
 * leads.
 */
package com.obrezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * There is one controller per test instance. open() sets it up once, and later
     * pause().resume() calls on the same controller refresh the screen object that open()
     * returned.
     */
    private final ActivityController<NotificationSettingsActivity> controller =
        Robolectric.buildActivity(NotificationSettingsActivity.class);

    /**
     * Granting before setup means the screen's first status read already sees the permission. With
     * false, the permission stays ungranted, which is why those tests start in the off state.
     */
    private NotificationSettingsActivity open(boolean granted) {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return controller.setup().get();
    }

    private String status(NotificationSettingsActivity screen) {
        return ((TextView) screen.findViewById(R.id.notification_status)).getText().toString();
    }

    private void click(NotificationSettingsActivity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /**
     * Removes the next started intent from the shadow's queue and checks its action. If nothing
     * was started, getAction throws on null.
     */
    private Intent nextStarted(NotificationSettingsActivity screen, String action) {
        var intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    /**
     * Looks up the test notification by its tag and id, so other notifications don't interfere.
     */
    private Notification testNotification() {
        return shadowOf(notifications()).getNotification("h5-local-test",
            NotificationTestReceiver.TEST_ID);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    @Test
    public void screenShowsLogoAndEveryTextFromResources() {
        var screen = open(false);
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The content view holds a container whose first child is the page. On the page, the logo
        // is at index 0 and the title at index 1.
        var page = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertNotNull(((ImageView) page.getChildAt(0)).getDrawable());
        // This literal check depends on the test running in the default English locale.
        assertEquals("Notifications", ((TextView) page.getChildAt(1)).getText().toString());
        int buttons = 0;
        // Starting at 1 skips the logo. Every later child is cast to TextView, which also covers
        // buttons because Button extends TextView.
        for (int i = 1; i < page.getChildCount(); i++) {
            var text = ((TextView) page.getChildAt(i)).getText().toString();
            assertFalse(text.isEmpty());
            if (page.getChildAt(i) instanceof Button) buttons++;
        }
        // 13 children in all: the logo and 12 text views, 7 of which are buttons.
        assertEquals(7, buttons);
        assertEquals(13, page.getChildCount());
    }

    @Test
    public void statusFollowsPermissionSettingsAndChannel() {
        var screen = open(false);
        // With the permission missing, only the enable button is usable and both test buttons stay
        // disabled.
        assertEquals(screen.getString(R.string.notification_off), status(screen));
        assertTrue(screen.findViewById(R.id.notification_enable).isEnabled());
        assertFalse(screen.findViewById(R.id.notification_test_now).isEnabled());
        assertFalse(screen.findViewById(R.id.notification_test_later).isEnabled());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The screen sees the new permission only once it is paused and resumed.
        controller.pause().resume();
        assertEquals(screen.getString(R.string.notification_on), status(screen));
        assertFalse(screen.findViewById(R.id.notification_enable).isEnabled());
        assertTrue(screen.findViewById(R.id.notification_test_now).isEnabled());
        assertTrue(screen.findViewById(R.id.notification_test_later).isEnabled());

        // The user lowers the reminder channel: allowed, but quiet.
        notifications().getNotificationChannel("h5_organize_reminders_channel_id_high_pri")
            .setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        controller.pause().resume();
        // Quiet differs from off: posting is still allowed, but the channel is no longer at
        // IMPORTANCE_HIGH.
        assertEquals(screen.getString(R.string.notification_quiet), status(screen));

        // Turning off the app-wide switch gives off again, whatever the channel's importance is.
        shadowOf(notifications()).setNotificationsEnabled(false);
        controller.pause().resume();
        assertEquals(screen.getString(R.string.notification_off), status(screen));
    }

    @Test
    public void enableAsksUntilDeniedForGoodThenOpensSettings() {
        var screen = open(false);
        var rationale = shadowOf(app.getPackageManager());
        click(screen, R.id.notification_enable);
        // The first tap starts the system permission request and records "asked", which later taps
        // take into account.
        var request = nextStarted(screen, PackageManager.ACTION_REQUEST_PERMISSIONS);
        assertTrue(screen.getSharedPreferences(NotificationSettingsActivity.PREFS, 0)
            .getBoolean("asked", false));

        // Denied once: the system may still ask, so the next tap asks again.
        rationale.setShouldShowRequestPermissionRationale(
            Manifest.permission.POST_NOTIFICATIONS, true);
        shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null);
        click(screen, R.id.notification_enable);
        request = nextStarted(screen, PackageManager.ACTION_REQUEST_PERMISSIONS);

        // Granted: the result refreshes the status.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(screen.getString(R.string.notification_on), status(screen));

        // Taken back with no rationale left: denied for good, so the tap opens system settings.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        rationale.setShouldShowRequestPermissionRationale(
            Manifest.permission.POST_NOTIFICATIONS, false);
        // Refreshes the status after the permission is revoked, before the next tap.
        controller.pause().resume();
        click(screen, R.id.notification_enable);
        // With "asked" set and no rationale to show, the tap leads to the reminder channel's
        // settings instead of another request.
        nextStarted(screen, Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
    }

    @Test
    public void systemSettingsFallsBackFromChannelToAppToStatus() {
        var screen = open(true);
        click(screen, R.id.notification_system_settings);
        // The first choice is the reminder channel's own settings page, addressed by channel id
        // and package.
        var channel = nextStarted(screen, Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        assertEquals("h5_organize_reminders_channel_id_high_pri",
            channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(app.getPackageName(), channel.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // From now on, unresolvable intents throw. Only the app-level notification screen is
        // registered, so the channel intent fails and the screen falls back to that one.
        shadowOf(app).checkActivities(true);
        var appScreen = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, app.getPackageName());
        var info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "AppNotificationSettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(appScreen, info);
        click(screen, R.id.notification_system_settings);
        nextStarted(screen, Settings.ACTION_APP_NOTIFICATION_SETTINGS);

        // With that registration removed, nothing resolves, so the screen reports in its status
        // text instead of starting anything.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
            appScreen, "com.android.settings");
        click(screen, R.id.notification_system_settings);
        assertEquals(screen.getString(R.string.notification_settings_unavailable), status(screen));
    }

    @Test
    public void testNowPostsOnlyWhileOn() {
        var screen = open(false);
        // While notifications are off, the tap only shows the off status and posts nothing.
        click(screen, R.id.notification_test_now);
        assertEquals(screen.getString(R.string.notification_off), status(screen));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        click(screen, R.id.notification_test_now);
        assertEquals(screen.getString(R.string.notification_test_posted), status(screen));
        var posted = testNotification();
        // The test posts on the reminder channel, so it uses that channel's sound and importance.
        assertEquals("h5_organize_reminders_channel_id_high_pri", posted.getChannelId());
        assertEquals(screen.getString(R.string.notification_test_title),
            shadowOf(posted).getContentTitle());
    }

    @Test
    public void testLaterSchedulesAlarmThatPostsTheNotification() {
        var screen = open(false);
        click(screen, R.id.notification_test_later);
        assertEquals(screen.getString(R.string.notification_off), status(screen));
        assertNull(alarms().peekNextScheduledAlarm());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With auto-schedule on, advancing the main looper's clock past the trigger time sends the
        // alarm's PendingIntent, which lets the receiver run.
        ShadowAlarmManager.setAutoSchedule(true);
        click(screen, R.id.notification_test_later);
        assertEquals(screen.getString(R.string.notification_test_scheduled), status(screen));
        var alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The alarm is set 15 000 ms ahead on the elapsed-realtime clock. That clock stands still
        // until the looper is idled, so the exact sum can be compared.
        assertEquals(SystemClock.elapsedRealtime() + 15_000L, alarm.getTriggerAtMs());
        assertTrue(alarm.isAllowWhileIdle());

        // 16 seconds passes the 15-second trigger, so the broadcast reaches the receiver, which
        // posts the notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertNotNull(testNotification());
    }

    @Test
    public void cancelWithdrawsAlarmAndPostedTest() {
        var screen = open(true);
        // Cancel has to withdraw both kinds of test: the one already posted and the alarm still
        // pending.
        click(screen, R.id.notification_test_now);
        click(screen, R.id.notification_test_later);
        click(screen, R.id.notification_cancel_test);
        assertEquals(screen.getString(R.string.notification_test_cancelled), status(screen));
        assertNull(alarms().peekNextScheduledAlarm());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void receiverPostsOnlyForItsActionWhileOn() {
        var receiver = new NotificationTestReceiver();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Even with the permission granted, an intent with any other action posts nothing.
        receiver.onReceive(app, new Intent("other"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // The permission is lost before the alarm fires.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        receiver.onReceive(app, new Intent(NotificationTestReceiver.ACTION));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void tapOnNotificationOpensSetupScreen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // show returns true when it has posted the notification.
        assertTrue(NotificationTestReceiver.show(app));
        // Sending the content PendingIntent starts the setup screen from the application context,
        // so the start is recorded on the application's shadow.
        testNotification().contentIntent.send();
        assertEquals(NotificationSettingsActivity.class.getName(),
            shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
