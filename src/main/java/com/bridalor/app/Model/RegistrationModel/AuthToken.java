/*
 * Carries two token strings, a token-type string and a new-user flag, and moves them through a
 * Parcel. Its only constructor reads from a Parcel, and CREATOR calls it. writeToParcel and that
 * constructor must list the fields in the same order, or every value after a mismatch is read into
 * the wrong field.
 */
package com.bridalor.app.Model.RegistrationModel;

import android.os.Parcel;
import android.os.Parcelable;

public class AuthToken implements Parcelable {
    /**
     * accessToken and access_token are separate fields with their own getters and setters, and
     * each is parceled on its own.
     */
    String accessToken, access_token, token_type;
    boolean isNewUser;

    protected AuthToken(Parcel in) {
        accessToken = in.readString();
        access_token = in.readString();
        token_type = in.readString();
        // The flag travels as one byte; writeToParcel writes 1 or 0, and any non-zero byte reads
        // back as true.
        isNewUser = in.readByte() != 0;
    }

    public static final Creator<AuthToken> CREATOR = new Creator<AuthToken>() {
        @Override
        public AuthToken createFromParcel(Parcel in) {
            return new AuthToken(in);
        }

        @Override
        public AuthToken[] newArray(int size) {
            return new AuthToken[size];
        }
    };

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getToken_type() {
        return token_type;
    }

    public boolean isNewUser() {
        return isNewUser;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setIsNewUser(boolean isNewUser) {
        this.isNewUser = isNewUser;
    }

    public void setToken_type(String token_type) {
        this.token_type = token_type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads: accessToken, access_token, token_type, then
        // the flag byte.
        dest.writeString(accessToken);
        dest.writeString(access_token);
        dest.writeString(token_type);
        dest.writeByte((byte) (isNewUser ? 1 : 0));
    }
}
