package com.talrerio.health.patient.base.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片工具：缩放、裁成圆形、读取本地图片。
 */
public final class BitmapTool {

	private BitmapTool() {
	}

	/**
	 * Scales both sides by ratio, so the aspect is kept. Always returns a new bitmap (at least
	 * 1x1), even for ratio 1, so the caller may recycle the source afterwards.
	 */
	public static Bitmap scale(Bitmap source, float ratio) {
		int width = Math.max(1, Math.round(source.getWidth() * ratio));
		int height = Math.max(1, Math.round(source.getHeight() * ratio));
		Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
		Bitmap result = Bitmap.createBitmap(width, height, config);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(source, new Rect(0, 0, source.getWidth(), source.getHeight()),
				new Rect(0, 0, width, height), paint);
		return result;
	}

	/**
	 * Returns a new diameter x diameter bitmap: the source centred, unscaled, and cut to a
	 * circle. Corners outside the circle are transparent.
	 */
	public static Bitmap createCircleImage(Bitmap source, int diameter) {
		Bitmap result = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		canvas.drawOval(new RectF(0, 0, diameter, diameter), paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		float left = (diameter - source.getWidth()) / 2f;
		float top = (diameter - source.getHeight()) / 2f;
		canvas.drawBitmap(source, left, top, paint);
		return result;
	}

	/**
	 * Decodes the file with the given options. With inJustDecodeBounds it returns null and only
	 * fills options.outWidth and outHeight. An unreadable file also gives null.
	 */
	public static Bitmap readLocalBitmap(String path, BitmapFactory.Options options) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
