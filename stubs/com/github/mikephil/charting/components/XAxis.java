// Stand-in for MPAndroidChart's XAxis (2.x API; the library cannot be had here): looks only, nothing is kept.
package com.github.mikephil.charting.components;

public class XAxis {

	public void setTextSize(float size) {
	}

	public void setTextColor(int color) {
	}

	public void setDrawGridLines(boolean enabled) {
	}

	public void setDrawAxisLine(boolean enabled) {
	}

	public void setSpaceBetweenLabels(int characters) {
	}
}
