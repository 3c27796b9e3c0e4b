// Stand-in for Umeng social share (records the share, contacts no platform): written from this app's calls, not the vendor's code.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

/**
 * 微信(好友或朋友圈)分享处理器
 */
public class UMWXHandler extends UMSsoHandler {

	public static final int REQUEST_CODE = 10002;

	private final String appId;

	private final String appSecret;

	private boolean toCircle = false;

	private String targetUrl;

	public UMWXHandler(Context context, String appId, String appSecret) {
		this.appId = appId;
		this.appSecret = appSecret;
	}

	/**
	 * 为true时分享到朋友圈
	 */
	public UMWXHandler setToCircle(boolean toCircle) {
		this.toCircle = toCircle;
		return this;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	@Override
	public int getRequestCode() {
		return REQUEST_CODE;
	}
}
