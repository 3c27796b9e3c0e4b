// Stand-in for Apache Cordova (no WebView; a host calls the plugin directly): written from this app's calls, not the vendor's code.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

/**
 * 宿主提供给插件的接口
 */
public interface CordovaInterface {

	/**
	 * 宿主界面
	 */
	Activity getActivity();

	/**
	 * 为插件启动界面, 结果经宿主转给该插件的onActivityResult
	 */
	void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);
}
