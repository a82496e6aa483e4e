// Stand-in for the transliteration plugin app "com.dordadex.translit" (another app, not part of
// this build): its launcher activity, and its bound service, which answers through
// ITransliteratorPlugin/ITransliterator and transliterates with ICU4J. Test class path only.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.IInterface;

import com.dordadex.icu.ITransliterator;
import com.dordadex.icu.ITransliteratorPlugin;
import com.dordadex.icu.TransliteratorHelper;
import com.ibm.icu.text.Transliterator;

public class TransliterationPluginStub extends ITransliteratorPlugin.Stub {
    /** the transform the plugin applies: any script to plain Latin letters */
    static final String TRANSFORM = "Any-Latin; Latin-ASCII";

    @Override
    public ITransliterator createTransliterator() {
        final Transliterator icu = Transliterator.getInstance(TRANSFORM);
        return new ITransliterator.Stub() {
            @Override
            public String transliterate(String text) {
                return text == null ? null : icu.transliterate(text);
            }

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null; // another process: reached only through transact()
            }
        };
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        // Unlike android.os.Binder, whose queryLocalInterface returns the attached interface when
        // the descriptor matches, this stub always returns null, so the app's asInterface wraps
        // the binder in a proxy rather than using this object directly, and the nested
        // transliterator at 165 does the same.
        return null; // another process: reached only through transact()
    }

    /** installs the plugin app: its package, its launcher activity, its service for bindService, and the system's broadcast */
    public static void install(Application app) throws Exception {
        String name = TransliteratorHelper.PLUGIN_PACKAGE;
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(name, name + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(TransliteratorHelper.PLUGIN_ACTION).setPackage(name),
                new ComponentName(name, name + ".TransliteratorService"),
                new TransliterationPluginStub());
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", name, null)));
    }
}
