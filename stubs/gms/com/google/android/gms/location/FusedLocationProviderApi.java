// Stand-in for Google Play services' FusedLocationProviderApi, which can't be had here: the
// implementation (LocationServices.FusedLocationApi) hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    /** The last known fix, or null when there is none or the client is not connected. */
    Location getLastLocation(GoogleApiClient client);

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
