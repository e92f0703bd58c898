// Stand-in for Google Maps' Polyline (play-services-maps cannot be had here): a line kept on the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<LatLng> points;
	private int color;
	private final List<Polyline> onMap;

	/** Copies the options; onMap is the map's list of lines, which remove() takes this line out of. */
	public Polyline(PolylineOptions options, List<Polyline> onMap) {
		points = new ArrayList<LatLng>(options.points);
		color = options.color;
		this.onMap = onMap;
	}

	public void remove() {
		onMap.remove(this);
	}

	public void setColor(int color) {
		this.color = color;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getColor() {
		return color;
	}
}
