/*
 * Runs when a single update below API 30 times out. It reports error 1002 to the stored callback
 * id, then unregisters the listener through its Geolocation's LocationManager.
 */
package jp.co.gallarix.hybridapp.appbase.api.geolocation;

public final class SingleUpdateTimeout implements Runnable
{
    private final Geolocation.SingleUpdateListener listener;
    private final String callbackId;

    public SingleUpdateTimeout(Geolocation.SingleUpdateListener listener, String callbackId)
    {
        this.listener = listener;
        this.callbackId = callbackId;
    }

    @Override
    public void run()
    {
        listener.geolocation.reportErrorCode(1002, callbackId);
        listener.geolocation.locationManager.removeUpdates(listener);
    }
}
