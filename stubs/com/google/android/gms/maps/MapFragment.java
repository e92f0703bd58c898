// Stand-in for Google Maps' MapFragment (play-services-maps cannot be had here): hosts one GoogleMap
// stand-in and shows a plain placeholder instead of map tiles.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new MapView(inflater.getContext());
	}

	public GoogleMap getMap() {
		return map;
	}
}
