/*
 * Builds a notification setup screen in code and lets the user grant notification permission, open
 * the system's notification settings, post, schedule or cancel a test notification, or go on to
 * MainActivity. onCreate builds the views and keeps the status text and three buttons in fields.
 * refresh rewrites those fields from NotificationChannels whenever the activity resumes or the
 * permission dialog returns. The "asked" flag in the PREFS store decides whether the enable button
 * shows the system dialog or opens settings.
 */
package com.obrezo.android;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class NotificationSettingsActivity extends Activity {
    /**
     * Shared-preferences file holding the "seen" and "asked" flags written by this activity.
     */
    static final String PREFS = "h5-notification-setup";
    /**
     * Request code that onRequestPermissionsResult matches before it refreshes.
     */
    static final int PERMISSION_REQUEST = 0x389;
    private TextView status;
    private Button enable;
    private Button now;
    private Button later;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Run before any view exists, so the test buttons and refresh find the channel setup
        // already done; refresh still allows a missing channel.
        NotificationChannels.ensure(this);
        // Written on every creation, including recreation after a configuration change.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putBoolean("seen", true).apply();

        var root = new ScrollView(this);
        root.setFillViewport(true);
        root.setBackgroundColor(Color.rgb(8, 37, 50));
        var page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(24), dp(28), dp(24), dp(24));
        root.addView(page);
        setContentView(root);

        var logo = new ImageView(this);
        logo.setImageResource(R.drawable.h5_logo);
        logo.setContentDescription(getString(R.string.app_name));
        page.addView(logo, new LinearLayout.LayoutParams(dp(64), dp(64)));

        text(page, R.string.notification_title, 26);
        text(page, R.string.notification_explanation, 17);
        // The "off" text is a placeholder; refresh sets the real state in onResume, which follows
        // onCreate.
        status = text(page, R.string.notification_off, 17);
        status.setId(R.id.notification_status);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        enable = button(page, R.id.notification_enable,
            R.string.notification_enable, view -> requestNotificationPermission());
        button(page, R.id.notification_system_settings,
            R.string.notification_system_settings, view -> openSystemSettings());
        // show returns false when notifications are disabled or posting throws SecurityException,
        // so the status falls back to "off".
        now = button(page, R.id.notification_test_now,
            R.string.notification_test_now,
            view -> status.setText(NotificationTestReceiver.show(this)
                ? R.string.notification_test_posted
                : R.string.notification_off));
        later = button(page, R.id.notification_test_later,
            R.string.notification_test_later, view -> {
                // Checked before scheduling, so an alarm is not set when the notification it
                // triggers could not be posted.
                if (NotificationChannels.enabled(this)) {
                    NotificationTestReceiver.schedule(this);
                    status.setText(R.string.notification_test_scheduled);
                } else status.setText(R.string.notification_off);
            });
        button(page, R.id.notification_cancel_test,
            R.string.notification_cancel_test, view -> {
                // Clears both the pending alarm and a test notification already on screen.
                NotificationTestReceiver.cancel(this);
                status.setText(R.string.notification_test_cancelled);
            });
        text(page, R.string.notification_local_test_explanation, 15);
        button(page, R.id.notification_connect,
            R.string.notification_connect,
            view -> openH5("https://app.planner.example/mis-avisos"));
        text(page, R.string.notification_connect_explanation, 15);
        // Leaves the screen without a deep link; openH5 finishes this activity, so Back does not
        // return here.
        button(page, R.id.notification_continue,
            R.string.notification_continue, view -> openH5(null));
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        // Returns early before onCreate has built the views.
        if (status == null) return;
        var granted = NotificationChannels.enabled(this);
        status.setText(granted
            ? R.string.notification_on : R.string.notification_off);
        enable.setEnabled(!granted);
        now.setEnabled(granted);
        later.setEnabled(granted);
        // Importance or sound changed by the user can leave the channel silent even with
        // permission, for example IMPORTANCE_DEFAULT or no sound; then the quiet text replaces
        // "on".
        var channel = NotificationChannels.manager(this)
            .getNotificationChannel("h5_organize_reminders_channel_id_high_pri");
        // Allowed, but the reminder channel will not pop up or play a sound.
        if (granted && channel != null && (channel.getImportance()
            < NotificationManager.IMPORTANCE_HIGH
            || channel.getSound() == null))
            status.setText(R.string.notification_quiet);
    }

    private void requestNotificationPermission() {
        // Below Android 13 there is no runtime permission, and an already granted one needs no
        // dialog, so both go straight to settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(
            Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED)
            openSystemSettings();
        else {
            var prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after a permanent denial; the "asked" flag tells them apart, and only the second
            // case sends the user to settings.
            if (prefs.getBoolean("asked", false)
                && !shouldShowRequestPermissionRationale(
                    Manifest.permission.POST_NOTIFICATIONS))
                openSystemSettings();
            else {
                // Stored before the request, so the flag is set even if the dialog is dismissed.
                prefs.edit().putBoolean("asked", true).apply();
                requestPermissions(new String[]{
                    Manifest.permission.POST_NOTIFICATIONS
                }, PERMISSION_REQUEST);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int request,
        String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Ignores results for other request codes.
        if (request == PERMISSION_REQUEST) refresh();
    }

    private void openSystemSettings() {
        try {
            // Tries the reminder channel's page first, then the app-wide notification page, and
            // finally reports in the status text that neither exists.
            startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID,
                    "h5_organize_reminders_channel_id_high_pri"));
        } catch (ActivityNotFoundException channelMissing) {
            try {
                startActivity(new Intent(
                    Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
            } catch (ActivityNotFoundException notificationsMissing) {
                status.setText(R.string.notification_settings_unavailable);
            }
        }
    }

    private void openH5(String url) {
        var intent = new Intent(this, MainActivity.class);
        // A null url starts MainActivity with no data; finish keeps this screen off the back
        // stack.
        if (url != null) intent.setData(Uri.parse(url));
        startActivity(intent);
        finish();
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds to the nearest pixel, for example 24 at density 2.75
        // becomes 66.
        return Math.round(value
            * getResources().getDisplayMetrics().density);
    }

    private TextView text(LinearLayout parent, int resource, int size) {
        var view = new TextView(this);
        view.setText(resource);
        view.setTextSize(size);
        view.setTextColor(Color.rgb(236, 249, 253));
        view.setPadding(0, dp(8), 0, dp(12));
        parent.addView(view);
        return view;
    }

    /**
     * Adds a full-width button with an 8 dp bottom margin, attaches the listener and returns the
     * view so callers can keep it.
     */
    private Button button(LinearLayout parent, int id, int resource,
        View.OnClickListener listener) {
        var view = new Button(this);
        view.setId(id);
        view.setText(resource);
        view.setAllCaps(false);
        view.setTextColor(Color.rgb(8, 37, 50));
        view.setBackgroundTintList(ColorStateList.valueOf(
            Color.rgb(88, 230, 217)));
        view.setMinHeight(dp(52));
        var params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(8);
        parent.addView(view, params);
        view.setOnClickListener(listener);
        return view;
    }
}
