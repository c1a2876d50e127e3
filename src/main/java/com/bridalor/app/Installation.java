/*
 * Lazy singleton holding two static identifiers that every getInstance call reloads: the device
 * ANDROID_ID from system settings and a random per-install UUID stored in app preferences.
 */
package com.bridalor.app;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class Installation {

    private static final String INSTALLATION_ID_KEY = Installation.class.getCanonicalName() + ".INSTALLATION_ID";

    private static Installation instance;

    private static String androidId = null;
    private static String installationId = null;

    private Installation() {
    }

    public static Installation getInstance(Context context) {
        if (instance == null) {
            instance = new Installation();
        }

        // Runs on every call, not only the first, so the statics are read again each time; only
        // the application context is passed on.
        loadIdentifiers(context.getApplicationContext());

        return instance;
    }

    private static void loadIdentifiers(Context context) {
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // One fixed ANDROID_ID value is replaced with an empty string.
        if ("9774d56d682e549c".equals(androidId)) {
            androidId = "";
        }

        String id = AppPreferences.getInstance().getInstallationId(context);
        // With no stored id, a random UUID is made and saved, so later loads read the same one
        // back.
        if (id == null) {
            id = UUID.randomUUID().toString();
            AppPreferences.getInstance().saveInstallationId(context, id);
        }

        installationId = id;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getInstallationId() {
        return installationId;
    }
}
