// Stand-in for the AndroidX core library's location request builder; the request is made by the
// framework's LocationRequest (see LocationRequestCompat).
package location;

public final class LocationRequestBuilder {

    public final long interval;
    /** One of LocationRequest's QUALITY_ values; balanced power by default. */
    public int quality = 102;

    public LocationRequestBuilder(long interval) {
        this.interval = interval;
    }

    public LocationRequestCompat build() {
        return new LocationRequestCompat(interval, quality);
    }
}
