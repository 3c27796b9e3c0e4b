/*
 * Lets the user pick the weekdays on which something repeats and hands the choice back to the
 * caller. The "weekDays" extra, a JSON array of day names, fills the selection. Seven rows in
 * Sunday-to-Saturday order show a check icon for each selected day, and tapping a row toggles that
 * day and redraws the rows. The confirm text sorts the selection Sunday first and returns it as a
 * JSON array with an "updated" flag and RESULT_OK. The back arrow finishes without setting a
 * result.
 */
package com.talrerio.health.patient;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talrerio.health.patient.adapter.SimpleCommandListAdapter;
import com.talrerio.health.patient.adapter.SimpleCommandListAdapter.SimpleCommandItem;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.obj.MedicinePlan.WeekDay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 重复
 * 
 */
public class CommonRepeatDaysActivity extends LocalTopBarActivity {
	private static final String REQUEST_TAG = CommonRepeatDaysActivity.class
			.getName();
	/**
	 * Fixed row order: a ListView position indexes straight into this array, and displayWeekDays
	 * builds its rows in the same order.
	 */
	private static final WeekDay[] ALL_WEEK_DAYS = new WeekDay[] {
			WeekDay.SUNDAY, WeekDay.MONDAY, WeekDay.TUESDAY,
			WeekDay.WEDNESDAY, WeekDay.THURSDAY, WeekDay.FRIDAY,
			WeekDay.SATURDAY };

	private VolleyTool volleyTool = null;

	private ListView repeatWeekDayList;
	private SimpleCommandListAdapter adapter;

	/**
	 * Days currently selected, kept in insertion order until the result is returned. A toggle
	 * never adds a day that is already present.
	 */
	private List<WeekDay> weekDays = new ArrayList<>();

	/**
	 * Becomes true on the first row tap, even if later taps undo it, and is returned as the
	 * "updated" extra.
	 */
	private boolean updated = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medicine_plan_repeat_mode);
		volleyTool = new VolleyTool(this);

		String weekDaysString = getIntent().getStringExtra("weekDays");
		// A missing or empty extra leaves the selection empty, so every row shows unchecked. A
		// JSONException is swallowed, keeping any days added before it.
		if (!toolbox.isEmptyString(weekDaysString)) {
			try {
				JSONArray array = toolbox.buildJSONArray(weekDaysString);
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						weekDays.add(WeekDay.valueOf(array.optString(i, "")));
					}
				}
			} catch (JSONException e) {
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
		volleyTool.cancelAll(REQUEST_TAG);
		volleyTool.stop();
	}

	private void initTopBar() {
		if (isTopBarAwared()) {
			final TextView title = getTitleText();
			title.setText("重复");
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
			// Consuming ACTION_DOWN is what delivers the matching ACTION_UP to this view. The
			// press darkens the text, and the release restores the green and confirms. Other
			// actions, such as moves, return false.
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
						setRepeatModeNow();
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
		repeatWeekDayList = (ListView) findViewById(R.id.list_repeat_week_day);
		repeatWeekDayList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				handleWeekDayClicked(position);
			}
		});
		displayWeekDays();
	}

	/**
	 * Rebuilds all seven row items on every call, so the check icons mirror weekDays. The adapter
	 * is created and attached only on the first call; later calls just pass it the new items.
	 */
	private void displayWeekDays() {
		List<SimpleCommandItem> commandItems = new ArrayList<SimpleCommandItem>();

		for (int i = 0, length = ALL_WEEK_DAYS.length; i < length; i++) {
			SimpleCommandItem commandItem = new SimpleCommandItem();
			commandItem.setCommandName(getWeekDayString(ALL_WEEK_DAYS[i]));
			if (weekDays.contains(ALL_WEEK_DAYS[i])) {
				commandItem.setNaviIconId(R.drawable.ic_confirm_min);
			} else {
				commandItem.setNaviIconIdSetted(false);
			}
			commandItems.add(commandItem);
		}

		if (adapter == null) {
			adapter = new SimpleCommandListAdapter(this);
			repeatWeekDayList.setAdapter(adapter);
		}
		adapter.setCommandItemes(commandItems);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Toggles the tapped day: position 1 maps to MONDAY, which is removed if selected and added
	 * otherwise, then the rows are redrawn.
	 */
	private void handleWeekDayClicked(int position) {
		updated = true;

		WeekDay weekDay = ALL_WEEK_DAYS[position];
		if (weekDays.contains(weekDay)) {
			weekDays.remove(weekDay);
		} else {
			weekDays.add(weekDay);
		}

		displayWeekDays();
	}

	private void setRepeatModeNow() {
		Intent data = new Intent();

		JSONArray array = new JSONArray();

		// Sorts in place by weight, Sunday=0 to Saturday=6, so [FRIDAY, MONDAY] becomes [MONDAY,
		// FRIDAY]. Any other value weighs -1 and sorts first. Subtraction cannot overflow within
		// -1..6.
		Collections.sort(weekDays, new Comparator<WeekDay>() {
			@Override
			public int compare(WeekDay lhs, WeekDay rhs) {
				int lw = getSortWeight(lhs);
				int rw = getSortWeight(rhs);
				return lw - rw;
			}

			private int getSortWeight(WeekDay weekDay) {
				return WeekDay.SUNDAY == weekDay ? 0
						: (WeekDay.MONDAY == weekDay ? 1
								: (WeekDay.TUESDAY == weekDay ? 2
										: (WeekDay.WEDNESDAY == weekDay ? 3
												: (WeekDay.THURSDAY == weekDay ? 4
														: (WeekDay.FRIDAY == weekDay ? 5
																: (WeekDay.SATURDAY == weekDay ? 6
																		: -1))))));
			}
		});
		// Each day is written with its toString(). An empty selection produces "[]".
		for (WeekDay weekDay : weekDays) {
			array.put(weekDay.toString());
		}
		data.putExtra("weekDays", array.toString());
		data.putExtra("updated", updated);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Maps a day to its short Chinese row label. A value matching none of the seven cases yields
	 * an empty string.
	 */
	private String getWeekDayString(WeekDay weekDay) {
		StringBuilder b = new StringBuilder("");
		if (WeekDay.SUNDAY == weekDay) {
			b.append("周日");
		} else if (WeekDay.MONDAY == weekDay) {
			b.append("周一");
		} else if (WeekDay.TUESDAY == weekDay) {
			b.append("周二");
		} else if (WeekDay.WEDNESDAY == weekDay) {
			b.append("周三");
		} else if (WeekDay.THURSDAY == weekDay) {
			b.append("周四");
		} else if (WeekDay.FRIDAY == weekDay) {
			b.append("周五");
		} else if (WeekDay.SATURDAY == weekDay) {
			b.append("周六");
		}
		return b.toString();
	}
}
