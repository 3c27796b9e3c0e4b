/*
 * Maps the horizontal scroll position of a ruler strip to a decimal value and back.
 * installSettings fixes the ruler range start–end, the selectable range minValue–maxValue and the
 * step. These fields stay null until it runs, so it must come before any navigation or scroll that
 * reads them. getCurrentValue reads the value under the viewport's center, and navi2Value snaps a
 * value to the step, clamps it and scrolls it to the center; the step methods combine the two. An
 * inner scroll listener registered on the base class forwards each callback to the caller's
 * listener and pulls the ruler back whenever the centered value leaves the selectable range.
 */
package com.talrerio.health.patient.view;

import android.content.Context;
import android.util.AttributeSet;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 水平数值选择控件
 *
 */
public class HorizontalRuler extends MeasuredHorizontalScrollView {
    /**
     * This is the scale of the intermediate quotients, which keeps pixel-to-value ratios precise
     * until the final rounding.
     */
    private static final int DIVIDE_PRECISION = 32;
    private OnScrollingListener customOnScrollingListener;
    /**
     * 刻度尺上限、下限
     */
    private BigDecimal start, end;
    /**
     * 数值上限、下限
     */
    private BigDecimal minValue, maxValue;
    /**
     * 数值步进值
     */
    private BigDecimal step;
    /**
     * Clamping runs on every scroll callback, so a drag or fling past either end of the selectable
     * range is answered with a smooth scroll back to that end.
     */
    private OnScrollingListener innerOnScrollingListener = new OnScrollingListener() {

        @Override
        public void onScrolling(int widthCountPixels, int viewportWidthPixels,
                                int scrollX) {
            if (customOnScrollingListener != null)
                customOnScrollingListener.onScrolling(widthCountPixels,
                        viewportWidthPixels, scrollX);

            BigDecimal cv = getCurrentValue();
            if (cv.compareTo(minValue) < 0) {
                navi2Value(cv, true);
            } else if (cv.compareTo(maxValue) > 0) {
                navi2Value(cv, true);
            }
        }

    };

    public HorizontalRuler(Context context) {
        super(context);
        // The inner listener is passed straight to the base class, because this class's own
        // setOnScrollingListener only stores the caller's listener for forwarding.
        super.setOnScrollingListener(innerOnScrollingListener);
        setHorizontalScrollBarEnabled(false);
    }

    public HorizontalRuler(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollingListener(innerOnScrollingListener);
        setHorizontalScrollBarEnabled(false);
    }

    public HorizontalRuler(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollingListener(innerOnScrollingListener);
        setHorizontalScrollBarEnabled(false);
    }

    @Override
    public void setOnScrollingListener(OnScrollingListener onScrollingListener) {
        this.customOnScrollingListener = onScrollingListener;
    }

    /**
     * 安装设置
     *
     * @param start    数值刻度尺下限
     * @param end      数值刻度尺上限
     * @param minValue 当前数值下限
     * @param maxValue 当前数值上限
     * @param step     数值步进值
     */
    public final void installSettings(double start, double end, double minValue,
                                      double maxValue, double step) {
        // Together the checks give start <= minValue < maxValue <= end, which implies start < end,
        // so the divisor end − start in navi2Value and getCurrentValue is positive.
        if (minValue < start)
            throw new IllegalArgumentException("数值下限不可小于刻度尺下限");
        if (maxValue > end)
            throw new IllegalArgumentException("数值上限不可小于刻度尺上限");
        if (maxValue <= minValue)
            throw new IllegalArgumentException("数值上限不可小于数值下限");
        if (step <= 0)
            throw new IllegalArgumentException("数值步进值必须为正数");

        this.start = BigDecimal.valueOf(start);
        this.end = BigDecimal.valueOf(end);
        this.minValue = BigDecimal.valueOf(minValue);
        this.maxValue = BigDecimal.valueOf(maxValue);
        this.step = BigDecimal.valueOf(step);
    }

    /**
     * 导航至指定的数值
     *
     * @param value        需要到达的数值
     * @param shouldSmooth 是否平滑滚动
     * @return 按步进值取整并限制在数值上下限内后的数值
     */
    public final BigDecimal navi2Value(double value, boolean shouldSmooth) {
        return navi2Value(BigDecimal.valueOf(value), shouldSmooth);
    }

    /**
     * 导航至指定的数值
     *
     * @param value        需要到达的数值
     * @param shouldSmooth 是否平滑滚动
     * @return 按步进值取整并限制在数值上下限内后的数值
     */
    public final BigDecimal navi2Value(BigDecimal value, boolean shouldSmooth) {
        BigDecimal v = value;

        // Snaps to the nearest multiple of step counted from zero, not from start. With step 0.5,
        // 37.3 / 0.5 = 74.6 rounds to 75 and gives 37.5. The result is then clamped to
        // minValue–maxValue.
        int temp = v.divide(step, 0, RoundingMode.HALF_UP).intValue();
        v = step.multiply(BigDecimal.valueOf(temp));
        if (v.compareTo(minValue) < 0)
            v = minValue;
        else if (v.compareTo(maxValue) > 0)
            v = maxValue;

        // The value's fraction of the ruler range, times the total child width, gives its pixel
        // position. With start 0, end 100, value 37.5 and 1000 pixels that is 375, and a 400-pixel
        // viewport gives a scroll offset of 375 − 200 = 175, which puts the value at the center.
        BigDecimal percent = v.subtract(start).divide(end.subtract(start),
                DIVIDE_PRECISION, RoundingMode.HALF_UP);
        int wcp = getWidthCountPixels();
        int vwp = getViewportWidthPixels();
        int centerX = percent.multiply(BigDecimal.valueOf(wcp)).setScale(0,
                RoundingMode.HALF_UP).intValue();
        int offset = centerX - (vwp >> 1);
        if (shouldSmooth) {
            smoothScrollTo(offset, 0);
        } else {
            scrollTo(offset, 0);
        }
        return v;
    }

    /**
     * The step is added to the current centered value and navi2Value re-snaps the sum, so a ruler
     * resting between steps lands on a step boundary.
     */
    public final BigDecimal stepForward(boolean shouldSmooth) {
        BigDecimal bd = getCurrentValue().add(step);
        return navi2Value(bd, shouldSmooth);
    }

    public final BigDecimal stepBackward(boolean shouldSmooth) {
        BigDecimal bd = getCurrentValue().subtract(step);
        return navi2Value(bd, shouldSmooth);
    }

    /**
     * 获取当前显示的数值
     *
     * @return 视口中心位置对应的数值
     */
    public final BigDecimal getCurrentValue() {
        int scrollX = getScrollX();
        int wcp = getWidthCountPixels();
        int vwp = getViewportWidthPixels();
        // This is the inverse of navi2Value: the content pixel under the viewport center, divided
        // by the total child width, is the fraction of the ruler. With scroll 300, viewport 400
        // and width 1000, that is 500 / 1000 = 0.5, or 50 on a 0–100 ruler. A total width of zero,
        // as before the first layout, makes the division throw ArithmeticException.
        int position = (vwp >> 1) + scrollX;

        BigDecimal percent = BigDecimal.valueOf(position).divide(
                BigDecimal.valueOf(wcp), DIVIDE_PRECISION, RoundingMode.HALF_UP);
        return percent.multiply(end.subtract(start)).add(start);
    }

}
