/*
 * Acts as a pass-through launcher: until the "seen" preference is true it opens the setup screen,
 * and after that it asks another app to view either the incoming URI or the launch URL resource.
 * The incoming URI is used only in that second branch.
 */
package com.obrezo.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

public final class MainActivity extends Activity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The setup screen comes first, until it has been seen once.
        if (!getSharedPreferences(NotificationSettingsActivity.PREFS, MODE_PRIVATE)
            .getBoolean("seen", false))
            startActivity(new Intent(this, NotificationSettingsActivity.class));
        else {
            var url = getIntent().getData();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, url != null
                    ? url : Uri.parse(getString(R.string.launch_url))));
            } catch (ActivityNotFoundException noBrowser) {
                Toast.makeText(this, R.string.browser_needed,
                    Toast.LENGTH_LONG).show();
            }
        }
        // Runs in every branch, including after the toast, so the launcher never stays on screen;
        // the tests assert isFinishing() for this reason.
        finish();
    }
}
