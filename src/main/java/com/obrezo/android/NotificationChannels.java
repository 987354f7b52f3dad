/*
 * Manages the one reminder channel this app posts on. ensure builds it at high importance with the
 * app's bundled sound and registers it. enabled reports whether posting is allowed right now. Both
 * go through manager to reach the system NotificationManager, and the channel id string is what
 * the tests look up later.
 */
package com.obrezo.android;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

public final class NotificationChannels {
    static NotificationManager manager(Context context) {
        return context.getSystemService(NotificationManager.class);
    }

    /** Creates the reminder channel; once it exists, the user's own importance and sound stay. */
    static void ensure(Context context) {
        // The id is the key the system stores user changes under, so renaming it would create a
        // fresh channel and drop those changes.
        var channel = new NotificationChannel(
            "h5_organize_reminders_channel_id_high_pri",
            context.getString(R.string.notification_channel),
            NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(
            context.getString(R.string.notification_channel_description));
        // The android.resource URI uses the package name and the raw resource's numeric id, so it
        // points at the sound bundled in this app. The system only applies channel sound and
        // importance when the channel is first created.
        channel.setSound(Uri.parse("android.resource://"
            + context.getPackageName() + "/" + R.raw.h5_reminder_v1),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        manager(context).createNotificationChannel(channel);
    }

    /** Whether the app may post now: allowed in settings and, on API 33+, permitted at run time. */
    static boolean enabled(Context context) {
        // Below API 33 there is no run-time permission, so the check stops after the app-wide
        // switch. Channel importance is not looked at here, so a channel the user has lowered
        // still counts as enabled.
        return manager(context).areNotificationsEnabled()
            && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED);
    }
}
