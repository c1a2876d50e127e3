/*
 * Keeps a small model of what the map should show: the route id, the user's fix, the selected
 * stop, the current stop, a camera target and two centring flags. Each public method updates that
 * model and calls refresh, which redraws the whole map from it. refresh returns early until
 * MapView reports ready, so state set before then is drawn by the refresh in the ready callback.
 * It clears all lines and markers, draws either the chosen route from RouteHolder or all nearby
 * points, adds the user marker, then applies and clears any pending camera target. Marker taps map
 * back to point ids through stopMarkers and are reported to the hosting activity, which must
 * implement OnMapFragmentListener.
 */
package com.bridalor.app.map;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridalor.app.Model.GeoJson.GeoJsonCoordinates;
import com.bridalor.app.Model.RouteBasedPointModel;
import com.bridalor.app.Model.RouteHolder;
import com.bridalor.app.Model.RouteModel;
import com.bridalor.app.Model.Stop;
import com.bridalor.app.R;

import org.mapstub.MapView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The map under the sliding card. It shows either every nearby stop point of RouteHolder or the
 * stops and waypoints of one route, the user's position, a selected stop and, while tracking, the
 * current stop. Every call only updates what is to be shown; the map is drawn from that once it
 * is ready, so calls made before then are applied when it is.
 */
public class MapFragment extends Fragment {

    /**
     * The hosting activity implements this, and onAttach enforces it. This fragment calls
     * onPermissionReady, onFilterChanged and onCardDismiss.
     */
    public interface OnMapFragmentListener {
        void onPermissionReady();

        void onQueryChanged(String query);

        void onFilterChanged(String pointId, String name);

        void onCardDismiss();

        void onCardResume();
    }

    /**
     * Zoom level used for every camera move.
     */
    private static final float ZOOM = 15f;
    /**
     * Fixed id of the single user marker. It is not put into stopMarkers, so a tap on it is
     * handled as a tap on the map.
     */
    private static final String USER_MARKER = "user_location";
    /**
     * Id of the only line, the route's waypoints.
     */
    private static final String ROUTE_LINE = "route";
    // An all-zero id is a placeholder, so such points are matched by name instead
    private static final String PLACEHOLDER_ID = "000000000000000000000000";

    /**
     * Null between onDetach and the next onAttach, so every call through it is null-checked.
     */
    private OnMapFragmentListener listener;
    private MapView mapView;
    /**
     * Set true only by the ready callback and reset in onCreateView and onDestroyView, so refresh
     * never draws on a map that is not ready or has been dropped.
     */
    private boolean mapReady;

    // Marker id -> point id of the stop markers on the map
    private final Map<String, String> stopMarkers = new HashMap<>();

