package com.bridalor.app.UserProfile;

import android.os.Bundle;
import android.support.v4.app.t;
import android.support.v4.app.w;
import android.widget.FrameLayout;

import com.bridalor.app.R;

/**
 * onCreate calls showFragment whether or not savedInstanceState is null.
 */
public class UserProfileActivity extends android.support.v7.a.d {
    FrameLayout containerView;
    t fragmentManager;
    w fragmentTransaction;

    com.google.firebase.a.a firebaseAnalytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        containerView = (FrameLayout) findViewById(R.id.container);
        fragmentManager = e();


        showFragment();

        // getFirebaseAnalytics returns null until this assignment runs.
        firebaseAnalytics = com.google.firebase.a.a.a(this);



    }

    private boolean showFragment() {
        ViewProfileFragment fragment = new ViewProfileFragment();
        fragmentTransaction = fragmentManager.a();
        // 4097: fragment open transition
        fragmentTransaction.a(4097).b(R.id.container, fragment).a();
        // Always returns true.
        return true;
    }

    public com.google.firebase.a.a getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    @Override
    public void onBackPressed() {
        // Checks the framework getFragmentManager() back stack, not the fragmentManager field. If
        // that stack has entries, back pops one instead of the default handling.
        if (getFragmentManager().getBackStackEntryCount() > 0)
            getFragmentManager().popBackStack();
        else {
            super.onBackPressed();
        }
    }
}
