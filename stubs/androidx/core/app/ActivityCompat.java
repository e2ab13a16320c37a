/*
 * Stand-in for androidx.core's ActivityCompat (an AAR that the Maven class path leaves out). Only
 * the members this project calls, handed on to the framework's runtime-permission calls.
 */
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
