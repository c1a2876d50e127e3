/*
 * Reads and writes the app's persisted settings through four private SharedPreferences files:
 * "config" holds run flags, ids, the skipped version and login status; "appConfigData" holds
 * endpoints, service credentials and app version data; "userProfile" holds the signed-in user's
 * fields; and "authorize" holds tokens. Every method opens its file by name from the given
 * Context, so callers share values through those files and not through fields of this object.
 * Writers use apply(), which updates the in-memory values at once and writes to disk in the
 * background, so a read right after a save already sees the new value. getConfigData stores
 * bundled defaults for missing entries, and saveConfigData reads through it before writing.
 */
package com.bridalor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.bridalor.app.Model.AndroidModel;
import com.bridalor.app.Model.RegistrationModel.Email;
import com.bridalor.app.Model.RegistrationModel.Name;
import com.bridalor.app.Model.RegistrationModel.UserProfileModel;
import com.bridalor.app.Model.BridalorConfigData;

/**
 * Reached through getInstance; apart from the enabled flag the object keeps no data, since every
 * value lives in the preference files.
 */
public class AppPreferences {
    /**
     * Created on the first getInstance call and reused for the rest of the process.
     */
    private static AppPreferences instance = null;
    boolean enabled = true;

    /**
     * Being protected rather than private, it can still be called from subclasses and from classes
     * in the same package.
     */
    protected AppPreferences() {
        // Exists only to defeat instantiation.
    }

    /**
     * Creates the instance on first call; each later call returns that same object.
     */
    public static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    /**
     * Only getConfigData calls this, to store the bundled default when no config endpoint has been
     * saved. It writes just this one key and leaves the other appConfigData entries as they are.
     */
    private void saveConfigEndpoint(Context mContext, String endpoint) {
        String appConfigDataSelector = "appConfigData";
        String appConfigDataConfigEndpoint = "appConfigDataConfigEndpoint";
        SharedPreferences appConfigData = mContext.getSharedPreferences(appConfigDataSelector, Context.MODE_PRIVATE);
        SharedPreferences.Editor appConfigDataEditor = appConfigData.edit();
        appConfigDataEditor.putString(appConfigDataConfigEndpoint, endpoint);
        appConfigDataEditor.apply();
    }

    /**
     * Stored as an int in "config"; getSkippedVersion reads -1 until this has been called once.
     */
    public void saveSkippedVersion(Context mContext, int versionCode) {
        String configSelector = "config";
        String appSkippedVersion = "appSkippedVersion";
        SharedPreferences configData = mContext.getSharedPreferences(configSelector, Context.MODE_PRIVATE);
        SharedPreferences.Editor configDataEditor = configData.edit();
        configDataEditor.putInt(appSkippedVersion, versionCode);
        configDataEditor.apply();
    }

    /**
     * Writes eight keys through one editor, so a single apply() publishes them together. val must
     * carry a non-null Name and Email, because their getters are dereferenced before any value is
     * put. A null string value removes that key, as SharedPreferences.Editor.putString does with
     * null.
     */
    public void saveUserProfile(Context mContext, UserProfileModel val) {
        String userProfileSelector = "userProfile";
        String userProfileFirstName = "userFirstName";
        String userProfileLastName = "userLastName";
        String userProfileEmail = "userEmail";
        String userProfileContactNo = "userContact";
        String userProfileGender = "userGender";
        String userProfilePhoto = "userPhoto";
        String userProfileUsername = "username";
        String userProfileIsLocalUser = "isLocalUser";

        SharedPreferences userProfile = mContext.getSharedPreferences(userProfileSelector, Context.MODE_PRIVATE);
        SharedPreferences.Editor userProfileEditor = userProfile.edit();
        userProfileEditor.putString(userProfileFirstName, val.getName().getGivenName());
        userProfileEditor.putString(userProfileLastName, val.getName().getFamilyName());
        userProfileEditor.putString(userProfileEmail, val.getEmail().getEmail());
        userProfileEditor.putString(userProfileContactNo, val.getUsrContactNo());
        userProfileEditor.putString(userProfileGender, val.getGender());
        userProfileEditor.putString(userProfilePhoto, val.getPhoto());
        userProfileEditor.putString(userProfileUsername, val.getUsername());
        userProfileEditor.putBoolean(userProfileIsLocalUser, val.isLocalUser());

        userProfileEditor.apply();
    }

