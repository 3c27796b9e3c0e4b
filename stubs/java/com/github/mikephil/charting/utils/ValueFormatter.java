// Stand-in for MPAndroidChart 2.x (keeps the data and settings, draws nothing): written from this app's calls, not the vendor's code.
package com.github.mikephil.charting.utils;

/**
 * 数值格式化
 */
public interface ValueFormatter {

	String getFormattedValue(float value);
}
