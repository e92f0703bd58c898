// Stand-in for Google Maps' CircleOptions (play-services-maps cannot be had here).
package com.google.android.gms.maps.model;

/**
 * Records the values as given; nothing is checked.
 */
public final class CircleOptions {

	LatLng center;
	double radius;
	int fillColor;
	int strokeColor = 0xFF000000;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radiusMetres) {
		radius = radiusMetres;
		return this;
	}

	public CircleOptions fillColor(int color) {
		fillColor = color;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}
}
