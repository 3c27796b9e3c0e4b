// Stand-in for trinea android-common: written from this app's calls, not the vendor's code.
package cn.trinea.android.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间格式化
 */
public class TimeUtils {

	private TimeUtils() {
	}

	/**
	 * 按给定格式格式化毫秒时间
	 */
	public static String getTime(long timeInMillis, SimpleDateFormat dateFormat) {
		return dateFormat.format(new Date(timeInMillis));
	}
}
