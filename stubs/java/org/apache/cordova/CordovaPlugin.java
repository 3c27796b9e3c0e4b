// Stand-in for Apache Cordova (no WebView; a host calls the plugin directly): written from this app's calls, not the vendor's code.
package org.apache.cordova;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 插件基类
 */
public class CordovaPlugin {

	/**
	 * 宿主接口, 由宿主经initialize给出
	 */
	public CordovaInterface cordova;

	/**
	 * 宿主载入插件后调用
	 */
	public void initialize(CordovaInterface cordova) {
		this.cordova = cordova;
	}

	/**
	 * 执行一个动作; 接受该动作时返回true, 结果经callbackContext送回
	 */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		return false;
	}

	/**
	 * 插件经cordova.startActivityForResult启动的界面返回时调用
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}
}
