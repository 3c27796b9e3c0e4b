// Stand-in for trinea android-common: written from this app's calls, not the vendor's code.
package cn.trinea.android.common.service.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.trinea.android.common.entity.CacheObject;

/**
 * 内存键值缓存, 可整体序列化到文件并从文件读回
 */
public class SimpleCache<K, V> implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This map has no size limit and put never evicts an entry, while trinea's SimpleCache holds a
	 * bounded number of entries and removes one when it is full.
	 */
	private final Map<K, CacheObject<V>> cache = new LinkedHashMap<K, CacheObject<V>>();

	/**
	 * 缓存项的有效时长(毫秒), -1为永不过期
	 */
	private final long validTime = -1;

	public SimpleCache() {
	}

	/**
	 * 取缓存项, 无则返回null
	 */
	public synchronized CacheObject<V> get(K key) {
		return cache.get(key);
	}

	/**
	 * 放入(或替换)一项, 返回新的缓存项
	 */
	public synchronized CacheObject<V> put(K key, V value) {
		CacheObject<V> object = new CacheObject<V>(value, validTime);
		cache.put(key, object);
		return object;
	}

	/**
	 * 把整个缓存序列化写入文件(自动建目录), 成功返回true
	 */
	public static <K, V> boolean saveCache(String filePath, SimpleCache<K, V> cache) {
		File file = new File(filePath);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			return false;
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			synchronized (cache) {
				out.writeObject(cache);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 从文件读回缓存; 文件不存在或读不出时抛出RuntimeException
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> SimpleCache<K, V> loadCache(String filePath) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(filePath))) {
			return (SimpleCache<K, V>) in.readObject();
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			throw new RuntimeException("无法读取缓存文件: " + filePath, e);
		}
	}
}
