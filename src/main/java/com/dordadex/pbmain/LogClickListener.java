/*
 * Starts or stops the shared ProcessRunner so that logcat output in brief format, kept to lines
 * matching FILTER, goes to log.txt in the app's external files folder.
 */
package com.dordadex.pbmain;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Receives click notifications from the log check box: records the device's log into a file of
 * the app's external files folder while it is ticked.
 *
 */
class LogClickListener implements Preference.OnPreferenceClickListener {
    static final String[] COMMAND = {"logcat", "-v", "brief"};
    static final String FILE_NAME = "log.txt";
    // log entries only, no "--------- beginning of ..." dividers
    static final Pattern FILTER = Pattern.compile("[VDIWEF]/.*");

    final MainActivity activity;

    LogClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        ProcessRunner runner = MainActivity.getProcessRunner();
        if (((CheckBoxPreference) p).isChecked()) {
            // If the runner cannot open the file or start the command, the box is unticked again,
            // so it shows whether recording really runs.
            File file = new File(activity.getExternalFilesDir(null), FILE_NAME);
            ((CheckBoxPreference) p).setChecked(runner.start(COMMAND, file.getAbsolutePath(), FILTER));
        } else
            runner.stop();
        return true;
    }
}
