/*
 * Binds four routes parsed from JSON to a NearbyRouteAdapter inside a RecyclerView that fills a
 * bare host activity. It then reads each row's bus number and distance text into a map, so the
 * rows are checked by route name rather than by position.
 */
package com.bridalor.app.choosebus;

import android.app.Activity;
import android.location.Location;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bridalor.app.Model.NearbyRouteModel;
import com.bridalor.app.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A route row shows the distance to the route's nearest stop in whole metres below 1000 m and in
 * kilometres with at most one decimal from there on; the distance is rounded to the metre first.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyRouteAdapterTest {

    /** Stands in for the main screen, which a route row reports a tap to. */
    public static class Host extends Activity implements ChooseBusFragment.OnChooseBusFragmentListener {
        /**
         * Every callback does nothing, since no row is tapped in this test.
         */
        public void onLocationRequested(Location location, boolean recenter) {}
        public void onStopSelected(String stopCode, int stopType, boolean fromWatchable) {}
        public void onFilterSelected(String filterStopCode, String filterStopName) {}
        public void onInitialized() {}
        public void onRoutesUpdated() {}
        public void onFilterCleared() {}
    }

    @Test
    public void stopDistanceIsInMetresBelowOneKilometreAndInKilometresFromThere() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // Parsed as the routes/bylocation answer is (GsonRequest uses Gson on the body).
        ArrayList<NearbyRouteModel> routes = new Gson().fromJson("["
                + "{\"name\":\"K1\",\"sign\":\"A - B\",\"nearbyDistance\":48.7},"
                + "{\"name\":\"K2\",\"sign\":\"C - D\",\"nearbyDistance\":999.4},"
                + "{\"name\":\"T3\",\"sign\":\"E - F\",\"nearbyDistance\":999.6},"
                + "{\"name\":\"T7\",\"sign\":\"G - H\",\"nearbyDistance\":1449.2}]",
                new TypeToken<ArrayList<NearbyRouteModel>>() {}.getType());

        // Bound as ChooseBusFragment binds its route list.
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        NearbyRouteAdapter adapter = new NearbyRouteAdapter(host);
        list.setAdapter(adapter);
        host.setContentView(list);
        // The routes are set only after the list is the activity's content, so the rows are laid
        // out within the activity's window.
        adapter.setRoutes(routes, false);
        // Running the main looper's pending work lets the list lay out its rows before they are
        // read as children.
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, String> shown = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.put(((TextView) list.getChildAt(i).findViewById(R.id.txtBusNumber)).getText().toString(),
                    ((TextView) list.getChildAt(i).findViewById(R.id.txtStopDistance)).getText().toString());
        }
        // Worked through the rule: 48.7 rounds to 49 m; 999.4 rounds to 999 m; 999.6 rounds to
        // 1000 m, which crosses into kilometres and shows 1 km with no decimal; and 1449.2 rounds
        // to 1449 m, or 1.449 km, shown as 1.4 km.
        assertEquals("49 m", shown.get("K1"));
        assertEquals("999 m", shown.get("K2"));
        assertEquals("1 km", shown.get("T3"));
        assertEquals("1.4 km", shown.get("T7"));
    }
}
