/*
 * Runs whole journeys through MainActivity against the test server host.server held by the AppHost
 * rule. It feeds location fixes with host.fix, then reads what the current card fragment shows,
 * what the map view holds and what the server recorded. The helpers build on each other in a fixed
 * order: launchNearTheRoutes, then chooseK1 or previewToKlinik, then startJourney, board and
 * rideToKlinik. Each one waits with host.runUntil for the screen state that the next step relies
 * on. Called out of order, a helper would wait for a card that isn't there.
 */
package com.bridalor.app.choosebus;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridalor.app.AppHost;
import com.bridalor.app.AppPreferences;
import com.bridalor.app.MainActivity;
import com.bridalor.app.Model.RouteHolder;
import com.bridalor.app.R;
import com.bridalor.app.Utils.SlidingCardLayout;
import com.bridalor.server.BackendServer;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapstub.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The journey jobs, run from the main screen as a user would: a fix near the routes, a tap on
 * route K1, a tap on its last stop Klinik Desa Kemboja as the destination, the start control,
 * then fixes eastwards along K1 (stops: 2 Dataran Cempaka Sentral, where the user boards,
 * 3 Pasar Pagi Jalan Delima, 4 Klinik Desa Kemboja). The service's package is instrumented so
 * that its clock, which times the arrival rule, follows the looper clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bridalor.app.LocationService")
public class JourneyJobsTest {

    /**
     * K1's route id as the test server knows it. It is sent as routeId in the next-ETA query and
     * is expected as the started journey's only route.
     */
    private static final String K1 = "b1ed76658e0738a04663763d";

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Replaced by a newly built activity in the restore and resume tests, so the helpers must
     * always read the activity through this field.
     */
    private MainActivity main;

    private View card() {
        // Root view of whichever card fragment MainActivity shows now. Every text() read and every
        // tap goes through it, so call it only after waiting for the card the caller expects.
        return main.currentCardFragment().getView();
    }

    private String text(int id) {
        return ((TextView) card().findViewById(id)).getText().toString();
    }

    private MapView map() {
        // The map view is taken as the first child of map_frame; the cast fails if anything else
        // sits there first.
        return (MapView) ((ViewGroup) main.findViewById(R.id.map_frame)).getChildAt(0);
    }

    /** Lays a list's rows out as the screen would. */
    private static void layOut(View list) {
        // An exact 1080 px width and a height of at most 4000 px. Laying out at this size gives
        // the RecyclerView children to search even though nothing is drawn.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
    }

