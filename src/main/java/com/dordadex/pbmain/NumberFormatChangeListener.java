/*
 * Refreshes the number format list's summary from the newly chosen value and the stored country
 * code. The new value is passed in because the list still holds the old one when this runs.
 */
package com.dordadex.pbmain;

import android.preference.ListPreference;
import android.preference.Preference;

/**
 * Receives changes of the number format list and shows the chosen format, with the example number
 * of the selected country, as its summary.
 *
 */
class NumberFormatChangeListener implements Preference.OnPreferenceChangeListener {
    final MainActivity activity;
    final ListPreference listPreference;

    NumberFormatChangeListener(MainActivity activity, ListPreference listPref) {
        this.activity = activity;
        listPreference = listPref;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        MainActivity.applyNumberFormatSummary(activity, listPreference,
                MainActivity.getCountryCode(activity), (String) newValue);
        // Returning true lets the preference store the new value.
        return true;
    }
}
