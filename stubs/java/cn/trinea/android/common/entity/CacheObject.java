// Stand-in for trinea android-common: written from this app's calls, not the vendor's code.
package cn.trinea.android.common.entity;

import java.io.Serializable;

/**
 * 缓存项: 数据及其放入缓存的时间
 */
public class CacheObject<V> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final V data;

	private final long enterTime;

	/**
	 * 有效时长(毫秒), 小于等于0表示永不过期
	 */
	private final long validTime;

	public CacheObject(V data, long validTime) {
		this.data = data;
		this.validTime = validTime;
		this.enterTime = System.currentTimeMillis();
	}

	public V getData() {
		return data;
	}

	/**
	 * 超过有效时长即为过期
	 */
	public boolean isExpired() {
		return validTime > 0 && System.currentTimeMillis() - enterTime > validTime;
	}
}
