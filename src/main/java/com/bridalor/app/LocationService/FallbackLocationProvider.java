/*
 * Merges GPS and network fixes into one stream and forwards only the fixes that are better or
 * fresh enough. start asks both ProviderLocationSource instances to report to this object, which
 * acts as their UpdateListener. Each fix passes through onLocationUpdate, where it is compared
 * with the last accepted fix and, if taken, sent to the registered listeners. Status and provider
 * toggle events go straight to the fallback listener. stop detaches both sources, and a flag
 * guards start and stop so repeated calls do nothing.
 */
package com.bridalor.app.LocationService;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * This class implements a best-guess location request that could use multiple sources in the best
 * available quality.
 */
public class FallbackLocationProvider implements LocationUpdates, LocationUpdates.UpdateListener {
    /**
     * Last accepted fix and its time, sent on as the old pair with the next accepted fix; they are
     * null and 0 before the first.
     */
    Location lastLocation;
    long lastTime;
    private boolean started;

    private ProviderLocationSource gpsSource;
    private ProviderLocationSource networkSource;

    private UpdateListener updateListener;

    private FallbackListener fallbackListener;

    public FallbackLocationProvider(Context context){
        gpsSource = new ProviderLocationSource(context, ProviderLocationSource.ProviderType.GPS);
        networkSource = new ProviderLocationSource(context, ProviderLocationSource.ProviderType.NETWORK);
    }

    /**
     * Creates listening instances in all sources.
     */

    public void start() {
        if (!started) {
            gpsSource.startListening(this);
            networkSource.startListening(this);
            started = true;
        }
    }

    /**
     * Overriding update to filter best location.
     */
    @Override
    public void onLocationUpdate(Location oldLocation, long oldtime, Location newLocation, long time) {
        Log.d("LocationApp", "Fallback On Update");
        // A fix is taken if there is none yet, if it comes from the same provider as the last one,
        // if it is GPS, or if more than 300000 ms have passed. Example: after a GPS fix at 0, a
        // network fix at 240000 is dropped and one at 360000 is taken.
        boolean useNew = (lastLocation == null) ||
                (lastLocation != null && lastLocation.getProvider().equals(newLocation.getProvider()))
                || newLocation.getProvider().equals(LocationManager.GPS_PROVIDER) ||
                time - lastTime > 5 * 60 * 1000; // 5 minutes difference

        if (useNew){
            if (updateListener != null) {
                updateListener.onLocationUpdate(lastLocation, lastTime, newLocation, time);
            }
            if (fallbackListener != null){
                fallbackListener.onLocationUpdate(lastLocation, lastTime, newLocation, time);
            }

            // Updated after the callbacks so that they receive the previous fix as the old one.
            lastLocation = newLocation;
            lastTime = time;
        }
    }

    public void setFallbackListener(FallbackListener listener){
        this.fallbackListener = listener;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (fallbackListener != null){
            fallbackListener.onStatusChanged(provider, status, extras);
        }
    }

    @Override
    public void onProviderToggled(String provider, boolean enabled) {
        if (fallbackListener != null){
            fallbackListener.onProviderToggled(provider, enabled);
        }
    }

    /**
     * Stops listening to location updates.
     */

    public void stop() {
        if (started) {
            gpsSource.stopListening();
            networkSource.stopListening();
            started = false;
            updateListener = null;
        }
    }

    public interface FallbackListener {
        void onLocationUpdate(android.location.Location oldLocation, long oldtime,
                              android.location.Location newLocation, long time);
        void onStatusChanged(String provider, int status, Bundle extras);
        void onProviderToggled(String provider, boolean enabled);
    }
}
