/*
 * Averages the latitudes and longitudes to a centre, treating longitude as x and latitude as y. It
 * then sorts a copy of the points by each point's angle from that centre, leaving the input list
 * in its original order.
 */
package com.obvenix.healthmonitor.ccxmonitor.utility;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Orders polygon vertices so that the outline does not cross itself.
 */
public class GeoPointsSortor {

    /**
     * Returns the points sorted by their angle around the centroid.
     */
    public static ArrayList<LatLng> sortLocationPoints(ArrayList<LatLng> points) {
        double latSum = 0, lngSum = 0;
        for (LatLng p : points) {
            latSum += p.latitude;
            lngSum += p.longitude;
        }
        // For an empty list the centre is NaN, but no comparison runs and an empty copy is
        // returned.
        final double centerLat = latSum / points.size();
        final double centerLng = lngSum / points.size();
        ArrayList<LatLng> sorted = new ArrayList<LatLng>(points);
        Collections.sort(sorted, new Comparator<LatLng>() {
            @Override
            public int compare(LatLng a, LatLng b) {
                // atan2 runs from -π to π, so the order starts west of the centre and goes
                // counter-clockwise: south (-π/2) comes before east (0), then north.
                return Double.compare(Math.atan2(a.latitude - centerLat, a.longitude - centerLng),
                        Math.atan2(b.latitude - centerLat, b.longitude - centerLng));
            }
        });
        return sorted;
    }
}
