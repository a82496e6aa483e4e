package com.dordadex.pbmain;

import android.preference.Preference;

/**
 * Receives click notifications from a preference and starts the intent held by the main
 * activity, if there is one.
 *
 */
class IntentClickListener implements Preference.OnPreferenceClickListener {
    final MainActivity activity;

    IntentClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        if (MainActivity.getPluginIntent(activity) != null)
            activity.startActivity(MainActivity.getPluginIntent(activity));
        return true;
    }
}
