/*
 * Tests LocationService directly, without an activity. The @Before method starts it with the
 * starttracking action and isTracking false, binds it and sends message 1 with a replyTo Messenger
 * on the main looper, so every message the service sends back lands in replies. last(what) picks
 * the newest reply with that what. Fixes go through AppHost.gpsFix and broadcasts are limited to
 * this package; each is followed by idle() so the main looper has handled it before any assertion.
 * starts numbers startCommand calls as the system's startId would.
 */
package com.bridalor.app.LocationService;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;

import com.bridalor.app.AppHost;
import com.bridalor.app.R;
import com.bridalor.app.TestBackend;
import com.bridalor.server.BackendServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives LocationService as MainActivity does: start, bind, message 1 with replyTo, broadcasts.
 * The service's package is instrumented so that its System.currentTimeMillis follows the looper
 * clock that idleFor advances.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bridalor.app.LocationService")
public class LocationServiceJobsTest {

    @Rule
    public final TestBackend backend = new TestBackend();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds copies of the service's replies, in the order they arrived.
     */
    private final List<Message> replies = new ArrayList<>();
    /**
     * Shadow of the LocationManager; used to switch the GPS provider and to feed fixes.
     */
    private ShadowLocationManager gps;
    private ServiceController<LocationService> service;
    /**
     * Last startId used; every startCommand here pre-increments it.
     */
    private int starts;

