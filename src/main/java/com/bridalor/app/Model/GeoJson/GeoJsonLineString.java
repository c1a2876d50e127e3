/*
 * Holds a line as a type string plus an ordered list of two-number positions, with Gson mapping
 * the JSON keys "type" and "coordinates" onto the fields, and copies both through a Parcel. The
 * Parcel constructor and writeToParcel must keep the same order: type first, then the typed list
 * of GeoJsonCoordinates rebuilt through its CREATOR.
 */
package com.bridalor.app.Model.GeoJson;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GeoJsonLineString implements Parcelable {

    @SerializedName("coordinates")
    private ArrayList<GeoJsonCoordinates> coordinates;

    @SerializedName("type")
    private String type;

    /**
     * Starts with an empty list so points can be added without a null check; type stays null until
     * set.
     */
    public GeoJsonLineString() {
        this.coordinates = new ArrayList<>();
    }

    protected GeoJsonLineString(Parcel in) {
        this.type = in.readString();
        this.coordinates = in.createTypedArrayList(GeoJsonCoordinates.CREATOR);
    }

    public static final Creator<GeoJsonLineString> CREATOR = new Creator<GeoJsonLineString>() {
        @Override
        public GeoJsonLineString createFromParcel(Parcel in) {
            return new GeoJsonLineString(in);
        }

        @Override
        public GeoJsonLineString[] newArray(int size) {
            return new GeoJsonLineString[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList<GeoJsonCoordinates> getCoordinates() {
        return coordinates;
    }

    public String getType() {
        return type;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show here.
     */
    public void setCoordinates(ArrayList<GeoJsonCoordinates> coordinates) {
        this.coordinates = coordinates;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeTypedList(coordinates);
    }
}