    /**
     * Stored in "config"; getInstallationId returns null until this has run.
     */
    public void saveInstallationId(Context mContext, String val) {
        String configSelector = "config";
        String installationId = "installationId";
        SharedPreferences configData = mContext.getSharedPreferences(configSelector, Context.MODE_PRIVATE);
        SharedPreferences.Editor configDataEditor = configData.edit();
        configDataEditor.putString(installationId, val);
        configDataEditor.apply();
    }

    /**
     * Both values go into "authorize" in one apply(), under the key names that
     * getFacebookAuthBundle also uses as its bundle keys; clearAuthorization removes them.
     */
    public void saveFacebookAuth(Context mContext, String authUserFacebookId, String authUserFacebookToken) {
        String authorizeSelector = "authorize";
        String authUserFbId = "authUserFacebookId";
        String authUserFbToken = "authUserFacebookToken";
        SharedPreferences authorize = mContext.getSharedPreferences(authorizeSelector, Context.MODE_PRIVATE);
        SharedPreferences.Editor authorizeEditor = authorize.edit();
        authorizeEditor.putString(authUserFbId, authUserFacebookId);
        authorizeEditor.putString(authUserFbToken, authUserFacebookToken);
        authorizeEditor.apply();
    }

    /**
     * The "showintro" key is written inline here and in shouldShowIntro, which reads true when
     * nothing was saved.
     */
    public void saveShowIntro(Context mContext, boolean showIntro) {
        String configSelector = "config";
        SharedPreferences configData = mContext.getSharedPreferences(configSelector, Context.MODE_PRIVATE);
        SharedPreferences.Editor configDataEditor = configData.edit();
        configDataEditor.putBoolean("showintro", showIntro);
        configDataEditor.apply();
    }

    /**
     * Reads true until setFirstRunDone stores false under the same key; nothing in this class sets
     * it back to true.
     */
    public boolean isFirstRun(Context mContext) {
        String configSelector = "config";
        String appFirstRun = "firstRun";
        SharedPreferences configData = mContext.getSharedPreferences(configSelector, Context.MODE_PRIVATE);
        return configData.getBoolean(appFirstRun, true);
    }

