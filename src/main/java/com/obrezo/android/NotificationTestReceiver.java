/*
 * Posts a test notification on the reminder channel, either at once through show or about 15
 * seconds later through an alarm whose broadcast returns to onReceive. pending builds the same
 * broadcast PendingIntent for schedule and cancel, so cancel matches the alarm schedule set. TAG
 * and TEST_ID together identify the posted notification, letting cancel remove it.
 */
package com.obrezo.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public final class NotificationTestReceiver extends BroadcastReceiver {
    static final String ACTION = "com.obrezo.android.TEST_NOTIFICATION";
    private static final String TAG = "h5-local-test";
    static final int TEST_ID = 0x389;

    /**
     * Same request code, component and action on every call, so the system returns one matching
     * PendingIntent that both scheduling and cancelling refer to.
     */
    static PendingIntent pending(Context context) {
        return PendingIntent.getBroadcast(context, TEST_ID, new Intent(
            context, NotificationTestReceiver.class).setAction(ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
    }

    static void schedule(Context context) {
        var alarms = (AlarmManager) context.getSystemService(
            Context.ALARM_SERVICE);
        // Elapsed-realtime clock, 15,000 ms from now; it wakes the device and may fire while idle,
        // though the system can delay it.
        alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + 15_000L, pending(context));
    }

    static void cancel(Context context) {
        var alarms = (AlarmManager) context.getSystemService(
            Context.ALARM_SERVICE);
        alarms.cancel(pending(context));
        NotificationChannels.manager(context).cancel(TAG, TEST_ID);
    }

    static boolean show(Context context) {
        // Repeated here because the alarm path reaches show without the activity running.
        NotificationChannels.ensure(context);
        if (!NotificationChannels.enabled(context)) return false;
        // Tapping reopens the settings screen; NEW_TASK is needed when the context is not an
        // activity, as in onReceive.
        var open = PendingIntent.getActivity(context, TEST_ID,
            new Intent(context, NotificationSettingsActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
        var notification = new Notification.Builder(
            context, "h5_organize_reminders_channel_id_high_pri")
            .setSmallIcon(R.drawable.h5_monochrome)
            .setContentTitle(context.getString(R.string.notification_test_title))
            .setContentText(context.getString(R.string.notification_test_body))
            .setStyle(new Notification.BigTextStyle().bigText(
                context.getString(R.string.notification_test_body)))
            .setAutoCancel(true)
            .setContentIntent(open)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .build();
        try {
            NotificationChannels.manager(context).notify(TAG, TEST_ID, notification);
            return true;
        } catch (SecurityException permissionRevoked) {
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored.
        if (ACTION.equals(intent.getAction())) show(context);
    }
}