    @Before
    public void startAndBind() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        Intent start = new Intent(app, LocationService.class)
                .setAction("com.bridalor.app.intent.starttracking").putExtra("isTracking", false);
        // Create, then the first startCommand with flags 0 and startId 1.
        service = Robolectric.buildService(LocationService.class, start).create().startCommand(0, ++starts);
        Message hello = Message.obtain(null, 1);
        hello.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles the original once handleMessage returns.
                replies.add(Message.obtain(msg));
            }
        });
        // The service's binder is wrapped in a Messenger, so message 1 reaches its handler as a
        // bound client's would.
        new Messenger(service.get().onBind(start)).send(hello);
        idle();
    }

    private static void idle() {
        // Runs every task due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The last match wins, so this is the newest reply with that what, or null if there is none.
     */
    private Message last(int what) {
        Message found = null;
        for (Message m : replies) if (m.what == what) found = m;
        return found;
    }

    private void broadcast(String action) {
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        idle();
    }

    private Location fix(double lat, double lng, float speed) {
        Location l = AppHost.gpsFix(app, lat, lng, speed, 0);
        idle();
        return l;
    }

    private void startTracking(double destLat, double destLng) {
        // Destination with an empty provider name and bearing 0, passed as a Parcelable extra.
        Location dest = new Location("");
        dest.setLatitude(destLat);
        dest.setLongitude(destLng);
        dest.setBearing(0);
        // withIntent swaps in the tracking intent, and startCommand delivers it with the next
        // startId.
        service.withIntent(new Intent(app, LocationService.class)
                .setAction("com.bridalor.app.intent.starttracking")
                .putExtra("routeId", "K1").putExtra("routeName", "K1").putExtra("signName", "Sentral")
                .putExtra("operatorName", "Kenari").putExtra("destinationLocation", dest)
                .putExtra("isTracking", true)).startCommand(0, ++starts);
        idle();
    }

    @Test
    public void fixesProviderTogglesAndConnectivityReachTheBoundClient() {
        fix(3.0958386, 101.6260689, 0);
        // The fix comes back to the client in reply 5, under "location".
        Location sent = last(5).getData().getParcelable("location");
        assertEquals(101.6260689, sent.getLongitude(), 1e-7);

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        // Turning the provider off sends reply 7 and turning it on sends reply 8, each naming the
        // provider.
        assertEquals("gps", last(7).getData().getString("provider"));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        idle();
        assertEquals("gps", last(8).getData().getString("provider"));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        // With no active network, the connectivity broadcast brings reply 9 with netstatus false.
        assertFalse(last(9).getData().getBoolean("netstatus"));
    }

    @Test
    public void trackedFixesArePostedUntilTrackingStops() {
        TestBackend.fetchClientToken(app);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        startTracking(3.1, 101.63);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground text is the routeName, then To, then the signName extras.
        assertEquals("K1 To Sentral", shadowOf(shown).getContentText().toString());
        // No idle here; the idle inside the next fix delivers this journey id.
        app.sendBroadcast(new Intent("com.bridalor.app.intent.getjourneyid")
                .setPackage(app.getPackageName()).putExtra("journeyId", "J7"));

        fix(3.0960, 101.6262, 1);
        // The post to the backend does not finish within idle(), so waitFor polls until the server
        // has recorded exactly one location.
        TestBackend.waitFor(() -> backend.server.trackedLocations().size() == 1);
        BackendServer.TrackedLocation posted = backend.server.trackedLocations().get(0);
        assertEquals("J7", posted.journeyId());
        assertEquals("K1", posted.routeId());
        assertEquals(3.0960, posted.lat(), 1e-6);

        broadcast("com.bridalor.app.intent.stoptracking");
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        fix(3.0962, 101.6264, 1);
        // After stop, the foreground is dropped and fix replies report tracking false.
        assertFalse(last(5).getData().getBoolean("tracking"));
    }

    @Test
    public void aFastFixAsksWhetherTheUserIsOnTheBus() {
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        startTracking(3.1, 101.63);
        // Speed is in metres per second; at 6 while tracking, the service sends reply 14 and posts
        // notification 2 asking the question.
        fix(3.0958, 101.6260, 6);
        assertNotNull(last(14));
        Notification ask = shadowOf(notifications).getNotification(2);
        assertEquals(app.getString(R.string.dialog_user_on_bus_message),
                shadowOf(ask).getBigText().toString());
        broadcast("com.bridalor.app.intent.ONBUS.YES");
        // Answering yes gives reply 16 with isOnBoard true and cancels notification 2.
        assertTrue(last(16).getData().getBoolean("isOnBoard"));
        assertNull(shadowOf(notifications).getNotification(2));

        broadcast("com.bridalor.app.intent.stoptracking");
        startTracking(3.1, 101.63);
        // Cleared so last() sees only this second run.
        replies.clear();
        fix(3.0960, 101.6260, 6);
        assertNotNull(last(14));
        assertNull(last(16));
        // With no answer, advancing the looper clock by progress_onbus_waiting_time milliseconds
        // makes the service mark the user on board itself and clear the question.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                app.getResources().getInteger(R.integer.progress_onbus_waiting_time)));
        assertTrue(last(16).getData().getBoolean("isOnBoard"));
        assertNull(shadowOf(notifications).getNotification(2));
    }

    @Test
    public void arrivalIsAnnouncedNearTheDestinationFiveMinutesAfterBoarding() {
        List<Intent> arrivals = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                arrivals.add(intent);
            }
        }, new IntentFilter("com.bridalor.app.intent.userarrivedevent"));
        startTracking(3.1000, 101.6300);
        // 0.0050 degrees of latitude south of the destination, about 556 m at 111.2 km per degree.
        fix(3.0950, 101.6300, 6);
        broadcast("com.bridalor.app.intent.ONBUS.YES");

        // About 78 m from the destination (0.0007 degrees), but the clock has not moved since
        // boarding, so no arrival is sent.
        fix(3.0993, 101.6300, 6);
        assertTrue(arrivals.isEmpty());
        // Looper time moves six minutes, and the service's instrumented currentTimeMillis follows
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        // About 44 m away (0.0004 degrees) after the wait, so exactly one arrival is announced.
        fix(3.0996, 101.6300, 6);
        assertEquals(1, arrivals.size());

        // Tracking started with no destination follows the ride without announcing an arrival
        broadcast("com.bridalor.app.intent.stoptracking");
        // No destination and no name extras, only the route id and the tracking flag.
        service.withIntent(new Intent(app, LocationService.class)
                .setAction("com.bridalor.app.intent.starttracking")
                .putExtra("routeId", "K1").putExtra("isTracking", true)).startCommand(0, ++starts);
        broadcast("com.bridalor.app.intent.ONBUS.YES");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        fix(3.0999, 101.6300, 6);
        // Fixes are still reported in reply 5 while the arrival count stays at 1.
        assertEquals(101.6300, last(5).getData().<Location>getParcelable("location").getLongitude(), 1e-7);
        assertEquals(1, arrivals.size());
    }
}
