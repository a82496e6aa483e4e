/*
 * Forwards permission checks and requests to the platform for the current process.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

/** Checks and requests runtime permissions. */
public final class PermissionCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process's pid
        // and uid.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // The result arrives in the activity's onRequestPermissionsResult with the same
        // requestCode.
        activity.requestPermissions(permissions, requestCode);
    }
}
