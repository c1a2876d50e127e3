/*
 * Holds a given name and a family name that can be set and read separately, and carries them as a
 * Parcelable. Both are written as strings, the given name first and then the family name.
 */
package com.bridalor.app.Model.RegistrationModel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The name object of a user profile: given and family name.
 */
public class Name implements Parcelable {

    public static final Creator<Name> CREATOR = new Creator<Name>() {
        @Override
        public Name createFromParcel(Parcel in) {
            return new Name(in);
        }

        @Override
        public Name[] newArray(int size) {
            return new Name[size];
        }
    };

    /**
     * Either part may be null; writeString and readString keep null as null.
     */
    private String givenName;
    private String familyName;

    public Name() {
    }

    /**
     * Order must match writeToParcel: givenName, familyName.
     */
    protected Name(Parcel in) {
        givenName = in.readString();
        familyName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(givenName);
        dest.writeString(familyName);
    }
}
