// Stand-in for the Google Play services host behind play-services-location's LocationServices: the
// fused location provider and the location settings check. The clients it hands out do the work from
// Android's own LocationManager (GPS provider), which Robolectric's ShadowLocationManager feeds.
package com.priralor.returnapp.standins;

import android.app.Activity;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServices {
    /** Per application (so per test): the GPS listener serving each LocationCallback, the key Play services uses. */
    private static final Map<Context, Map<LocationCallback, LocationListener>> listeners = new WeakHashMap<>();

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return fusedLocation(activity);
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return fusedLocation(context);
    }

    @Implementation
    protected static SettingsClient getSettingsClient(Activity activity) {
        return settings(activity);
    }

    @Implementation
    protected static SettingsClient getSettingsClient(Context context) {
        return settings(context);
    }

    private static FusedLocationProviderClient fusedLocation(Context context) {
        Context app = context.getApplicationContext();
        LocationManager manager = app.getSystemService(LocationManager.class);
        Map<LocationCallback, LocationListener> registered = listeners.computeIfAbsent(app, a -> new HashMap<>());
        return StandIn.of(FusedLocationProviderClient.class, (method, args) -> {
            if (StandIn.is(method, "requestLocationUpdates", LocationRequest.class, LocationCallback.class, Looper.class)) {
                LocationRequest request = (LocationRequest) args[0];
                LocationCallback callback = (LocationCallback) args[1];
                Looper looper = args[2] != null ? (Looper) args[2] : Looper.getMainLooper();
                LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                LocationListener previous = registered.put(callback, listener);
                if (previous != null) manager.removeUpdates(previous);
                // Every request listens to the GPS provider alone with the request's interval and
                // distance, ignoring its priority, unlike the fused provider, which mixes sources
                // as the priority asks.
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getIntervalMillis(),
                        request.getMinUpdateDistanceMeters(), listener, looper);
                return Tasks.forResult(null);
            }
            if (StandIn.is(method, "removeLocationUpdates", LocationCallback.class)) {
                LocationListener listener = registered.remove(args[0]);
                if (listener != null) manager.removeUpdates(listener);
                return Tasks.forResult(null);
            }
            // Any other client call, getLastLocation included, throws here through StandIn.
            return null;
        });
    }

    private static SettingsClient settings(Context context) {
        LocationManager manager = context.getApplicationContext().getSystemService(LocationManager.class);
        return StandIn.of(SettingsClient.class, (method, args) -> {
            if (!method.getName().equals("checkLocationSettings")) return null;
            boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // The check fails whenever GPS is off, with SETTINGS_CHANGE_UNAVAILABLE, and the
            // request's needs are never read; the real check fails with RESOLUTION_REQUIRED and a
            // dialog the user can accept.
            if (!gps) {
                return Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
            }
            boolean networkPresent = manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
            LocationSettingsStates states = new LocationSettingsStates(true, network, false, true, networkPresent, false);
            return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, states)));
        });
    }
}
