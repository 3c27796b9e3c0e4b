// Stand-in for MPAndroidChart 2.x (keeps the data and settings, draws nothing): written from this app's calls, not the vendor's code.
package com.github.mikephil.charting.components;

/**
 * 横轴设置
 */
public class XAxis {

	public enum XAxisPosition {
		BOTTOM
	}

	private XAxisPosition position;

	private boolean drawGridLines = true;

	public void setPosition(XAxisPosition position) {
		this.position = position;
	}

	public void setDrawGridLines(boolean enabled) {
		this.drawGridLines = enabled;
	}
}
