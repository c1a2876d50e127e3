/*
 * Runs a sliding card panel that follows one bus journey along a route's stops, with three states
 * held in journeyState: WAITING, ON_BOARD and ARRIVED. The arguments packed by newInstance are
 * read in onCreate, and onCreateView loads the RouteModel for routeId from RouteHolder, builds the
 * stop list and enters the starting state. onResume starts refreshRunnable, which polls the
 * boarding ETA (only in WAITING) and the next-stop ETA through WebApiClient, and onStop stops it.
 * Positions given to setLocations go to updateCurrentStop and refreshCurrentStop, which move
 * routeModel's current stop index by distance and heading tests. The host activity, as
 * OnTrackingFragmentListener, hears of stop changes, on-bus answers and back taps, while
 * asynchronous callbacks check journeyState before they touch the panel.
 */
package com.bridalor.app.choosebus;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bridalor.app.EtaPanel;
import com.bridalor.app.Model.EtaModel;
import com.bridalor.app.Model.NextEtaModel;
import com.bridalor.app.Model.RouteHolder;
import com.bridalor.app.Model.RouteModel;
import com.bridalor.app.Model.Stop;
import com.bridalor.app.R;
import com.bridalor.app.Utils.AppUtils;
import com.bridalor.app.Utils.CustomTextView;
import com.bridalor.app.Utils.ProgressBarAnimation;
import com.bridalor.app.Utils.ScreenMetrics;
import com.bridalor.app.Utils.SlidingCardLayout;
import com.bridalor.app.Utils.WrapContentLinearLayoutManager;
import com.bridalor.app.api.GsonRequest;
import com.bridalor.app.api.RequestHolder;
import com.bridalor.app.api.WebApiClient;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * View clicks (status text, prompt buttons, dialog actions) arrive in onClick, stop rows in
 * onStopClick and the count row in onCountClick, while start clicks are ignored.
 */
public class TrackingFragment extends EtaPanel implements View.OnClickListener, JourneyStopAdapter.StopClickListener, StopListAdapter.ClickListener {

    /**
     * Set in onAttach from the host Context and cleared in onDetach, so every use below checks it
     * for null first.
     */
    private OnTrackingFragmentListener listener;
    /**
     * Latest known position, first taken from the arguments and later replaced by setLocations;
     * fetchNextEta does nothing while it is null.
     */
    private Location currentLocation;
    /**
     * Position before currentLocation; the bearing from it to currentLocation is the direction of
     * travel used in every heading test.
     */
    private Location previousLocation;
    private String routeId;
    private int destinationIndex;
    /**
     * ETA passed in the arguments; when present, onCreateView shows it at once instead of sending
     * the first requests.
     */
    private EtaModel etaModel;
    private boolean isOnBoard;

    /**
     * Holds the on-bus and not-on-bus buttons; showOnBusPrompt shows it and resetPanel hides it
     * again.
     */
    LinearLayout notifyOnBusLayout;

    LinearLayout destinationDetails;

    CustomTextView panelHeader;

    private Drawable backIcon;
    ArrayList<View> trackingHeaderViews;
    private JourneyStopAdapter stopListAdapter;
    private ProgressBar progressOnBus;
    /**
     * Built in setupCardControls and passed to updateCardOffset whenever the prompt's visibility
     * changes, since that changes the card's content height.
     */
    ArrayList<View> contentViews;
    private RouteModel routeModel;
    private ArrayList<Stop> stops;
    private WrapContentLinearLayoutManager layoutManager;
    private RecyclerView stopRecyclerView;
    /**
     * Written only in updateCurrentStop, and only when the current stop has a next stop.
     */
    private Location currentStopLocation;
    /**
     * Non-null while the arrival dialog is open; showArrivedDialog builds a dialog only when this
     * is null, so at most one is open at a time, and the close icon, onCancel and onDestroyView
     * set it back to null.
     */
    private AlertDialog arrivalDialog;

