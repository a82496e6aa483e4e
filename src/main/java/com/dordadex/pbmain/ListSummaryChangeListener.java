package com.dordadex.pbmain;

import android.preference.ListPreference;
import android.preference.Preference;

import java.util.Arrays;

/**
 * Receives preference changes notifications from list preferences and sets its summary to the label
 * of the selected list element.
 *
 */
class ListSummaryChangeListener implements Preference.OnPreferenceChangeListener {
    final MainActivity activity;

    ListSummaryChangeListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference listPref = (ListPreference) preference;
        int selected = Arrays.asList(listPref.getEntryValues()).indexOf(newValue);
        if (selected >= 0)
            listPref.setSummary(listPref.getEntries()[selected]);
        return true;
    }
}
