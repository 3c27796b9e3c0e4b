/*
 * Draws a scanner overlay: partly transparent black covers everything outside a centred square
 * frame, and short green L marks sit at the frame's four corners. The frame is computed only in
 * getTargetRect, so onDraw and any outside caller agree on where it is.
 */
package com.talrerio.health.patient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 二维码扫描取景框：遮暗取景框以外的区域，并在取景框四角画出标记。
 */
public class QRCodeFinderView extends View {

	private static final int MASK_COLOR = Color.argb(0x60, 0, 0, 0);
	private static final int CORNER_COLOR = Color.GREEN;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public QRCodeFinderView(Context context) {
		super(context);
	}

	public QRCodeFinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The finder frame in this view's coordinates: a centred square whose side is 60% of the
	 * shorter side of the view. Empty before the view is laid out.
	 */
	public Rect getTargetRect() {
		int width = getWidth();
		int height = getHeight();
		// For example, a 1080 by 1920 view gives a side of 648, a left of 216 and a top of 636.
		int side = Math.min(width, height) * 3 / 5;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		return new Rect(left, top, left + side, top + side);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		Rect frame = getTargetRect();

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(MASK_COLOR);
		// Four strips cover the mask: full width above and below the frame, and frame height only
		// at its left and right. This way the strips never overlap and the frame stays uncovered.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		float density = getResources().getDisplayMetrics().density;
		// Sizes are scaled by density, so the marks are 20 dp long and 4 dp thick; at density 3
		// that is 60 and 12 pixels.
		int length = (int) (20 * density);
		int thickness = (int) (4 * density);
		paint.setColor(CORNER_COLOR);
		// top-left
		canvas.drawRect(frame.left, frame.top, frame.left + length, frame.top + thickness, paint);
		// Each corner is drawn as two rectangles that overlap in the corner square, a horizontal
		// one and a vertical one, forming an L.
		canvas.drawRect(frame.left, frame.top, frame.left + thickness, frame.top + length, paint);
		// top-right
		canvas.drawRect(frame.right - length, frame.top, frame.right, frame.top + thickness, paint);
		canvas.drawRect(frame.right - thickness, frame.top, frame.right, frame.top + length, paint);
		// bottom-left
		canvas.drawRect(frame.left, frame.bottom - thickness, frame.left + length, frame.bottom, paint);
		canvas.drawRect(frame.left, frame.bottom - length, frame.left + thickness, frame.bottom, paint);
		// bottom-right
		canvas.drawRect(frame.right - length, frame.bottom - thickness, frame.right, frame.bottom, paint);
		canvas.drawRect(frame.right - thickness, frame.bottom - length, frame.right, frame.bottom, paint);
	}
}
