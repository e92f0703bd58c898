// Stand-in for Google Maps' BitmapDescriptor (play-services-maps cannot be had here): remembers where the icon came from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	/** The drawable id of fromResource, else 0. */
	public final int resourceId;
	/** The bitmap of fromBitmap, else null. */
	public final Bitmap bitmap;
	/** The hue of defaultMarker, else -1. */
	public final float hue;

	BitmapDescriptor(int resourceId, Bitmap bitmap, float hue) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
		this.hue = hue;
	}
}
