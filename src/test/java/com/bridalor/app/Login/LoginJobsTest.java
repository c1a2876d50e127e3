package com.bridalor.app.Login;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.bridalor.app.AppPreferences;
import com.bridalor.app.R;
import com.bridalor.app.TestBackend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Rule
    public final TestBackend backend = new TestBackend();

    private void type(LoginActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void emailLoginStoresTheTokenAndRelaunchesTheApp() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.edUsrName, "aisyah.rahman@example.com");
        type(activity, R.id.edPswrd, "wrong");
        View login = activity.findViewById(R.id.btnLogin);
        login.performClick();
        TestBackend.waitFor(login::isEnabled);
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.edPswrd, "kenari123");
        login.performClick();
        TestBackend.waitFor(() -> AppPreferences.getInstance().getAppToken(activity) != null);
        assertEquals("1", AppPreferences.getInstance().getLoginStatus(activity));
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(relaunch);
        assertEquals("aisyah.rahman@example.com", relaunch.getStringExtra("email"));
        assertTrue(relaunch.hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}
