// Stand-in for MPAndroidChart 2.x (keeps the data and settings, draws nothing): written from this app's calls, not the vendor's code.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * 一条折线: 数据点, 名称与颜色
 */
public class LineDataSet {

	private final List<Entry> yVals;

	private final String label;

	private int color;

	private int circleColor;

	public LineDataSet(List<Entry> yVals, String label) {
		this.yVals = yVals;
		this.label = label;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setCircleColor(int circleColor) {
		this.circleColor = circleColor;
	}

	public List<Entry> getYVals() {
		return yVals;
	}

	public String getLabel() {
		return label;
	}
}
