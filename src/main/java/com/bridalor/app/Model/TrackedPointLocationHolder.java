/*
 * Holds one shared list of PointLocationModel entries, reached through getInstance and changed by
 * mutating the list that getPointLocationsModel returns. It is also Parcelable: the list is
 * written with writeTypedList and read back with the PointLocationModel creator, which produces a
 * separate holder.
 */
package com.bridalor.app.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TrackedPointLocationHolder implements Parcelable {

    public static final Creator<TrackedPointLocationHolder> CREATOR = new Creator<TrackedPointLocationHolder>() {
        @Override
        public TrackedPointLocationHolder createFromParcel(Parcel in) {
            return new TrackedPointLocationHolder(in);
        }

        @Override
        public TrackedPointLocationHolder[] newArray(int size) {
            return new TrackedPointLocationHolder[size];
        }
    };

    /**
     * Null until the first getInstance call, which creates it with an empty list.
     */
    private static TrackedPointLocationHolder instance;

    private ArrayList<PointLocationModel> trackedPointLocationsModel;

    public static TrackedPointLocationHolder getInstance() {
        if (instance == null) {
            instance = new TrackedPointLocationHolder();
        }
        return instance;
    }

    private TrackedPointLocationHolder() {
        this.trackedPointLocationsModel = new ArrayList<>();
    }

    /**
     * Rebuilds a holder from a parcel without touching the static instance, so a restored holder
     * and the shared one can hold different lists.
     */
    protected TrackedPointLocationHolder(Parcel in) {
        trackedPointLocationsModel = in.createTypedArrayList(PointLocationModel.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(trackedPointLocationsModel);
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public ArrayList<PointLocationModel> getPointLocationsModel() {
        return trackedPointLocationsModel;
    }

}
