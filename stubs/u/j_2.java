// Stand-in for the core library's AlarmManagerCompat, built on the framework's AlarmManager.
package u;

import android.app.AlarmManager;
import android.app.PendingIntent;

public final class j_2 {
    /** Sets an exact alarm that also fires in doze. */
    public static void b(AlarmManager manager, int type, long triggerAtMillis, PendingIntent operation) {
        manager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
    }
}
