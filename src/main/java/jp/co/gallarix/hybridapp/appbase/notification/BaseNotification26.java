/*
 * Registers notification channels from the current contents' config on Android O and later.
 * createBuilder loads the config through the ContentsManager singleton when needed, then looks up
 * the channel's name, description, group and importance. It registers the group and channel with
 * NotificationManager and returns a builder bound to that channel. cleanupChannels uses the same
 * lazy config step, then brings the existing channels and groups in line with the config. Channels
 * and groups the config does not list are deleted, and listed channels get their configured name
 * and description re-applied.
 */
package jp.co.gallarix.hybridapp.appbase.notification;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

import jp.co.gallarix.hybridapp.appbase.ContentsConfig;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;

import androidx.core.app.NotificationCompat;

/* package private */ class BaseNotification26 extends BaseNotification {
    //region method
    public BaseNotification26() {
        // not implemented.
    }
    //endregion

    //region method override
    @Override
    public final NotificationCompat.Builder
    createBuilder(final Context context, final String channelId) {
        // Returns null in three cases: no notification service, no channel name configured for the
        // channel id, or channel creation throws. Callers must handle null.
        NotificationCompat.Builder builder = null;
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            String channelName = null;
            String channelDescription = null;
            String groupId = null;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            ContentsManager contentsManager = ContentsManager.getInstance();
            // loadConfig runs only when nothing is cached and the current contents are valid.
            // Otherwise config may stay null, every lookup below is skipped, channelName stays
            // null, and no builder is made.
            if (contentsManager.config != null || !contentsManager.isCurrentContentsValid(context)) {
                // this case is used...
                // 1. current contents isn't set.
                // 2. config is already loaded.
            } else {
                // config isn't loaded.
                contentsManager.loadConfig(context);
            }
            ContentsConfig config = contentsManager.config;
            if (config != null) {
                channelName = config.getChannelName(channelId);
                channelDescription = config.getChannelDescription(channelId);
                groupId = config.getChannelGroupId(channelId);
                //region importance
                // the configured importance is mapped to the channel importance by its ordinal.
                switch (config.getChannelImportance(channelId).ordinal()) {
                // Importance is chosen by ordinal: 0 gives UNSPECIFIED, 1 NONE, 2 MIN and 3 LOW,
                // while 5 and 6 both give HIGH. Ordinal 4, and any ordinal above 6, falls to
                // default and keeps IMPORTANCE_DEFAULT. Reordering the config's importance
                // constants changes these mappings.
                case 0: {
                    importance = NotificationManager.IMPORTANCE_UNSPECIFIED;
                    break;
                }
                case 1: {
                    importance = NotificationManager.IMPORTANCE_NONE;
                    break;
                }
                case 2: {
                    importance = NotificationManager.IMPORTANCE_MIN;
                    break;
                }
                case 3: {
                    importance = NotificationManager.IMPORTANCE_LOW;
                    break;
                }
                case 5:
                case 6: {
                    importance = NotificationManager.IMPORTANCE_HIGH;
                    break;
                }
                default: {
                    break;
                }
                }
                //endregion
            }
            // A channel is registered only when the config gives it a name. Without a name nothing
            // is created and null is returned.
            if (channelName != null) {
                NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                if (channelDescription != null) {
                    channel.setDescription(channelDescription);
                }
                // The group is registered with the manager before the channel that points at it
                // through setGroup is created.
                if (groupId != null) {
                    String groupName = config.getGroupName(groupId);
                    NotificationChannelGroup group = new NotificationChannelGroup(groupId, groupName);
                    String groupDescription = config.getGroupDescription(groupId);
                    if (groupDescription != null) {
                        applyGroupDescription(group, groupDescription);
                    }
                    manager.createNotificationChannelGroup(group);
                    channel.setGroup(groupId);
                }
                // Any exception while registering the channel returns the still-null builder
                // instead of propagating.
                try {
                    manager.createNotificationChannel(channel);
                } catch (Exception e) {
                    return builder;
                }
                // The builder is tied to the id of the channel just registered, which is the
                // channelId passed in.
                builder = new NotificationCompat.Builder(context, channel.getId());
            }
        }
        return builder;
    }

    @Override
    public final void cleanupChannels(final Context context) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            ContentsManager contentsManager = ContentsManager.getInstance();
            if (contentsManager.config != null || !contentsManager.isCurrentContentsValid(context)) {
                // this case is used...
                // 1. current contents isn't set.
                // 2. config is already loaded.
            } else {
                // config isn't loaded.
                contentsManager.loadConfig(context);
            }
            ContentsConfig config = contentsManager.config;
            // With a null config, every existing channel is deleted. A channel listed in
            // config.channels is re-registered with its configured name and description; calling
            // createNotificationChannel on an existing id updates those fields.
            List<NotificationChannel> channels = manager.getNotificationChannels();
            for (final NotificationChannel channel : channels) {
                String channelId = channel.getId();
                if (config == null || !config.channels.containsKey(channelId)) {
                    manager.deleteNotificationChannel(channelId);
                } else {
                    channel.setName(config.getChannelName(channelId));
                    channel.setDescription(config.getChannelDescription(channelId));
                    manager.createNotificationChannel(channel);
                }
            }
            List<NotificationChannelGroup> groups  = manager.getNotificationChannelGroups();
            for (final NotificationChannelGroup group : groups) {
                String groupId = group.getId();
                List<NotificationChannel> groupChannels = null;
                // A group absent from config.channelGroups (or any group when config is null) is
                // removed. Its member channels are deleted first, then the group itself.
                if (config == null || !config.channelGroups.containsKey(groupId)) {
                    groupChannels = group.getChannels();
                    for (final NotificationChannel channel : groupChannels) {
                        String channelId = channel.getId();
                        manager.deleteNotificationChannel(channelId);
                    }
                    manager.deleteNotificationChannelGroup(groupId);
                } else {
                    String groupDescription = config.getGroupDescription(groupId);
                    applyGroupDescription(group, groupDescription);
                }
            }
        }
    }

    public void applyGroupDescription(NotificationChannelGroup group, String description) {
        // not implemented.
    }
    //endregion
}
