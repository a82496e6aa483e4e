/*
 * Click handler that fires the system request to ignore battery optimisation for this app's own
 * package, addressed as a package: URI.
 */
package com.dordadex.pbmain;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.provider.Settings;

/**
 * Receives click notifications from the battery entry and asks the system to exempt the app from
 * battery optimisation, so the servers keep running in the background.
 *
 */
class BatteryClickListener implements Preference.OnPreferenceClickListener {
    final MainActivity activity;

    BatteryClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName())));
        // True tells the preference framework that the click was consumed.
        return true;
    }
}