    /**
     * Returns whether any of six connection values differ from the stored ones: API endpoint, app
     * id, app secret, Facebook app id, HERE code and HERE id. The config endpoint and the four
     * version fields are saved but never affect the result. For example, a stored API endpoint A
     * replaced by B gives true even when all other values match.
     */
    public boolean saveConfigData(Context mContext, BridalorConfigData val) {

        // Must be read before the editor is applied, or the comparison below would see the new
        // values. Because getConfigData fills missing entries with bundled defaults and stores
        // them, a first save compares against those defaults rather than against null.
        BridalorConfigData prevConfigData = getConfigData(mContext);

        boolean showUserMessage = false;

        String appConfigDataSelector = "appConfigData";
        String appConfigDataApiEndpoint = "appConfigDataApiEndpoint";
        String appConfigDataConfigEndpoint = "appConfigDataConfigEndpoint";
        String appConfigDataHereAppId = "appConfigDataHereAppId";
        String appConfigDataHereAppSecret = "appConfigDataHereAppSecret";
        String appConfigDataFbAppId = "appConfigDataFbAppId";
        String appConfigDataBridalorAppId = "appConfigDataBridalorAppId";
        String appConfigDataBridalorAppSecret = "appConfigDataBridalorAppSecret";
        String appConfigDataBridalorAppLatestVersion = "appConfigDataBridalorAppLatestVersion";
        String appConfigDataBridalorAppForceUpdateVersion = "appConfigDataBridalorAppForceUpdateVersion";
        String appConfigDataBridalorAppForceUpdateDate = "appConfigDataBridalorAppForceUpdateDate";
        String appConfigDataBridalorAppLatestVersionName = "appConfigDataBridalorAppLatestVersionName";

        SharedPreferences appConfigData = mContext.getSharedPreferences(appConfigDataSelector, Context.MODE_PRIVATE);
        SharedPreferences.Editor appConfigDataEditor = appConfigData.edit();
        appConfigDataEditor.putString(appConfigDataApiEndpoint, val.getApiEndPoint());
        // without a config endpoint the api endpoint is stored in its place
        if (val.getConfigEndPoint() == null) {
            appConfigDataEditor.putString(appConfigDataConfigEndpoint, val.getApiEndPoint());
        } else {
            appConfigDataEditor.putString(appConfigDataConfigEndpoint, val.getConfigEndPoint());
        }
        appConfigDataEditor.putString(appConfigDataHereAppId, val.getHereAppId());
        appConfigDataEditor.putString(appConfigDataHereAppSecret, val.getHereAppCode());
        appConfigDataEditor.putString(appConfigDataFbAppId, val.getFbAppId());
        appConfigDataEditor.putString(appConfigDataBridalorAppId, val.getBridalorAppId());
        appConfigDataEditor.putString(appConfigDataBridalorAppSecret, val.getBridalorAppSecret());
        // val.getAndroid() is dereferenced for each of the four version fields, so it must be
        // non-null.
        appConfigDataEditor.putInt(appConfigDataBridalorAppLatestVersion, val.getAndroid().getLatestVersion());
        appConfigDataEditor.putInt(appConfigDataBridalorAppForceUpdateVersion, val.getAndroid().getForceUpdateVersion());
        appConfigDataEditor.putString(appConfigDataBridalorAppForceUpdateDate, val.getAndroid().getForceUpdateDate());
        appConfigDataEditor.putString(appConfigDataBridalorAppLatestVersionName, val.getAndroid().getVersionName());

        // All eleven keys written above are published together by this one apply().
        appConfigDataEditor.apply();

        // equals is called on each new value, so all six must be non-null; the old values come
        // from getConfigData, which has already replaced any missing one with its bundled default.
        showUserMessage = !val.getApiEndPoint().equals(prevConfigData.getApiEndPoint()) ||
                !val.getBridalorAppId().equals(prevConfigData.getBridalorAppId()) ||
                !val.getBridalorAppSecret().equals(prevConfigData.getBridalorAppSecret()) ||
                !val.getFbAppId().equals(prevConfigData.getFbAppId()) ||
                !val.getHereAppCode().equals(prevConfigData.getHereAppCode()) ||
                !val.getHereAppId().equals(prevConfigData.getHereAppId());
        return showUserMessage;
    }

    /**
     * Marks the first run as finished; isFirstRun reads false from then on.
     */
    public void setFirstRunDone(Context mContext) {
        String configSelector = "config";
        String appFirstRun = "firstRun";
        SharedPreferences configData = mContext.getSharedPreferences(configSelector, Context.MODE_PRIVATE);
        SharedPreferences.Editor configDataEditor = configData.edit();
        configDataEditor.putBoolean(appFirstRun, false);
        configDataEditor.apply();
    }

    /**
     * Stored in "config"; getDeviceId returns null until this has run.
     */
    public void saveDeviceId(Context mContext, String val) {
        String configSelector = "config";
        String deviceId = "deviceId";
        SharedPreferences configData = mContext.getSharedPreferences(configSelector, Context.MODE_PRIVATE);
        SharedPreferences.Editor configDataEditor = configData.edit();
        configDataEditor.putString(deviceId, val);
        configDataEditor.apply();
    }

    /**
     * Both HERE values are written in one apply(); getConfigData calls this with its bundled pair
     * when either stored value is missing.
     */
    public void saveHereCredentials(Context mContext, String hereAppId, String hereAppCode) {
        String appConfigDataSelector = "appConfigData";
        String appConfigDataHereAppId = "appConfigDataHereAppId";
        String appConfigDataHereAppSecret = "appConfigDataHereAppSecret";
        SharedPreferences appConfigData = mContext.getSharedPreferences(appConfigDataSelector, Context.MODE_PRIVATE);
        SharedPreferences.Editor appConfigDataEditor = appConfigData.edit();
        appConfigDataEditor.putString(appConfigDataHereAppId, hereAppId);
        appConfigDataEditor.putString(appConfigDataHereAppSecret, hereAppCode);
        appConfigDataEditor.apply();
    }

