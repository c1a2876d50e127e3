/*
 * Holds the next arrival time as the backend's string and the distance as a double; neither is set
 * or parsed here.
 */
package com.bridalor.app.Model;

/**
 * When the next bus reaches a destination stop, and the distance in metres to it.
 */
public class NextEtaModel {

    private String nextArrivalTime;
    private double distance;

    public double getDistance() {
        return distance;
    }

    public String getNextArrivalTime() {
        return nextArrivalTime;
    }
}
