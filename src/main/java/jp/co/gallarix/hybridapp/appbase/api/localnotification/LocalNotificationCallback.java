/*
 * Sends an activity result back to script as one boolean event on the stored alertId: true when a
 * result Intent arrives, false on cancel; onStart does nothing.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.content.Intent;

import androidx.annotation.NonNull;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

class LocalNotificationCallback implements ApiExecutor.ActivityResultCallback {

    public final LocalNotification notification;
    public final String alertId;

    public LocalNotificationCallback(LocalNotification notification, String alertId) {
        this.notification = notification;
        this.alertId = alertId;
    }

    @Override
    public void onStart() {}

    @Override
    public void onResult(@NonNull Intent data) {
        notification.fireEvent(alertId, new Object[] {true});
    }

    @Override
    public void onCancel() {
        notification.fireEvent(alertId, new Object[] {false});
    }
}
