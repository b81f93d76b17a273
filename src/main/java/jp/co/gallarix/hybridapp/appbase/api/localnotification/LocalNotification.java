/*
 * Exposes the local notification API to script by registering seven named methods. Each is a
 * LocalNotificationMethod with its own type code, and all share the AlarmManager held here.
 * rescheduleAll restores every stored alarm through LocalNotificationScheduler, and opens the data
 * in device-protected storage when the application keeps it there.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * ローカル通知 API 実行インターフェース.
 */
public final class LocalNotification extends ApiExecutor {

    /**
     * Null when the alarm service is missing or of another type, so code that uses it must check
     * first.
     */
    public final AlarmManager alarmManager;

    public LocalNotification(@NonNull Context context) {
        super(context);
        Object systemService = this.context.getSystemService(Context.ALARM_SERVICE);
        if (systemService instanceof AlarmManager) {
            this.alarmManager = (AlarmManager) systemService;
        } else {
            this.alarmManager = null;
        }
        // The no-arg and object-arg registrations differ in whether the script call passes an
        // argument object; the number is the type code the method switches on.
        registerNoArgMethod("canScheduleExactAlarms",
                new LocalNotificationMethod(this, 0));
        registerNoArgMethod("showAlarmAndReminderSettings",
                new LocalNotificationMethod(this, 1));
        registerObjectArgsMethod("schedule",
                new LocalNotificationMethod(this, 2));
        registerObjectArgsMethod("cancel",
                new LocalNotificationMethod(this, 3));
        registerNoArgMethod("cancelAll",
                new LocalNotificationMethod(this, 4));
        registerNoArgMethod("getBadgeNumber",
                new LocalNotificationMethod(this, 5));
        registerObjectArgsMethod("setBadgeNumber",
                new LocalNotificationMethod(this, 6));
    }

    /**
     * ローカル通知データを元にスケジュールの再登録を行う.
     *
     * @param application アプリケーション
     */
    public static void rescheduleAll(@NonNull BaseApplication application) {
        Context context;
        // Device-protected storage exists from API 24. When the application uses it, the database
        // must be reached through that context, or the file check in the scheduler will not find
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && application.isDeviceProtectedStorage()) {
            context = application.createDeviceProtectedStorageContext();
        } else {
            context = application;
        }
        LocalNotificationScheduler.rescheduleAll(context);
    }
}
