// Stand-in for MPAndroidChart's Legend (2.x API; the library cannot be had here): looks only, nothing is kept.
package com.github.mikephil.charting.components;

public class Legend {

	public enum LegendForm {
		LINE
	}

	public enum LegendPosition {
		BELOW_CHART_LEFT
	}

	public void setForm(LegendForm form) {
	}

	public void setTextSize(float size) {
	}

	public void setTextColor(int color) {
	}

	public void setPosition(LegendPosition position) {
	}
}
