// Stand-in for the core library's permission check helper, built on Context.checkSelfPermission.
package u;

import android.content.Context;
import android.content.pm.PackageManager;

public final class g_2 {
    /** Whether the permission is granted to the app. */
    public static boolean c(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
