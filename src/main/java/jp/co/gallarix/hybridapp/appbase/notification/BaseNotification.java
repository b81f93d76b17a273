/*
 * Picks one notification helper for the whole process by SDK level and returns it from
 * getInstance. The holder's static initializer runs on first access, so the choice is made once
 * and every caller shares that instance.
 */
package jp.co.gallarix.hybridapp.appbase.notification;

import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public abstract class BaseNotification {
    //region method
    public static BaseNotification getInstance() {
        return InstanceHolder.instance;
    }

    public abstract NotificationCompat.Builder
    createBuilder(final Context context, final String channelId);

    public abstract void cleanupChannels(final Context context);
    //endregion

    //region inner class
    public static final class InstanceHolder {
        public static final BaseNotification instance;

        static {
            // The checks run from newest to oldest. API 28 and up gets BaseNotification28, 26 and
            // 27 get BaseNotification26, and anything older gets BaseNotification23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                instance = new BaseNotification28();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                instance = new BaseNotification26();
            } else {
                instance = new BaseNotification23();
            }
        }
    }
    //endregion
}