    /**
     * Null when no installation id has been saved.
     */
    public String getInstallationId(Context mContext) {
        String configSelector = "config";
        String installationId = "installationId";
        SharedPreferences configData = mContext.getSharedPreferences(configSelector, Context.MODE_PRIVATE);
        return configData.getString(installationId, null);
    }

    /**
     * Kept in "authorize", so clearAuthorization removes it along with the Facebook values.
     */
    public void saveAppToken(Context mContext, String val) {
        String authorizeSelector = "authorize";
        String authUserAppToken = "authUserAppToken";
        SharedPreferences authorize = mContext.getSharedPreferences(authorizeSelector, Context.MODE_PRIVATE);
        SharedPreferences.Editor authorizeEditor = authorize.edit();
        authorizeEditor.putString(authUserAppToken, val);
        authorizeEditor.apply();
    }

    /**
     * Null until saveDeviceId has stored a value.
     */
    public String getDeviceId(Context mContext) {
        String configSelector = "config";
        String deviceId = "deviceId";
        SharedPreferences configData = mContext.getSharedPreferences(configSelector, Context.MODE_PRIVATE);
        return configData.getString(deviceId, null);
    }

    /**
     * Also kept in "authorize"; the clear() in clearAuthorization empties that whole file, so this
     * token is removed too even though its key is not named there.
     */
    public void saveClientAppToken(Context mContext, String val) {
        String authorizeSelector = "authorize";
        String authClientAppToken = "authClientAppToken";
        SharedPreferences authorize = mContext.getSharedPreferences(authorizeSelector, Context.MODE_PRIVATE);
        SharedPreferences.Editor authorizeEditor = authorize.edit();
        authorizeEditor.putString(authClientAppToken, val);
        authorizeEditor.apply();
    }

    /**
     * Returns a new model with its own Email and Name objects even when nothing was saved; absent
     * strings come back as null and the local-user flag as false. After clearUserProfile the
     * result has exactly that empty shape, so callers must test the fields rather than the model
     * for null.
     */
    public UserProfileModel getUserProfile(Context mContext) {

        String userProfileSelector = "userProfile";
        String userProfileFirstName = "userFirstName";
        String userProfileLastName = "userLastName";
        String userProfileEmail = "userEmail";
        String userProfileContactNo = "userContact";
        String userProfileGender = "userGender";
        String userProfilePhoto = "userPhoto";
        String userProfileUsername = "username";
        String userProfileIsLocalUser = "isLocalUser";

        SharedPreferences userProfile = mContext.getSharedPreferences(userProfileSelector, Context.MODE_PRIVATE);
        UserProfileModel userProfileModel = new UserProfileModel();
        Email email = new Email();
        email.setEmail(userProfile.getString(userProfileEmail, null));
        userProfileModel.setEmail(email);
        Name name = new Name();
        name.setFamilyName(userProfile.getString(userProfileLastName, null));
        name.setGivenName(userProfile.getString(userProfileFirstName, null));
        userProfileModel.setName(name);
        userProfileModel.setUsrContactNo(userProfile.getString(userProfileContactNo, null));
        userProfileModel.setGender(userProfile.getString(userProfileGender, null));
        userProfileModel.setPhoto(userProfile.getString(userProfilePhoto, null));
        userProfileModel.setUsername(userProfile.getString(userProfileUsername, null));
        userProfileModel.setLocalUser(userProfile.getBoolean(userProfileIsLocalUser, false));
        return userProfileModel;
    }

    /**
     * Stored as a string in "config"; getLoginStatus returns the empty string while nothing has
     * been saved.
     */
    public void saveLoginStatus(Context mContext, String loginStatus) {
        String configSelector = "config";
        String appLoginStatus = "loginStatus";
        SharedPreferences configData = mContext.getSharedPreferences(configSelector, Context.MODE_PRIVATE);
        SharedPreferences.Editor configDataEditor = configData.edit();
        configDataEditor.putString(appLoginStatus, loginStatus);
        configDataEditor.apply();
    }

