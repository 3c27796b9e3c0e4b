// Stand-in for trinea android-common: written from this app's calls, not the vendor's code.
package cn.trinea.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 带下拉加载与底部加载更多的ListView.
 * 下拉样式开启时列表头部有一行提示, 在列表顶部下拉超过一定距离后松开(或点该行, 或调用onDropDown())
 * 触发OnDropDownListener; 底部样式开启时列表尾部有一行"加载更多", 点击它(或调用onBottom(),
 * 或开启自动加载时滚动停在底部)触发底部监听. 加载结束由调用方以onDropDownComplete()/onBottomComplete()告知.
 */
public class DropDownListView extends ListView {

	/**
	 * 下拉监听
	 */
	public interface OnDropDownListener {
		void onDropDown();
	}

	private static final String BOTTOM_TEXT = "加载更多";

	private static final String LOADING_TEXT = "加载中…";

	/**
	 * 触发下拉所需的下拉距离(dp)
	 */
	private static final int PULL_DISTANCE_DP = 60;

	private TextView headerView;

	private TextView footerView;

	private boolean dropDownStyle = false;

	private boolean onBottomStyle = false;

	private boolean autoLoadOnBottom = false;

	private boolean dropDownLoading = false;

	private boolean bottomLoading = false;

	private String headerPullText = "下拉刷新";

	private String headerReleaseText = "松开刷新";

	private OnDropDownListener onDropDownListener;

	private View.OnClickListener onBottomListener;

	/**
	 * 下拉起点的Y坐标, 未在顶部按下时为-1
	 */
	private float downY = -1;

	private boolean releaseToDropDown = false;

	public DropDownListView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * The attributes go only to ListView; trinea's view also reads its drop-down, bottom and
	 * auto-load switches from them, but here all three start off until their setters run.
	 */
	public DropDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		int padding = (int) (10 * context.getResources().getDisplayMetrics().density);

		headerView = new TextView(context);
		headerView.setGravity(Gravity.CENTER);
		headerView.setPadding(padding, padding, padding, padding);
		// The header here is always a visible plain text row and the list never shifts while
		// pulling, whereas trinea's header sits hidden above the first item and the pull reveals
		// it.
		headerView.setText(headerPullText);
		headerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDropDown();
			}
		});

		footerView = new TextView(context);
		footerView.setGravity(Gravity.CENTER);
		footerView.setPadding(padding, padding, padding, padding);
		footerView.setText(BOTTOM_TEXT);
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBottom();
			}
		});

		super.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 自动加载: 滚动停下时尾部一行已可见
				if (scrollState == SCROLL_STATE_IDLE && autoLoadOnBottom && onBottomStyle
						&& getLastVisiblePosition() == getCount() - 1) {
					onBottom();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * 开关下拉样式(列表头部的提示行)
	 */
	public void setDropDownStyle(boolean isDropDownStyle) {
		if (this.dropDownStyle == isDropDownStyle) {
			return;
		}
		this.dropDownStyle = isDropDownStyle;
		if (isDropDownStyle) {
			addHeaderView(headerView, null, false);
		} else {
			removeHeaderView(headerView);
		}
	}

	/**
	 * 开关底部样式(列表尾部的"加载更多"行)
	 */
	public void setOnBottomStyle(boolean isOnBottomStyle) {
		if (this.onBottomStyle == isOnBottomStyle) {
			return;
		}
		this.onBottomStyle = isOnBottomStyle;
		if (isOnBottomStyle) {
			addFooterView(footerView, null, false);
		} else {
			removeFooterView(footerView);
		}
	}

	public void setAutoLoadOnBottom(boolean isAutoLoadOnBottom) {
		this.autoLoadOnBottom = isAutoLoadOnBottom;
	}

	public void setHeaderPullText(String headerPullText) {
		this.headerPullText = headerPullText;
		if (!dropDownLoading && !releaseToDropDown) {
			headerView.setText(headerPullText);
		}
	}

	public void setHeaderReleaseText(String headerReleaseText) {
		this.headerReleaseText = headerReleaseText;
	}

	public void setOnDropDownListener(OnDropDownListener onDropDownListener) {
		this.onDropDownListener = onDropDownListener;
	}

	public void setOnBottomListener(View.OnClickListener onBottomListener) {
		this.onBottomListener = onBottomListener;
	}

	public boolean isDropDownStyle() {
		return dropDownStyle;
	}

	public boolean isOnBottomStyle() {
		return onBottomStyle;
	}

	/**
	 * 触发下拉加载: 下拉样式开启且不在加载中时调用下拉监听
	 */
	public void onDropDown() {
		if (!dropDownStyle || dropDownLoading || onDropDownListener == null) {
			return;
		}
		dropDownLoading = true;
		headerView.setText(LOADING_TEXT);
		onDropDownListener.onDropDown();
	}

	/**
	 * 下拉加载结束, 头部恢复为下拉提示
	 */
	public void onDropDownComplete() {
		dropDownLoading = false;
		releaseToDropDown = false;
		headerView.setText(headerPullText);
	}

	/**
	 * 触发底部加载: 底部样式开启且不在加载中时以尾部一行为参数调用底部监听
	 */
	public void onBottom() {
		if (!onBottomStyle || bottomLoading || onBottomListener == null) {
			return;
		}
		bottomLoading = true;
		footerView.setText(LOADING_TEXT);
		onBottomListener.onClick(footerView);
	}

	/**
	 * 底部加载结束, 尾部恢复为"加载更多"
	 */
	public void onBottomComplete() {
		bottomLoading = false;
		footerView.setText(BOTTOM_TEXT);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dropDownStyle && !dropDownLoading) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = isAtTop() ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (downY < 0 && isAtTop()) {
					downY = ev.getY();
				}
				if (downY >= 0) {
					float pullDistance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
					releaseToDropDown = isAtTop() && ev.getY() - downY > pullDistance;
					headerView.setText(releaseToDropDown ? headerReleaseText : headerPullText);
				}
				break;
			case MotionEvent.ACTION_UP:
				downY = -1;
				if (releaseToDropDown) {
					releaseToDropDown = false;
					onDropDown();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				downY = -1;
				releaseToDropDown = false;
				headerView.setText(headerPullText);
				break;
			default:
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 列表是否已在最顶端
	 */
	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}
}