    /**
     * The last fix given to showLocation. Fragment fields outlive the view, so the user marker
     * comes back on the next map once it is ready.
     */
    private Location userLocation;
    private boolean isCurrentLocation;
    /**
     * Null means all nearby points are shown. An id that RouteHolder cannot resolve also falls
     * back to all points.
     */
    private String routeId;
    /**
     * The selected stop, cleared only by a tap on the map or by clearFilter; a route change keeps
     * it.
     */
    private String selectedPointId, selectedName;
    /**
     * The stop the journey has reached; only showAllRoutes clears it.
     */
    private String currentStopId, currentStopName;
    /**
     * A pending camera move as {latitude, longitude}. refresh applies it and sets it back to null,
     * so each target moves the camera once.
     */
    private double[] cameraTarget;
    /**
     * True after the first camera move; from then on showLocation no longer moves the camera to
     * each new fix.
     */
    private boolean cameraPlaced;
    /**
     * Ask the next refresh to centre on the selected or the current stop when its marker is drawn.
     * refresh clears both flags at its end, even if that stop was not drawn.
     */
    private boolean centreOnSelected, centreOnCurrentStop;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails here in onAttach rather than at the first callback, and the rethrow names
        // the context that is wrong.
        try {
            listener = (OnMapFragmentListener) context;
        } catch (ClassCastException cce) {
            throw new ClassCastException(context.toString() + " must implement OnMapFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new MapView is built for each view, so readiness starts false again until its ready
        // callback runs.
        mapReady = false;
        mapView = new MapView(getContext());
        mapView.setOnMapTapListener(new MapView.OnMapTapListener() {
            @Override
            public void onMarkerTap(MapView.Marker marker) {
                // Only stop markers are in stopMarkers. The user marker gives null and is treated
                // as a tap on the map at its position.
                String pointId = stopMarkers.get(marker.getId());
                if (pointId == null) {
                    onMapTap(marker.getLatitude(), marker.getLongitude());
                    return;
                }
                // The selection is set before refresh so the tapped stop is drawn in the selected
                // colour. centreOnSelected is not set, so the camera does not move.
                selectedPointId = pointId;
                selectedName = marker.getTitle();
                refresh();
                if (listener != null) {
                    listener.onFilterChanged(pointId, marker.getTitle());
                }
            }

            @Override
            public void onMapTap(double latitude, double longitude) {
                // A tap on empty map clears the selection and tells the host to dismiss the card.
                selectedPointId = null;
                selectedName = null;
                refresh();
                if (listener != null) {
                    listener.onCardDismiss();
                }
            }
        });
        mapView.setOnMapReadyListener(new Runnable() {
            @Override
            public void run() {
                // Set before refresh, because refresh returns early while this is false.
                mapReady = true;
                refresh();
                // The user's position reaches this map only through showLocation, so it needs no
                // location permission of its own: its side is resolved once it is drawn.
                if (listener != null) {
                    listener.onPermissionReady();
                }
            }
        });
        return mapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // refresh checks both, so calls made after the view is gone only update the state.
        mapReady = false;
        mapView = null;
    }

    public boolean isMapReady() {
        return mapReady;
    }

    /**
     * Puts the user's marker at location; a stale fix (isCurrentLocation false) gets another
     * colour. The first position also places the camera.
     */
    public void showLocation(Location location, boolean isCurrentLocation) {
        // A null fix is ignored and the previous marker stays.
        if (location == null) {
            return;
        }
        userLocation = location;
        this.isCurrentLocation = isCurrentLocation;
        // Only when no camera move has happened yet and none is pending: the first fix after start
        // moves the camera to the user, and later fixes only move the marker.
        if (!cameraPlaced && cameraTarget == null) {
            centreOnUser();
        }
        refresh();
    }

    /**
     * Shows the stops and, once loaded, the waypoints of the route, keeping the selected and
     * current stop.
     */
    public void drawRoute(String routeId) {
        // The camera stays where it is.
        this.routeId = routeId;
        refresh();
    }

    /**
     * Shows the route like drawRoute. Unless the camera was sent to a requested location, it goes
     * back to the user.
     */
    public void showRoutes(String routeId, boolean locationRequested) {
        this.routeId = routeId;
        // With no fix yet, centreOnUser sets nothing and the camera stays.
        if (!locationRequested) {
            centreOnUser();
        }
        refresh();
    }

    /**
     * Shows every nearby stop point and ends the current-stop mark of a journey. Unless the
     * camera was sent to a requested location, it goes back to the user.
     */
    public void showAllRoutes(boolean locationRequested) {
        routeId = null;
        currentStopId = null;
        currentStopName = null;
        if (!locationRequested) {
            centreOnUser();
        }
        refresh();
    }

    /** Marks the stop as selected and centres the camera on it. */
    public void showPoint(String pointId, String name) {
        selectedPointId = pointId;
        selectedName = name;
        // The camera moves only if this stop is among the markers drawn; otherwise refresh clears
        // the flag without moving.
        centreOnSelected = true;
        refresh();
    }

    /** Drops the selected stop and shows every nearby stop point again. */
    public void clearFilter() {
        selectedPointId = null;
        selectedName = null;
        // routeId is cleared too, so refresh draws all nearby points, but the current stop stays
        // marked.
        routeId = null;
        refresh();
    }

    /** Marks the stop the journey has reached and centres the camera on it. */
    public void showCurrentStop(String pointId, String stopName) {
        currentStopId = pointId;
        currentStopName = stopName;
        centreOnCurrentStop = true;
        refresh();
    }

    public void moveCamera(double latitude, double longitude) {
        // A stop centring in the same refresh overwrites this target, because addStopMarker runs
        // before the camera step.
        cameraTarget = new double[]{latitude, longitude};
        refresh();
    }

    /** The card has the first location: the camera goes to the user. */
    public void onCardInitialized() {
        // Unlike showRoutes, this always recentres, unless no fix has arrived yet.
        centreOnUser();
        refresh();
    }

    // This map has no padding or controls for the card to move, so the card's position
    // changes nothing on it.
    public void onCardAboveAnchor() {
    }

    public void onCardBelowAnchor() {
    }

    public void onCardLeftAboveAnchor() {
    }

    /**
     * With no fix yet this leaves any pending target unchanged.
     */
    private void centreOnUser() {
        if (userLocation != null) {
            cameraTarget = new double[]{userLocation.getLatitude(), userLocation.getLongitude()};
        }
    }

    private boolean isSamePoint(String pointId, String name, String otherId, String otherName) {
        // If either id is the placeholder, the names decide, so a placeholder point matches any
        // point with the same name whatever its id. Otherwise the ids decide and the names are
        // ignored.
        if (PLACEHOLDER_ID.equals(pointId) || PLACEHOLDER_ID.equals(otherId)) {
            return Objects.equals(name, otherName);
        }
        return Objects.equals(pointId, otherId);
    }

    /**
     * Draws everything to be shown. Does nothing until the map is ready.
     */
    private void refresh() {
        if (!mapReady || mapView == null) {
            return;
        }
        // Everything is cleared and redrawn, so no marker outlives the state that produced it.
        // stopMarkers is cleared at the same time so it stays in step with the markers.
        mapView.clearLines();
        mapView.clearMarkers();
        stopMarkers.clear();

        // A route id that RouteHolder cannot resolve falls through to the all-points branch.
        RouteModel route = routeId == null ? null : RouteHolder.getInstance().getRouteModel(routeId);
        if (route != null) {
            // A route with no waypoints draws its stops only, without a line.
            if (route.getWaypoints() != null && route.getWaypoints().getCoordinates() != null
                    && !route.getWaypoints().getCoordinates().isEmpty()) {
                List<double[]> points = new ArrayList<>();
                for (GeoJsonCoordinates coordinates : route.getWaypoints().getCoordinates()) {
                    // GeoJSON coordinates are longitude then latitude
                    points.add(new double[]{coordinates.get(1), coordinates.get(0)});
                }
                mapView.addLine(ROUTE_LINE, points, ContextCompat.getColor(getContext(), R.color.map_route_line));
            }
            if (route.getStops() != null) {
                for (Stop stop : route.getStops()) {
                    // stop.getLocation() is used without a null check, so every stop needs a
                    // location.
                    addStopMarker(stop.getPointId(), stop.getName(), stop.getLocation().getCoordinate());
                }
            }
        } else {
            // Without a route, RouteHolder's nearby points are drawn with the same marker
            // colouring as route stops.
            for (RouteBasedPointModel point : RouteHolder.getInstance().getRouteBasedPointModels()) {
                addStopMarker(point.getId(), point.getName(), point.getLocation().getCoordinate());
            }
        }

        if (userLocation != null) {
            // The stale colour is used when the last showLocation call passed isCurrentLocation as
            // false.
            mapView.addMarker(USER_MARKER, userLocation.getLatitude(), userLocation.getLongitude(),
                    ContextCompat.getColor(getContext(), isCurrentLocation ? R.color.map_user_location : R.color.map_user_location_stale),
                    null);
        }

        // Runs after the markers, so a target set by addStopMarker for a centred stop is applied
        // in this same refresh.
        if (cameraTarget != null) {
            mapView.setCamera(cameraTarget[0], cameraTarget[1], ZOOM);
            cameraPlaced = true;
            cameraTarget = null;
        }
        // A centring request lasts one refresh: it is cleared even when no matching stop was
        // drawn.
        centreOnSelected = false;
        centreOnCurrentStop = false;
    }

    private void addStopMarker(String pointId, String name, GeoJsonCoordinates coordinates) {
        // Ids alone may be the placeholder, so the name makes the marker id unique
        String markerId = pointId + "/" + name;
        // GeoJSON order: index 1 is the latitude and index 0 the longitude.
        double latitude = coordinates.get(1);
        double longitude = coordinates.get(0);
        int color = R.color.map_stop;
        // The current stop wins over the selected one. A stop that is both is drawn in the
        // current-stop colour, and a pending showPoint centring on it is not applied.
        if (currentStopId != null && isSamePoint(pointId, name, currentStopId, currentStopName)) {
            color = R.color.map_current_stop;
            if (centreOnCurrentStop) {
                cameraTarget = new double[]{latitude, longitude};
            }
        } else if (selectedPointId != null && isSamePoint(pointId, name, selectedPointId, selectedName)) {
            color = R.color.map_stop_selected;
            if (centreOnSelected) {
                cameraTarget = new double[]{latitude, longitude};
            }
        }
        // Two stops with the same id and name share a marker id, so the later one replaces the
        // earlier entry in stopMarkers.
        stopMarkers.put(markerId, pointId);
        mapView.addMarker(markerId, latitude, longitude, ContextCompat.getColor(getContext(), color), name);
    }
}
