// Stand-in for Firebase Cloud Messaging's client, without network: the token is made locally and
// kept, with the auto-init and BigQuery-export flags and the subscribed topics, in
// SharedPreferences. A new token is handed to the app's messaging service as the real client does.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public final class FirebaseMessaging {
    /** Task-like completion: a result, or the exception the operation failed with. */
    public interface OnCompleteListener<T> {
        void onComplete(T result, Exception e);
    }

    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static FirebaseMessaging instance;

    private final Context context;
    private final SharedPreferences preferences;

    private FirebaseMessaging(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseMessaging getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) instance = new FirebaseMessaging(context.getApplicationContext());
        return instance;
    }

    /** Gives the kept token, or makes one and tells the app's messaging service about it. */
    public void getToken(OnCompleteListener<String> listener) {
        String token;
        boolean created = false;
        synchronized (this) {
            token = preferences.getString("token", null);
            if (token == null) {
                final byte[] bytes = new byte[96];
                // The token is 96 random bytes made on the device, unlike Firebase, whose
                // registration token is issued by its servers and can be rotated by them.
                new SecureRandom().nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                preferences.edit().putString("token", token).apply();
                created = true;
            }
        }
        if (created) {
            final Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
            final ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
            if (service != null) {
                context.startService(intent.setClassName(context, service.serviceInfo.name)
                        .setAction(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", token));
            }
        }
        // The listener is called straight away on the caller's thread, where Firebase completes a
        // Task later.
        listener.onComplete(token, null);
    }

    /** Forgets the token (and its topics); the next getToken makes a new one. */
    public synchronized void deleteToken(OnCompleteListener<Void> listener) {
        preferences.edit().remove("token").remove("topics").apply();
        listener.onComplete(null, null);
    }

    public void setAutoInitEnabled(boolean enabled) {
        preferences.edit().putBoolean("auto_init", enabled).apply();
    }

    public boolean isAutoInitEnabled() {
        return preferences.getBoolean("auto_init", true);
    }

    public void setDeliveryMetricsExportToBigQuery(boolean enabled) {
        preferences.edit().putBoolean("export_to_big_query", enabled).apply();
    }

    public boolean deliveryMetricsExportToBigQueryEnabled() {
        return preferences.getBoolean("export_to_big_query", false);
    }

    public void subscribeToTopic(String topic, OnCompleteListener<Void> listener) {
        updateTopics(topic, true, listener);
    }

    public void unsubscribeFromTopic(String topic, OnCompleteListener<Void> listener) {
        updateTopics(topic, false, listener);
    }

    /** A topic name may carry the "/topics/" prefix; an invalid name fails the operation. */
    private synchronized void updateTopics(String topic, boolean subscribe, OnCompleteListener<Void> listener) {
        if (topic != null && topic.startsWith("/topics/")) topic = topic.substring(8);
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            listener.onComplete(null, new IllegalArgumentException("Invalid topic name: " + topic));
            return;
        }
        final Set<String> topics = new HashSet<>(preferences.getStringSet("topics", new HashSet<String>()));
        if (subscribe) topics.add(topic);
        else topics.remove(topic);
        // A subscription is only recorded here; no request reaches a server, so topic messages
        // never arrive, unlike Firebase, which registers the topic with its backend.
        preferences.edit().putStringSet("topics", topics).apply();
        listener.onComplete(null, null);
    }
}
