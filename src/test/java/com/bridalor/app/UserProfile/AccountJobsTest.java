/*
 * Logs in through the drawer header and then drives UserProfileActivity: viewing the stored
 * profile, editing it, changing the password, opening the avatar full screen and logging out.
 * Robolectric records started activities instead of launching them, so started takes the intent
 * from the application's queue and the test builds the screen from it by hand. Server records read
 * through host.server show that changes reached the backend, and host.runUntil pumps the looper
 * until replies are handled.
 */
package com.bridalor.app.UserProfile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridalor.app.AppHost;
import com.bridalor.app.AppPreferences;
import com.bridalor.app.MainActivity;
import com.bridalor.app.Login.LoginActivity;
import com.bridalor.app.R;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs a user runs from the main screen's drawer header, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private static final String EMAIL = "aisyah.rahman@example.com";

    @Rule
    public final AppHost host = new AppHost();

    /** The next screen the app started for this activity class. */
    private Intent started(Class<?> screen) {
        Intent intent;
        // Intents for other screens are taken off the queue and dropped on the way, so each call
        // consumes up to the match, and a screen started twice needs two calls.
        while ((intent = shadowOf(host.app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + screen.getSimpleName());
    }

    /** A view of an activity or of a view. */
    private static <T extends View> T find(Object root, int id) {
        // Activity and View both offer findViewById but share no type, so the root is tested and
        // cast.
        return root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
    }

    private static void type(Object root, int id, String text) {
        ((EditText) find(root, id)).setText(text);
    }

    private static String text(Object root, int id) {
        return ((TextView) find(root, id)).getText().toString();
    }

    /** Whether the image view shows the photo the stand-in serves (a plain square of this colour). */
    private static boolean showsPhoto(Object root, int id) {
        Drawable shown = ((ImageView) find(root, id)).getDrawable();
        // A placeholder or an image not yet loaded is not a bitmap of this colour at pixel (1, 1),
        // so waits on this check last until the served photo is shown.
        return shown instanceof BitmapDrawable
                && ((BitmapDrawable) shown).getBitmap().getPixel(1, 1) == Color.rgb(0xC2, 0x18, 0x5B);
    }

    private MainActivity launchWith(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A condition already true still runs pending looper work once, so the new activity's
        // start-up requests begin to be handled.
        host.runUntil(() -> true);
        return main;
    }

    /** Opens the app, taps the anonymous header and logs in. */
    private MainActivity logIn() {
        host.launch();
        host.fix(3.0958386, 101.6260689, 0, 0);
        // Login is started only once the splash is gone, from the activity the host launched.
        host.runUntil(() -> host.controller.get().findViewById(R.id.splashLayout) == null);
        MainActivity relaunched = logInFrom(host.controller.get());
        // After the profile fetch the txtUserEmail field of the header holds the full name from
        // the profile, not the email.
        assertEquals("Aisyah Rahman", text(relaunched, R.id.txtUserEmail));
        return relaunched;
    }

    /** Logs in from the anonymous header; the app relaunches itself and fetches the profile. */
    private MainActivity logInFrom(MainActivity main) {
        // The header must be in its anonymous state, in which a click leads to LoginActivity.
        assertEquals("Anonymous", text(main, R.id.txtUserEmail));
        main.findViewById(R.id.headerNav).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup().get();
        type(login, R.id.edUsrName, EMAIL);
        type(login, R.id.edPswrd, "kenari123");
        login.findViewById(R.id.btnLogin).performClick();
        // A stored app token marks the login as done; the relaunch intent is queued by then.
        host.runUntil(() -> AppPreferences.getInstance().getAppToken(host.app) != null);
        MainActivity relaunched = launchWith(started(MainActivity.class));
        // Empty header text means the profile reply has not been handled yet.
        host.runUntil(() -> !text(relaunched, R.id.txtUserEmail).isEmpty());
        return relaunched;
    }

    private UserProfileActivity openProfile(MainActivity main) {
        main.findViewById(R.id.headerNav).performClick();
        // With a user logged in, the same header click opens the profile instead of the login
        // screen.
        return Robolectric.buildActivity(UserProfileActivity.class, started(UserProfileActivity.class)).setup().get();
    }

    @Test
    public void headerShowsTheLoggedInUserAndOpensTheProfile() {
        MainActivity main = logIn();
        assertEquals(EMAIL, AppPreferences.getInstance().getUserProfile(main).getEmail().getEmail());
        // The photo comes by its own download, after the header text.
        host.runUntil(() -> showsPhoto(main, R.id.imageUser));
        openProfile(main);
    }

    @Test
    public void profileShowsTheStoredUserAndCloses() {
        UserProfileActivity profile = openProfile(logIn());
        // Lets the profile screen's start-up work run before its fields are read.
        host.runUntil(() -> true);
        assertEquals("Aisyah Rahman", text(profile, R.id.txtFullName));
        assertEquals(EMAIL, text(profile, R.id.txtUsrEmail));
        // Gender and contact come from the profile stored at login.
        assertEquals("female", text(profile, R.id.txtUsrGender));
        assertEquals("+60123456789", text(profile, R.id.txtUsrContact));
        profile.findViewById(R.id.imgClose).performClick();
        assertTrue(profile.isFinishing());
    }

    @Test
    public void editedProfileIsSavedAndFetchedAgain() {
        UserProfileActivity profile = openProfile(logIn());
        host.runUntil(() -> true);
        profile.findViewById(R.id.imgEdit).performClick();
        // The edit form's fields exist only after the click has been handled.
        host.runUntil(() -> profile.findViewById(R.id.edFirstName) != null);
        type(profile, R.id.edFirstName, "Aisyah Nur");
        type(profile, R.id.edLastName, "Ismail");
        profile.findViewById(R.id.edGender).performClick();
        // Choosing item 1 of the gender chooser is saved as "Male".
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        profile.findViewById(R.id.imgSave).performClick();
        host.runUntil(() -> "Update successfully!".equals(ShadowToast.getTextOfLatestToast()));

        // The change is checked on the server, so it was sent, not only shown.
        JsonObject stored = host.server.profile(EMAIL);
        assertEquals("Aisyah Nur", stored.getAsJsonObject("name").get("givenName").getAsString());
        assertEquals("Ismail", stored.getAsJsonObject("name").get("familyName").getAsString());
        assertEquals("Male", stored.get("gender").getAsString());
        assertEquals("Aisyah Nur Ismail", text(profile, R.id.txtFullName));
        assertEquals("Male", text(profile, R.id.txtUsrGender));

        // Logged out and in again, the app knows the user only from a new profile fetch.
        profile.findViewById(R.id.imgSignOut).performClick();
        // Sign-out starts MainActivity again; logging in from it fetches the profile anew, so the
        // edited name must come from the server.
        MainActivity main = logInFrom(launchWith(started(MainActivity.class)));
        assertEquals("Aisyah Nur Ismail", text(main, R.id.txtUserEmail));
        assertEquals("Male", text(openProfile(main), R.id.txtUsrGender));
    }

    @Test
    public void passwordChangeNeedsTheOldPassword() {
        UserProfileActivity profile = openProfile(logIn());
        host.runUntil(() -> true);
        profile.findViewById(R.id.imgEdit).performClick();
        host.runUntil(() -> profile.findViewById(R.id.edChgePswrd) != null);
        // Offered to a local account.
        assertTrue(profile.findViewById(R.id.edChgePswrd).isShown());
        profile.findViewById(R.id.edChgePswrd).performClick();
        host.runUntil(() -> true);
        // The password form is a DialogFragment, found by its tag once the looper has run the
        // click.
        DialogFragment dialog = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("UserPasswordFragment");
        View form = dialog.getView();
        // A confirmation that differs is refused before any request.
        type(form, R.id.edOldPswrd, "kenari123");
        type(form, R.id.edNewPswrd, "merbok456");
        type(form, R.id.edCnfrmPswrd, "merbok465");
        form.findViewById(R.id.btnSave).performClick();
        host.runUntil(() -> true);
        assertEquals("Your password doesn't match",
                ((TextInputLayout) form.findViewById(R.id.tiCnfrmPswrd)).getError().toString());
        // The refused mismatch sends nothing, so the server still holds the old password.
        assertTrue(host.server.passwordMatches(EMAIL, "kenari123"));

        type(form, R.id.edOldPswrd, "wrong");
        type(form, R.id.edNewPswrd, "merbok456");
        type(form, R.id.edCnfrmPswrd, "merbok456");
        form.findViewById(R.id.btnSave).performClick();
        // With a wrong old password the server refuses, and its reason appears in a snackbar
        // inside the form's view.
        host.runUntil(() -> "The current password is wrong".equals(snackbarText(form)));

        type(form, R.id.edOldPswrd, "kenari123");
        form.findViewById(R.id.btnSave).performClick();
        host.runUntil(() -> "Password Updated".equals(snackbarText(form)));
        // The new password replaces the old one on the server.
        assertTrue(host.server.passwordMatches(EMAIL, "merbok456"));
        assertFalse(host.server.passwordMatches(EMAIL, "kenari123"));
        // The dialog closes when the snackbar goes.
        host.runUntil(() -> dialog.getDialog() == null);
    }

    private static String snackbarText(View root) {
        TextView shown = root.findViewById(android.support.design.R.id.snackbar_text);
        // Null until a snackbar is shown in this view, so the waits above can compare it against a
        // string.
        return shown == null ? null : shown.getText().toString();
    }

    @Test
    public void avatarOpensFullScreenAndATapClosesIt() {
        UserProfileActivity profile = openProfile(logIn());
        host.runUntil(() -> showsPhoto(profile, R.id.imageUser));
        profile.findViewById(R.id.imageUser).performClick();
        host.runUntil(() -> profile.findViewById(R.id.imgFullScreen) != null
                && showsPhoto(profile, R.id.imgFullScreen));
        // A tap on the full-screen layer closes it, and the edit button shows again.
        profile.findViewById(R.id.fullScreen).performClick();
        host.runUntil(() -> true);
        assertNull(profile.findViewById(R.id.imgFullScreen));
        assertTrue(profile.findViewById(R.id.imgEdit).isShown());
    }

    @Test
    public void logOutForgetsTheUser() {
        UserProfileActivity profile = openProfile(logIn());
        host.runUntil(() -> true);
        profile.findViewById(R.id.imgSignOut).performClick();
        // Sign-out finishes the profile screen at once, before any looper run.
        assertTrue(profile.isFinishing());
        assertNull(AppPreferences.getInstance().getAppToken(profile));
        assertNull(AppPreferences.getInstance().getClientAppToken(profile));
        // After sign-out the stored profile still returns an email object, but its address is
        // null.
        assertNull(AppPreferences.getInstance().getUserProfile(profile).getEmail().getEmail());
        assertEquals("0", AppPreferences.getInstance().getLoginStatus(profile));

        MainActivity main = launchWith(started(MainActivity.class));
        assertEquals("Anonymous", text(main, R.id.txtUserEmail));
        main.findViewById(R.id.headerNav).performClick();
        // Logged out, the header leads to LoginActivity again; started throws if it doesn't.
        started(LoginActivity.class);
    }
}
