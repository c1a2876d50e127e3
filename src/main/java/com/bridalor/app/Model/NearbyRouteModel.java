package com.bridalor.app.Model;

/**
 * A route near a location, with the distance in metres to its nearest stop.
 */
public class NearbyRouteModel extends RouteModel {

    private double nearbyDistance;

    public NearbyRouteModel() {
    }

    public double getNearbyDistance() {
        return nearbyDistance;
    }
}
