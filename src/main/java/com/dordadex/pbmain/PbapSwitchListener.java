/*
 * Acts on the PBAP check box after its state has changed. Ticked starts the server through
 * MainActivity; unticked stops the server service only if it is running.
 */
package com.dordadex.pbmain;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.dordadex.bluetooth.BluetoothServerService;
import com.dordadex.pbap.BluetoothPbapService;

/**
 * Receives click notifications from the PBAP check box: starts the PBAP server when it was ticked
 * and stops the running one when it was unticked.
 *
 */
class PbapSwitchListener implements Preference.OnPreferenceClickListener {
    final MainActivity activity;

    PbapSwitchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        if (((CheckBoxPreference) p).isChecked())
            MainActivity.requestPbapStart(activity);
        else
            BluetoothServerService.stopServiceIfRunning(activity, BluetoothPbapService.class);
        // Returning true marks the click as handled.
        return true;
    }
}
