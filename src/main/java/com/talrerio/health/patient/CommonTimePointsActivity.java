/*
 * Edits a list of times of day and returns it to the caller. The "timePoints" extra, a JSON array
 * of millisecond values, seeds the list. displayTimePoints sorts the list and gives a copy to
 * TimePointsAdapter, whose last row adds a time; every other row shows one time as HH:mm with a
 * remove icon. Tapping the add row or a time opens a bottom TimePicker dialog that appends a new
 * time or replaces the tapped one, while removal happens at once. The confirm text returns the
 * list as a JSON array with an "updated" flag and RESULT_OK.
 */
package com.talrerio.health.patient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import com.talrerio.health.patient.base.toolbox.VolleyTool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * 设置时间
 * 
 */
public class CommonTimePointsActivity extends LocalTopBarActivity {
	private static final String REQUEST_TAG = CommonTimePointsActivity.class
			.getName();

	private VolleyTool volleyTool = null;

	private ListView repeatTimePointList;
	private TimePointsAdapter adapter;
	/**
	 * At most one picker dialog is kept. openTimeDialog dismisses any previous one, and each
	 * dialog button clears this field after dismissing.
	 */
	private AlertDialog timeDialog;

	/**
	 * Formats a stored value as a 24-hour clock time in the default time zone; for example, 9:05
	 * PM shows as "21:05".
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

	/**
	 * Epoch-millisecond values whose hour and minute are what the user sees. displayTimePoints
	 * re-sorts this list ascending, and adapter positions index into that order.
	 */
	private List<Long> timePoints = new ArrayList<>();