    /**
     * A null put removes a string key, so each string field reads back as null afterwards; the
     * local-user flag is kept as an explicit false instead of being removed.
     */
    public void clearUserProfile(Context mContext) {
        String userProfileSelector = "userProfile";
        String userProfileUsername = "username";
        String userProfileFirstName = "userFirstName";
        String userProfileLastName = "userLastName";
        String userProfileEmail = "userEmail";
        String userProfileContactNo = "userContact";
        String userProfileGender = "userGender";
        String userProfilePhoto = "userPhoto";
        String userProfileIsLocalUser = "isLocalUser";

        SharedPreferences userProfile = mContext.getSharedPreferences(userProfileSelector, Context.MODE_PRIVATE);
        SharedPreferences.Editor userProfileEditor = userProfile.edit();
        userProfileEditor.putString(userProfileFirstName, null);
        userProfileEditor.putString(userProfileLastName, null);
        userProfileEditor.putString(userProfileEmail, null);
        userProfileEditor.putString(userProfileContactNo, null);
        userProfileEditor.putString(userProfileGender, null);
        userProfileEditor.putString(userProfilePhoto, null);
        userProfileEditor.putString(userProfileUsername, null);
        userProfileEditor.putBoolean(userProfileIsLocalUser, false);
        userProfileEditor.apply();
    }

    /**
     * Overwrites only the app id key; getConfigData uses this to store the bundled default.
     */
    public void saveBridalorAppId(Context mContext, String val) {
        String appConfigDataSelector = "appConfigData";
        String appConfigDataBridalorAppId = "appConfigDataBridalorAppId";
        SharedPreferences appConfigData = mContext.getSharedPreferences(appConfigDataSelector, Context.MODE_PRIVATE);
        SharedPreferences.Editor appConfigDataEditor = appConfigData.edit();
        appConfigDataEditor.putString(appConfigDataBridalorAppId, val);
        appConfigDataEditor.apply();
    }

    /**
     * Null when no token is stored, which includes any time after clearAuthorization.
     */
    public String getAppToken(Context mContext) {
        String authorizeSelector = "authorize";
        String authUserAppToken = "authUserAppToken";
        SharedPreferences authorize = mContext.getSharedPreferences(authorizeSelector, Context.MODE_PRIVATE);
        return authorize.getString(authUserAppToken, null);
    }

    /**
     * Overwrites only the app secret key; getConfigData uses this to store the bundled default.
     */
    public void saveBridalorAppSecret(Context mContext, String val) {
        String appConfigDataSelector = "appConfigData";
        String appConfigDataBridalorAppSecret = "appConfigDataBridalorAppSecret";
        SharedPreferences appConfigData = mContext.getSharedPreferences(appConfigDataSelector, Context.MODE_PRIVATE);
        SharedPreferences.Editor appConfigDataEditor = appConfigData.edit();
        appConfigDataEditor.putString(appConfigDataBridalorAppSecret, val);
        appConfigDataEditor.apply();
    }

    /**
     * Null when never saved, and after clearAuthorization, whose clear() empties the whole
     * "authorize" file.
     */
    public String getClientAppToken(Context mContext) {
        String authorizeSelector = "authorize";
        String authClientAppToken = "authClientAppToken";
        SharedPreferences authorize = mContext.getSharedPreferences(authorizeSelector, Context.MODE_PRIVATE);
        return authorize.getString(authClientAppToken, null);
    }

    /**
     * Overwrites only the Facebook app id key; getConfigData uses this when that key is missing.
     */
    public void saveFbAppId(Context mContext, String val) {
        String appConfigDataSelector = "appConfigData";
        String appConfigDataFbAppId = "appConfigDataFbAppId";
        SharedPreferences appConfigData = mContext.getSharedPreferences(appConfigDataSelector, Context.MODE_PRIVATE);
        SharedPreferences.Editor appConfigDataEditor = appConfigData.edit();
        appConfigDataEditor.putString(appConfigDataFbAppId, val);
        appConfigDataEditor.apply();
    }

