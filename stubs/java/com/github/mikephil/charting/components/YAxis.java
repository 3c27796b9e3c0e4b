// Stand-in for MPAndroidChart 2.x (keeps the data and settings, draws nothing): written from this app's calls, not the vendor's code.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

/**
 * 纵轴设置
 */
public class YAxis {

	private boolean enabled = true;

	private boolean startAtZero = true;

	private boolean drawGridLines = true;

	private float axisMinValue;

	private float axisMaxValue;

	private int labelCount;

	private ValueFormatter valueFormatter;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setStartAtZero(boolean startAtZero) {
		this.startAtZero = startAtZero;
	}

	public void setDrawGridLines(boolean enabled) {
		this.drawGridLines = enabled;
	}

	public void setAxisMinValue(float min) {
		this.axisMinValue = min;
	}

	public void setAxisMaxValue(float max) {
		this.axisMaxValue = max;
	}

	public void setLabelCount(int count) {
		this.labelCount = count;
	}

	public void setValueFormatter(ValueFormatter formatter) {
		this.valueFormatter = formatter;
	}

	/**
	 * Gives only what setAxisMinValue stored, 0 if never called; the library's axis reports the
	 * minimum it worked out from the chart data when none was set.
	 */
	public float getAxisMinValue() {
		return axisMinValue;
	}

	public float getAxisMaxValue() {
		return axisMaxValue;
	}

	public int getLabelCount() {
		return labelCount;
	}
}
