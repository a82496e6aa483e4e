/*
 * Tests how PbapConfig settles its licensing, and its number formatting. A receiver registered
 * with LocalBroadcastManager records the licensed flag of every license broadcast. setUp and
 * tearDown clear the static PbapConfig.instance so state from one test stays out of the next.
 * Licensing answers are handled on the main looper, so the tests idle it before reading status
 * codes, flags or screen summaries.
 */
package com.dordadex.pbmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.LicensingServiceStub;
import unnamed.LocalBroadcastManager;

@RunWith(RobolectricTestRunner.class)
public class PbapConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Boolean> answers = new ArrayList<Boolean>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra counts as true, so the checks that no true arrived
            // also catch a missing flag.
            answers.add(intent.getBooleanExtra("licensed", true));
        }
    };

    @Before
    public void setUp() {
        PbapConfig.instance = null;
        // Registered before PbapConfig.get is called, so no broadcast sent while the configuration
        // starts up is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("com.dordadex.irmc.LICENSE"));
    }

    @After
    public void tearDown() {
        // Unregistered so that the next test's fresh receiver is the only one recording answers.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        PbapConfig.instance = null;
    }

    private static int code(PbapConfig config) {
        return PbapConfig.getStatus(config).getCode();
    }

    @Test
    public void licensingServiceRefuses() throws Exception {
        LicensingServiceStub.install(app);
        PbapConfig config = PbapConfig.get(app);
        assertEquals(8757, code(config));
        // Polls up to 500 times with 10 ms sleeps, about 5 seconds, and idles the main looper each
        // time so an answer from the licensing service can be delivered. It stops as soon as the
        // code leaves 8757.
        for (int i = 0; i < 500 && code(config) == 8757; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(config.isLicensed() || config.isEnabled() || code(config) == 8757);
        assertTrue(answers.contains(false) && !answers.contains(true));
    }

    @Test
    public void noAnswerEndsWithSecondMessage() {
        // the open screen, as if it had been licensed, follows the answer through SettingsReceiver
        MainActivity activity = MainActivityTest.start();
        // Forces the screen into the enabled state and refreshes its summary, so the later Not
        // licensed text can only come from the answer passing through SettingsReceiver.
        MainActivity.setEnabled(activity, true);
        MainActivity.refreshPbapSummary(activity);
        assertNotEquals("Not licensed", MainActivityTest.summary(activity, "pbap"));
        PbapConfig config = PbapConfig.get(app);
        PbapConfig.getHandler(config).obtainMessage(0).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8757, code(config));
        // Clears what message 0 produced, so the check below counts only broadcasts caused by
        // message 3.
        answers.clear();
        PbapConfig.getHandler(config).obtainMessage(3).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(config.isLicensed() || config.isEnabled() || code(config) == 8757);
        assertEquals("[false]", answers.toString());
        assertEquals("Not licensed", MainActivityTest.summary(activity, "pbap"));
        assertEquals("Not licensed", MainActivityTest.summary(activity, "irmc"));
    }

    @Test
    public void formatNumberByCountryAndFormat() {
        PbapConfig.get(app);
        // commit writes synchronously, so both values are in place when formatNumber runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("country", "DE").putString("number_format", "INTERNATIONAL").commit();
        // With DE and INTERNATIONAL, the leading 0 of 030 123456 is dropped and +49 is put in
        // front; with NONE the same number comes back unchanged.
        assertEquals("+49 30 123456", PbapConfig.formatNumber("030 123456"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("number_format", "NONE").commit();
        assertEquals("030 123456", PbapConfig.formatNumber("030 123456"));
    }
}
