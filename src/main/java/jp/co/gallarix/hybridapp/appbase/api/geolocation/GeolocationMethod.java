/*
 * Executes the five Geolocation calls, with one instance per registered name distinguished by
 * methodId. The no-argument invoke reports or requests permission; the object-argument invoke runs
 * getCurrentPosition, watchPosition or clearWatch. Both position calls validate their arguments
 * first and return error 1 on bad input. They then require status 0 and enabled location services
 * (error 1000 or 1001) before choosing a provider. From API 30 a provider is picked in order
 * fused, GPS, network; below 30 a Criteria lets the LocationManager choose. Results and errors go
 * back through the Geolocation's fireEvent and reportErrorCode keyed by callbackId.
 */
package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import app.storage.PermissionRequestCallback;

import androidx.core.location.LocationManagerCompat;
import androidx.core.location.LocationRequestCompat;

import android.Manifest;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Looper;

import java.util.NoSuchElementException;
import java.util.function.Consumer;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.ResultCallbackAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each switch's default branch catches every id not matched earlier. An id outside 0–4 therefore
 * acts as requestAuthorization or clearWatch depending on which invoke is called.
 */
public final class GeolocationMethod implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod
{
    private final int methodId;
    private final Geolocation geolocation;

    public GeolocationMethod(Geolocation geolocation, int methodId)
    {
        this.methodId = methodId;
        this.geolocation = geolocation;
    }

    @Override
    public void invoke(String callbackId)
    {
        switch (methodId)
        {
            case 0: //getAuthorizationStatus()
            {
                geolocation.fireEvent(callbackId, geolocation.getPermissionStatus());
                break;
            }
            default: //requestAuthorization()
            {
                final int permissionStatus = geolocation.getPermissionStatus();

                // 4: 未确定，需要请求权限
                if (4 == permissionStatus)
                {
                    final String permission = geolocation.getLocationPermission();
                    if (permission != null)
                    {
                        final String[] permissions = new String[]
                            {
                                permission
                            };
                        final PermissionRequestCallback callback = new PermissionRequestCallback(geolocation, permission, callbackId, 5);
                        final ApiBridge bridge = geolocation.bridgeRef == null ? null : geolocation.bridgeRef.get();
                        // Without a bridge the call returns without firing or reporting anything
                        // for this callbackId.
                        if (null == bridge)
                        {
                            return;
                        }
                        bridge.requestPermissions(permissions, new ResultCallbackAdapter(2, callback));
                        return;
                    }
                }

                // Granted gives a success with no payload. Denied (1), unavailable (5), or
                // undecided with no permission name all report 1000.
                if (permissionStatus == 0)
                {
                    geolocation.fireEvent(callbackId);
                }
                else
                {
                    geolocation.reportErrorCode(1000, callbackId);
                }
                break;
            }
        }
    }

