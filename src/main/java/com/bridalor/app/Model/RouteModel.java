/*
 * Describes one transit route: its id, name, area, sign, operator, ordered stops, path geometry,
 * local time zone and timetables. Alongside these it carries a nearby-stop flag and three stop
 * indexes that have no JSON annotations. It is Parcelable on top of DocumentModel, whose fields
 * are written first, followed by this class's fields in one fixed order.
 */
package com.bridalor.app.Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.bridalor.app.Model.GeoJson.GeoJsonLineString;

import java.util.ArrayList;

public class RouteModel extends DocumentModel implements Parcelable {

    /**
     * Exposed through getRouteId and used as the key in RouteHolder's route map.
     */
    @SerializedName("_id")
    private String _id;
    @SerializedName("area")
    private String area;
    @SerializedName("name")
    private String name;
    @SerializedName("mainStops")
    private String[] mainStops;
    @SerializedName("sign")
    private String sign;
    @SerializedName("operator")
    private String operator;

    /**
     * Null unless set or filled in; RouteHolder skips routes whose stops are null.
     */
    private ArrayList<Stop> stops;
    private GeoJsonLineString waypoints;

    private String localTimeZone;
    private ArrayList<TimeTable> timeTables;

    /**
     * Set to true by RouteHolder.addRoutes when any stop lies within the search distance.
     */
    private boolean isNearByBusStopAvailable;
    /**
     * These three indexes go into the parcel in the order current, passed, destination, which
     * differs from their declaration order.
     */
    private int currentStopIndex;
    private int destinationStopIndex;
    private int passedStopIndex;

    /**
     * Allocates a two-slot array for the main stops; setMainStops may replace it with an array of
     * any length.
     */
    public RouteModel() {
        mainStops =  new String[2];
    }

    /**
     * Reads in exactly the order writeToParcel writes; super(in) comes first because
     * DocumentModel's fields come before these.
     */
    protected RouteModel(Parcel in) {
        super(in);
        _id = in.readString();
        area = in.readString();
        name = in.readString();
        mainStops = in.createStringArray();
        sign = in.readString();
        operator = in.readString();
        stops = in.createTypedArrayList(Stop.CREATOR);
        waypoints = in.readParcelable(GeoJsonLineString.class.getClassLoader());
        localTimeZone = in.readString();
        timeTables = in.createTypedArrayList(TimeTable.CREATOR);
        // The boolean travels as a byte, and any non-zero value reads as true.
        isNearByBusStopAvailable = in.readByte() != 0;
        currentStopIndex = in.readInt();
        // passedStopIndex is read before destinationStopIndex to mirror the write order.
        passedStopIndex = in.readInt();
        destinationStopIndex = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getArea() {
        return area;
    }

    public int getCurrentStopIndex() {
        return currentStopIndex;
    }

    public int getDestinationStopIndex() {
        return destinationStopIndex;
    }

    public boolean getIsNearByBusStopAvailable() {
        return isNearByBusStopAvailable;
    }

    public String getLocalTimeZone() {
        return localTimeZone;
    }

    public String[] getMainStops() {
        return mainStops;
    }

    public String getName() {
        return name;
    }

    public String getOperator() {
        return operator;
    }

    public int getPassedStopIndex() {
        return passedStopIndex;
    }

    /**
     * Returns the _id field; this class has no setter for it.
     */
    public String getRouteId() {
        return _id;
    }

    public String getSign() {
        return sign;
    }

    public ArrayList<Stop> getStops() {
        return stops;
    }

    public ArrayList<TimeTable> getTimeTables() {
        return timeTables;
    }

    public GeoJsonLineString getWaypoints() {
        return waypoints;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setCurrentStopIndex(int currentStopIndex) {
        this.currentStopIndex = currentStopIndex;
    }

    public void setDestinationStopIndex(int destinationStopIndex) {
        this.destinationStopIndex = destinationStopIndex;
    }

    public void setIsNearByBusStopAvailable(boolean isNearByBusStopAvailable) {
        this.isNearByBusStopAvailable = isNearByBusStopAvailable;
    }

    public void setLocalTimeZone(String localTimeZone) {
        this.localTimeZone = localTimeZone;
    }

    public void setMainStops(String[] mainStops) {
        this.mainStops = mainStops;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setPassedStopIndex(int passedStopIndex) {
        this.passedStopIndex = passedStopIndex;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setStops(ArrayList<Stop> stops) {
        this.stops = stops;
    }

    public void setTimeTables(ArrayList<TimeTable> timeTables) {
        this.timeTables = timeTables;
    }

    public void setWaypoints(GeoJsonLineString waypoints) {
        this.waypoints = waypoints;
    }

    public static final Creator<RouteModel> CREATOR = new Creator<RouteModel>() {
        @Override
        public RouteModel createFromParcel(Parcel in) {
            return new RouteModel(in);
        }

        @Override
        public RouteModel[] newArray(int size) {
            return new RouteModel[size];
        }
    };

    /**
     * A new field must be written here and read in the Parcel constructor at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(_id);
        dest.writeString(area);
        dest.writeString(name);
        dest.writeStringArray(mainStops);
        dest.writeString(sign);
        dest.writeString(operator);
        dest.writeTypedList(stops);
        dest.writeParcelable(waypoints, flags);
        dest.writeString(localTimeZone);
        dest.writeTypedList(timeTables);
        // Encoded as 1 for true and 0 for false, matching the != 0 read.
        dest.writeByte((byte) (isNearByBusStopAvailable ? 1 : 0));
        dest.writeInt(currentStopIndex);
        dest.writeInt(passedStopIndex);
        dest.writeInt(destinationStopIndex);
    }
}
