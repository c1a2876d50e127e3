/*
 * Pairs an IntentFilter with a callback: subclasses add actions to the filter, the caller
 * registers the receiver with getFilter, and each broadcast received goes to the callback with its
 * context and intent.
 */
package com.bridalor.app.LocationService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * This class represents a simple broadcast receiver to wrap an event intent and its receiver code.
 *
 */
public class IntentReceiver extends BroadcastReceiver {
    protected final IntentFilter filter;
    private ReceiverCallback callback;

    public IntentReceiver(ReceiverCallback callback){
        filter = new IntentFilter();
        this.callback = callback;
    }

    public IntentFilter getFilter() {
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null callback makes receipt a no-op.
        if (callback != null){
            callback.receive(context, intent);
        }
    }


    public interface ReceiverCallback {
        void receive(Context context, Intent intent);
    }
}
