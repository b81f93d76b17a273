// Stand-in for the support library's notification manager helper (NotificationManagerCompat),
// built on the framework's NotificationManager.
package compat;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerHelper {

    public final NotificationManager manager;

    public NotificationManagerHelper(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * False when the user has turned off this app's notifications, or when there is no
     * notification service.
     */
    public boolean areNotificationsEnabled() {
        return manager != null && manager.areNotificationsEnabled();
    }

}
