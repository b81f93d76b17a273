/*
 * Exposes device location to the JS side: permission status and requests, one-shot position
 * lookups and continuous watches, carried out by GeolocationMethod under ids 0–4. Positions become
 * JS maps through locationToMap. Watches are LocationUpdatesListener objects stored in listeners
 * by watchId; each has its own timeout Handler, and stop() unregisters it, removes it and emits
 * onWatchStop. Single lookups use SingleUpdateListener below API 30, or getCurrentLocation with
 * the shared cancellationSignal from API 30. onStart and onStop stop every watch, and onStart also
 * cancels a pending lookup.
 */
package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseArray;

import java.util.Date;
import java.util.HashMap;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Geolocation API
 */
public final class Geolocation extends ApiExecutor
{
    /**
     * 定位结果转JS定位数据
     *
     * @param location 定位结果
     * @return JS定位数据
     */
    public static HashMap locationToMap(Location location)
    {
        final HashMap<String, Number> coords = new HashMap<>();
        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        coords.put("altitude", location.getAltitude());
        coords.put("accuracy", location.getAccuracy());
        // Vertical accuracy exists only from API 26 (O). Older devices report the horizontal
        // accuracy again, so altitudeAccuracy is never absent.
        coords.put("altitudeAccuracy", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? location.getVerticalAccuracyMeters() : location.getAccuracy());
        coords.put("heading", location.getBearing());
        coords.put("speed", location.getSpeed());
        final HashMap<String, Object> map = new HashMap<>();
        map.put("coords", coords);
        // getTime() is epoch milliseconds. It is formatted with the shared JSONUtilities date
        // format so the timestamp arrives as a string.
        final Date timestamp = new Date(location.getTime());
        map.put("timestamp", JSONUtilities.dateFormat.format(timestamp));
        return map;
    }

    /**
     * 返回定位权限状态
     * 0: 已授权, 1: 曾被拒绝, 4: 未确定, 5: 无可用的定位权限
     *
     * @return 定位权限状态
     */
    public final int getPermissionStatus()
    {
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException here.
        final Activity activity = (Activity) context;

        // >= (Build.VERSION_CODES.Q)
        if (Build.VERSION.SDK_INT >= 29)
        {
            hasRequestedPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        // A null permission means neither fine nor coarse location was found, which maps to 5
        // before any runtime check.
        final String permission = getLocationPermission();
        if (permission == null)
        {
            return 5;
        }

        final int result = ContextCompat.checkSelfPermission(activity, permission);
        if (PackageManager.PERMISSION_GRANTED == result)
        {
            return 0;
        }

        // shouldShowRequestPermissionRationale is false both before the first request and after a
        // permanent denial, so both cases end up as 4.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
        {
            return 1;
        }

        return 4;
    }

    /**
     * 返回使用的权限名
     *
     * @return 权限名
     */
    public final String getLocationPermission()
    {
        final boolean hasCoarseLocationPermission = hasRequestedPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        final boolean hasFineLocationPermission = hasRequestedPermission(Manifest.permission.ACCESS_FINE_LOCATION);

        // Fine location wins whenever both are found. Coarse is the fallback, and null results
        // when neither is found.
        if (hasFineLocationPermission)
        {
            return Manifest.permission.ACCESS_FINE_LOCATION;
        }

        if (hasCoarseLocationPermission)
        {
            return Manifest.permission.ACCESS_COARSE_LOCATION;
        }
        return null;
    }

    /**
     * 自定义{@link LocationListener}接口的实现，用于监视位置变化
     */
    public class LocationUpdatesListener implements LocationListener
    {
        /**
         * Key of this watch in listeners and the id echoed in every onWatchPosition and
         * onWatchStop payload.
         */
        public final int watchId;
        public final TimeoutHandler timeoutHandler;
        /**
         * Non-null only until the first fix or timeout. The timeout handler uses it to decide
         * whether an error 1002 is still owed to the caller.
         */
        public String callbackId;

        public LocationUpdatesListener(String callbackId, int watchId, Looper looper, long timeout)
        {
            this.callbackId = callbackId;
            this.watchId = watchId;
            timeoutHandler = new TimeoutHandler(looper);
            // 超时过大时不设置超时，避免时间计算溢出导致立即超时
            if (timeout < Long.MAX_VALUE - SystemClock.uptimeMillis())
            {
                // With the default Long.MAX_VALUE timeout the check fails and no timeout is
                // scheduled. A timeout of 5000 posts message 100 five seconds from now.
                timeoutHandler.sendEmptyMessageDelayed(100, timeout);
            }
        }

        @Override
        public final void onLocationChanged(Location location)
        {
            // The first fix cancels the pending timeout and clears callbackId. After that the
            // watch only ends through stop().
            timeoutHandler.removeMessages(100);
            callbackId = null;
            final HashMap<String, Object> map = new HashMap<>();
            map.put("watchId", watchId);
            map.put("position", locationToMap(location));
            callJs("onWatchPosition", map);
        }

        @Override
        public final void onProviderDisabled(String provider)
        {

        }

        @Override
        public final void onProviderEnabled(String provider)
        {

        }

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras)
        {

        }

        /**
         * 终止任务，释放超时回调，并通知终止信息
         */
        public final void stop()
        {
            // Order matters: the timeout is cancelled and updates unregistered before the entry
            // leaves listeners. onWatchStop is emitted last, once the watch is fully gone.
            timeoutHandler.removeMessages(100);
            locationManager.removeUpdates(this);
            listeners.remove(watchId);
            HashMap<String, Integer> map = new HashMap<>();
            map.put("watchId", watchId);
            callJs("onWatchStop", map);
        }

        /**
         * 定位任务超时回调实现类
         */
        public class TimeoutHandler extends Handler
        {
            public TimeoutHandler(Looper looper)
            {
                super(looper);
            }

            @Override
            public final void handleMessage(Message message)
            {
                // Message 100 is the only timeout code; anything else is ignored.
                if (100 != message.what)
                {
                    return;
                }
                // Error 1002 is reported only when no fix has arrived yet. In both cases the watch
                // is then stopped and emits onWatchStop.
                if (callbackId != null)
                {
                    reportErrorCode(1002, callbackId);
                    callbackId = null;
                }
                stop();
            }
        }
    }

