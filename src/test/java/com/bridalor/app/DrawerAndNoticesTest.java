/*
 * Exercises MainActivity's navigation drawer, inline notices and back-to-exit through the AppHost
 * rule. Most tests begin with startWithRoutes, which launches, gives a fix and waits until the
 * splash is gone and the choose-bus list has rows. Helpers select a drawer item by menu id, tap a
 * list row once it is bound and take the next activity the app started from Robolectric's queue.
 * Each started() call consumes one queued intent, so started() calls must follow the select() that
 * caused them. Every wait goes through host.runUntil, so service starts keep being delivered.
 */
package com.bridalor.app;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bridalor.app.choosebus.ChooseBusFragment;
import com.bridalor.app.choosebus.ChooseDestinationFragment;
import com.bridalor.app.choosebus.TrackingFragment;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer items, the notices and the exit, run from MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class DrawerAndNoticesTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Set by startWithRoutes or by the test itself before any helper reads it.
     */
    private MainActivity activity;

    /** Launches, gives a fix by the two nearby routes and waits for the choose-bus card. */
    private void startWithRoutes() {
        activity = host.launch();
        host.fix(3.0958386, 101.6260689, 0, 0);
        // routes() is null-checked because the list may not be in the hierarchy yet when the wait
        // begins.
        host.runUntil(() -> routes() != null && routes().getAdapter().getItemCount() > 0
                && activity.findViewById(R.id.splashLayout) == null);
    }

    private RecyclerView routes() {
        // Looked up on every call, so after a card change it finds the current list or null.
        return (RecyclerView) activity.findViewById(R.id.listChooseBus);
    }

    private void select(int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        host.runUntil(() -> true);
    }

    private Intent started() {
        // Removes and returns the oldest queued activity intent, or null when none is left.
        return shadowOf(host.app).getNextStartedActivity();
    }

    /** Taps a row of the list once it is laid out. */
    private void tapRow(int list, int row) {
        // RecyclerView creates holders only after layout, so the wait comes first and the list is
        // looked up again afterwards.
        host.runUntil(() -> ((RecyclerView) activity.findViewById(list)).findViewHolderForAdapterPosition(row) != null);
        ((RecyclerView) activity.findViewById(list)).findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void chooseBusItemStopsTheJourneyAndReturnsToTheChooseBusCard() {
        startWithRoutes();
        // The first route row opens the destination card for that route.
        tapRow(R.id.listChooseBus, 0);
        host.runUntil(() -> activity.currentCardFragment() instanceof ChooseDestinationFragment
                && ((RecyclerView) activity.findViewById(R.id.previousStopsList)).getAdapter().getItemCount() > 0);
        // The first row is the boarding stop: the next one is the destination
        tapRow(R.id.previousStopsList, 1);
        // The preview starts the journey when its countdown ends
        host.runUntil(() -> activity.currentCardFragment() instanceof TrackingFragment
                && shadowOf(host.service.get()).getLastForegroundNotification() != null);

        select(R.id.nav_choose_bus);
        host.runUntil(() -> activity.currentCardFragment() instanceof ChooseBusFragment);
        // Returning to choose-bus leaves nothing on the back stack.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        // The journey's foreground notification is gone once the service leaves the foreground.
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
    }

    @Test
    public void aboutFavouriteAndSurveyItemsOpenTheirDialogs() {
        startWithRoutes();
        select(R.id.nav_about_bridalor);
        TextView version = (TextView) dialog("aboutAppFragment").getView().findViewById(R.id.txtAboutVersion);
        assertEquals("Version 1.2", version.getText().toString());

        select(R.id.nav_fav_route);
        assertTrue(dialog("newFragment").getDialog().isShowing());

        select(R.id.nav_improve_app);
        dialog("surveyFragment").getView().findViewById(R.id.btnOpenSurvey).performClick();
        Intent survey = started();
        assertEquals(Intent.ACTION_VIEW, survey.getAction());
        assertEquals(activity.getString(R.string.survey_link), survey.getDataString());
    }

    /**
     * Looks the tag up in the framework FragmentManager; a missing tag ends in a
     * NullPointerException and a fragment of another type in a ClassCastException.
     */
    private DialogFragment dialog(String tag) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    @Test
    public void contactUsSendsTheDeviceInformationToSupport() throws Exception {
        startWithRoutes();
        select(R.id.nav_contact_us);
        // The started intent carries the email intent in its EXTRA_INTENT extra, as a chooser
        // does.
        Intent email = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@bridalor.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri attached = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The provider is found through the manifest. The stream stays open: closing a
        // ParcelFileDescriptor under Robolectric needs java.io opened to it on Java 17.
        InputStream in = activity.getContentResolver().openInputStream(attached);
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token.
        String report = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        assertTrue(report, report.startsWith("Device Information:"));
        assertTrue(report, report.contains("OS API Level: 35"));
    }

    @Test
    public void rateShareAndInviteItemsHandTheAppOn() {
        startWithRoutes();
        select(R.id.nav_rate);
        // The rate item opens the market details page for the package id.
        assertEquals("market://details?id=com.bridalor.app", started().getDataString());

        select(R.id.nav_share_app);
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the share description, one space, then the store link for the
        // package.
        assertEquals(activity.getString(R.string.share_description)
                        + " https://play.google.com/store/apps/details?id=com.bridalor.app",
                share.getStringExtra(Intent.EXTRA_TEXT));

        select(R.id.nav_invite_friends);
        // The invite item hands this content to the dialog; the test reads it back from
        // AppInviteDialog.
        AppInviteContent invite = AppInviteDialog.getLastShownContent();
        assertEquals("https://applink.example/invite", invite.getApplinkUrl());
        assertEquals("https://cdn.example/invite_preview.png", invite.getPreviewImageUrl());
    }

    private View notice(int layout) {
        // Reads from the current card fragment's view, which changes with the card, so it is
        // looked up on every call.
        return activity.currentCardFragment().getView().findViewById(layout);
    }

    private String noticeText(int text) {
        return ((TextView) activity.currentCardFragment().getView().findViewById(text)).getText().toString();
    }

    @Test
    public void lostFixAndLocationOffShowTheLocationNoticeWithTheSettings() {
        startWithRoutes();
        LocationManager manager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS tells its listeners that the fix is lost, as a device before Android 10 does
        for (LocationListener listener : shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER)) {
            // No extras bundle is passed with the status.
            listener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
        }
        host.runUntil(() -> notice(R.id.layout_notify_gps).getVisibility() == View.VISIBLE);
        // A lost fix shows the seeking-signal message, not the unavailable one.
        assertEquals(activity.getString(R.string.inline_message_location_seeking_signal), noticeText(R.id.txtGPSNotification));

        // The user turns location off
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Both the provider and the device-wide location switch go off, so the app sees location
        // as off whichever of them it checks.
        shadowOf(manager).setLocationEnabled(false);
        host.runUntil(() -> noticeText(R.id.txtGPSNotification)
                .equals(activity.getString(R.string.inline_message_location_unavailable)));
        notice(R.id.btn_fix_gps).performClick();
        // The notice's button opens the location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());

        // Back from the settings with location still off, the card reads the location mode again
        host.controller.pause().stop().start().resume();
        // Gives the checks that run on resume time to update the notice.
        host.runUntil(() -> true);
        assertEquals(View.VISIBLE, notice(R.id.layout_notify_gps).getVisibility());
        assertEquals(activity.getString(R.string.inline_message_location_unavailable), noticeText(R.id.txtGPSNotification));
    }

    @Test
    public void deniedPermissionShowsTheNoticeThatAsksAgain() {
        // Undoes the grant AppHost made in before(); this must happen before launch so the
        // activity sees the permissions as missing.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = host.launch();
        // Waits until the activity has asked for the permissions.
        host.runUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Checked again after the notice's button, which must ask with the same code.
        assertEquals(655, asked.requestCode);
        // The user denies it
        activity.onRequestPermissionsResult(655, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        host.runUntil(() -> notice(R.id.layout_notify_gps).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.inline_message_location_permission_not_granted),
                noticeText(R.id.txtGPSNotification));

        notice(R.id.btn_fix_gps).performClick();
        // A new request object, so the button asked again rather than leaving the denied request
        // as the last one.
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(655, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    private void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Disconnected means no active network at all; connected means one connected Wi-Fi
        // network.
        shadowOf(manager).setActiveNetworkInfo(!connected ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Not sticky, so only receivers registered at this moment get it.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void networkLossAndReturnShowAndClearTheNetworkNotice() {
        startWithRoutes();
        network(false);
        host.runUntil(() -> notice(R.id.layout_notify_network).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.inline_message_network_unavailable), noticeText(R.id.txtNetworkNotification));
        notice(R.id.btn_fix_network).performClick();
        // With the network still off, the button only shows this toast.
        assertEquals("No Network Available", ShadowToast.getTextOfLatestToast());

        // Back online, the routes are fetched again
        int listed = routeListings();
        network(true);
        host.runUntil(() -> notice(R.id.layout_notify_network).getVisibility() == View.GONE
                && routeListings() > listed);
    }

    /** How many times the route list has been shown, as the app reports it to analytics. */
    private int routeListings() {
        int listed = 0;
        // Reads the events recorded by the FirebaseAnalytics instance for the app context.
        for (FirebaseAnalytics.Event event : FirebaseAnalytics.getInstance(host.app).getEvents()) {
            if (event.name.equals("view_item_list")) listed++;
        }
        return listed;
    }

    @Test
    public void secondBackWithinTwoSecondsClosesTheApp() {
        startWithRoutes();
        // The first back only shows the exit snackbar.
        activity.onBackPressed();
        host.runUntil(() -> activity.findViewById(R.id.snackbar_text) != null);
        assertEquals(activity.getString(R.string.snackbar_exit_app_text),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        assertFalse(activity.isFinishing());

        // After two seconds the snackbar goes and a back starts again
        host.runUntil(() -> activity.findViewById(R.id.snackbar_text) == null);
        // The snackbar has gone, so this back counts as a first one again.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // A second back while the snackbar shows finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
