/*
 * Carries one route reference of a stop point, its id and name, as a Parcelable. writeToParcel
 * writes the id and then the name, and the parcel constructor reads them in the same order.
 * Swapping either side would swap the two strings on the other.
 */
package com.bridalor.app.Model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A route (id and name) listed on a stop point.
 */
public class PointRoutesModel implements Parcelable {

    public static final Creator<PointRoutesModel> CREATOR = new Creator<PointRoutesModel>() {
        @Override
        public PointRoutesModel createFromParcel(Parcel in) {
            return new PointRoutesModel(in);
        }

        @Override
        public PointRoutesModel[] newArray(int size) {
            return new PointRoutesModel[size];
        }
    };

    private String id;
    private String name;

    public PointRoutesModel() {
    }

    /**
     * Must read in writeToParcel's order: the id first, then the name.
     */
    protected PointRoutesModel(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }
}
