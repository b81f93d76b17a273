/*
 * Runs notification-permission calls from the bridge for one Notification object. The no-argument
 * invoke uses kind: with 0 it opens the system notification settings for this app, and with any
 * other value it reports an authorizationStatus. The object-argument invoke checks the permission
 * and asks for it when it is neither granted nor denied yet. On API 33 and later every check goes
 * through the plugin's required permissions and the ApiBridge behind the Notification's bridge
 * reference; below 33 only NotificationManagerCompat's enabled flag counts. Most paths end by
 * resolving or rejecting the callbackId, but the request path hands it to a
 * PermissionRequestCallback instead.
 */
package app.notify;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import java.lang.ref.Reference;
import java.util.HashMap;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.ResultCallbackAdapter;
import jp.co.gallarix.hybridapp.appbase.api.notification.Notification;
import jp.co.gallarix.hybridapp.appbase.plugin.notification.INotificationPlugin;

import org.json.JSONObject;

import app.storage.PermissionRequestCallback;

public final class NotificationPermissionMethod implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
/**
 * Picks what the no-argument invoke does: 0 opens the settings screen, and any other value reports
 * the status.
 */
public final int kind;
public final Notification notification;

public NotificationPermissionMethod(Notification notification, int kind) {
this.kind = kind;
this.notification = notification;
}

@Override // ApiExecutor.NoArgMethod
public final void invoke(String callbackId) {
Notification notification = this.notification;
switch (this.kind) {
case 0:
Context context = notification.context;
// The cast needs the Notification's context to be an Activity, because startActivity is called on
// it.
Activity activity = (Activity) context;
Context applicationContext = context.getApplicationContext();
String packageName = applicationContext.getPackageName();
// API 26 and later get the per-app notification settings screen with the package as an extra;
// older versions get the app details screen, addressed by a package: URI.
Intent intent = Build.VERSION.SDK_INT >= 26 ? new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", packageName) : new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + packageName));
// These two extras are added to whichever intent was built above.
intent.putExtra("app_package", packageName);
intent.putExtra("app_uid", applicationContext.getApplicationInfo().uid);
try {
// The call resolves as soon as startActivity returns and does not wait for the user to leave the
// screen. If no activity can handle the intent, it is rejected with a null result.
activity.startActivity(intent);
notification.resolve(callbackId);
return;
} catch (ActivityNotFoundException unused) {
notification.rejectWithResult(callbackId, null);
return;
}
default:
// Starts at 2 and drops only when the check fails. On API 33+ it becomes 1 when the permissions
// are not held and isPermissionDenied is true, and 0 when they are not held and not denied. Below
// 33 it becomes 1 when notifications are disabled. For example, enabled notifications on API 30
// give 2.
int authorizationStatus = 2;
if (Build.VERSION.SDK_INT >= 33) {
INotificationPlugin plugin = notification.plugin;
// With no plugin there is no permission list to check, so the call is rejected.
if (plugin == null) {
notification.reject(5, callbackId);
return;
} else {
String[] permissions = plugin.getRequiredPermissions();
ApiBridge apiBridge = notification.bridgeRef.get();
// A cleared bridge reference counts the same as missing permissions.
if (apiBridge == null || !apiBridge.hasPermissions(permissions)) {
authorizationStatus = notification.isPermissionDenied(permissions) ? 1 : 0;
}
}
} else {
if (!NotificationManagerCompat.from(notification.context).areNotificationsEnabled()) {
authorizationStatus = 1;
}
}
HashMap result = new HashMap();
result.put("authorizationStatus", authorizationStatus);
notification.resolveWithResult(callbackId, result);
return;
}
}

@Override // ApiExecutor.ObjectArgsMethod
public final void invoke(String callbackId, JSONObject args) {
boolean granted;
if (Build.VERSION.SDK_INT >= 33) {
Notification notification = this.notification;
INotificationPlugin plugin = notification.plugin;
if (plugin == null) {
notification.reject(5, callbackId);
return;
}
String[] permissions = plugin.getRequiredPermissions();
ApiBridge apiBridge = notification.bridgeRef.get();
if (apiBridge != null && apiBridge.hasPermissions(permissions)) {
granted = true;
} else {
granted = false;
}
// Not granted and not denied yet: ask for the permissions.
if (!granted && !notification.isPermissionDenied(permissions)) {
// The callbackId travels with this callback, so this method itself neither resolves nor rejects
// the call on this path.
PermissionRequestCallback permissionRequestCallback = new PermissionRequestCallback(notification, permissions, callbackId, 6);
Reference reference = notification.bridgeRef;
// If the reference or the bridge is gone, the method returns without settling the callbackId.
if (reference == null) {
return;
}
ApiBridge bridge = (ApiBridge) reference.get();
if (bridge == null) {
return;
}
bridge.requestPermissions(permissions, new ResultCallbackAdapter(2, permissionRequestCallback));
return;
}
} else {
// Below API 33 nothing is requested, and the enabled flag alone decides the outcome.
granted = NotificationManagerCompat.from(this.notification.context).areNotificationsEnabled();
}
// Reached on API 33+ when the permission is already granted or already denied, and always below
// 33.
if (granted) {
this.notification.resolve(callbackId);
} else {
this.notification.reject(1000, callbackId);
}
}
}
