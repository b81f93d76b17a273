// Stand-in for the AndroidX core library's LocationManagerCompat.isLocationEnabled, built on the
// framework's LocationManager.
package location;

import android.location.LocationManager;
import android.os.Build;

public final class LocationServicesCheck {

    public static boolean isLocationEnabled(LocationManager locationManager) {
        if (Build.VERSION.SDK_INT >= 28) return locationManager.isLocationEnabled();
        // Older systems have no master switch: any enabled network or GPS provider counts.
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
