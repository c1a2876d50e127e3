/*
 * Drives LoginActivity under Robolectric with no server, typing into its fields, clicking its
 * buttons and reading the errors its TextInputLayouts show. The helpers type and error look views
 * up by id, and assertNothingSent is the last check of each test.
 */
package com.bridalor.app.Login;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import com.bridalor.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The login and sign-up forms refuse bad input before any request is sent: the progress bar stays
 * hidden and the button enabled.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFormTest {

    private LoginActivity activity;

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so its views exist and their
        // click listeners are attached before any test touches them.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private CharSequence error(int id) {
        return ((TextInputLayout) activity.findViewById(id)).getError();
    }

    /**
     * A request in progress would show the progress bar and disable the button, so finding both
     * unchanged means validation stopped the click.
     */
    private void assertNothingSent(int buttonId) {
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar).getVisibility());
        assertTrue(activity.findViewById(buttonId).isEnabled());
    }

    @Test
    public void loginRefusesAnEmptyOrMalformedEmailAndAnEmptyPassword() {
        View login = activity.findViewById(R.id.btnLogin);

        // The email is checked first, so with every field empty only the email error is expected.
        login.performClick();
        assertEquals("Email address can't be empty", error(R.id.tiEmail));

        type(R.id.edUsrName, "someone@");
        login.performClick();
        assertEquals("Enter a valid email address", error(R.id.tiEmail));

        type(R.id.edUsrName, "someone@example.com");
        login.performClick();
        // Once the email passes, its earlier error is cleared to null rather than left showing,
        // and the password check runs next.
        assertNull(error(R.id.tiEmail));
        assertEquals("Your password can't be empty", error(R.id.tiPswrd));
        assertNothingSent(R.id.btnLogin);
    }

    @Test
    public void signUpRefusesAConfirmationThatDiffers() {
        activity.findViewById(R.id.txtSignUp).performClick();
        // The click swaps in the sign-up form through work posted to the main looper; idling it
        // makes edEmail and btnSignUp findable before typing.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        type(R.id.edEmail, "new.rider@example.com");
        type(R.id.edPswrd, "secret1");
        type(R.id.edCnfrmPswrd, "secret2");
        activity.findViewById(R.id.btnSignUp).performClick();

        assertEquals("Your password doesn't match", error(R.id.tiCnfrmPswrd));
        assertNothingSent(R.id.btnSignUp);
    }
}
