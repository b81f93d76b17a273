/*
 * Sets and clears exact wake-up alarms that send an alert_id broadcast to
 * LocalNotificationReceiver. It also defines the repeat intervals and the ScheduleInfo row model
 * that the database returns. A PendingIntent whose request code is the alertId hash is the shared
 * handle: scheduleAlarm registers it, and cancelAlarm cancels it both in AlarmManager and by
 * itself. When a repeating alarm's time has passed, scheduleAlarm first moves it to the next
 * future time. rescheduleAll replays every stored schedule, cancelling each alarm before setting
 * it again.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.core.app.AlarmManagerCompat;

import java.io.File;
import java.util.Calendar;

final class LocalNotificationScheduler {

    /**
     * key is the string stored in the interval column and matched by fromKey. periodMillis is the
     * fixed step for MINUTE to WEEK; NONE and MONTH hold 0 and take their own branches in
     * scheduleAlarm.
     */
    public enum RepeatInterval {

        NONE("none", 0),
        MINUTE("minute", DateUtils.MINUTE_IN_MILLIS),
        HOUR("HOUR", DateUtils.HOUR_IN_MILLIS),
        DAY("day", DateUtils.DAY_IN_MILLIS),
        WEEK("week", DateUtils.WEEK_IN_MILLIS),
        MONTH("month", 0)
        ;

        public final String key;
        public final long periodMillis;

        RepeatInterval(String key, long periodMillis) {
            this.key = key;
            this.periodMillis = periodMillis;
        }

        public static RepeatInterval fromKey(String key) {
            // A null key throws NullPointerException at the switch, and an unknown key throws
            // IllegalArgumentException.
            switch (key) {
                case "none":
                    return NONE;
                case "minute":
                    return MINUTE;
                case "HOUR":
                    return HOUR;
                case "day":
                    return DAY;
                case "week":
                    return WEEK;
                case "month":
                    return MONTH;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * A read-only copy of one schedule row; uri, title and subtitle may be null.
     */
    public static class ScheduleInfo {

        public final String title;
        public final String subtitle;
        public final String body;
        public final Uri uri;
        public final long fireDate;
        public final RepeatInterval interval;
        public final String channelId;

        public ScheduleInfo(String title, String subtitle, String body, Uri uri, long fireDate, RepeatInterval interval, String channelId) {
            this.title = title;
            this.subtitle = subtitle;
            this.body = body;
            this.uri = uri;
            this.fireDate = fireDate;
            this.interval = interval;
            this.channelId = channelId;
        }
    }

    /**
     * 通知のスケジュールを解除する.
     */
    public static void cancelAlarm(Context context, @NonNull String alertId) {
        Object systemService = context.getSystemService(Context.ALARM_SERVICE);
        if (!(systemService instanceof AlarmManager)) {
            return;
        }
        AlarmManager am = (AlarmManager) systemService;
        // The request code and target component are the same as in scheduleAlarm, so the rebuilt
        // PendingIntent matches the scheduled one.
        PendingIntent pendingIntent = createPendingIntent(context, alertId);
        am.cancel(pendingIntent);
        // Cancelling the PendingIntent as well removes it from the system, so a later getBroadcast
        // makes a new one.
        pendingIntent.cancel();
    }

    /**
     * 通知のスケジュールを更新する.
     *
     * @param context     コンテキスト
     * @param alertId     アラートID
     * @param triggerTime 通知開始時刻(ミリ秒)
     */
    public static void scheduleAlarm(Context context, @NonNull String alertId, long triggerTime, RepeatInterval interval) {
        long now = System.currentTimeMillis();
        // One-shot alarms keep their time even when it is past; only repeating ones are moved
        // forward.
        if (RepeatInterval.NONE != interval && now >= triggerTime) {
            if (RepeatInterval.MONTH == interval) {
                Calendar target = Calendar.getInstance();
                target.setTimeInMillis(triggerTime);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(now);
                // Example: the trigger is the 15th at 09:00 and now is the 20th. This month's 15th
                // at 09:00 is past, so the alarm moves to the 15th of next month at 09:00. A day
                // past the month's end, such as the 31st in a 30-day month, becomes its last day.
                calendar.set(Calendar.DATE, Math.min(target.get(Calendar.DATE), calendar.getActualMaximum(Calendar.DATE)));
                calendar.set(Calendar.HOUR_OF_DAY, target.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, target.get(Calendar.MINUTE));
                calendar.set(Calendar.SECOND, target.get(Calendar.SECOND));
                calendar.set(Calendar.MILLISECOND, target.get(Calendar.MILLISECOND));
                triggerTime = calendar.getTime().getTime();
                if (triggerTime < now) {
                    int month = calendar.get(Calendar.MONTH);
                    int year = calendar.get(Calendar.YEAR);
                    month += 1;
                    // December rolls over to January of the next year.
                    if (month > 11) {
                        month = 0;
                        year += 1;
                    }
                    // The date is set to 1 before the month changes, so a day such as the 31st
                    // cannot spill into the month after.
                    calendar.set(Calendar.DATE, 1);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.DATE, Math.min(target.get(Calendar.DATE), calendar.getActualMaximum(Calendar.DATE)));
                    triggerTime = calendar.getTime().getTime();
                }
            } else {
                long passed = now - triggerTime;
                // Example with HOUR: trigger 10:00 and now 12:20 give passed 2h20m and remainder
                // 20m, so the next alarm is 12:20 + 60m - 20m = 13:00.
                triggerTime = now + interval.periodMillis - (passed % interval.periodMillis);
            }
        }
        Object systemService = context.getSystemService(Context.ALARM_SERVICE);
        if (!(systemService instanceof AlarmManager)) {
            return;
        }
        AlarmManager am = (AlarmManager) systemService;
        // 正確なアラームを設定できない場合は登録しない
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            return;
        }
        // The alarm fires exactly, even in idle mode, and RTC_WAKEUP wakes the device at
        // wall-clock triggerTime.
        AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, triggerTime,
                createPendingIntent(context, alertId));
    }

    /**
     * データベースの全情報を元に再スケジュールする.
     *
     * @param context コンテキスト
     */
    public static void rescheduleAll(@NonNull Context context) {
        // The file is checked before the helper is opened, so no empty database is created just to
        // reschedule.
        File databaseFile = context.getDatabasePath("api_local_notification.db");
        if (null == databaseFile) {
            return;
        }
        if (!databaseFile.exists()) {
            return;
        }
        LocalNotificationDatabase db = new LocalNotificationDatabase(context);
        String[] alertIds = db.getAllAlertIds();
        if (null != alertIds) {
            for (String alertId : alertIds) {
                ScheduleInfo info = db.getScheduleInfo(alertId);
                if (null != info) {
                    // Cancelling first makes the stored time replace any alarm still pending for
                    // this id.
                    cancelAlarm(context, alertId);
                    scheduleAlarm(context, alertId, info.fireDate, info.interval);
                }
            }
        }
    }

    /**
     * AlarmManager 呼び出し時に使用する PendingIntent を作成する.
     *
     * @param alertId アラートID
     * @return PendingIntent
     */
    public static PendingIntent createPendingIntent(Context context, @NonNull String alertId) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra("alert_id", alertId);
        // The request code alertId.hashCode() is what tells the alarms of different alerts apart,
        // since all of them target the same receiver.
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, alertId.hashCode(), intent, flags);
    }
}
