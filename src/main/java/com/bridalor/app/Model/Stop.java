/*
 * Describes one stop on a route: its point id, name, GeoJSON location, an int kept as wpi and a
 * heading, and can be sent through a Parcel. getHeading replaces the stored heading for a fixed
 * set of stop names, while every other getter returns its field unchanged.
 */
package com.bridalor.app.Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridalor.app.Model.GeoJson.GeoJsonPoint;

public class Stop implements Parcelable {

    private String pointId;
    private String name;
    private GeoJsonPoint location;
    private int wpi;
    private float heading;

    /**
     * The only constructor takes a Parcel and reads fields in the order writeToParcel writes them.
     */
    protected Stop(Parcel in) {
        pointId = in.readString();
        name = in.readString();
        location = in.readParcelable(GeoJsonPoint.class.getClassLoader());
        wpi = in.readInt();
        heading = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the stored heading unless the name exactly equals one of nine listed names, in which
     * case a fixed value replaces it. For example, a stop named "Perpustakaan, Lingkungan Budi"
     * returns 180 whatever was stored. Calling equals on the literal means a null name simply
     * returns the stored heading.
     */
    public float getHeading() {
        float heading = this.heading;

        if ("LRT Universiti, Jln Kerinchi".equals(name)) {
            heading = 0;
        } else if ("Masjid Ar-Rahman, Jln Pantai Bahru".equals(name)) {
            heading = 10;
        } else if ("Fakulti Undang-Undang, Lingkungan Budi".equals(name) ||
                "Kolej Kediaman Pertama, Lingkungan Budi".equals(name) ||
                "Jabatan Kejuruteraan Bioperubatan, Lingkungan Budi".equals(name)) {
            heading = 270;
        } else if ("Perpustakaan, Lingkungan Budi".equals(name)) {
            heading = 180;
        } else if ("Dewan Tunku Canselor, Lingkungan Budi".equals(name)) {
            heading = 90;
        } else if ("Pusat Asasi Sains, Lingkungan Budi".equals(name)) {
            heading = 90;
        } else if ("KL Gateway Mall, Jln Kerinchi".equals(name)) {
            heading = 170;
        }

        return heading;
    }

    /**
     * Exposes the wpi field under the name index.
     */
    public int getIndex() {
        return wpi;
    }

    public GeoJsonPoint getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getPointId() {
        return pointId;
    }

    public void setHeading(float heading) {
        this.heading = heading;
    }

    public void setIndex(int wpi) {
        this.wpi = wpi;
    }

    public void setLocation(GeoJsonPoint location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPointId(String pointId) {
        this.pointId = pointId;
    }

    public static final Creator<Stop> CREATOR = new Creator<Stop>() {
        @Override
        public Stop createFromParcel(Parcel in) {
            return new Stop(in);
        }

        @Override
        public Stop[] newArray(int size) {
            return new Stop[size];
        }
    };

    /**
     * Writes fields in the same order the Parcel constructor reads them: pointId, name, location,
     * wpi, heading.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pointId);
        dest.writeString(name);
        dest.writeParcelable(location, flags);
        dest.writeInt(wpi);
        dest.writeFloat(heading);
    }
}
