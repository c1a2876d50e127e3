// Stand-in for the Facebook SDK's LoginManager, which can't be had here (a sign-in service,
// not rebuilt): nobody is signed in to Facebook, so a login reports onCancel(), unless a test
// has set an account with setTestAccount(); then the login makes a current AccessToken for
// that account and reports onSuccess(LoginResult). Results are posted to the main thread.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    /** The account a login signs in to; null when nobody is signed in to Facebook. */
    private static JSONObject testAccount;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Test-only: the Facebook account the next logins sign in to (its Graph "me" fields). A null
     * id clears it, so logins are cancelled again.
     */
    public static synchronized void setTestAccount(String id, String firstName, String lastName,
            String email, String gender) {
        if (id == null) {
            testAccount = null;
            return;
        }
        try {
            JSONObject account = new JSONObject();
            account.put("id", id);
            account.putOpt("first_name", firstName);
            account.putOpt("last_name", lastName);
            StringBuilder name = new StringBuilder();
            if (firstName != null) {
                name.append(firstName);
            }
            if (lastName != null) {
                name.append(name.length() > 0 ? " " : "").append(lastName);
            }
            if (name.length() > 0) {
                account.put("name", name.toString());
            }
            account.putOpt("email", email);
            account.putOpt("gender", gender);
            testAccount = account;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The callback that the next login reports to (replaces any earlier one). */
    public void registerCallback(CallbackManager callbackManager,
            FacebookCallback<LoginResult> callback) {
        // The CallbackManager is ignored and only the last callback is kept. In the Facebook SDK,
        // the result reaches the callback through that CallbackManager's onActivityResult.
        this.callback = callback;
    }

    /** Starts a login; its result is posted to the registered callback. */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        final JSONObject account;
        synchronized (LoginManager.class) {
            account = testAccount;
        }
        // The fragment and the permissions are not used, so no login screen opens. The SDK instead
        // starts its login activity from the fragment and asks for these permissions.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FacebookCallback<LoginResult> target = callback;
                if (account == null) {
                    if (target != null) {
                        target.onCancel();
                    }
                    return;
                }
                AccessToken token = new AccessToken(UUID.randomUUID().toString(),
                        account.optString("id"), account);
                AccessToken.setCurrentAccessToken(token);
                if (target != null) {
                    target.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
