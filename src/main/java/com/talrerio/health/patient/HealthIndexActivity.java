/*
 * Shows line charts for one health index, chosen by the class name passed in the intent extra
 * "targetHealthIndex" (HR, BP, BO, BS or BMI), over a day, week, month or year range. It also
 * shows a command list that opens related screens, and a toggle that adds the index to or removes
 * it from the user's favorite list. onCreate resolves the class and calls init, which wires the
 * tabs and draws charts at once from UserSpec's cached data, or from generated test data when
 * nothing is cached. It then queries the server; a successful reply is cached and the charts are
 * redrawn from the cache without another request. The updated flag is set when a child screen or
 * the favorite toggle changes data, and closeSelf returns it to the caller with RESULT_OK.
 */
package com.talrerio.health.patient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.trinea.android.common.util.ScreenUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.talrerio.health.patient.adapter.SimpleCommandListAdapter;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.constant.CommonValues;
import com.talrerio.health.patient.local.LineChartBuilder;
import com.talrerio.health.patient.local.LineDataBuilder;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.obj.BMI;
import com.talrerio.health.patient.obj.BO;
import com.talrerio.health.patient.obj.BP;
import com.talrerio.health.patient.obj.BS;
import com.talrerio.health.patient.obj.HR;
import com.talrerio.health.patient.obj.HealthIndex;
import com.talrerio.health.patient.obj.TimeUnit;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 健康指标图表
 * 
 */
public class HealthIndexActivity extends LocalTopBarActivity {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell the
	 * child screens apart.
	 */
	private static final int ACTION_HEALTH_INDEX_DATA_LIST = 1;
	private static final int ACTION_HEALTH_INDEX_AUTO_COLLECT = 2;
	private static final int ACTION_HEALTH_INDEX_DATA_INPUT = 3;

	/**
	 * Row labels of the command list; a clicked row's position (0 to 3) picks the branch in
	 * handleCommand, so the order here must stay in step with that switch.
	 */
	public static final String[] ACTION_NAMES = new String[] { "全部数据", "自动采集",
			"手工录入", "定时提醒" };
	/**
	 * One icon per entry of ACTION_NAMES. displayCommands reads both arrays with the same index,
	 * so this array must be at least as long as ACTION_NAMES or the loop throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int[] ACTION_NAVI_ICONS = new int[] {
			R.drawable.ic_arrow_forward_min, R.drawable.ic_arrow_forward_min,
			R.drawable.ic_arrow_forward_min, R.drawable.ic_arrow_forward_min };

	/**
	 * Tag given to every Volley request made here, so onDestroy can cancel all of them with one
	 * cancelAll call.
	 */
	private static final String REQUEST_TAG = HealthIndexActivity.class
			.getName();

	private TextView tabDay;
	private TextView tabWeek;
	private TextView tabMonth;
	private TextView tabYear;
	/**
	 * Parent that each display*Charts method clears and refills with a spacer, a title row and a
	 * chart for every chart it shows.
	 */
	private LinearLayout chartsContainer;

	private VolleyTool volleyTool = null;

	/**
	 * Range now shown. It is used both as the cache key in UserSpec and as the query range sent to
	 * the server. Starts at Day, which matches the tab that onResume highlights first.
	 */
	private TimeUnit currentTimeCategory = TimeUnit.Day;

	private ListView commandsList;
	private FrameLayout switchContainerLayout;

	/**
	 * Loaded in onCreate from targetHealthIndex; stays null if Class.forName cannot find the
	 * class.
	 */
	private Class<? extends HealthIndex> healthIndex;
	/**
	 * Fully qualified class name from the intent. It is compared with equalsIgnoreCase against HR,
	 * BP, BO, BS and BMI getName() to choose titles, charts, favorite codes and the extras for
	 * child screens.
	 */
	private String targetHealthIndex;

