/*
 * Wraps one platform location provider, chosen by ProviderType, and relays its events to a single
 * UpdateListener. startListening requests updates once and then stores the listener; stopListening
 * removes the updates and drops the listener. Each fix is delivered together with the previous fix
 * and the times at which both were received.
 */
package com.bridalor.app.LocationService;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 *
 * Coarse and high-precision location provider usage.
 *
 */
public class ProviderLocationSource implements LocationListener, LocationUpdates {
    private LocationManager locationManager;
    private UpdateListener listener;
    private String providerName;
    private Location lastLocation;
    private long lastTime;
    private boolean updatesRequested;
    private Context context;
    public enum ProviderType {
        NETWORK,
        GPS
    }

    public ProviderLocationSource(Context context, ProviderType type){
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if(type == ProviderType.NETWORK)
            providerName = LocationManager.NETWORK_PROVIDER;
        else
            providerName = LocationManager.GPS_PROVIDER;
    }

    /**
     * Request location updates from the selected source, using an update interval of 1 minute.
     */
    public void requestUpdates(){

        // The flag is set before the permission check, so later calls return at once until
        // stopListening clears it.
        if(!updatesRequested) {
            updatesRequested = true;
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Minimum interval is 60000 ms (1000 * 60) and minimum distance is 0, so distance
                // never holds back a fix.
                locationManager.requestLocationUpdates(providerName, 1000 * 60, 0, this);
            }
            // Resetting here makes the first fix after each new request arrive with a null
            // previous fix and time 0.
            lastLocation = null;
            lastTime = 0;
        }
    }

    public  void startListening(UpdateListener listener){
        requestUpdates();
        this.listener = listener;
    }


    public void stopListening(){
        // Only runs while updates are marked as requested, so calling it twice, or before
        // startListening, does nothing.
        if(updatesRequested) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(this);
            }
                updatesRequested = false;
            listener = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("LocationApp","Provider onLocation Changed");
        // The time is the wall clock when the callback runs, not the fix's own time;
        // FallbackLocationProvider compares these values for its five minute rule.
        long currTime = System.currentTimeMillis();
        if (listener != null) {
            listener.onLocationUpdate(lastLocation, lastTime, location, currTime);
        }
        // Stored after notifying, so the listener sees this fix as new and the previous one as
        // old.
        lastLocation = location;
        lastTime = currTime;
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d("LocationApp","Provider Disable");
        // Enable and disable both map to onProviderToggled, and the flag tells them apart.
        if (listener != null){
            listener.onProviderToggled(provider, false);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("LocationApp","Provider Enabled");
        if (listener != null){
            listener.onProviderToggled(provider, true);
        }

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d("LocationApp","Location Status Enabled");
        if (listener != null){
            listener.onStatusChanged(provider, status, extras);
        }
    }
}
