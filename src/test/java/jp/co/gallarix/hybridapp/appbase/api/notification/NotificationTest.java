/*
 * Checks the notification bridge: opening the app's notification settings, reading the permission
 * status, and requesting POST_NOTIFICATIONS. The status and request outcomes are steered through
 * Robolectric's package manager and application shadows. The status goes from 0, to 1 once the
 * rationale flag is set, to 2 once the permission is granted.
 */
package jp.co.gallarix.hybridapp.appbase.api.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import jp.co.obdania.app.obdania.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private static final String POST = Manifest.permission.POST_NOTIFICATIONS;

    @Test
    public void settingsStatusAndRequest() throws Exception {
        Page page = Page.open();
        assertTrue(page.call("notification", "notif1", "showNotificationSettings", "o1", null).endsWith("'o1');"));
        Intent settings = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        // The settings intent names this app's package.
        assertEquals(page.activity.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));

        assertTrue(page.call("notification", "notif1", "getAuthorizationStatus", "s1", null).endsWith("'s1', {\"authorizationStatus\":0});"));
        page.bridge.call(Page.KEY, "notification", "notif1", "requestAuthorization", "r1", "{}");
        page.pump(300);
        Intent request = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        // The request starts the system permission activity naming POST_NOTIFICATIONS; passing a
        // denial to the fragment fails the call with 1000.
        assertEquals(POST, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        page.fragment.onRequestPermissionsResult(1, new String[]{POST}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(page.await("'r1'", 3000).contains("\"code\":1000,"));

        shadowOf(page.activity.getPackageManager()).setShouldShowRequestPermissionRationale(POST, true);
        // Once the rationale flag is set, requestAuthorization answers at once with 1000.
        assertTrue(page.call("notification", "notif1", "getAuthorizationStatus", "s2", null).endsWith("{\"authorizationStatus\":1});"));
        assertTrue(page.call("notification", "notif1", "requestAuthorization", "r2", "{}").contains("\"code\":1000,"));
        shadowOf(page.activity.getApplication()).grantPermissions(POST);
        assertTrue(page.call("notification", "notif1", "getAuthorizationStatus", "s3", null).endsWith("{\"authorizationStatus\":2});"));
        // After the grant, the request answers at once with no value.
        assertTrue(page.call("notification", "notif1", "requestAuthorization", "r3", "{}").endsWith("'r3');"));
    }
}
