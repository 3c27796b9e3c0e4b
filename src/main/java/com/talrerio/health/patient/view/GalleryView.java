/*
 * Pages a horizontal scroll view through the children of its single inner layout, one child per
 * page. After each measure and each layout pass, collectChildrenInfo records every child's left
 * edge in pointList, and those offsets are the scroll targets for the touch handler and for
 * nextPage, previousPage and gotoPage. currentPage is the shared index into pointList, and each
 * navigation method moves it and scrolls to the matching offset. A release after a drag longer
 * than a quarter of the view's width turns one page, and a shorter drag snaps back to the current
 * page.
 */
package com.talrerio.health.patient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * 画廊效果滚动条
 * <p/>
 * 需要指定Direction为Horizontal
 * <p/>
 * 画廊样式不用调用pager，轻量级
 *
 */
public class GalleryView extends HorizontalScrollView {
    private int subChildrenCount = 0;// 内部子Layout的子元素的数量
    private ViewGroup firstChild = null;// 内部子Layout
    private float downX = 0;// 按下时的X坐标记录
    private int currentPage = 0;// 当前页码（从0开始）
    /**
     * Indexed by page number; each entry is the scroll X that brings that page to the left edge.
     */
    private List<Integer> pointList = new ArrayList<Integer>();// 子元素的坐标

    public GalleryView(Context context) {
        super(context);
        super.setHorizontalScrollBarEnabled(false);
    }

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setHorizontalScrollBarEnabled(false);
    }

    public GalleryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setHorizontalScrollBarEnabled(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        collectChildrenInfo();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        collectChildrenInfo();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean res = false;

        switch (ev.getAction()) {
            // There is no break here, so after downX is recorded the down event falls through to
            // default and the base class still starts its own drag tracking.
            case MotionEvent.ACTION_DOWN: {// 手指按下，记录下当前位置坐标
                downX = ev.getX();
            }
            default: {
                res = super.onTouchEvent(ev);
            }
            break;

            case MotionEvent.ACTION_UP:// 手指松开，根据X坐标的变化移动到相应页面
            case MotionEvent.ACTION_CANCEL: {
                // With a view 800 pixels wide the threshold is 200. A press at 500 and a release
                // at 250 moves -250 and goes to the next page, while a 100-pixel drag snaps back.
                // Cancel is handled the same way as up.
                if (Math.abs(ev.getX() - downX) > getWidth() / 4) {
                    if (ev.getX() - downX > 0)
                        smoothScrollToPreviousPage();
                    else
                        smoothScrollToNextPage();
                } else
                    smoothScrollToCurrent();
                // Up and cancel are not passed to the base class, so it starts no fling of its own
                // and the smooth scroll above sets the final position.
                res = true;
            }
            break;
        }

        return res;
    }

    /**
     * 下一页
     */
    public void nextPage() {
        smoothScrollToNextPage();
    }

    /**
     * 上一页
     */
    public void previousPage() {
        smoothScrollToPreviousPage();
    }

    /**
     * 直接定位某页
     *
     * @param page 页数，从0算起
     * @return 定位到相应页面成功返回true，失败返回false（一般原因为页码越界）
     */
    public boolean gotoPage(int page) {
        boolean res = false;

        // An out-of-range page leaves currentPage and the scroll position unchanged and returns
        // false.
        if (page >= 0 && page < subChildrenCount) {
            smoothScrollTo(pointList.get(page), 0);
            currentPage = page;
            res = true;
        }

        return res;
    }

    /**
     * 取得当前页码
     *
     * @return 当前页码，从0算起，与gotoPage方法返回结果一致
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * 获取子页面的总数
     *
     * @return 子页面总数
     */
    public int getPagesCount() {
        return subChildrenCount;
    }

    private void collectChildrenInfo() {
        pointList.clear();

        downX = 0;

        // The cast requires the single child to be a ViewGroup, whose direct children are the
        // pages.
        firstChild = getChildCount() > 0 ? (ViewGroup) getChildAt(0) : null;
        if (firstChild != null) {
            subChildrenCount = firstChild.getChildCount();
            for (int i = 0; i < subChildrenCount; i++) {
                View sv = firstChild.getChildAt(i);
                pointList.add(sv.getLeft());
            }
        }
    }

    private void smoothScrollToCurrent() {
        // Scrolls only when pointList holds an offset for currentPage.
        if (currentPage < pointList.size())
            smoothScrollTo(pointList.get(currentPage), 0);
    }

    private void smoothScrollToNextPage() {
        // currentPage stays between 0 and the page count minus one, so a forward move on the last
        // page does nothing.
        if (currentPage < subChildrenCount - 1) {
            currentPage++;

            smoothScrollTo(pointList.get(currentPage), 0);
        }
    }

    private void smoothScrollToPreviousPage() {
        // The mirror of the forward case: on page 0 a backward move does nothing.
        if (currentPage > 0) {
            currentPage--;

            smoothScrollTo(pointList.get(currentPage), 0);
        }
    }

}
