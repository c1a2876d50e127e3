// Stand-in for the app's backend, which can't be had here: the bus routes of backend-data.json
// and the sums on them (distances to stops, distance along a route, arrivals from the timetable).
package com.bridalor.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RouteNetwork {

    /** One route: its JSON as shipped, plus the geometry read from it. */
    static final class Route {
        final String id;
        final JsonObject json;
        final ZoneId zone;
        final double[][] waypoints;   // [lat, lng]
        final double[] along;         // metres from the first waypoint to each waypoint
        final int[] stopWpi;
        final double[][] stopLatLng;  // [lat, lng]
        final List<Integer> departures = new ArrayList<>(); // minutes after midnight

        Route(JsonObject json) {
            this.json = json;
            this.id = json.get("_id").getAsString();
            this.zone = ZoneId.of(json.get("localTimeZone").getAsString());
            JsonArray coords = json.getAsJsonObject("waypoints").getAsJsonArray("coordinates");
            waypoints = new double[coords.size()][];
            along = new double[coords.size()];
            for (int i = 0; i < coords.size(); i++) {
                JsonArray c = coords.get(i).getAsJsonArray();
                waypoints[i] = new double[]{c.get(1).getAsDouble(), c.get(0).getAsDouble()};
                if (i > 0) {
                    along[i] = along[i - 1] + metres(waypoints[i - 1][0], waypoints[i - 1][1],
                            waypoints[i][0], waypoints[i][1]);
                }
            }
            JsonArray stops = json.getAsJsonArray("stops");
            stopWpi = new int[stops.size()];
            stopLatLng = new double[stops.size()][];
            for (int i = 0; i < stops.size(); i++) {
                JsonObject s = stops.get(i).getAsJsonObject();
                JsonArray c = s.getAsJsonObject("location").getAsJsonArray("coordinates");
                stopLatLng[i] = new double[]{c.get(1).getAsDouble(), c.get(0).getAsDouble()};
                stopWpi[i] = s.get("wpi").getAsInt();
            }
            for (JsonElement table : json.getAsJsonArray("timeTables")) {
                for (JsonElement t : table.getAsJsonObject().getAsJsonArray("times")) {
                    departures.add(t.getAsInt());
                }
            }
            departures.sort(null);
        }

        /** Index of the stop nearest to the point. */
        int nearestStop(double lat, double lng) {
            int best = 0;
            for (int i = 1; i < stopLatLng.length; i++) {
                if (stopDistance(i, lat, lng) < stopDistance(best, lat, lng)) {
                    best = i;
                }
            }
            return best;
        }

        double stopDistance(int stop, double lat, double lng) {
            return metres(lat, lng, stopLatLng[stop][0], stopLatLng[stop][1]);
        }

        /** Index of the waypoint nearest to the point. */
        int nearestWaypoint(double lat, double lng) {
            int best = 0;
            for (int i = 1; i < waypoints.length; i++) {
                if (metres(lat, lng, waypoints[i][0], waypoints[i][1])
                        < metres(lat, lng, waypoints[best][0], waypoints[best][1])) {
                    best = i;
                }
            }
            return best;
        }

        /** Metres along the route from the first stop to the given stop. */
        double alongToStop(int stop) {
            return along[stopWpi[stop]] - along[stopWpi[0]];
        }

        /**
         * Arrivals of buses at the stop around now: index 0 is the last one before now (null if
         * none), index 1 the next one at or after now. Departures are taken from yesterday, today
         * and tomorrow so that a late bus or the first bus of the next day are found too.
         */
        ZonedDateTime[] arrivalsAround(int stop, double metresPerSecond, ZonedDateTime now) {
            long travelSeconds = Math.round(alongToStop(stop) / metresPerSecond);
            ZonedDateTime local = now.withZoneSameInstant(zone);
            ZonedDateTime prev = null;
            for (int day = -1; day <= 1; day++) {
                ZonedDateTime midnight = local.toLocalDate().plusDays(day).atStartOfDay(zone);
                for (int minute : departures) {
                    ZonedDateTime arrival = midnight.plusMinutes(minute).plusSeconds(travelSeconds);
                    if (!arrival.isBefore(local)) {
                        return new ZonedDateTime[]{prev, arrival};
                    }
                    prev = arrival;
                }
            }
            return new ZonedDateTime[]{prev, null};
        }
    }

    final Map<String, Route> routes = new LinkedHashMap<>();

    RouteNetwork(JsonArray routeArray) {
        for (JsonElement e : routeArray) {
            Route r = new Route(e.getAsJsonObject());
            routes.put(r.id, r);
        }
    }

    /** Great-circle distance in metres (haversine). */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
