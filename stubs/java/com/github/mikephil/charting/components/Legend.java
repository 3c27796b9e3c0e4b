// Stand-in for MPAndroidChart 2.x (keeps the data and settings, draws nothing): written from this app's calls, not the vendor's code.
package com.github.mikephil.charting.components;

/**
 * 图例设置
 */
public class Legend {

	public enum LegendForm {
		LINE
	}

	public enum LegendPosition {
		BELOW_CHART_RIGHT
	}

	private LegendForm form;

	private LegendPosition position;

	public void setForm(LegendForm form) {
		this.form = form;
	}

	public void setPosition(LegendPosition position) {
		this.position = position;
	}
}
