// Stand-in for the Hyphenate chat SDK's logger (part of a small in-memory chat service), written
// from this app's calls, not the vendor's code.
package com.hyphenate.util;

import android.util.Log;

/**
 * 日志，写入 android.util.Log
 */
public class EMLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
