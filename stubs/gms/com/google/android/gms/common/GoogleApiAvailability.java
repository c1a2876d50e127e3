// Stand-in for Google Play services' GoogleApiAvailability, which can't be had here: the error
// dialog for a failed connection is a plain AlertDialog naming the error code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** A dialog telling the user that Google Play services failed with {@code errorCode}. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // Always gives a dialog with just an OK button. Play services gives null for errors the
        // user cannot resolve.
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services could not connect (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
