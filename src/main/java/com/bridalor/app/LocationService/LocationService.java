/*
 * Keeps the device's location during a bus journey, passes fixes and status to bound clients
 * through Messengers, and queues location records for upload. Fixes from the fused location
 * provider reach locationListener, which shifts the current and previous pair and broadcasts it.
 * While tracking, it either detects boarding from speed or checks for arrival, then appends a
 * record and calls sendPendingLocations. Boarding state moves through onBoard, onBusConfirmed and
 * notOnBoardWaiting, driven by speed, notification buttons, client messages and two delayed
 * timers. startLocationUpdates needs a connected Google API client, so it runs from onConnected
 * and from onStartCommand only once connected.
 */
package com.bridalor.app.LocationService;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bridalor.app.FirebaseServices.BridalorAnalyticsEvents;
import com.bridalor.app.Model.LocationModel;
import com.bridalor.app.Model.PointLocationModel;
import com.bridalor.app.Model.TrackedLocationHolder;
import com.bridalor.app.Model.TrackedPointLocationHolder;
import com.bridalor.app.R;
import com.bridalor.app.api.GsonRequest;
import com.bridalor.app.api.RequestHolder;
import com.bridalor.app.api.WebApiClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Serves as its own Google API connection callback and as the fallback provider's listener; only
 * that provider's status and enable/disable callbacks are used, and they are forwarded to clients.
 */
