// Stand-in for MPAndroidChart's LineDataSet (2.x API; the library cannot be had here): keeps its entries and
// label; the look setters keep nothing.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;

import java.util.List;

public class LineDataSet {

	private final List<Entry> yVals;
	private final String label;

	public LineDataSet(List<Entry> yVals, String label) {
		this.yVals = yVals;
		this.label = label;
	}

	public List<Entry> getYVals() {
		return yVals;
	}

	public String getLabel() {
		return label;
	}

	public void setAxisDependency(YAxis.AxisDependency dependency) {
	}

	public void setColor(int color) {
	}

	public void setCircleColor(int color) {
	}

	public void setLineWidth(float width) {
	}

	public void setCircleSize(float size) {
	}

	public void setFillAlpha(int alpha) {
	}

	public void setFillColor(int color) {
	}

	public void setHighLightColor(int color) {
	}

	public void setDrawCircleHole(boolean enabled) {
	}
}
