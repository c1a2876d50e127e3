/*
 * Exercises LoginActivity's email login, sign-up, password reset and Facebook login against
 * BackendServer, which the TestBackend rule starts fresh for each test. Each test types into the
 * form and clicks, then lets the main looper run through TestBackend.waitFor until the reply is
 * handled. It then checks AppPreferences, toasts, started intents or the server's own records. The
 * Facebook test sets a LoginManager account, which tearDown clears afterwards.
 */
package com.bridalor.app.Login;

import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bridalor.app.AppPreferences;
import com.bridalor.app.R;
import com.bridalor.app.TestBackend;
import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs of the login screens against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Rule
    public final TestBackend backend = new TestBackend();

    private LoginActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The account is set through a static call, so it outlives the test; clearing it makes
        // later tests start with nobody signed in.
        LoginManager.setTestAccount(null, null, null, null, null);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void open(int id) {
        activity.findViewById(id).performClick();
        // A condition that is already true still makes waitFor idle the looper once, which commits
        // the form switch the click posted before the next view lookup.
        TestBackend.waitFor(() -> true);
    }

    @Test
    public void emailLoginStoresTheTokenAndRelaunchesTheApp() {
        type(R.id.edUsrName, "aisyah.rahman@example.com");
        type(R.id.edPswrd, "wrong");
        View login = activity.findViewById(R.id.btnLogin);
        login.performClick();
        // The button is disabled while the request runs and enabled again once the failure reply
        // is handled, so waiting for it means the toast has been shown.
        TestBackend.waitFor(login::isEnabled);
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());

        type(R.id.edPswrd, "kenari123");
        login.performClick();
        TestBackend.waitFor(() -> AppPreferences.getInstance().getAppToken(activity) != null);
        // A successful login stores the login status as the string "1".
        assertEquals("1", AppPreferences.getInstance().getLoginStatus(activity));
        // Success starts the app's entry activity anew, carrying the typed email as an extra and
        // the launcher category.
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(relaunch);
        assertEquals("aisyah.rahman@example.com", relaunch.getStringExtra("email"));
        assertTrue(relaunch.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void signUpRegistersAnAccountAndRefusesATakenEmail() {
        // The client token is stored before the sign-up, as it would be after a normal start of
        // the app.
        TestBackend.fetchClientToken(activity);
        open(R.id.txtSignUp);
        type(R.id.edEmail, "new.rider@example.com");
        type(R.id.edPswrd, "bas-pagi");
        type(R.id.edCnfrmPswrd, "bas-pagi");
        activity.findViewById(R.id.btnSignUp).performClick();
        // Back on the login form once the account is made.
        TestBackend.waitFor(() -> activity.findViewById(R.id.btnLogin) != null);
        // The server's own record is checked, not just the screen, so the account really exists
        // with this password.
        assertTrue(backend.server.passwordMatches("new.rider@example.com", "bas-pagi"));

        open(R.id.txtSignUp);
        type(R.id.edEmail, "aisyah.rahman@example.com");
        type(R.id.edPswrd, "x");
        type(R.id.edCnfrmPswrd, "x");
        View signUp = activity.findViewById(R.id.btnSignUp);
        signUp.performClick();
        TestBackend.waitFor(signUp::isEnabled);
        assertEquals("An account with this username already exists", ShadowToast.getTextOfLatestToast());
        // The refused sign-up must leave the existing account's password as it was.
        assertFalse(backend.server.passwordMatches("aisyah.rahman@example.com", "x"));
    }

    @Test
    public void forgotPasswordConfirmsAndReturnsToTheLoginForm() {
        open(R.id.txtForgot);
        type(R.id.edEmail, "not-an-email");
        activity.findViewById(R.id.btnReset).performClick();
        // The malformed email is refused on the form itself, with the same message the login form
        // uses.
        assertEquals("Enter a valid email address", ((TextInputLayout) activity.findViewById(R.id.tiEmail)).getError());

        type(R.id.edEmail, "aisyah.rahman@example.com");
        activity.findViewById(R.id.btnReset).performClick();
        TestBackend.waitFor(() -> true);
        TextView snackbarText = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertTrue(snackbarText.getText().toString().startsWith("We already send you an email"));

        // A second reset replaces the snackbar. When it goes, the login form comes back.
        activity.findViewById(R.id.btnReset).performClick();
        // Five seconds of looper time lets the snackbar be dismissed, and its dismissal brings
        // back the login form.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(activity.findViewById(R.id.btnLogin));
        assertNull(activity.findViewById(R.id.btnReset));

        // Back before the snackbar goes also leaves the login form.
        open(R.id.txtForgot);
        type(R.id.edEmail, "aisyah.rahman@example.com");
        activity.findViewById(R.id.btnReset).performClick();
        activity.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(activity.findViewById(R.id.btnLogin));
        // Back here returns to the login form rather than closing the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void facebookLoginSendsTheAccountAndStoresTheToken() {
        TestBackend.fetchClientToken(activity);
        // Nobody signed in to Facebook: the login is cancelled and nothing is stored.
        open(R.id.f_sign_in_button);
        // With no account the login is cancelled, which leaves the Facebook id in the stored
        // bundle null and stores no app token.
        assertNull(AppPreferences.getInstance().getFacebookAuthBundle(activity).getString("authUserFacebookId"));
        assertNull(AppPreferences.getInstance().getAppToken(activity));

        LoginManager.setTestAccount("1234567890", "Farid", "Hassan", "farid@example.com", "male");
        open(R.id.f_sign_in_button);
        TestBackend.waitFor(() -> AppPreferences.getInstance().getAppToken(activity) != null);
        assertEquals("1234567890", AppPreferences.getInstance().getFacebookAuthBundle(activity).getString("authUserFacebookId"));
        // The server profile's display name joins the first and last names, and isLocalUser is
        // false for an account made through Facebook.
        assertEquals("Farid Hassan", backend.server.profile("farid@example.com").get("displayName").getAsString());
        assertFalse(backend.server.profile("farid@example.com").get("isLocalUser").getAsBoolean());
    }
}
