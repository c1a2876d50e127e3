package com.bridalor.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.NavigationView;

import com.bridalor.app.LocationService.LocationService;
import com.bridalor.app.Login.LoginActivity;
import com.bridalor.app.UserProfile.UserProfileActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenOpensTest {

    @Rule
    public final TestBackend backend = new TestBackend();

    @Test
    public void mainScreenOpensWithEachDrawerDialog() {
        Application app = RuntimeEnvironment.getApplication();
        // A device always has an id; Robolectric's has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b7c1d9e3a4b60");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The activity binds the location service, as on a device
        Intent service = new Intent(app, LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
                Robolectric.buildService(LocationService.class, service).create().get().onBind(service));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        TestBackend.waitFor(() -> AppPreferences.getInstance().getClientAppToken(activity) != null);
        assertNotNull(activity.findViewById(R.id.map_frame));

        NavigationView drawer = (NavigationView) activity.findViewById(R.id.nav_view);
        int[] items = {R.id.nav_about_bridalor, R.id.nav_fav_route, R.id.nav_improve_app};
        String[] tags = {"aboutAppFragment", "newFragment", "surveyFragment"};
        for (int i = 0; i < items.length; i++) {
            drawer.getMenu().performIdentifierAction(items[i], 0);
            TestBackend.waitFor(() -> true);
            DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tags[i]);
            assertTrue(dialog.getDialog().isShowing());
            dialog.dismiss();
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loginAndProfileScreensOpen() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Activity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.btnLogin));
        assertNotNull(profile.findViewById(R.id.imgSignOut));
    }
}