    @Override
    public void invoke(String callbackId, JSONObject args)
    {
        switch (methodId)
        {
            case 2: //getCurrentPosition
            {
                final boolean enableHighAccuracy;
                final long timeout;
                try
                {
                    // Defaults are no high accuracy and Long.MAX_VALUE for timeout and maximumAge.
                    // Only negative values are rejected, so a timeout of 0 passes here.
                    enableHighAccuracy = JSONUtilities.getBooleanOrDefault(args, "enableHighAccuracy", false).get();
                    timeout = JSONUtilities.getLongOrDefault(args, "timeout", Long.MAX_VALUE).get();
                    final long maximumAge = JSONUtilities.getLongOrDefault(args, "maximumAge", Long.MAX_VALUE).get();
                    if (0 > timeout || 0 > maximumAge)
                    {
                        geolocation.reportErrorCode(1, callbackId);
                        return;
                    }
                }
                catch (JSONException | NoSuchElementException ignored)
                {
                    geolocation.reportErrorCode(1, callbackId);
                    return;
                }

                // The permission check runs before the services check, so a user without
                // permission sees 1000 even when location is off.
                if (geolocation.getPermissionStatus() != 0)
                {
                    geolocation.reportErrorCode(1000, callbackId);
                    return;
                }
                final LocationManager locationManager = geolocation.locationManager;
                if (!LocationManagerCompat.isLocationEnabled(locationManager))
                {
                    geolocation.reportErrorCode(1001, callbackId);
                    return;
                }

                String provider;
                final boolean hasFineLocationPermission = geolocation.hasRequestedPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                // Fused is tried only on API 31+, where it is available. Otherwise GPS is
                // preferred over network, and no enabled provider gives 1001.
                if (Build.VERSION.SDK_INT >= 30)
                {
                    if (Build.VERSION.SDK_INT >= 31 && locationManager.isProviderEnabled(LocationManager.FUSED_PROVIDER))
                    {
                        provider = LocationManager.FUSED_PROVIDER;
                    }
                    else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    {
                        provider = LocationManager.GPS_PROVIDER;
                    }
                    else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    {
                        provider = LocationManager.NETWORK_PROVIDER;
                    }
                    else
                    {
                        geolocation.reportErrorCode(1001, callbackId);
                        return;
                    }

                    final Consumer<Location> consumer = new SingleLocationCallback(geolocation, callbackId);

                    // The previous lookup's signal is cancelled and replaced, keeping at most one
                    // getCurrentLocation tied to geolocation.cancellationSignal, which onStart can
                    // also cancel.
                    if (geolocation.cancellationSignal != null)
                    {
                        geolocation.cancellationSignal.cancel();
                    }
                    geolocation.cancellationSignal = new CancellationSignal();

                    final Context context = geolocation.context;
                    try
                    {
                        if (Build.VERSION.SDK_INT >= 31)
                        {
                            // The timeout value is given as the builder's interval argument.
                            // High-accuracy quality is set only when the caller asked for it and
                            // fine location is found.
                            final LocationRequestCompat.Builder locationRequest = new LocationRequestCompat.Builder(timeout);
                            if (enableHighAccuracy && hasFineLocationPermission)
                            {
                                locationRequest.setQuality(LocationRequestCompat.QUALITY_HIGH_ACCURACY);
                            }
                            // The result, or null, arrives on the main thread in
                            // SingleLocationCallback.
                            geolocation.locationManager.getCurrentLocation(provider, locationRequest.build().toLocationRequest(),
                                    geolocation.cancellationSignal, context.getMainExecutor(), consumer);
                        }
                        else
                        {
                            // API 30 has no LocationRequest overload of getCurrentLocation, so
                            // only the provider and the signal are passed.
                            locationManager.getCurrentLocation(provider, geolocation.cancellationSignal, context.getMainExecutor(), consumer);
                        }
                        return;
                    }
                    catch (SecurityException ignored)
                    {
                        geolocation.reportErrorCode(1000, callbackId);
                        return;
                    }
                }
                else
                {
                    final Criteria criteria = new Criteria();
                    // Fine accuracy and high power require both the caller's flag and a found fine
                    // permission; otherwise coarse accuracy and medium power are used.
                    if (enableHighAccuracy && hasFineLocationPermission)
                    {
                        criteria.setAccuracy(Criteria.ACCURACY_FINE);
                        criteria.setPowerRequirement(Criteria.POWER_HIGH);
                    }
                    else
                    {
                        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
                    }
                    criteria.setSpeedRequired(true);
                    criteria.setBearingRequired(true);
                    criteria.setAltitudeRequired(true);
                    criteria.setCostAllowed(true);

                    try
                    {
                        final Looper looper = Looper.getMainLooper();
                        // Both the listener's timeout Handler and the update callbacks run on the
                        // main looper.
                        locationManager.requestSingleUpdate(criteria, geolocation.new SingleUpdateListener(callbackId, looper, timeout), looper);
                        return;
                    }
                    catch (SecurityException ignored)
                    {
                        geolocation.reportErrorCode(1000, callbackId);
                        return;
                    }
                }
            }

            case 3: //watchPosition
            {
                final int watchId;
                boolean enableHighAccuracy;
                long timeout;
                long maximumAge;
                long interval;
                double distance;
                try
                {
                    // watchId is mandatory: an absent value makes get() throw
                    // NoSuchElementException, which reports error 1.
                    watchId = JSONUtilities.getIntOptional("watchId", args).get();
                    enableHighAccuracy = JSONUtilities.getBooleanOrDefault(args, "enableHighAccuracy", false).get();
                    timeout = JSONUtilities.getLongOrDefault(args, "timeout", Long.MAX_VALUE).get();
                    maximumAge = JSONUtilities.getLongOrDefault(args, "maximumAge", Long.MAX_VALUE).get();
                }
                catch (JSONException | NoSuchElementException ignored)
                {
                    geolocation.reportErrorCode(1, callbackId);
                    return;
                }

                try
                {
                    // interval defaults to 30000 ms and distance to 0 metres.
                    interval = JSONUtilities.getLongOrDefault(args, "interval", 30000L).get();
                    distance = JSONUtilities.getDoubleOrDefault(args, "distance", 0d).get();
                    // Stricter than getCurrentPosition: timeout and interval must be positive,
                    // while maximumAge, distance and watchId may be zero. A timeout of 0 is
                    // rejected here.
                    if (0 >= timeout || 0 > maximumAge || 0 >= interval || 0 > distance || watchId < 0)
                    {
                        geolocation.reportErrorCode(1, callbackId);
                        return;
                    }
                }
                catch (JSONException | NoSuchElementException ignored)
                {
                    geolocation.reportErrorCode(1, callbackId);
                    return;
                }

                if (geolocation.getPermissionStatus() != 0)
                {
                    geolocation.reportErrorCode(1000, callbackId);
                    return;
                }
                final LocationManager locationManager = geolocation.locationManager;
                if (!LocationManagerCompat.isLocationEnabled(locationManager))
                {
                    geolocation.reportErrorCode(1001, callbackId);
                    return;
                }

                String provider;
                final boolean hasFineLocationPermission = geolocation.hasRequestedPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                final Looper looper = Looper.getMainLooper();
                // The listener is created before provider selection, and its constructor already
                // schedules the timeout.
                final Geolocation.LocationUpdatesListener locationListener = geolocation.new LocationUpdatesListener(callbackId, watchId, looper, timeout);
                if (Build.VERSION.SDK_INT >= 30)
                {
                    if (Build.VERSION.SDK_INT >= 31 && locationManager.isProviderEnabled(LocationManager.FUSED_PROVIDER))
                    {
                        provider = LocationManager.FUSED_PROVIDER;
                    }
                    else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    {
                        provider = LocationManager.GPS_PROVIDER;
                    }
                    else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    {
                        provider = LocationManager.NETWORK_PROVIDER;
                    }
                    else
                    {
                        geolocation.reportErrorCode(1001, callbackId);
                        return;
                    }

                    final Context context = geolocation.context;
                    if (Build.VERSION.SDK_INT >= 31)
                    {
                        // On API 31+ the request uses a zero interval, and quality follows only
                        // the fine-permission flag. interval and distance take effect only on API
                        // 30 and on the Criteria path.
                        final LocationRequestCompat.Builder locationRequest = new LocationRequestCompat.Builder(0L);
                        if (hasFineLocationPermission)
                        {
                            locationRequest.setQuality(LocationRequestCompat.QUALITY_HIGH_ACCURACY);
                        }
                        locationManager.requestLocationUpdates(provider, locationRequest.build().toLocationRequest(), context.getMainExecutor(), locationListener);
                    }
                    else
                    {
                        geolocation.locationManager.requestLocationUpdates(provider, interval, (float) distance, context.getMainExecutor(), locationListener);
                    }

                    // The watch is stored and its id returned only after registration succeeds, so
                    // the caller receives the same watchId it passed in.
                    geolocation.listeners.put(watchId, locationListener);
                    geolocation.fireEvent(callbackId, watchId);
                    return;
                }
                else
                {
                    final Criteria criteria = new Criteria();
                    if (enableHighAccuracy && hasFineLocationPermission)
                    {
                        criteria.setAccuracy(Criteria.ACCURACY_FINE);
                        criteria.setPowerRequirement(Criteria.POWER_HIGH);
                    }
                    else
                    {
                        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
                    }
                    criteria.setSpeedRequired(true);
                    criteria.setBearingRequired(true);
                    criteria.setAltitudeRequired(true);
                    criteria.setCostAllowed(true);

                    try
                    {
                        // The distance is narrowed from double to float for this API.
                        geolocation.locationManager.requestLocationUpdates(interval, (float) distance, criteria, locationListener, looper);
                    }
                    catch (SecurityException ignored)
                    {
                        geolocation.reportErrorCode(1000, callbackId);
                        return;
                    }

                    // Mirrors the API 30+ path: the watch is stored and its id sent back as the
                    // success value.
                    geolocation.listeners.put(watchId, locationListener);
                    geolocation.fireEvent(callbackId, watchId);
                    return;
                }
            }

            default: //clearWatch
            {
                try
                {
                    // A missing watchId, a negative one or an unknown one all fall through to
                    // error 1.
                    final int watchId = JSONUtilities.getIntOptional("watchId", args).get();
                    if (watchId >= 0)
                    {
                        final Geolocation.LocationUpdatesListener locationUpdatesListener = (Geolocation.LocationUpdatesListener) geolocation.listeners.get(watchId);
                        if (locationUpdatesListener != null)
                        {
                            // On success nothing is fired for callbackId; the caller learns of the
                            // end through the onWatchStop event that stop() emits.
                            locationUpdatesListener.stop();
                            break;
                        }
                    }
                }
                catch (JSONException | NoSuchElementException ignored)
                {
                    // 参数无效时报告错误
                }
                geolocation.reportErrorCode(1, callbackId);
                break;
            }
        }
    }
}
