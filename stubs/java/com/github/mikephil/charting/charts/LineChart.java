// Stand-in for MPAndroidChart 2.x (keeps the data and settings, draws nothing): written from this app's calls, not the vendor's code.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

/**
 * 折线图视图: 保存给它的数据与设置, 不画折线
 */
public class LineChart extends View {

	private final Legend legend = new Legend();

	private final XAxis xAxis = new XAxis();

	private final YAxis axisLeft = new YAxis();

	private final YAxis axisRight = new YAxis();

	private LineData data;

	private String description;

	private String noDataText;

	private String noDataTextDescription;

	private int gridBackgroundColor;

	private boolean logEnabled;

	private boolean highlightEnabled = true;

	private boolean dragEnabled = true;

	private boolean scaleEnabled = true;

	public LineChart(Context context) {
		super(context);
	}

	public void setData(LineData data) {
		this.data = data;
		invalidate();
	}

	/**
	 * 最近一次setData给的数据, 未设置时为null
	 */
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

	public void setDescription(String description) {
		this.description = description;
	}

	public void setNoDataText(String text) {
		this.noDataText = text;
	}

	public void setNoDataTextDescription(String text) {
		this.noDataTextDescription = text;
	}

	public void setGridBackgroundColor(int color) {
		this.gridBackgroundColor = color;
	}

	public void setLogEnabled(boolean enabled) {
		this.logEnabled = enabled;
	}

	public void setHighlightEnabled(boolean enabled) {
		this.highlightEnabled = enabled;
	}

	public void setDragEnabled(boolean enabled) {
		this.dragEnabled = enabled;
	}

	public void setScaleEnabled(boolean enabled) {
		this.scaleEnabled = enabled;
	}

	/**
	 * 把视图当前的样子画到一张新位图上(至少1x1像素)
	 */
	public Bitmap getChartBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
		// This stub overrides no onDraw, so only View's own drawing, such as a background, lands
		// on the bitmap; the library's chart paints its lines, axes and legend here.
		draw(new Canvas(bitmap));
		return bitmap;
	}
}
