/*
 * Click handler that sends the user to the system's application details screen for the
 * transliteration plugin, addressed as a package: URI built from the plugin constant.
 */
package com.dordadex.pbmain;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.provider.Settings;

import com.dordadex.icu.TransliteratorHelper;

/**
 * Receives click notifications from the alternate entry, shown once the transliteration plugin is
 * installed, and opens the plugin's app details in the system settings.
 *
 */
class AlternateClickListener implements Preference.OnPreferenceClickListener {
    final MainActivity activity;

    AlternateClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + TransliteratorHelper.PLUGIN_PACKAGE)));
        // Returning true marks the click as handled, so the preference does no default action.
        return true;
    }
}
