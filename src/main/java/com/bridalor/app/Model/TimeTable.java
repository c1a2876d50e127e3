/*
 * Holds one timetable, a type taken from the JSON key "for" plus a list of integer times, and
 * carries both through a Parcel in the order type, then times.
 */
package com.bridalor.app.Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TimeTable implements Parcelable {

    private ArrayList<Integer> times;
    /**
     * The JSON key "for" is a Java reserved word, so the annotation maps it onto a field called
     * type.
     */
    @SerializedName("for")
    private String type;

    protected TimeTable(Parcel in) {
        type = in.readString();
        // Pairs with writeList in writeToParcel; the Integer class loader lets the Parcel rebuild
        // the list's elements.
        times = in.readArrayList(Integer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList<Integer> getTimes() {
        return times;
    }

    public String getType() {
        return type;
    }

    public void setTimes(ArrayList<Integer> times) {
        this.times = times;
    }

    public void setType(String type) {
        this.type = type;
    }

    public static final Creator<TimeTable> CREATOR = new Creator<TimeTable>() {
        @Override
        public TimeTable createFromParcel(Parcel in) {
            return new TimeTable(in);
        }

        @Override
        public TimeTable[] newArray(int size) {
            return new TimeTable[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeList(times);
    }
}
