// Stand-in for the AndroidX core library's LocationRequestCompat, converted to the framework's
// android.location.LocationRequest (API 31+).
package location;

import android.location.LocationRequest;

public final class LocationRequestCompat {

    public final long interval;
    public final int quality;

    public LocationRequestCompat(long interval, int quality) {
        this.interval = interval;
        this.quality = quality;
    }

    public static LocationRequest toLocationRequest(LocationRequestCompat request) {
        return new LocationRequest.Builder(request.interval).setQuality(request.quality).build();
    }
}