    /**
     * 自定义{@link LocationListener}接口的实现，用于单次定位任务
     */
    public class SingleUpdateListener implements LocationListener
    {
        public final String callbackId;
        // 供超时回调访问外部实例
        final Geolocation geolocation = Geolocation.this;

        public SingleUpdateListener(String callbackId, Looper looper, long timeout)
        {
            this.callbackId = callbackId;
            final Handler timeoutHandler = new Handler(looper);
            // 超时过大时不设置超时，避免时间计算溢出导致立即超时
            if (timeout < Long.MAX_VALUE - SystemClock.uptimeMillis())
            {
                // The timeout Runnable reports error 1002 and removes this listener from the
                // LocationManager.
                timeoutHandler.postDelayed(new SingleUpdateTimeout(this, callbackId), timeout);
            }
        }

        @Override
        public final void onLocationChanged(Location location)
        {
            // The position goes to the caller before the listener unregisters, so each single
            // update delivers at most one fix through this method.
            fireEvent(callbackId, locationToMap(location));
            locationManager.removeUpdates(this);
        }

        @Override
        public final void onProviderDisabled(String provider)
        {

        }

        @Override
        public final void onProviderEnabled(String provider)
        {

        }

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras)
        {

        }
    }

    /**
     * Stays null if the system service is not a LocationManager.
     */
    public LocationManager locationManager;
    /**
     * Maps watchId to its LocationUpdatesListener. Entries are added by watchPosition and removed
     * by LocationUpdatesListener.stop().
     */
    public final SparseArray listeners = new SparseArray();
    /**
     * Belongs to the one getCurrentLocation request in flight on API 30+. A new request cancels
     * and replaces it.
     */
    public CancellationSignal cancellationSignal;

    @Override
    public final void onStart()
    {
        // Cancelling and clearing the signal drops any pending one-shot lookup before the watches
        // are stopped.
        if (cancellationSignal != null)
        {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }

        // Stops every active watch, from the last, since each stop removes its own entry. Each one
        // emits onWatchStop before the map is cleared.
        for (int i = listeners.size() - 1; i >= 0; --i)
        {
            final LocationUpdatesListener locationUpdatesListener = (LocationUpdatesListener) listeners.get(listeners.keyAt(i));
            if (null != locationUpdatesListener)
            {
                locationUpdatesListener.stop();
            }
        }
        listeners.clear();
    }

    @Override
    public final void onStop()
    {
        // Walks from the last entry for the same reason as onStart. Unlike onStart, it leaves a
        // pending one-shot lookup running.
        for (int i = listeners.size() - 1; i >= 0; --i)
        {
            final LocationUpdatesListener locationUpdatesListener = (LocationUpdatesListener) listeners.get(listeners.keyAt(i));
            if (null != locationUpdatesListener)
            {
                locationUpdatesListener.stop();
            }
        }
        listeners.clear();
    }

    @Override
    public final void onDestroy()
    {
    }

    public Geolocation(Context context)
    {
        super(context);
        final Object service = context.getSystemService(Context.LOCATION_SERVICE);
        if (service instanceof LocationManager)
        {
            locationManager = (LocationManager) service;
        }

        // The permission is chosen once at construction and may be null when neither location
        // permission is found.
        final String[] requestLocationPermission =
            {
                getLocationPermission()
            };

        // The ids 0–4 match the cases that GeolocationMethod's two invoke methods switch on.
        registerNoArgMethod("getAuthorizationStatus", new GeolocationMethod(this, 0));
        registerNoArgMethod("requestAuthorization", new GeolocationMethod(this, 1));
        registerGeolocationMethod("getCurrentPosition", new GeolocationMethod(this, 2), requestLocationPermission);
        registerGeolocationMethod("watchPosition", new GeolocationMethod(this, 3), requestLocationPermission);
        registerObjectArgsMethod("clearWatch", new GeolocationMethod(this, 4));
    }

}
