// Stand-in for Google Play services' GoogleApiClient, which can't be had here: there is no
// Play services process to bind to, so connect() succeeds at once and reports onConnected(null)
// to the registered callbacks, posted to the main thread as the real client does.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private final List<Api<?>> apis = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api<?> api) {
            // The APIs are kept but never checked, so location calls work here even when
            // LocationServices.API was not added. Play services throws in that case.
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    // Kept as given; never called, since this stand-in's connection cannot fail.
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean connecting;
    private boolean connected;

    GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
    }

    public Context getContext() {
        return context;
    }

    /** Connects; onConnected(null) follows on the main thread unless disconnect() comes first. */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                connected = true;
                // The connection hint is always null, and no connection is ever suspended here, so
                // onConnectionSuspended is never called.
                for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
