/*
 * A LocationModel for a fix taken at a named point, carrying the point's type and name as two
 * extra strings. Its parcel form is the LocationModel layout followed by pointType and pointName.
 * It therefore needs its own CREATOR, because LocationModel's CREATOR would leave the two extra
 * strings unread.
 */
package com.bridalor.app.Model;

import android.location.Location;
import android.os.Parcel;

/**
 * A tracked fix at a point (a bus stop) waiting to be posted, with the point's type and name.
 */
public class PointLocationModel extends LocationModel {

    /**
     * This CREATOR hides LocationModel's, so unparcelling as PointLocationModel returns this
     * subclass with both extra strings.
     */
    public static final Creator<PointLocationModel> CREATOR = new Creator<PointLocationModel>() {
        @Override
        public PointLocationModel createFromParcel(Parcel in) {
            return new PointLocationModel(in);
        }

        @Override
        public PointLocationModel[] newArray(int size) {
            return new PointLocationModel[size];
        }
    };

    private String pointType;
    private String pointName;

    public PointLocationModel(Location location, String journeyId, String routeId, String pointType, String pointName) {
        super(location, journeyId, routeId);
        this.pointType = pointType;
        this.pointName = pointName;
    }

    /**
     * Reads the LocationModel fields first, then pointType and pointName, mirroring writeToParcel.
     */
    protected PointLocationModel(Parcel in) {
        super(in);
        pointType = in.readString();
        pointName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // super goes first because the parcel constructor reads the LocationModel fields before
        // pointType and pointName.
        super.writeToParcel(dest, flags);
        dest.writeString(pointType);
        dest.writeString(pointName);
    }
}
