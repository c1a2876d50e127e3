/*
 * Turns connectivity and Wi-Fi state broadcasts into a callback that hands the listener the system
 * ConnectivityManager, which the listener then queries for the current network. The receiver only
 * fires once it is registered with the filter returned by getFilter.
 */
package com.bridalor.app.LocationService;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Listens to connectivity changes and reports them
 *
 */
public class ConnectivityReceiver extends IntentReceiver {

    public ConnectivityReceiver(final ConnectivityListener listener){
        super(new ReceiverCallback() {
            @Override
            public void receive(Context context, Intent intent) {
                // A null listener makes every broadcast a no-op.
                if (listener != null){
                    ConnectivityManager cm = (ConnectivityManager)
                            context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    listener.onConnectivityChanged(cm);
                }
            }
        });
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
    }

    public interface ConnectivityListener {
        void onConnectivityChanged(ConnectivityManager connManager);
    }
}
