package jp.co.gallarix.hybridapp.appbase.notification;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/* package private */ class BaseNotification23 extends BaseNotification {
    //region method
    public BaseNotification23() {
        // not implemented.
    }
    //endregion

    //region method override
    @Override
    public final NotificationCompat.Builder
    createBuilder(final Context context, final String channelId) {
        // Returns null when the notification service is unavailable. Callers must handle a null
        // builder.
        NotificationCompat.Builder builder = null;
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            String builderChannelId;
            if (channelId != null) {
                builderChannelId = channelId;
            } else {
                // A null channel id falls back to "miscellaneous". No channel is created for it here.
                builderChannelId = "miscellaneous";
            }
            builder = new NotificationCompat.Builder(context, builderChannelId);
        }
        return builder;
    }

    /**
     * This is a no-op because notification channels only exist from API 26.
     */
    @Override
    public final void cleanupChannels(final Context context) {
        // not implemented.
    }
    //endregion
}
