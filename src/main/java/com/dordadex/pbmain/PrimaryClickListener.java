package com.dordadex.pbmain;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

/**
 * Receives click notifications from the primary entry, shown while the transliteration plugin is
 * missing, and opens the plugin's page in the app store to install it.
 *
 */
class PrimaryClickListener implements Preference.OnPreferenceClickListener {
    static final String PLUGIN_PACKAGE = "com.dordadex.translit";

    final MainActivity activity;

    PrimaryClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + PLUGIN_PACKAGE)));
        return true;
    }
}
