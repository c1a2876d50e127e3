/*
 * A two-number position kept as a list of Doubles, so a JSON array such as [x, y] can map straight
 * onto it, that also passes through an Android Parcel as exactly two doubles.
 */
package com.bridalor.app.Model.GeoJson;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class GeoJsonCoordinates extends ArrayList<Double> implements Parcelable {

    public GeoJsonCoordinates() {
        super(2);
    }

    protected GeoJsonCoordinates(Parcel in) {
        super(2);
        this.add(in.readDouble());
        this.add(in.readDouble());
    }

    public static final Creator<GeoJsonCoordinates> CREATOR = new Creator<GeoJsonCoordinates>() {
        @Override
        public GeoJsonCoordinates createFromParcel(Parcel in) {
            return new GeoJsonCoordinates(in);
        }

        @Override
        public GeoJsonCoordinates[] newArray(int size) {
            return new GeoJsonCoordinates[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Needs at least two entries or get throws, and a null entry fails on unboxing; entries
        // after the second are not written.
        dest.writeDouble(get(0));
        dest.writeDouble(get(1));
    }
}
