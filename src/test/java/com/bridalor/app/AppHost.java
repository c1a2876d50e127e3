/*
 * Sets up a Robolectric environment that acts as the device for the app's tests, extending
 * TestBackend and used as a JUnit rule by the tests. before() first runs TestBackend's setup. It
 * then fixes the device id, grants location permissions, posts a sticky connectivity broadcast and
 * builds a LocationService whose binder is registered, so the activity's bindService reaches that
 * one instance. launch(), fix() and runUntil() all wait through runUntil, which on every poll
 * hands queued startService intents to that instance, because Robolectric only records them.
 * Fields stay null until before() has run, and controller stays null until launch().
 */
package com.bridalor.app;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.bridalor.app.LocationService.LocationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the device for the app under Robolectric: the backend stand-in (as
 * TestBackend), a device id, the location permission the user grants, the location service that
 * the activity starts and binds (started intents are handed to it as the system would), and fixes
 * given to the LocationManager.
 */
public class AppHost extends TestBackend {

    /**
     * Application context shared by every helper; assigned in before().
     */
    public Application app;
    /**
     * Created but never started here; deliverServiceStarts calls onStartCommand on this instance
     * directly.
     */
    public ServiceController<LocationService> service;
    /**
     * Assigned by launch(); tests use it to drive lifecycle steps such as pause and resume.
     */
    public ActivityController<MainActivity> controller;
    /**
     * Counts delivered starts so each onStartCommand gets a fresh startId: 1, 2, 3 and so on.
     */
    private int startId;

    @Override
    protected void before() throws Throwable {
        super.before();
        // Frames come as the clock moves, as on a device, so animations take their time.
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID, so the device id the app reads is the same in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b7c1d9e3a4b60");
        // Granted before launch so the activity does not stop at a permission request; a test can
        // deny them again before calling launch().
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The device's connectivity state, which a receiver of it gets as soon as it registers
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The same intent builds the service and asks it for its binder, so bound clients get that
        // instance's binder.
        Intent bind = new Intent(app, LocationService.class);
        service = Robolectric.buildService(LocationService.class, bind).create();
        // From here, any bindService for this component is connected to the binder of the service
        // built above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
                service.get().onBind(bind));
    }

    /** Starts MainActivity as the launcher does. */
    public MainActivity launch() {
        // The package manager's launch intent is the manifest's main launcher entry, as a tap on
        // the icon sends.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, post-create, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // The condition is already true, so this delivers any service starts queued during setup
        // and lets waitFor run one round.
        runUntil(() -> true);
        return controller.get();
    }

    /** Hands every intent started for the location service to it. */
    public void deliverServiceStarts() {
        Intent started;
        // getNextStartedService removes each intent from the queue and returns null once it is
        // empty, so the loop drains it; intents for other components are dropped undelivered.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (LocationService.class.getName().equals(started.getComponent().getClassName())) {
                // Flags 0; the pre-increment makes the first delivered start 1.
                service.get().onStartCommand(started, 0, ++startId);
            }
        }
    }

    /** Like TestBackend.waitFor, handing service starts on meanwhile. */
    public void runUntil(BooleanSupplier condition) {
        TestBackend.waitFor(() -> {
            // Starts are delivered before the condition is checked, so a start queued by the
            // previous round's work is handled before the next check.
            deliverServiceStarts();
            return condition.getAsBoolean();
        });
    }

    /** Gives the GPS provider a fix, as the device would. */
    public void fix(double lat, double lng, float speed, float bearing) {
        gpsFix(app, lat, lng, speed, bearing);
        // Lets the app react to the fix, including any service start it causes.
        runUntil(() -> true);
    }

    /** Hands a fix to the GPS provider of the LocationManager and returns it. */
    public static Location gpsFix(Context context, double lat, double lng, float speed, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setBearing(bearing);
        // 5 m accuracy; the wall-clock time and elapsed-realtime stamps both come from the current
        // clocks, which Robolectric controls.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the listeners registered for the GPS provider.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        return location;
    }
}
