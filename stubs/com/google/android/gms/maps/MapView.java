// Stand-in for Google Maps' MapView (play-services-maps cannot be had here): a plain light placeholder
// holding one GoogleMap stand-in; no map tiles are drawn.
package com.google.android.gms.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final GoogleMap map = new GoogleMap();

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFE8E4D8);
	}

	public GoogleMap getMap() {
		return map;
	}
}
