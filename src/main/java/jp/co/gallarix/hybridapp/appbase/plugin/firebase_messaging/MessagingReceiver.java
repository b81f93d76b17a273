/*
 * Turns a received messaging broadcast into a map, stores it and hands it to listeners. onReceive
 * copies the known extras into remoteMessage (sender, from, to, collapse key, message id, type,
 * sent time, TTL and priorities) and gathers the remaining string extras into a data map. When the
 * extras carry a notification payload, it also adds a notification map. The result is saved as
 * JSON under a fresh id in the plugin's LevelDB and passed with that id to each
 * OnMessageReceivedListener.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import b3.v_2;

import d3.c_2;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

/**
 * messaging に関する通知を受け取るbroadcast receiver。
 */
public class MessagingReceiver extends BroadcastReceiver {
    //region method override
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // Every later read assumes the intent carries an extras bundle.
        Bundle extras = intent.getExtras();
        // getPlugin creates the plugin on first use, so a broadcast can also trigger onCreate and
        // open the database.
        IPluginBase plugin = PluginManager.getInstance().getPlugin("firebase_messaging");
        FirebaseMessagingPlugin messaging =
                plugin instanceof FirebaseMessagingPlugin ?
                        (FirebaseMessagingPlugin)plugin : null;
        // Without a registered FirebaseMessagingPlugin the broadcast is dropped.
        if (messaging == null) {
            return ;
        }
        // Most keys are added only when their extra is present. data, sentTime, ttl,
        // originalPriority and priority are always set.
        HashMap remoteMessage = new HashMap();
        //region sender id
        String senderId = extras.getString("google.c.sender.id");
        if (senderId != null) {
            remoteMessage.put("senderId", senderId);
        }
        //endregion
        //region from
        String from = extras.getString("from");
        if (from != null) {
            remoteMessage.put("from", from);
        }
        //endregion
        //region to
        String to = extras.getString("google.to");
        if (to != null) {
            remoteMessage.put("to", to);
        }
        //endregion
        //region data payload
        SimpleArrayMap payload = new ArrayMap();
        // Only String extras become data, and reserved keys are skipped. For example, extras
        // {google.sent_time: "1", from: "x", score: "5"} give data {score: "5"}.
        Set<String> keys = extras.keySet();
        for (String key : keys) {
            Object value = extras.get(key);
            if (!(value instanceof String)) {
                continue;
            }
            String data = (String)value;
            if (key.startsWith("google.")
                    || key.startsWith("gcm.")
                    || key.equals("from")
                    || key.equals("message_type")
                    || key.equals("collapse_key")) {
                continue;
            }
            payload.put(key, data);
        }
        remoteMessage.put("data", payload);
        //endregion
        //region collapse key
        String collapseKey = extras.getString("collapse_key");
        if (collapseKey != null) {
            remoteMessage.put("collapseKey", collapseKey);
        }
        //endregion
        //region message id
        String messageId = extras.getString("google.message_id");
        // The message id falls back from google.message_id to message_id.
        if (messageId == null) {
            messageId = extras.getString("message_id");
        }
        if (messageId != null) {
            remoteMessage.put("messageId", messageId);
        }
        //endregion
        //region message type
        String messageType = extras.getString("message_type");
        if (messageType != null) {
            remoteMessage.put("messageType", messageType);
        }
        //endregion
        //region sent time
        long sentTime = 0;
        // sentTime accepts a Long or a numeric String. A string like "1700" gives 1700; an
        // unparsable string logs a warning and leaves 0, as does any other type.
        Object sentTimeOrg = extras.get("google.sent_time");
        if (sentTimeOrg instanceof Long) {
            sentTime = (long)sentTimeOrg;
        } else if (sentTimeOrg instanceof String) {
            try {
                sentTime = Long.parseLong((String) sentTimeOrg);
            } catch (NumberFormatException e) {
                Log.w("FirebaseMessaging", "Invalid sent time: " + sentTimeOrg);
            }
        }
        remoteMessage.put("sentTime", sentTime);
        //endregion
        //region TTL
        int ttl = 0;
        // ttl is handled the same way: Integer as is, "3600" gives 3600, and "abc" logs a warning
        // and leaves 0.
        Object ttlOrg = extras.get("google.ttl");
        if (ttlOrg instanceof Integer) {
            ttl = (int)ttlOrg;
        } else if (ttlOrg instanceof String) {
            try {
                ttl = Integer.parseInt((String) ttlOrg);
            } catch (NumberFormatException e) {
                Log.w("FirebaseMessaging", "Invalid TTL: " + ttlOrg);
            }
        }
        remoteMessage.put("ttl", ttl);
        //endregion
        //region original priority
        // priority values: 0 = unknown, 1 = high, 2 = normal.
        String priorityStringOrg = extras.getString("google.original_priority");
        // Original priority prefers google.original_priority and falls back to google.priority.
        // "high" gives 1, "normal" gives 2, and anything else or missing gives 0.
        if (priorityStringOrg == null) {
            priorityStringOrg = extras.getString("google.priority");
        }
        int priorityOrg = 0;
        if ("high".equals(priorityStringOrg)) {
            priorityOrg = 1;
        } else if ("normal".equals(priorityStringOrg)) {
            priorityOrg = 2;
        }
        remoteMessage.put("originalPriority", priorityOrg);
        //endregion
        //region priority
        String priorityString = extras.getString("google.delivered_priority");
        // When no delivered priority is given, a google.priority_reduced of "1" forces normal (2);
        // otherwise google.priority decides.
        if (priorityString == null) {
            if ("1".equals(extras.getString("google.priority_reduced"))) {
                priorityString = "normal";
            } else {
                priorityString = extras.getString("google.priority");
            }
        }
        int priority = 0;
        if ("high".equals(priorityString)) {
            priority = 1;
        } else if ("normal".equals(priorityString)) {
            priority = 2;
        }
        remoteMessage.put("priority", priority);
        //endregion
        //region message notification payload
        v_2 notificationPayload = null;
        // The notification map is built only when c_2.s(extras) returns true. Each non-null field
        // is copied under its own key.
        if (c_2.s(extras)) {
            notificationPayload = new v_2(new c_2(extras));
        }
        if (notificationPayload != null) {
            HashMap map = new HashMap();
            String title = notificationPayload.a;
            if (title != null) {
                map.put("title", title);
            }
            String titleLocalizationKey = notificationPayload.b;
            if (titleLocalizationKey != null) {
                map.put("titleLocalizationKey", titleLocalizationKey);
            }
            String[] titleLocalizationArgs = notificationPayload.c;
            if (titleLocalizationArgs != null) {
                map.put("titleLocalizationArgs", titleLocalizationArgs);
            }
            String body = notificationPayload.d;
            if (body != null) {
                map.put("body", body);
            }
            String bodyLocalizationKey = notificationPayload.e;
            if (bodyLocalizationKey != null) {
                map.put("bodyLocalizationKey", bodyLocalizationKey);
            }
            String[] bodyLocalizationArgs = notificationPayload.f;
            if (bodyLocalizationArgs != null) {
                map.put("bodyLocalizationArgs", bodyLocalizationArgs);
            }
            String icon = notificationPayload.g;
            if (icon != null) {
                map.put("icon", icon);
            }
            // The image URL string is parsed into a Uri and stored back as its string form.
            Uri imageUrl = null;
            String imageUrlString = notificationPayload.h;
            if (imageUrlString != null) {
                imageUrl = Uri.parse(imageUrlString);
            }
            if (imageUrl != null) {
                map.put("imageUrl", imageUrl.toString());
            }
            String sound = notificationPayload.i;
            if (sound != null) {
                map.put("sound", sound);
            }
            String tag = notificationPayload.j;
            if (tag != null) {
                map.put("tag", tag);
            }
            String color = notificationPayload.k;
            if (color != null) {
                map.put("color", color);
            }
            String click_action = notificationPayload.l;
            if (click_action != null) {
                map.put("clickAction", click_action);
            }
            String android_channel_id = notificationPayload.m;
            if (android_channel_id != null) {
                map.put("channelId", android_channel_id);
            }
            Uri link = notificationPayload.n;
            if (link != null) {
                map.put("link", link.toString());
            }
            String ticker = notificationPayload.o;
            if (ticker != null) {
                map.put("ticker", ticker);
            }
            boolean sticky = notificationPayload.u;
            // The five boolean flags are always written, even when false, so every notification
            // map contains them.
            map.put("sticky", sticky);
            boolean local_only = notificationPayload.v;
            map.put("localOnly", local_only);
            boolean default_sound = notificationPayload.w;
            map.put("defaultSound", default_sound);
            boolean default_vibrate_settings = notificationPayload.x;
            map.put("defaultVibrateSettings", default_vibrate_settings);
            boolean default_light_settings = notificationPayload.y;
            map.put("defaultLightSettings", default_light_settings);
            Integer notification_priority = notificationPayload.p;
            if (notification_priority != null) {
                map.put("notificationPriority", notification_priority);
            }
            Integer visibility = notificationPayload.q;
            if (visibility != null) {
                map.put("visibility", visibility);
            }
            Integer notification_count = notificationPayload.r;
            if (notification_count != null) {
                map.put("notificationCount", notification_count);
            }
            Long event_time = notificationPayload.t;
            if (event_time != null) {
                map.put("eventTime", event_time);
            }
            // The int and long arrays are put into the map as they are.
            int[] light_settings = notificationPayload.s;
            if (light_settings != null) {
                map.put("lightSettings", light_settings);
            }
            long[] vibrate_timings = notificationPayload.z;
            if (vibrate_timings != null) {
                map.put("vibrateTimings", vibrate_timings);
            }
            remoteMessage.put("notification", map);
        }
        //endregion
        //region store push notification to database.
        String notificationId =
                UUID.randomUUID().toString().replace("-", "").toLowerCase();
        // Storing happens under the plugin lock and is skipped when the database is null.
        // Listeners are still called with the id even when nothing was stored.
        synchronized (messaging.lock) {
            if (messaging.database != null) {
                String jsonString = JSONUtilities.toJsonString(remoteMessage);
                messaging.database.put(notificationId, jsonString);
            }
        }
        //endregion
        //region observers
        synchronized (messaging.messageReceivedListeners) {
            // The list stays locked for the whole walk, so registrations from other threads wait
            // until all listeners have returned.
            for (FirebaseMessagingPlugin.OnMessageReceivedListener
                    listener : (List<FirebaseMessagingPlugin.OnMessageReceivedListener>) messaging.messageReceivedListeners) {
                listener.onMessageReceived(notificationId, remoteMessage);
            }
        }
        //endregion
    }
    //endregion
}
