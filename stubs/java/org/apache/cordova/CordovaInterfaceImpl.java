// Stand-in for Apache Cordova (no WebView; a host calls the plugin directly): written from this app's calls, not the vendor's code.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

/**
 * 以一个Activity为宿主的CordovaInterface: 宿主Activity在自己的onActivityResult中
 * 调用本类的onActivityResult, 把结果转给发起请求的插件
 */
public class CordovaInterfaceImpl implements CordovaInterface {

	private final Activity activity;

	private CordovaPlugin activityResultCallback;

	public CordovaInterfaceImpl(Activity activity) {
		this.activity = activity;
	}

	@Override
	public Activity getActivity() {
		return activity;
	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		activityResultCallback = command;
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 把界面结果转给最近一次startActivityForResult的插件, 有插件接收时返回true
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
		CordovaPlugin callback = activityResultCallback;
		if (callback == null) {
			return false;
		}
		activityResultCallback = null;
		callback.onActivityResult(requestCode, resultCode, intent);
		return true;
	}
}
