// Stand-in for Umeng social share (records the share, contacts no platform): written from this app's calls, not the vendor's code.
package com.umeng.socialize.media;

import android.content.Context;

/**
 * 分享用图片(以资源ID给出)
 */
public class UMImage implements UMediaObject {

	private final int resId;

	public UMImage(Context context, int resId) {
		this.resId = resId;
	}

	public int getResId() {
		return resId;
	}
}
