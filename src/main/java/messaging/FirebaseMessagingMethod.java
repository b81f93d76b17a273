/*
 * Runs one FirebaseMessaging API method, chosen by the id given at construction. No-arg calls
 * answer token, flag and stored-message queries; object-arg calls first read and check their
 * single argument, and answer code 1 if it is missing or mistyped, before they act. Asynchronous
 * Firebase calls answer through answer. The stored-message calls read or change the plugin's
 * database while holding the plugin's lock, and turn any failure into an ApiError.
 */
package messaging;

import java.util.Iterator;
import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The FirebaseMessaging API's methods, by id: 0 getFcmToken, 1 deleteToken, 2 setAutoInitEnabled,
 * 3 isAutoInitEnabled, 4 setDeliveryMetricsExportToBigQuery, 5 deliveryMetricsExportToBigQueryEnabled,
 * 6 subscribeToTopic, 7 unsubscribeFromTopic, 8 getMessages, 9 deleteMessage. A failure answers
 * 1001, a missing or mistyped argument 1.
 */
public final class FirebaseMessagingMethod implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod
{
    /**
     * Fixed per instance; one instance is registered for each API name.
     */
    private final int methodId;
    private final FirebaseMessaging firebaseMessaging;

    public FirebaseMessagingMethod(FirebaseMessaging firebaseMessaging, int methodId)
    {
        this.methodId = methodId;
        this.firebaseMessaging = firebaseMessaging;
    }

    @Override
    public void invoke(String callbackId)
    {
        // Looked up again on every call, so no instance is held between calls.
        final com.google.firebase.messaging.FirebaseMessaging messaging = getMessaging();
        switch (methodId)
        {
            case 0: //getFcmToken
                // The token is answered from the completion callback, so the answer may come after
                // invoke has returned.
                messaging.getToken((token, e) -> answer(callbackId, e, token));
                break;
            case 1: //deleteToken
                // Only the outcome matters here: the callback passes no value, just success or the
                // error.
                messaging.deleteToken((result, e) -> answer(callbackId, e));
                break;
            case 3: //isAutoInitEnabled
                // These getters return at once, so the flag is answered synchronously.
                firebaseMessaging.fireEvent(callbackId, messaging.isAutoInitEnabled());
                break;
            case 5: //deliveryMetricsExportToBigQueryEnabled
                firebaseMessaging.fireEvent(callbackId, messaging.deliveryMetricsExportToBigQueryEnabled());
                break;
            default: //getMessages: [{uuid, remoteMessage}] as stored by MessagingReceiver
            {
                // Every id other than 0, 1, 3 and 5 reaches this branch on a no-arg call.
                final JSONArray messages = new JSONArray();
                try
                {
                    final FirebaseMessagingPlugin plugin = getPlugin();
                    // Iteration happens under the plugin's lock, so the same lock taken by
                    // deleteMessage keeps the database from changing mid-walk.
                    synchronized (plugin.lock)
                    {
                        final Iterator<Map.Entry<byte[], byte[]>> entries = plugin.database.iterator();
                        while (entries.hasNext())
                        {
                            final Map.Entry<byte[], byte[]> entry = entries.next();
                            // Keys and values are turned into strings from their bytes; a value
                            // that is not a JSON object throws, and the whole call then answers an
                            // error instead of a partial list.
                            messages.put(new JSONObject().put("uuid", new String(entry.getKey()))
                                    .put("remoteMessage", new JSONObject(new String(entry.getValue()))));
                        }
                    }
                }
                catch (Exception e)
                {
                    // A missing plugin, an unopened database or unreadable content all end here,
                    // and nothing is sent as a result.
                    firebaseMessaging.reportError(callbackId, FirebaseMessaging.toApiError(e));
                    return;
                }
                firebaseMessaging.fireEvent(callbackId, messages);
                break;
            }
        }
    }

    @Override
    public void invoke(String callbackId, JSONObject args)
    {
        final Object value;
        try
        {
            // The getters rethrow JSONException unchecked, so Exception is caught.
            switch (methodId)
            {
                // Arguments are read before any Firebase call, so a bad argument leaves the
                // messaging state untouched.
                case 2:
                case 4:
                    value = JSONUtilities.getBooleanOption(args, "enabled").get();
                    break;
                case 6:
                case 7:
                    value = JSONUtilities.getStringOption(args, "topic").get();
                    break;
                // Id 9, and any other id, reads "uuid".
                default:
                    value = JSONUtilities.getStringOption(args, "uuid").get();
                    break;
            }
        }
        catch (Exception ignored)
        {
            // Code 1 means the argument was missing or of the wrong type; the cause is not
            // reported.
            firebaseMessaging.reportErrorCode(1, callbackId);
            return;
        }

        // Reached only once value has been read, so the casts below match the option type chosen
        // for each id.
        final com.google.firebase.messaging.FirebaseMessaging messaging = getMessaging();
        switch (methodId)
        {
            case 2: //setAutoInitEnabled
                // The setter applies at once, so the call is answered right after it.
                messaging.setAutoInitEnabled((Boolean) value);
                firebaseMessaging.fireEvent(callbackId);
                break;
            case 4: //setDeliveryMetricsExportToBigQuery
                messaging.setDeliveryMetricsExportToBigQuery((Boolean) value);
                firebaseMessaging.fireEvent(callbackId);
                break;
            case 6: //subscribeToTopic
                // Subscribing and unsubscribing finish later; answer reports either success with
                // no value or the mapped error.
                messaging.subscribeToTopic((String) value, (result, e) -> answer(callbackId, e));
                break;
            case 7: //unsubscribeFromTopic
                messaging.unsubscribeFromTopic((String) value, (result, e) -> answer(callbackId, e));
                break;
            default: //deleteMessage
            {
                try
                {
                    final FirebaseMessagingPlugin plugin = getPlugin();
                    // The same lock as getMessages, so a deletion is never interleaved with a
                    // listing.
                    synchronized (plugin.lock)
                    {
                        plugin.database.delete((String) value);
                    }
                }
                catch (Exception e)
                {
                    firebaseMessaging.reportError(callbackId, FirebaseMessaging.toApiError(e));
                    return;
                }
                firebaseMessaging.fireEvent(callbackId);
                break;
            }
        }
    }

    private com.google.firebase.messaging.FirebaseMessaging getMessaging()
    {
        // Bound to the context of the API executor.
        return com.google.firebase.messaging.FirebaseMessaging.getInstance(firebaseMessaging.context);
    }

    /**
     * The plugin with its database open, else an IllegalStateException.
     */
    private static FirebaseMessagingPlugin getPlugin()
    {
        final FirebaseMessagingPlugin plugin = FirebaseMessaging.getPlugin();
        // A plugin whose database is not open is treated the same as no plugin at all.
        if (plugin == null || plugin.database == null)
        {
            throw new IllegalStateException("firebase_messaging plugin is not available");
        }
        return plugin;
    }

    /**
     * Answers the values, or 1001 when the operation failed.
     */
    private void answer(String callbackId, Exception e, Object... values)
    {
        // A non-null exception wins even when values were supplied.
        if (e != null)
        {
            firebaseMessaging.reportError(callbackId, FirebaseMessaging.toApiError(e));
        }
        else
        {
            firebaseMessaging.fireEvent(callbackId, values);
        }
    }
}
