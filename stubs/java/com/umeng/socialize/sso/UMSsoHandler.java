// Stand-in for Umeng social share (records the share, contacts no platform): written from this app's calls, not the vendor's code.
package com.umeng.socialize.sso;

import android.content.Intent;

/**
 * 平台授权处理器
 */
public abstract class UMSsoHandler {

	private boolean added = false;

	/**
	 * 授权界面返回结果时所用的请求码
	 */
	public abstract int getRequestCode();

	/**
	 * 把本处理器加入分享服务
	 */
	public void addToSocialSDK() {
		added = true;
	}

	/**
	 * 授权界面的返回结果(替身中不做任何事)
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
