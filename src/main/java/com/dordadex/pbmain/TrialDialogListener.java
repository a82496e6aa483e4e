/*
 * Dialog button handler that, whatever button was pressed, asks the system to uninstall the
 * package named by TRIAL_PACKAGE, using ACTION_DELETE with a package: URI.
 */
package com.dordadex.pbmain;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Answers the trial dialog: asks the system to remove the installed trial version.
 *
 */
class TrialDialogListener implements DialogInterface.OnClickListener {
    static final String TRIAL_PACKAGE = "com.dordadex.irmc.trial";

    final MainActivity activity;

    TrialDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(Intent.ACTION_DELETE,
                Uri.parse("package:" + TRIAL_PACKAGE)));
    }
}
