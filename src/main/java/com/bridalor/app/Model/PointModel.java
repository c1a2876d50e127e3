/*
 * A point with an id, a name and a GeoJSON location, with a setter for each. It does not implement
 * Parcelable itself. Its protected parcel constructor and writeToParcel still read and write the
 * fields in the same order, so a Parcelable subclass can call them.
 */
package com.bridalor.app.Model;

import android.os.Parcel;

import com.bridalor.app.Model.GeoJson.GeoJsonPoint;

/**
 * A named point with a GeoJSON location.
 */
public class PointModel {

    private String id;
    private String name;
    private GeoJsonPoint location;

    public PointModel() {
    }

    /**
     * Order must match writeToParcel: id, name, location.
     */
    protected PointModel(Parcel in) {
        id = in.readString();
        name = in.readString();
        // The GeoJsonPoint class loader lets the nested Parcelable be rebuilt; a null location
        // written by writeParcelable reads back as null.
        location = in.readParcelable(GeoJsonPoint.class.getClassLoader());
    }

    public String getId() {
        return id;
    }

    public GeoJsonPoint getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLocation(GeoJsonPoint location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeParcelable(location, flags);
    }
}
