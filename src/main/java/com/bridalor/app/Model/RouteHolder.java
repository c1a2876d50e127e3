/*
 * Keeps one shared set of routes and derives from it the stops near a given location, each stop
 * listed once with every route that serves it. addRoutes is the entry point: it stores each route
 * by id and, for every stop within the given distance, either merges the route into an existing
 * point or creates a new RouteBasedPointModel. Points and stops are matched by id, or by name when
 * either id is the constant checked in isComparePointModelById. The lookup methods then read this
 * stored state, which every caller shares through getInstance.
 */
package com.bridalor.app.Model;

import android.location.Location;

import com.bridalor.app.Model.GeoJson.GeoJsonPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RouteHolder {

    private static RouteHolder instance;

    private List<RouteBasedPointModel> routeBasedPointModels;

    /**
     * Routes keyed by route id. addRoutes does not clear this map, so routes from earlier calls
     * stay and a later route with the same id replaces the earlier one.
     */
    Map<String, RouteModel> routeModels;

    private RouteHolder() {
        this.routeBasedPointModels = new ArrayList<>();
        this.routeModels = new HashMap<>();
    }

    /**
     * Linear search by route id, so a route is attached to a point only once even if several of
     * its stops resolve to that point.
     */
    private boolean containPointRouteModel(ArrayList<PointRoutesModel> pointRouteModels, String id) {
        for (PointRoutesModel pointRouteModel : pointRouteModels) {
            if (Objects.equals(pointRouteModel.getId(), id)) return true;
        }
        return false;
    }

    /**
     * Created lazily on the first call; every later call returns the same object.
     */
    public static RouteHolder getInstance() {
        if (instance == null) {
            instance = new RouteHolder();
        }
        return instance;
    }

    // An all-zero id is a placeholder, so such points are matched by name instead
    private boolean isComparePointModelById(String pointModelId, String stopPointId) {
        return !("000000000000000000000000".equals(pointModelId) || "000000000000000000000000".equals(stopPointId));
    }

    /**
     * Walks each stop of one route and, for each stop within findNearbyBusStopDistance metres of
     * rawLocation, records the route on the matching point. Routes whose stops are null are
     * skipped.
     */
    private void updateRouteBasedPointModel(RouteModel routeModel, Location rawLocation, int findNearbyBusStopDistance) {
        if (routeModel.getStops() != null) {
            for (int k = 0; k < routeModel.getStops().size(); k++) {
                Stop stop = routeModel.getStops().get(k);
                float[] distanceBetweenTwoPoints = {0};
                // GeoJSON stores coordinates as [longitude, latitude], so index 1 is passed as
                // latitude and index 0 as longitude; the distance in metres lands in the
                // one-element array. With a limit of 150, a stop 120 m away is kept and one 200 m
                // away is not.
                Location.distanceBetween(rawLocation.getLatitude(), rawLocation.getLongitude(),
                        stop.getLocation().getCoordinate().get(1),
                        stop.getLocation().getCoordinate().get(0), distanceBetweenTwoPoints);
                if (distanceBetweenTwoPoints[0] <= findNearbyBusStopDistance) {
                    // Only ever set to true here; a route with no nearby stop keeps whatever value
                    // it already had.
                    routeModel.setIsNearByBusStopAvailable(true);

                    PointRoutesModel pointRouteModel = new PointRoutesModel();
                    pointRouteModel.setId(routeModel.getRouteId());
                    pointRouteModel.setName(routeModel.getName());

                    // Route A and route B stopping at the same point yield one point whose routes
                    // are [A, B].
                    RouteBasedPointModel routeBasedPointModel = getRouteBasedPointModel(stop.getPointId(), stop.getName());
                    if (routeBasedPointModel != null) {
                        if (!containPointRouteModel(routeBasedPointModel.getRoutes(), pointRouteModel.getId())) {
                            routeBasedPointModel.getRoutes().add(pointRouteModel);
                        }
                    } else {
                        // No existing point matched, so a new one is built from the stop's id,
                        // name and coordinates, starting with this route.
                        GeoJsonPoint location = new GeoJsonPoint();
                        location.setType("Point");
                        location.setCoordinate(stop.getLocation().getCoordinate());

                        RouteBasedPointModel newRouteBasedPoint = new RouteBasedPointModel();
                        newRouteBasedPoint.setId(stop.getPointId());
                        newRouteBasedPoint.setName(stop.getName());
                        newRouteBasedPoint.setLocation(location);
                        newRouteBasedPoint.getRoutes().add(pointRouteModel);

                        routeBasedPointModels.add(newRouteBasedPoint);
                    }
                }
            }
        }
    }

    public void addRoutes(List<? extends RouteModel> routeModels, Location rawLocation, int findNearbyBusStopDistance) {
        // The point list is rebuilt from scratch on each call, so it reflects only the routes and
        // location passed this time.
        routeBasedPointModels.clear();

        for (int i = 0; i < routeModels.size(); i++) {
            RouteModel routeModel = routeModels.get(i);
            this.routeModels.put(routeModel.getRouteId(), routeModel);
            updateRouteBasedPointModel(routeModel, rawLocation, findNearbyBusStopDistance);
        }
    }

    /**
     * Returns the first point that matches, comparing ids unless either id is the placeholder
     * constant, in which case names are compared; returns null when nothing matches.
     */
    public RouteBasedPointModel getRouteBasedPointModel(String pointModelId, String pointModelName) {
        for (RouteBasedPointModel routeBasedPointModel : routeBasedPointModels) {
            boolean isCompare;
            if (isComparePointModelById(routeBasedPointModel.getId(), pointModelId)) {
                isCompare = Objects.equals(routeBasedPointModel.getId(), pointModelId);
            } else {
                isCompare = Objects.equals(routeBasedPointModel.getName(), pointModelName);
            }
            if (isCompare) return routeBasedPointModel;
        }
        return null;
    }

    public Collection<RouteBasedPointModel> getRouteBasedPointModels() {
        // Returns the live internal list, which the next addRoutes call clears and refills.
        return routeBasedPointModels;
    }

    public RouteModel getRouteModel(String routeId) {
        return routeModels.get(routeId);
    }

    /**
     * Finds a point's position in the route's stop list using the same id-or-name rule; getStops()
     * must be non-null. When no stop matches, 0 is returned, the same value as a match on the
     * first stop.
     */
    public int getStopIndexByPointModelId(RouteModel routeModel, String pointModelId, String pointModelName) {
        for (int i=0; i < routeModel.getStops().size(); i++) {
            Stop stop = routeModel.getStops().get(i);
            boolean isCompare;
            if (isComparePointModelById(stop.getPointId(), pointModelId)) {
                isCompare = Objects.equals(stop.getPointId(), pointModelId);
            } else {
                isCompare = Objects.equals(stop.getName(), pointModelName);
            }
            if (isCompare) {
                return i;
            }
        }
        return 0;
    }

}
