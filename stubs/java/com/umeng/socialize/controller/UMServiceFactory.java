// Stand-in for Umeng social share (records the share, contacts no platform): written from this app's calls, not the vendor's code.
package com.umeng.socialize.controller;

/**
 * 分享服务工厂
 */
public class UMServiceFactory {

	private UMServiceFactory() {
	}

	/**
	 * 每次返回一个新的分享服务
	 */
	public static UMSocialService getUMSocialService(String descriptor) {
		return new UMSocialService(descriptor);
	}
}
