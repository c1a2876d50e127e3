/*
 * Shows the stops of one route on a sliding card so the rider can pick a destination. The current
 * stop comes from a filter index, from the first stop when the host can refresh, or from the stop
 * nearest the rider. onCreate reads the arguments that newInstance stores. onCreateView then looks
 * up the route model in RouteHolder, resolves the current stop, requests waypoints, fills the
 * header and notices, and builds a RouteStopAdapter that starts at that stop. onStart requests an
 * ETA, and onPause and onStop cancel the requests tagged with this fragment. Location updates
 * recompute the walking distance to the current stop, which updateCardHeader shows in metres or
 * kilometres.
 */
package com.bridalor.app.choosebus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.bridalor.app.EtaPanel;
import com.bridalor.app.Model.EtaModel;
import com.bridalor.app.Model.GeoJson.GeoJsonCoordinates;
import com.bridalor.app.Model.GeoJson.GeoJsonLineString;
import com.bridalor.app.Model.NearbyRouteModel;
import com.bridalor.app.Model.RouteHolder;
import com.bridalor.app.Model.RouteModel;
import com.bridalor.app.Model.Stop;
import com.bridalor.app.R;
import com.bridalor.app.Utils.ActionBarSize;
import com.bridalor.app.Utils.CustomTextView;
import com.bridalor.app.Utils.ScreenMetrics;
import com.bridalor.app.Utils.SlidingCardLayout;
import com.bridalor.app.api.GsonRequest;
import com.bridalor.app.api.RequestHolder;
import com.bridalor.app.api.WebApiClient;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The hosting context must implement ChooseDestinationListener; onAttach enforces this with a
 * ClassCastException.
 */
public class ChooseDestinationFragment extends EtaPanel {

	RecyclerView previousStopsList;

	RouteStopAdapter adapter;
	private Drawable navIconDrawable;
	String routeId;
	Location currentLocation;
	Location stopLocation;
	private ChooseDestinationListener listener;
	ArrayList<View> cardViews;
	/**
	 * True while the header shows the default destination prompt with the choose icon.
	 * showDestinationHeader sets it and updateCardHeader clears it, so the prompt is written once
	 * per reset.
	 */
	private boolean headerDefaultShown;
	/**
	 * Rounded metres from the last location given to updateDistance to the current stop.
	 */
	private int distanceMeters;
	/**
	 * Previous distanceMeters, used only to decide distanceChanged; it starts at 0.
	 */
	private int lastDistance;
	private boolean isFilter;
	ImageButton chooseIcon;
	CustomTextView cardHeaderText;
	LinearLayoutManager layoutManager;
	LinearLayout destinationDetails;
	/**
	 * Set by updateDistance and cleared by updateCardHeader, so the distance text is rewritten
	 * only when the whole-metre value moves.
	 */
	private boolean distanceChanged;

	boolean gpsEnabled;
	boolean networkEnabled;
	private ArrayList<Stop> stops;
	private RouteModel routeModel;
	/**
	 * Stop index from the arguments; resolveStopIndex uses it only in filter mode.
	 */
	private int currentIndex;

	/**
	 * These keys must match the ones read back in onCreate.
	 */
	public static ChooseDestinationFragment newInstance(Location lastLocation,
			String routeId, boolean isFilter, int currentIndex,
			boolean gpsEnabled, boolean networkEnabled) {

		ChooseDestinationFragment fragment = new ChooseDestinationFragment();
		Bundle args = new Bundle();
		args.putString("route", routeId);
		// onCreateView passes this location to updateDistance, which calls distanceTo on it, so it
		// must be non-null whenever the route is found.
		args.putParcelable("current_location", lastLocation);
		args.putBoolean("show_gps", gpsEnabled);
		args.putBoolean("show_network", networkEnabled);
		args.putBoolean("is_filter", isFilter);
		args.putInt("current_index", currentIndex);
		fragment.setArguments(args);
		return fragment;
	}

