// Stand-in for Umeng social share (records the share, contacts no platform): written from this app's calls, not the vendor's code.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMediaObject;

/**
 * 分享服务: 记下要分享的内容; directShare不连平台, 记下这次分享(见getLastShare())后即以成功码200回调
 */
public class UMSocialService {

	/**
	 * 回调给监听的成功码
	 */
	public static final int SUCCESS_CODE = 200;

	/**
	 * 一次分享的记录
	 */
	public static class ShareRecord {

		private final SHARE_MEDIA platform;

		private final UMediaObject media;

		private ShareRecord(SHARE_MEDIA platform, UMediaObject media) {
			this.platform = platform;
			this.media = media;
		}

		public SHARE_MEDIA getPlatform() {
			return platform;
		}

		/**
		 * 分享时设置的内容(setShareMedia所给), 未设置时为null
		 */
		public UMediaObject getMedia() {
			return media;
		}
	}

	private static volatile ShareRecord lastShare;

	private final SocializeEntity entity;

	private final SocializeConfig config = new SocializeConfig();

	private UMediaObject shareMedia;

	UMSocialService(String descriptor) {
		this.entity = new SocializeEntity(descriptor);
	}

	public SocializeConfig getConfig() {
		return config;
	}

	/**
	 * 设置下次分享的内容
	 */
	public boolean setShareMedia(UMediaObject media) {
		this.shareMedia = media;
		return media != null;
	}

	/**
	 * 直接分享到指定平台: 记录本次分享, 依次回调onStart与onComplete(成功码200)
	 */
	public void directShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
		if (listener != null) {
			listener.onStart();
		}
		lastShare = new ShareRecord(platform, shareMedia);
		if (listener != null) {
			// onComplete runs before directShare returns, on the caller's thread; the Umeng SDK
			// reports the result only after the platform answers.
			listener.onComplete(platform, SUCCESS_CODE, entity);
		}
	}

	/**
	 * 本进程中最近一次分享的记录, 尚无分享时为null
	 */
	public static ShareRecord getLastShare() {
		return lastShare;
	}
}
