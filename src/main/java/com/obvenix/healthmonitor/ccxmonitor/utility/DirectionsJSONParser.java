/*
 * parse walks the routes, legs and steps, and appends each step's decoded points to that route's
 * single path, so legs and steps follow one another in order. decodePolyline reads pairs of
 * variable-length numbers, a latitude then a longitude difference. It keeps running sums and
 * scales them to degrees.
 */
package com.obvenix.healthmonitor.ccxmonitor.utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the routes of a Google Directions response.
 */
public class DirectionsJSONParser {

    /**
     * One list per route, one map per point with keys "lat" and "lng" (numeric text), taken from
     * the encoded polylines of every step of every leg.
     */
    public List<List<HashMap<String, String>>> parse(JSONObject directionsResponse) throws JSONException {
        List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String, String>>>();
        JSONArray jRoutes = directionsResponse.getJSONArray("routes");
        for (int i = 0; i < jRoutes.length(); i++) {
            List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();
            JSONArray legs = jRoutes.getJSONObject(i).getJSONArray("legs");
            for (int j = 0; j < legs.length(); j++) {
                JSONArray steps = legs.getJSONObject(j).getJSONArray("steps");
                for (int k = 0; k < steps.length(); k++) {
                    // A step without polyline or points throws JSONException, which ends the whole
                    // parse.
                    decodePolyline(steps.getJSONObject(k).getJSONObject("polyline").getString("points"), path);
                }
            }
            routes.add(path);
        }
        return routes;
    }

    /** Decodes Google's encoded polyline format into path. */
    private void decodePolyline(String encoded, List<HashMap<String, String>> path) {
        // lat and lng restart at 0 for each encoded string, so its first pair is absolute and
        // later pairs are differences from the previous point.
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int d = 0; d < 2; d++) {
                int b, shift = 0, result = 0;
                do {
                    // Each character carries 5 data bits plus 63; bit 0x20 set means more chunks
                    // follow, and the lowest bits come first.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The low bit marks a negative value: result 3 gives ~1 = -2, and result 4 gives
                // 2.
                delta[d] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            HashMap<String, String> point = new HashMap<String, String>();
            // Values are in units of 1e-5 degrees: 3812345 becomes "38.12345".
            point.put("lat", Double.toString(lat / 1E5));
            point.put("lng", Double.toString(lng / 1E5));
            path.add(point);
        }
    }
}
