// Stand-in for Google Play services' fused location provider, which can't be had here: hands on
// to Android's LocationManager GPS provider. Each app listener gets an android.location
// LocationListener on the GPS provider (main looper) that forwards every fix to it. The
// request's interval and displacement are kept by the request but not passed on as the
// LocationManager's minimum time and distance, so every fix the GPS provider reports is handed
// on, as the fused provider does for its fastest callers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.IdentityHashMap;
import java.util.Map;

final class GpsFusedLocationProvider implements FusedLocationProviderApi {

    /** App listener → the Android listener that forwards to it. */
    private final Map<LocationListener, android.location.LocationListener> registrations =
            new IdentityHashMap<>();

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public Location getLastLocation(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            return null;
        }
        // Only the GPS provider's last fix is read. The fused provider also uses network fixes,
        // which are not returned here.
        return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        LocationManager manager = locationManager(client);
        // A second request for the same listener replaces the first.
        android.location.LocationListener previous = registrations.remove(listener);
        if (previous != null) {
            manager.removeUpdates(previous);
        }
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        registrations.put(listener, forwarder);
        // Priority is ignored too, so GPS is used even for PRIORITY_BALANCED_POWER_ACCURACY. The
        // fused provider would favour Wi-Fi and cell fixes for that priority.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, forwarder,
                Looper.getMainLooper());
    }

    @Override
    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = registrations.remove(listener);
        if (forwarder != null && client != null) {
            locationManager(client).removeUpdates(forwarder);
        }
    }
}
