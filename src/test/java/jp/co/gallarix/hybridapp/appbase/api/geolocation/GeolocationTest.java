/*
 * Checks the geolocation API's authorization and position methods against Robolectric's permission
 * and location shadows. The first test follows the authorization status through a rationale, a
 * grant and the system permission request. It then shows getCurrentPosition failing when location
 * is off or the timeout is negative, and succeeding with a simulated fix. The second test starts
 * watches, reports a fix under the matching watchId and clears one. It then shows that stopping
 * the activity ends every remaining watch, and that a manifest without the permission gives status
 * 5.
 */
package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import jp.co.obdania.app.obdania.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GeolocationTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * A GPS fix where only the latitude varies, so each test can find its own latitude in the
     * answer.
     */
    private static Location fix(double lat) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(139.7);
        return location;
    }

    /**
     * Turns the location setting and the GPS provider on or off together, and returns the shadow
     * so a test can simulate fixes.
     */
    private static ShadowLocationManager locations(boolean on) {
        ShadowLocationManager shadow = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        shadow.setLocationEnabled(on);
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        return shadow;
    }

    @Test
    public void requestsPermissionAndGetsPosition() throws Exception {
        Page page = Page.open();
        // With no permission granted and no rationale requested the status is 4, and
        // getCurrentPosition answers error 1000.
        assertTrue(page.call("geolocation", "geo1", "getAuthorizationStatus", "s1", null).endsWith("'s1', 4);"));
        assertTrue(page.call("geolocation", "geo1", "getCurrentPosition", "p0", "{}").contains("\"code\":1000,"));

        shadowOf(page.activity.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        // When a rationale should be shown the status becomes 1, and requestAuthorization answers
        // error 1000.
        assertTrue(page.call("geolocation", "geo1", "getAuthorizationStatus", "s3", null).endsWith("'s3', 1);"));
        assertTrue(page.call("geolocation", "geo1", "requestAuthorization", "r0", null).contains("\"code\":1000,"));
        shadowOf(page.activity.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, false);

        // Sent through the bridge directly because the answer comes only after the permission
        // result; pumping lets the fragment issue its request.
        page.bridge.call(Page.KEY, "geolocation", "geo1", "requestAuthorization", "r1", null);
        page.pump(300);
        // The fragment's request reaches the system's permission screen as an activity started for a result.
        Intent request = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(FINE, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        // Request code 1 with a granted result is delivered by hand after the shadow grants the
        // permission. The pending r1 callback is then answered with no value, and the status turns
        // 0.
        page.fragment.onRequestPermissionsResult(1, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(page.await("'r1'", 3000).endsWith("'r1');"));
        assertTrue(page.call("geolocation", "geo1", "getAuthorizationStatus", "s2", null).endsWith("'s2', 0);"));

        ShadowLocationManager shadow = locations(false);
        // With location off the answer is 1001; once it is back on, a negative timeout is a bad
        // argument, code 1.
        assertTrue(page.call("geolocation", "geo1", "getCurrentPosition", "p1", "{}").contains("\"code\":1001,"));
        locations(true);
        assertTrue(page.call("geolocation", "geo1", "getCurrentPosition", "p2", "{\"timeout\":-1}").contains("\"code\":1,"));
        // The request is pumped into place before the simulated fix arrives, so the fix answers p3
        // with latitude 35.6.
        page.bridge.call(Page.KEY, "geolocation", "geo1", "getCurrentPosition", "p3", "{\"timeout\":5000}");
        page.pump(200);
        shadow.simulateLocation(fix(35.6));
        String position = page.await("'p3'", 3000);
        assertTrue(position, position.contains("\"latitude\":35.6"));
    }

    @Test
    public void watchesAndClears() throws Exception {
        Page page = Page.open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        ShadowLocationManager shadow = locations(true);
        // watchPosition answers with the page's own watchId, here 3, and each fix is sent as
        // onWatchPosition carrying that id.
        assertTrue(page.call("geolocation", "geo2", "watchPosition", "w1", "{\"watchId\":3}").endsWith("'w1', 3);"));
        shadow.simulateLocation(fix(35.1));
        String fix = page.await("onWatchPosition", 3000);
        assertTrue(fix, fix.contains("\"watchId\":3") && fix.contains("35.1"));
        // clearWatch through the bridge produces onWatchStop for 3; clearing the same id a second
        // time is a bad argument, code 1.
        page.bridge.call(Page.KEY, "geolocation", "geo2", "clearWatch", "c1", "{\"watchId\":3}");
        assertTrue(page.await("onWatchStop", 3000).contains("\"watchId\":3"));
        assertTrue(page.call("geolocation", "geo2", "clearWatch", "c2", "{\"watchId\":3}").contains("\"code\":1,"));
        // Stopping the screen ends every watch.
        for (String id : new String[] {"4", "5", "6"}) {
            page.call("geolocation", "geo2", "watchPosition", "w" + id, "{\"watchId\":" + id + "}");
        }
        // Pausing and stopping the activity must send onWatchStop for each of 4, 5 and 6. This is
        // checked over all recorded scripts, so no order is assumed.
        page.controller.pause().stop();
        page.pump(200);
        for (String id : new String[] {"4", "5", "6"}) {
            assertTrue(id, page.scripts.stream().anyMatch(s -> s.contains("onWatchStop") && s.contains("\"watchId\":" + id)));
        }
        // No location permission in the manifest: 5.
        shadowOf(page.activity.getPackageManager()).getInternalMutablePackageInfo(page.activity.getPackageName()).requestedPermissions = new String[0];
        assertTrue(page.call("geolocation", "geo2", "getAuthorizationStatus", "s5", null).endsWith("'s5', 5);"));
    }
}
