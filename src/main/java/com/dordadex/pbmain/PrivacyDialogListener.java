/*
 * Dialog button handler that turns the privacy dialog off for good by writing false under
 * KEY_SHOW, but only when its check box is ticked. Every button does this, since which is ignored.
 */
package com.dordadex.pbmain;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

/**
 * Closes the privacy dialog; once its check box is ticked the dialog is not shown again.
 *
 */
class PrivacyDialogListener implements DialogInterface.OnClickListener {
    // the preference MainActivity reads before showing the dialog
    static final String KEY_SHOW = "show_privacy";

    final MainActivity activity;
    final SharedPreferences store;
    final CheckBox check;

    PrivacyDialogListener(MainActivity activity, SharedPreferences store, CheckBox check) {
        this.activity = activity;
        this.store = store;
        this.check = check;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // apply writes in the background, so the click is not held up by disk access.
        if (check.isChecked())
            store.edit().putBoolean(KEY_SHOW, false).apply();
    }
}
