/*
 * Holds a single position with its type string and passes both through a Parcel, type first and
 * then the position as a nested Parcelable. The no-argument constructor leaves both fields null
 * until the setters run.
 */
package com.bridalor.app.Model.GeoJson;

import android.os.Parcel;
import android.os.Parcelable;

public class GeoJsonPoint implements Parcelable {

    private GeoJsonCoordinates coordinates;
    private String type;

    public GeoJsonPoint() {
    }

    protected GeoJsonPoint(Parcel in) {
        this.type = in.readString();
        // The class loader lets the nested GeoJsonCoordinates be rebuilt from the class name that
        // writeParcelable stores ahead of its data.
        this.coordinates = in.readParcelable(GeoJsonCoordinates.class.getClassLoader());
    }

    public static final Creator<GeoJsonPoint> CREATOR = new Creator<GeoJsonPoint>() {
        @Override
        public GeoJsonPoint createFromParcel(Parcel in) {
            return new GeoJsonPoint(in);
        }

        @Override
        public GeoJsonPoint[] newArray(int size) {
            return new GeoJsonPoint[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public GeoJsonCoordinates getCoordinate() {
        return coordinates;
    }

    public String getType() {
        return type;
    }

    public void setCoordinate(GeoJsonCoordinates coordinate) {
        this.coordinates = coordinate;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        // A null position is allowed and reads back as null.
        dest.writeParcelable(this.coordinates, flags);
    }
}
