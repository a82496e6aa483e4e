/*
 * Checks that the more category on the main screen swaps its primary entry for an alternate one
 * when the plugin package appears, and swaps back when it is removed. Both changes are expected to
 * reach the already open screen through package broadcasts handled on the main looper. A second
 * screen built with the plugin present also starts the plugin's activity.
 */
package com.dordadex.pbmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TransliterationPluginStub;

@RunWith(RobolectricTestRunner.class)
public class MainUpdaterTest {

    /** taps the "plugin" entry and returns the package of the activity it started, null for none */
    private static String tapPlugin(MainActivity activity) {
        activity.findPreference("plugin").performClick(activity.getPreferenceScreen());
        // getNextStartedActivity removes the intent it returns, so each tap checks only the start
        // it caused.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getComponent().getPackageName();
    }

    @Test
    public void installingPluginSwapsPrimaryEntryForAlternate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceGroup more = (PreferenceGroup) activity.findPreference("category_more");
        assertNotNull(more.findPreference("primary"));
        assertNull(more.findPreference("alternate"));
        // Without the plugin, tapping the entry is expected to start nothing.
        assertNull(tapPlugin(activity));

        TransliterationPluginStub.install(app);
        // The swap is only visible after the main looper runs the queued broadcast handling.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(more.findPreference("primary"));
        assertNotNull(more.findPreference("alternate"));
        assertEquals("com.dordadex.translit", tapPlugin(activity));
        // a screen opened with the plugin installed starts it too
        assertEquals("com.dordadex.translit", tapPlugin(Robolectric.buildActivity(MainActivity.class).setup().get()));

        // removing the plugin brings the primary entry back
        shadowOf(app.getPackageManager()).deletePackage("com.dordadex.translit");
        // The package is removed from the shadow package manager first. The removal broadcast,
        // with a package URI, is then sent by hand, and the open screen is expected to act on it.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.fromParts("package", "com.dordadex.translit", null)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(more.findPreference("primary"));
        assertNull(more.findPreference("alternate"));
        assertNull(tapPlugin(activity));
    }
}
