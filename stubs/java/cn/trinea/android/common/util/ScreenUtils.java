// Stand-in for trinea android-common: written from this app's calls, not the vendor's code.
package cn.trinea.android.common.util;

import android.content.Context;

/**
 * 屏幕尺寸换算
 */
public class ScreenUtils {

	private ScreenUtils() {
	}

	/**
	 * dp换算为像素: dp * 屏幕密度, 如密度2.0时200dp为400px
	 */
	public static float dpToPx(Context context, float dp) {
		if (context == null) {
			return -1;
		}
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
