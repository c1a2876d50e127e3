/*
 * Wraps an Android Location together with the journey and route it belongs to, plus two posting
 * flags that callers change through the setters. It is Parcelable: the location is written as a
 * nested Parcelable and each flag as one byte. PointLocationModel extends the same layout by
 * appending its own fields after these.
 */
package com.bridalor.app.Model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tracked fix waiting to be posted for a journey and route, with its sending and sent flags.
 */
public class LocationModel implements Parcelable {

    public static final Creator<LocationModel> CREATOR = new Creator<LocationModel>() {
        @Override
        public LocationModel createFromParcel(Parcel in) {
            return new LocationModel(in);
        }

        @Override
        public LocationModel[] newArray(int size) {
            return new LocationModel[size];
        }
    };

    private Location location;
    private String journeyId;
    private String routeId;
    private boolean isSending;
    private boolean isSent;

    /**
     * Both flags start false, so a new fix is neither being sent nor sent.
     */
    public LocationModel(Location location, String journeyId, String routeId) {
        this.location = location;
        this.journeyId = journeyId;
        this.routeId = routeId;
    }

    /**
     * Order must match writeToParcel: location, journeyId, routeId, isSending, isSent.
     */
    protected LocationModel(Parcel in) {
        // The Location class loader is passed so the nested Parcelable can be rebuilt; a null
        // location written by writeParcelable reads back as null.
        location = in.readParcelable(Location.class.getClassLoader());
        journeyId = in.readString();
        routeId = in.readString();
        isSending = in.readByte() != 0;
        isSent = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean getIsSending() {
        return isSending;
    }

    public String getJourneyId() {
        return journeyId;
    }

    public Location getLocation() {
        return location;
    }

    public String getRouteId() {
        return routeId;
    }

    public boolean getSent() {
        return isSent;
    }

    /**
     * The setters change only this object; a copy already written to a parcel keeps the old flags.
     */
    public void setIsSending(boolean isSending) {
        this.isSending = isSending;
    }

    public void setIsSent(boolean isSent) {
        this.isSent = isSent;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags is passed on so the Location is written with the same write flags as this object.
        dest.writeParcelable(location, flags);
        dest.writeString(journeyId);
        dest.writeString(routeId);
        dest.writeByte((byte) (isSending ? 1 : 0));
        dest.writeByte((byte) (isSent ? 1 : 0));
    }
}
