// Stand-in for the AndroidX core library's ActivityCompat.shouldShowRequestPermissionRationale,
// built on the framework's Activity.
package coreapp;

import android.app.Activity;
import android.os.Build;

public final class PermissionChecker {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        // Runtime permissions, and so rationales, exist from API 23 on.
        return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
    }
}
