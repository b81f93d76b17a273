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

/**
 * The no-arg call opens the settings for kind 0 and reports the authorization status otherwise.
 * The object-arg call ignores kind and requests the permission.
 */
public final class NotificationPermissionMethod implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
public final int kind;
public final Notification notification;

public NotificationPermissionMethod(Notification notification, int i) {
this.kind = i;
this.notification = notification;
}

@Override // ApiExecutor.NoArgMethod
public final void invoke(String str) {
Notification notification = this.notification;
switch (this.kind) {
case 0:
Context appContext = notification.context;
// The context must be an Activity, or this cast throws.
Activity activity = (Activity) appContext;
Context applicationContext = appContext.getApplicationContext();
String packageName = applicationContext.getPackageName();
// API 26 and above open this app's notification settings; older versions open the app details
// page.
Intent intent = Build.VERSION.SDK_INT >= 26 ? new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", packageName) : new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + packageName));
intent.putExtra("app_package", packageName);
intent.putExtra("app_uid", applicationContext.getApplicationInfo().uid);
try {
activity.startActivity(intent);
notification.resolve(str);
return;
} catch (ActivityNotFoundException unused) {
// Rejects when no activity can handle the settings intent.
notification.rejectWithResult(str, null);
return;
}
default:
int i = Build.VERSION.SDK_INT;
// authorizationStatus is 2 when granted or enabled. It is 1 when denied or disabled. It is 0 when
// neither granted nor denied, which happens on API 33 and above only.
int i2 = 2;
if (i >= 33) {
INotificationPlugin iNotificationPlugin = notification.plugin;
if (iNotificationPlugin == null) {
// Without a plugin the call is rejected with 5 and no status is reported.
notification.reject(5, str);
return;
} else {
String[] permissions = iNotificationPlugin.getRequiredPermissions();
ApiBridge apiBridge = (ApiBridge) notification.bridgeRef.get();
// A cleared bridge reference counts as not granted.
if (apiBridge == null || !apiBridge.hasPermissions(permissions)) {
i2 = notification.isPermissionDenied(permissions) ? 1 : 0;
}
}
} else {
if (!NotificationManagerCompat.from(notification.context).areNotificationsEnabled()) {
i2 = 1;
}
}
HashMap hashMap = new HashMap();
hashMap.put("authorizationStatus", Integer.valueOf(i2));
notification.resolveWithResult(str, hashMap);
return;
}
}

@Override // ApiExecutor.ObjectArgsMethod
public final void invoke(String str, JSONObject jSONObject) {
boolean granted;
if (Build.VERSION.SDK_INT >= 33) {
Notification notification = this.notification;
INotificationPlugin iNotificationPlugin = notification.plugin;
if (iNotificationPlugin == null) {
notification.reject(5, str);
return;
}
String[] permissions = iNotificationPlugin.getRequiredPermissions();
ApiBridge apiBridge = (ApiBridge) notification.bridgeRef.get();
if (apiBridge != null && apiBridge.hasPermissions(permissions)) {
granted = true;
} else {
granted = false;
}
// Not granted and not denied yet: ask for the permissions.
if (!granted && !notification.isPermissionDenied(permissions)) {
// The outcome arrives later through this callback; this call neither resolves nor rejects.
PermissionRequestCallback permissionRequestCallback = new PermissionRequestCallback(notification, permissions, str, 6);
Reference reference = notification.bridgeRef;
// If the bridge is gone, the call is left unanswered.
if (reference == null) {
return;
}
ApiBridge apiBridge2 = (ApiBridge) reference.get();
if (apiBridge2 == null) {
return;
}
apiBridge2.requestPermissions(permissions, new ResultCallbackAdapter(2, permissionRequestCallback));
return;
}
} else {
Notification notification2 = this.notification;
// Below API 33 there is no runtime permission, so the enabled state decides.
granted = NotificationManagerCompat.from(notification2.context).areNotificationsEnabled();
}
if (granted) {
this.notification.resolve(str);
} else {
// 1000 covers an already denied permission and, on older versions, disabled notifications.
this.notification.reject(1000, str);
}
}
}
