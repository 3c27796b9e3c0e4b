// Stand-in for Umeng social share (records the share, contacts no platform): written from this app's calls, not the vendor's code.
package com.umeng.socialize.sso;

/**
 * 新浪微博授权处理器
 */
public class SinaSsoHandler extends UMSsoHandler {

	public static final int REQUEST_CODE = 10001;

	public SinaSsoHandler() {
	}

	@Override
	public int getRequestCode() {
		return REQUEST_CODE;
	}
}