    /**
     * The bundle reuses the preference key names as its keys and puts a value under both even when
     * it was never saved or was cleared, so both keys are present and may map to null.
     */
    public Bundle getFacebookAuthBundle(Context mContext) {

        String authorizeSelector = "authorize";
        String authUserFbId = "authUserFacebookId";
        String authUserFbToken = "authUserFacebookToken";
        SharedPreferences authorize = mContext.getSharedPreferences(authorizeSelector, Context.MODE_PRIVATE);
        Bundle authorizeBundle = new Bundle();
        authorizeBundle.putString(authUserFbId, authorize.getString(authUserFbId, null));
        authorizeBundle.putString(authUserFbToken, authorize.getString(authUserFbToken, null));
        return authorizeBundle;
    }

    /**
     * Writes only the API endpoint; the config endpoint is a separate key, written by
     * saveConfigEndpoint or saveConfigData.
     */
    public void saveApiEndpoint(Context mContext, String val) {
        String appConfigDataSelector = "appConfigData";
        String appConfigDataApiEndpoint = "appConfigDataApiEndpoint";
        SharedPreferences appConfigData = mContext.getSharedPreferences(appConfigDataSelector, Context.MODE_PRIVATE);
        SharedPreferences.Editor appConfigDataEditor = appConfigData.edit();
        appConfigDataEditor.putString(appConfigDataApiEndpoint, val);
        appConfigDataEditor.apply();
    }

    /**
     * When the editor commits, clear() is applied before the puts whatever order they were called
     * in, so the whole "authorize" file is emptied, client app token included; the null puts
     * remove the same keys anyway.
     */
    public void clearAuthorization(Context mContext) {
        String authorizeSelector = "authorize";
        String authUserAppToken = "authUserAppToken";
        String authUserFbId = "authUserFacebookId";
        String authUserFbToken = "authUserFacebookToken";
        SharedPreferences authorize = mContext.getSharedPreferences(authorizeSelector, Context.MODE_PRIVATE);
        SharedPreferences.Editor authorizeEditor = authorize.edit();
        authorizeEditor.putString(authUserAppToken, null);
        authorizeEditor.putString(authUserFbId, null);
        authorizeEditor.putString(authUserFbToken, null);
        authorizeEditor.clear();
        authorizeEditor.apply();
    }

    /**
     * Returns the empty string, not null, when no status was saved.
     */
    public String getLoginStatus(Context mContext) {
        String configSelector = "config";
        String appLoginStatus = "loginStatus";
        SharedPreferences configData = mContext.getSharedPreferences(configSelector, Context.MODE_PRIVATE);
        return configData.getString(appLoginStatus, "");
    }

