package com.obvenix.healthmonitor.ccxmonitor.utility;

/**
 * Great-circle distance between two points.
 */
public class Distance {

    private static final double EARTH_RADIUS_METRES = 6371000;

    /** The distance in metres (haversine formula); coordinates in degrees. */
    public static double between(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METRES * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