	/**
	 * Set by any confirm in the picker dialog and sent back as the "updated" extra. Removing a row
	 * does not set it.
	 */
	private boolean updated = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medicine_plan_time_points);
		volleyTool = new VolleyTool(this);

		String timePointsString = getIntent().getStringExtra("timePoints");
		// optLong yields 0 for an element that is not a number, so [1000,"x"] gives [1000, 0]. Any
		// exception while parsing is ignored, keeping whatever was added before it.
		if (!toolbox.isEmptyString(timePointsString)) {
			try {
				JSONArray array = toolbox.buildJSONArray(timePointsString);
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						timePoints.add(array.optLong(i));
					}
				}
			} catch (Exception e) {
			}
		}

		initTopBar();
		init();
	}

	@Override
	protected void onPause() {
		super.onPause();
		volleyTool.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		volleyTool.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing a still-showing dialog here stops Android from reporting a leaked window when
		// the activity is destroyed.
		if (timeDialog != null && timeDialog.isShowing()) {
			timeDialog.dismiss();
		}
		volleyTool.cancelAll(REQUEST_TAG);
		volleyTool.stop();
	}

	private void initTopBar() {
		if (isTopBarAwared()) {
			final TextView title = getTitleText();
			title.setText("设置时间");
			title.setVisibility(View.VISIBLE);

			final ImageButton leftBtn = getLeftBtn();
			leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			leftBtn.setVisibility(View.VISIBLE);
			leftBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			final TextView rightText = getRightBtnText();
			rightText.setTextColor(getResources()
					.getColor(R.color.light_green));
			rightText.setVisibility(View.VISIBLE);
			rightText.setText("确定");
			rightText.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean result = true;

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						rightText.setTextColor(getResources().getColor(
								R.color.black));
						break;
					case MotionEvent.ACTION_UP:
						rightText.setTextColor(getResources().getColor(
								R.color.light_green));
						setTimePointsNow();
						break;
					default:
						result = false;
						break;
					}

					return result;
				}
			});
		}
	}

	private void init() {
		repeatTimePointList = (ListView) findViewById(R.id.list_repeat_time_point);
		displayTimePoints();
	}

	private void displayTimePoints() {
		if (adapter == null) {
			adapter = new TimePointsAdapter(this);
			repeatTimePointList.setAdapter(adapter);
		}

		// Sorts the activity's own list in place, ascending by full millisecond value, before the
		// adapter copies it. This keeps row position i referring to timePoints.get(i) for editing
		// and removal.
		Collections.sort(timePoints, new Comparator<Long>() {
			@Override
			public int compare(Long lhs, Long rhs) {
				return lhs.compareTo(rhs);
			}
		});

		adapter.setTimePoints(timePoints);
		adapter.notifyDataSetChanged();
	}

	private void addTimePoint() {
		openTimeDialog(null);
	}

	private void setTimePoint(int position) {
		openTimeDialog(position);
	}

	/**
	 * position is an int, so List.remove(int) removes by index rather than searching for an equal
	 * Long.
	 */
	private void removeTimePoint(int position) {
		timePoints.remove(position);
		displayTimePoints();
	}

	private void setTimePointsNow() {
		JSONArray array = new JSONArray();

		// Values are written in the order left by the last displayTimePoints call, which is
		// ascending. An empty list produces "[]".
		for (int i = 0, length = timePoints.size(); i < length; i++) {
			array.put(timePoints.get(i));
		}

		Intent data = new Intent();
		data.putExtra("timePoints", array.toString());
		data.putExtra("updated", updated);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * A null index means a new time is being added, and a non-null index is the position of the
	 * time to edit. The window is pinned to the bottom and widened to the display width after it
	 * is shown.
	 */
	private void openTimeDialog(final Integer targetTimePointIndex) {
		// open dialog
		if (timeDialog != null) {
			if (timeDialog.isShowing()) {
				timeDialog.dismiss();
			}
		}
		timeDialog = new AlertDialog.Builder(this).create();
		Window window = timeDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		timeDialog.show();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = toolbox.getDisplayWidth(this);
		window.setAttributes(lp);

		// define view
		View view = toolbox.buildAlertDialog(this, timeDialog,
				R.layout.dialog_timepicker, null);

		ImageButton closeBtn = (ImageButton) view
				.findViewById(R.id.close_btn);
		TimePicker timePicker = (TimePicker) view
				.findViewById(R.id.time_picker);
		final ImageButton confirmBtn = (ImageButton) view
				.findViewById(R.id.confirm_btn);
		final ImageButton cancelBtn = (ImageButton) view
				.findViewById(R.id.cancel_btn);

		// A new time starts from epoch 0 moved into the year 2000, so it has zero seconds and
		// milliseconds on one fixed date. Since only hour and minute change afterwards, picking
		// 08:30 twice yields equal values, which lets the duplicate check catch it. Editing
		// instead starts from the stored value, keeping its date and seconds.
		final Calendar calendar = Calendar.getInstance(Locale.getDefault());
		calendar.setTimeInMillis(0L);
		calendar.set(Calendar.YEAR, 2000);
		if (targetTimePointIndex != null) {
			Long defaultTime = timePoints.get(targetTimePointIndex);
			calendar.setTimeInMillis(defaultTime);
		}

		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				timeDialog.dismiss();
				timeDialog = null;
			}
		});

		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(hourOfDay);
		timePicker.setCurrentMinute(minute);
		// The picker reports changes only through this listener, so the shared calendar holds the
		// last picked hour and minute when confirm reads it.
		timePicker
				.setOnTimeChangedListener(new OnTimeChangedListener() {
					@Override
					public void onTimeChanged(TimePicker timePicker,
							int hourOfDay, int minute) {
						calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						calendar.set(Calendar.MINUTE, minute);
					}
				});

		// Editing replaces the value at the index with no duplicate check. Adding skips a value
		// already present and shows a toast instead. Either way the list is re-sorted and redrawn,
		// and updated is set even when a duplicate is rejected.
		confirmBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				updated = true;
				final long time = calendar.getTimeInMillis();
				if (targetTimePointIndex != null) {
					timePoints.set(targetTimePointIndex, time);
				} else {
					if (!timePoints.contains(time)) {
						timePoints.add(time);
					} else {
						displayToast("时间重复", 0);
					}
				}
				displayTimePoints();
				timeDialog.dismiss();
				timeDialog = null;
			}
		});
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				timeDialog.dismiss();
				timeDialog = null;
			}
		});
	}

	/**
	 * Caches a row's child views as the row's tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		private TextView messageText;
		private LinearLayout commandRow;
		private ImageView commandIcon;
		private TextView commandName;
		private ImageView naviIcon;
	}

	/**
	 * Keeps its own copy of the sorted times plus one trailing placeholder, so getCount is the
	 * number of times plus one. With no times it shows only the add row.
	 */
	private class TimePointsAdapter extends BaseAdapter {
		private int layoutId = R.layout.row_simple_command;
		private LayoutInflater inflater;

		private List<Long> timePoints = new ArrayList<>();

		public TimePointsAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		public void setTimePoints(List<Long> timePoints) {
			this.timePoints.clear();
			if (timePoints != null) {
				this.timePoints.addAll(timePoints);
			}
			// placeholder entry for the trailing "add" row
			this.timePoints.add(System.currentTimeMillis());
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Every row reports disabled, so the list never handles row clicks itself. Taps go through
		 * touch listeners on each row's icon and text instead.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public int getCount() {
			return timePoints.size();
		}

		@Override
		public Object getItem(int position) {
			return timePoints.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Long timePoint = timePoints.get(position);

			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = inflater.inflate(layoutId, null);
				viewHolder = new ViewHolder();
				viewHolder.commandRow = (LinearLayout) convertView
						.findViewById(R.id.command_row);
				viewHolder.commandName = (TextView) convertView
						.findViewById(R.id.command_name);
				viewHolder.messageText = (TextView) convertView
						.findViewById(R.id.text_message);
				viewHolder.commandIcon = (ImageView) convertView
						.findViewById(R.id.command_icon);
				viewHolder.naviIcon = (ImageView) convertView
						.findViewById(R.id.navi_icon);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Both branches set the icon image and both touch listeners, so a recycled row that
			// used to be the add row, or a time row, is fully rebound for its new position.
			viewHolder.commandIcon.setVisibility(View.VISIBLE);
			// The last position is always the add row, and its placeholder value is never
			// displayed or read.
			if (position == timePoints.size() - 1) {
				viewHolder.commandIcon.setImageResource(R.drawable.ic_item_add_large);
				viewHolder.commandIcon
						.setOnTouchListener(new OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								boolean result = true;

								switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									v.setAlpha(0.6f);
									break;
								// As with the confirm text, consuming ACTION_DOWN is needed to
								// receive ACTION_UP. On ACTION_UP the press fade is undone and the
								// picker opens for a new time.
								case MotionEvent.ACTION_UP:
									v.setAlpha(1f);
									addTimePoint();
									break;
								default:
									result = false;
									break;
								}

								return result;
							}
						});
				viewHolder.commandName.setText("添加时间");
				final TextView targetText = viewHolder.commandName;
				targetText.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean result = true;

						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							targetText.setTextColor(getResources().getColor(
									R.color.light_green));
							break;
						case MotionEvent.ACTION_UP:
							targetText.setTextColor(getResources().getColor(
									R.color.common_font_color));
							addTimePoint();
							break;
						default:
							result = false;
							break;
						}

						return result;
					}
				});
			} else {
				viewHolder.commandIcon
						.setImageResource(R.drawable.ic_item_remove_large);
				viewHolder.commandIcon
						.setOnTouchListener(new OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								boolean result = true;

								switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									v.setAlpha(0.6f);
									break;
								case MotionEvent.ACTION_UP:
									v.setAlpha(1f);
									// position is captured from this getView call and, because of
									// the in-place sort, indexes the activity's list directly.
									removeTimePoint(position);
									break;
								default:
									result = false;
									break;
								}

								return result;
							}
						});

				// Only hours and minutes are printed, so two values on different dates with the
				// same clock time show identically.
				Calendar calendar = Calendar.getInstance(Locale.getDefault());
				calendar.setTimeInMillis(timePoint);
				viewHolder.commandName
						.setText(dateFormat.format(calendar.getTime()));
				final TextView targetText = viewHolder.commandName;
				targetText.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean result = true;

						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							targetText.setTextColor(getResources().getColor(
									R.color.light_green));
							break;
						case MotionEvent.ACTION_UP:
							targetText.setTextColor(getResources().getColor(
									R.color.common_font_color));
							setTimePoint(position);
							break;
						default:
							result = false;
							break;
						}

						return result;
					}
				});
			}
			viewHolder.naviIcon.setVisibility(View.GONE);

			return convertView;
		}
	}
}
