// Stand-in for trinea android-common: written from this app's calls, not the vendor's code.
package cn.trinea.android.common.service.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.trinea.android.common.entity.CacheObject;

/**
 * 图片缓存: 内存中按键(一般是图片地址)存放位图, initData之后同时存到应用缓存目录下的tag子目录,
 * 内存未命中时从该目录读回
 */
public class ImageCache extends SimpleCache<String, Bitmap> {

	private static final long serialVersionUID = 1L;

	private transient File cacheDir;

	/**
	 * 指定磁盘缓存目录(应用缓存目录/tag), 目录可用时返回true
	 */
	public synchronized boolean initData(Context context, String tag) {
		File dir = new File(context.getCacheDir(), tag);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return false;
		}
		cacheDir = dir;
		return true;
	}

	/**
	 * 先查内存, 再查磁盘; 都没有时返回null(不下载)
	 */
	@Override
	public synchronized CacheObject<Bitmap> get(String key) {
		// On a memory miss with no saved file this returns null, whereas trinea's ImageCache would
		// instead fetch the image for that key.
		CacheObject<Bitmap> object = super.get(key);
		if (object == null && cacheDir != null) {
			File file = fileOf(key);
			if (file.isFile()) {
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bitmap != null) {
					object = super.put(key, bitmap);
				}
			}
		}
		return object;
	}

	/**
	 * 放入内存, 已initData时同时以PNG写入磁盘
	 */
	@Override
	public synchronized CacheObject<Bitmap> put(String key, Bitmap value) {
		CacheObject<Bitmap> object = super.put(key, value);
		if (cacheDir != null && value != null) {
			try (OutputStream out = new FileOutputStream(fileOf(key))) {
				value.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (IOException e) {
				// 磁盘写失败时只保留内存中的一份
			}
		}
		return object;
	}

	private File fileOf(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
			StringBuilder name = new StringBuilder();
			for (byte b : digest) {
				name.append(String.format("%02x", b));
			}
			return new File(cacheDir, name.toString());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
