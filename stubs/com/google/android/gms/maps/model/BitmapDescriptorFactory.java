// Stand-in for Google Maps' BitmapDescriptorFactory (play-services-maps cannot be had here).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Records each source only; no image is loaded.
 */
public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId, null, -1);
	}

	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		return new BitmapDescriptor(0, bitmap, -1);
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(0, null, hue);
	}
}
