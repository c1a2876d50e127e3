/*
 * Lists bus routes near a position, fetched from a web API, inside a sliding card, and can narrow
 * the list to the routes that serve one chosen stop. The host activity passes positions to
 * loadRoutes. A successful response is stored in the RouteHolder singleton, reduced to the routes
 * that report a nearby stop, and handed to NearbyRouteAdapter. An empty result triggers
 * loadAllRoutes, which shows every route sorted by name with an out-of-service banner that counts
 * down and hides itself. showFilteredRoutes and clearFilter swap the adapter between one stop's
 * routes and the nearby list, and panelState records that mode so setupCardControls can restore
 * the card. Card callbacks switch the collapsed header between a bus stop count and the default
 * text, and results are reported through OnChooseBusFragmentListener.
 */
package com.bridalor.app.choosebus;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bridalor.app.CardBaseFragment;
import com.bridalor.app.R;
import com.bridalor.app.Model.NearbyRouteModel;
import com.bridalor.app.Model.PointRoutesModel;
import com.bridalor.app.Model.RouteBasedPointModel;
import com.bridalor.app.Model.RouteHolder;
import com.bridalor.app.Utils.ActionBarSize;
import com.bridalor.app.Utils.AppUtils;
import com.bridalor.app.Utils.Behaviours.FloatingButtonBehaviour;
import com.bridalor.app.Utils.CustomTextView;
import com.bridalor.app.Utils.ProgressBarAnimation;
import com.bridalor.app.Utils.ScreenMetrics;
import com.bridalor.app.Utils.SlidingCardLayout;
import com.bridalor.app.api.GsonRequest;
import com.bridalor.app.api.RequestHolder;
import com.bridalor.app.api.WebApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

public class ChooseBusFragment extends CardBaseFragment{
	
	/**
	 * Replaced by the whole response on each successful nearby load; filteredRoutes keeps the
	 * subset that is actually shown.
	 */
	ArrayList<NearbyRouteModel> nearbyRoutes = new ArrayList<>();
	/**
	 * Handed to the adapter when a nearby request fails, replacing whatever list was shown before.
	 */
	ArrayList<NearbyRouteModel> pendingRoutes = new ArrayList<>();
	/**
	 * Holds either the nearby routes with a nearby stop or, after loadAllRoutes, every route
	 * sorted by name; clearFilter restores the adapter to this list.
	 */
	private ArrayList<NearbyRouteModel> filteredRoutes = new ArrayList<>();

	private OnChooseBusFragmentListener listener;
	public static final String TAG = ChooseBusFragment.class.getName();
	
	private ImageView navIcon;
	private Drawable navIconDrawable;
	CustomTextView walkingDistanceText;
	private CustomTextView filterBusStopName;
	private ProgressBar progressBar;

	Toolbar toolbar;

	private ProgressBar outOfServiceProgress;
	private RecyclerView routeList;
    LinearLayoutManager layoutManager;
    NearbyRouteAdapter adapter;

	FloatingButtonBehaviour floatingButtonBehaviour;
	
	private String filterStopCode;
	private String filterStopName;
	
	LinearLayout filterLayout;
	LinearLayout defaultHeaderLayout;
	LinearLayout outOfServiceLayout;
	LinearLayout outOfServiceCenterLayout;

	CustomTextView filterHeaderText;
	LinearLayout errorPanel;
	TextView errorText;
	Button errorButton;
	Button takeMeThereButton;

	ImageButton cardHeaderIcon;
	TextView cardHeaderText;


	/**
	 * Set on the first non-null location, so listener.onInitialized fires once per fragment
	 * instance.
	 */
	boolean initialized;

	/**
	 * Latest position given to loadRoutes, including ones skipped for being too close;
	 * reloadRoutes, loadAllRoutes and saved state all read it.
	 */
	private Location lastLocation;
	/**
	 * False while a nearby request is outstanding, true once it succeeds or fails.
	 */
	public boolean routesLoaded;

	/**
	 * Static, so one value is shared by every instance; it stays 0 until onCreateView reads the
	 * resource.
	 */
	private static int defaultDistance = 0;

	/**
	 * Changes only on success, so the minimum refresh distance is measured from the last position
	 * that actually returned routes.
	 */
	private Location lastQueriedLocation = null;
	
