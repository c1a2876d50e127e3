// Stand-in for Google Play services' location LocationListener, which can't be had here:
// receives the fixes the fused provider (here: Android's GPS provider) reports.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
