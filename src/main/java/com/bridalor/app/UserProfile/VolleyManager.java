/*
 * On the first getInstance call, creates one shared Volley request queue and one ImageLoader
 * backed by a BitmapLruCache sized by getCacheSize. Every later call hands out the same two
 * objects.
 */
package com.bridalor.app.UserProfile;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Singleton class to implement Volley library for this application
 */

public class VolleyManager {

    private static VolleyManager instance = null;
    private static Context appContext;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private VolleyManager(Context context) {
        // Keeps the application context rather than the caller's. It must be set before
        // getRequestQueue runs, because that method builds the queue from it.
        appContext = context.getApplicationContext();

        requestQueue = getRequestQueue();
        imageLoader = new ImageLoader(getRequestQueue(), new BitmapLruCache(BitmapLruCache.getCacheSize(appContext)));

    }

    public static synchronized VolleyManager getInstance(Context context){

        // Being synchronized, concurrent first calls still create a single instance; later calls
        // ignore their context argument.
        if(instance == null) {
            instance = new VolleyManager(context);
        }

        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext);
        }

        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
