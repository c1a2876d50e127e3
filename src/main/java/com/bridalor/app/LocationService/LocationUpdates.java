/*
 * Declares the listener contract shared by the location sources: each fix comes with the previous
 * fix and both times, plus provider status and enable events.
 */
package com.bridalor.app.LocationService;

import android.location.Location;
import android.os.Bundle;

public interface LocationUpdates {

    interface UpdateListener {
        void onLocationUpdate(Location oldLocation, long oldtime,
                              Location newLocation, long time);
        void onStatusChanged(String provider, int status, Bundle extras);
        void onProviderToggled(String provider, boolean enabled);
    }

}