    /**
     * Writes each value under a key that onCreate reads back, so a key renamed here must also be
     * renamed there; the arguments Bundle stays with the fragment if it is re-created.
     */
    public static TrackingFragment newInstance(Location location, String routeId,
      int destinationPosition, boolean isOnBoard,
      EtaModel etaModel) {
        TrackingFragment fragment = new TrackingFragment();
        Bundle args = new Bundle();
        args.putParcelable("current_location", location);
        args.putString("route_id", routeId);
        args.putInt("destination_index", destinationPosition);
        args.putBoolean("is_on_board", isOnBoard);
        args.putParcelable("eta_model", etaModel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Asks for the ETA at the route's current stop. Coordinates are stored longitude first, so
     * index 1 is latitude and index 0 is longitude. Needs stops and routeModel, which onCreateView
     * only sets when a route was found.
     */
    private void fetchEta() {
        double lat = stops.get(routeModel.getCurrentStopIndex()).getLocation().getCoordinate().get(1);
        double lng = stops.get(routeModel.getCurrentStopIndex()).getLocation().getCoordinate().get(0);
        showLoadingState();
        WebApiClient.getInstance(getActivity())
          .getEta(lat, lng, routeId, this, new RequestHolder<GsonRequest<EtaModel>, EtaModel>() {
              @Override
              public void onError(VolleyError error, GsonRequest<EtaModel> request) {
                  super.onError(error, request);
                  // The state may change while the request is in flight, so the result is only
                  // applied if the panel is still in WAITING.
                  if (journeyState == WAITING) {
                      showArrivalText(false);
                  }
              }

              @Override
              public void onSuccess(EtaModel response, GsonRequest<EtaModel> request) {
                  super.onSuccess(response, request);
                  if (journeyState == WAITING) {
                      displayEta(response);
                  }
              }
          });
    }

    /**
     * Asks for the ETA from the latest position to the destination stop, and is skipped while no
     * position is known.
     */
    private void fetchNextEta() {
        if (currentLocation != null) {
            double lat = stops.get(routeModel.getDestinationStopIndex()).getLocation().getCoordinate().get(1);
            double lng = stops.get(routeModel.getDestinationStopIndex()).getLocation().getCoordinate().get(0);
            showLoadingState();
            WebApiClient.getInstance(getActivity())
              .getNextEta(
                currentLocation.getLatitude(), currentLocation.getLongitude(),
                lat, lng, routeId,
                this,
                new RequestHolder<GsonRequest<NextEtaModel>, NextEtaModel>() {
                    @Override
                    public void onError(VolleyError error, GsonRequest<NextEtaModel> request) {
                        super.onError(error, request);
                        // Opposite of the guard in fetchEta: in WAITING the ETA panel shows
                        // fetchEta's result, so a failure here leaves it alone.
                        if (journeyState != WAITING) {
                            showArrivalText(true);
                        }
                    }

                    @Override
                    public void onSuccess(NextEtaModel response, GsonRequest<NextEtaModel> request) {
                        super.onSuccess(response, request);

                        // The ETA panel is only updated outside WAITING, but the stop list
                        // progress is updated in every state.
                        if (journeyState != WAITING) {
                            displayNextEta(response);
                        }

                        updateNextArrival(response);
                    }
                });
        }
    }

    /**
     * Asks for the journey count and always opens the arrival dialog, with -1 on error, which
     * showArrivedDialog shows with the same text as zero or one.
     */
    private void fetchStopsAway() {
        WebApiClient.getInstance(getActivity())
          .getJourneyCount(
            this,
            new RequestHolder<GsonRequest<Integer>, Integer>() {
                @Override
                public void onError(VolleyError error, GsonRequest<Integer> request) {
                    super.onError(error, request);
                    showArrivedDialog(-1);
                }

                @Override
                public void onSuccess(Integer response, GsonRequest<Integer> request) {
                    super.onSuccess(response, request);
                    showArrivedDialog(response);
                }
            });
    }

    /**
     * Starts only when progress is zero or less, so a second prompt while a countdown runs does
     * not start another. As progress is at most zero here, the duration is the waiting-time
     * resource minus that progress, which is the full resource value when progress is 0.
     */
    private void startProgressAnimation() {
        if (progressOnBus.getProgress() <= 0) {
            int duration = getResources().getInteger(R.integer.progress_onbus_waiting_time) - progressOnBus.getProgress();
            ProgressBarAnimation anim = new ProgressBarAnimation(progressOnBus, progressOnBus.getProgress(), 10000.0F);
            anim.setDuration(duration);
            anim.setFillAfter(false);
            progressOnBus.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                // A countdown that runs to its end counts as a yes: the host is told the user is
                // on the bus and the panel moves to ON_BOARD.
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (listener != null) {
                        listener.onOnBusConfirmed(true);
                    }

                    showOnBoard();
                    // showOnBoard resets the panel only when the state changes, so this call also
                    // hides the prompt when the state was already ON_BOARD.
                    resetPanel();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Clears the countdown, hides the prompt, anchors the card and then recomputes the offset,
     * because the prompt's height no longer counts.
     */
    private void resetPanel() {
        progressOnBus.setProgress(0);
        notifyOnBusLayout.setVisibility(View.GONE);
        setCardStateSafely(SlidingCardLayout.CardState.ANCHORED);
        updateCardOffset(contentViews);
    }

    private void refreshStops() {
        stopListAdapter.notifyDataSetChanged();
    }

    /**
     * Collapses the list, then scrolls to the current stop's position counted from the passed stop
     * index: with current index 7 and passed index 4 it scrolls to position 3.
     */
    private void scrollToCurrentStop() {
        stopListAdapter.setExpanded(false);
        int scrollTo = routeModel.getCurrentStopIndex() - routeModel.getPassedStopIndex();
        layoutManager.scrollToPosition(scrollTo);
    }

    private void showContributeMode() {
        stopListAdapter.setExpanded(true);
    }

    /**
     * A date that fails to parse leaves date null, and the list progress then stays as it was.
     */
    private void updateNextArrival(NextEtaModel response) {
        Date date = null;
        try {
            date = isoDateParser.parse(response.getNextArrivalTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (date != null) {
            Date now = Calendar.getInstance().getTime();
            // Whole minutes to the arrival, so 3,900 seconds shows as 65 minutes.
            long secondsRemaining = AppUtils.secondsBetween(now, date);
            int minutes = (int) (secondsRemaining / 60);
            // Rounds to a whole number before dividing, so a distance of 1234.6 becomes 1235 and
            // then 1.235.
            double distanceRemaining = Math.round(response.getDistance()) / 1000.0;
            stopListAdapter.setProgress(minutes, distanceRemaining);
        }
    }

    /**
     * Keeps the current stop, moves it on by exactly one, or runs the full forward search in
     * refreshCurrentStop. It does nothing when the current stop is the last one, and location must
     * be non-null here because distanceTo is called on it.
     */
    private void updateCurrentStop(Location location, Location previousLocation) {
        int currentStopIndex = routeModel.getCurrentStopIndex();
        double lat = stops.get(currentStopIndex).getLocation().getCoordinate().get(1);
        double lng = stops.get(currentStopIndex).getLocation().getCoordinate().get(0);
        Log.d("heading", "current stop: " + stops.get(currentStopIndex).getName());
        // Upper bound for the angle from headingDifference, which is always between 0 and 180.
        int maxDiffHeading = getResources().getInteger(R.integer.max_diff_heading);

        if (currentStopIndex < stops.size() - 1) {
            Log.d("heading", "next stop: " + stops.get(currentStopIndex + 1).getName());
            double lat2 = stops.get(currentStopIndex + 1).getLocation().getCoordinate().get(1);
            double lng2 = stops.get(currentStopIndex + 1).getLocation().getCoordinate().get(0);
            float nextHeading = stops.get(currentStopIndex + 1).getHeading();

            currentStopLocation = createLocation(lat, lng);
            Location nextStopLocation = createLocation(lat2, lng2);

            Float currBearing;
            Float diffHeading = null;
            // Without a previous position diffHeading stays null, and null passes every heading
            // test below, so the first fix is judged by distance alone.
            if (previousLocation != null && location != null) {
                currBearing = bearingBetween(previousLocation, location);
                Log.d("heading", "current heading: " + currBearing);
                diffHeading = headingDifference(currBearing, nextHeading);
                Log.d("heading", "diffHeading: " + diffHeading);
            }

            // The three distances between the position, the current stop and the next stop decide
            // which branch runs.
            float distanceToNext = location.distanceTo(nextStopLocation);
            float distanceBetweenStops = currentStopLocation.distanceTo(nextStopLocation);
            float distanceToCurrent = location.distanceTo(currentStopLocation);

            // the position is not between the current and the next stop
            if (distanceToCurrent >= distanceBetweenStops || distanceToNext >= distanceBetweenStops) {
                Log.d("heading", "updateCurrentBusStop: beyond in between curr and next stops");
                // Example: stops 300 m apart with the position 350 m from the current stop. This
                // branch runs, and the host is told the current stop even when the search leaves
                // it unchanged.
                refreshCurrentStop(routeModel.getCurrentStopIndex());
                if (listener != null) {
                    listener.onCurrentStopChanged(stops.get(routeModel.getCurrentStopIndex()).getPointId(), stops.get(routeModel.getCurrentStopIndex()).getName());
                }
            } else if (distanceBetweenStops > 200 // long stretch between the stops
              && (distanceToNext < 200)      // less than 200m to the next stop
              && (diffHeading == null || diffHeading < maxDiffHeading)) { // heading close to the next stop's heading
                Log.d("heading", "updateCurrentBusStop: In between, long distance, < 200m to next stop");
                Log.d("heading", "updateCurrentBusStop: distanceBetweenStops" + distanceBetweenStops);
                Log.d("heading", "updateCurrentBusStop: distanceToNearestStop" + distanceToCurrent);
                Log.d("heading", "updateCurrentBusStop: distanceToNextStop" + distanceToNext);
                // Example: stops 500 m apart and the position 150 m from the next stop with a
                // small enough heading difference, so the index goes up by one.
                routeModel.setCurrentStopIndex(currentStopIndex + 1);
                if (listener != null) {
                    listener.onCurrentStopChanged(stops.get(routeModel.getCurrentStopIndex()).getPointId(), stops.get(routeModel.getCurrentStopIndex()).getName());
                }
            } else if (distanceBetweenStops <= 200  // short stretch between the stops
              && (distanceToNext <= distanceBetweenStops / 2) // at least halfway to the next stop
              && (diffHeading == null || diffHeading < maxDiffHeading)) { // heading close to the next stop's heading
                Log.d("heading", "updateCurrentBusStop: max_diff_heading: " + maxDiffHeading);
                Log.d("heading", "updateCurrentBusStop: true: " + (diffHeading == null || diffHeading < maxDiffHeading));
                Log.d("heading", "updateCurrentBusStop: In between, short than 200m, > 50% to next");
                // Example: stops 160 m apart, so halfway is 80 m; a position 70 m from the next
                // stop advances and one 90 m away does not.
                routeModel.setCurrentStopIndex(currentStopIndex + 1);
                if (listener != null) {
                    listener.onCurrentStopChanged(stops.get(routeModel.getCurrentStopIndex()).getPointId(), stops.get(routeModel.getCurrentStopIndex()).getName());
                }
            }

            // Redraws the list whenever a next stop exists, whatever the branch.
            refreshStops();
        }
    }

    /**
     * Does nothing without a Context or while a dialog is already open. Any stopsAway above zero
     * fills the formatted text, and 0 or -1 use the single-stop text.
     */
    private void showArrivedDialog(int stopsAway) {
        if (getContext() != null && arrivalDialog == null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), R.style.custom_dialog);
            View customView = getLayoutInflater(null).inflate(R.layout.arrival_dialog_layout, null);
            LinearLayout shareBottomView = (LinearLayout) customView.findViewById(R.id.share_bottom_view);
            LinearLayout feedbackBottomView = (LinearLayout) customView.findViewById(R.id.feedback_bottom_view);
            LinearLayout rateBottomView = (LinearLayout) customView.findViewById(R.id.rate_bottom_view);
            ImageView imgClose = (ImageView) customView.findViewById(R.id.img_arrival_dialog_close);
            TextView txtArrivalDescription = (TextView) customView.findViewById(R.id.txt_arrival_description);

            if (stopsAway > 0) {
                txtArrivalDescription.setText(String.format(getString(R.string.journey_tracking_arrival_bottom_info), stopsAway));
            } else {
                txtArrivalDescription.setText(getString(R.string.journey_tracking_arrival_bottom_info_one));
            }

            // The share, feedback and rate views go to this fragment's onClick, which opens the
            // matching AppUtils action.
            shareBottomView.setOnClickListener(this);
            feedbackBottomView.setOnClickListener(this);
            rateBottomView.setOnClickListener(this);
            alertDialogBuilder.setView(customView);

            // Back and outside taps do not close it, so the close icon is the user's only way out.
            alertDialogBuilder.setCancelable(false);
            // Stored before the listeners below are added, because the close handler reads this
            // field.
            arrivalDialog = alertDialogBuilder.show();

            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (arrivalDialog != null) {
                        arrivalDialog.dismiss();
                        arrivalDialog = null;
                    }
                }
            });

            // setCancelable(false) leaves cancel() from onDestroyView as a way to reach this, and
            // clearing the field lets a later dialog be built.
            arrivalDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    arrivalDialog = null;
                }
            });
        }
    }


    /**
     * Shows the prompt and starts the countdown without changing journeyState; the state changes
     * only on a button tap or when the countdown ends.
     */
    public void showOnBusPrompt() {
        notifyOnBusLayout.setVisibility(View.VISIBLE);
        startProgressAnimation();
        updateCardOffset(contentViews);
    }

    /**
     * When no route is found, it pops the whole back stack and returns the view without an
     * adapter, which is why the state setters check stopListAdapter for null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tracking, container, false);
        backIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow_back_white_24dp);
        ImageView imgNavIcon = (ImageView) view.findViewById(R.id.navIcon);
        imgNavIcon.setOnClickListener(navClickListener);
        destinationDetails = (LinearLayout) view.findViewById(R.id.destination_details);
        panelHeader = (CustomTextView) view.findViewById(R.id.tracking_txt_panel_header);
        notifyOnBusLayout = (LinearLayout) view.findViewById(R.id.layout_notify_on_bus);
        bindViews(destinationDetails);

        Button btnOnBus = (Button) notifyOnBusLayout.findViewById(R.id.btn_on_bus);
        Button btnNotOnBus = (Button) notifyOnBusLayout.findViewById(R.id.btn_not_on_bus);
        btnOnBus.setOnClickListener(this);
        btnNotOnBus.setOnClickListener(this);

        progressOnBus = (ProgressBar) view.findViewById(R.id.progress_on_bus);
        // Turns the color int into ARGB hex, so an opaque color such as 0xFF123456 becomes
        // "#ff123456".
        String color = Integer.toHexString(ContextCompat.getColor(getContext(), R.color.grey));
        AppUtils.setProgressColor(progressOnBus, "#" + color);

        // routeId comes from the arguments read in onCreate, which runs before this method.
        if (RouteHolder.getInstance() != null) {
            routeModel = RouteHolder.getInstance().getRouteModel(routeId);
        }

        if (routeModel == null) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            stops = routeModel.getStops();
            busNumberView.setText(routeModel.getName());
            operatorNameView.setText(routeModel.getOperator());
            routeSignView.setText(routeModel.getSign());
            // An ETA passed in is shown without the first requests, though refreshRunnable still
            // polls later. Otherwise the boarding ETA is fetched only when not on board, and the
            // next-stop ETA always.
            if (etaModel != null) {
                displayEta(etaModel);
            } else {
                if (!isOnBoard) {
                    fetchEta();
                }

                fetchNextEta();
            }

            stopRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_stop_list);
            // The adapter must exist before showOnBoard or showWaiting below, because both
            // call setMode on it.
            stopListAdapter = new JourneyStopAdapter(routeModel, getContext(), getActivity(), journeyState, getString(R.string.tracking_standby_to_contribute), this);
            stopListAdapter.setExpanded(true);
            layoutManager = new WrapContentLinearLayoutManager(getContext());
            stopRecyclerView.setLayoutManager(layoutManager);
            stopRecyclerView.setAdapter(stopListAdapter);

            if (isOnBoard) {
                showOnBoard();
            } else {
                showWaiting();
            }

            notifyListenerRefresh();
        }

        return view;
    }

    /**
     * Location.bearingTo returns -180 to 180, and negative values are moved into 0 to 360, so -90
     * becomes 270. A missing start returns null.
     */
    public Float bearingBetween(Location startPoint, Location endPoint) {
        if (startPoint == null) return null;
        float bearing = startPoint.bearingTo(endPoint);
        return bearing >= 0 ? bearing : (bearing + 360);
    }

    /**
     * Gives the smaller angle between two headings, from 0 to 180: 350 and 10 differ by 340, which
     * becomes 20. It returns null when either heading is null.
     */
    public Float headingDifference(Float h1, Float h2) {
        if (h1 == null || h2 == null) return null;
        float diff = Math.abs(h1 - h2);
        return diff <= 180 ? diff : 360 - diff;
    }

    /**
     * The host must implement the listener interface; any other host fails at once with a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnTrackingFragmentListener) {
            this.listener = (OnTrackingFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() +
              " must implement OnTrackingFragmentListener");
        }
    }

    /**
     * setRetainInstance(true) keeps this instance, with journeyState and routeModel, across
     * configuration changes, and onCreate is then not called again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            currentLocation = getArguments().getParcelable("current_location");
            routeId = getArguments().getString("route_id");
            destinationIndex = getArguments().getInt("destination_index");
            isOnBoard = getArguments().getBoolean("is_on_board");
            etaModel = getArguments().getParcelable("eta_model");
        }

        setRetainInstance(true);
    }

    /**
     * contentViews is rebuilt when force is true, while the header list is built only once. The
     * collapsed height is 168 dp in pixels, which is 336 px at density 2.
     */
    @Override
    public void setupCardControls(boolean force) {

        View view = getView();

        if (view != null) {

            if (contentViews == null || force) {
                contentViews = new ArrayList<>();
                contentViews.add(view.findViewById(R.id.toolbar));
                contentViews.add(view.findViewById(R.id.layout_notify_network));
                contentViews.add(view.findViewById(R.id.layout_notify_gps));
                contentViews.add(view.findViewById(R.id.destination_details));
                contentViews.add(view.findViewById(R.id.layout_notify_on_bus));
            }

            if (trackingHeaderViews == null) {
                trackingHeaderViews = new ArrayList<>();
                trackingHeaderViews.add(view.findViewById(R.id.tracking_headers));
                trackingHeaderViews.add(view.findViewById(R.id.destination_details));
                trackingHeaderViews.add(view.findViewById(R.id.recycler_stop_list));
            }

            getCardLayout().setEnabled(true);

            setCollapsedHeight(ScreenMetrics.fromContext(getContext()).dpToPx(168.0F));

            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    setCardStateSafely(SlidingCardLayout.CardState.ANCHORED);
                }
            };

            // Even with zero delay, the anchoring runs on a later turn of the message loop, after
            // this method and the offset update below have finished.
            handler.postDelayed(r, 0);

            updateCardOffset(contentViews);

            setListenerToolbarAction(backIcon, navClickListener);
        }

        super.setupCardControls(force);
    }

    /**
     * Any tap on a stop row opens the expanded list.
     */
    @Override
    public void onStopClick(View view) {
        showContributeMode();
    }

    public void showOnBoard() {
        // Returns without effect if already ON_BOARD, so repeated calls do not reset the panel or
        // fetch again, or without a list, when no route was found and the card is leaving.
        if (journeyState != ON_BOARD && stopListAdapter != null) {
            setCardStateSafely(SlidingCardLayout.CardState.ANCHORED);
            journeyState = ON_BOARD;

            stopListAdapter.setMode(journeyState);
            panelHeader.setText(getString(R.string.tracking_panel_outbound_header_text));
            stopListAdapter.setStatusText(getString(R.string.tracking_live_text));
            resetPanel();
            // Fetches at once instead of waiting for the next poll, so the panel shows a next-stop
            // ETA as soon as the state changes.
            fetchNextEta();
        }
    }

    /**
     * Unlike the other state setters there is no state guard, so each call resets the panel again.
     * Without a list (no route was found, and the card is leaving) it does nothing.
     */
    public void showWaiting() {
        if (stopListAdapter == null) return;
        setCardStateSafely(SlidingCardLayout.CardState.ANCHORED);
        journeyState = WAITING;
        stopListAdapter.setMode(journeyState);
        resetPanel();
        panelHeader.setText(getString(R.string.tracking_panel_inbound_header_text));
        stopListAdapter.setStatusText(getString(R.string.tracking_standby_to_contribute));
    }

    public void showArrived() {
        // Returns without effect if already in ARRIVED, so the journey request is sent only once
        // per entry into this state.
        if (journeyState != ARRIVED) {
            setCardStateSafely(SlidingCardLayout.CardState.ANCHORED);
            journeyState = ARRIVED;
            stopListAdapter.setMode(journeyState);
            resetPanel();
            panelHeader.setText(getString(R.string.tracking_panel_arrived_header_text));
            stopListAdapter.setStatusText(getString(R.string.tracking_arrived_text));
            // The count that comes back opens the arrival dialog.
            fetchStopsAway();
        }
    }

    /**
     * Returns journeyState: 0 WAITING, 1 ON_BOARD or 2 ARRIVED.
     */
    public int getJourneyState() {
        return journeyState;
    }

    /**
     * Both fields are stored before the update because refreshCurrentStop reads these fields and
     * not the parameters.
     */
    public void setLocations(Location location, Location previousLocation) {
        this.currentLocation = location;
        this.previousLocation = previousLocation;

        // Once in ARRIVED, new positions are stored but no longer move the current stop.
        if (journeyState != ARRIVED) {
            updateCurrentStop(location, previousLocation);
        }
    }

    @Override
    public void onCountClick(View view) {
        // A tap on the count row collapses the list and scrolls to the current stop.
        scrollToCurrentStop();
    }

    @Override
    public void onStartClick(View view) {

    }

    /**
     * onNavigateBack gets true outside ARRIVED. onCurrentStopChanged gets the stop's point id and
     * name. onOnBusConfirmed gets true from the button or the countdown, and false from the
     * not-on-bus button.
     */
    public interface OnTrackingFragmentListener {
        void onNavigateBack(boolean confirmExit);

        void onCurrentStopChanged(String pointId, String stopName);

        void onOnBusConfirmed(boolean isOnBus);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Callbacks after detach, such as a countdown ending or a back tap, then no longer reach
        // the old host.
        listener = null;
    }

    /**
     * Searches only from currentStopIndex onward, so the current stop never moves back.
     * assignedIndex is the closest stop that passes the heading test; without one, the current
     * stop stays.
     */
    public void refreshCurrentStop(int currentStopIndex) {
        // Null when no previous position is known, and every heading test then passes.
        Float bearing = bearingBetween(previousLocation, currentLocation);
        int maxDiffHeading = getResources().getInteger(R.integer.max_diff_heading);
        float leastDistance = Float.MAX_VALUE;
        int assignedIndex = -1;
        for (int i = currentStopIndex; i < stops.size(); i++) {
            Location loc = new Location("");
            double lat = stops.get(i).getLocation().getCoordinate().get(1);
            double lng = stops.get(i).getLocation().getCoordinate().get(0);
            float heading = stops.get(i).getHeading();
            loc.setLatitude(lat);
            loc.setLongitude(lng);
            float distance = currentLocation.distanceTo(loc);
            Float diffHeading = headingDifference(bearing, heading);

            // The strict comparison keeps the earlier stop on a tie: with two stops both 100 m
            // away, the lower index wins.
            if (distance < leastDistance && (diffHeading == null || diffHeading < maxDiffHeading)) {
                leastDistance = distance;
                assignedIndex = i;
            }
        }
        if (assignedIndex < 0) return;

        Location assignedLoc = createLocation(
          stops.get(assignedIndex).getLocation().getCoordinate().get(1),
          stops.get(assignedIndex).getLocation().getCoordinate().get(0)
        );

        // Only a stop with neighbours on both sides gets the second check, and the first or last
        // stop of the route is taken at once.
        if (assignedIndex < stops.size() - 1 && assignedIndex > 0) {
            Location nextLoc = createLocation(
              stops.get(assignedIndex + 1).getLocation().getCoordinate().get(1),
              stops.get(assignedIndex + 1).getLocation().getCoordinate().get(0)
            );
            float nextHeading = stops.get(assignedIndex + 1).getHeading();
            Location backLoc = createLocation(
              stops.get(assignedIndex - 1).getLocation().getCoordinate().get(1),
              stops.get(assignedIndex - 1).getLocation().getCoordinate().get(0)
            );

            float distanceToNext = assignedLoc.distanceTo(nextLoc);
            float distanceToBack = assignedLoc.distanceTo(backLoc);
            // Example: 200 m back to the previous stop and 350 m on to the next gives 350, so a
            // closest distance of 120 m passes.
            float largerGap = distanceToBack > distanceToNext ? distanceToBack : distanceToNext;

            Log.d("heading", "refreshCurrentStop: current " + stops.get(assignedIndex).getName());
            Log.d("heading", "refreshCurrentStop: currentHeading " + bearing);
            Log.d("heading", "refreshCurrentStop: nextHeading " + nextHeading);

            Float diffHeading = headingDifference(bearing, nextHeading);
            Log.d("heading", "refreshCurrentStop: diffHeading " + diffHeading);

            // If this check fails, the current stop stays even though a candidate was found.
            if (leastDistance < largerGap && (diffHeading == null || diffHeading < maxDiffHeading)) {
                routeModel.setCurrentStopIndex(assignedIndex);
                if (stopListAdapter != null) stopListAdapter.notifyDataSetChanged();
            }
        } else {
            routeModel.setCurrentStopIndex(assignedIndex);
            if (stopListAdapter != null) stopListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A saved route id replaces the one read in onCreate, and the saved journey state picks
        // the state to restore.
        if (savedInstanceState != null) {
            routeId = savedInstanceState.getString("route_id");
            // Only ON_BOARD restores as on board. Both WAITING and ARRIVED restore through
            // showWaiting.
            isOnBoard = savedInstanceState.getInt("journey_state") == ON_BOARD;
            if (isOnBoard) {
                showOnBoard();
            } else {
                showWaiting();
            }
        } else {
            if (routeModel != null)
                routeId = routeModel.getRouteId();
        }
    }

    @Override
    public void onResume() {
        // The first poll runs one second after resuming, and then refreshRunnable schedules itself
        // again.
        uiHandler.postDelayed(refreshRunnable, 1000);

        // Re-applies the current state. For ON_BOARD and ARRIVED the guarded setters return
        // without effect, so only WAITING is re-applied.
        if (journeyState == WAITING) {
            showWaiting();
        } else if (journeyState == ON_BOARD) {
            showOnBoard();
        } else {
            showArrived();
        }

        super.onResume();
    }

    /**
     * A Handler made with no arguments uses the Looper of the thread that builds the fragment, and
     * refreshRunnable is posted to it and removed from it.
     */
    private Handler uiHandler = new Handler();
    private Handler handler2 = new Handler();
    /**
     * Shared by the nav icon in onCreateView and the toolbar action in setupCardControls.
     */
    private View.OnClickListener navClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // An icon with zero alpha is treated as hidden, so taps on it are ignored. Exit
            // confirmation is requested in every state except ARRIVED.
            if (v.getAlpha() != 0 && listener != null) {
                listener.onNavigateBack(journeyState != ARRIVED);
            }
        }

    };
    /**
     * The panel starts in WAITING.
     */
    private int journeyState = WAITING;
    /**
     * These values are saved as an int under journey_state and compared again on restore, so
     * changing them changes how saved states are read.
     */
    private static final int WAITING = 0;
    private static final int ON_BOARD = 1;
    private static final int ARRIVED = 2;

    /**
     * Saves what onActivityCreated reads back: the route id and the journey state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("route_id", routeId);
        outState.putInt("journey_state", journeyState);
    }

    @Override
    public void onStop() {
        // Stops the polling, then cancels the requests filed under this fragment, which every
        // fetch passes as its second argument to WebApiClient.
        uiHandler.removeCallbacks(refreshRunnable);
        WebApiClient.getInstance(getActivity()).cancelRequests(this);
        super.onStop();
    }

    /**
     * Handles every view that registered this fragment as its click listener: the status text, the
     * two prompt buttons and the three arrival-dialog actions.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_journey_bottom_status:
                // Cycles the state: WAITING shows the on-bus prompt, ON_BOARD goes to ARRIVED,
                // and ARRIVED returns to WAITING.
                if (journeyState == WAITING) {
                    showOnBusPrompt();
                } else if (journeyState == ON_BOARD) {
                    showArrived();
                } else {
                    showWaiting();
                }
                break;
            case R.id.btn_on_bus:
                if (listener != null) {
                    listener.onOnBusConfirmed(true);
                }
                // Tells the host first, then changes the state, which also hides the prompt.
                showOnBoard();
                break;
            case R.id.btn_not_on_bus:
                if (listener != null) {
                    listener.onOnBusConfirmed(false);
                }
                // Stays in WAITING and just hides the prompt and clears the countdown.
                resetPanel();
                break;
            case R.id.share_bottom_view:
                AppUtils.shareApp(getContext());
                break;
            case R.id.feedback_bottom_view:
                AppUtils.sendFeedback(getContext());
                break;
            case R.id.rate_bottom_view:
                AppUtils.openPlayStore(getContext());
                break;

        }
    }

    @Override
    public void onDestroyView() {
        // Cancels an open dialog before the view goes, and the field is cleared so a later view
        // can build a new dialog.
        if (arrivalDialog != null && arrivalDialog.isShowing()) {
            arrivalDialog.cancel();
            arrivalDialog = null;
        }

        super.onDestroyView();
    }

    /**
     * Runs from onResume until onStop removes it, and schedules itself again after the
     * tracking_eta_interval resource each time.
     */
    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            // The boarding ETA is only polled in WAITING, while the next-stop ETA is polled in
            // every state.
            if (journeyState == WAITING) {
                fetchEta();
            }

            fetchNextEta();
            uiHandler.postDelayed(this, getResources().getInteger(R.integer.tracking_eta_interval));
        }

    };
}
