package com.dordadex.pbmain;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import java.util.Locale;

/**
 * Receives preference changes notifications, uppercases the text that was entered into the
 * EditTextPreference and updates the summaries with it.
 *
 */
class UpperCaseChangeListener implements Preference.OnPreferenceChangeListener {
    final EditTextPreference textPreference;
    final ListPreference listPreference;
    final MainActivity activity;

    UpperCaseChangeListener(MainActivity activity, EditTextPreference pref, ListPreference listPref) {
        this.activity = activity;
        textPreference = pref;
        listPreference = listPref;
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, Object newValue) {
        final String countryCode = ((String) newValue).toUpperCase(Locale.US);
        MainActivity.applyCountrySummary(activity, textPreference, countryCode);
        if (listPreference != null)
            MainActivity.applyNumberFormatSummary(activity, listPreference, countryCode, listPreference.getValue());
        // store the upper-cased text in place of the entered one
        textPreference.setText(countryCode);
        return false;
    }
}