	/**
	 * Views whose visibility changes the card offset; stays null until setupCardControls builds it
	 * and is passed to every updateCardOffset call.
	 */
	private ArrayList<View> toggleableViews;
	boolean showNetwork;
	boolean showGps;

	/**
	 * Set only by loadAllRoutes; the take-me-there button recenters the host on it.
	 */
	private Location defaultLocation;


    /**
     * The keys written here must match the ones onCreate reads back.
     */
    public static ChooseBusFragment newInstance(boolean isGpsEnabled, boolean isNetworkConnected) {
    	ChooseBusFragment fragment = new ChooseBusFragment();
    	Bundle args = new Bundle();
    	args.putBoolean("show_gps", isGpsEnabled);
    	args.putBoolean("show_network", isNetworkConnected);
    	fragment.setArguments(args);
    	return fragment;
    }

	/**
	 * Requests routes within distance of location and shows them. After the first successful
	 * query, a non-forced call is dropped when the device has moved less than the minimum refresh
	 * distance; otherwise its distance is replaced with defaultDistance.
	 */
	private void loadRoutes(final Location location, boolean force, int distance) {
		
		// Returns before touching any state unless isResumed() holds.
		if(!isResumed())
			return;
		
		routesLoaded = false;
		
		// Stored even when no request follows, so reloadRoutes and saved state can reload from
		// the latest position.
		lastLocation = location;
		if(location == null)
			return;
		if(!initialized){
			initialized = true;
			listener.onInitialized();
		}

		// Example: with a minimum refresh distance of 50 m, a move of 30 m returns here and a move
		// of 80 m requests routes with defaultDistance.
		if (!force && lastQueriedLocation != null) {
			if (lastQueriedLocation.distanceTo(location) < getResources().getInteger(R.integer.publicbus_choosebus_minrefresh_distance))
				return;
			distance = defaultDistance;
		}

		// Reuses the blocking panel as a loading message, hiding its retry button so an earlier
		// error's button does not stay on screen.
		if (adapter == null || errorPanel.getVisibility() == View.VISIBLE) {
			errorText.setText(getString(R.string.notif_finding_bus_stops));
			errorButton.setVisibility(View.GONE);
			errorPanel.setVisibility(View.VISIBLE);
		}

		// While loading, the card has no behaviour and header taps are swallowed.
		getCardListener().setCardBehavior(null);
		getCardListener().setHeaderClickListener(noOpClickListener);

		progressBar.setVisibility(View.VISIBLE);

		updateCardOffset(toggleableViews);

		// Blocks the reload in setupCardControls from starting a second request while this one
		// runs.
		isLoading = true;
		// distance is reassigned above, so the anonymous callback needs this unchanging copy.
		final int requestDistance = distance;
		WebApiClient.getInstance(getActivity()).getNearbyRoutes(location, distance, this, new RequestHolder<GsonRequest<ArrayList<NearbyRouteModel>>, ArrayList<NearbyRouteModel>>() {

			@Override
			public void onError(VolleyError error, GsonRequest<ArrayList<NearbyRouteModel>> req) {

				isLoading = false;
				routesLoaded = true;

				progressBar.setVisibility(View.GONE);

				// On failure the list shows pendingRoutes, and the error panel gets a retry that
				// forces a reload from lastLocation.
				updateRouteList(pendingRoutes, false);

				updateCardOffset(toggleableViews);

				showErrorState(error, req, errorPanel, new OnClickListener() {
					@Override
					public void onClick(View v) {
						reloadRoutes();
					}
				});

				notifyListenerRefresh();
			}

			@Override
			public void onSuccess(ArrayList<NearbyRouteModel> response, GsonRequest<ArrayList<NearbyRouteModel>> req) {
				errorPanel.setVisibility(View.GONE);
				
				progressBar.setVisibility(View.GONE);
				updateCardOffset(toggleableViews);
				
				// The clears run before the swap, so the list object that was shown until now is
				// emptied.
				nearbyRoutes.clear();
				filteredRoutes.clear();
				isLoading = false;
				routesLoaded = true;
				
				nearbyRoutes = response;
				lastQueriedLocation = location;
				// RouteHolder keeps the routes with their query position and radius;
				// showFilteredRoutes and the header count read from it later.
				RouteHolder.getInstance().addRoutes(nearbyRoutes, location, requestDistance);
				// Only routes reporting a nearby bus stop reach the list.
				for (NearbyRouteModel routeData : nearbyRoutes) {
                    if (routeData.getIsNearByBusStopAvailable()) {
                        filteredRoutes.add(routeData);
                    }
				}
				updateRouteList(filteredRoutes, false);
				
				floatingButtonBehaviour = new FloatingButtonBehaviour();
				getCardListener().setCardBehavior(null);
				getCardListener().setHeaderClickListener(noOpClickListener);
				
				// When getItemCount() reports 0, the loader falls back to fetching every route with
				// no distance limit.
				if (layoutManager.getItemCount() == 0) {
					loadAllRoutes();
				} else if (adapter.getItemCount() > layoutManager.findLastVisibleItemPosition()) {
                    if (listener != null) {
                        listener.onLocationRequested(null, false);
                    }
					notifyListenerRefresh();
				}

                listener.onRoutesUpdated();

                // Example: previous count 3 and new count 5 sets busStopCountChanged, so
                // updateCardHeader rewrites the collapsed text even when the default header was
                // not showing.
                busStopCount = RouteHolder.getInstance().getRouteBasedPointModels().size();
                busStopCountChanged = previousBusStopCount != busStopCount;
                previousBusStopCount = busStopCount;
                updateCardHeader();
			}
		});
	}