    private static View rowShowing(RecyclerView list, int textId, String shown) {
        // The list is laid out afresh on each call so that rows bound since the last call become
        // children. Only laid-out rows are searched, so a row below 4000 px is never found.
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(textId);
            if (text != null && shown.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // No child shows exactly the given text (a partial match doesn't count).
        return null;
    }

    /** Taps the row of the card's list that shows the text in the view with the given id. */
    private void tapRow(int listId, int textId, String shown) {
        RecyclerView list = (RecyclerView) card().findViewById(listId);
        host.runUntil(() -> rowShowing(list, textId, shown) != null);
        // The row is looked up again after the wait rather than kept from the condition, because
        // each lookup lays the list out anew.
        rowShowing(list, textId, shown).performClick();
        host.runUntil(() -> true);
    }

    /** Launches the app at the default location, ~50 m from the boarding stop. */
    private void launchNearTheRoutes() {
        main = host.launch();
        // Speed and bearing are both 0: standing still at the start point.
        host.fix(3.0958386, 101.6260689, 0, 0);
        // The run waits for both conditions: the splash view gone and the route list card showing.
        // Only then can chooseK1 tap a row.
        host.runUntil(() -> main.findViewById(R.id.splashLayout) == null
                && main.currentCardFragment() instanceof ChooseBusFragment);
    }

    private void chooseK1() {
        tapRow(R.id.listChooseBus, R.id.txtBusNumber, "K1");
        host.runUntil(() -> main.currentCardFragment() instanceof ChooseDestinationFragment);
    }

    /** Chooses K1 and Klinik Desa Kemboja and waits for the preview's figures. */
    private void previewToKlinik() {
        chooseK1();
        tapRow(R.id.previousStopsList, R.id.destinationTxt, "Klinik Desa Kemboja");
        host.runUntil(() -> main.currentCardFragment() instanceof JourneyTrackingFragment);
        // Figures show once the next-ETA answer is in, unless the bus is due within the minute
        long end = System.currentTimeMillis() + 3000;
        // The cap uses System.currentTimeMillis, so the wait stops after three seconds even if the
        // summary still starts with NA. previewAJourney accepts NA only when the bus is due within
        // the minute.
        host.runUntil(() -> !summary().startsWith("NA") || System.currentTimeMillis() > end);
    }

    private String summary() {
        layOut(card().findViewById(R.id.recycler_stop_list));
        return text(R.id.txt_eta_and_distance_summary);
    }

    /** Seconds until the stand-in's next K1 bus reaches Klinik Desa Kemboja. */
    private long secondsToKlinik() throws Exception {
        // Asks the test server for the next K1 arrival from the boarding stop's coordinates to
        // Klinik's, using the client token the app stored. The summary's minutes are checked
        // against this answer.
        URL url = new URL(host.server.baseUrl() + "matrix/next/eta?type=PublicBus&lat1=3.0962"
                + "&lng1=101.6258&lat2=3.0949&lng2=101.6412&routeId=" + K1);
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        http.setRequestProperty("Authorization", "Bearer " + AppPreferences.getInstance().getClientAppToken(main));
        try (Reader body = new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
            String arrival = JsonParser.parseReader(body).getAsJsonObject().get("nextArrivalTime").getAsString();
            // Parses the arrival time, which has a numeric zone offset, and truncates the gap to
            // whole seconds. For example, an arrival 359.9 s ahead gives 359, which
            // previewAJourney divides down to 5 minutes.
            return (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(arrival).getTime()
                    - System.currentTimeMillis()) / 1000;
        }
    }

    /** Previews the journey to Klinik and taps the start control. */
    private void startJourney() {
        // The journey count is taken before starting so that the wait below sees a new journey,
        // even when earlier ones are still listed, as in stopAJourney's second start.
        int journeys = host.server.journeys().size();
        previewToKlinik();
        card().findViewById(R.id.start_tracking_button).performClick();
        // The tracking card alone is not enough to go on; the server must also have recorded the
        // new journey before the test reads it.
        host.runUntil(() -> main.currentCardFragment() instanceof TrackingFragment
                && host.server.journeys().size() > journeys);
        // The journey id goes on to the service
        host.runUntil(() -> true);
    }

    /** Gets on the bus: a fix at bus speed, and "yes" to the card's question. */
    private void board() {
        // Speed 8 at bearing 95, east along K1. The next line waits until the card asks whether
        // the user is on the bus, and only then taps yes.
        host.fix(3.0960, 101.6290, 8, 95);
        host.runUntil(() -> card().findViewById(R.id.layout_notify_on_bus).getVisibility() == View.VISIBLE);
        card().findViewById(R.id.btn_on_bus).performClick();
        host.runUntil(() -> true);
    }

    /** Rides to Klinik Desa Kemboja more than five minutes after boarding. */
    private void rideToKlinik() {
        // Six minutes of main-looper time pass before the fixes near Klinik, so those fixes come
        // after the five-minute mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        // Two fixes close in on Klinik (3.0949, 101.6412 in the ETA query), still at speed 8 and
        // heading east.
        host.fix(3.0951, 101.6395, 8, 95);
        host.fix(3.0950, 101.6405, 8, 95);
    }

    private List<BackendServer.TrackedLocation> posted() {
        return host.server.trackedLocations();
    }

    /** The title of the stop that the map marks as the current one. */
    private String currentStopOnTheMap() {
        int current = ContextCompat.getColor(main, R.color.map_current_stop);
        String title = null;
        // Every marker is checked, and the last one whose colour is map_current_stop wins. With no
        // such marker the result is null.
        for (MapView.Marker marker : map().getMarkers()) {
            if (marker.getColor() == current) title = marker.getTitle();
        }
        return title;
    }

    @Test
    public void chooseADestination() {
        launchNearTheRoutes();
        chooseK1();
        RecyclerView stops = (RecyclerView) card().findViewById(R.id.previousStopsList);
        // The wait needs both the Klinik row and a non-empty next-bus time, because the assertions
        // below read both.
        host.runUntil(() -> rowShowing(stops, R.id.destinationTxt, "Klinik Desa Kemboja") != null
                && !text(R.id.time).isEmpty());
        // The boarding stop and the two after it, the next bus's time
        assertEquals(3, stops.getAdapter().getItemCount());
        assertEquals("Dataran Cempaka Sentral",
                ((TextView) stops.getChildAt(0).findViewById(R.id.destinationTxt)).getText().toString());
        assertEquals("K1", text(R.id.txtBusNumber));
        // Either one or two digits, a dot and two digits, such as 7.05 or 12.40, or the word Due.
        assertTrue(text(R.id.time), text(R.id.time).matches("\\d{1,2}\\.\\d\\d|Due"));
        // The collapsed card shows the walk to the boarding stop, which follows the user
        card().findViewById(R.id.btnSlider).performClick();
        SlidingCardLayout slidingCard = (SlidingCardLayout) main.findViewById(R.id.sliding_card);
        // Tapping btnSlider collapses the card; the header below is read only once the card state
        // says COLLAPSED.
        host.runUntil(() -> slidingCard.getCardState() == SlidingCardLayout.CardState.COLLAPSED);
        assertEquals("50 m to your stop", text(R.id.choose_destination_txt_panel_header));
        host.fix(3.0965, 101.6258, 1, 0);
        // No wait follows the fix, so the header must already read 33 m by the time host.fix
        // returns.
        assertEquals("33 m to your stop", text(R.id.choose_destination_txt_panel_header));
        // The route's line from the boarding stop on
        host.runUntil(() -> !map().getLines().isEmpty());
        // The first point of the first line is taken as latitude then longitude, and must lie
        // within 0.001 degrees of the boarding stop.
        double[] first = map().getLines().get(0).getPoints().get(0);
        assertEquals(3.0962, first[0], 1e-3);
        assertEquals(101.6258, first[1], 1e-3);
    }

    @Test
    public void previewAJourney() throws Exception {
        launchNearTheRoutes();
        previewToKlinik();
        RecyclerView rows = (RecyclerView) card().findViewById(R.id.recycler_stop_list);
        // Index 2 is the third row: the boarding stop, Pasar Pagi Jalan Delima, then Klinik.
        assertEquals("Klinik Desa Kemboja",
                ((TextView) rows.getChildAt(2).findViewById(R.id.destinationTxt)).getText().toString());
        assertEquals("2 stops to go", text(R.id.txt_stop_count));
        // Minutes and kilometres to the destination, as the stand-in's next ETA gives them
        long minutes = secondsToKlinik() / 60;
        String shown = summary();
        // (a bus due within the minute gives none; the app asked a moment earlier)
        assertTrue(shown, shown.equals(minutes == 0 ? "NA min · NA km" : minutes + " min · 1.8 km")
                || shown.equals(minutes + 1 + " min · 1.8 km"));
        assertTrue(text(R.id.time), text(R.id.time).matches("\\d{1,2}\\.\\d\\d|Due"));
        // The start control counts down
        assertTrue(card().findViewById(R.id.start_tracking_button).isShown());
        ProgressBar countdown = (ProgressBar) card().findViewById(R.id.progress_start_journey);
        int progress = countdown.getProgress();
        // The bar's progress must rise by more than 500 from its first reading, so a countdown
        // that stands still keeps the test waiting.
        host.runUntil(() -> countdown.getProgress() > progress + 500);
    }

    @Test
    public void startTracking() {
        launchNearTheRoutes();
        startJourney();
        BackendServer.Journey journey = host.server.journeys().get(0);
        // The journey is tied to the first device the server registered.
        assertEquals(host.server.devices().get(0).id(), journey.userDeviceId());
        // routeIds prints as a list, so a bracketed K1 id means exactly one route.
        assertEquals("[" + K1 + "]", journey.routeIds().toString());
        assertEquals("K1", text(R.id.txtBusNumber));
        // Along K1 towards Pasar Pagi Jalan Delima
        host.fix(3.0960, 101.6290, 3, 95);
        host.fix(3.0958, 101.6318, 3, 95);
        // The exact double comparison holds because the posted longitude is checked against the
        // same literal that was fed in. Once the second fix is posted, every earlier post must
        // carry this journey's id too.
        host.runUntil(() -> posted().get(posted().size() - 1).lng() == 101.6318);
        for (BackendServer.TrackedLocation location : posted()) {
            assertEquals(journey.id(), location.journeyId());
        }
        // After the two eastward fixes, the map's current-stop colour sits on the stop after the
        // boarding one.
        assertEquals("Pasar Pagi Jalan Delima", currentStopOnTheMap());
    }

    @Test
    public void keepTheStopWhenAFixHeadsAwayFromEveryStopAhead() {
        launchNearTheRoutes();
        startJourney();
        host.fix(3.0960, 101.6290, 3, 95);
        host.fix(3.0958, 101.6318, 3, 95);
        // Back west, against the heading of every stop ahead (about 110 degrees)
        host.fix(3.0958, 101.6300, 3, 270);
        host.runUntil(() -> posted().get(posted().size() - 1).lng() == 101.6300);
        assertTrue(main.currentCardFragment() instanceof TrackingFragment);
        assertEquals("Pasar Pagi Jalan Delima", currentStopOnTheMap());
    }

    @Test
    public void sayWhetherOnTheBus() {
        launchNearTheRoutes();
        startJourney();
        // The on-bus question is hidden right after the start. board() waits for it to show, and
        // tapping yes hides it again.
        assertFalse(card().findViewById(R.id.layout_notify_on_bus).isShown());
        board();
        assertFalse(card().findViewById(R.id.layout_notify_on_bus).isShown());
        assertEquals("On the bus", text(R.id.tracking_txt_panel_header));
        // The service posts what follows as on board
        host.fix(3.0958, 101.6318, 8, 95);
        host.runUntil(() -> posted().get(posted().size() - 1).lng() == 101.6318);
        // The first posted location comes from before boarding, so its iob is false, while the
        // last one, sent after the yes, is true.
        assertFalse(posted().get(0).iob());
        assertTrue(posted().get(posted().size() - 1).iob());
    }

    @Test
    public void arrive() {
        launchNearTheRoutes();
        startJourney();
        board();
        rideToKlinik();
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog arrival = ShadowDialog.getLatestDialog();
        assertTrue(arrival.isShowing());
        // The stand-in has one journey today
        assertEquals("Trips you have shared today: 1. Thank you for helping other riders!",
                ((TextView) arrival.findViewById(R.id.txt_arrival_description)).getText().toString());
        assertEquals("Arrived", text(R.id.tracking_txt_panel_header));
    }

    @Test
    public void stopAJourney() {
        launchNearTheRoutes();
        startJourney();
        // The card's back control asks; "no" keeps the journey
        card().findViewById(R.id.navIcon).performClick();
        host.runUntil(() -> true);
        // The latest dialog is the one the back control just opened, and its message must be the
        // stop-journey question.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_stop_journey_message),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.runUntil(() -> true);
        assertTrue(main.currentCardFragment() instanceof TrackingFragment);
        // Back asks too; "yes" stops tracking and goes back to the routes
        main.onBackPressed();
        // getLatestDialog keeps returning the dismissed first dialog until a new one is shown,
        // hence the wait for a different one.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != ask);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> main.currentCardFragment() instanceof ChooseBusFragment);
        // The location service must have left the foreground once the journey was stopped.
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
        int sent = posted().size();
        host.fix(3.0960, 101.6290, 3, 95);
        long end = System.currentTimeMillis() + 1000;
        host.runUntil(() -> System.currentTimeMillis() > end);
        // One real second with a fresh fix: the posted count must stay the same, showing that
        // stopping tracking also stopped posting.
        assertEquals(sent, posted().size());

        // Once arrived, the card's back control ends the journey without asking
        startJourney();
        board();
        rideToKlinik();
        // The stop confirmation is still the latest dialog until the arrival dialog opens.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != confirm);
        Dialog arrival = ShadowDialog.getLatestDialog();
        arrival.findViewById(R.id.img_arrival_dialog_close).performClick();
        card().findViewById(R.id.navIcon).performClick();
        host.runUntil(() -> main.currentCardFragment() instanceof ChooseBusFragment);
        // The back control opened no new dialog after the arrival dialog was closed, so the
        // arrival dialog is still the latest.
        assertSame(arrival, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aRestoredTrackingCardWithoutItsRouteGoesBackToTheRoutes() throws Exception {
        launchNearTheRoutes();
        startJourney();
        // The screen comes back as after its process ended in the background: no routes held
        Field routes = RouteHolder.class.getDeclaredField("instance");
        // The static instance field is made accessible so that it can be cleared once the old
        // activity is gone.
        routes.setAccessible(true);
        Bundle saved = new Bundle();
        // The state is saved before destroy, as when the system ends a backgrounded process.
        // Clearing RouteHolder's instance afterwards leaves the restored tracking card without its
        // route.
        host.controller.pause().stop().saveInstanceState(saved).destroy();
        routes.set(null, null);
        // setup(saved) restores the activity from the bundle. The test then expects it to fall
        // back to the route list card.
        main = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(saved).get();
        host.runUntil(() -> main.currentCardFragment() instanceof ChooseBusFragment);
    }

    @Test
    public void resumeAJourney() {
        launchNearTheRoutes();
        startJourney();
        // Destroyed without saving state, so the relaunched activity can only find the journey
        // through what the app kept elsewhere.
        host.controller.pause().stop().destroy();
        main = host.launch();
        host.runUntil(() -> main.currentCardFragment() instanceof TrackingFragment);
        assertEquals("K1", text(R.id.txtBusNumber));
        // The user never boarded before the restart, so the restored card must still be waiting
        // for the bus.
        assertEquals("Waiting for the bus", text(R.id.tracking_txt_panel_header));
        host.runUntil(() -> !map().getLines().isEmpty());
    }
}
