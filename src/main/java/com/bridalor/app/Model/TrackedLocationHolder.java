/*
 * Keeps one shared list of LocationModel entries, reached through getInstance, and can also be
 * written to and rebuilt from a Parcel. Callers change the tracked locations by mutating the list
 * that getLocationsModel returns, since the class has no other mutator.
 */
package com.bridalor.app.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TrackedLocationHolder implements Parcelable {

    public static final Creator<TrackedLocationHolder> CREATOR = new Creator<TrackedLocationHolder>() {
        @Override
        public TrackedLocationHolder createFromParcel(Parcel in) {
            return new TrackedLocationHolder(in);
        }

        @Override
        public TrackedLocationHolder[] newArray(int size) {
            return new TrackedLocationHolder[size];
        }
    };

    /**
     * Created on the first getInstance call; holders rebuilt from a Parcel are separate objects
     * and do not replace it.
     */
    private static TrackedLocationHolder instance;

    private ArrayList<LocationModel> trackedLocationsModel;

    private TrackedLocationHolder() {
        this.trackedLocationsModel = new ArrayList<>();
    }

    /**
     * Builds a new holder from the parcelled list; the static instance is not touched.
     */
    protected TrackedLocationHolder(Parcel in) {
        trackedLocationsModel = in.createTypedArrayList(LocationModel.CREATOR);
    }

    public static TrackedLocationHolder getInstance() {
        if (instance == null) {
            instance = new TrackedLocationHolder();
        }
        return instance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the live list rather than a copy, so additions by one caller are seen by every user
     * of the instance.
     */
    public ArrayList<LocationModel> getLocationsModel() {
        return trackedLocationsModel;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(trackedLocationsModel);
    }

}
