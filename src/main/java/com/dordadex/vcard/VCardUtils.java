/*
 * Picks a name for the device's own contact card: the Bluetooth adapter's name when an adapter
 * exists and reports one, otherwise Build.MODEL.
 */
package com.dordadex.vcard;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;

public class VCardUtils {

    /** The name of the phone's owner card: the Bluetooth name of the phone, else its model. */
    public static String getOwnerName(Context ctx) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.getName() != null) {
                return adapter.getName();
            }
        } catch (SecurityException e) {
            // no Bluetooth permission: fall back to the model
        }
        return Build.MODEL;
    }
}
