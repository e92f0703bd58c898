// Stand-in for MPAndroidChart's YAxis (2.x API; the library cannot be had here): looks only, nothing is kept.
package com.github.mikephil.charting.components;

public class YAxis {

	public enum AxisDependency {
		LEFT, RIGHT
	}

	public void setTextColor(int color) {
	}

	public void setAxisMaxValue(float max) {
	}

	public void setAxisMinValue(float min) {
	}

	public void setDrawGridLines(boolean enabled) {
	}

	public void setStartAtZero(boolean startAtZero) {
	}
}
