// Stand-in for MPAndroidChart's LineChart (2.x API), a library that cannot be had here: keeps the data it is
// given so a test can read it; draws nothing but its background.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

public class LineChart extends View {

	private final Legend legend = new Legend();
	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis();
	private final YAxis axisRight = new YAxis();
	private LineData data;

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(LineData data) {
		this.data = data;
		invalidate();
	}

	public void clear() {
		this.data = null;
		invalidate();
	}

	public LineData getData() {
		return data;
	}

	public Legend getLegend() {
		return legend;
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public YAxis getAxisRight() {
		return axisRight;
	}

	/**
	 * Ignored in this stub, while MPAndroidChart draws this text on the chart.
	 */
	public void setDescription(String description) {
	}

	public void setNoDataTextDescription(String text) {
	}

	public void setHighlightEnabled(boolean enabled) {
	}

	/**
	 * This and the drag, zoom and highlight setters below do nothing here, unlike MPAndroidChart,
	 * where they change how the chart answers gestures.
	 */
	public void setTouchEnabled(boolean enabled) {
	}

	public void setDragDecelerationFrictionCoef(float coef) {
	}

	public void setDragEnabled(boolean enabled) {
	}

	public void setScaleEnabled(boolean enabled) {
	}

	public void setDrawGridBackground(boolean enabled) {
	}

	public void setHighlightPerDragEnabled(boolean enabled) {
	}

	public void setPinchZoom(boolean enabled) {
	}

	/**
	 * Does nothing in this stub, while MPAndroidChart animates the chart along the x-axis.
	 */
	public void animateX(int durationMillis) {
	}
}
