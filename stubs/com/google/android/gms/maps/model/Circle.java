// Stand-in for Google Maps' Circle (play-services-maps cannot be had here): a circle kept on the map.
package com.google.android.gms.maps.model;

public final class Circle {

	private final LatLng center;
	private final double radius;
	private final int fillColor;
	private final int strokeColor;

	public Circle(CircleOptions options) {
		center = options.center;
		radius = options.radius;
		fillColor = options.fillColor;
		strokeColor = options.strokeColor;
	}

	public LatLng getCenter() {
		return center;
	}

	/** In metres. */
	public double getRadius() {
		return radius;
	}

	public int getFillColor() {
		return fillColor;
	}

	public int getStrokeColor() {
		return strokeColor;
	}
}
