// Stand-in for MPAndroidChart's ColorTemplate (2.x API; the library cannot be had here).
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public final class ColorTemplate {

	private ColorTemplate() {
	}

	public static int getHoloBlue() {
		return Color.rgb(51, 181, 229);
	}
}
