// Stand-in for Firebase Cloud Messaging's service base: a plain Service that hands the events it
// is started with to the subclass's hooks (c deleted messages, e new token).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    /** The action an app's messaging service is declared with (its manifest intent filter). */
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    /** Started with this action and a "token" extra: a new token. */
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    /** Messages were deleted on the server (an intent with message_type "deleted_messages"). */
    public void c() {
    }

    /** A hook the stand-in never calls. */
    public void d() {
    }

    /** A new token. */
    public void e(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a new token and deleted messages reach the hooks; any other intent, such as an
        // incoming message, is dropped, unlike Firebase, which hands messages to the service.
        if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
            e(intent.getStringExtra("token"));
        } else if (intent != null && "deleted_messages".equals(intent.getStringExtra("message_type"))) {
            c();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
