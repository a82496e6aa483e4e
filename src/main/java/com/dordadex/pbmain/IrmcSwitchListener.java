/*
 * Acts on the IrMC check box after its state has changed. Ticked starts the server through
 * MainActivity; unticked stops the server service only if it is running.
 */
package com.dordadex.pbmain;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.dordadex.bluetooth.BluetoothServerService;
import com.dordadex.irmc.BluetoothIrMCService;

/**
 * Receives click notifications from the IrMC check box: starts the IrMC server when it was ticked
 * and stops the running one when it was unticked.
 *
 */
class IrmcSwitchListener implements Preference.OnPreferenceClickListener {
    final MainActivity activity;

    IrmcSwitchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        if (((CheckBoxPreference) p).isChecked())
            MainActivity.requestIrmcStart(activity);
        else
            BluetoothServerService.stopServiceIfRunning(activity, BluetoothIrMCService.class);
        // Returning true marks the click as handled.
        return true;
    }
}
