/*
 * Application object that, when the process starts, gets the Firebase Analytics instance and sets
 * the user property release_build to "true".
 */
package com.bridalor.app;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

public class BridalorApplication extends Application {

    FirebaseAnalytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();

        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setUserProperty("release_build", "true");
    }
}
