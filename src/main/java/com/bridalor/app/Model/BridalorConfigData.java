/*
 * Holds the app's configuration values (two endpoint strings, several id, code and secret strings
 * and a nested AndroidModel) and lets them travel between Android components as a Parcelable. The
 * Parcel constructor reads fields in exactly the order writeToParcel writes them: seven strings,
 * then the AndroidModel. Beyond that pair the class is plain getters and setters with no checks,
 * so any field may be null.
 */
package com.bridalor.app.Model;

import android.os.Parcel;
import android.os.Parcelable;

public class BridalorConfigData implements Parcelable {

    private String configEndPoint;
    private String apiEndPoint;
    private String hereAppId;
    private String hereAppCode;
    private String fbAppId;
    private String bridalorAppId;
    private String bridalorAppSecret;
    private AndroidModel android;

    /**
     * Leaves every field null until the setters are called.
     */
    public BridalorConfigData() { }

    /**
     * Reads values by position, so adding, removing or reordering a field here needs the same
     * change in writeToParcel, or every later field lands in the wrong slot.
     */
    protected BridalorConfigData(Parcel in) {
        configEndPoint = in.readString();
        apiEndPoint = in.readString();
        hereAppId = in.readString();
        hereAppCode = in.readString();
        fbAppId = in.readString();
        bridalorAppId = in.readString();
        bridalorAppSecret = in.readString();
        // The AndroidModel class loader lets the Parcel rebuild the nested object; a null written
        // by writeParcelable comes back as null.
        android = in.readParcelable(AndroidModel.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public AndroidModel getAndroid() {
        return android;
    }

    public String getApiEndPoint() {
        return apiEndPoint;
    }

    public String getConfigEndPoint() {
        return configEndPoint;
    }

    public String getFbAppId() {
        return fbAppId;
    }

    public String getHereAppCode() {
        return hereAppCode;
    }

    public String getHereAppId() {
        return hereAppId;
    }

    public String getBridalorAppId() {
        return bridalorAppId;
    }

    public String getBridalorAppSecret() {
        return bridalorAppSecret;
    }

    public void setAndroid(AndroidModel android) {
        this.android = android;
    }

    public void setApiEndPoint(String apiEndPoint) {
        this.apiEndPoint = apiEndPoint;
    }

    public void setConfigEndPoint(String configEndPoint) {
        this.configEndPoint = configEndPoint;
    }

    public void setFbAppId(String fbAppId) {
        this.fbAppId = fbAppId;
    }

    public void setHereAppCode(String hereAppCode) {
        this.hereAppCode = hereAppCode;
    }

    public void setHereAppId(String hereAppId) {
        this.hereAppId = hereAppId;
    }

    public void setBridalorAppId(String bridalorAppId) {
        this.bridalorAppId = bridalorAppId;
    }

    public void setBridalorAppSecret(String bridalorAppSecret) {
        this.bridalorAppSecret = bridalorAppSecret;
    }

    /**
     * Used by the Android framework to recreate instances from a Parcel and to allocate arrays of
     * them.
     */
    public static final Creator<BridalorConfigData> CREATOR = new Creator<BridalorConfigData>() {
        @Override
        public BridalorConfigData createFromParcel(Parcel in) {
            return new BridalorConfigData(in);
        }

        @Override
        public BridalorConfigData[] newArray(int size) {
            return new BridalorConfigData[size];
        }
    };

    /**
     * Writes in the same order the Parcel constructor reads: configEndPoint first and the nested
     * android model last.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(configEndPoint);
        dest.writeString(apiEndPoint);
        dest.writeString(hereAppId);
        dest.writeString(hereAppCode);
        dest.writeString(fbAppId);
        dest.writeString(bridalorAppId);
        dest.writeString(bridalorAppSecret);
        dest.writeParcelable(android, flags);
    }
}
