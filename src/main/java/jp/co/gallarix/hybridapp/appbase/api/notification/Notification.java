/*
 * Serves showNotificationSettings, getAuthorizationStatus and requestAuthorization through
 * NotificationPermissionMethod, and lets that method answer through the resolve and reject helpers
 * here. The permissions to check come from the "notification" plugin looked up once at
 * construction. isPermissionDenied tells an earlier refusal apart from a first request by asking
 * the activity whether it would show a rationale.
 */
package jp.co.gallarix.hybridapp.appbase.api.notification;

import android.app.Activity;
import android.content.Context;

import app.notify.NotificationPermissionMethod;

import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.notification.INotificationPlugin;

/**
 * Notification API: opens the notification settings and reports or requests the permission to
 * post notifications.
 */
public final class Notification extends ApiExecutor {

    /**
     * Null when no "notification" plugin is registered; the permission calls then reject with 5
     * on API 33 and above.
     */
    public final INotificationPlugin plugin;

    public Notification(Context context) {
        super(context);
        IPluginBase plugin = PluginManager.getInstance().getPlugin("notification");
        // A plugin registered as "notification" that does not implement INotificationPlugin counts
        // as absent.
        this.plugin = plugin instanceof INotificationPlugin ? (INotificationPlugin) plugin : null;
        // Kind 0 opens the settings and kind 1 reports the status; the object-arg call ignores
        // the kind.
        registerNoArgMethod("showNotificationSettings", new NotificationPermissionMethod(this, 0));
        registerNoArgMethod("getAuthorizationStatus", new NotificationPermissionMethod(this, 1));
        registerObjectArgsMethod("requestAuthorization", new NotificationPermissionMethod(this, 2));
    }

    /**
     * True when the user has already refused any of the permissions, that is when the system
     * would show a rationale for it. The context must be an Activity.
     */
    public final boolean isPermissionDenied(String[] permissions) {
        Activity activity = (Activity) context;
        for (String permission : permissions) {
            // It stops at the first permission that would show a rationale; an empty array gives
            // false.
            if (activity.shouldShowRequestPermissionRationale(permission)) return true;
        }
        return false;
    }

    /**
     * Each of these four helpers passes straight to the matching ApiExecutor answer, so
     * NotificationPermissionMethod can answer through this class.
     */
    public final void resolve(String callbackId) {
        fireEvent(callbackId);
    }

    public final void resolveWithResult(String callbackId, Object result) {
        fireEvent(callbackId, result);
    }

    public final void reject(int code, String callbackId) {
        reportErrorCode(code, callbackId);
    }

    public final void rejectWithResult(String callbackId, ApiError error) {
        reportError(callbackId, error);
    }

}
