/*
 * Click handler that opens the plugin's store listing by sending ACTION_VIEW with a market: URI
 * built from the plugin's package name.
 */
package com.dordadex.pbmain;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.dordadex.icu.TransliteratorHelper;

/**
 * Receives click notifications from the primary entry, shown while the transliteration plugin is
 * missing, and opens the plugin's page in the app store to install it.
 *
 */
class PrimaryClickListener implements Preference.OnPreferenceClickListener {
    final MainActivity activity;

    PrimaryClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + TransliteratorHelper.PLUGIN_PACKAGE)));
        // True tells the preference framework that the click was consumed.
        return true;
    }
}
