/*
 * Extends PointModel with a list of the routes that serve the point, and is parcelled by writing
 * the PointModel fields first and the route list after them.
 */
package com.bridalor.app.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class RouteBasedPointModel extends PointModel implements Parcelable {

    public static final Creator<RouteBasedPointModel> CREATOR = new Creator<RouteBasedPointModel>() {
        @Override
        public RouteBasedPointModel createFromParcel(Parcel in) {
            return new RouteBasedPointModel(in);
        }

        @Override
        public RouteBasedPointModel[] newArray(int size) {
            return new RouteBasedPointModel[size];
        }
    };

    private ArrayList<PointRoutesModel> routes;

    /**
     * Starts with an empty, non-null route list so callers such as RouteHolder can add routes to
     * it right away.
     */
    public RouteBasedPointModel() {
        routes = new ArrayList<>();
    }

    /**
     * super(in) must run first because writeToParcel writes the PointModel fields before the route
     * list.
     */
    protected RouteBasedPointModel(Parcel in) {
        super(in);
        routes = in.createTypedArrayList(PointRoutesModel.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList<PointRoutesModel> getRoutes() {
        return routes;
    }

    public void setRoutes(ArrayList<PointRoutesModel> routes) {
        this.routes = routes;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(routes);
    }
}
