// Stand-in for trinea android-common: written from this app's calls, not the vendor's code.
package cn.trinea.android.common.util;

import cn.trinea.android.common.service.impl.ImageCache;

/**
 * 全应用共用的缓存实例
 */
public class CacheManager {

	private static final ImageCache IMAGE_CACHE = new ImageCache();

	private CacheManager() {
	}

	public static ImageCache getImageCache() {
		return IMAGE_CACHE;
	}
}
