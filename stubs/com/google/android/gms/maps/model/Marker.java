// Stand-in for Google Maps' Marker (play-services-maps cannot be had here): what was put on the map.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String title;
	private String snippet;
	private final BitmapDescriptor icon;

	/** Copies the options, which the app reuses for the next marker. */
	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	/** For tests: the icon given, or null for the default one. */
	public BitmapDescriptor getIcon() {
		return icon;
	}
}
