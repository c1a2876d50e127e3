/*
 * Launches MainActivity through the AppHost rule, gives it a position, and runs the main looper
 * with runUntil until the screen reaches the state under test. Route names are read from the rows
 * of the listChooseBus RecyclerView and stop names from the markers of the MapView inside
 * MapFragment. Dialogs are read from Robolectric's record of the latest one. The tests cover
 * start-up, the update prompt, the route list and map, the sliding card, the out-of-service case,
 * stop filtering and the notices shown with no network or location.
 */
package com.bridalor.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bridalor.app.Utils.SlidingCardLayout;
import com.bridalor.app.map.MapFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapstub.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start-up and the nearby routes, from MainActivity against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * The position most tests start from: from it the list shows K1 and K2, and the out-of-service
     * test expects the camera to be moved back here.
     */
    private static final double LAT = 3.0958386, LNG = 101.6260689;

    @Rule
    public final AppHost host = new AppHost();

    private MainActivity activity;

    /** Launches, gives a fix and waits until the splash is gone and routes are listed. */
    private void startAt(double lat, double lng) {
        activity = host.launch();
        host.fix(lat, lng, 0, 0);
        // Both conditions must hold, because the splash can close before the routes for the given
        // position have been listed.
        host.runUntil(() -> activity.findViewById(R.id.splashLayout) == null && routeNames().size() > 0);
    }

    private List<String> routeNames() {
        List<String> names = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.listChooseBus);
        // Before the list is inflated there are no names, so a caller's wait simply goes round
        // again.
        if (list == null) return names;
        // Only rows attached as children are read, which can be fewer than the adapter's item
        // count.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txtBusNumber)).getText().toString());
        }
        return names;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private MapView map() {
        // The map is the view of the fragment in map_frame, and the cast expects MapFragment to
        // return a MapView as that view.
        return (MapView) ((MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_frame)).getView();
    }

    private AlertDialog dialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays recorded as the latest, so it counts as none unless it is still
        // showing.
        return latest != null && latest.isShowing() ? (AlertDialog) latest : null;
    }

    @Test
    public void startUpFetchesTokenAndConfigRegistersTheDeviceAndClosesTheSplash() {
        startAt(LAT, LNG);
        assertTrue(AppPreferences.getInstance().getClientAppToken(activity) != null);
        // The stand-in's config (its version block) is stored.
        assertEquals("1.2", AppPreferences.getInstance().getConfigData(activity).getAndroid().getVersionName());
        // Registration is not part of what startAt waits for, so the stored device id is awaited
        // on its own.
        host.runUntil(() -> AppPreferences.getInstance().getDeviceId(activity) != null);
        // The stored id must equal the id the server recorded for the first registered device.
        assertEquals(host.server.devices().get(0).id(), AppPreferences.getInstance().getDeviceId(activity));
        // A first run opens the welcome slides.
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        // With the server's default version block, no update dialog is showing.
        assertTrue(dialog() == null);
    }

    @Test
    public void aNewerVersionAsksToUpdateUntilSkippedAndAForcedOneInsists() {
        host.server.setAndroidVersion(13, 0, "2030-01-01T00:00:00.000+0800", "1.3");
        activity = host.launch();
        host.runUntil(() -> dialog() != null);
        AlertDialog optional = dialog();
        // The optional prompt names the version on offer in its message.
        assertTrue(((TextView) optional.findViewById(android.R.id.message)).getText().toString().contains("1.3"));
        ((CheckBox) optional.findViewById(R.id.checkbox)).setChecked(true);
        optional.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        host.runUntil(() -> dialog() == null);
        assertEquals(13, AppPreferences.getInstance().getSkippedVersion(activity));

        // Skipped: the next start shows nothing.
        activity = host.launch();
        host.runUntil(() -> AppPreferences.getInstance().getDeviceId(activity) != null);
        assertTrue(dialog() == null);

        // With these arguments the prompt becomes a forced update: the message changes and the
        // negative button is not shown, so it can't be dismissed that way.
        host.server.setAndroidVersion(14, 14, "2020-01-01T00:00:00.000+0800", "1.4");
        activity = host.launch();
        host.runUntil(() -> dialog() != null);
        assertEquals(activity.getString(R.string.appupdate_dialog_message_force_update),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(dialog().getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
    }

    @Test
    public void nearbyRoutesAreListedAndTheirStopsShownOnTheMap() {
        startAt(LAT, LNG);
        assertEquals(List.of("K1", "K2"), routeNames());
        View first = ((RecyclerView) activity.findViewById(R.id.listChooseBus)).getChildAt(0);
        // The first row shows the distance to its stop and the route address text as the list
        // formats them.
        assertEquals("50 m", text(first, R.id.txtStopDistance));
        assertEquals("Hentian Taman Seri Kenari - Klinik Desa Kemboja", text(first, R.id.txtRouteAddress));
        List<String> stops = new ArrayList<>();
        for (MapView.Marker marker : map().getMarkers()) stops.add(marker.getTitle());
        assertTrue(stops.containsAll(List.of("Dataran Cempaka Sentral", "Pasar Pagi Jalan Delima", "Masjid Jalan Teratai")));
        // Not every stop is marked: one named in the route address has no marker on the map.
        assertFalse(stops.contains("Klinik Desa Kemboja"));
    }

    /** Drags the card with the list under the finger, as its nested scrolls reach the card. */
    private void drag(int dy) {
        SlidingCardLayout card = activity.findViewById(R.id.sliding_card);
        CoordinatorLayout screen = (CoordinatorLayout) card.getParent();
        View list = activity.findViewById(R.id.listChooseBus);
        // CoordinatorLayout passes a nested scroll on to its children's behaviours only if one
        // accepts the start, so this must be true for the later calls to reach the card.
        assertTrue(screen.onStartNestedScroll(card, list, View.SCROLL_AXIS_VERTICAL));
        screen.onNestedScrollAccepted(card, list, View.SCROLL_AXIS_VERTICAL);
        // The pre-scroll comes before the scroll, as a real scrolling list sends them; a positive
        // dy moves the card up and a negative one down.
        screen.onNestedPreScroll(list, 0, dy, new int[2]);
        screen.onNestedScroll(list, 0, 0, 0, dy);
        // Ending the nested scroll is what lets the card settle into a resting state.
        screen.onStopNestedScroll(list);
    }

    @Test
    public void theCardDraggedUpExpandsAndANudgeDownSettlesBack() {
        startAt(LAT, LNG);
        SlidingCardLayout card = activity.findViewById(R.id.sliding_card);
        // The card may still be animating into place after start-up, and a drag begun then would
        // start from a moving top.
        host.runUntil(() -> card.getCardState() != SlidingCardLayout.CardState.DRAGGING);
        // Dragging by the card's full height takes it past any snap point toward the expanded
        // state.
        drag(card.getHeight());
        host.runUntil(() -> card.getCardState() == SlidingCardLayout.CardState.EXPANDED);
        int expandedTop = card.getTop();
        // A small drag down, released within the snap height, goes back up
        drag(-20);
        host.runUntil(() -> card.getCardState() == SlidingCardLayout.CardState.EXPANDED);
        // An unchanged top shows the card snapped back up instead of staying 20 pixels lower.
        assertEquals(expandedTop, card.getTop());
    }

    @Test
    public void farFromEveryRouteShowsOutOfServiceWithAllRoutes() {
        startAt(3.2, 101.8);
        // All four routes are in the adapter, while routeNames reads only attached rows, of which
        // the first three are checked.
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.listChooseBus)).getAdapter().getItemCount());
        assertEquals(List.of("K1", "K2", "T3"), routeNames().subList(0, 3));
        // The out-of-service banner, and the map taken to the service area.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_out_of_service).getVisibility());
        // The camera is compared with the service-area position to within 1e-6 degrees.
        assertEquals(LAT, map().getCameraLatitude(), 1e-6);
        assertEquals(LNG, map().getCameraLongitude(), 1e-6);
    }

    @Test
    public void tappingAStopFiltersTheRoutesAndBackClearsIt() {
        startAt(LAT, LNG);
        MapView map = map();
        PointF stop = null;
        for (MapView.Marker marker : map.getMarkers()) {
            if ("Pasar Pagi Jalan Delima".equals(marker.getTitle())) {
                // The marker's latitude and longitude are turned into screen coordinates so the
                // touch lands on it.
                stop = map.toScreen(marker.getLatitude(), marker.getLongitude());
            }
        }
        // A DOWN then an UP at the same point and time form a tap on the map.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, stop.x, stop.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, stop.x, stop.y, 0));
        // Only the routes serving the tapped stop remain listed.
        host.runUntil(() -> routeNames().equals(List.of("K1")));
        assertEquals("Pasar Pagi Jalan Delima",
                ((TextView) activity.findViewById(R.id.txtFilterBusStopName)).getText().toString());

        // Back clears the stop filter instead of leaving the activity.
        activity.onBackPressed();
        host.runUntil(() -> routeNames().equals(List.of("K1", "K2")));
    }

    @Test
    public void withoutNetworkOrLocationTheSplashClosesOnANotice() {
        // Both are set before launch so start-up sees them: a null active network means no
        // connectivity, and location mode off means no location.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Settings.Secure.putInt(host.app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        activity = host.launch();
        // The splash must still close with neither available, leaving both notices shown.
        host.runUntil(() -> activity.findViewById(R.id.splashLayout) == null
                && activity.findViewById(R.id.layout_notify_network).isShown()
                && activity.findViewById(R.id.layout_notify_gps).isShown());
        assertEquals(activity.getString(R.string.inline_message_network_unavailable),
                ((TextView) activity.findViewById(R.id.txtNetworkNotification)).getText().toString());
        assertEquals(activity.getString(R.string.inline_message_location_unavailable),
                ((TextView) activity.findViewById(R.id.txtGPSNotification)).getText().toString());
    }
}
