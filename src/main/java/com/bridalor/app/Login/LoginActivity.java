package com.bridalor.app.Login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.t;
import android.support.v4.app.w;
import android.support.v7.a.d;
import android.widget.FrameLayout;

import com.facebook.m;
import com.bridalor.app.AppPreferences;
import com.bridalor.app.R;

/**
 * The entry screen opens the main activity when the stored login status is "1"; otherwise it shows
 * the login form in the container.
 */
public class LoginActivity extends d {
    FrameLayout container;
    t fragmentManager;
    w fragmentTransaction;

    private com.google.firebase.a.a firebaseAnalytics;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        m.a(getBaseContext());
        // Set before showLoginFragment(), because LoginFragment reads it through
        // getFirebaseAnalytics() while building its view.
        firebaseAnalytics = com.google.firebase.a.a.a(this);

        container = (FrameLayout) findViewById(R.id.container);
        fragmentManager = e();
        String loginStatus = AppPreferences.getInstance().getLoginStatus(getApplicationContext());
        // LoginFragment.restartApp() stores "1" after saving a token.
        if (loginStatus.equals("1")){
            openMainActivity();
        }else {
            showLoginFragment();
        }
    }

    private boolean showLoginFragment(){
        LoginFragment loginFragment = new LoginFragment();
        fragmentTransaction= fragmentManager.a();
        fragmentTransaction.b(R.id.container,loginFragment).a();
        return true;
    }

    private boolean openMainActivity(){
        // Started by action name. NEW_TASK with CLEAR_TASK clears the current task, so back does
        // not return to this screen.
        Intent mainActivity = new Intent("android.intent.action.MainActivity");
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainActivity);
        return true;
    }

    public com.google.firebase.a.a getFirebaseAnalytics(){
        return  firebaseAnalytics;
    }
}