	/**
	 * forceCollapse goes straight to the adapter, and a resize is queued because the row heights
	 * may change.
	 */
	private void updateRouteList(ArrayList<NearbyRouteModel> nearbyRoutes, boolean forceCollapse) {
		adapter.setRoutes(nearbyRoutes, forceCollapse);
		scheduleCardResize();
	}

    /**
     * True while the default header text is on screen; updateCardHeader rewrites the header only
     * when this or the stop count has changed.
     */
    private boolean headerDefaultShown;
	private int busStopCount;
    private int previousBusStopCount;
    private boolean busStopCountChanged;

	/**
	 * Text priority: an out-of-service message when the host can refresh, then the stop count,
	 * then the no-stop text. Clearing headerDefaultShown lets the next showDefaultHeader run
	 * again.
	 */
	private void updateCardHeader() {

        if (headerDefaultShown || busStopCountChanged) {
            cardHeaderIcon.setVisibility(View.GONE);
            if (listenerCanRefresh()) {
                cardHeaderText.setText(R.string.choosebus_cardcollapsed_outof_service_range);
            } else if (busStopCount > 0) {
                cardHeaderText.setText(String.format(getString(R.string.choosebus_cardcollapsed_numberbusstop_format), busStopCount));
            } else {
                cardHeaderText.setText(R.string.choosebus_cardcollapsed_nobusstop);
            }
            headerDefaultShown = false;
        }
	}
	
	/**
	 * The guard keeps repeated drag events from resetting the same text and icon.
	 */
	private void showDefaultHeader() {
		if (!headerDefaultShown) {
            cardHeaderIcon.setVisibility(View.VISIBLE);
			cardHeaderText.setText(R.string.bus_panel_header_text);
            headerDefaultShown = true;
		}
	}

    /**
     * Binds to the Looper of the thread that constructs the fragment, so the resize runnable runs
     * on that thread.
     */
    Handler handler = new Handler();

    /**
     * Updates the collapsed card height after a delay, falling back to the action bar height.
     */
    Runnable scrollRunnable = null;
    /**
     * Debounced: each call cancels the pending runnable, so calls at 0 ms and 400 ms give a single
     * resize at 1400 ms. The first visible row's height is used, or the action bar height when no
     * row is laid out or its height is 0.
     */
    private void scheduleCardResize() {
        if (scrollRunnable != null) {
            handler.removeCallbacks(scrollRunnable);
            scrollRunnable = null;
        }
        scrollRunnable = new Runnable() {
            public void run() {
                if (layoutManager != null) {
                    View view = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
                    if (view != null && view.getHeight() > 0) {
                        setCollapsedHeight(view.getHeight());
                    } else {
                        int defaultHeight = ActionBarSize.getActionBarHeight();
                        setCollapsedHeight(defaultHeight);
                    }
                }
            }
        };
        handler.postDelayed(scrollRunnable, 1000);
    }

