// Stand-in for the AndroidX core library's ContextCompat.checkSelfPermission, built on the
// framework's Context.checkPermission.
package corecontent;

import android.content.Context;
import android.os.Process;

public final class PermissionCompat {

    /** Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