	View.OnClickListener navClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A fully transparent nav icon ignores taps, so a faded-out back arrow does not pop
			// the back stack.
			if (v.getAlpha() != 0) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		}
	};
	Handler handler = new Handler();
	/**
	 * Holds the pending collapsed-height task so that scheduleCardOffset can cancel an older one
	 * before posting a new one.
	 */
	Runnable scrollRunnable = null;

	/**
	 * Chooses the current stop in one of three ways. Filter mode takes the index from the
	 * arguments. Otherwise a host that can refresh gets index 0, and any other host gets the stop
	 * nearest currentLocation. The chosen stop's point id and name then go to the listener. stops
	 * must already be assigned, which onCreateView does first.
	 */
	private void resolveStopIndex(NearbyRouteModel routeModel) {
		if (isFilter) {
			routeModel.setCurrentStopIndex(currentIndex);
		} else {
			if (listenerCanRefresh()) {
				routeModel.setCurrentStopIndex(0);
			} else {
				findNearestStop();
			}
		}
		// The listener is null after onDetach, so it is skipped in that case.
		if (listener != null)
			listener.onDestinationSelected(
					stops.get(routeModel.getCurrentStopIndex()).getPointId(),
					stops.get(routeModel.getCurrentStopIndex()).getName());
	}

	private void loadWaypoints() {

		// Coordinates are in GeoJSON order, so index 1 is the latitude and index 0 is the
		// longitude.
		double latitude = stops.get(routeModel.getCurrentStopIndex())
				.getLocation().getCoordinate().get(1).doubleValue();
		double longitude = stops.get(routeModel.getCurrentStopIndex())
				.getLocation().getCoordinate().get(0).doubleValue();
		// Passing this as the tag lets cancelRequests(this) in onPause and onStop drop the
		// request. On success, the points are wrapped in a GeoJsonLineString typed "points" and
		// stored on the route model before onRouteLoaded fires.
		WebApiClient
				.getInstance(getActivity())
				.getWaypoints(
						routeModel.getRouteId(),
						latitude,
						longitude,
						this,
						new RequestHolder<GsonRequest<ArrayList<GeoJsonCoordinates>>, ArrayList<GeoJsonCoordinates>>() {

							@Override
							public void onError(
									VolleyError error,
									GsonRequest<ArrayList<GeoJsonCoordinates>> request) {
								super.onError(error, request);
								showArrivalText(false);
							}

							@Override
							public void onSuccess(
									ArrayList<GeoJsonCoordinates> response,
									GsonRequest<ArrayList<GeoJsonCoordinates>> request) {
								super.onSuccess(response, request);
								GeoJsonLineString routePointsModel = new GeoJsonLineString();
								routePointsModel.setType("points");
								routePointsModel.setCoordinates(response);
								routeModel.setWaypoints(routePointsModel);
								if (listener != null)
									listener.onRouteLoaded(routeId);
							}
						});
	}

	/**
	 * Requests the ETA at the current stop. On success, the ETA goes to the adapter, which hands
	 * it to onStopSelected when a stop is tapped, and to displayEta for the card.
	 */
	private void loadEta() {
		double latitude = stops.get(routeModel.getCurrentStopIndex())
				.getLocation().getCoordinate().get(1).doubleValue();
		double longitude = stops.get(routeModel.getCurrentStopIndex())
				.getLocation().getCoordinate().get(0).doubleValue();
		WebApiClient.getInstance(getActivity()).getEta(latitude, longitude, routeId, this,
				new RequestHolder<GsonRequest<EtaModel>, EtaModel>() {
					@Override
					public void onError(VolleyError error,
							GsonRequest<EtaModel> request) {
						super.onError(error, request);
					}

					@Override
					public void onSuccess(EtaModel response,
							GsonRequest<EtaModel> request) {
						super.onSuccess(response, request);
						adapter.setEta(response);
						displayEta(response);
					}
				});
	}

	/**
	 * Waits 1000 ms so the list can lay out its rows. It then sets the collapsed card height to
	 * twice the height of the first visible row, for example a 72 px row gives 144 px. If no row
	 * is measured yet, the action bar height is used instead.
	 */
	private void scheduleCardOffset() {
		if (scrollRunnable != null) {
			handler.removeCallbacks(scrollRunnable);
			scrollRunnable = null;
		}
		scrollRunnable = new Runnable() {
			@Override
			public void run() {
				if (layoutManager != null) {
					View preferredView = layoutManager.findViewByPosition(layoutManager
							.findFirstVisibleItemPosition());
					if (preferredView != null
							&& preferredView.getHeight() > 0) {
						setCollapsedHeight(preferredView.getHeight() * 2);
					} else {
						int hCard = ActionBarSize.getActionBarHeight();
						setCollapsedHeight(hCard);
					}
				}
			}
		};
		handler.postDelayed(scrollRunnable, 1000);

	}

	/**
	 * Shows the prompt only once until updateCardHeader resets headerDefaultShown, so repeated
	 * expand, anchor and drag events do not rewrite it.
	 */
	private void showDestinationHeader() {
		if (!headerDefaultShown) {
			chooseIcon.setVisibility(View.VISIBLE);
			cardHeaderText.setText(R.string.destination_subheader_text);
			headerDefaultShown = true;
		}

	}

	public static interface ChooseDestinationListener {
		public void onStopSelected(int position, EtaModel eta);

		public void onRouteLoaded(String routeId);

		public void onDestinationSelected(String pointId, String name);
	}

	/**
	 * Scans every stop in a straight line and measures the distance in metres with
	 * Location.distanceTo. Strict less-than keeps the first of equal distances; for example,
	 * distances 300, 120 and 120 give index 1. With no stops, the index is left unchanged.
	 */
	public void findNearestStop() {
		Location riderLocation = currentLocation;
		float currentDistance = Float.MAX_VALUE;
		for (int i = 0; i < stops.size(); i++) {
			Location stopLocation = new Location("");
			double latitude = stops.get(i).getLocation().getCoordinate().get(1)
					.doubleValue();
			double longitude = stops.get(i).getLocation().getCoordinate()
					.get(0).doubleValue();
			stopLocation.setLatitude(latitude);
			stopLocation.setLongitude(longitude);
			float distance = riderLocation.distanceTo(stopLocation);
			if (distance < currentDistance) {
				routeModel.setCurrentStopIndex(i);
				currentDistance = distance;
			}
		}
	}

	/**
	 * The order of steps matters here. stops must be assigned before resolveStopIndex,
	 * loadWaypoints and updateDistance, because all three read the current stop. The cast requires
	 * the stored route model to be a NearbyRouteModel.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.publicbus_choosedestination, container, false);
		navIconDrawable = ContextCompat.getDrawable(getContext(),
				R.drawable.ic_arrow_back_white_24dp);
		ImageView navIcon = (ImageView) rootView.findViewById(R.id.navIcon);
		navIcon.setOnClickListener(navClickListener);
		previousStopsList = (RecyclerView) rootView
				.findViewById(R.id.previousStopsList);
		destinationDetails = (LinearLayout) rootView
				.findViewById(R.id.destination_details);
		bindViews(destinationDetails);
		if (RouteHolder.getInstance() != null)
			routeModel = RouteHolder.getInstance().getRouteModel(routeId);
		// With no RouteHolder or no model for routeId, every back stack entry is popped and the
		// view is returned unbound.
		if (routeModel == null) {
			getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else {
			stops = routeModel.getStops();
			resolveStopIndex((NearbyRouteModel) routeModel);
			loadWaypoints();
			busNumberView.setText(routeModel.getName());
			operatorNameView.setText(routeModel.getOperator());
			routeSignView.setText(routeModel.getSign());
			chooseIcon = (ImageButton) rootView
					.findViewById(R.id.choose_destination_icon_header);
			cardHeaderText = (CustomTextView) rootView
					.findViewById(R.id.choose_destination_txt_panel_header);
			// The GPS notice appears only when the host blocks the card. The boolean argument
			// selects the unavailable variant when GPS is off.
			if (listenerIsCardBlocked()) {
				if (!gpsEnabled) {
					showGpsNotice(getString(R.string.inline_message_location_unavailable), true,
							getListenerClickAction());
				} else {
					showGpsNotice(getString(R.string.inline_message_location_available), false,
							getListenerClickAction());
				}
			}
			if (!networkEnabled) {
				showNetworkNotice(getString(R.string.inline_message_network_unavailable), true);
			} else {
				showNetworkNotice(getString(R.string.inline_message_network_available), false);
			}
			// Making the passed index one less than the current stop makes the adapter's first row
			// the current stop; for example, current 3 gives passed 2, so row 0 shows stop 3.
			routeModel.setPassedStopIndex(routeModel.getCurrentStopIndex() - 1);
			updateDistance(currentLocation);
			adapter = new RouteStopAdapter(routeModel, getContext(), getActivity());
			layoutManager = new LinearLayoutManager(getContext());
			previousStopsList.setLayoutManager(layoutManager);
			previousStopsList.setAdapter(adapter);
			// Scheduled after the adapter is attached, so the first row can be measured when the
			// delayed task runs.
			scheduleCardOffset();
			notifyListenerRefresh();
		}
		return rootView;
	}

	/**
	 * Does nothing until a route model is loaded. Because lastDistance starts at 0, a first
	 * distance of 0 m counts as unchanged.
	 */
	public void updateDistance(Location currentLocation) {
		if (routeModel != null) {
			// get distance to current stop
			stopLocation = createLocation(
					stops.get(routeModel.getCurrentStopIndex()).getLocation()
							.getCoordinate().get(1),
					stops.get(routeModel.getCurrentStopIndex()).getLocation()
							.getCoordinate().get(0));
			distanceMeters = Math.round(currentLocation.distanceTo(stopLocation));

			if (lastDistance != distanceMeters) {
				distanceChanged = true;
			} else {
				distanceChanged = false;
			}
			lastDistance = distanceMeters;
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			listener = (ChooseDestinationListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnChooseDestinationFragmentListener");
		}
	}

	/**
	 * Runs before onCreateView, so routeId and currentLocation are set before the RouteHolder
	 * lookup. Missing keys read as null, false or 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			routeId = getArguments().getString(
					"route");
			currentLocation = getArguments()
					.getParcelable("current_location");
			gpsEnabled = getArguments().getBoolean("show_gps");
			networkEnabled = getArguments().getBoolean("show_network");
			isFilter = getArguments().getBoolean("is_filter");
			currentIndex = getArguments().getInt("current_index");
		}

	}

	/**
	 * Collects the card's views once and caches them. While resumed, it enables the card and posts
	 * the ANCHORED state to the next message-loop turn. It also reports a 168 dp offset converted
	 * to pixels. The card behavior and header click listener are cleared before the superclass
	 * sets up the card.
	 */
	@Override
	public void setupCardControls(boolean scrolling) {
		View view = getView();
		if (view != null) {
			if (cardViews == null) {
				cardViews = new ArrayList<View>();
				cardViews.add(view.findViewById(R.id.toolbar));
				cardViews.add(view
						.findViewById(R.id.layout_notify_network));
				cardViews
						.add(view.findViewById(R.id.layout_notify_gps));
				cardViews.add(view.findViewById(R.id.txtWalkingDistance));
				cardViews.add(view.findViewById(R.id.destination_details));
			}
			if (isResumed()) {
				getCardLayout().setEnabled(true);
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						setCardStateSafely(SlidingCardLayout.CardState.ANCHORED);
					}
				}, 0);

				notifyListenerCardChanged(ScreenMetrics
						.fromContext(getContext()).dpToPx(168.0F));
				updateCardOffset(cardViews);
			}
			setListenerToolbarAction(navIconDrawable, navClickListener);
		}
		getCardListener().setCardBehavior(null);
		getCardListener().setHeaderClickListener(null);
		super.setupCardControls(scrolling);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Passes false, so the header changes only if the whole-metre distance moved or the default
	 * prompt is showing.
	 */
	public void onLocationUpdated(Location location) {
		currentLocation = location;
		updateDistance(location);
		updateCardHeader(false);
	}

	/**
	 * Expanding, anchoring and dragging the card show the default prompt; collapsing shows the
	 * distance.
	 */
	@Override
	public void onCardExpanded(View panel) {
		super.onCardExpanded(panel);
		showDestinationHeader();
	}

	@Override
	public void onCardAnchored(View panel) {
		super.onCardAnchored(panel);
		showDestinationHeader();
	}

	/**
	 * Clearing the listener makes the later null checks skip callbacks from requests that finish
	 * after detach.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onCardCollapsed(View panel) {
		super.onCardCollapsed(panel);
		updateCardHeader(false);
	}

	@Override
	public void onStart() {
		// A new ETA is requested on every call with a known route, before the superclass runs.
		if (routeModel != null)
			loadEta();
		super.onStart();
	}

	@Override
	public void onCardDragged(View panel) {
		super.onCardDragged(panel);
		showDestinationHeader();
	}

	@Override
	public void onStop() {
		// onPause already cancels these requests; this cancels again for any issued in between.
		WebApiClient.getInstance(getActivity()).cancelRequests(this);
		super.onStop();
	}

	/**
	 * Runs when the prompt is showing, when the distance changed, or when forced. A host that can
	 * refresh keeps the prompt text; otherwise the icon is hidden and the distance is shown. Both
	 * flags are then cleared.
	 */
	public void updateCardHeader(boolean always) {
		if (headerDefaultShown || distanceChanged || always) {
			// update text
			if (listenerCanRefresh()) {
				cardHeaderText.setText(R.string.destination_subheader_text);
			} else {
				chooseIcon.setVisibility(View.GONE);
				// Distances of 1000 m and over use kilometres with one decimal, for example 12340
				// m gives 12.34, shown as "12.3"; smaller values use whole metres, such as 999.
				if (distanceMeters >= 1000) {
					DecimalFormat kmFormat = new DecimalFormat("##.#");
					double distanceKm = distanceMeters / 1000.0;
					cardHeaderText
							.setText(String
									.format(getString(R.string.choosedestination_cardcollapsed_distance_km_format),
											kmFormat.format(distanceKm)));
				} else {
					cardHeaderText
							.setText(String
									.format(getString(R.string.choosedestination_cardcollapsed_distance_meter_format),
											distanceMeters));
				}
			}
			headerDefaultShown = false;
			distanceChanged = false;
		}
	}

	@Override
	public void onPause() {
		// Cancels every request tagged with this fragment, so no ETA or waypoint callback runs
		// while the fragment is paused.
		WebApiClient.getInstance(getActivity()).cancelRequests(this);
		super.onPause();
	}
}
