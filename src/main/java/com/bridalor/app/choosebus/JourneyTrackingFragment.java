/*
 * Shows a tracked bus journey in a card panel: route name, operator and sign, an ETA for the
 * route's current stop, and a stop list with a time-and-distance summary to the destination.
 * newInstance packs location, route id, destination index and an optional ETA into arguments, and
 * onCreate reads them. onCreateView looks the route up in RouteHolder by id and closes the whole
 * back stack when it is absent. ETA requests are tagged with the fragment and cancelled in onStop.
 * A stop tap marks the journey started, and a start tap reports route id, destination index and
 * ETA to the host through OnTrackingFragmentListener.
 */
package com.bridalor.app.choosebus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.bridalor.app.EtaPanel;
import com.bridalor.app.Model.EtaModel;
import com.bridalor.app.Model.NextEtaModel;
import com.bridalor.app.Model.RouteHolder;
import com.bridalor.app.Model.RouteModel;
import com.bridalor.app.Model.Stop;
import com.bridalor.app.R;
import com.bridalor.app.Utils.AppUtils;
import com.bridalor.app.Utils.ScreenMetrics;
import com.bridalor.app.Utils.WrapContentLinearLayoutManager;
import com.bridalor.app.api.GsonRequest;
import com.bridalor.app.api.RequestHolder;
import com.bridalor.app.api.WebApiClient;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class JourneyTrackingFragment extends EtaPanel implements StopListAdapter.ClickListener {

    /**
     * Host callback, set in onAttach and cleared in onDetach.
     */
    private OnTrackingFragmentListener listener;
    /**
     * May be null, in which case fetchNextEta sends no request.
     */
    private Location currentLocation;
    private String routeId;
    /**
     * Read from the arguments and only passed back through onTrackingRequested.
     */
    private int destinationIndex;
    /**
     * Views the card is anchored to or offset by in setupCardControls; null until they are built
     * for the current view.
     */
    ArrayList<View> trackingViews;
    ArrayList<View> headerViews;
    public interface OnTrackingFragmentListener {
        void onTrackingRequested(String routeId, int index, EtaModel etaModel);
    }

    /**
     * Taken from RouteHolder in onCreateView; stops refers to its stop list.
     */
    private RouteModel routeModel;
    private ArrayList<Stop> stops;
    private WrapContentLinearLayoutManager layoutManager;
    private RecyclerView stopList;
    private StopListAdapter stopListAdapter;
    /**
     * ETA handed in through the arguments; when present it is shown instead of requesting one, and
     * it is passed on with onTrackingRequested.
     */
    private EtaModel etaModel;
    private Drawable backIcon;

    /**
     * Used for the nav icon and the toolbar action; a click on a view with alpha 0 is ignored, so
     * an invisible control cannot pop the stack.
     */
    private View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getAlpha() != 0) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    };

    /**
     * Requests the ETA at the route's current stop. Coordinates are read as longitude first: index
     * 1 gives latitude and index 0 longitude. Success goes to displayEta, and failure calls
     * showArrivalText(false).
     */
    private void fetchEta() {
        double nextStopLatitude = stops.get(routeModel.getCurrentStopIndex()).getLocation().getCoordinate().get(1);
        double nextStopLongitude = stops.get(routeModel.getCurrentStopIndex()).getLocation().getCoordinate().get(0);
        // Passing this tags the request, so cancelRequests(this) in onStop() drops it.
        WebApiClient.getInstance(getActivity()).getEta(nextStopLatitude, nextStopLongitude, routeId,
                this,
                new RequestHolder<GsonRequest<EtaModel>, EtaModel>() {

                    @Override
                    public void onError(VolleyError error, GsonRequest<EtaModel> src) {
                        super.onError(error, src);
                        showArrivalText(false);
                    }

                    @Override
                    public void onSuccess(EtaModel response, GsonRequest<EtaModel> src) {
                        super.onSuccess(response, src);
                        displayEta(response);
                    }
                });
    }

    /**
     * Only location, route id, index and ETA travel in the arguments, so the route itself must
     * already be in RouteHolder under routeId when the view is created.
     */
    public static JourneyTrackingFragment newInstance(Location currentLocation, String routeId,
                                                      int index, EtaModel etaModel) {
        JourneyTrackingFragment trackingFragment = new JourneyTrackingFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("current_location", currentLocation);
        bundle.putString("route_id", routeId);
        // These keys must match the ones read back in onCreate.
        bundle.putInt("destination_index", index);
        bundle.putParcelable("eta_model", etaModel);
        trackingFragment.setArguments(bundle);
        return trackingFragment;
    }

    /**
     * Requests time and distance from the device location to the destination stop on the same
     * route; a result goes to the stop list through showNextEta, and an error leaves the list as
     * it is.
     */
    private void fetchNextEta() {
        if (currentLocation != null) {
            double destinationLatitude = stops.get(routeModel.getDestinationStopIndex()).getLocation().getCoordinate().get(1);
            double destinationLongitude = stops.get(routeModel.getDestinationStopIndex()).getLocation().getCoordinate().get(0);
            WebApiClient.getInstance(getActivity()).getNextEta(currentLocation.getLatitude(),
                    currentLocation.getLongitude(), destinationLatitude, destinationLongitude, routeId,
                    this,
                    new RequestHolder<GsonRequest<NextEtaModel>, NextEtaModel>() {
                        @Override
                        public void onError(VolleyError error, GsonRequest<NextEtaModel> src) {
                            super.onError(error, src);
                        }

                        @Override
                        public void onSuccess(NextEtaModel nextEtaModel, GsonRequest<NextEtaModel> src) {
                            super.onSuccess(nextEtaModel, src);
                            showNextEta(nextEtaModel);
                        }
                    });
        }
    }

    /**
     * Called from onStopClick; onCreateView already sets the same flag when it creates the
     * adapter.
     */
    private void markJourneyStarted() {
        stopListAdapter.setJourneyStarted(true);
    }

    private void showNextEta(NextEtaModel nextEtaModel) {
        // A parse failure is only logged: eta stays null and setProgress is skipped.
        Date eta = null;
        try {
            eta = isoDateParser.parse(nextEtaModel.getNextArrivalTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (eta != null) {
            // Whole minutes to the arrival: 4500 s shows as 75.
            int minutes = (int) (AppUtils.secondsBetween(Calendar.getInstance().getTime(), eta) / 60);
            // Rounded before scaling, so the value keeps at most three decimals: 12345.6 becomes
            // 12346 and then 12.346.
            double distance = Math.round(nextEtaModel.getDistance());
            distance = distance / 1000;
            stopListAdapter.setProgress(minutes, distance);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_journey_preview, container, false);
        // The card's view lists are built again from this view.
        headerViews = trackingViews = null;

        backIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow_back_white_24dp);
        ImageView navIcon = (ImageView) v.findViewById(R.id.navIcon);
        navIcon.setOnClickListener(navClickListener);
        bindViews((LinearLayout) v.findViewById(R.id.destination_details));

        // With no RouteHolder instance, routeModel keeps its earlier value, which is null on first
        // creation.
        if (RouteHolder.getInstance() != null) {
            // routeId comes from the arguments read in onCreate.
            routeModel = RouteHolder.getInstance().getRouteModel(routeId);
        }

        // Without a route nothing can be shown, so every back-stack entry is popped, this one
        // included.
        if (routeModel == null) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            // stops must be set before fetchEta and fetchNextEta, which index into it.
            stops = routeModel.getStops();
            busNumberView.setText(routeModel.getName());
            operatorNameView.setText(routeModel.getOperator());
            routeSignView.setText(routeModel.getSign());
            if (etaModel != null) {
                displayEta(etaModel);
            } else fetchEta();
            fetchNextEta();
            stopList = (RecyclerView) v.findViewById(R.id.recycler_stop_list);
            stopListAdapter = new StopListAdapter(routeModel, getContext(), getActivity(), this);
            stopListAdapter.setJourneyStarted(true);
            layoutManager = new WrapContentLinearLayoutManager(getContext());
            stopList.setLayoutManager(layoutManager);
            stopList.setAdapter(stopListAdapter);
            notifyListenerRefresh();
        }
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnTrackingFragmentListener; onDetach() clears the reference again.
        if (context instanceof OnTrackingFragmentListener)
            listener = (OnTrackingFragmentListener) context;
        else throw new RuntimeException(context.toString()
                + " must implement OnTrackingFragmentListener");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: routeId, location and ETA null, index
        // 0.
        if (getArguments() != null) {
            currentLocation = getArguments().getParcelable("current_location");
            routeId = getArguments().getString("route_id");
            destinationIndex = getArguments().getInt("destination_index");
            etaModel = getArguments().getParcelable("eta_model");
        }
    }

    @Override
    public void setupCardControls(boolean animated) {
        View v = getView();
        if (v != null) {
            // Both lists are built once per view and then reused; destination_details is in
            // both.
            if (headerViews == null) {
                headerViews = new ArrayList<>();
                headerViews.add(v.findViewById(R.id.toolbar));
                headerViews.add(v.findViewById(R.id.layout_notify_network));
                headerViews.add(v.findViewById(R.id.layout_notify_gps));
                headerViews.add(v.findViewById(R.id.destination_details));
            }
            if (trackingViews == null) {
                trackingViews = new ArrayList<>();
                trackingViews.add(v.findViewById(R.id.tracking_headers));
                trackingViews.add(v.findViewById(R.id.destination_details));
                trackingViews.add(v.findViewById(R.id.recycler_stop_list));
            }
            // Card sizing and anchoring run only while resumed; the toolbar action and the base
            // call run regardless.
            if (isResumed()) {
                notifyListenerCardChanged(ScreenMetrics.fromContext(getContext()).dpToPx(168));
                updateCardOffset(headerViews);
                anchorCardToViews(trackingViews);
            }
            setListenerToolbarAction(backIcon, navClickListener);
        }
        super.setupCardControls(animated);
    }

    @Override
    public void onStopClick(View v) {
        markJourneyStarted();
    }

    @Override
    public void onCountClick(View v) {
    }

    @Override
    public void onStartClick(View v) {
        // listener is null after onDetach().
        if (listener != null)
            listener.onTrackingRequested(routeId, destinationIndex, etaModel);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Drops every request tagged with this fragment before super.onStop() runs.
        WebApiClient.getInstance(getActivity()).cancelRequests(this);
        super.onStop();
    }


}