   /**
    * An icon with alpha 0 is treated as hidden and ignores taps; the drawer is looked up from the
    * root view, not from this fragment's layout.
    */
   View.OnClickListener navIconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			if (v.getAlpha() != 0) {
				DrawerLayout drawerLayout = (DrawerLayout) v.getRootView().findViewById(R.id.drawer_layout);
				drawerLayout.openDrawer(Gravity.START);
			}
        }
    };
    
    /**
     * setupCardControls restores the card from this value: 1, set when a filter is applied,
     * anchors the card, and anything else collapses it.
     */
    private int panelState = 0; // 0 = collapsed, 1 = anchored
	
	/**
	 * Installed as the header click listener so taps on the card header do nothing.
	 */
	private OnClickListener noOpClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// dummy
		}
	};
	
	/**
	 * The host is told first, then the filter UI and list are reset.
	 */
	private OnClickListener clearFilterClickListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
			listener.onFilterCleared();
            clearFilter();
        }
    };
	
	/**
	 * Tapping the filter bar anchors the card.
	 */
	private OnClickListener anchorPanelClickListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
            setCardStateSafely(SlidingCardLayout.CardState.ANCHORED);
        }
    };
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.publicbus_choosebus, container, false);
        
        // The loadRoutes overloads and reloadRoutes depend on this value being read before any
        // load.
        defaultDistance = getResources().getInteger(R.integer.publicbus_choosebus_distance_1);

		navIconDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_menu_white_24dp);

		navIcon = (ImageView) v.findViewById(R.id.navIcon);
		navIcon.setOnClickListener(navIconClickListener);
		
		toolbar = (Toolbar) v.findViewById(R.id.toolbar);
		
		walkingDistanceText = (CustomTextView)v.findViewById(R.id.txtWalkingDistance);
		
		progressBar = (ProgressBar) v.findViewById(R.id.progress);
		
		filterLayout = (LinearLayout)v.findViewById(R.id.layoutFilterBusStop);
		defaultHeaderLayout = (LinearLayout)v.findViewById(R.id.layout_header_default);
		
		filterBusStopName = (CustomTextView)v.findViewById(R.id.txtFilterBusStopName);
		filterHeaderText = (CustomTextView)v.findViewById(R.id.txt_filter_header);
		
		errorPanel = (LinearLayout) v.findViewById(R.id.blocking_error_panel);
		errorText = (TextView) v.findViewById(R.id.blocking_error_text);
		errorButton = (Button) v.findViewById(R.id.blocking_error_btn);

		cardHeaderIcon = (ImageButton) v.findViewById(R.id.cardHeaderIcon);
		cardHeaderText = (TextView) v.findViewById(R.id.cardHeaderText);

		outOfServiceLayout = (LinearLayout)v.findViewById(R.id.layout_out_of_service);
		outOfServiceCenterLayout = (LinearLayout)v.findViewById(R.id.layout_out_of_service_center);
		outOfServiceProgress = (ProgressBar) v.findViewById(R.id.progress_dismiss_out_of_service);

		AppUtils.setProgressColor(outOfServiceProgress, "#" + Integer.toHexString(ContextCompat.getColor(getContext(), R.color.grey)));
		outOfServiceProgress.getProgressDrawable().setColorFilter(0xFF888888, PorterDuff.Mode.SRC_IN);

		takeMeThereButton = (Button)v.findViewById(R.id.btn_take_me_there);
		// Recenters only when loadAllRoutes has set defaultLocation, but hides the full-screen
		// error in every case.
		takeMeThereButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (defaultLocation != null) {
					listener.onLocationRequested(defaultLocation, true);
				}
				hideFullScreenError();
			}
		});
		
		Button btnDismiss = (Button)outOfServiceLayout.findViewById(R.id.btn_dismiss_out_of_service);
		btnDismiss.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideOutOfService();
			}
		});
		
		getCardListener().setHeaderClickListener(noOpClickListener);
		
		filterLayout.setOnClickListener(anchorPanelClickListener);
		
		progressBar.setVisibility(View.VISIBLE);

		// The GPS notice appears only when the host reports the card as blocked; showGps picks the
		// unavailable or available text.
		if (listenerIsCardBlocked()) {
			if (!showGps) {
				showGpsNotice(getString(R.string.inline_message_location_unavailable), true, getListenerClickAction());
			} else {
				showGpsNotice(getString(R.string.inline_message_location_available), false, getListenerClickAction());
			}
		}

		if (!showNetwork) {
			showNetworkNotice(getString(R.string.inline_message_network_unavailable), true);
		} else {
			showNetworkNotice(getString(R.string.inline_message_network_available), false);
		}

        // The adapter is created here, before any load can run, because loadRoutes and
        // setupCardControls call it without a null check.
        routeList = (RecyclerView) v.findViewById(R.id.listChooseBus);
        layoutManager = new LinearLayoutManager(getActivity());
        routeList.setLayoutManager(layoutManager);
        adapter = new NearbyRouteAdapter(getContext());
        routeList.setAdapter(adapter);
		
		// The nav icon stays blank and inactive until showFilteredRoutes swaps in the back arrow.
		navIcon.setImageResource(0);
        navIcon.setOnClickListener(null);
  
        return v;
	}
	
	/**
	 * Fails at attach time if the host activity lacks the listener interface, since the rest of
	 * the class calls listener directly.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			listener = (OnChooseBusFragmentListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnChooseBusFragmentListener");
		}
	}
	
	/**
	 * Public entry for the host; a non-forced call after the first success uses defaultDistance
	 * anyway.
	 */
	public void loadRoutes(Location location, boolean force) {
		loadRoutes(location, force, defaultDistance);
	}
	
	/**
	 * Without arguments both flags stay false, so the unavailable notices are shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			showGps = getArguments().getBoolean("show_gps");
			showNetwork = getArguments().getBoolean("show_network");
		}
	}

	/**
	 * Posts to the UI thread, so it may be called from any thread; a null ref clears the filter
	 * instead. The route list is built only from RouteHolder, so a stop that no earlier load
	 * returned yields an empty list. panelState is set before anchoring so that later card setups
	 * keep the card anchored.
	 */
	public void showFilteredRoutes(final String ref, final String name) {
		
		getActivity().runOnUiThread(new Runnable(){
			
			@Override
			public void run() {
				if(ref == null){
					clearFilter();
					
				} else {
                    setPanelState(1);
					filterStopCode = ref;
					filterStopName = name;
					filterBusStopName.setText(name);
					filterLayout.setVisibility(View.VISIBLE);
					filterHeaderText.setVisibility(View.VISIBLE);
					defaultHeaderLayout.setVisibility(View.GONE);
					
					navIcon.setImageResource(R.drawable.ic_arrow_back_white_24dp);
					navIcon.setOnClickListener(clearFilterClickListener);
                    hideOutOfService();
                    setCardStateSafely(SlidingCardLayout.CardState.ANCHORED);
                    ArrayList<NearbyRouteModel> nearbyRouteModels = new ArrayList<>();
                    RouteBasedPointModel point = RouteHolder.getInstance().getRouteBasedPointModel(ref, name);
                    if (point != null) {
                        for (PointRoutesModel r : point.getRoutes()) {
                            NearbyRouteModel routeModel = (NearbyRouteModel) RouteHolder.getInstance().getRouteModel(r.getId());
                            // Each route records which of its stops is the chosen one, so its row
                            // can point at that stop.
                            routeModel.setCurrentStopIndex(RouteHolder.getInstance().getStopIndexByPointModelId(routeModel, ref, name));
                            nearbyRouteModels.add((NearbyRouteModel) RouteHolder.getInstance().getRouteModel(r.getId()));
                        }
                    }
                    updateRouteList(nearbyRouteModels, true);
                    if (adapter.getItemCount() == 0) {
                    }
                    if (adapter.getItemCount() <= layoutManager.findLastVisibleItemPosition() + 1) {
                    }
 				}
			}
		});
	}
	
	/**
	 * Returns to the nearby list in the collapsed card, resetting panelState so later card setups
	 * collapse too.
	 */
	private void clearFilter() {
        setPanelState(0);
		filterStopCode = null;
		filterStopName = null;
		
		filterLayout.setVisibility(View.GONE);
		filterHeaderText.setVisibility(View.GONE);
		defaultHeaderLayout.setVisibility(View.VISIBLE);
		navIcon.setImageResource(0);
		navIcon.setOnClickListener(null);
		
		setCardStateSafely(SlidingCardLayout.CardState.COLLAPSED);
		updateRouteList(filteredRoutes, false);
	}
    
	/**
	 * Shortens the wait as the bar fills: with a waiting time of 8000 and progress 2500, the
	 * result is 8000 - (int) 2000.0 = 6000 ms. The cast truncates fractions.
	 */
	private int getOutOfServiceDelay(int currentProgress) {
		return getResources().getInteger(R.integer.progress_out_of_service_waiting_time) - (int) (currentProgress * 0.80);
	}
    
    
    /**
     * Forced, so it skips the refresh-distance check; a null lastLocation only marks routes as not
     * loaded and returns.
     */
    public void reloadRoutes() {
        loadRoutes(lastLocation, true, defaultDistance);
    }

	/**
	 * Set only by nearby loads in loadRoutes; loadAllRoutes leaves it unchanged.
	 */
	private boolean isLoading;

	/**
	 * Fetches routes from lastLocation with no distance limit. An empty response changes nothing
	 * here beyond the base RequestHolder handling. Otherwise it shows all routes sorted by name,
	 * stores them in RouteHolder, and, if a host is attached, sets defaultLocation, shows the
	 * out-of-service banner and asks the host to recenter there.
	 */
	public void loadAllRoutes() {
		WebApiClient.getInstance(getActivity()).getNearbyRoutes(lastLocation, Integer.MAX_VALUE, this, new RequestHolder<GsonRequest<ArrayList<NearbyRouteModel>>, ArrayList<NearbyRouteModel>>() {

			@Override
			public void onError(VolleyError error, GsonRequest<ArrayList<NearbyRouteModel>> req) {
				super.onError(error, req);
				notifyListenerRefresh();
			}
			
			@Override
			public void onSuccess(ArrayList<NearbyRouteModel> response, GsonRequest<ArrayList<NearbyRouteModel>> req) {
				super.onSuccess(response, req);

				if (response.size() > 0) {
					progressBar.setVisibility(View.GONE);
					errorPanel.setVisibility(View.GONE);
					updateCardOffset(toggleableViews);
					filteredRoutes.clear();
					RouteHolder.getInstance().addRoutes(response, lastLocation, Integer.MAX_VALUE);

					for (NearbyRouteModel routeData : response) {
						filteredRoutes.add(routeData);
					}

					// Ordered by getName() with compareTo, so the rows appear in name order.
					Collections.sort(filteredRoutes, new Comparator<NearbyRouteModel>() {
						public int compare(NearbyRouteModel o1, NearbyRouteModel o2) {
							return o1.getName().compareTo(o2.getName());
						}
					});
					updateRouteList(filteredRoutes, false);
					if (listener != null) {
						defaultLocation = new Location("");
						defaultLocation.setLatitude(3.0958386);
						defaultLocation.setLongitude(101.6260689);
						showOutOfService();
						listener.onLocationRequested(defaultLocation, true);
                        listener.onRoutesUpdated();
					}
				}
			}
		});
	}

    /**
     * The fragment is not yet resumed here, so the reload returns at its isResumed check; the
     * restored lastLocation is what later reloads from setupCardControls or the retry button use.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			lastLocation = savedInstanceState.getParcelable("lastLocation");
			reloadRoutes();
		}
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing is stored until a location is known, so a restore without one leaves
		// lastLocation null.
		if (lastLocation != null) {
			outState.putParcelable("lastLocation", lastLocation);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
    public void onCardCollapsed(View card) {
		super.onCardCollapsed(card);
		// Collapsing shows the stop count, while every other card state shows the default header.
		updateCardHeader();
    }
    
    
    @Override
    public void onCardExpanded(View card) {
    	super.onCardExpanded(card);
		showDefaultHeader();
    }
    
    @Override
    public void onCardAnchored(View card) {
    	super.onCardAnchored(card);
		showDefaultHeader();
    }
    
    @Override
    public void onCardDragged(View card) {
    	super.onCardDragged(card);
		showDefaultHeader();
    }
    
    /**
     * Cancels the requests issued with this fragment as their tag.
     */
    @Override
    public void onStop() {
    	WebApiClient.getInstance(getActivity()).cancelRequests(this);
    	super.onStop();
    }
    
    @Override
	public void onDetach() {
		super.onDetach();
		// Callbacks that check listener for null then skip notifying the host.
		listener = null;
	}
        
    /**
     * Rebuilds the toggleable views on the first call or on every collapse. When resumed, it sets
     * a 56 dp collapsed header, restores the card from panelState, reports a 168 dp card and
     * queues a resize. On collapse, visible notices are copied into the blocking panel; on expand,
     * an active filter is sent to the host again. The base class runs last, after this state is in
     * place.
     */
    @Override
    public void setupCardControls(boolean isCollapsing) {
        
        View contentView = getView();
        if (contentView != null) {
        	if (toggleableViews == null || isCollapsing) {
        		toggleableViews = new ArrayList<View>();
        		toggleableViews.add(contentView.findViewById(R.id.toolbar));
        		toggleableViews.add(contentView.findViewById(R.id.progress));
        		toggleableViews.add(contentView.findViewById(R.id.layout_notify_network));
        		toggleableViews.add(contentView.findViewById(R.id.layout_notify_gps));
        		toggleableViews.add(contentView.findViewById(R.id.layout_out_of_service));
        		toggleableViews.add(contentView.findViewById(R.id.layout_out_of_service_center));
        	}
        	if (isResumed()) {
        		SlidingCardLayout.CardState state = SlidingCardLayout.CardState.COLLAPSED;
				getCardLayout().setCollapsedHeaderHeight(ScreenMetrics.fromContext(getContext()).dpToPx(56.0F));

				if (panelState == 0) {
					setCardStateSafely(state);
				} else {
					setCardStateSafely(SlidingCardLayout.CardState.ANCHORED);
				}
        		notifyListenerCardChanged(ScreenMetrics.fromContext(getContext()).dpToPx(168.0F));
        		scheduleCardResize();
        		updateCardOffset(toggleableViews);
        	}
            setListenerToolbarAction(navIconDrawable, navIconClickListener);
        }

		// Example: an empty list, a known location and no running load trigger a forced reload;
		// any one of these missing skips it.
		if (adapter.getItemCount() == 0 && lastLocation != null && !isLoading) {
			reloadRoutes();
		}

		if (isCollapsing) {
			if (contentView != null) {
				LinearLayout layout = (LinearLayout)contentView.findViewById(R.id.layout_notify_network);
				if (layout.getVisibility() == View.VISIBLE) {
					View errorPanel = contentView.findViewById(R.id.blocking_error_panel);
					TextView errorText = (TextView) contentView.findViewById(R.id.blocking_error_text);
					Button errorButton = (Button) contentView.findViewById(R.id.blocking_error_btn);

					errorText.setText(getString(R.string.notif_network_unavailable));
					errorButton.setVisibility(View.GONE);
					errorPanel.setVisibility(View.VISIBLE);
				}

				// Checked after the network notice, so when both notices are visible the location
				// text is the one that stays.
				layout = (LinearLayout)contentView.findViewById(R.id.layout_notify_gps);
				if (layout.getVisibility() == View.VISIBLE) {
					View errorPanel = contentView.findViewById(R.id.blocking_error_panel);
					TextView errorText = (TextView) contentView.findViewById(R.id.blocking_error_text);
					Button errorButton = (Button) contentView.findViewById(R.id.blocking_error_btn);

					errorText.setText(getString(R.string.notif_location_unavailable));
					errorButton.setVisibility(View.GONE);
					errorPanel.setVisibility(View.VISIBLE);
				}
			}

			// A null route list means the adapter has never been given routes, so the panel waits
			// for a location instead of showing a stale list.
			if (adapter.getRoutes() == null && errorPanel.getVisibility() != View.VISIBLE) {
				errorText.setText(getString(R.string.notif_obtaining_location));
				errorButton.setVisibility(View.GONE);
				errorPanel.setVisibility(View.VISIBLE);
			}

			getCardListener().setCardBehavior(null);
			getCardListener().setHeaderClickListener(noOpClickListener);
		} else {
			getCardListener().setCardBehavior(null);
			getCardListener().setHeaderClickListener(noOpClickListener);

			// Equivalent to filterStopCode != null.
			if (!Objects.equals(filterStopCode, null)) {
                listener.onFilterSelected(filterStopCode, filterStopName);
            }
		}

        super.setupCardControls(isCollapsing);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	// Must be implemented by the hosting activity
	public interface OnChooseBusFragmentListener {
		/**
		 * location can be null, as loadRoutes passes when it only wants a refresh; recenter says
		 * whether the map should move to it.
		 */
		void onLocationRequested(final Location location, boolean recenter);
        void onStopSelected(String routeId, int stopIndex, boolean isFiltered);
        void onFilterSelected(String filterStopCode, String filterStopName);
        void onInitialized();
        void onRoutesUpdated();
        void onFilterCleared();
	}

    /**
     * Hides the full-screen error first; the isAdded guard avoids using a null activity after
     * detach.
     */
    public void showOutOfService() {
		hideFullScreenError();
    	if (isAdded()) {
	        getActivity().runOnUiThread(new Runnable(){
	            @Override
	            public void run() {
	                outOfServiceLayout.setVisibility(View.VISIBLE);
	                updateCardOffset(toggleableViews);
	                startOutOfServiceCountdown();
	            }
	        });
        }
    }

    /**
     * Resetting progress to 0 lets the next countdown start from an empty bar with the full delay.
     */
    public void hideOutOfService() {
    	if (isAdded()) {
	    	getActivity().runOnUiThread(new Runnable(){
	            @Override
	            public void run() {
	                outOfServiceProgress.setProgress(0);
	            	outOfServiceProgress.clearAnimation();
	            	outOfServiceLayout.setVisibility(View.GONE);
	                updateCardOffset(toggleableViews);
	            }
	        });
        }
    }
    
    /**
     * Animates from the current progress to 10000 over a duration that shrinks with the progress
     * already made; when the animation ends, the banner hides itself.
     */
    public void startOutOfServiceCountdown() {
    	ProgressBarAnimation anim = new ProgressBarAnimation(outOfServiceProgress, outOfServiceProgress.getProgress(), 10000.0F);
    	anim.setDuration(getOutOfServiceDelay(outOfServiceProgress.getProgress()));
        anim.setFillAfter(false);
        outOfServiceProgress.startAnimation(anim);
        anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				hideOutOfService();
			}
		});
    }
    
    /**
     * Shows the centered panel, hides the toolbar, collapses the card and disables the card layout
     * so it cannot be dragged until hideFullScreenError re-enables it.
     */
    public void showFullScreenError() {
    	if (isAdded()) {
	    	getActivity().runOnUiThread(new Runnable(){
	            @Override
	            public void run() {
	                outOfServiceCenterLayout.setVisibility(View.VISIBLE);
	                toolbar.setVisibility(View.GONE);
	                updateCardOffset(toggleableViews);
	                setCardStateSafely(SlidingCardLayout.CardState.COLLAPSED);
                    getCardLayout().setEnabled(false);
	            }
	        });
        }
    }
    
    public void hideFullScreenError() {
    	if (isAdded()) {
	    	getActivity().runOnUiThread(new Runnable(){
	            @Override
	            public void run() {
	                outOfServiceCenterLayout.setVisibility(View.GONE);
	            	toolbar.setVisibility(View.VISIBLE);
	            	updateCardOffset(toggleableViews);
                    getCardLayout().setEnabled(true);
	            }
	        });
        }
    }

	public int getPanelState() {
		return panelState;
	}

	/**
	 * UI-thread wrapper for clearFilter; unlike the back arrow, it does not call
	 * listener.onFilterCleared.
	 */
	public void clearFilterAsync() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				clearFilter();
			}
		});
	}

	/**
	 * Expects 0 for collapsed or 1 for anchored, the only values setupCardControls tells apart.
	 */
	public void setPanelState(int panelState) {
		this.panelState = panelState;
	}

}
