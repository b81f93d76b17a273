/*
 * Receives the single result of getCurrentLocation on API 30+. A non-null Location is converted
 * with locationToMap and fired to the stored callback id, while a null one is reported as error
 * 1001.
 */
package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import android.location.Location;

import java.util.function.Consumer;

public final class SingleLocationCallback implements Consumer<Location>
{
    private final Geolocation geolocation;
    private final String callbackId;

    public SingleLocationCallback(Geolocation geolocation, String callbackId)
    {
        this.geolocation = geolocation;
        this.callbackId = callbackId;
    }

    @Override
    public void accept(Location location)
    {
        if (location != null)
        {
            geolocation.fireEvent(callbackId, Geolocation.locationToMap(location));
            return;
        }
        geolocation.reportErrorCode(1001, callbackId);
    }
}
