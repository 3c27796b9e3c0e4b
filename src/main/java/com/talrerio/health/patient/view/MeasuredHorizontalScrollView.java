/*
 * A horizontal scroll view that measures the children of its single inner layout and reports
 * scroll positions in terms of those measurements. After each measure and each layout pass,
 * collectChildrenInfo rebuilds the lists of child widths and left edges, refreshes the padding and
 * margin totals and calls the measured listener. getWidthCountPixels and getViewportWidthPixels
 * derive the content width and the visible width from that shared state for subclasses.
 * onScrollChanged passes the scroll position to the scrolling listener only while it lies in the
 * range those two widths allow. Flinging can be switched off.
 */
package com.talrerio.health.patient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * 能够计算子视图度量的水平滚动视图
 * <p/>
 * 需要指定Direction为Horizontal，且第一个子元素为Layout
 *
 */
public class MeasuredHorizontalScrollView extends HorizontalScrollView {

    /**
     * Each listener is a single slot, and setting a new one replaces the old one.
     */
    private OnMeasuredListener onMeasuredListener;
    private OnScrollingListener onScrollingListener;
    /**
     * 内部子Layout的子元素的数量
     */
    private int subChildrenCount = 0;
    /**
     * 内部子Layout
     */
    private ViewGroup firstChild = null;
    /**
     * 本视图左右内边距之和
     */
    private int padding = 0;
    /**
     * 第一个子元素左右边距
     */
    private int firstChildMargin = 0;
    /**
     * 子元素的坐标
     */
    private List<Integer> pointList = new ArrayList<Integer>();
    /**
     * 子元素宽度
     */
    private List<Integer> widthList = new ArrayList<Integer>();
    /**
     * 是否支持抛掷/跳跃滚动方式
     */
    private boolean fling = true;

    public MeasuredHorizontalScrollView(Context context) {
        super(context);
        super.setHorizontalScrollBarEnabled(false);
    }

    public MeasuredHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setHorizontalScrollBarEnabled(false);
    }

    public MeasuredHorizontalScrollView(Context context, AttributeSet attrs,
                                        int defStyle) {
        super(context, attrs, defStyle);
        super.setHorizontalScrollBarEnabled(false);
    }

    public final OnScrollingListener getOnScrollingListener() {
        return onScrollingListener;
    }

    public void setOnScrollingListener(OnScrollingListener onScrollingListener) {
        this.onScrollingListener = onScrollingListener;
    }

    public final OnMeasuredListener getOnMeasuredListener() {
        return onMeasuredListener;
    }

    public final void setOnMeasuredListener(
            OnMeasuredListener onMeasuredListener) {
        this.onMeasuredListener = onMeasuredListener;
    }

    public final boolean isFling() {
        return fling;
    }

    public final void setFling(boolean fling) {
        this.fling = fling;
    }

    /**
     * Sums the inner layout's child widths as last collected. The total is zero before children
     * are laid out, and the children's own margins are not included.
     */
    protected final int getWidthCountPixels() {
        int count = 0;
        for (Integer width : widthList) {
            count += width;
        }
        return count;
    }

    /**
     * The scroll view's width less its own horizontal padding and the inner layout's left and
     * right margins, which is the span where content is shown.
     */
    protected final int getViewportWidthPixels() {
        return getWidth() - padding - firstChildMargin;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        collectChildrenInfo();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // 度量时子元素尚未布局（宽度为0），布局后再收集一次
        collectChildrenInfo();
    }

    /**
     * With fling off, a fast release starts no inertial scroll.
     */
    @Override
    public void fling(int velocityX) {
        if (fling) {
            super.fling(velocityX);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (onScrollingListener != null) {
            final int widthCountPixels = getWidthCountPixels();
            final int viewportWidthPixels = getViewportWidthPixels();

            // 仅在滚动位置处于有效范围内时回调
            int maxl, minl;
            // When all content fits, the accepted range runs from widthCountPixels −
            // viewportWidthPixels, which is zero or negative, up to 0. When content overflows, for
            // example 1000 pixels in a 400-pixel viewport, only offsets 0 to 600 are reported, so
            // over-scrolled positions are dropped.
            if (widthCountPixels <= viewportWidthPixels) {// 全部显示
                maxl = 0;
                minl = widthCountPixels - viewportWidthPixels;
                if (l <= maxl && l >= minl) {
                    onScrollingListener.onScrolling(widthCountPixels,
                            viewportWidthPixels, l);
                }
            } else {// 不全部显示
                maxl = widthCountPixels - viewportWidthPixels;
                minl = 0;
                if (l <= maxl && l >= minl) {
                    onScrollingListener.onScrolling(widthCountPixels,
                            viewportWidthPixels, l);
                }
            }
        }
    }

    private void collectChildrenInfo() {
        widthList.clear();
        pointList.clear();

        // Padding is re-read on every pass, so changes made after construction are picked up.
        padding = getPaddingLeft() + getPaddingRight();

        firstChild = getChildCount() > 0 ? (ViewGroup) getChildAt(0) : null;
        if (firstChild != null) {
            ViewGroup.LayoutParams lp = firstChild.getLayoutParams();
            // Only MarginLayoutParams carry margins; any other layout params count as zero margin.
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                firstChildMargin = mlp.leftMargin + mlp.rightMargin;
            } else {
                firstChildMargin = 0;
            }

            subChildrenCount = firstChild.getChildCount();
            for (int i = 0; i < subChildrenCount; i++) {
                View sv = firstChild.getChildAt(i);
                int width = sv.getWidth();
                widthList.add(width);
                pointList.add(sv.getLeft());
            }

            // The listener fires on every measure and every layout pass, so it can run several
            // times for one layout and must accept repeated and zero totals.
            if (onMeasuredListener != null) {
                final int widthCountPixels = getWidthCountPixels();
                final int viewportWidthPixels = getViewportWidthPixels();
                onMeasuredListener.onMeasured(widthCountPixels,
                        viewportWidthPixels);
            }
        } else {
            // With no child, the lists stay empty and the measured listener is not called.
            firstChildMargin = 0;
        }

        boolean info = false;
        if (info) {
            System.out.println("padding: " + padding);
            System.out.println("firstChildMargin: " + firstChildMargin);
            System.out.println("widthList: " + widthList);
            System.out.println("pointList: " + pointList);
        }
    }

    /**
     * scrollX is the new horizontal scroll offset, delivered only when onScrollChanged finds it in
     * range.
     */
    public interface OnScrollingListener {
        void onScrolling(int widthCountPixels, int viewportWidthPixels,
                         int scrollX);
    }

    /**
     * Receives the same two widths as the getters, after each collection pass that finds an inner
     * layout.
     */
    public interface OnMeasuredListener {
        void onMeasured(int widthCountPixels, int viewportWidthPixels);
    }

}
