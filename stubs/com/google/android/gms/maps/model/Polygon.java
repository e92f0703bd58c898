// Stand-in for Google Maps' Polygon (play-services-maps cannot be had here): a shape kept on the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

	private final List<LatLng> points;
	private final int fillColor;
	private final int strokeColor;

	public Polygon(PolygonOptions options) {
		points = new ArrayList<LatLng>(options.points);
		fillColor = options.fillColor;
		strokeColor = options.strokeColor;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getFillColor() {
		return fillColor;
	}

	public int getStrokeColor() {
		return strokeColor;
	}
}
