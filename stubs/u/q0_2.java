// Stand-in for the core library's NotificationManagerCompat, built on the framework's NotificationManager.
package u;

import android.app.NotificationManager;
import android.content.Context;

public final class q0_2 {
    /** The framework's notification manager. */
    public final NotificationManager b;

    public q0_2(Context context) {
        b = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Posts a notification task; no side-channel service exists here, so the framework manager posts it. */
    public void b(m0_2 task) {
        // Ignores the task's packageName and posts with no tag, unlike the core library, which
        // hands such tasks to a side-channel service.
        b.notify(task.id, task.notification);
    }
}
