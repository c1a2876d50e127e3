package com.bridalor.app;

import android.app.Application;

import com.google.firebase.a.a;

public class BridalorApplication extends Application {

    a analytics;

    @Override
    public void onCreate() {
        super.onCreate();

        // One analytics instance per process, tagged with a fixed property when the application
        // starts.
        analytics = a.a(this);
        analytics.a("release_build", "true");
    }
}
