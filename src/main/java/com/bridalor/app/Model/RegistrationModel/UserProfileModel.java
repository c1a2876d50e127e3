/*
 * Holds one user's profile: email and name objects, gender, photo, display name, contact number,
 * username and a local-user flag. It copies all of them through a Parcel. Each constructor fills a
 * different subset and leaves the rest null or false. displayName is set only by its setter or a
 * Parcel. The Parcel constructor and writeToParcel share one fixed field order, so a new field
 * must go in the same place in both.
 */
package com.bridalor.app.Model.RegistrationModel;

import android.os.Parcel;
import android.os.Parcelable;

public class UserProfileModel implements Parcelable {

    private Email email;
    private Name name;
    private String gender;
    private String photo;
    private String displayName;
    private String usrContactNo;
    private String username;
    private boolean isLocalUser;

    public UserProfileModel() {
    }

    /**
     * Fills every field except displayName; note usrContactNo comes before gender in this
     * parameter list.
     */
    public UserProfileModel(Email email, Name name, String usrContactNo, String gender, String photo, String username, boolean isLocalUser){
        this.email = email;
        this.name = name;
        this.gender = gender;
        this.photo = photo;
        this.usrContactNo = usrContactNo;
        this.username = username;
        this.isLocalUser = isLocalUser;
    }

    /**
     * Same as the constructor above except photo, which stays null.
     */
    public UserProfileModel(Email email, Name name, String usrContactNo, String gender, String username, boolean isLocalUser){
        this.email = email;
        this.name = name;
        this.gender = gender;
        this.usrContactNo = usrContactNo;
        this.username = username;
        this.isLocalUser = isLocalUser;
    }

    /**
     * Leaves photo, displayName and usrContactNo null; gender is the first parameter here, unlike
     * the other constructors.
     */
    public UserProfileModel(String gender, Name name, Email email, String username, boolean isLocalUser) {
        this.gender = gender;
        this.name = name;
        this.email = email;
        this.username = username;
        this.isLocalUser = isLocalUser;
    }

    /**
     * Only the email is set; every other field stays null and the flag false.
     */
    public UserProfileModel(Email email) {
        this.email = email;
    }

    protected UserProfileModel(Parcel in) {
        // Email and Name are nested Parcelables read with their own class loaders; a null written
        // by writeParcelable reads back as null.
        email = in.readParcelable(Email.class.getClassLoader());
        name = in.readParcelable(Name.class.getClassLoader());
        gender = in.readString();
        photo = in.readString();
        displayName = in.readString();
        usrContactNo = in.readString();
        username = in.readString();
        // writeToParcel writes only 1 or 0, and any non-zero byte reads as true.
        isLocalUser = in.readByte() != 0;
    }

    public static final Creator<UserProfileModel> CREATOR = new Creator<UserProfileModel>() {
        @Override
        public UserProfileModel createFromParcel(Parcel in) {
            return new UserProfileModel(in);
        }

        @Override
        public UserProfileModel[] newArray(int size) {
            return new UserProfileModel[size];
        }
    };

    public String getDisplayName() {
        return displayName;
    }

    public Email getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    public Name getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public String getUsername() {
        return username;
    }

    public String getUsrContactNo() {
        return usrContactNo;
    }

    public boolean isLocalUser() {
        return isLocalUser;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEmail(Email email) {
        this.email = email;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setLocalUser(boolean localUser) {
        isLocalUser = localUser;
    }

    public void setName(Name name) {
        this.name = name;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUsrContactNo(String usrContactNo) {
        this.usrContactNo = usrContactNo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable needs Email and Name to be Parcelable; each is stored with its class
        // name so the loaders above can rebuild it.
        dest.writeParcelable(email, flags);
        dest.writeParcelable(name, flags);
        dest.writeString(gender);
        dest.writeString(photo);
        dest.writeString(displayName);
        dest.writeString(usrContactNo);
        dest.writeString(username);
        dest.writeByte((byte) (isLocalUser ? 1 : 0));
    }
}
