/*
 * Turns a string into a black-and-white QR code bitmap with ZXing's QRCodeWriter, one pixel per
 * matrix cell.
 */
package com.talrerio.health.patient.base.toolbox;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * 二维码工具：把文字生成为二维码图片。
 */
public final class QRCodeTool {

	private QRCodeTool() {
	}

	/**
	 * Encodes content (UTF-8) as a black-on-white QR code of width x height pixels.
	 */
	public static Bitmap generateQRCodeBitmap(String content, int width, int height) throws WriterException {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// ZXing may return a matrix larger than width x height when the code needs more room, so
		// the bitmap is sized from the matrix and not from the arguments.
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
		int matrixWidth = matrix.getWidth();
		int matrixHeight = matrix.getHeight();
		int[] pixels = new int[matrixWidth * matrixHeight];
		for (int y = 0; y < matrixHeight; y++) {
			// Pixels are row-major: cell (x, y) lands at y * matrixWidth + x, which is the layout
			// setPixels expects with stride matrixWidth.
			int offset = y * matrixWidth;
			for (int x = 0; x < matrixWidth; x++) {
				pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
		return bitmap;
	}
}
