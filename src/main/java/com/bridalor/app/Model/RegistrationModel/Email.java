/*
 * Wraps one email string as a Parcelable object of a profile, with a getter and a setter; the
 * parcel holds just that string.
 */
package com.bridalor.app.Model.RegistrationModel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The email object of a user profile.
 */
public class Email implements Parcelable {

    public static final Creator<Email> CREATOR = new Creator<Email>() {
        @Override
        public Email createFromParcel(Parcel in) {
            return new Email(in);
        }

        @Override
        public Email[] newArray(int size) {
            return new Email[size];
        }
    };

    private String email;

    public Email() {
    }

    protected Email(Parcel in) {
        // A null email is written by writeString and read back as null.
        email = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
    }
}
