/*
 * Carries one arrival estimate as a Parcelable. The parcel constructor reads the four fields in
 * the order writeToParcel writes them, and CREATOR rebuilds the object from that.
 */
package com.bridalor.app.Model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The next bus arrival at a stop, the previous one, whether it is real-time, and the window in
 * seconds around the arrival during which the bus counts as arriving.
 */
public class EtaModel implements Parcelable {

    public static final Creator<EtaModel> CREATOR = new Creator<EtaModel>() {
        @Override
        public EtaModel createFromParcel(Parcel in) {
            return new EtaModel(in);
        }

        @Override
        public EtaModel[] newArray(int size) {
            return new EtaModel[size];
        }
    };

    private String arrivalTime;
    private String prevArrivalTime;
    /**
     * Sent through the parcel as one byte, 1 for true and 0 for false.
     */
    private boolean isRealTime;
    private int isArrivingInterval;

    /**
     * Leaves the strings null, the flag false and the interval 0.
     */
    public EtaModel() {
    }

    /**
     * Order must match writeToParcel: arrivalTime, prevArrivalTime, isRealTime, isArrivingInterval.
     */
    protected EtaModel(Parcel in) {
        arrivalTime = in.readString();
        prevArrivalTime = in.readString();
        // Any non-zero byte reads as true, which matches the 1 written for true.
        isRealTime = in.readByte() != 0;
        isArrivingInterval = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public int getIsArrivingInterval() {
        return isArrivingInterval;
    }

    public String getPrevArrivalTime() {
        return prevArrivalTime;
    }

    public boolean isRealTime() {
        return isRealTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(arrivalTime);
        dest.writeString(prevArrivalTime);
        dest.writeByte((byte) (isRealTime ? 1 : 0));
        // The int goes last; moving it would shift the byte the reader takes as isRealTime.
        dest.writeInt(isArrivingInterval);
    }
}
