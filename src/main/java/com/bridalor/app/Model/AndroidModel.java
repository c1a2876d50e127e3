/*
 * Holds the Android version block of the app config and carries it between components as a
 * Parcelable. The parcel constructor and writeToParcel read and write the four fields in one fixed
 * order, and Android rebuilds the object from a parcel through CREATOR.
 */
package com.bridalor.app.Model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Android app's version block of the config: the latest version code, the version code below
 * which an update is forced, the date the forced update takes effect, and the latest version name.
 */
public class AndroidModel implements Parcelable {

    /**
     * Android finds this static field by name when unparcelling; newArray builds typed arrays of
     * the given size.
     */
    public static final Creator<AndroidModel> CREATOR = new Creator<AndroidModel>() {
        @Override
        public AndroidModel createFromParcel(Parcel in) {
            return new AndroidModel(in);
        }

        @Override
        public AndroidModel[] newArray(int size) {
            return new AndroidModel[size];
        }
    };

    private int latestVersion;
    private int forceUpdateVersion;
    private String forceUpdateDate;
    private String versionName;

    /**
     * Leaves the ints at 0 and the strings null; there are no setters, so only the other
     * constructors fill them here.
     */
    public AndroidModel() {
    }

    public AndroidModel(int latestVersion, int forceUpdateVersion, String forceUpdateDate, String versionName) {
        this.latestVersion = latestVersion;
        this.forceUpdateVersion = forceUpdateVersion;
        this.forceUpdateDate = forceUpdateDate;
        this.versionName = versionName;
    }

    /**
     * Order must match writeToParcel: latestVersion, forceUpdateVersion, forceUpdateDate,
     * versionName.
     */
    protected AndroidModel(Parcel in) {
        latestVersion = in.readInt();
        forceUpdateVersion = in.readInt();
        forceUpdateDate = in.readString();
        versionName = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    public String getForceUpdateDate() {
        return forceUpdateDate;
    }

    public int getForceUpdateVersion() {
        return forceUpdateVersion;
    }

    public int getLatestVersion() {
        return latestVersion;
    }

    public String getVersionName() {
        return versionName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null and readString gives null back, so unset strings survive the
        // round trip.
        dest.writeInt(latestVersion);
        dest.writeInt(forceUpdateVersion);
        dest.writeString(forceUpdateDate);
        dest.writeString(versionName);
    }
}
