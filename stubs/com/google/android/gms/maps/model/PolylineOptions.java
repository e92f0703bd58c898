// Stand-in for Google Maps' PolylineOptions (play-services-maps cannot be had here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps points and color only; geodesic, visible, width and zIndex are ignored.
 */
public final class PolylineOptions {

	final List<LatLng> points = new ArrayList<LatLng>();
	int color = 0xFF000000;

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points) {
			this.points.add(point);
		}
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions geodesic(boolean geodesic) {
		return this;
	}

	public PolylineOptions visible(boolean visible) {
		return this;
	}

	public PolylineOptions width(float width) {
		return this;
	}

	public PolylineOptions zIndex(float zIndex) {
		return this;
	}
}
