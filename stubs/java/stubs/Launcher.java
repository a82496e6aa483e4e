// Stand-in for the Android host (start outside the tests): boots Robolectric, registers the
// stand-ins of stubs/, launches the main screen and prints it. Test class path only.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dordadex.pbmain.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileReader;
import java.io.Reader;

/**
 * mvn -q test-compile exec:java [-Dcontacts=FILE] [-Dcountry=CC]   (FILE: lines
 * "given;family;number...", default stubs/contacts.txt; CC: the SIM's country, default de)
 */
public class Launcher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            ContactsProviderStub.install(app);
            try (Reader contacts = new FileReader(System.getProperty("contacts", "stubs/contacts.txt"))) {
                System.out.println(ContactsProviderStub.load(contacts) + " contacts loaded");
            }
            LicensingServiceStub.install(app);
            TransliterationPluginStub.install(app);
            // Marks these permissions as already granted, so the app's permission checks pass
            // without the request dialog a device shows for contacts and call log.
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.READ_CONTACTS,
                    Manifest.permission.READ_CALL_LOG);
            // Reports Bluetooth as switched on whatever the host machine has.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            // The SIM country comes from the country property, default de, not from a SIM.
            shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso(System.getProperty("country", "de"));

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Runs the tasks already posted to the main looper, which Robolectric does not run on
            // its own.
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println(activity.getTitle());
            print(activity.getPreferenceScreen(), "");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                print(dialog.getWindow().getDecorView());
            }
        }

        private static void print(PreferenceGroup group, String indent) {
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                Preference preference = group.getPreference(i);
                System.out.println(indent + preference.getTitle()
                        + (preference.getSummary() == null ? "" : ": " + preference.getSummary()));
                if (preference instanceof PreferenceGroup)
                    print((PreferenceGroup) preference, indent + "  ");
            }
        }

        private static void print(View view) {
            if (view instanceof WebView)
                System.out.println("  page " + shadowOf((WebView) view).getLastLoadedUrl());
            else if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
                System.out.println("  " + ((TextView) view).getText());
            else if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    print(((ViewGroup) view).getChildAt(i));
        }
    }
}
