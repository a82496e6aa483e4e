/*
 * Exercises the main settings screen under Robolectric: its title and summaries, and how the
 * Bluetooth profile boxes react to licensing and to a denied permission. It also covers the
 * country and number-format entries, log recording to a file, and the info, privacy and trial
 * dialogs. The other screen tests reuse start and summary. Use start wherever a test needs the
 * main looper's queued startup work to have run before it looks at dialogs or summaries.
 */
package com.dordadex.pbmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.dordadex.irmc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start and resume; idling the main looper then
     * runs anything queued meanwhile, so dialogs and summaries are in place when the caller looks.
     */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String summary(MainActivity activity, String key) {
        // String.valueOf turns a missing summary into the text null instead of throwing, so a test
        // fails on the compared value rather than on a null pointer.
        return String.valueOf(activity.findPreference(key).getSummary());
    }

    @Test
    public void opensWithTitleAndSummaries() {
        MainActivity activity = start();
        assertEquals("IrMC Sync 1.0", activity.getTitle().toString());
        assertEquals("All groups", summary(activity, "groups"));
        assertEquals("UTF-8", summary(activity, "charset"));
        assertEquals("No formatting", summary(activity, "number_format"));
        // Only the path is checked, since the rest of this summary's text is not fixed here.
        assertTrue(summary(activity, "log").contains(app.getExternalFilesDir(null).getPath()));
    }

    @Test
    public void unlicensedPbapStartsNoService() {
        // Both permissions are granted so that ticking the box gets past the permission request.
        // The test then expects the tick to stay, no service to be started and both Bluetooth
        // entries to read Not licensed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_CONTACTS);
        MainActivity activity = start();
        CheckBoxPreference pbap = (CheckBoxPreference) activity.findPreference("pbap");
        pbap.performClick(activity.getPreferenceScreen());
        // Idles so the click's queued follow-up work finishes before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pbap.isChecked());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Not licensed", summary(activity, "pbap"));
        assertEquals("Not licensed", summary(activity, "irmc"));
    }

    @Test
    public void deniedBluetoothPermissionUnticksBoxes() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity activity = start();
        CheckBoxPreference pbap = (CheckBoxPreference) activity.findPreference("pbap");
        CheckBoxPreference irmc = (CheckBoxPreference) activity.findPreference("irmc");
        // Ticks both boxes first, so any unticking seen afterwards can only come from the denied
        // result. The callback is called directly, since no permission dialog runs here.
        pbap.setChecked(true);
        irmc.setChecked(true);
        activity.onRequestPermissionsResult(4001, new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(pbap.isChecked());
        assertFalse(irmc.isChecked());
    }

    @Test
    public void countryIsStoredUpperCaseWithExampleNumbers() {
        MainActivity activity = start();
        EditTextPreference country = (EditTextPreference) activity.findPreference("country");
        // as the text dialog does
        if (country.getOnPreferenceChangeListener().onPreferenceChange(country, "de"))
            country.setText("de");
        // The value offered was lower case, yet upper case is what ends up stored. The summary
        // then adds the country name after the code.
        assertEquals("DE", PreferenceManager.getDefaultSharedPreferences(app).getString("country", null));
        assertEquals("DE - Germany", summary(activity, "country"));
        ListPreference format = (ListPreference) activity.findPreference("number_format");
        // Each entry of the format list shows an example number for the chosen country, so after
        // choosing DE the entry at index 2 shows the international form of a German number.
        assertEquals("International\n+49 30 123456", format.getEntries()[2].toString());
        // No setValue follows, so the summary checked next must have been set by the change
        // listener itself.
        assertTrue(format.getOnPreferenceChangeListener().onPreferenceChange(format, "NATIONAL"));
        assertEquals("National\n030 123456", summary(activity, "number_format"));
    }

    @Test
    public void logRecordingWritesFilteredLinesUntilUnticked() throws Exception {
        // the log program's stand-in (stubs/bin/logcat) follows this file
        ShadowLog.stream = new PrintStream(new FileOutputStream(System.getenv("ANDROID_LOG_FILE"), true), true);
        // Robolectric's log output is appended, with autoflush on, to the file named by
        // ANDROID_LOG_FILE, so each line is there once Log.i returns. The finally block stops the
        // process runner and resets the stream so that no later test keeps writing to that file.
        try {
            MainActivity activity = start();
            CheckBoxPreference log = (CheckBoxPreference) activity.findPreference("log");
            log.performClick(activity.getPreferenceScreen());
            assertTrue(log.isChecked());
            // The process runner is static on MainActivity, so it outlives the activity and is
            // checked and stopped through the class.
            assertTrue(MainActivity.getProcessRunner().isActive());
            for (int i = 0; i < 25; i++)
                Log.i("LogTest", "line " + i);
            File file = new File(activity.getExternalFilesDir(null), "log.txt");
            waitFor(file, "I/LogTest: line 0");
            log.performClick(activity.getPreferenceScreen());
            assertFalse(MainActivity.getProcessRunner().isActive());
            waitFor(file, "I/LogTest: line 24");
            // Header lines containing beginning of are expected to be filtered out of the file.
            assertFalse(read(file).contains("beginning of"));
        } finally {
            MainActivity.getProcessRunner().stop();
            ShadowLog.stream = null;
        }
    }

    private static String read(File file) throws Exception {
        // An absent file reads as empty, so polling can begin before the file is created.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    private static void waitFor(File file, String text) throws Exception {
        // Polls at most 100 times at 100 ms, about 10 seconds, and then asserts, so a missing line
        // fails the test instead of hanging it.
        for (int i = 0; i < 100 && !read(file).contains(text); i++)
            Thread.sleep(100);
        assertTrue(read(file).contains(text));
    }

    @Test
    public void infoMenuOpensItsPage() {
        MainActivity activity = start();
        // RoboMenu gives a menu object that onCreateOptionsMenu can fill without a real action
        // bar.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.info)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's view is expected to be the WebView itself, and its shadow reports the last
        // URL it was asked to load.
        WebView web = (WebView) shadowOf(dialog).getView();
        assertEquals("file:///android_asset/info.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void privacyDialogShowsUntilItsBoxIsTicked() {
        start();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(first.isShowing());
        assertEquals("file:///android_asset/privacy_en.html",
                shadowOf((WebView) first.findViewById(R.id.web)).getLastLoadedUrl());
        // Pressing OK with the box unticked is expected not to stop the dialog, so the next start
        // shows a new one.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        start();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, second);
        ((CheckBox) second.findViewById(R.id.check)).setChecked(true);
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        start();
        // assertSame shows that the third start created no newer dialog, so ticking the box before
        // OK stopped the dialog for good. The idle before it lets the click's queued work run
        // first.
        assertSame(second, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void trialPackageShowsTrialDialog() {
        PackageInfo trial = new PackageInfo();
        trial.packageName = "com.dordadex.irmc.trial";
        trial.applicationInfo = new ApplicationInfo();
        trial.applicationInfo.packageName = trial.packageName;
        // Registering a package with the trial name is enough for start to show the trial dialog,
        // whose title is read through the shadow.
        shadowOf(app.getPackageManager()).installPackage(trial);
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Trial version installed", shadowOf(dialog).getTitle().toString());
    }
}
