// Stand-in for the licensing service (another app, "com.dordadex.licensing", not part of this
// build): its bound service answers the app's licence requests through PbapStub and ALWAYS
// refuses. Test class path only.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.dordadex.pbap.PbapInterface;
import com.dordadex.pbap.PbapStub;

public class LicensingServiceStub extends PbapStub {
    static final String PACKAGE = "com.dordadex.licensing";

    @Override
    public int check(String key) {
        return PbapInterface.NOT_LICENSED;
    }

    /** Registers the service for the app's bindService to the licensing app. */
    public static void install(Application app) {
        Intent intent = new Intent("com.dordadex.pbap.PbapInterface").setPackage(PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(PACKAGE, LicensingServiceStub.class.getName()), new LicensingServiceStub());
    }
}
