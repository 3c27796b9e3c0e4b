// Stand-in for MPAndroidChart 2.x (keeps the data and settings, draws nothing): written from this app's calls, not the vendor's code.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

import com.github.mikephil.charting.utils.ValueFormatter;

/**
 * 一张折线图的数据: 横轴标签与若干折线
 */
public class LineData {

	private final List<String> xVals;

	private final List<LineDataSet> dataSets;

	private boolean drawValues = true;

	private ValueFormatter valueFormatter;

	public LineData(List<String> xVals) {
		this(xVals, new ArrayList<LineDataSet>());
	}

	public LineData(List<String> xVals, List<LineDataSet> dataSets) {
		this.xVals = xVals;
		this.dataSets = dataSets;
	}

	/**
	 * 所有折线中的最大值, 没有数据点时为0
	 */
	public float getYMax() {
		// Scans every entry on each call, so entries added to the lists later count at once; the
		// library returns a maximum cached when the data was built or last notified.
		boolean found = false;
		float max = 0;
		for (LineDataSet set : dataSets) {
			for (Entry e : set.getYVals()) {
				if (!found || e.getVal() > max) {
					max = e.getVal();
					found = true;
				}
			}
		}
		return max;
	}

	/**
	 * 所有折线中的最小值, 没有数据点时为0
	 */
	public float getYMin() {
		boolean found = false;
		float min = 0;
		for (LineDataSet set : dataSets) {
			for (Entry e : set.getYVals()) {
				if (!found || e.getVal() < min) {
					min = e.getVal();
					found = true;
				}
			}
		}
		return min;
	}

	public void setDrawValues(boolean enabled) {
		this.drawValues = enabled;
	}

	public void setValueFormatter(ValueFormatter formatter) {
		this.valueFormatter = formatter;
	}

	public List<String> getXVals() {
		return xVals;
	}

	public List<LineDataSet> getDataSets() {
		return dataSets;
	}

	public ValueFormatter getValueFormatter() {
		return valueFormatter;
	}
}
