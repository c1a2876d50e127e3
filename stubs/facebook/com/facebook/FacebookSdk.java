// Stand-in for the Facebook SDK's FacebookSdk, which can't be had here (a sign-in service, not
// rebuilt): initialising only remembers the application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
