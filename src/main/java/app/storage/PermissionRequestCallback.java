/*
 * Turns the permission-result map from a finished request into a single answer for the waiting
 * callback. Kind 5 looks up one permission name and answers through the executor directly. Every
 * other kind treats permissions as a String array and requires each name to be granted. It then
 * answers through the executor as a Notification, with resolve or reject.
 */
package app.storage;

import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.notification.Notification;

/**
 * Answers a permission request once the user has decided. kind 5 is geolocation's
 * requestAuthorization (permissions is one name), kind 6 notification's (permissions is an array).
 * Denial answers 1000, as the callers do when the permission is already refused.
 */
public final class PermissionRequestCallback implements ApiExecutor.RequestPermissionResultCallback {

    public final ApiExecutor executor;
    public final Object permissions;
    public final String callbackId;
    public final int kind;

    public PermissionRequestCallback(ApiExecutor executor, Object permissions, String callbackId, int kind) {
        this.executor = executor;
        this.permissions = permissions;
        this.callbackId = callbackId;
        this.kind = kind;
    }

    @Override
    public void onResult(Map result) {
        switch (kind) {
            case 5: {
                // Only Boolean.TRUE passes, so a name missing from the map counts as denied.
                if (Boolean.TRUE.equals(result.get(permissions))) executor.fireEvent(callbackId);
                else executor.reportErrorCode(1000, callbackId);
            } break;
            default: {
                // Every requested permission must be granted.
                boolean granted = true;
                // One false or missing entry leaves granted false; for example, two requested
                // names with only the first granted are denied. An empty array counts as granted.
                for (String permission : (String[]) permissions) granted &= Boolean.TRUE.equals(result.get(permission));
                // The executor passed for these kinds must be a Notification, otherwise this cast
                // throws ClassCastException.
                Notification notification = (Notification) executor;
                if (granted) notification.resolve(callbackId);
                else notification.reject(1000, callbackId);
            } break;
        }
    }
}
