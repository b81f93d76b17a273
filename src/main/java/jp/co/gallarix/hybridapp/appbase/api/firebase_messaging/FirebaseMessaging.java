/*
 * Connects the "firebase_messaging" plugin to the JS side. Ten calls are registered as
 * FirebaseMessagingMethod instances indexed 0–9, some taking no arguments and some an argument
 * object. When the plugin is present at construction, this instance joins the plugin's new-token,
 * message-received and deleted-messages listener lists. Each callback forwards to the bridge as a
 * named event. onRelease leaves those lists again, so every constructed instance must be released
 * or it keeps receiving plugin callbacks.
 */
package jp.co.gallarix.hybridapp.appbase.api.firebase_messaging;

import android.content.Context;

import messaging.FirebaseMessagingMethod;

import java.util.HashMap;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;

/**
 * FirebaseMessaging API
 */
public class FirebaseMessaging extends ApiExecutor implements FirebaseMessagingPlugin.OnNewTokenListener,
        FirebaseMessagingPlugin.OnMessageReceivedListener, FirebaseMessagingPlugin.OnDeletedMessagesListener
{
    /**
     * Every exception maps to error code 1001. A null exception still gives an ApiError, with a
     * null message.
     */
    public static ApiError toApiError(Exception e)
    {
        return new ApiError(1001, e != null ? e.getMessage() : null);
    }

    public static FirebaseMessagingPlugin getPlugin()
    {
        // Returns null both when no plugin is registered under that key and when the registered
        // one is not a FirebaseMessagingPlugin.
        final IPluginBase plugin = PluginManager.getInstance().getPlugin("firebase_messaging");
        return plugin instanceof FirebaseMessagingPlugin ? (FirebaseMessagingPlugin) plugin : null;
    }

    /**
     * Constructor
     *
     * @param context context
     */
    public FirebaseMessaging(Context context)
    {
        super(context);
        registerNoArgMethod("getFcmToken", new FirebaseMessagingMethod(this, 0));
        registerNoArgMethod("deleteToken", new FirebaseMessagingMethod(this, 1));
        registerObjectArgsMethod("setAutoInitEnabled", new FirebaseMessagingMethod(this, 2));
        registerNoArgMethod("isAutoInitEnabled", new FirebaseMessagingMethod(this, 3));
        registerObjectArgsMethod("setDeliveryMetricsExportToBigQuery", new FirebaseMessagingMethod(this, 4));
        registerNoArgMethod("deliveryMetricsExportToBigQueryEnabled", new FirebaseMessagingMethod(this, 5));
        registerObjectArgsMethod("subscribeToTopic", new FirebaseMessagingMethod(this, 6));
        registerObjectArgsMethod("unsubscribeFromTopic", new FirebaseMessagingMethod(this, 7));
        registerNoArgMethod("getMessages", new FirebaseMessagingMethod(this, 8));
        registerObjectArgsMethod("deleteMessage", new FirebaseMessagingMethod(this, 9));

        // Without the plugin the API still registers its calls but never receives callbacks.
        final FirebaseMessagingPlugin plugin = getPlugin();
        if (null != plugin)
        {
            plugin.newTokenListeners.add(this);
            plugin.messageReceivedListeners.add(this);
            plugin.deletedMessagesListeners.add(this);
        }
    }

    @Override
    public final void onRelease()
    {
        // The plugin is looked up again here. If it is no longer registered, nothing is removed
        // from the lists this instance joined.
        final FirebaseMessagingPlugin plugin = getPlugin();
        if (null != plugin)
        {
            plugin.newTokenListeners.remove(this);
            plugin.messageReceivedListeners.remove(this);
            plugin.deletedMessagesListeners.remove(this);
        }
    }

    /*
     * Implementation of FirebaseMessagingPlugin.OnNewTokenListener
     */

    @Override
    public final void onNewToken(String token)
    {
        final HashMap<String, Object> event = new HashMap<>();
        event.put("token", token);
        // bridgeRef may be unset or yield null. In either case the event is dropped silently.
        final ApiBridge bridge = bridgeRef == null ? null : bridgeRef.get();
        if (bridge != null)
        {
            bridge.dispatchEvent("firebase_messaging_new_token", event);
        }
    }

    /*
     * Implementation of FirebaseMessagingPlugin.OnMessageReceivedListener
     */

    @Override
    public final void onMessageReceived(String uuid, HashMap remoteMessage)
    {
        final HashMap<String, Object> event = new HashMap<>();
        event.put("uuid", uuid);
        // The remote message map is passed through as received from the plugin.
        event.put("remoteMessage", remoteMessage);
        final ApiBridge bridge = bridgeRef == null ? null : bridgeRef.get();
        if (bridge != null)
        {
            bridge.dispatchEvent("firebase_messaging_message_received", event);
        }
    }

    /*
     * Implementation of FirebaseMessagingPlugin.OnDeletedMessagesListener
     */

    @Override
    public final void onDeletedMessages()
    {
        final ApiBridge bridge = bridgeRef == null ? null : bridgeRef.get();
        if (bridge != null)
        {
            // This event carries no payload, so null is passed as its data.
            bridge.dispatchEvent("firebase_messaging_deleted_messages", null);
        }
    }
}
