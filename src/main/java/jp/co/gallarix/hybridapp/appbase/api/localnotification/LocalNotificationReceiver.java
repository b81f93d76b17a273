/*
 * Handles the alarm broadcast for one alert_id. It reads the stored schedule, posts a status bar
 * notification that opens the app's launch activity, and cancels the alarm that fired. It then
 * deletes the schedule or books the next repeat. Broadcasts without an alert_id are ignored. Each
 * step opens its own LocalNotificationDatabase, so the row read in showNotification is read again
 * in reschedule.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import jp.co.gallarix.hybridapp.appbase.notification.BaseNotification;

import u.m0_2;
import u.q0_2;

/**
 * ローカル通知を受け取り、ステータスバーに通知を表示する.
 */
public final class LocalNotificationReceiver extends BroadcastReceiver {

    public LocalNotificationReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String alertId = intent.getStringExtra("alert_id");
        if (null != alertId) {
            showNotification(context, alertId);
            // The fired alarm's PendingIntent is cancelled before reschedule runs, so a repeat is
            // set with a fresh one.
            LocalNotificationScheduler.cancelAlarm(context, alertId);
            reschedule(context, alertId);
        }
    }

    private void showNotification(@NonNull Context context, @NonNull String alertId) {
        LocalNotificationDatabase db = new LocalNotificationDatabase(context);
        LocalNotificationScheduler.ScheduleInfo info = db.getScheduleInfo(alertId);
        if (null != info) {
            PackageManager pm = context.getPackageManager();
            // Without a launch activity there is nothing for a tap to open, so no notification is
            // shown.
            Intent launch = pm.getLaunchIntentForPackage(context.getPackageName());
            if (null != launch) {
                // The custom action and the optional click URL extra go to the launch activity's
                // component; CLEAR_TOP closes activities above an existing instance of it.
                Intent intent = new Intent("NATIVE_NOTIFICATION_CLICK_ACTION");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Uri uri = info.uri;
                if (null != uri) {
                    intent.putExtra("native_notification_click_url", uri);
                }
                intent.setComponent(launch.getComponent());
                // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
                // same request code; FLAG_IMMUTABLE is added from API 31.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                }
                // The request code and the notification id both use alertId.hashCode(), so firing
                // the same alert again replaces its earlier notification.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, alertId.hashCode(), intent, flags);
                NotificationCompat.Builder builder = BaseNotification.getInstance().createBuilder(context, info.channelId);
                if (null == builder) {
                    return;
                }
                String title = info.title;
                if (null == title) {
                    // A null title falls back to the application's label.
                    title = context.getApplicationInfo().loadLabel(pm).toString();
                }
                builder.setContentTitle(title);
                String subtitle = info.subtitle;
                if (null != subtitle) {
                    builder.setSubText(subtitle);
                }
                // Looked up by name at runtime; 0 means there is no such resource, and no small
                // icon is set.
                int iconId = context.getResources().getIdentifier("ic_notification", "mipmap", context.getPackageName());
                builder.setContentText(info.body);
                builder.setContentIntent(pendingIntent);
                long now = System.currentTimeMillis();
                builder.setWhen(now);
                if (0 != iconId) {
                    builder.setSmallIcon(iconId);
                }
                builder.setAutoCancel(true);
                builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
                q0_2 nm = new q0_2(context);
                int notificationId = alertId.hashCode();
                Notification notification = builder.build();
                BaseBundle extras = notification.extras;
                // The android.support.useSideChannel extra chooses between the two delivery
                // branches below.
                if (extras != null && extras.getBoolean("android.support.useSideChannel")) {
                    nm.b(new m0_2(context.getPackageName(), notificationId, notification));
                    nm.b.cancel(null, notificationId);
                } else {
                    nm.b.notify(null, notificationId, notification);
                }
            }
        }
    }

    private void reschedule(@NonNull Context context, @NonNull String alertId) {
        LocalNotificationDatabase db = new LocalNotificationDatabase(context);
        LocalNotificationScheduler.ScheduleInfo info = db.getScheduleInfo(alertId);
        if (null == info) {
            return;
        }
        // One-shot alerts are deleted after firing so that rescheduleAll does not restore them.
        if (LocalNotificationScheduler.RepeatInterval.NONE == info.interval) {
            db.removeSchedule(alertId);
            return;
        }
        // 繰り返しの場合は予約し直す
        LocalNotificationScheduler.scheduleAlarm(context, alertId, info.fireDate, info.interval);
    }
}
