// Stand-in for Umeng social share (records the share, contacts no platform): written from this app's calls, not the vendor's code.
package com.umeng.socialize.bean;

/**
 * 分享平台
 */
public enum SHARE_MEDIA {
	SINA,
	WEIXIN,
	WEIXIN_CIRCLE
}
