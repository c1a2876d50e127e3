// Stand-in for Google Play services' ConnectionResult, which can't be had here: the outcome of
// a failed GoogleApiClient connection (an error code and, optionally, a PendingIntent that
// resolves it), passed between components as a Parcelable.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

public final class ConnectionResult implements Parcelable {

    private final int statusCode;
    private final PendingIntent resolution;

    public ConnectionResult(int statusCode) {
        this(statusCode, null);
    }

    public ConnectionResult(int statusCode, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public int getErrorCode() {
        return statusCode;
    }

    /** Starts the resolution's intent sender; does nothing when there is no resolution. */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (hasResolution()) {
            activity.startIntentSenderForResult(
                    resolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + statusCode + ", resolution=" + resolution + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statusCode);
        PendingIntent.writePendingIntentOrNullToParcel(resolution, dest);
    }

    public static final Parcelable.Creator<ConnectionResult> CREATOR =
            new Parcelable.Creator<ConnectionResult>() {
                @Override
                public ConnectionResult createFromParcel(Parcel in) {
                    int code = in.readInt();
                    PendingIntent resolution = PendingIntent.readPendingIntentOrNullFromParcel(in);
                    return new ConnectionResult(code, resolution);
                }

                @Override
                public ConnectionResult[] newArray(int size) {
                    return new ConnectionResult[size];
                }
            };
}