    /**
     * Builds a config from "appConfigData"; each of seven connection values still missing is then
     * replaced by its bundled string resource, which is also stored so later calls find it.
     * Version numbers default to 0 and the force-update date and version name to null, and none of
     * these four get defaults. On a fresh install the first call therefore writes seven keys and
     * returns only non-null connection values.
     */
    public BridalorConfigData getConfigData(Context mContext) {
        String appConfigDataSelector = "appConfigData";
        String appConfigDataApiEndpoint = "appConfigDataApiEndpoint";
        String appConfigDataConfigEndpoint = "appConfigDataConfigEndpoint";
        String appConfigDataHereAppId = "appConfigDataHereAppId";
        String appConfigDataHereAppSecret = "appConfigDataHereAppSecret";
        String appConfigDataFbAppId = "appConfigDataFbAppId";
        String appConfigDataBridalorAppId = "appConfigDataBridalorAppId";
        String appConfigDataBridalorAppSecret = "appConfigDataBridalorAppSecret";
        String appConfigDataBridalorAppLatestVersion = "appConfigDataBridalorAppLatestVersion";
        String appConfigDataBridalorAppForceUpdateVersion = "appConfigDataBridalorAppForceUpdateVersion";
        String appConfigDataBridalorAppForceUpdateDate = "appConfigDataBridalorAppForceUpdateDate";
        String appConfigDataBridalorAppLatestVersionName = "appConfigDataBridalorAppLatestVersionName";

        SharedPreferences appConfigData = mContext.getSharedPreferences(appConfigDataSelector, Context.MODE_PRIVATE);
        BridalorConfigData bridalorConfigData = new BridalorConfigData();
        bridalorConfigData.setConfigEndPoint(appConfigData.getString(appConfigDataConfigEndpoint, null));
        bridalorConfigData.setApiEndPoint(appConfigData.getString(appConfigDataApiEndpoint, null));
        bridalorConfigData.setHereAppId(appConfigData.getString(appConfigDataHereAppId, null));
        bridalorConfigData.setHereAppCode(appConfigData.getString(appConfigDataHereAppSecret, null));
        bridalorConfigData.setFbAppId(appConfigData.getString(appConfigDataFbAppId, null));
        bridalorConfigData.setBridalorAppId(appConfigData.getString(appConfigDataBridalorAppId, null));
        bridalorConfigData.setBridalorAppSecret(appConfigData.getString(appConfigDataBridalorAppSecret, null));

        int bridalorAppVersion = appConfigData.getInt(appConfigDataBridalorAppLatestVersion, 0);
        int bridalorAppForceUpdateVersion = appConfigData.getInt(appConfigDataBridalorAppForceUpdateVersion, 0);
        String bridalorAppForceUpdateDate = appConfigData.getString(appConfigDataBridalorAppForceUpdateDate, null);
        String bridalorAppLatestVersionName = appConfigData.getString(appConfigDataBridalorAppLatestVersionName, null);
        // Rebuilt from the stored values on every call, so it reflects the last saveConfigData.
        AndroidModel android = new AndroidModel(bridalorAppVersion, bridalorAppForceUpdateVersion, bridalorAppForceUpdateDate, bridalorAppLatestVersionName);
        bridalorConfigData.setAndroid(android);

        // fall back to the bundled defaults for any missing value and store them
        if (bridalorConfigData.getConfigEndPoint() == null) {
            saveConfigEndpoint(mContext, mContext.getString(R.string.config_endpoint));
            bridalorConfigData.setConfigEndPoint(mContext.getString(R.string.config_endpoint));
        }
        if (bridalorConfigData.getApiEndPoint() == null) {
            saveApiEndpoint(mContext, mContext.getString(R.string.api_endpoint));
            bridalorConfigData.setApiEndPoint(mContext.getString(R.string.api_endpoint));
        }
        // The HERE pair is replaced as a unit: if either half is missing, both stored values
        // become the bundled ones, so a saved id never ends up paired with a default code.
        if (bridalorConfigData.getHereAppId() == null || bridalorConfigData.getHereAppCode() == null) {
            saveHereCredentials(mContext, mContext.getString(R.string.map_here_app_id), mContext.getString(R.string.map_here_app_code));
            bridalorConfigData.setHereAppId(mContext.getString(R.string.map_here_app_id));
            bridalorConfigData.setHereAppCode(mContext.getString(R.string.map_here_app_code));
        }
        if (bridalorConfigData.getFbAppId() == null) {
            saveFbAppId(mContext, mContext.getString(R.string.facebook_app_id));
            bridalorConfigData.setFbAppId(mContext.getString(R.string.facebook_app_id));
        }
        if (bridalorConfigData.getBridalorAppId() == null) {
            saveBridalorAppId(mContext, mContext.getString(R.string.bridalor_app_id));
            bridalorConfigData.setBridalorAppId(mContext.getString(R.string.bridalor_app_id));
        }
        if (bridalorConfigData.getBridalorAppSecret() == null) {
            saveBridalorAppSecret(mContext, mContext.getString(R.string.bridalor_app_secret));
            bridalorConfigData.setBridalorAppSecret(mContext.getString(R.string.bridalor_app_secret));
        }

        return bridalorConfigData;
    }

    /**
     * -1 means no version has been skipped yet.
     */
    public int getSkippedVersion(Context mContext) {
        String configSelector = "config";
        String appSkippedVersion = "appSkippedVersion";
        SharedPreferences configData = mContext.getSharedPreferences(configSelector, Context.MODE_PRIVATE);
        return configData.getInt(appSkippedVersion, -1);
    }

    /**
     * True unless saveShowIntro has stored false.
     */
    public boolean shouldShowIntro(Context mContext) {
        String configSelector = "config";
        String showIntro = "showintro";
        SharedPreferences configData = mContext.getSharedPreferences(configSelector, Context.MODE_PRIVATE);
        return configData.getBoolean(showIntro, true);
    }
}