	/**
	 * Becomes true when a child screen reports changes or a favorite update succeeds; closeSelf
	 * hands it back to the calling screen.
	 */
	private boolean updated = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_health_index);

		volleyTool = new VolleyTool(this);

		// The extra carries a class name that Class.forName loads. The cast is unchecked and
		// assumes a HealthIndex subtype. ClassNotFoundException is swallowed, leaving healthIndex
		// null.
		targetHealthIndex = getIntent().getStringExtra("targetHealthIndex");
		try {
			healthIndex = (Class<? extends HealthIndex>) Class
					.forName(targetHealthIndex);
		} catch (ClassNotFoundException e) {
		}

		// initTopBar and init both read targetHealthIndex, so they must run after it has been read
		// above.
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

		// currentTimeCategory is passed as the target, so the "changed" check in
		// switchTimeCategory fails. This call only repaints the tab highlights and never redraws
		// or reloads the charts.
		switchTimeCategory(currentTimeCategory, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling by tag keeps Volley from delivering pending responses whose listeners would
		// touch this destroyed activity's views.
		volleyTool.cancelAll(REQUEST_TAG);
		volleyTool.stop();

		chartsContainer.removeAllViews();
	}

	@Override
	public void onBackPressed() {
		// Back is routed through closeSelf so the caller always gets RESULT_OK together with the
		// updated flag.
		closeSelf();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// All three request codes are handled the same way. When the child returns RESULT_OK with
		// "updated" true, the charts are redrawn with a server reload and the flag is set. The
		// local updated hides the field, hence this.updated.
		switch (requestCode) {
		case ACTION_HEALTH_INDEX_DATA_LIST:
			if (Activity.RESULT_OK == resultCode) {
				boolean updated = data.getBooleanExtra("updated", false);
				if (updated) {
					displayHealthIndexCharts(true);
					this.updated = true;
				}
			}
			break;
		case ACTION_HEALTH_INDEX_AUTO_COLLECT:
			if (Activity.RESULT_OK == resultCode) {
				boolean updated = data.getBooleanExtra("updated", false);
				if (updated) {
					displayHealthIndexCharts(true);
					this.updated = true;
				}
			}
			break;
		case ACTION_HEALTH_INDEX_DATA_INPUT:
			if (Activity.RESULT_OK == resultCode) {
				boolean updated = data.getBooleanExtra("updated", false);
				if (updated) {
					displayHealthIndexCharts(true);
					this.updated = true;
				}
			}
			break;
		}
	}

	private void initTopBar() {
		// isTopBarAwared is from the base activity. When it returns false, the title and back
		// button are left untouched.
		if (isTopBarAwared()) {
			TextView title = getTitleText();
			// The title text is chosen by the class name. If no name matches, the text keeps its
			// previous value but is still made visible.
			if (HR.class.getName().equalsIgnoreCase(targetHealthIndex)) {
				title.setText("心率");
			} else if (BP.class.getName().equalsIgnoreCase(targetHealthIndex)) {
				title.setText("血压");
			} else if (BO.class.getName().equalsIgnoreCase(targetHealthIndex)) {
				title.setText("血氧");
			} else if (BS.class.getName().equalsIgnoreCase(targetHealthIndex)) {
				title.setText("血糖");
			} else if (BMI.class.getName().equalsIgnoreCase(targetHealthIndex)) {
				title.setText("BMI");
			}
			title.setVisibility(View.VISIBLE);

			ImageButton leftBtn = getLeftBtn();
			leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			leftBtn.setVisibility(View.VISIBLE);
			leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeSelf();
				}
			});
		}
	}

	/**
	 * Binds the views, wires each tab to switchTimeCategory with forceReload true, shows notice
	 * toasts, then draws the first charts and builds the command list.
	 */
	private void init() {
		tabDay = (TextView) findViewById(R.id.tab_day);
		tabWeek = (TextView) findViewById(R.id.tab_week);
		tabMonth = (TextView) findViewById(R.id.tab_month);
		tabYear = (TextView) findViewById(R.id.tab_year);
		chartsContainer = (LinearLayout) findViewById(R.id.charts_container);
		commandsList = (ListView) findViewById(R.id.commands_list);
		switchContainerLayout = (FrameLayout) findViewById(R.id.layout_switch_container);

		tabDay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTimeCategory(TimeUnit.Day, true);
			}
		});

		tabWeek.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTimeCategory(TimeUnit.Week, true);
			}
		});

		tabMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTimeCategory(TimeUnit.Month, true);
			}
		});

		tabYear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTimeCategory(TimeUnit.Year, true);
			}
		});

		// Both checks only show a toast; chart drawing still goes ahead, so cached or test data
		// can appear while offline.
		if (!toolbox.isConnected(HealthIndexActivity.this)) {
			displayToast("网络未连接", Toast.LENGTH_SHORT);
		}

		if (toolbox.isTestDataMode(HealthIndexActivity.this)) {
			displayToast("使用测试数据中", Toast.LENGTH_SHORT);
		}

		// forceReload true shows the cached or test data right away and also starts a server query
		// whose reply triggers a second draw.
		displayHealthIndexCharts(true);
		displayCommands();
	}

	/**
	 * Marks all four tabs as not selected, then highlights the one for timeCategory. Only a real
	 * change of category updates currentTimeCategory and redraws. Tab clicks pass true, so picking
	 * a new range also queries the server.
	 */
	private void switchTimeCategory(TimeUnit timeCategory, boolean forceReload) {
		int colorNotSelected = getResources().getColor(R.color.light_green);
		int colorSelected = getResources().getColor(R.color.white);

		tabDay.setBackgroundResource(R.drawable.background_tab_not_selected);
		tabDay.setTextColor(colorNotSelected);
		tabWeek.setBackgroundResource(R.drawable.background_tab_not_selected);
		tabWeek.setTextColor(colorNotSelected);
		tabMonth.setBackgroundResource(R.drawable.background_tab_not_selected);
		tabMonth.setTextColor(colorNotSelected);
		tabYear.setBackgroundResource(R.drawable.background_tab_not_selected);
		tabYear.setTextColor(colorNotSelected);

		if (timeCategory == TimeUnit.Day) {
			tabDay.setBackgroundResource(R.drawable.background_tab_selected);
			tabDay.setTextColor(colorSelected);
		} else if (timeCategory == TimeUnit.Week) {
			tabWeek.setBackgroundResource(R.drawable.background_tab_selected);
			tabWeek.setTextColor(colorSelected);
		} else if (timeCategory == TimeUnit.Month) {
			tabMonth.setBackgroundResource(R.drawable.background_tab_selected);
			tabMonth.setTextColor(colorSelected);
		} else if (timeCategory == TimeUnit.Year) {
			tabYear.setBackgroundResource(R.drawable.background_tab_selected);
			tabYear.setTextColor(colorSelected);
		}

		if (currentTimeCategory != timeCategory) {
			currentTimeCategory = timeCategory;

			displayHealthIndexCharts(forceReload);
		}
	}

	/**
	 * Draws the charts for the current range from local data, and when forceReload is true also
	 * requests fresh data. The response handler calls back here with false, so each draw triggers
	 * at most one request.
	 */
	private void displayHealthIndexCharts(boolean forceReload) {
		// userId stays 0 when no id is stored. Integer.parseInt throws NumberFormatException if
		// the stored value is not numeric.
		int userId = 0;
		String userIdString = toolbox.getSharedPreference(this, "userId");
		if (!toolbox.isEmptyString(userIdString)) {
			userId = Integer.parseInt(userIdString);
		}

		JSONObject data = UserSpec.getHealthIndexTimeRangeData(this, userId,
				healthIndex, currentTimeCategory);
		// Without cached data, test data is built for the same class and range. If that throws
		// JSONException, data stays null; buildChartTitle copes with null, and the chart builders
		// get null too.
		if (data == null) { // 使用本地测试数据
			try {
				data = LineDataBuilder.buildTestData(healthIndex,
						currentTimeCategory, true);
			} catch (JSONException e) {
			}
		}

		// Only a class name matching one of the five branches draws anything. Otherwise the
		// container keeps whatever views it had.
		if (HR.class.getName().equalsIgnoreCase(targetHealthIndex)) {
			displayHRCharts(data);
		} else if (BP.class.getName().equalsIgnoreCase(targetHealthIndex)) {
			displayBPCharts(data);
		} else if (BO.class.getName().equalsIgnoreCase(targetHealthIndex)) {
			displayBOCharts(data);
		} else if (BS.class.getName().equalsIgnoreCase(targetHealthIndex)) {
			displayBSCharts(data);
		} else if (BMI.class.getName().equalsIgnoreCase(targetHealthIndex)) {
			displayBMICharts(data);
		}

		// The request uses the range current at call time. The captured copies below make sure the
		// reply is cached under that same range.
		if (forceReload) {
			final Activity activity = HealthIndexActivity.this;

			String appServiceUrl = toolbox.getAppServiceUrl(this);
			String token = toolbox.getSharedPreference(this, "token");

			// If the user switches tabs before the reply arrives, the response is still stored
			// under the range that was asked for. The redraw that follows reads whatever range is
			// current by then.
			final int requestUserId = userId;
			final TimeUnit requestTimeCategory = currentTimeCategory;

			HttpRPC.requestHealthIndexStatQuery(volleyTool, appServiceUrl,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// An empty response body is ignored without any message.
							if (!toolbox.isEmptyString(response)) {
								boolean flag = false;
								String msg = null;
								JSONObject responseObj = null;
								// Any parse error leaves flag false, so an unparsable reply is
								// treated as a failure with an empty message.
								try {
									responseObj = toolbox
											.buildJSONObject(response);
									flag = responseObj.optBoolean("status",
											false);
									msg = responseObj.optString("message", "");
								} catch (Exception e) {
								}

								// The whole response object becomes the cached value for this
								// user, class and range. The redraw with false then reads it back
								// from UserSpec instead of sending another query.
								if (flag) {
									UserSpec.setHealthIndexTimeRangeData(
											activity, requestUserId,
											healthIndex, requestTimeCategory,
											responseObj);

									displayHealthIndexCharts(false);
								} else {
									// Shows the server's message when there is one, otherwise a
									// generic failure toast.
									if (!toolbox.isEmptyString(msg)) {
										displayToast(msg, Toast.LENGTH_SHORT);
									} else {
										displayToast("查询失败",
												Toast.LENGTH_SHORT);
									}
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Network errors go only to toolbox.error; the charts already drawn
							// from local data stay on screen.
							toolbox.error(activity, "", error);
						}
					}, token, healthIndex, currentTimeCategory, true, 0,
					REQUEST_TAG);
		}
	}

	/**
	 * Draws one chart 200 dp high under a title that shows the latest reading. Building the chart
	 * is wrapped so a builder exception is reported through toolbox.error instead of crashing.
	 */
	private void displayHRCharts(JSONObject data) {
		int height = (int) ScreenUtils.dpToPx(HealthIndexActivity.this, 200);

		chartsContainer.removeAllViews();

		chartsContainer.addView(LayoutInflater.from(HealthIndexActivity.this)
				.inflate(R.layout.included_transparent_spacer, null));

		View chartTitle = buildChartTitle(data, healthIndex,
				currentTimeCategory, null);
		chartsContainer.addView(chartTitle);

		try {
			LineChart chart = LineChartBuilder.buildHRLineChart(this, data,
					currentTimeCategory, height);
			// Returning true consumes every touch before the chart sees it, so the chart shows no
			// zoom, drag or highlight gestures. Each display method does the same for every chart
			// it adds.
			chart.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			chartsContainer.addView(applyRenderer(chart));
		} catch (Exception e) {
			toolbox.error(HealthIndexActivity.this, e.getMessage(), e);
		}
	}

	/**
	 * Draws two charts from the same data: one under the "BP" title filter and one under the "MB"
	 * title filter. Each is in its own try, so a failure in the first still lets the second be
	 * drawn.
	 */
	private void displayBPCharts(JSONObject data) {
		int height = (int) ScreenUtils.dpToPx(HealthIndexActivity.this, 200);

		chartsContainer.removeAllViews();

		chartsContainer.addView(LayoutInflater.from(HealthIndexActivity.this)
				.inflate(R.layout.included_transparent_spacer, null));

		View chartHighLowTitle = buildChartTitle(data, healthIndex,
				currentTimeCategory, "BP");
		chartsContainer.addView(chartHighLowTitle);

		try {
			LineChart chartHighLow = LineChartBuilder.buildBPLineChart(this,
					data, currentTimeCategory, height);
			chartHighLow.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			chartsContainer.addView(applyRenderer(chartHighLow));
		} catch (Exception e) {
			toolbox.error(HealthIndexActivity.this, e.getMessage(), e);
		}

		chartsContainer.addView(LayoutInflater.from(HealthIndexActivity.this)
				.inflate(R.layout.included_transparent_spacer, null));

		// The "MB" filter makes buildChartTitle read the "mb" field of the latest entry and use
		// the second title text.
		View chartMBTitle = buildChartTitle(data, healthIndex,
				currentTimeCategory, "MB");
		chartsContainer.addView(chartMBTitle);

		try {
			LineChart chartMB = LineChartBuilder.buildBPMBLineChart(this, data,
					currentTimeCategory, height);
			chartMB.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			chartsContainer.addView(applyRenderer(chartMB));
		} catch (Exception e) {
			toolbox.error(HealthIndexActivity.this, e.getMessage(), e);
		}
	}

	/**
	 * Draws one chart under a title whose value is the latest entry's "value" as a percentage.
	 */
	private void displayBOCharts(JSONObject data) {
		int height = (int) ScreenUtils.dpToPx(HealthIndexActivity.this, 200);

		chartsContainer.removeAllViews();

		chartsContainer.addView(LayoutInflater.from(HealthIndexActivity.this)
				.inflate(R.layout.included_transparent_spacer, null));

		View chartTitle = buildChartTitle(data, healthIndex,
				currentTimeCategory, null);
		chartsContainer.addView(chartTitle);

		try {
			LineChart chart = LineChartBuilder.buildBOLineChart(this, data,
					currentTimeCategory, height);
			chart.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			chartsContainer.addView(applyRenderer(chart));
		} catch (Exception e) {
			toolbox.error(HealthIndexActivity.this, e.getMessage(), e);
		}
	}

	/**
	 * Draws six title and chart pairs, for type filters "XT1" to "XT6". Each title's value comes
	 * from the last entry of that type, and each chart gets the same filter.
	 */
	private void displayBSCharts(JSONObject data) {
		int height = (int) ScreenUtils.dpToPx(HealthIndexActivity.this, 200);

		chartsContainer.removeAllViews();

		for (int i = 1; i <= 6; i++) {
			try {
				chartsContainer
						.addView(LayoutInflater
								.from(HealthIndexActivity.this)
								.inflate(R.layout.included_transparent_spacer,
										null));

				View chartTitle = buildChartTitle(data, healthIndex,
						currentTimeCategory, "XT" + i);
				chartsContainer.addView(chartTitle);

				LineChart chart = LineChartBuilder.buildBSLineChart(this, data,
						currentTimeCategory, height, "XT" + i);
				chart.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
				chartsContainer.addView(applyRenderer(chart));
			} catch (Exception e) {
				// On the first exception the loop stops. Pairs already added stay, and the pair
				// that failed may be left with only its spacer and title.
				toolbox.error(HealthIndexActivity.this, e.getMessage(), e);
				break;
			}
		}
	}

	/**
	 * Draws two charts from the same data: the BMI value under the "BMI" filter and the weight
	 * under the "WEIGHT" filter, each in its own try.
	 */
	private void displayBMICharts(JSONObject data) {
		int height = (int) ScreenUtils.dpToPx(HealthIndexActivity.this, 200);

		chartsContainer.removeAllViews();

		chartsContainer.addView(LayoutInflater.from(HealthIndexActivity.this)
				.inflate(R.layout.included_transparent_spacer, null));

		View chartBMITitle = buildChartTitle(data, healthIndex,
				currentTimeCategory, "BMI");
		chartsContainer.addView(chartBMITitle);

		try {
			LineChart chartBMI = LineChartBuilder.buildBMILineChart(this, data,
					currentTimeCategory, height);
			chartBMI.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			chartsContainer.addView(applyRenderer(chartBMI));
		} catch (Exception e) {
			toolbox.error(HealthIndexActivity.this, e.getMessage(), e);
		}

		chartsContainer.addView(LayoutInflater.from(HealthIndexActivity.this)
				.inflate(R.layout.included_transparent_spacer, null));

		// The "WEIGHT" filter makes buildChartTitle read the nested "weight" field and add a
		// weight unit.
		View chartWeightTitle = buildChartTitle(data, healthIndex,
				currentTimeCategory, "WEIGHT");
		chartsContainer.addView(chartWeightTitle);

		try {
			LineChart chartBMIWeight = LineChartBuilder
					.buildBMIWeightLineChart(this, data, currentTimeCategory,
							height);
			chartBMIWeight.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			chartsContainer.addView(applyRenderer(chartBMIWeight));
		} catch (Exception e) {
			toolbox.error(HealthIndexActivity.this, e.getMessage(), e);
		}
	}

	/**
	 * Builds the colored title row for one chart. The shown value comes from the last element of
	 * the "data" array, for example index 2 of a 3-element array. The parameters hide the
	 * same-named fields. A class other than the five handled ones, including null, throws
	 * IllegalArgumentException.
	 */
	private View buildChartTitle(JSONObject data,
			Class<? extends HealthIndex> healthIndex,
			TimeUnit currentTimeCategory, String typeFilter) {
		// A null data object, a missing "data" key or an empty array all leave temp null, and the
		// title is then shown with an empty value text.
		JSONArray errorData = data != null ? data.optJSONArray("data") : null;
		JSONObject temp = null;
		if (errorData != null && errorData.length() > 0) {
			temp = errorData.optJSONObject(errorData.length() - 1);
		}

		View chartTitle = null;
		if (HR.class == healthIndex) {

			String about = "";

			if (temp != null) {
				// The value is read as an int with default 0. For example, value 72 gives
				// "72次/分钟".
				int value = temp.optInt("value", 0);
				about = value + "次/分钟";
			}
			chartTitle = inflateChartTitle(R.drawable.ic_hi_hr, "心率", about,
					0xFFED462F, 0xFFFEF6F4);
		} else if (BP.class == healthIndex) {

			// For BP, "value" is a nested object. With high 120 and low 80 the text is
			// "120/80mmHg"; with the "MB" filter the "mb" field is shown instead.
			JSONObject value = temp != null ? temp.optJSONObject("value") : null;

			String about = "";

			if (value != null) {
				if ("MB".equalsIgnoreCase(typeFilter)) {
					int mb = value.optInt("mb", 0);
					about = mb + "次/分钟";
				} else {
					int high = value.optInt("high", 0);
					int low = value.optInt("low", 0);
					about = high + "/" + low + "mmHg";
				}
			}

			if ("MB".equalsIgnoreCase(typeFilter)) {
				chartTitle = inflateChartTitle(R.drawable.ic_hi_bp, "脉搏",
						about, 0xFFF6AD62, 0xFFFEFAF5);
			} else {
				chartTitle = inflateChartTitle(R.drawable.ic_hi_bp, "血压",
						about, 0xFFF6AD62, 0xFFFEFAF5);
			}
		} else if (BO.class == healthIndex) {

			String about = "";

			if (temp != null) {
				// optDouble turns a stored 98 into the double 98.0, so the text reads "98.0%".
				double value = temp.optDouble("value", 0);
				about = value + "%";
			}

			chartTitle = inflateChartTitle(R.drawable.ic_hi_bo, "血氧", about,
					0xFF7596E3, 0xFFF8FAFE);
		} else if (BS.class == healthIndex) {

			String about = "";

			String title = "血糖";
			// The title suffix depends on the filter. Any other filter, including null, keeps the
			// base title.
			if ("XT1".equalsIgnoreCase(typeFilter)) {
				title += "（早餐前）";
			} else if ("XT2".equalsIgnoreCase(typeFilter)) {
				title += "（早餐后）";
			} else if ("XT3".equalsIgnoreCase(typeFilter)) {
				title += "（午餐前）";
			} else if ("XT4".equalsIgnoreCase(typeFilter)) {
				title += "（午餐后）";
			} else if ("XT5".equalsIgnoreCase(typeFilter)) {
				title += "（晚餐前）";
			} else if ("XT6".equalsIgnoreCase(typeFilter)) {
				title += "（晚餐后）";
			}

			// For BS the last element is discarded. The last entry whose "type" matches the
			// filter (for example "XT3") supplies the value instead.
			temp = null;
			// The backward scan finds the newest matching entry. For types ["XT1","XT3","XT1"] and
			// filter "XT1", index 2 is chosen. If nothing matches, the value text stays empty. The
			// comparison ignores case.
			if (errorData != null && errorData.length() > 0) {
				for (int i = errorData.length() - 1; i >= 0; i--) {
					JSONObject tempError = errorData.optJSONObject(i);
					String type = tempError.optString("type", "");
					if (type.equalsIgnoreCase(typeFilter)) {
						temp = tempError;
						break;
					}
				}
			}
			if (temp != null) {
				double value = temp.optDouble("value", 0);
				about = value + "mmol/L";
			}

			chartTitle = inflateChartTitle(R.drawable.ic_hi_bs, title, about,
					0xFFFBCC33, 0xFFFFFFF5);
		} else if (BMI.class == healthIndex) {

			// As for BP, the latest entry holds a nested "value" object. Here it has "bmi" and
			// "weight" fields, read as doubles with default 0.
			JSONObject value = temp != null ? temp.optJSONObject("value") : null;

			String about = "";

			if (value != null) {
				if ("WEIGHT".equalsIgnoreCase(typeFilter)) {
					// String.valueOf on a double gives text such as "65.5" or "70.0" before the
					// unit is added.
					double weight = value.optDouble("weight", 0);
					about = String.valueOf(weight) + "公斤";
				} else {
					double bmi = value.optDouble("bmi", 0);
					about = String.valueOf(bmi);
				}
			}

			if ("WEIGHT".equalsIgnoreCase(typeFilter)) {
				chartTitle = inflateChartTitle(R.drawable.ic_hi_bmi, "体重",
						about, 0xFF8C8C91, 0xFFF9F9F9);
			} else {
				chartTitle = inflateChartTitle(R.drawable.ic_hi_bmi, "BMI",
						about, 0xFF8C8C91, 0xFFF9F9F9);
			}
		} else {
			throw new IllegalArgumentException("不支持的健康指标类型：" + healthIndex);
		}

		return chartTitle;
	}

	/**
	 * Inflates one title row. textColor tints the title, the value text and the spacer line, and
	 * backgroundColor fills the whole row.
	 */
	private View inflateChartTitle(int iconId, String title, String about,
			int textColor, int backgroundColor) {
		LinearLayout chartTitleLayout = (LinearLayout) LayoutInflater.from(
				HealthIndexActivity.this).inflate(R.layout.inflate_chart_title,
				null);

		ImageView chartIconImage = (ImageView) chartTitleLayout
				.findViewById(R.id.image_chart_icon);
		TextView chartTitleText = (TextView) chartTitleLayout
				.findViewById(R.id.text_chart_title);
		TextView chartAboutText = (TextView) chartTitleLayout
				.findViewById(R.id.text_chart_about);
		View spacerView = chartTitleLayout.findViewById(R.id.view_spacer);

		chartIconImage.setImageResource(iconId);
		chartTitleText.setText(title);
		chartTitleText.setTextColor(textColor);
		chartAboutText.setText(about);
		chartAboutText.setTextColor(textColor);
		spacerView.setBackgroundColor(textColor);

		chartTitleLayout.setBackgroundColor(backgroundColor);

		return chartTitleLayout;
	}

	/**
	 * Sets the legend to line form below the chart on the right, and returns the same chart so the
	 * call can be nested inside addView.
	 */
	private LineChart applyRenderer(LineChart destLineChart) {
		destLineChart.getLegend().setForm(Legend.LegendForm.LINE);
		destLineChart.getLegend().setPosition(Legend.LegendPosition.BELOW_CHART_RIGHT);
		return destLineChart;
	}

	/**
	 * Reports whether the current index's code is in the stored profile's "favoriteIndexes" array.
	 * A missing or empty array gives false.
	 */
	private boolean isTargetIndexEnabled() {
		int userId = 0;
		String userIdString = toolbox.getSharedPreference(this, "userId");
		if (!toolbox.isEmptyString(userIdString)) {
			userId = Integer.parseInt(userIdString);
		}

		JSONObject userProfile = UserSpec.getUserProfile(this, userId);
		JSONArray favoriteIndexes = userProfile
				.optJSONArray("favoriteIndexes");
		int size = favoriteIndexes != null ? favoriteIndexes.length() : 0;
		if (size > 0) {
			// Favorite codes differ from class names: BO is stored as "OX". If no class name
			// matches, targetCode stays empty and only an empty entry would match.
			String targetCode = "";
			if (HR.class.getName().equalsIgnoreCase(targetHealthIndex)) {
				targetCode = "HR";
			} else if (BP.class.getName().equalsIgnoreCase(targetHealthIndex)) {
				targetCode = "BP";
			} else if (BO.class.getName().equalsIgnoreCase(targetHealthIndex)) {
				targetCode = "OX";
			} else if (BS.class.getName().equalsIgnoreCase(targetHealthIndex)) {
				targetCode = "BS";
			} else if (BMI.class.getName().equalsIgnoreCase(targetHealthIndex)) {
				targetCode = "BMI";
			}

			// The match ignores case, so "hr" and "HR" count as the same favorite.
			for (int i = 0; i < size; i++) {
				String fi = favoriteIndexes.optString(i);
				if (fi.equalsIgnoreCase(targetCode)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Rebuilds the command list and the favorite toggle row. It runs again after every favorite
	 * update, so the toggle is reset to what the stored profile says.
	 */
	private void displayCommands() {
		List<SimpleCommandListAdapter.SimpleCommandItem> commandItemes = new ArrayList<SimpleCommandListAdapter.SimpleCommandItem>();
		for (int i = 0, length = ACTION_NAMES.length; i < length; i++) {
			SimpleCommandListAdapter.SimpleCommandItem commandItem = new SimpleCommandListAdapter.SimpleCommandItem();
			commandItem.setCommandName(ACTION_NAMES[i]);
			commandItem.setNaviIconId(ACTION_NAVI_ICONS[i]);
			commandItemes.add(commandItem);
		}

		SimpleCommandListAdapter adapter = new SimpleCommandListAdapter(
				HealthIndexActivity.this);
		adapter.setCommandItemes(commandItemes);

		commandsList.setAdapter(adapter);
		commandsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				handleCommand(position);
			}
		});

		// The toggle's state reflects favorite membership, read through isTargetIndexEnabled.
		boolean enabled = isTargetIndexEnabled();

		// Clearing first makes repeated calls replace the toggle row instead of stacking new ones.
		switchContainerLayout.removeAllViews();

		View switchRow = LayoutInflater.from(HealthIndexActivity.this).inflate(
				R.layout.row_simple_on_off_command, null);
		((TextView) switchRow.findViewById(R.id.command_name)).setText("关闭图例");
		ToggleButton switchBtn = (ToggleButton) switchRow
				.findViewById(R.id.btn_switch);
		// The checked state is set before the listener is attached, so restoring the state never
		// triggers switchEnabled.
		if (enabled) {
			switchBtn.setChecked(true);
		} else {
			switchBtn.setChecked(false);
		}
		switchContainerLayout.addView(switchRow);
		switchBtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						switchEnabled(isChecked);
					}
				});
	}

	/**
	 * position follows the order of ACTION_NAMES. Rows 0 to 2 pass "currentTargetExam" as a
	 * CommonValues.ExaminationTarget name and expect a result. Row 3 passes a "category" code and
	 * starts its screen without a result.
	 */
	private void handleCommand(int position) {
		switch (position) {
		case 0: { // 全部数据
			Bundle bundle = new Bundle();

			if (HR.class.getName().equalsIgnoreCase(targetHealthIndex)) {
				bundle.putString("currentTargetExam",
						CommonValues.ExaminationTarget.HR.toString());
			} else if (BP.class.getName().equalsIgnoreCase(targetHealthIndex)) {
				bundle.putString("currentTargetExam",
						CommonValues.ExaminationTarget.BP.toString());
			} else if (BO.class.getName().equalsIgnoreCase(targetHealthIndex)) {
				bundle.putString("currentTargetExam",
						CommonValues.ExaminationTarget.BO.toString());
			} else if (BS.class.getName().equalsIgnoreCase(targetHealthIndex)) {
				bundle.putString("currentTargetExam",
						CommonValues.ExaminationTarget.BS.toString());
			} else if (BMI.class.getName().equalsIgnoreCase(targetHealthIndex)) {
				bundle.putString("currentTargetExam",
						CommonValues.ExaminationTarget.BMI.toString());
			}

			// Only the full-data screen gets "allDetails".
			bundle.putBoolean("allDetails", true);

			toolbox.startActivityForResult(HealthIndexActivity.this,
					HealthIndexDataListActivity.class,
					ACTION_HEALTH_INDEX_DATA_LIST, bundle);
			break;
		}
		case 1: { // 自动采集
			Bundle bundle = new Bundle();

			if (HR.class.getName().equalsIgnoreCase(targetHealthIndex)) {
				bundle.putString("currentTargetExam",
						CommonValues.ExaminationTarget.HR.toString());
			} else if (BP.class.getName().equalsIgnoreCase(targetHealthIndex)) {
				bundle.putString("currentTargetExam",
						CommonValues.ExaminationTarget.BP.toString());
			} else if (BO.class.getName().equalsIgnoreCase(targetHealthIndex)) {
				bundle.putString("currentTargetExam",
						CommonValues.ExaminationTarget.BO.toString());
			} else if (BS.class.getName().equalsIgnoreCase(targetHealthIndex)) {
				bundle.putString("currentTargetExam",
						CommonValues.ExaminationTarget.BS.toString());
			} else if (BMI.class.getName().equalsIgnoreCase(targetHealthIndex)) {
				bundle.putString("currentTargetExam",
						CommonValues.ExaminationTarget.BMI.toString());
			}

			// This screen is started with the ACTION_HEALTH_INDEX_DATA_LIST code, so its result
			// goes through that branch of onActivityResult.
			toolbox.startActivityForResult(HealthIndexActivity.this,
					AutoCollectActivity.class, ACTION_HEALTH_INDEX_DATA_LIST,
					bundle);
			break;
		}
		case 2: { // 手工录入
			Bundle bundle = new Bundle();

			if (HR.class.getName().equalsIgnoreCase(targetHealthIndex)) {
				bundle.putString("currentTargetExam",
						CommonValues.ExaminationTarget.HR.toString());
			} else if (BP.class.getName().equalsIgnoreCase(targetHealthIndex)) {
				bundle.putString("currentTargetExam",
						CommonValues.ExaminationTarget.BP.toString());
			} else if (BO.class.getName().equalsIgnoreCase(targetHealthIndex)) {
				bundle.putString("currentTargetExam",
						CommonValues.ExaminationTarget.BO.toString());
			} else if (BS.class.getName().equalsIgnoreCase(targetHealthIndex)) {
				bundle.putString("currentTargetExam",
						CommonValues.ExaminationTarget.BS.toString());
			} else if (BMI.class.getName().equalsIgnoreCase(targetHealthIndex)) {
				bundle.putString("currentTargetExam",
						CommonValues.ExaminationTarget.BMI.toString());
			}

			toolbox.startActivityForResult(HealthIndexActivity.this,
					AddHealthIndexRecordActivity.class,
					ACTION_HEALTH_INDEX_DATA_LIST, bundle);
			break;
		}
		// Unlike the other rows, the class-name checks here use case-sensitive equals. BO maps to
		// "BO" here, not to the "OX" favorite code.
		case 3: { // 定时提醒
			Bundle bundle = new Bundle();

			if (HR.class.getName().equals(targetHealthIndex)) {
				bundle.putString("category", "HR");
			} else if (BP.class.getName().equals(targetHealthIndex)) {
				bundle.putString("category", "BP");
			} else if (BO.class.getName().equals(targetHealthIndex)) {
				bundle.putString("category", "BO");
			} else if (BS.class.getName().equals(targetHealthIndex)) {
				bundle.putString("category", "BS");
			} else if (BMI.class.getName().equals(targetHealthIndex)) {
				bundle.putString("category", "BMI");
			}

			toolbox.startActivity(HealthIndexActivity.this,
					TimerAttentionActivity.class, bundle);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Works out a new favorite array from the toggle state and hands it to updateFavoriteIndexes.
	 * The saved profile changes only after the server confirms.
	 */
	private void switchEnabled(boolean enabled) {
		int userId = 0;
		String userIdString = toolbox.getSharedPreference(this, "userId");
		if (!toolbox.isEmptyString(userIdString)) {
			userId = Integer.parseInt(userIdString);
		}

		JSONObject userProfile = UserSpec.getUserProfile(this, userId);
		JSONArray favoriteIndexes = userProfile
				.optJSONArray("favoriteIndexes");
		if (favoriteIndexes == null) {
			favoriteIndexes = new JSONArray();
		}

		// Uses the same mapping as isTargetIndexEnabled, so "OX" stands for BO in both places.
		String targetCode = "";
		if (HR.class.getName().equalsIgnoreCase(targetHealthIndex)) {
			targetCode = "HR";
		} else if (BP.class.getName().equalsIgnoreCase(targetHealthIndex)) {
			targetCode = "BP";
		} else if (BO.class.getName().equalsIgnoreCase(targetHealthIndex)) {
			targetCode = "OX";
		} else if (BS.class.getName().equalsIgnoreCase(targetHealthIndex)) {
			targetCode = "BS";
		} else if (BMI.class.getName().equalsIgnoreCase(targetHealthIndex)) {
			targetCode = "BMI";
		}

		final JSONArray finalFavoriteIndexes;
		// existsIndex is the first position whose code matches, ignoring case, or -1 when there is
		// none.
		int size = favoriteIndexes.length();
		int existsIndex = -1;
		for (int i = 0; i < size; i++) {
			String fi = favoriteIndexes.optString(i);
			if (targetCode.equalsIgnoreCase(fi)) {
				existsIndex = i;
				break;
			}
		}
		// Enabling an absent code appends it to the array read from the profile. Enabling a code
		// that is already present only shows a toast and rebuilds the toggle row.
		if (enabled) {
			if (existsIndex < 0) {
				favoriteIndexes.put(targetCode);
				finalFavoriteIndexes = favoriteIndexes;

				updateFavoriteIndexes(finalFavoriteIndexes);
			} else {
				displayToast("该指标已关注", Toast.LENGTH_SHORT);
				displayCommands();
			}
		} else {
			// Disabling copies every entry except the match. For example, ["HR","OX","BS"] with BO
			// gives existsIndex 1 and ["HR","BS"]. Disabling a code that is absent does nothing.
			if (existsIndex >= 0) {
				JSONArray cloneFavoriteIndexes = new JSONArray();
				for (int i = 0; i < size; i++) {
					if (i != existsIndex) {
						cloneFavoriteIndexes.put(favoriteIndexes.opt(i));
					}
				}
				finalFavoriteIndexes = cloneFavoriteIndexes;

				updateFavoriteIndexes(finalFavoriteIndexes);
			}
		}
	}

	/**
	 * Sends the new favorite list to the server. On success, the list is written into the profile
	 * read here, saved through UserSpec, and updated is set.
	 */
	private void updateFavoriteIndexes(final JSONArray favoriteIndexes) {
		int userId = 0;
		String userIdString = toolbox.getSharedPreference(this, "userId");
		if (!toolbox.isEmptyString(userIdString)) {
			userId = Integer.parseInt(userIdString);
		}

		// The profile is read before the request and captured by the listener, so the saved copy
		// is the one loaded at this moment.
		final JSONObject userProfile = UserSpec.getUserProfile(this, userId);

		final Activity activity = HealthIndexActivity.this;

		final int finalUserId = userId;

		String appServiceUrl = toolbox.getAppServiceUrl(this);
		String token = toolbox.getSharedPreference(this, "token");
		HttpRPC.requestFavoriteIndexesUpdate(volleyTool, appServiceUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						boolean flag = false;
						String msg = null;
						// An empty or unparsable response leaves flag false and is handled like a
						// server refusal.
						if (!toolbox.isEmptyString(response)) {
							JSONObject responseObj = null;
							try {
								responseObj = toolbox.buildJSONObject(response);
								flag = responseObj.optBoolean("status", false);
								msg = responseObj.optString("message", "");
							} catch (JSONException e) {
							}
						}

						// A JSONException while storing the list is swallowed, and then neither
						// the profile nor the updated flag changes.
						if (flag) {
							try {
								userProfile.put("favoriteIndexes",
										favoriteIndexes);
								UserSpec.setUserProfile(activity, finalUserId,
										userProfile);

								updated = true;
							} catch (JSONException e) {
							}
						} else {
							if (!toolbox.isEmptyString(msg)) {
								displayToast(msg, Toast.LENGTH_SHORT);
							} else {
								displayToast("保存数据失败", Toast.LENGTH_SHORT);
							}
						}

						// Whatever the outcome, the toggle row is rebuilt from the stored profile,
						// which puts the switch back if the save failed.
						displayCommands();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Transport errors are logged through toolbox.error, then a toast is shown
						// and the toggle is rebuilt to its stored state.
						toolbox.error(activity, error.getMessage(), error);
						displayToast("保存数据出错", Toast.LENGTH_SHORT);
						displayCommands();
					}
				}, token, favoriteIndexes, REQUEST_TAG);
	}

	/**
	 * Always finishes with RESULT_OK and the "updated" extra, so the caller can decide whether to
	 * refresh its own data.
	 */
	private void closeSelf() {
		Intent intent = new Intent();
		intent.putExtra("updated", updated);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
