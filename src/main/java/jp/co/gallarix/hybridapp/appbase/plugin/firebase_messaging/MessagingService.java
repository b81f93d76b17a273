/*
 * Forwards messaging service callbacks to the firebase_messaging plugin's listeners. c() calls
 * each non-null OnDeletedMessagesListener, e(token) passes the token to each non-null
 * OnNewTokenListener, and d() does nothing. Both c() and e() return early when no
 * FirebaseMessagingPlugin is registered.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.List;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

/**
 * messaging に関する通知を受け取るservice。
 */
public class MessagingService extends FirebaseMessagingService {
    //region method override
    @Override
    public final void c() {
        // getPlugin may create the plugin here, which runs its onCreate.
        IPluginBase plugin = PluginManager.getInstance().getPlugin("firebase_messaging");
        FirebaseMessagingPlugin messaging =
                plugin instanceof FirebaseMessagingPlugin ?
                        (FirebaseMessagingPlugin)plugin : null;
        if (messaging == null) {
            return ;
        }
        //region onDeletedMessages
        synchronized (messaging.deletedMessagesListeners) {
            // Locking the list itself is required while iterating a synchronizedList wrapper, and
            // it keeps the list from changing during the walk.
            for (FirebaseMessagingPlugin.OnDeletedMessagesListener
                    listener : (List<FirebaseMessagingPlugin.OnDeletedMessagesListener>) messaging.deletedMessagesListeners) {
                if (listener == null) {
                    continue;
                }
                listener.onDeletedMessages();
            }
        }
        //endregion
    }

    @Override
    public final void d() {
    }

    @Override
    public final void e(final String token) {
        IPluginBase plugin = PluginManager.getInstance().getPlugin("firebase_messaging");
        FirebaseMessagingPlugin messaging =
                plugin instanceof FirebaseMessagingPlugin ?
                        (FirebaseMessagingPlugin)plugin : null;
        if (messaging == null) {
            return ;
        }
        //region onNewTokens
        synchronized (messaging.newTokenListeners) {
            // Null entries in the list are skipped rather than called.
            for (FirebaseMessagingPlugin.OnNewTokenListener
                    listener : (List<FirebaseMessagingPlugin.OnNewTokenListener>) messaging.newTokenListeners) {
                if (listener == null) {
                    continue;
                }
                listener.onNewToken(token);
            }
        }
        //endregion
    }
    //endregion
}
