/*
 * Extends BaseNotification26 by writing the given description onto the channel group; everything
 * else is inherited from BaseNotification26 unchanged.
 */
package jp.co.gallarix.hybridapp.appbase.notification;

import android.app.NotificationChannelGroup;

/* package private */ class BaseNotification28 extends BaseNotification26 {

    /**
     * Channel group descriptions exist from API 28.
     */
    @Override
    public final void applyGroupDescription(NotificationChannelGroup group, String description) {
        group.setDescription(description);
    }
}
