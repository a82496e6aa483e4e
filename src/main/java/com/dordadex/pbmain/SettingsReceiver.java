/*
 * Receives a broadcast carrying a boolean extra and stores it as the main activity's enabled flag.
 * It then refreshes the pbap and irmc summaries so they reflect the new value.
 */
package com.dordadex.pbmain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SettingsReceiver extends BroadcastReceiver {
    private static final String extraKey;

    static {
        final char[] chars = ";Ds\022Y+43".toCharArray();
        int i2 = 0;
        do {
            chars[i2] = (char) ((i2 % 7 == 0 ? 24 : i2 % 7 == 1 ? 98 : i2 % 7 == 2 ? 95 : i2 % 7 == 3 ? 56 : i2 % 7 == 4 ? 120 : i2 % 7 == 5 ? 23 : 30) ^ 0x4f ^ chars[i2]);
            i2++;
        } while (chars.length > i2);
        extraKey = new String(chars).intern();
    }

    /**
     * The activity that is updated, so the receiver is only useful while that activity is alive.
     */
    final MainActivity activity;

    SettingsReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra counts as false, which means disabled.
        boolean isEnabled = intent.getBooleanExtra(extraKey, false);
        MainActivity.setEnabled(activity, isEnabled);
        MainActivity.refreshPbapSummary(activity);
        MainActivity.refreshIrmcSummary(activity);
    }
}
