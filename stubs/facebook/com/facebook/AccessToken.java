// Stand-in for the Facebook SDK's AccessToken, which can't be had here: a token for one
// signed-in account. The stand-in token also carries that account's profile, which the "me"
// Graph request returns. LoginManager makes one on a login and clears it on logOut().
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final JSONObject profile;

    /** @param profile the account's Graph fields (id, first_name, last_name, name, email, gender) */
    public AccessToken(String token, String userId, JSONObject profile) {
        this.token = token;
        this.userId = userId;
        this.profile = profile;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Only sets the static field, whereas the SDK's version also caches the token and tells its
     * trackers about the change.
     */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    JSONObject getProfile() {
        return profile;
    }
}
