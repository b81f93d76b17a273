/*
 * Runs the local-notification calls a page makes, choosing its behaviour by the kind number given
 * at construction. The no-argument invoke serves kinds 0, 1 and 4, the object-argument invoke
 * serves kinds 2 and 3, and each has a default branch for other kinds. Every call ends by passing
 * its callback id to fireEvent on success, or to reportErrorCode or reportError on failure.
 * Scheduling writes a row to the Schedule table through LocalNotificationDatabase and then sets an
 * alarm with LocalNotificationScheduler. Cancelling removes the alarm and then the row, and
 * clearing cancels every stored alarm before deleting the database file.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.NoSuchElementException;
import java.util.UUID;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.Option;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.ApiTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalNotificationMethod implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
    /**
     * Selects the switch branch in both invoke methods; it is fixed at construction and applies to
     * every call on this instance.
     */
    public final int kind;
    public final LocalNotification notification;

    public LocalNotificationMethod(LocalNotification notification, int kind) {
        this.kind = kind;
        this.notification = notification;
    }

    @Override
    public void invoke(String callbackId) {
        switch (this.kind) {
            case 0 -> {
                boolean result = false;
                // Exact-alarm permission only exists from API 31 (S). Below that the answer is
                // true without asking the manager; on S or later a null manager gives false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    AlarmManager manager = notification.alarmManager;
                    if (manager != null && manager.canScheduleExactAlarms()) {
                        result = true;
                    }
                } else {
                    result = true;
                }
                notification.fireEvent(callbackId, new Object[]{result});
            }
            case 1 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Opens the system screen for granting exact alarm scheduling
                    Intent intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
                    Context context = notification.context;
                    // The package: URI points the settings screen at this app rather than at a
                    // list of all apps.
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    LocalNotificationCallback callback = new LocalNotificationCallback(notification, callbackId);
                    // The intent is started on the UI thread through ApiTask, and
                    // LocalNotificationCallback answers the page under callbackId once the screen
                    // returns.
                    ApiTask task = new ApiTask(notification, intent, callback, 1);
                    ((Activity) context).runOnUiThread(task);
                } else {
                    // Below S there is no such permission to grant, so the call reports TRUE at
                    // once.
                    notification.fireEvent(callbackId, Boolean.TRUE);
                }
            }
            case 4 -> {
                Context context = notification.context;
                // Clearing only runs when the system alarm service is available; otherwise nothing
                // is removed, but the call still reports success below.
                if (context.getSystemService(Context.ALARM_SERVICE) instanceof AlarmManager) {
                    LocalNotificationDatabase database = new LocalNotificationDatabase(context);
                    // Alarms are cancelled by id before the file is deleted, because the stored
                    // ids are needed to find each alarm. A null id list skips straight to
                    // deletion.
                    String[] alertIds = database.getAllAlertIds();
                    if (alertIds != null) {
                        for (String id : alertIds) {
                            LocalNotificationScheduler.cancelAlarm(context, id);
                        }
                    }
                    File dbFile = context.getDatabasePath("api_local_notification.db");
                    if (dbFile != null) {
                        // deleteDatabase drops every schedule row at once and also removes the
                        // journal files SQLite keeps beside the database.
                        SQLiteDatabase.deleteDatabase(dbFile);
                    }
                }
                notification.fireEvent(callbackId);
            }
            // Any other kind answers with the number 0 and does no work.
            default -> notification.fireEvent(callbackId, 0);
        }
    }

    @Override
    public void invoke(String callbackId, JSONObject arg) {
        switch (this.kind) {
            case 2 -> {
                //Register Schedule
                final long defaultFireDate = System.currentTimeMillis();

                String pAlertId;
                String pAlertTitle;
                String pAlertSubTitle;
                String pAlertBody;
                String pAlertAction;
                String pUrl;
                long pFireDate;
                int pBadge;
                String pRepeatInterval;
                String pChannelId;
                try {
                    // A random id is made on every call but only used when alertId is absent. Its
                    // dashes are removed and it is lowercased, giving 32 hex characters.
                    final UUID uuid = UUID.randomUUID();
                    String generatedId = uuid.toString().replace("-", "").toLowerCase();
                    // A present alertId must be a string; an absent one falls back to the
                    // generated id.
                    pAlertId = (arg.has("alertId") ? JSONUtilities.getStringOption(arg, "alertId") : Option.of(generatedId))
                            .get();
                    pAlertTitle = JSONUtilities.optString("alertTitle", arg).orNull();
                    pAlertSubTitle = JSONUtilities.optString("alertSubTitle", arg).orNull();
                    // alertBody and channelId are read with get, so a failure there ends in the
                    // catch below with error code 1. The fields read with orNull may be absent.
                    pAlertBody = JSONUtilities.optString("alertBody", arg).get();
                    pAlertAction = JSONUtilities.optString("alertAction", arg).orNull();
                    pUrl = JSONUtilities.optString("uri", arg).orNull();
                    pFireDate = JSONUtilities.getLongOrDefault(arg, "fireDate", defaultFireDate).get();
                    pBadge = JSONUtilities.getIntOrDefault(arg, "badge", 0).get();
                    pRepeatInterval = JSONUtilities.optString("repeatInterval", arg).orNull();
                    pChannelId = JSONUtilities.optString("channelId", arg).get();
                } catch (JSONException | NoSuchElementException ex) {
                    notification.reportErrorCode(1, callbackId);
                    return;
                }

                LocalNotificationScheduler.RepeatInterval interval = LocalNotificationScheduler.RepeatInterval.NONE;
                // A fireDate in the past is rejected. For example, with defaultFireDate at
                // 1,000,000 ms, fireDate 999,000 fails, while 1,000,000 (the value used when
                // fireDate is omitted) passes.
                if (pFireDate < defaultFireDate) {
                    notification.reportErrorCode(1, callbackId);
                    return;
                }
                // Only the five names below are accepted, compared case-sensitively. Null means no
                // repetition, and any other string, such as "Day", is error 1.
                if (pRepeatInterval != null) {
                    if (pRepeatInterval.equals("day")) {
                        interval = LocalNotificationScheduler.RepeatInterval.DAY;
                    } else if (pRepeatInterval.equals("hour")) {
                        interval = LocalNotificationScheduler.RepeatInterval.HOUR;
                    } else if (pRepeatInterval.equals("week")) {
                        interval = LocalNotificationScheduler.RepeatInterval.WEEK;
                    } else if (pRepeatInterval.equals("month")) {
                        interval = LocalNotificationScheduler.RepeatInterval.MONTH;
                    } else if (pRepeatInterval.equals("minute")) {
                        interval = LocalNotificationScheduler.RepeatInterval.MINUTE;
                    } else {
                        notification.reportErrorCode(1, callbackId);
                        return;
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    AlarmManager manager = notification.alarmManager;
                    // Checked before anything is written, so a missing exact-alarm permission
                    // leaves no stored row. A null manager counts as no permission.
                    if (manager == null || !manager.canScheduleExactAlarms()) {
                        notification.reportErrorCode(1000, callbackId);
                        return;
                    }
                }

                Uri url = null;
                if (pUrl != null) {
                    url = Uri.parse(pUrl);
                }

                final Context context = notification.context;
                final LocalNotificationDatabase database = new LocalNotificationDatabase(context);
                // created and updated both get this single timestamp.
                long now = System.currentTimeMillis();
                ContentValues values = new ContentValues();
                values.put("alert_id", pAlertId);
                // Optional columns are only put when present, so an absent title, subtitle, action
                // or uri is left out of the inserted row.
                if (pAlertTitle != null) {
                    values.put("alert_title", pAlertTitle);
                }
                if (pAlertSubTitle != null) {
                    values.put("alert_subtitle", pAlertSubTitle);
                }
                values.put("alert_body", pAlertBody);
                if (pAlertAction != null) {
                    values.put("alert_action", pAlertAction);
                }
                if (url != null) {
                    values.put("uri", url.toString());
                }
                values.put("fire_date", pFireDate);
                values.put("badge", pBadge);
                values.put("interval", interval.key);
                values.put("channel_id", pChannelId);
                values.put("created", now);
                values.put("updated", now);
                SQLiteDatabase writableDatabase = database.helper.getWritableDatabase();
                writableDatabase.beginTransaction();
                // Stays -1 when insert throws. insert also returns -1 on failure, so both paths
                // reach the error branch.
                long result = -1L;
                try {
                    result = writableDatabase.insert("Schedule", null, values);
                    // Without this mark, endTransaction rolls the insert back; the mark is skipped
                    // when insert throws.
                    writableDatabase.setTransactionSuccessful();
                } catch (SQLiteException ex) {
                    // a failed insert is reported through the result below
                } finally {
                    writableDatabase.endTransaction();
                    // Closed in finally, so the handle is released whether or not the insert
                    // succeeded.
                    writableDatabase.close();
                }
                // The alarm is set only after the row is committed, so a failed insert never
                // leaves an alarm with no stored schedule.
                if (0 < result) {
                    LocalNotificationScheduler.scheduleAlarm(context, pAlertId, pFireDate, interval);
                }

                if (0 < result) {
                    // The page receives the final alert id, either its own or the generated one,
                    // which it can later pass to cancel the schedule.
                    notification.fireEvent(callbackId, pAlertId);
                } else {
                    notification.reportError(callbackId, null);
                }
            }
            case 3 -> {
                String pAlertId;
                try {
                    pAlertId = JSONUtilities.optString("alertId", arg).get();
                } catch (JSONException | NoSuchElementException ex) {
                    notification.reportErrorCode(1, callbackId);
                    return;
                }

                LocalNotification notify = this.notification;
                Context context = notify.context;
                // The alarm is cancelled even if no row exists for the id; the reply depends only
                // on whether removeSchedule reports a removal.
                LocalNotificationScheduler.cancelAlarm(context, pAlertId);
                LocalNotificationDatabase database = new LocalNotificationDatabase(context);
                boolean result = database.removeSchedule(pAlertId);
                if (result) {
                    notify.fireEvent(callbackId);
                } else {
                    notify.reportErrorCode(1, callbackId);
                }
            }
            default -> {
                int pValue;
                try {
                    // Any other kind reads badge, defaulting to 0, and echoes it back without
                    // doing any other work.
                    pValue = JSONUtilities.getIntOrDefault(arg, "badge", 0).get();
                } catch (JSONException ex) {
                    notification.reportErrorCode(1, callbackId);
                    return;
                }
                notification.fireEvent(callbackId, pValue);
            }
        }
    }
}
