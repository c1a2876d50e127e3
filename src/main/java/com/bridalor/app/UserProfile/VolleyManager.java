package com.bridalor.app.UserProfile;

import android.content.Context;

import com.android.volley.o;
import com.android.volley.toolbox.l;

/**
 * Singleton class to implement Volley library for this application
 */

public class VolleyManager {

    private static VolleyManager instance = null;
    private static Context appContext;
    private o requestQueue;
    private com.android.volley.toolbox.h imageLoader;

    private VolleyManager(Context context) {
        // Stores the application context rather than the caller's in the static field.
        appContext = context.getApplicationContext();

        requestQueue = getRequestQueue();
        // The image cache budget is about three screens of pixels in bytes.
        imageLoader = new com.android.volley.toolbox.h(getRequestQueue(), new BitmapLruCache(BitmapLruCache.getCacheSize(appContext)));

    }

    /**
     * Synchronized so concurrent first calls create one instance. Later calls ignore their context
     * argument.
     */
    public static synchronized VolleyManager getInstance(Context context){

        if(instance == null) {
            instance = new VolleyManager(context);
        }

        return instance;
    }

    /**
     * Creates the queue on first use. The constructor calls this before building the image loader.
     */
    public o getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = l.a(appContext);
        }

        return requestQueue;
    }

    public com.android.volley.toolbox.h getImageLoader() {
        return imageLoader;
    }
}
