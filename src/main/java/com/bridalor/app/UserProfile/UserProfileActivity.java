/*
 * Hosts the profile screens in one container. On a fresh start it places a ViewProfileFragment
 * there. It holds a FirebaseAnalytics instance that its fragments can fetch through
 * getFirebaseAnalytics. Back presses pop a fragment back-stack entry when one exists and otherwise
 * fall back to the default handling.
 */
package com.bridalor.app.UserProfile;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.bridalor.app.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class UserProfileActivity extends AppCompatActivity {
    FrameLayout containerView;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;

    FirebaseAnalytics firebaseAnalytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        containerView = (FrameLayout) findViewById(R.id.container);
        fragmentManager = getSupportFragmentManager();


        // A restored activity keeps its restored fragment.
        if (savedInstanceState == null)
            showFragment();

        // getFirebaseAnalytics returns null until this line has run.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);



    }

    private boolean showFragment() {
        ViewProfileFragment fragment = new ViewProfileFragment();
        fragmentTransaction = fragmentManager.beginTransaction();
        // replace swaps out whatever the container holds, and the transaction is not added to the
        // back stack.
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.container, fragment).commit();
        // Always returns true; onCreate ignores the result.
        return true;
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0)
            getFragmentManager().popBackStack();
        else {
            super.onBackPressed();
        }
    }
}
