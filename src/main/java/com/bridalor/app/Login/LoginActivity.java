/*
 * Entry screen that routes on the stored login status: the string "1" sends the user on to the
 * main activity, and anything else shows LoginFragment in the container. The Facebook SDK is
 * initialized and an analytics instance is created before either path runs, and fragments fetch
 * that instance through getFirebaseAnalytics.
 */
package com.bridalor.app.Login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bridalor.app.AppPreferences;
import com.bridalor.app.R;

public class LoginActivity extends AppCompatActivity {
    FrameLayout container;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;

    private FirebaseAnalytics firebaseAnalytics;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        FacebookSdk.sdkInitialize(getBaseContext());
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        container = (FrameLayout) findViewById(R.id.container);
        fragmentManager = getSupportFragmentManager();
        String loginStatus = AppPreferences.getInstance().getLoginStatus(getApplicationContext());
        // LoginFragment.restartApp stores "1" after a successful login, so the relaunch lands here
        // and takes this branch.
        if (loginStatus.equals("1")){
            openMainActivity();
        }else {
            showLoginFragment();
        }
    }

    private boolean showLoginFragment(){
        LoginFragment loginFragment = new LoginFragment();
        fragmentTransaction= fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container,loginFragment).commit();
        return true;
    }

    private boolean openMainActivity(){
        // Resolved by action string; the new-task and clear-task flags start a fresh task and
        // remove this activity from it, so back does not return to login.
        Intent mainActivity = new Intent("android.intent.action.MainActivity");
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainActivity);
        return true;
    }

    public FirebaseAnalytics getFirebaseAnalytics(){
        return  firebaseAnalytics;
    }
}
