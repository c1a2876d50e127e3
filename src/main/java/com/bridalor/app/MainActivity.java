/*
 * Runs the app's main screen: a map fragment under a sliding card whose content frame swaps
 * between choosing a bus, choosing a destination, previewing a journey and tracking it. Card and
 * map fragments report user actions through listener callbacks, and this activity forwards each
 * one to the map, the back stack or the location service. The service is driven three ways: by
 * startService intents with actions, by a bound Messenger whose replies reach MessageHandler, and
 * by package-scoped broadcasts. At startup a chained token-then-config request runs beside a
 * splash view, and tryStartupFlow removes the splash once its delay, permission and data
 * conditions line up.
 */
package com.bridalor.app;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bridalor.app.FirebaseServices.BridalorAnalyticsEvents;
import com.bridalor.app.LocationService.LocationService;
import com.bridalor.app.Login.LoginActivity;
import com.bridalor.app.Model.EtaModel;
import com.bridalor.app.Model.RegistrationModel.AuthToken;
import com.bridalor.app.Model.RegistrationModel.UserProfileModel;
import com.bridalor.app.Model.RouteHolder;
import com.bridalor.app.Model.RouteModel;
import com.bridalor.app.Model.Stop;
import com.bridalor.app.Model.TrackedLocationHolder;
import com.bridalor.app.Model.BridalorConfigData;
import com.bridalor.app.UserProfile.UserProfileActivity;
import com.bridalor.app.UserProfile.VolleyManager;
import com.bridalor.app.Utils.ActionBarSize;
import com.bridalor.app.Utils.AppUtils;
import com.bridalor.app.Utils.ScreenMetrics;
import com.bridalor.app.Utils.SlidingCardLayout;
import com.bridalor.app.api.ApiClient;
import com.bridalor.app.api.GsonRequest;
import com.bridalor.app.api.RequestHolder;
import com.bridalor.app.api.WebApiClient;
import com.bridalor.app.dialogs.AboutDialogFragment;
import com.bridalor.app.dialogs.FavoriteDialogFragment;
import com.bridalor.app.dialogs.SurveyDialogFragment;
import com.bridalor.app.map.MapFragment;
import com.bridalor.app.choosebus.ChooseBusFragment;
import com.bridalor.app.choosebus.ChooseDestinationFragment;
import com.bridalor.app.choosebus.JourneyTrackingFragment;
import com.bridalor.app.choosebus.TrackingFragment;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends AppCompatActivity implements ServiceConnection,
        NavigationView.OnNavigationItemSelectedListener, BaseFragment.OnBaseFragmentListener,
        CardBaseFragment.OnCardBaseFragmentListener,
        MapFragment.OnMapFragmentListener,
        ChooseBusFragment.OnChooseBusFragmentListener,
        ChooseDestinationFragment.ChooseDestinationListener,
        JourneyTrackingFragment.OnTrackingFragmentListener,
        TrackingFragment.OnTrackingFragmentListener {


    /**
     * Parses the config's force-update date in showUpdateDialog; the pattern needs milliseconds
     * and a numeric zone offset such as +0000, and any other shape ends in a ParseException, which
     * leaves the date null.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private static String TAG = MainActivity.class.getSimpleName();
    /**
     * Passed as replyTo on every message sent to the service, so replies are handled by
     * MessageHandler on the thread that built this activity.
     */
    private final Messenger messenger = new Messenger(new MessageHandler(this));

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private FrameLayout drawerFrame;
    private FragmentManager fragmentManager;
    Intent serviceIntent;
    private MapFragment mapFragment;
    /**
     * Stays null until onServiceConnected wraps the binder, and is set back to null in
     * onServiceDisconnected.
     */
    private Messenger serviceMessenger = null;
    /**
     * The activity is its own ServiceConnection; onStart binds with this value and onStop unbinds
     * with the same one.
     */
    private ServiceConnection serviceConnection = this;
    /**
     * Set once after the first layout pass to the FAB height plus 16 dp; it is the distance the
     * FAB is pushed down when the screen first appears.
     */
    private int fabOffset;
    /**
     * Together with isTracking, routeId and lastLocation, this is saved in onSaveInstanceState and
     * read back in onCreate, so a recreated activity can redraw an active journey.
     */
    private boolean isOnBoard;
    private boolean isTracking;
    /**
     * Written by onStopSelected(String, int, boolean) and by the resume-journey broadcast; read by
     * the preview, journey creation and the back-stack listener.
     */
    private String routeId;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Set when the token or config request fails, or when location or network is off at creation;
     * it lets tryStartupFlow drop the splash without permission or a location.
     */
    private boolean startWithoutData;
    private boolean permissionReady, cardRetried;
    /**
     * Once true, tryStartupFlow does nothing; it is set in dismissSplashRunnable, or at once when
     * the welcome screen is launched.
     */
    private boolean splashDismissed;
    private boolean splashDelayElapsed;
    private UserProfileModel userProfile;
    private ImageLoader imageLoader;
    private String journeyId;
    /**
     * Set by onLocationRequested; when true, requestedLocation also holds the location passed with
     * that call, which onStart relies on.
     */
    private boolean locationRequested;
    private Location requestedLocation;

    /**
     * Both availability flags are handed to each new ChooseBus and ChooseDestination card, and are
     * kept current by the notice methods and by service messages 6 and 9.
     */
    boolean isLocationAvailable;
    boolean isNetworkAvailable;
    SlidingCardLayout slidingCard;
    Location lastLocation;
    Location previousLocation;
    FloatingActionButton fab;
    /**
     * Paired with isBelowAnchor so that onCardSlide tells the map only when the card crosses the
     * anchor, not on every slide step.
     */
    boolean isAboveAnchor;
    /**
     * True only during the two seconds after a first back press on the root card; a second press
     * in that window exits.
     */
    boolean exitPressed = false;
    public boolean isLoggedIn;
    String loginEmail;
    String appToken;
    TextView userNameText;
    NetworkImageView userImage;
    RelativeLayout headerLayout;
    View headerView;
    /**
     * Finishes the activity on the close action; registered in onStart and unregistered in onStop.
     */
    BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.bridalor.app.intent.CLOSE_ACTIVITY")) {
                finish();
            }
        }
    };
    /**
     * Registered with LocalBroadcastManager in onStart, so it only hears in-process broadcasts
     * while the activity is started.
     */
    BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.bridalor.app.intent.gmsconnectionfailed")) {
                ConnectionResult result = intent.getParcelableExtra("error");
                // When Play services gives no resolution, its standard error dialog is shown;
                // otherwise the resolution activity is started with request code 454.
                if (!result.hasResolution()) {
                    GoogleApiAvailability.getInstance().getErrorDialog(MainActivity.this, result.getErrorCode(), 0).show();
                } else {
                    try {
                        result.startResolutionForResult(MainActivity.this, 454);
                    } catch (IntentSender.SendIntentException e) {
                        Log.e(TAG, "Exception while starting resolution activity", e);
                    }
                }
            } else if (intent.getAction().equals("com.bridalor.app.intent.asklocationpermission")) {
                // Request code 655 is the one onRequestPermissionsResult matches.
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{
                                "android.permission.ACCESS_FINE_LOCATION",
                                "android.permission.ACCESS_COARSE_LOCATION"
                        }, 655);
            } else if (intent.getAction().equals("com.bridalor.app.intent.userarrivedevent")) {
                // The arrived event is dropped unless a tracking card is on top.
                if (currentCardFragment() instanceof TrackingFragment) {
                    ((TrackingFragment) currentCardFragment()).showArrived();
                }
            }
        }
    };
    /**
     * Only hears resumeJourney on a fresh start; on a restored activity onCreate registers it with
     * an empty filter, so it receives nothing.
     */
    BroadcastReceiver journeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.bridalor.app.intent.resumeJourney")) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // routeId, lastLocation and isOnBoard are overwritten before the route lookup,
                    // so they change even when the route is not in RouteHolder and no card is
                    // shown.
                    routeId = extras.getString("routeId");
                    final RouteModel routeModel = RouteHolder.getInstance().getRouteModel(routeId);
                    lastLocation = extras.getParcelable("newLoc");
                    isOnBoard = extras.getBoolean("isOnBoard");
                    if (routeModel != null) {
                        TrackingFragment trackingFragment = TrackingFragment.newInstance(lastLocation, routeId, routeModel.getDestinationStopIndex(), isOnBoard, null);
                        // The tracking card is added over the current card and pushed on the back
                        // stack, so onBackPressed sees a TrackingFragment on top.
                        fragmentManager.beginTransaction().add(R.id.slidingcard_contentframe, trackingFragment, "TrackingFragment")
                                .addToBackStack("TrackingFragment")
                                .commit();
                        // The map calls run 1000 ms later, and the current stop is read inside the
                        // runnable, so it uses the route's stop index at that moment rather than
                        // at receipt.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Stop stop = routeModel.getStops().get(routeModel.getCurrentStopIndex());
                                mapFragment.showLocation(lastLocation, true);
                                mapFragment.drawRoute(routeId);
                                mapFragment.showPoint(stop.getPointId(), stop.getName());
                            }
                        }, 1000);
                    }
                }
            }
        }
    };
    /**
     * Opens the system location settings; attached to every GPS notice and returned by
     * getHeaderClickListener.
     */
    public View.OnClickListener locationSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtils.openLocationSettings(MainActivity.this);
        }
    };
    /**
     * Starts true and is set false only when a denial arrives while a card fragment is shown; it
     * gates GPS notices, card dragging and updateLocationNotice.
     */
    public boolean locationPermissionGranted = true;
    /**
     * Removes the splash view, switches the status bar from the white used during the splash to
     * the primary dark color, and marks the splash as gone.
     */
    private Runnable dismissSplashRunnable = new Runnable() {
        @Override
        public void run() {
            View splash = findViewById(R.id.splashLayout);
            drawerFrame.removeView(splash);

            AppUtils.setStatusBarColor(MainActivity.this,
                    ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark));
            splashDismissed = true;

            // The out-of-service state is only shown once the splash no longer covers the card.
            if (currentCardFragment() instanceof ChooseBusFragment) {
                ((ChooseBusFragment) currentCardFragment()).showOutOfService();
            }
        }
    };
    /**
     * Fired once after the 5000 ms or 500 ms splash delay set in onCreate; it marks the delay as
     * spent and retries the startup gate.
     */
    private Runnable splashDelayRunnable = new Runnable() {
        @Override
        public void run() {
            splashDelayElapsed = true;
            tryStartupFlow();
        }
    };

    boolean isBelowAnchor = false;

    /**
     * Dialogs use the platform fragment manager, not the support one that holds the cards, and
     * take the full app theme instead of a dialog style.
     */
    private void showSurveyDialog() {
        SurveyDialogFragment surveyDialogFragment = SurveyDialogFragment.newInstance();
        surveyDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);
        surveyDialogFragment.show(getFragmentManager(), "surveyFragment");
    }

    private void showAboutDialog() {
        AboutDialogFragment aboutDialogFragment = AboutDialogFragment.newInstance();
        aboutDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);
        aboutDialogFragment.show(getFragmentManager(), "aboutAppFragment");
    }

    private void inviteFriends() {
        // Nothing happens when the invite dialog cannot be shown.
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl("https://applink.example/invite")
                    .setPreviewImageUrl("https://cdn.example/invite_preview.png")
                    .build();
            AppInviteDialog.show(MainActivity.this, content);
        }
    }

    /**
     * Returns true so it can serve as a menu-selection result.
     */
    private boolean openUserProfile() {
        Intent userProfileIntent = new Intent(getBaseContext(), UserProfileActivity.class);
        startActivity(userProfileIntent);

        return true;
    }

    private boolean showFavoriteDialog() {
        FavoriteDialogFragment favoriteDialogFragment = new FavoriteDialogFragment();
        favoriteDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);
        favoriteDialogFragment.show(getFragmentManager(), "newFragment");

        return true;
    }

    /**
     * popBackStack is queued before the replace commit and pending actions run in order, so the
     * pops happen first; the replace is not added to the back stack, which makes ChooseBus the
     * root with a count of zero, as onBackPressed expects.
     */
    private boolean openChooseBus() {
        clearBackStack();
        ChooseBusFragment fragment = ChooseBusFragment.newInstance(isLocationAvailable, isNetworkAvailable);
        fragmentManager.beginTransaction().replace(R.id.slidingcard_contentframe, fragment, "ChooseBus").commit();

        return true;
    }


    /**
     * Asks the server for a device id only when none is stored; a success stores it, and an error
     * leaves it unset so the next creation tries again.
     */
    private void requestDeviceToken() {
        String deviceToken = AppPreferences.getInstance().getDeviceId(this);
        if (deviceToken == null) {
            WebApiClient.getInstance(MainActivity.this)
                    .findDevice(Installation.getInstance(getApplicationContext()).getAndroidId(),
                            Installation.getInstance(getApplicationContext()).getInstallationId(),
                            this,
                            new RequestHolder<GsonRequest<String>, String>() {

                                @Override
                                public void onError(VolleyError error, GsonRequest<String> request) {
                                    super.onError(error, request);
                                }

                                @Override
                                public void onSuccess(String response, GsonRequest<String> request) {
                                    super.onSuccess(response, request);
                                    AppPreferences.getInstance().saveDeviceId(MainActivity.this,
                                            response);
                                }
                            });
        }
    }

    private void clearBackStack() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving only the unstacked
        // root card.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Does nothing until a device id is stored by requestDeviceToken; on success the journey id is
     * kept and broadcast to the service.
     */
    private void fetchJourneyId() {
        String deviceId = AppPreferences.getInstance().getDeviceId(this);
        if (deviceId != null) {
            // Uses the routeId field, so the route must have been chosen through
            // onStopSelected(String, int, boolean) beforehand.
            WebApiClient.getInstance(getApplicationContext())
                    .getJourneyApi().createJourney(deviceId, routeId, this,
                    new RequestHolder<GsonRequest<String>, String>() {
                        @Override
                        public void onError(VolleyError error, GsonRequest<String> request) {
                            super.onError(error, request);
                        }

                        @Override
                        public void onSuccess(String response, GsonRequest<String> request) {
                            super.onSuccess(response, request);

                            journeyId = response;
                            sendJourneyId(journeyId);
                        }
                    });
        }
    }

    private void refreshTrackingFragment() {
        if (currentCardFragment() instanceof TrackingFragment) {
            ((TrackingFragment) currentCardFragment()).showOnBusPrompt();
        }
    }

    private void showStopJourneyDialog() {
        // The dialog is skipped once the activity is finishing, since a window can no longer be
        // attached then.
        if (!isFinishing()) {
            new AlertDialog.Builder(this, R.style.custom_dialog)
                    .setTitle(getString(R.string.dialog_stop_journey_title))
                    .setMessage(getString(R.string.dialog_stop_journey_message))
                    .setPositiveButton(getString(R.string.dialog_stop_journey_positive_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    stopJourney();
                                }
                            }).setNegativeButton(getString(R.string.dialog_stop_journey_negative_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        }
    }

    /**
     * Ends tracking, drops every stacked card and clears the route point models; because
     * popBackStack is asynchronous, the root card is checked for 500 ms later, after the pops have
     * run.
     */
    private void stopJourney() {
        stopTracking();
        clearBackStack();
        RouteHolder.getInstance().getRouteBasedPointModels().clear();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentCardFragment() instanceof ChooseBusFragment) {
                    ((ChooseBusFragment) currentCardFragment()).setupCardControls(true);
                }
            }
        }, 500);
    }

    private void showUpdateDialog(BridalorConfigData config) {
        // A force-update version above 12 takes the forced path; otherwise a latest version above
        // 12 may offer an optional update. With force 13, the dialog cannot be cancelled.
        if (config.getAndroid().getForceUpdateVersion() > 12) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(Html.fromHtml(getString(R.string.appupdate_dialog_title)));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.appupdate_dialog_positivebutton),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppUtils.openPlayStoreSecure(MainActivity.this);
                        }
                    }
            );

            Date currentDate = Calendar.getInstance().getTime();
            Date forceUpdateDate = null;
            try {
                // A date that fails to parse leaves forceUpdateDate null, and the dialog is then
                // shown with a title and positive button but no message.
                forceUpdateDate = DATE_FORMAT.parse(config.getAndroid().getForceUpdateDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (forceUpdateDate != null) {
                // A day count of zero or less gives the forced message with no way to dismiss; a
                // positive count, for example 3, fills the expires-soon text with 3 and adds a
                // dismiss button.
                long diffInDays = AppUtils.daysBetween(currentDate, forceUpdateDate);
                if (diffInDays <= 0) {
                    builder.setMessage(getString(R.string.appupdate_dialog_message_force_update));
                } else {
                    String message = String.format(getString(R.string.appupdate_dialog_message_expires_soon), diffInDays);
                    builder.setMessage(message);
                    builder.setNegativeButton(getString(R.string.appupdate_dialog_negativebutton), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
            }

            builder.show();
        } else {
            if (config.getAndroid().getLatestVersion() > 12) {
                // The optional dialog is skipped when this latest version was skipped before; for
                // example latest 14 with a stored 14 shows nothing, and a stored 13 shows it.
                if (AppPreferences.getInstance().getSkippedVersion(this) != config.getAndroid().getLatestVersion()) {
                    View checkBoxView = View.inflate(this, R.layout.check_box_view, null);
                    final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);


                    new AlertDialog.Builder(this)
                            .setTitle(Html.fromHtml(getString(R.string.appupdate_dialog_title))).setCancelable(true)
                            .setMessage(String.format(getString(R.string.appupdate_dialog_message), config.getAndroid().getVersionName()))
                            .setPositiveButton(getString(R.string.appupdate_dialog_positivebutton),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AppUtils.openPlayStoreSecure(MainActivity.this);
                                        }
                                    }).setView(checkBoxView).setNeutralButton(getString(R.string.appupdate_dialog_negativebutton),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only when the box is ticked is the version stored, so later
                                    // configs with the same latest version stay silent.
                                    if (checkBox.isChecked()) {
                                        AppPreferences.getInstance()
                                                .saveSkippedVersion(MainActivity.this,
                                                        config.getAndroid().getLatestVersion());
                                    }
                                }
                            }).show();
                }
            }
        }
    }

    /**
     * Marks tracking as active and starts the service with the route's names and the destination;
     * the extra keys must match what LocationService reads.
     */
    private void startTracking(String routeId, String routeName, String routeSign, String operatorName, Location destinationLocation) {
        isTracking = true;
        Intent trackingIntent = new Intent(this, LocationService.class);
        trackingIntent.setAction("com.bridalor.app.intent.starttracking");
        trackingIntent.putExtra("routeId", routeId);
        trackingIntent.putExtra("routeName", routeName);
        trackingIntent.putExtra("signName", routeSign);
        trackingIntent.putExtra("operatorName", operatorName);
        trackingIntent.putExtra("destinationLocation", destinationLocation);
        trackingIntent.putExtra("isTracking", true);

        startService(trackingIntent);
    }

    /**
     * setPackage keeps the journey id broadcast inside this app.
     */
    private void sendJourneyId(String journeyId) {
        Intent idIntent = new Intent("com.bridalor.app.intent.getjourneyid");
        idIntent.setPackage(getPackageName());
        idIntent.putExtra("journeyId", journeyId);
        sendBroadcast(idIntent);
    }

    /**
     * On success the profile is stored first, and updateHeader then reads it back from
     * preferences, not from the response.
     */
    private void loadUserProfile(String username, String token) {
        WebApiClient.getInstance(this)
                .getAccountApi()
                .getProfile(username, token,
                        this,
                        new RequestHolder<GsonRequest<UserProfileModel>, UserProfileModel>() {

                            @Override
                            public void onError(VolleyError error, GsonRequest<UserProfileModel> request) {
                                super.onError(error, request);

                            }

                            @Override
                            public void onSuccess(UserProfileModel response, GsonRequest<UserProfileModel> request) {
                                super.onSuccess(response, request);

                                userProfile = response;
                                AppPreferences.getInstance()
                                        .saveUserProfile(getBaseContext(), userProfile);
                                updateHeader();
                            }
                        });
    }

    /**
     * Sends message 15 with the on-bus flag and this activity's messenger as replyTo; it depends
     * on serviceMessenger having been set by onServiceConnected.
     */
    private void sendBusStatus(boolean status) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isOnBus", status);
        Message msg = Message.obtain(null, 15);
        msg.setData(bundle);
        msg.replyTo = messenger;
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void loadUserInfo() {
        appToken = AppPreferences.getInstance().getAppToken(getBaseContext());
        // Logged in means a stored status string equal to "1"; a stored app token is also needed
        // before the profile is loaded.
        isLoggedIn = AppPreferences.getInstance().getLoginStatus(getApplicationContext()).equals("1");

        if (isLoggedIn && appToken != null) {
            userProfile = AppPreferences.getInstance().getUserProfile(getApplicationContext());
            String registeredUsername = userProfile.getUsername();

            // An email passed in the launch intent is preferred over the stored profile's username
            // for the profile request.
            loginEmail = getIntent().getStringExtra("email");
            if (loginEmail != null) {
                loadUserProfile(loginEmail, appToken);
            } else {
                loadUserProfile(registeredUsername, appToken);
            }
        } else {
            userNameText.setText("Anonymous");
            userImage.setDefaultImageResId(R.drawable.ic_default_user);
        }

        // The listener reads isLoggedIn at click time, so a later change is respected without
        // registering it again.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BridalorAnalyticsEvents.getInstance().logProfileSelect(firebaseAnalytics, isLoggedIn);

                if (isLoggedIn) {
                    openUserProfile();
                } else {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                }
            }
        });
    }

    /**
     * Must run before loadUserInfo and every card callback, since they use the views found here.
     */
    private void bindViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        headerView = navigationView.getHeaderView(0);
        headerLayout = (RelativeLayout) headerView.findViewById(R.id.headerNav);
        userNameText = (TextView) headerView.findViewById(R.id.txtUserEmail);
        userImage = (NetworkImageView) headerView.findViewById(R.id.imageUser);
        drawerFrame = (FrameLayout) findViewById(R.id.drawer_frame);
        slidingCard = (SlidingCardLayout) findViewById(R.id.sliding_card);
        fab = (FloatingActionButton) findViewById(R.id.fab_main);
        RelativeLayout splash = (RelativeLayout) findViewById(R.id.splashLayout);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) splash.getLayoutParams();
        // A negative top margin equal to the status bar height pulls the splash up under the
        // status bar.
        layoutParams.topMargin = -AppUtils.getStatusBarHeight(this);
        splash.setLayoutParams(layoutParams);

    }

    /**
     * Needs the client token stored by fetchAuthToken; an error falls back to starting without
     * data.
     */
    private void fetchConfig() {
        String token = AppPreferences.getInstance().getClientAppToken(this);
        ApiClient.getInstance(this).fetchConfig(token, this,
                new RequestHolder<GsonRequest<BridalorConfigData>, BridalorConfigData>() {
                    @Override
                    public void onError(VolleyError error, GsonRequest<BridalorConfigData> request) {
                        super.onError(error, request);
                        startWithoutData = true;
                        tryStartupFlow();

                    }

                    @Override
                    public void onSuccess(BridalorConfigData response, GsonRequest<BridalorConfigData> request) {
                        super.onSuccess(response, request);
                        boolean isDataSaved = AppPreferences.getInstance().saveConfigData(MainActivity.this, response);
                        // recreate runs onCreate again, which starts the token and config requests
                        // anew; the update dialog is only reached when saveConfigData returns
                        // false.
                        if (isDataSaved) {
                            recreate();
                        } else {
                            showUpdateDialog(response);
                        }
                    }
                });
    }

    /**
     * The first step of the startup chain: a token from the app id and secret is stored, then the
     * config is fetched with it; any failure starts without data.
     */
    private void fetchAuthToken() {
        ApiClient.getInstance(this).fetchToken(getString(R.string.bridalor_app_id),
                getString(R.string.bridalor_app_secret), this,
                new RequestHolder<GsonRequest<AuthToken>, AuthToken>() {
                    @Override
                    public void onError(VolleyError error, GsonRequest<AuthToken> request) {
                        super.onError(error, request);
                        startWithoutData = true;
                        tryStartupFlow();
                    }

                    @Override
                    public void onSuccess(AuthToken response, GsonRequest<AuthToken> request) {
                        super.onSuccess(response, request);
                        AppPreferences.getInstance()
                                .saveClientAppToken(MainActivity.this, response.getAccess_token());
                        fetchConfig();
                    }
                });
    }

    private void showSplashOrWelcome() {
        // When the intro is due, the welcome screen opens and the splash is removed 500 ms later,
        // but splashDismissed is set at once so further gate calls stop; otherwise the flag is
        // only set when the runnable runs.
        if (AppPreferences.getInstance().shouldShowIntro(getApplicationContext())) {
            Intent intro = new Intent(this, WelcomeActivity.class);
            startActivity(intro);
            new Handler().postDelayed(dismissSplashRunnable, 500);
            splashDismissed = true;
        } else {
            new Handler().postDelayed(dismissSplashRunnable, 0);
        }
    }

    private void updateHeader() {
        // Reads the profile back from preferences, so it shows whatever was last saved.
        userProfile = AppPreferences.getInstance().getUserProfile(getApplicationContext());
        String email = userProfile.getEmail().getEmail();
        String displayName = userProfile.getDisplayName();
        // An empty display name falls back to both names joined by a space, for example given X
        // and family Y gives "X Y"; if either is missing or empty the email is shown.
        if (displayName == null || displayName.isEmpty()) {
            if (userProfile.getName().getGivenName() != null && !userProfile.getName().getGivenName().isEmpty()
                    && userProfile.getName().getFamilyName() != null && !userProfile.getName().getFamilyName().isEmpty()) {
                displayName = String.format("%s %s", userProfile.getName().getGivenName(), userProfile.getName().getFamilyName());
            } else {
                displayName = email;
            }
        }
        userNameText.setText(displayName);

        String photoUrl = userProfile.getPhoto();
        // With a photo URL the network image loads through the shared loader and shows an error
        // image on failure; without one only the default image is set.
        if (photoUrl != null && !photoUrl.isEmpty()) {
            userImage.setImageUrl(photoUrl, imageLoader);
            userImage.setErrorImageResId(R.drawable.ic_default_user_error);
        } else {
            userImage.setDefaultImageResId(R.drawable.ic_default_user);
        }
    }

    @Override
    public void onCardOffset(int offset) {
        slidingCard.setCollapsedHeaderHeight(offset);
    }


    /**
     * routeId must name a route held by RouteHolder; onStopSelected(String, int, boolean) sets it
     * before this preview is reachable.
     */
    @Override
    public void onStopSelected(int stopIndex, EtaModel etaModel) {
        // Looks up the route with the routeId field, logs the destination, stacks the preview over
        // the destination card, and asks the map for the route 1000 ms later.
        final RouteModel routeModel = RouteHolder.getInstance().getRouteModel(routeId);

        BridalorAnalyticsEvents.getInstance().logStopDestinationClick(firebaseAnalytics,
                routeModel.getName(), routeModel.getStops().get(stopIndex).getName());

        JourneyTrackingFragment journeyTrackingFragment = JourneyTrackingFragment.
                newInstance(lastLocation, routeId, stopIndex, etaModel);
        fragmentManager.beginTransaction().add(R.id.slidingcard_contentframe, journeyTrackingFragment, "JourneyPreviewFragment")
                .addToBackStack("JourneyPreviewFragment")
                .commit();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mapFragment.drawRoute(routeId);
            }
        }, 1000);
    }

    @Override
    public void setToolbarAction(Drawable navigationIcon, View.OnClickListener listener) {
        // The icon becomes the button's background, and the listener is replaced on every call.
        ImageButton btn_toolbar = (ImageButton) findViewById(R.id.appBarNavIcon);
        btn_toolbar.setBackground(navigationIcon);
        btn_toolbar.setOnClickListener(listener);
    }

    @Override
    public void onLocationRequested(Location location, boolean requested) {
        // The flag is stored and the gate tried before anything else, so a request can also
        // dismiss the splash.
        locationRequested = requested;
        tryStartupFlow();
        if (requested) {
            requestedLocation = location;
            // Logs with lastLocation from the service, not with the location passed in; the card
            // collapses and the camera moves to the requested point.
            BridalorAnalyticsEvents.getInstance().logViewItemList(firebaseAnalytics, lastLocation);
            slidingCard.setCardState(SlidingCardLayout.CardState.COLLAPSED);
            mapFragment.moveCamera(location.getLatitude(), location.getLongitude());
        }

    }

    @Override
    public void setCardBehavior(FloatingActionButton.Behavior behavior) {
        // Both branches set the behavior, so a null clears it; the FAB is shown only when a
        // behavior is given.
        if (behavior != null) {
            ((CoordinatorLayout.LayoutParams) fab.getLayoutParams()).setBehavior(behavior);
            fab.setVisibility(View.VISIBLE);
        } else {
            ((CoordinatorLayout.LayoutParams) fab.getLayoutParams()).setBehavior(behavior);
            fab.setVisibility(View.GONE);
        }
    }

    @Override
    public void setHeaderClickListener(View.OnClickListener listener) {
        fab.setOnClickListener(listener);
    }

    /**
     * Reports crossings only. With an anchor of 400, an offset of 300 fires onCardBelowAnchor once
     * and, if it was above, onCardLeftAboveAnchor; an offset of 400 or 500 fires onCardAboveAnchor
     * once and re-arms the below event.
     */
    @Override
    public void onCardSlide(View panel, int slideOffset) {
        if (slideOffset < slidingCard.getAnchorPoint()) {
            if (!isBelowAnchor) {
                isBelowAnchor = true;
                mapFragment.onCardBelowAnchor();
            }
            if(isAboveAnchor) {
                isAboveAnchor = false;
                mapFragment.onCardLeftAboveAnchor();
            }
        } else {
            if(!isAboveAnchor) {
                isAboveAnchor = true;
                mapFragment.onCardAboveAnchor();
            }
            isBelowAnchor = false;
        }
    }

    /**
     * Maps the system location mode to a notice and to isLocationAvailable: off shows an error and
     * clears the flag, battery saving warns but counts as available, and sensors-only or high
     * accuracy show the available notice. Other values change nothing.
     */
    public void updateLocationNotice(BaseFragment fragment) {
        // With permission denied the permission notice set in onRequestPermissionsResult stays in
        // place. The fragment must be a CardBaseFragment, or the casts throw.
        if (locationPermissionGranted) {
            try {
                switch (Settings.Secure.getInt(getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE)) {
                    case Settings.Secure.LOCATION_MODE_OFF:
                        ((CardBaseFragment) fragment).
                                showGpsNotice(getString(R.string.inline_message_location_unavailable),
                                        true, locationSettingsListener);
                        isLocationAvailable = false;
                        break;
                    case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                        ((CardBaseFragment) fragment).
                                showGpsNotice(getString(R.string.inline_message_location_available),
                                        false, locationSettingsListener);
                        isLocationAvailable = true;
                        break;
                    case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                        ((CardBaseFragment) fragment).
                                showGpsNotice(getString(R.string.inline_message_location_high_accuracy_unavailable),
                                        true, locationSettingsListener);
                        isLocationAvailable = true;
                        break;
                    case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                        ((CardBaseFragment) fragment).
                                showGpsNotice(getString(R.string.inline_message_location_available),
                                        false, locationSettingsListener);
                        isLocationAvailable = true;
                        break;
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRouteLoaded(String routeId) {
        mapFragment.drawRoute(routeId);
    }

    @Override
    public void onDestinationSelected(String pointId, String name) {
        mapFragment.showPoint(pointId, name);
    }

    @Override
    public void onQueryChanged(String query) {
        // Passes the query along with locationRequested, so the map can tell a search around a
        // requested point from a general one.
        mapFragment.showRoutes(query, locationRequested);
    }

    @Override
    public void onTrackingRequested(String trackedRouteId, int stopIndex, EtaModel etaModel) {

        // The route and stop come from the tracked route id given by the card; the stop's
        // coordinate index 1 goes in as the first argument and index 0 as the second, with the
        // stop's heading.
        RouteModel model = RouteHolder.getInstance().getRouteModel(trackedRouteId);

        Stop trackingStop = model.getStops().get(stopIndex);

        Location trackingLocation = AppUtils.
                createLocation(trackingStop.getLocation().getCoordinate().get(1).
                        doubleValue(), trackingStop.getLocation().getCoordinate().get(0).
                        doubleValue(), trackingStop.getHeading());

        // The service is started before the journey id is fetched. fetchJourneyId uses the routeId
        // field set by onStopSelected, not the trackedRouteId argument.
        startTracking(trackedRouteId, model.getName(), model.getSign(), model.getOperator(), trackingLocation);
        fetchJourneyId();
        // replace swaps out the preview card while still pushing an entry, so back from tracking
        // goes through onBackPressed's journey check.
        TrackingFragment trackingFragment = TrackingFragment.newInstance(lastLocation, trackedRouteId, stopIndex, isOnBoard, etaModel);

        fragmentManager.beginTransaction().replace(R.id.slidingcard_contentframe, trackingFragment, "TrackingFragment")
                .addToBackStack("TrackingFragment")
                .commit();
        mapFragment.drawRoute(trackedRouteId);
    }

    @Override
    public void onStopSelected(String selectedRouteId, int stopIndex, boolean isFiltered) {

        // Stored first, because the preview, journey creation and the back-stack listener all read
        // this field later.
        routeId = selectedRouteId;

        // A stop picked from a filtered list also clears the map filter and logs the filter use.
        if (isFiltered) {
            mapFragment.clearFilter();
            RouteModel model = RouteHolder.getInstance().getRouteModel(routeId);
            BridalorAnalyticsEvents.getInstance().logFilterStop(firebaseAnalytics,
                    model.getName(),
                    model.getStops().get(stopIndex).getName());
        }
        BridalorAnalyticsEvents.getInstance().logViewItem(firebaseAnalytics, routeId, RouteHolder.getInstance()
                .getRouteModel(routeId).getName());

        ChooseDestinationFragment destinationFragment = ChooseDestinationFragment
                .newInstance(lastLocation, selectedRouteId, isFiltered, stopIndex, isLocationAvailable, isNetworkAvailable);
        // The destination card is added over ChooseBus and stacked, so back returns to the route
        // list.
        fragmentManager.beginTransaction().add(R.id.slidingcard_contentframe, destinationFragment, "ChooseDestination")
                .addToBackStack("ChooseDestination")
                .commit();

    }

    @Override
    public void onFilterSelected(String filterStopCode, String filterStopName) {
        mapFragment.showPoint(filterStopCode, filterStopName);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Only the choose-bus item can return true, and only when another card is showing; it also
        // stops tracking first. Every other item runs its action and returns false.
        boolean isItemSelected = false;
        if (menuItem.getItemId() == R.id.nav_choose_bus) {
            menuItem.setChecked(true);
            drawerLayout.closeDrawers();
            if (!(currentCardFragment() instanceof ChooseBusFragment)) {
                stopTracking();
                isItemSelected = openChooseBus();
            }
        } else if (menuItem.getItemId() == R.id.nav_about_bridalor) {
            BridalorAnalyticsEvents.getInstance().logNavigationMenuSelect(firebaseAnalytics, "about bridalor");
            showAboutDialog();
        } else if (menuItem.getItemId() == R.id.nav_choose_destination) {
            // This item only logs; no screen is opened for it.
            BridalorAnalyticsEvents.getInstance().logNavigationMenuSelect(firebaseAnalytics, "choose destination");
        } else if (menuItem.getItemId() == R.id.nav_fav_route) {
            BridalorAnalyticsEvents.getInstance().logNavigationMenuSelect(firebaseAnalytics, "favorite route");
            showFavoriteDialog();
        } else if (menuItem.getItemId() == R.id.nav_contact_us) {
            BridalorAnalyticsEvents.getInstance().logNavigationMenuSelect(firebaseAnalytics, "feedback");
            AppUtils.sendFeedback(this);
        } else if (menuItem.getItemId() == R.id.nav_rate) {
            BridalorAnalyticsEvents.getInstance().logNavigationMenuSelect(firebaseAnalytics, "rate us");
            AppUtils.openPlayStore(this);
        } else if (menuItem.getItemId() == R.id.nav_share_app) {
            BridalorAnalyticsEvents.getInstance().logNavigationMenuSelect(firebaseAnalytics, "share app");
            AppUtils.shareApp(this);
        } else if (menuItem.getItemId() == R.id.nav_invite_friends) {
            BridalorAnalyticsEvents.getInstance().logNavigationMenuSelect(firebaseAnalytics, "invite friends");
            inviteFriends();
        } else if (menuItem.getItemId() == R.id.nav_improve_app) {
            BridalorAnalyticsEvents.getInstance().logNavigationMenuSelect(firebaseAnalytics, "survey");
            showSurveyDialog();
        }

        return isItemSelected;
    }

    @Override
    public void onCollapsedHeight(int anchorPoint) {
        slidingCard.setAnchorPoint(anchorPoint);
    }

    /**
     * Uses the current connection state, stores it for new cards, and shows the matching notice;
     * the fragment must be a CardBaseFragment.
     */
    public void updateNetworkNotice(BaseFragment fragment) {
        isNetworkAvailable = AppUtils.isNetworkConnected(this);
        if (isNetworkAvailable) {
            ((CardBaseFragment) fragment).
                    showNetworkNotice(getString(R.string.inline_message_network_available), false);
        } else {
            ((CardBaseFragment) fragment).
                    showNetworkNotice(getString(R.string.inline_message_network_unavailable), true);
        }
    }

    @Override
    public void onFilterChanged(String pointId, String name) {
        if (currentCardFragment() instanceof ChooseBusFragment) {
            ((ChooseBusFragment) currentCardFragment()).showFilteredRoutes(pointId, name);
        }
    }

    @Override
    public void onNavigateBack(boolean confirm) {
        // A true confirm asks the user first; false ends the journey at once.
        if (confirm) {
            showStopJourneyDialog();
        } else {
            stopJourney();
        }
    }

    @Override
    public void onCurrentStopChanged(String pointId, String stopName) {
        mapFragment.showCurrentStop(pointId, stopName);
    }

    @Override
    public void onOnBusConfirmed(boolean confirmed) {
        sendBusStatus(confirmed);
    }

    @Override
    public boolean isCardDraggable() {
        // The card can only be dragged while location permission is held.
        return locationPermissionGranted;
    }

    @Override
    public boolean isCardAnchored() {
        return locationRequested;
    }

    @Override
    public void onCardExpanded() {
        refreshMapState();
    }

    @Override
    public void onCardRetry() {
        // A retry on the card counts in place of a requested location in the startup gate.
        cardRetried = true;
        tryStartupFlow();
    }

    @Override
    public View.OnClickListener getHeaderClickListener() {
        return locationSettingsListener;
    }

    public void refreshMapState() {
        // Refreshes both notices on whatever card is shown; nothing happens when the frame is
        // empty.
        if (currentCardFragment() != null) {
            updateLocationNotice(currentCardFragment());
            updateNetworkNotice(currentCardFragment());
        }
    }

    /**
     * Clears both flags, tells the service to stop through a package-scoped broadcast, and empties
     * the tracked-location list.
     */
    public void stopTracking() {
        isOnBoard = false;
        isTracking = false;
        sendBroadcast(new Intent("com.bridalor.app.intent.stoptracking").setPackage(getPackageName()));
        TrackedLocationHolder.getInstance().getLocationsModel().clear();
    }

    /**
     * Only acts while the splash is up. For example, with the delay spent and permission ready,
     * nothing happens until a location is requested or the card is retried; with the delay spent
     * and startWithoutData set, the splash goes regardless of permission.
     */
    public void tryStartupFlow() {
        if (!splashDismissed) {
            if (splashDelayElapsed && (cardRetried || locationRequested) && permissionReady) {
                showSplashOrWelcome();
            } else if (splashDelayElapsed && startWithoutData) {
                showSplashOrWelcome();
            }
        }
    }

    /**
     * Static with a weak reference, so pending service messages do not hold a finished activity in
     * memory.
     */
    private static class MessageHandler extends Handler {

        private final WeakReference<MainActivity> activityRef;

        public MessageHandler(MainActivity activity) {
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has been collected are dropped.
            if (activityRef.get() != null) {
                Log.d("BridaLor", "handleMessageFromService: " + msg.what);
                // The card is read once here for the cases below; case 5 reads it again after
                // updating the map.
                BaseFragment cardFragment = activityRef.get().currentCardFragment();
                switch (msg.what) {
                    // Messages 3 and 4 are consumed without changing any state.
                    case 3:
                        return;
                    case 4:
                        String activityString = msg.getData().getString("str1");
                        return;
                    case 5:
                        // Message 5 carries the newest location and the one before it; the map is
                        // updated only once ready, and then the current card gets the location in
                        // its own way.
                        activityRef.get().lastLocation = msg.getData().getParcelable("location");
                        activityRef.get().previousLocation = msg.getData().getParcelable("lastTwoLocation");
                        boolean isTracking = msg.getData().getBoolean("tracking");
                        boolean isCurrentLocation = msg.getData().getBoolean("isCurrentLocation");
                        if(activityRef.get().mapFragment.isMapReady()) {
                            activityRef.get().mapFragment.showLocation(activityRef.get().lastLocation, isCurrentLocation);
                        }

                        cardFragment = activityRef.get().currentCardFragment();
                        if (cardFragment instanceof ChooseBusFragment) {
                            ((ChooseBusFragment) cardFragment).loadRoutes(activityRef.get().lastLocation, false);
                        } else if (cardFragment instanceof ChooseDestinationFragment) {
                            ((ChooseDestinationFragment) cardFragment).onLocationUpdated(activityRef.get().lastLocation);
                        } else if (cardFragment instanceof TrackingFragment) {
                            ((TrackingFragment) cardFragment).setLocations(activityRef.get().lastLocation, activityRef.get().previousLocation);
                        }
                        return;
                    case 6:
                        String provider = msg.getData().getString("provider");
                        int status = msg.getData().getInt("status");
                        Log.d("GPS>", "status changed " + status);
                        // Message 6 reports a provider status: out of service and temporarily
                        // unavailable show notices and mark location unavailable; any other status
                        // re-reads the system mode through updateLocationNotice.
                        if (cardFragment instanceof CardBaseFragment && activityRef.get().locationPermissionGranted) {
                            if (status == LocationProvider.OUT_OF_SERVICE) {
                                ((CardBaseFragment) cardFragment).
                                        showGpsNotice(activityRef.get().getString(R.string.inline_message_location_unavailable),
                                                true, activityRef.get().locationSettingsListener);
                                activityRef.get().isLocationAvailable = false;
                            } else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                                ((CardBaseFragment) cardFragment)
                                        .showGpsNotice(activityRef.get().getString(R.string.inline_message_location_seeking_signal),
                                                true, activityRef.get().locationSettingsListener);
                                activityRef.get().isLocationAvailable = false;
                            } else {
                                activityRef.get().updateLocationNotice(cardFragment);
                            }
                        }
                        return;
                    case 7:
                        Log.d("GPS>", "provider disabled " + msg.getData().getString("provider"));

                        // A disabled provider shows the error notice but leaves
                        // isLocationAvailable as it was.
                        if (cardFragment instanceof CardBaseFragment && activityRef.get().locationPermissionGranted) {
                            ((CardBaseFragment) cardFragment).
                                    showGpsNotice(activityRef.get().getString(R.string.inline_message_location_unavailable),
                                            true, activityRef.get().locationSettingsListener);
                        }
                        return;
                    case 8:
                        Log.d("GPS>", "provider enabled " + msg.getData().getString("provider"));

                        // On re-enable the notice is rebuilt from the system location mode.
                        if (cardFragment instanceof CardBaseFragment) {
                            activityRef.get().updateLocationNotice(cardFragment);
                        }
                        return;
                    case 9:
                        if (cardFragment instanceof CardBaseFragment) {
                            // Message 9 carries the network state; on reconnect, routes are
                            // reloaded only when ChooseBus had already loaded them once.
                            if (msg.getData().getBoolean("netstatus")) {
                                ((CardBaseFragment) cardFragment).
                                        showNetworkNotice(activityRef.get().getString(R.string.inline_message_network_available),
                                                false);
                                activityRef.get().isNetworkAvailable = true;
                                if (cardFragment instanceof ChooseBusFragment) {
                                    if (((ChooseBusFragment) cardFragment).routesLoaded) {
                                        ((ChooseBusFragment) cardFragment).reloadRoutes();
                                    }
                                }
                            } else {
                                ((CardBaseFragment) cardFragment).
                                        showNetworkNotice(activityRef.get().getString(R.string.inline_message_network_unavailable),
                                                true);
                                activityRef.get().isNetworkAvailable = false;
                            }
                        }
                        return;

                    case 16:
                        // Message 16 updates isOnBoard even when no tracking card is shown, and it
                        // breaks instead of returning, so it also reaches super.handleMessage.
                        activityRef.get().isOnBoard = msg.getData().getBoolean("isOnBoard");
                        if (cardFragment instanceof TrackingFragment) {
                            if (activityRef.get().isOnBoard) {
                                ((TrackingFragment) cardFragment).showOnBoard();
                            } else {
                                ((TrackingFragment) cardFragment).showWaiting();
                            }

                        }
                        break;
                    // Message 14 prompts the tracking card to ask whether the user is on the bus.
                    case 14:
                        if (cardFragment instanceof TrackingFragment) {
                            activityRef.get().refreshTrackingFragment();
                        }
                        return;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        }

    }

    /**
     * Returns null when the card frame is empty; whatever fragment occupies it must extend
     * BaseFragment, or the cast throws.
     */
    public BaseFragment currentCardFragment() {
        return (BaseFragment) fragmentManager.findFragmentById(R.id.slidingcard_contentframe);
    }


    @Override
    public void onInitialized() {
        mapFragment.onCardInitialized();
    }

    @Override
    public void onRoutesUpdated() {
        BridalorAnalyticsEvents.getInstance().logViewItemList(firebaseAnalytics, lastLocation);
        mapFragment.showAllRoutes(locationRequested);
    }

    @Override
    public void onFilterCleared() {
        mapFragment.clearFilter();
    }

    @Override
    public void onPermissionReady() {
        // Permission readiness is one of the conditions the startup gate needs.
        permissionReady = true;
        tryStartupFlow();

    }

    @Override
    public void onCardDismiss() {
        // Dismissing the card clears an active route filter on the root card.
        if (currentCardFragment() instanceof ChooseBusFragment) {
            ((ChooseBusFragment) currentCardFragment()).clearFilterAsync();
        }
    }

    @Override
    public void onCardResume() {
        // After a location request, resuming the card swaps the out-of-service view for the
        // full-screen error.
        if (locationRequested) {
            if (currentCardFragment() instanceof ChooseBusFragment) {
                ((ChooseBusFragment) currentCardFragment()).hideOutOfService();
                ((ChooseBusFragment) currentCardFragment()).showFullScreenError();
            }
        }
    }


    @Override
    public void onBackPressed() {
        // A tracking card never goes back silently. When getJourneyState returns state 2 the journey
        // ends at once; any other state asks first.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            if (currentCardFragment() instanceof TrackingFragment) {
                int state = ((TrackingFragment) currentCardFragment()).getJourneyState();
                if (state == 2) {
                    stopJourney();
                } else {
                    showStopJourneyDialog();
                }
            } else {
                // Any other stacked card is popped one level.
                fragmentManager.popBackStack();
            }

        } else {

            // With an empty back stack only the ChooseBus root reacts; any other root card ignores
            // back.
            if (currentCardFragment() instanceof ChooseBusFragment) {
                // Panel state 1 clears the filter on both card and map instead of counting towards
                // exit.
                if (((ChooseBusFragment) currentCardFragment()).getPanelState() == 1) {
                    ((ChooseBusFragment) currentCardFragment()).clearFilterAsync();
                    onFilterCleared();
                } else {
                    if (exitPressed) {
                        super.onBackPressed();
                    } else {
                        // The first press shows an indefinite snackbar; a second press within 2000
                        // ms exits, and after that both the flag and the snackbar are reset.
                        exitPressed = true;
                        final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                                R.string.snackbar_exit_app_text, Snackbar.LENGTH_INDEFINITE);
                        snackbar.show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                exitPressed = false;
                                snackbar.dismiss();
                            }
                        }, 2000);
                    }

                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        FacebookSdk.sdkInitialize(getBaseContext());
        // The token request is started before the views are bound; its callbacks arrive after
        // onCreate returns.
        fetchAuthToken();
        // White status bar while the splash shows; dismissSplashRunnable restores the primary dark
        // color.
        AppUtils.setStatusBarColor(this, Color.WHITE);
        bindViews();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Needs the header views from bindViews; the profile request only starts here, so
        // imageLoader is set before updateHeader runs on success.
        loadUserInfo();

        imageLoader = VolleyManager.getInstance(this).getImageLoader();

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        ActionBarSize.calcActionBarSize(this);
        slidingCard.setCollapsedHeaderHeight(ActionBarSize.getActionBarHeight());

        // Must be set before openChooseBus or any call to currentCardFragment.
        fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // When the stack shrinks back to ChooseBus or ChooseDestination, the map is
                // redrawn for that card and its controls are reset.
                BaseFragment cardFragment = currentCardFragment();
                if (cardFragment instanceof ChooseBusFragment) {
                    mapFragment.showAllRoutes(locationRequested);
                    ((ChooseBusFragment) cardFragment).setupCardControls(false);
                } else if (cardFragment instanceof ChooseDestinationFragment) {
                    mapFragment.showRoutes(routeId, locationRequested);
                    ((ChooseDestinationFragment) cardFragment).setupCardControls(false);
                }

            }
        });

        Intent intent = new Intent(this, LocationService.class);
        // A restored activity starts the service with this action; a fresh start overwrites it
        // below with activityCreated.
        intent.setAction("com.bridalor.android.emptyIntent");

        IntentFilter filter = new IntentFilter();
        if (savedInstanceState == null) {
            intent.setAction("com.bridalor.app.intent.activityCreated");
            filter.addAction("com.bridalor.app.intent.resumeJourney");
            // Only a fresh start creates the map fragment and the root card; after recreation the
            // fragment manager restores both.
            mapFragment = MapFragment.newInstance();
            fragmentManager.beginTransaction().add(R.id.map_frame, mapFragment).commit();

            navigationView.getMenu().getItem(0).setChecked(true);
            openChooseBus();

        } else {

            mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.map_frame);
            isOnBoard = savedInstanceState.getBoolean("is_onBoard");
            isTracking = savedInstanceState.getBoolean("is_tracking");
            routeId = savedInstanceState.getString("route_id");
            lastLocation = savedInstanceState.getParcelable("last_location");
            // An active journey is redrawn 500 ms after restore, using the saved location and
            // route.
            if (isTracking) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        mapFragment.showLocation(lastLocation, false);
                        mapFragment.drawRoute(routeId);

                    }
                }, 500);
            }
        }

        startService(intent);
        // Only senders holding BROADCAST_PERMISSION can reach the journey receiver.
        registerReceiver(journeyReceiver, filter, LocationService.BROADCAST_PERMISSION, null);
        if (!AppUtils.isLocationEnabled(this)
                || !AppUtils.isNetworkConnected(this)) {
            // Without location or network the app starts without data; this gate call does nothing
            // yet, and the splash goes once the delay runnable fires.
            startWithoutData = true;
            tryStartupFlow();
        }

        if (AppPreferences.getInstance().isFirstRun(this)) {
            // The first run holds the splash for 5000 ms, later runs for 500 ms.
            new Handler().postDelayed(splashDelayRunnable, 5000);
            AppPreferences.getInstance().setFirstRunDone(this);
        } else {
            new Handler().postDelayed(splashDelayRunnable, 500);
        }

        fab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing itself makes this run once, after the first layout, when the FAB height
                // is known.
                fab.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Hide the FAB below its resting place until a card shows it
                fabOffset = fab.getHeight() + ScreenMetrics.fromContext(MainActivity.this).dpToPx(16.0F);
                fab.setTranslationY(fabOffset);

            }
        });

        requestDeviceToken();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration from onCreate and tells the service, inside this package, that
        // the activity is gone.
        unregisterReceiver(journeyReceiver);
        sendBroadcast(new Intent("com.bridalor.app.intent.activitydestroyed").setPackage(getPackageName()));
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_settings:
                // The settings item is consumed without any action.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 655: {
                // Only the first result, the fine location permission, is checked.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationPermissionGranted = true;

                    Intent grantedIntent = new Intent(this, LocationService.class);
                    grantedIntent.setAction("com.bridalor.app.intent.locationpermissiongranted");
                    // The service is told through an intent action once permission is granted.
                    startService(grantedIntent);


                } else {
                    // A denial is recorded only when a card is shown; its notice carries a click
                    // that asks again with the same request code.
                    if (currentCardFragment() instanceof CardBaseFragment) {
                        locationPermissionGranted = false;
                        ((CardBaseFragment) currentCardFragment()).
                                showGpsNotice(getString(R.string.inline_message_location_permission_not_granted),
                                        true, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ActivityCompat.requestPermissions(MainActivity.this,
                                                new String[]{
                                                        "android.permission.ACCESS_FINE_LOCATION",
                                                        "android.permission.ACCESS_COARSE_LOCATION"
                                                }, 655);
                                    }
                                });
                    }
                }

            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the drawer header from the stored profile whenever the activity comes back.
        if (isLoggedIn) {
            updateHeader();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones onCreate reads when restoring.
        outState.putBoolean("is_tracking", isTracking);
        outState.putBoolean("is_onBoard", isOnBoard);
        outState.putString("route_id", routeId);
        outState.putParcelable("last_location", lastLocation);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Message 1 registers this activity's messenger with the service so replies can start; a
        // failed send is ignored.
        serviceMessenger = new Messenger(binder);
        Log.d("BridaLor", "Service Connected");
        try {
            Message msg = Message.obtain(null, 1);
            msg.replyTo = messenger;
            serviceMessenger.send(msg);
        } catch (RemoteException e) {

        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        try {
            // Message 2 unregisters the messenger before the reference is cleared.
            Message msg = Message.obtain(null, 2);
            msg.replyTo = messenger;
            serviceMessenger.send(msg);
        } catch (RemoteException e) {

        }
        serviceMessenger = null;
        Log.d("BridaLor", "Service Disconnected");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start sends the service a starttracking action with isTracking false, then binds to
        // it.
        serviceIntent = new Intent(this, LocationService.class);
        serviceIntent.setAction("com.bridalor.app.intent.starttracking");
        serviceIntent.putExtra("isTracking", false);
        startService(serviceIntent);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter("com.bridalor.app.intent.CLOSE_ACTIVITY");
        registerReceiver(closeReceiver, filter, LocationService.BROADCAST_PERMISSION, null);

        IntentFilter localFilter = new IntentFilter("com.bridalor.app.intent.gmsconnectionfailed");
        localFilter.addAction("com.bridalor.app.intent.asklocationpermission");
        localFilter.addAction("com.bridalor.app.intent.userarrivedevent");
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, localFilter);
        // After a location request, returning to the root card restores the out-of-service view
        // and the camera on requestedLocation.
        if (locationRequested) {
            if (currentCardFragment() instanceof ChooseBusFragment) {
                ((ChooseBusFragment) currentCardFragment()).showOutOfService();
                mapFragment.moveCamera(requestedLocation.getLatitude(), requestedLocation.getLongitude());
            }
        }

        Log.d(TAG, "on Start");

    }

    @Override
    protected void onStop() {

        // Undoes each step of onStart in turn and tells the service, inside this package, that the
        // activity has stopped.
        unbindService(serviceConnection);
        unregisterReceiver(closeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
        sendBroadcast(new Intent("com.bridalor.app.intent.activity_stopped").setPackage(getPackageName()));
        super.onStop();
        Log.d(TAG, "on Stop");

    }


}