public class LocationService extends Service
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, FallbackLocationProvider.FallbackListener {

    /**
     * Set only by the getjourneyid broadcast; fixes and point records are queued only while this
     * is non-null.
     */
    private String journeyId;
    /**
     * Route details come from the starttracking extras; they are returned to clients on message 12
     * and used in the notification text and analytics.
     */
    private String routeId;
    private String routeName;
    private String signName;
    private String operatorName;

    /**
     * Set true by any fix; the delayed check in startLocationUpdates reports GPS as unavailable if
     * it is still false when the waiting time ends.
     */
    private boolean locationFixed;

    /**
     * Reply Messengers added by message 1 and removed by message 2, or dropped when a send throws
     * RemoteException; every broadcast loops over a copy, so removing a client inside the loop
     * does not disturb the iteration.
     */
    private List<Messenger> clients = new ArrayList<>();
    private ConnectivityReceiver networkReceiver = null;
    /**
     * Starts false and changes only through the connectivity callback; while false,
     * sendPendingLocations sends nothing and records stay queued.
     */
    private boolean networkAvailable;
    private boolean tracking;
    /**
     * True once the user is taken to be on the bus, either by answering yes or by the prompt
     * timing out; from then on every fix runs checkArrival instead of the speed check.
     */
    private boolean onBoard;
    /**
     * Once true, the speed check never prompts again, so the on-bus question is asked at most once
     * until tracking stops.
     */
    private boolean onBusConfirmed;
    /**
     * True after the user answers no; it blocks further speed prompts until the not-on-board timer
     * fires or the user slows below the speed threshold.
     */
    private boolean notOnBoardWaiting;
    /**
     * Limits the arrival analytics event to one per trip; only stoptracking resets it.
     */
    private boolean arrivalNotified;

    /**
     * The last two fixes, shifted on every fix; checkArrival takes the direction of travel from
     * previous to current.
     */
    private Location currentLocation;
    private Location previousLocation;
    /**
     * From the starttracking extras; checkArrival compares its bearing with the direction of
     * travel and measures the distance to it.
     */
    private Location destinationLocation;

    /**
     * Created once in onCreate and stopped in onDestroy.
     */
    private FallbackLocationProvider gpsStatusMonitor;
    /**
     * Its binder is what onBind returns, so every client message reaches IncomingHandler.
     */
    private final Messenger messenger = new Messenger(new IncomingHandler(this));

    /**
     * Shared singleton queues; records stay in them after upload with their sent flag set, and
     * sendPendingLocations walks them in full.
     */
    TrackedLocationHolder locationHolder = TrackedLocationHolder.getInstance();
    TrackedPointLocationHolder pointLocationHolder = TrackedPointLocationHolder.getInstance();

    /**
     * Seconds since the epoch when tracking began; 0 means no trip, and the duration reports skip
     * it.
     */
    private long tripStartTime = 0;
    /**
     * Seconds since the epoch, set by reportBoardingTime; checkArrival waits 300 seconds after it
     * and reportSegmentTime measures from it.
     */
    private long boardingTime = 0;

    private static boolean isServiceRunning = false;

    /** The manifest's signature permission that senders of the app's own broadcasts hold. */
    public static final String BROADCAST_PERMISSION = "com.bridalor.app.permission.APP_BROADCAST";

    /**
     * Fetched on demand by the notification methods, since a cancel can come before any
     * notification was shown.
     */
    private NotificationManager notificationManager;

    /**
     * Both handlers are created with the service, so the timeouts run on that thread's looper, the
     * same one that delivers broadcasts to actionReceiver.
     */
    private Handler notOnBoardHandler = new Handler();
    private Handler onBusHandler = new Handler();

    /**
     * Ends the quiet period after a "no" answer, so a later speed-up can prompt again.
     */
    private Runnable notOnBoardTimeout =
            new Runnable() {
                @Override
                public void run() {
                    notOnBoardWaiting = false;
                }
            };

    /**
     * Runs if the on-bus prompt gets no answer within progress_onbus_waiting_time; it takes the
     * user as boarded and does what a "yes" answer does.
     */
    private Runnable onBusTimeout =
            new Runnable() {
                @Override
                public void run() {
                    // set onboard by default
                    onBoard = true;
                    onBusConfirmed = true;
                    broadcastOnBoardState();
                    cancelOnBusNotification();
                    reportBoardingTime();
                }
            };

    /**
     * Built once in buildGoogleApiClient during onCreate.
     */
    GoogleApiClient googleApiClient;
    /**
     * Listener for the high-accuracy request made at the end of startLocationUpdates; onDestroy
     * removes it.
     */
    LocationListener locationListener =
            new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {

                    // Shift before overwriting so previousLocation keeps the prior fix for the
                    // bearing in checkArrival.
                    previousLocation = currentLocation;
                    currentLocation = location;

                    locationFixed = true;

                    // Clients get every fix, whether or not a trip is tracked, marked as accurate
                    // and current.
                    broadcastLocation(
                            currentLocation, previousLocation, true, true);

                    if (tracking) {
                        if (!onBoard) {

                            // getSpeed is in metres per second and is compared directly with the
                            // resource value; for example, with a threshold of 5, a fix at 7
                            // prompts and one at 3 does not, provided the question is not settled
                            // and no "no" is pending.
                            if (location.getSpeed()
                                            >= getResources()
                                            .getInteger(R.integer.min_speed_on_board)
                                    && !onBusConfirmed
                                    && !notOnBoardWaiting) {
                                // Tells clients with code 14, shows the Yes/No notification and
                                // starts the timeout that defaults to boarded.
                                broadcastOnBoardConfirmed();
                                showOnBusNotification();
                                startOnBusTimer();
                            }
                            // Dropping below the threshold after a "no" ends the quiet period
                            // early, so the next speed-up prompts again.
                            if (notOnBoardWaiting
                                    && location.getSpeed()
                                    < getResources()
                                    .getInteger(R.integer.min_speed_on_board)) {
                                Log.d(
                                        "BridaLor",
                                        "onLocationChanged: user slowed down "
                                                + location.getSpeed());
                                notOnBoardWaiting = false;
                            }
                        } else {
                            checkArrival();
                        }
                        // Without a journey id the fix is only broadcast, never queued.
                        if (journeyId != null) {
                            locationHolder.getLocationsModel().add(createLocationModel(location));
                        }
                        // Every fix also retries any earlier unsent records.
                        sendPendingLocations();
                    }
                }
            };

    FirebaseAnalytics firebaseAnalytics;

    /**
     * Handles client messages by msg.what, reaching the service through a weak reference and
     * ignoring messages once it is gone.
     */
    private static class IncomingHandler extends Handler {
        private LocationService service;
        private final WeakReference<LocationService> serviceRef;

        public IncomingHandler(LocationService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            Location location;

            if (serviceRef.get() != null) {
                service = serviceRef.get();
                Log.d("BridaLor", "handleMessageFromActivity: " + msg.what);
                switch (msg.what) {
                    // ArrayList allows duplicates, so a client that registers twice gets each
                    // broadcast twice, and one message 2 removes only the first entry.
                    case 1:
                        service.clients.add(msg.replyTo);
                        break;
                    case 2:
                        service.clients.remove(msg.replyTo);
                        break;
                    // These codes are accepted and do nothing, so they never reach the default
                    // Handler handling.
                    case 3:
                    case 5:
                    case 10:
                    case 11:
                        break;
                    // Replies to the sender with the tracking flag and, only while tracking, the
                    // journey and route details; a failed reply is only logged.
                    case 12:
                        try {
                            Message res = Message.obtain(null, 12);
                            Bundle b = new Bundle();
                            b.putBoolean("isTracking", service.tracking);
                            if (service.tracking) {
                                b.putString("journeyId", service.journeyId);
                                b.putString("routeId", service.routeId);
                                b.putString("routeName", service.routeName);
                                b.putString("signName", service.signName);
                                b.putString("operatorName", service.operatorName);
                            }

                            res.setData(b);
                            msg.replyTo.send(res);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 13:
                        // Prefers the fused provider's last location; if that is null or location
                        // permission is missing, it uses the last fix this service received. No
                        // point is queued when there is no location or no journey id.
                        try {
                            location = LocationServices.FusedLocationApi.getLastLocation(service.googleApiClient);
                        } catch (SecurityException e) {
                            location = null;
                        }
                        if (location == null) {
                            location = service.currentLocation;
                        }
                        if (location != null && service.journeyId != null) {
                            service.pointLocationHolder
                                    .getPointLocationsModel()
                                    .add(
                                            new PointLocationModel(
                                                    location,
                                                    service.journeyId,
                                                    service.routeId,
                                                    "BS",
                                                    ""));
                            service.sendPendingLocations();
                        }
                        break;
                    // A client's answer to the on-bus question. Yes confirms boarding, logs it and
                    // stamps boardingTime; no starts the quiet period. Either way the pending
                    // timeout and the prompt are cancelled.
                    case 15:
                        service.onBoard = msg.getData().getBoolean("isOnBus");

                        if (service.onBoard) {
                            service.onBusConfirmed = true;
                            BridalorAnalyticsEvents.getInstance()
                                    .logConfirmOnBoard(
                                            service.firebaseAnalytics,
                                            service.routeId,
                                            service.routeName);
                            service.reportBoardingTime();
                        } else {
                            BridalorAnalyticsEvents.getInstance()
                                    .logConfirmNotOnBoard(
                                            service.firebaseAnalytics,
                                            service.routeId,
                                            service.routeName);
                            service.notOnBoardWaiting = true;
                            service.startNotOnBoardTimer();
                        }
                        service.cancelOnBusTimer();
                        service.cancelOnBusNotification();
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Receives only broadcasts from senders holding BROADCAST_PERMISSION, as set in
     * registerActionReceiver.
     */
    BroadcastReceiver actionReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // From the Exit action of the foreground notification. The reports run before
                    // tracking is cleared because both require tracking to be true.
                    if (intent.getAction().equals("com.bridalor.app.intent.CLOSE_ACTIVITY")) {
                        cancelForegroundNotification();
                        cancelOnBusNotification();
                        reportSegmentTime();
                        reportTripDuration();
                        tracking = false;
                        onBoard = false;
                        onBusConfirmed = false;
                        notOnBoardWaiting = false;
                        cancelNotOnBoardTimer();
                        cancelOnBusTimer();
                        stopForeground(true);
                        stopSelf();
                    } else if (intent.getAction().equals("com.bridalor.app.intent.ONBUS.YES")) {
                        onBoard = true;
                        onBusConfirmed = true;
                        cancelNotOnBoardTimer();
                        cancelOnBusTimer();
                        broadcastOnBoardState();
                        cancelOnBusNotification();
                        BridalorAnalyticsEvents.getInstance()
                                .logConfirmOnBoard(
                                        firebaseAnalytics, routeId, routeName);
                        reportBoardingTime();
                    } else if (intent.getAction().equals("com.bridalor.app.intent.ONBUS.NO")) {
                        onBoard = false;
                        notOnBoardWaiting = true;
                        startNotOnBoardTimer();
                        cancelOnBusTimer();
                        broadcastOnBoardState();
                        cancelOnBusNotification();

                        BridalorAnalyticsEvents.getInstance()
                                .logConfirmNotOnBoard(
                                        firebaseAnalytics, routeId, routeName);

                    } else if (intent.getAction().equals("com.bridalor.app.intent.stoptracking")) {
                        // Ends the trip like CLOSE_ACTIVITY, but the service keeps running, so
                        // bound clients still get location fixes.
                        cancelForegroundNotification();
                        cancelOnBusNotification();
                        cancelNotOnBoardTimer();
                        cancelOnBusTimer();
                        reportSegmentTime();
                        reportTripDuration();
                        onBusConfirmed = false;
                        notOnBoardWaiting = false;
                        tracking = false;
                        onBoard = false;
                        arrivalNotified = false;
                        stopForeground(true);
                    } else if (intent.getAction().equals("com.bridalor.app.intent.activitydestroyed")) {
                        // The service outlives its screens only while a trip is tracked.
                        if (!tracking) stopSelf();
                    } else if (intent.getAction().equals("com.bridalor.app.intent.getjourneyid")) {
                        // The journey id arrives on its own, after or apart from the start
                        // command; fixes before it are not queued.
                        journeyId = intent.getExtras().getString("journeyId");
                    } else if (intent.getAction().equals("com.bridalor.app.intent.activity_stopped")) {
                        if (!tracking) {
                            stopSelf();
                        }
                    }
                }
            };

    /**
     * Tags the fix with the journey and route current at queue time, so later route changes do not
     * alter queued records.
     */
    private LocationModel createLocationModel(Location location) {
        return new LocationModel(location, journeyId, routeId);
    }

    /**
     * Sends code 5 to every client; lastTwoLocation carries the prior fix or null, and a client
     * whose send fails is dropped.
     */
    private void broadcastLocation(
            Location location, Location lastTwoLocation, boolean isAccurate, boolean isCurrentLocation) {
        for (Messenger messenger : new ArrayList<>(clients)) {
            try {
                Bundle b = new Bundle();
                b.putParcelable("location", location);
                b.putParcelable("lastTwoLocation", lastTwoLocation);
                b.putBoolean("tracking", tracking);
                b.putBoolean("isAccurate", isAccurate);
                b.putBoolean("isCurrentLocation", isCurrentLocation);

                Message message = Message.obtain(null, 5);
                message.setData(b);
                messenger.send(message);
            } catch (RemoteException e) {
                clients.remove(messenger);
            }
        }
    }

    /**
     * Sends code 9 with the new connectivity state.
     */
    private void broadcastNetworkStatus(boolean netstatus) {
        for (Messenger messenger : new ArrayList<>(clients)) {
            try {
                Bundle b = new Bundle();
                b.putBoolean("netstatus", netstatus);

                Message message = Message.obtain(null, 9);
                message.setData(b);
                messenger.send(message);
            } catch (RemoteException e) {
                clients.remove(messenger);
            }
        }
    }

    /**
     * The isSending flag keeps a record from being posted twice while a request is in flight,
     * since sendPendingLocations runs on every fix. The onBoard value sent is the one at post
     * time, not when the fix was taken.
     */
    private void sendLocation(int index) {
        final LocationModel model = locationHolder.getLocationsModel().get(index);
        if (!model.getIsSending()) {
            model.setIsSending(true);
            WebApiClient.getInstance(getApplicationContext())
                    .postLocation(
                            model,
                            onBoard,
                            this,
                            new RequestHolder<GsonRequest<Void>, Void>() {

                                @Override
                                public void onError(
                                        VolleyError error, GsonRequest<Void> request) {
                                    super.onError(error, request);
                                    // Clearing the flag before the retry lets this record be
                                    // posted again; the retry also walks the whole queue again.
                                    model.setIsSending(false);
                                    sendPendingLocations();
                                }

                                @Override
                                public void onSuccess(Void result, GsonRequest<Void> request) {
                                    super.onSuccess(result, request);
                                    model.setIsSending(false);
                                    model.setIsSent(true);
                                }
                            });
        }
    }

    /**
     * Sends code 6 with the fallback provider's status and extras.
     */
    private void broadcastGpsStatus(String provider, int status, Bundle locationBundle) {
        for (Messenger messenger : new ArrayList<>(clients)) {
            try {
                Bundle b = new Bundle();
                b.putString("provider", provider);
                b.putInt("status", status);
                b.putBundle("locationBundle", locationBundle);

                Message message = Message.obtain(null, 6);
                message.setData(b);
                messenger.send(message);
            } catch (RemoteException e) {
                clients.remove(messenger);
            }
        }
    }

    /**
     * Code 8 means the provider became available and code 7 means it did not; startLocationUpdates
     * also sends 7 for GPS when no fix arrives in time.
     */
    private void broadcastGpsAvailability(String provider, boolean available) {
        for (Messenger messenger : new ArrayList<>(clients)) {
            try {
                Bundle b = new Bundle();
                b.putString("provider", provider);

                if (available) {
                    Message message = Message.obtain(null, 8);
                    message.setData(b);
                    messenger.send(message);
                } else {
                    Message message = Message.obtain(null, 7);
                    message.setData(b);
                    messenger.send(message);
                }
            } catch (RemoteException e) {
                clients.remove(messenger);
            }
        }
    }

    /**
     * Same in-flight guard and retry-on-error as sendLocation; a successful point upload also
     * sends code 13 to all clients.
     */
    private void sendPointLocation(int index) {
        final PointLocationModel model =
                pointLocationHolder.getPointLocationsModel().get(index);

        if (!model.getIsSending()) {
            model.setIsSending(true);
            WebApiClient.getInstance(getApplicationContext())
                    .postPoint(
                            model,
                            this,
                            new RequestHolder<GsonRequest<Void>, Void>() {
                                @Override
                                public void onError(
                                        VolleyError error, GsonRequest<Void> request) {
                                    model.setIsSending(false);
                                    sendPendingLocations();
                                }

                                @Override
                                public void onSuccess(Void result, GsonRequest<Void> request) {
                                    model.setIsSending(false);
                                    model.setIsSent(true);
                                    sendMessageToClients(13);
                                }
                            });
        }
    }

    /**
     * Reports arrival when the destination is within arrival_min_distance_in_meter, the direction
     * of travel is within 90 degrees of the destination's bearing, and more than 300 seconds have
     * passed since boarding. With no destination or no previous fix, it never reports.
     */
    private void checkArrival() {

        float distance = destinationLocation == null ? 0 : destinationLocation.distanceTo(currentLocation);
        Float currentAngle = null, relativeAngle = null;
        if (previousLocation != null) {
            currentAngle = previousLocation.bearingTo(currentLocation);
            // bearingTo gives -180 to 180; adding 360 to negatives puts it on the same 0 to 360
            // scale as getBearing.
            if (currentAngle < 0) {
                currentAngle += 360;
            }

            if (destinationLocation != null) {
                relativeAngle = Math.abs(currentAngle - destinationLocation.getBearing());
                // Takes the smaller angle between the two headings; for a heading of 350 and a
                // destination bearing of 10, the raw difference of 340 becomes 20.
                if (relativeAngle > 180) {
                    relativeAngle = 360 - relativeAngle;
                }
            }
        }

        long currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

        // arrival is not reported within five minutes of boarding
        if (destinationLocation != null
                && distance
                < getResources().getInteger(R.integer.arrival_min_distance_in_meter)
                && relativeAngle != null
                && relativeAngle < 90
                && currentTime - boardingTime > 300) {
            notifyArrival();
        }
    }

    /**
     * Sends the code to every client with an empty bundle, dropping clients whose send fails.
     */
    private void sendMessageToClients(int eventId) {
        for (Messenger messenger : new ArrayList<>(clients)) {
            try {
                Bundle b = new Bundle();
                Message message = Message.obtain(null, eventId);
                message.setData(b);
                messenger.send(message);
            } catch (RemoteException e) {
                clients.remove(messenger);
            }
        }
    }

    /**
     * The local broadcast goes out on every fix that meets the arrival test; only the analytics
     * event is limited to once per trip.
     */
    private void notifyArrival() {
        Intent intent = new Intent("com.bridalor.app.intent.userarrivedevent");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if (!arrivalNotified) {
            arrivalNotified = true;
            BridalorAnalyticsEvents.getInstance().logUserArrived(firebaseAnalytics, routeName);
        }
    }

    /**
     * The duration comes from a resource and is read as milliseconds by postDelayed; a repeated
     * start posts the runnable again rather than replacing it.
     */
    private void startNotOnBoardTimer() {
        notOnBoardHandler.postDelayed(
                notOnBoardTimeout,
                getResources().getInteger(R.integer.not_on_board_timer));
    }

    /**
     * Removing a runnable that is not posted does nothing, so callers cancel without checking.
     */
    private void cancelNotOnBoardTimer() {
        notOnBoardHandler.removeCallbacks(notOnBoardTimeout);
    }

    /**
     * Waits progress_onbus_waiting_time milliseconds for an answer before onBusTimeout takes the
     * user as boarded.
     */
    private void startOnBusTimer() {
        onBusHandler.postDelayed(
                onBusTimeout,
                getResources().getInteger(R.integer.progress_onbus_waiting_time));
    }

    private void cancelOnBusTimer() {
        onBusHandler.removeCallbacks(onBusTimeout);
    }

    /**
     * Logs the seconds since tripStartTime, only for trips where boarding was settled; for
     * example, a start at 1000 and a stop at 2800 logs 1800.
     */
    private void reportTripDuration() {
        long currentTime =
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        if (tracking && onBusConfirmed && tripStartTime > 0) {
            long duration = currentTime - tripStartTime;
            BridalorAnalyticsEvents.getInstance()
                    .logCompleteJourney(firebaseAnalytics, duration, routeId, routeName);
        }
    }

    /**
     * Logs the time from trip start to boarding when a trip is tracked, then stamps boardingTime
     * even when no trip is tracked.
     */
    private void reportBoardingTime() {
        long currentTime =
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        if (tracking && tripStartTime > 0) {
            long duration = currentTime - tripStartTime;
            BridalorAnalyticsEvents.getInstance()
                    .logUserInbound(firebaseAnalytics, routeName, duration);
        }
        boardingTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    /**
     * Logs the time spent on board, from boardingTime to now; it is skipped if the user never
     * boarded.
     */
    private void reportSegmentTime() {
        long currentTime =
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        if (tracking && boardingTime > 0) {
            long duration = currentTime - boardingTime;

            BridalorAnalyticsEvents.getInstance()
                    .logUserOutbound(firebaseAnalytics, routeName, duration);
        }
    }

    /**
     * If neither location permission is granted, it only asks for permission through a local
     * broadcast; the locationpermissiongranted start command calls back in here once connected.
     */
    private void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            Intent intent = new Intent("com.bridalor.app.intent.asklocationpermission");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        } else {
            Location lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            // A cached fix is sent as neither accurate nor current, and it does not shift the
            // current/previous pair.
            if (lastKnownLocation != null) {
                locationFixed = true;
                broadcastLocation(lastKnownLocation, null, false, false);
            } else {

                // With no cached fix, a one-shot request at a 300 ms interval and balanced power
                // removes itself after its first fix and passes that fix on as current but not
                // accurate.
                LocationRequest request =
                        LocationRequest.create();
                request.setInterval(300L).setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        googleApiClient,
                        request,
                        new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                LocationServices.FusedLocationApi.removeLocationUpdates(
                                        googleApiClient,
                                        this);

                                locationFixed = true;
                                previousLocation = currentLocation;
                                currentLocation = location;

                                broadcastLocation(
                                        currentLocation,
                                        previousLocation,
                                        false,
                                        true);
                            }
                        });
            }
            // After gps_waiting_time milliseconds, clients are told GPS is unavailable if no fix
            // has arrived from any source by then.
            new Handler()
                    .postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (!locationFixed) {
                                        broadcastGpsAvailability(
                                                LocationManager.GPS_PROVIDER, false);
                                    }
                                }
                            },
                            getResources().getInteger(R.integer.gps_waiting_time));

            // The main tracking request uses high accuracy and delivers a fix only after the
            // minimum interval and minimum displacement from the resources.
            LocationRequest locationRequest =
                    LocationRequest.create()
                            .setInterval(
                                    (long) getResources()
                                            .getInteger(R.integer.tracking_minimum_interval_time))
                            .setSmallestDisplacement(
                                    (float) getResources()
                                            .getInteger(R.integer.tracking_minimum_distance))
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
        }
    }

    /**
     * Sends only while networkAvailable is true, walking both queues by index; records already
     * sent are skipped, and those in flight are skipped inside sendLocation and sendPointLocation.
     */
    private void sendPendingLocations() {

        if (networkAvailable) {

            for (int i = 0; i < locationHolder.getLocationsModel().size(); i++) {
                if (!locationHolder.getLocationsModel().get(i).getSent()) {
                    sendLocation(i);
                }
            }

            for (int i = 0; i < pointLocationHolder.getPointLocationsModel().size(); i++) {
                if (!pointLocationHolder.getPointLocationsModel().get(i).getSent()) {
                    sendPointLocation(i);
                }
            }
        }
    }

    /**
     * Makes the service foreground with notification id 1, the same id
     * cancelForegroundNotification clears. Its content text reads, for example, "42 To Downtown";
     * the Exit action broadcasts CLOSE_ACTIVITY, and tapping it brings back the app's launcher
     * activity.
     */
    private void startForegroundNotification() {
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        getText(R.string.service_started);

        Intent closeIntent = new Intent("com.bridalor.app.intent.CLOSE_ACTIVITY");
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(
                        this,
                        0,
                        closeIntent,
                        0);

        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Bitmap icon =
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large_icon);

        Notification notification =
                new NotificationCompat.Builder(getApplicationContext())
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(String.format("%s To %s", routeName, signName))
                        .setSmallIcon(R.drawable.ic_location_pin)
                        .setLargeIcon(icon)
                        .addAction(
                                R.drawable.ic_close_white_24dp,
                                "Exit",
                                pendingIntent)
                        .setContentIntent(contentIntent)
                        .setOngoing(true)
                        .build();

        startForeground(1, notification);
    }

    /**
     * Posts the prompt as notification id 2. Both actions use request code 0, but their intents
     * have different actions, so they stay separate PendingIntents. The prompt can be dismissed,
     * which leaves the timeout to decide.
     */
    private void showOnBusNotification() {

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent onBoardYes = new Intent();
        onBoardYes.setAction("com.bridalor.app.intent.ONBUS.YES");
        PendingIntent pendingYesIntent =
                PendingIntent.getBroadcast(this, 0, onBoardYes, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent onBoardNo = new Intent();
        onBoardNo.setAction("com.bridalor.app.intent.ONBUS.NO");
        PendingIntent pendingNoIntent =
                PendingIntent.getBroadcast(this, 0, onBoardNo, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent resultIntent = new Intent("com.bridalor.app.intent.OPEN_ACTIVITY");
        PendingIntent pendingResultIntent =
                PendingIntent.getBroadcast(this, 0, resultIntent, 0);

        Bitmap icon =
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large_icon);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getApplicationContext())
                        .setContentTitle(getString(R.string.app_name))
                        .setStyle(
                                new NotificationCompat.BigTextStyle()
                                        .bigText(
                                                getString(
                                                        R.string.dialog_user_on_bus_message)))
                        .setLargeIcon(icon)
                        .setSmallIcon(R.drawable.ic_stat_ic_launcher)
                        .addAction(
                                R.drawable.ic_close_white_24dp,
                                "Not Yet",
                                pendingNoIntent)
                        .addAction(
                                R.drawable.ic_done_white_24dp,
                                "On Bus",
                                pendingYesIntent)
                        .setContentIntent(pendingResultIntent)
                        .setOngoing(false);

        notificationManager.notify(2, builder.build());
    }

    /**
     * Cancels prompt id 2; it is called on every path that settles the question or ends the trip.
     */
    private void cancelOnBusNotification() {
        if (notificationManager == null) {
            notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notificationManager.cancel(2);
    }

    /**
     * Removes foreground notification id 1 on close, stop and destroy.
     */
    private void cancelForegroundNotification() {
        if (notificationManager == null) {
            notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notificationManager.cancel(1);
    }

    /**
     * Sends code 16 with the current onBoard value to every client.
     */
    private void broadcastOnBoardState() {

        for (Messenger messenger : new ArrayList<>(clients)) {
            try {

                Bundle b = new Bundle();
                b.putBoolean("isOnBoard", onBoard);

                Message message = Message.obtain(null, 16);
                message.setData(b);
                messenger.send(message);

            } catch (RemoteException e) {
                clients.remove(messenger);
            }
        }
    }

    /**
     * Sends code 14 with no data when speed first suggests the user has boarded.
     */
    private void broadcastOnBoardConfirmed() {

        for (Messenger messenger : new ArrayList<>(clients)) {
            try {

                Message message = Message.obtain(null, 14);
                messenger.send(message);

            } catch (RemoteException e) {
                clients.remove(messenger);
            }
        }
    }

    /**
     * The receiver object is created only once. On connect, it also flushes the queued records; on
     * loss, it only flags offline and logs the reason.
     */
    public void registerNetworkReceiver() {

        if (networkReceiver == null) {

            networkReceiver =
                    new ConnectivityReceiver(
                            new ConnectivityReceiver.ConnectivityListener() {

                                @Override
                                public void onConnectivityChanged(ConnectivityManager manager) {
                                    NetworkInfo info = manager.getActiveNetworkInfo();
                                    if (info != null && info.isConnected()) {
                                        networkAvailable = true;

                                        broadcastNetworkStatus(true);
                                        sendPendingLocations();
                                    } else {
                                        networkAvailable = false;

                                        broadcastNetworkStatus(false);
                                        Log.w("BridaLor", "Network lost" + (info == null ? "" : ": " + info.getReason()));
                                    }
                                }
                            });
        }
        registerReceiver(networkReceiver, networkReceiver.getFilter());
    }

    /**
     * Fixes from the fallback provider are not used; only its status and provider callbacks reach
     * clients.
     */
    @Override
    public void onLocationUpdate(Location oldLocation, long oldTime, Location newLocation, long newTime) {

    }

    /**
     * Reconnects at once; a successful reconnection calls onConnected, which requests location
     * updates again.
     */
    @Override
    public void onConnectionSuspended(int i) {
        googleApiClient.connect();
    }

    /**
     * Clients bind to the Messenger's binder and talk to IncomingHandler through it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Location updates start only after the API client connects.
     */
    @Override
    public void onConnected(Bundle bundle) {
        startLocationUpdates();
    }

    /**
     * The ConnectionResult is passed on as the "error" extra of a local broadcast so a listener
     * can act on it.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("BridaLor", "GoogleApiClient connection failed: " + connectionResult.toString());
        Intent intent = new Intent("com.bridalor.app.intent.gmsconnectionfailed");
        intent.putExtra("error", connectionResult);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The receivers are registered before the API client connects, so broadcasts and connectivity
     * changes arriving during startup are handled.
     */
    @Override
    public void onCreate() {

        Log.i("BridaLor", "Service onCreate");

        isServiceRunning = true;

        registerActionReceiver();
        registerNetworkReceiver();

        buildGoogleApiClient();

        if(gpsStatusMonitor == null) {
            gpsStatusMonitor = new FallbackLocationProvider(this);
            gpsStatusMonitor.setFallbackListener(this);
            gpsStatusMonitor.start();
        }

        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        }

        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Forwards the fallback provider's status to clients as code 6.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        broadcastGpsStatus(provider, status, extras);
        Log.i("BridaLor", "gpsChanged: " + status);
    }

    /**
     * Forwards the provider being enabled or disabled to clients as code 8 or 7.
     */
    @Override
    public void onProviderToggled(String provider, boolean enabled) {
        broadcastGpsAvailability(provider, enabled);
    }

    /**
     * Undoes onCreate: it unregisters both receivers, removes the tracking listener only while
     * connected, and stops the fallback monitor.
     */
    @Override
    public void onDestroy() {

        cancelForegroundNotification();
        stopForeground(true);

        isServiceRunning = false;

        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }

        unregisterReceiver(actionReceiver);

        Log.i("BridaLor", "Service onDestroy " + tracking);

        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
            googleApiClient.disconnect();
        }

        gpsStatusMonitor.stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A START_STICKY restart delivers a null intent, which skips the actions and only restarts
        // updates if connected.
        if (intent != null) {
            if (intent.getAction().equals("com.bridalor.app.intent.starttracking")) {
                // Starts a trip: it stamps tripStartTime, takes the route and destination, and
                // goes foreground. If a fix is already known, it is broadcast and queued at once
                // rather than waiting for the next one.
                if (intent.getExtras().getBoolean("isTracking")) {
                    tracking = true;
                    tripStartTime =
                            TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                    destinationLocation = intent.getExtras().getParcelable("destinationLocation");
                    routeId = intent.getExtras().getString("routeId");
                    routeName = intent.getExtras().getString("routeName");
                    signName = intent.getExtras().getString("signName");
                    operatorName = intent.getExtras().getString("operatorName");

                    startForegroundNotification();
                    if (currentLocation != null) {

                        broadcastLocation(
                                currentLocation, previousLocation, true, true);
                        if (journeyId != null) {
                            locationHolder
                                    .getLocationsModel()
                                    .add(createLocationModel(currentLocation));
                        }
                        sendPendingLocations();
                    }
                }

            } else if (intent.getAction()
                    .equals("com.bridalor.app.intent.locationpermissiongranted")) {
                if (googleApiClient.isConnected()) startLocationUpdates();
            } else if (intent.getAction().equals("com.bridalor.app.intent.activityCreated")) {
                // Only while tracking, it tells a newly created screen to resume the trip with the
                // route, last fix and boarding state. This uses a normal app-wide broadcast, not
                // the local manager.
                if (tracking) {
                    Intent i = new Intent("com.bridalor.app.intent.resumeJourney");
                    Bundle b = new Bundle();
                    b.putString("routeId", routeId);
                    b.putParcelable("newLoc", currentLocation);
                    b.putBoolean("isOnBoard", onBoard);
                    i.putExtras(b);
                    sendBroadcast(i);
                }
            }
        }

        // Runs on every start command, so each one requests updates again while connected.
        if (googleApiClient.isConnected()) {
            startLocationUpdates();
        }

        Log.i("BridaLor", "Service onStartCommand " + tracking);

        // Asks the system to recreate the service after it is killed, which is why a null intent
        // is handled above.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i("BridaLor", "Service onTaskRemoved " + tracking);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.i("BridaLor", "Service onTrimMemory " + tracking);
    }

    /**
     * The third argument limits senders to apps holding BROADCAST_PERMISSION; the same filter
     * covers the notification actions sent through PendingIntents.
     */
    public void registerActionReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.bridalor.app.intent.OPEN_ACTIVITY");
        intentFilter.addAction("com.bridalor.app.intent.CLOSE_ACTIVITY");
        intentFilter.addAction("com.bridalor.app.intent.ONBUS.YES");
        intentFilter.addAction("com.bridalor.app.intent.ONBUS.NO");
        intentFilter.addAction("com.bridalor.app.intent.stoptracking");
        intentFilter.addAction("com.bridalor.app.intent.activitydestroyed");
        intentFilter.addAction("com.bridalor.app.intent.activityCreated");
        intentFilter.addAction("com.bridalor.app.intent.getjourneyid");
        intentFilter.addAction("com.bridalor.app.intent.activity_stopped");

        registerReceiver(actionReceiver, intentFilter, BROADCAST_PERMISSION, null);
    }

    /**
     * Registers this service for both connection callbacks; the null check keeps a single client
     * even if this is called again.
     */
    public void buildGoogleApiClient() {
        if (googleApiClient == null) {
            googleApiClient =
                    new GoogleApiClient.Builder(this)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .addApi(LocationServices.API)
                            .build();
        }
    }
}
