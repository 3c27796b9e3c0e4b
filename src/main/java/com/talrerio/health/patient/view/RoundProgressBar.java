/*
 * Draws a ring for a value from 0 to 100. A grey full circle is drawn first, then a green arc from
 * the top of the ring, clockwise, in proportion to the value. setProgress clamps the value and
 * asks for a redraw. onDraw works out the ring's square from the current size and padding on every
 * draw. Both arcs share one Paint, whose colour is set just before each arc is drawn.
 */
package com.talrerio.health.patient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条：以圆环表示 0-100 的进度（健康分数），从正上方顺时针绘制。
 * 分数文字由布局中的 TextView 显示。
 */
public class RoundProgressBar extends View {

	private static final int MAX = 100;
	private static final int RING_COLOR = Color.rgb(0xE0, 0xE0, 0xE0);
	private static final int PROGRESS_COLOR = Color.rgb(0x4C, 0xAF, 0x50);

	/**
	 * Reused for both arcs, so each arc must set its colour right before it is drawn.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int progress = 0;

	public RoundProgressBar(Context context) {
		super(context);
		init();
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// A ring 8 dp wide.
		paint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
	}

	/**
	 * Values outside 0..100 are clamped. Redraws the ring.
	 */
	public void setProgress(int progress) {
		// For example, 150 becomes 100 and -3 becomes 0, so onDraw's sweep never goes past 360
		// degrees.
		this.progress = Math.max(0, Math.min(MAX, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is centred on the oval's edge, so the oval is inset by half the stroke width
		// on each side to keep the ring inside the square.
		float half = paint.getStrokeWidth() / 2;
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		// Centres the square on the wider axis. For example, a 200 by 120 view with no padding
		// gives size 120 and left 40.
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		oval.set(left + half, top + half, left + size - half, top + size - half);

		paint.setColor(RING_COLOR);
		canvas.drawArc(oval, 0, 360, false, paint);
		// Skips the arc at 0, where the round caps would still draw a dot.
		if (progress > 0) {
			paint.setColor(PROGRESS_COLOR);
			// -90 degrees is twelve o'clock. For example, progress 25 sweeps 360 * 25 / 100 = 90
			// degrees; 360f keeps the division in floating point.
			canvas.drawArc(oval, -90, 360f * progress / MAX, false, paint);
		}
	}
}
