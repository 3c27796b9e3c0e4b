/*
 * Shows a patient's stored readings for one examination target as a list of rows, each with up to
 * three text lines, a time and a rating of good, ordinary or abnormal. Records come either from a
 * JSON array string in the launching intent or, when the allDetails extra is set, page by page
 * from the server. organize sorts each batch newest first, and buildDataItems turns the batch into
 * DataItem rows, grouping three records per row for BMI and blood pressure. display then rebuilds
 * the adapter over the accumulated dataItems list. A long press asks for confirmation and sends a
 * removal request, and closing returns RESULT_OK with an updated flag.
 */
package com.talrerio.health.patient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.common.view.DropDownListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.constant.CommonValues;
import com.talrerio.health.patient.constant.CommonValues.ExaminationTarget;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthIndexDataListActivity extends LocalTopBarActivity {
	
	/**
	 * Tag passed to each HttpRPC request from this screen; onDestroy cancels by the same tag.
	 */
	private static final String REQUEST_TAG = HealthIndexDataListActivity.class.getName();
	/**
	 * Page size for server queries; display multiplies it by the page number to decide whether
	 * more pages remain.
	 */
	private static final int PAGE_QUERY_LIMIT = 10;

	private VolleyTool volleyTool = null;
	private AlertDialog confirmDialog = null;
	private DropDownListView dataList;
	/**
	 * Rows in display order. In paged mode each new page is appended, so each page is sorted
	 * newest first on its own.
	 */
	private List<DataItem> dataItems = new ArrayList<DataItem>();
	private boolean allDetails = false;
	/**
	 * Last page successfully loaded; it starts at 1 because initDataItems requests page 1 first.
	 */
	private int currentPageOfAllDetails = 1;
	/**
	 * Total record count from the last page response. It stays 0 outside paged mode, which keeps
	 * the bottom loader off.
	 */
	private int totalCountOfAllDetails = 0;
	/**
	 * Set while a page request is in flight, so repeated bottom triggers don't send duplicate
	 * queries.
	 */
	private boolean pagedQuerying = false;
	/**
	 * Allows only one removal request at a time; either callback clears it.
	 */
	private boolean itemRemoving = false;
	private boolean updated = false;
	private ExaminationTarget currentExamTarget;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_index_data_list);
        // volleyTool must exist before initDataItems runs, because that method may start a page
        // query immediately.
        volleyTool = new VolleyTool(this);
        initTopBar();
        init();
        initDataItems();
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
		// Cancelling by REQUEST_TAG before stopping targets the requests this screen issued, since
		// they carry that tag.
		volleyTool.cancelAll(REQUEST_TAG);
		volleyTool.stop();
	}
	
	@Override
	public void onBackPressed() {
		// Back goes through closeSelf, so the updated flag is returned just as it is for the
		// top-bar arrow.
		closeSelf();
	}
	
	private void initTopBar() {
		if (isTopBarAwared()) {
			TextView title = getTitleText();
			title.setText("详细数据");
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
	
	private void init() {
		dataList = (DropDownListView)findViewById(R.id.data_list);
		dataList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter position indexes dataItems directly. Returning false reports the
				// long press as not consumed.
				confirmRemoveDataItem(position);
				return false;
			}
		});
	}
	
	private void initDataItems() {
		// The extra holds an ExaminationTarget constant name, and valueOf throws
		// IllegalArgumentException for any other non-empty string. An empty or missing extra
		// leaves currentExamTarget null, and buildDataItems then builds no rows.
		String target = getIntent().getStringExtra("currentTargetExam");
		if (!toolbox.isEmptyString(target)) {
			currentExamTarget = ExaminationTarget.valueOf(target);
		}
		allDetails = getIntent().getBooleanExtra("allDetails", false);
		if (allDetails) {
			pagedQueryAll(currentPageOfAllDetails);
		} else {
			dataItems.clear();
			String dataArrayString = getIntent().getStringExtra("data");
			JSONArray currentDataArray;
			if (!toolbox.isEmptyString(dataArrayString)) {
				// Malformed JSON is swallowed and leaves the list empty; display still runs, so
				// the list gets an adapter.
				try {
					currentDataArray = toolbox.buildJSONArray(dataArrayString);
					dataItems.addAll(organize(currentDataArray, currentExamTarget));
				} catch (JSONException e) {}
			}
			display();
		}
	}
	
	private void pagedQueryAll(final int page) {
		// Calls made while a query is in flight are dropped, not queued.
		if (!pagedQuerying) {
			pagedQuerying = true;
			String appServiceUrl = toolbox.getAppServiceUrl(this);
			String token = toolbox.getSharedPreference(this, "token");
			HttpRPC.requestExaminationRecordPagedQuery(volleyTool, appServiceUrl,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							pagedQuerying = false;
							try {
								JSONObject json = toolbox.buildJSONObject(response);
								// Only status 1 counts as success. The page's rows are appended,
								// and the page counter moves to the page that was requested.
								if (1 == json.optInt("status", 0)) {
									JSONArray currentDataArray = json.optJSONArray("data");
									dataItems.addAll(organize(currentDataArray, currentExamTarget));
									totalCountOfAllDetails = json.optInt("total", 0);
									currentPageOfAllDetails = page;
									display();
								}
							} catch (JSONException e) {
								// A response that is not valid JSON ends the bottom-loading state
								// and shows a failure toast.
								dataList.onBottomComplete();
								displayToast("操作失败", Toast.LENGTH_SHORT);
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							pagedQuerying = false;
							toolbox.debug(HealthIndexDataListActivity.this, "", error);
							dataList.onBottomComplete();
							displayToast("操作失败", Toast.LENGTH_SHORT);
						}
					},
					token,
					currentExamTarget,
					page,
					PAGE_QUERY_LIMIT,
					REQUEST_TAG);
		}
	}
	
	private List<DataItem> organize(JSONArray currentDataArray, CommonValues.ExaminationTarget targetIndex) {
		List<JSONObject> ready2Display = new LinkedList<JSONObject>();
		// A null array gives an empty list, which buildDataItems turns into no rows.
		if (currentDataArray != null) {
			int length = currentDataArray.length();
			for (int i = 0; i < length; i++) {
				ready2Display.add(currentDataArray.optJSONObject(i));
			}
			// 按时间倒序排列，最新的在前
			Collections.sort(ready2Display, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject jo0, JSONObject jo1) {
					long time0 = jo0.optLong("time", 0);
					long time1 = jo1.optLong("time", 0);
					// The sign of the difference is mapped to 1, -1 or 0. For times 100 and 200
					// the offset is 100, so the record at 200 sorts first. A missing time counts
					// as 0 and sorts last.
					long offset = time1 - time0;
					return offset > 0 ? 1 : (offset < 0 ? -1 : 0);
				}
			});
		}
		return buildDataItems(ready2Display, targetIndex);
	}
	
	private void display() {
		// A new adapter is built on each call and copies dataItems, so later changes to the list
		// appear only after display runs again.
		DataListAdapter adapter = new DataListAdapter(this);
		adapter.setDataItems(dataItems);
		dataList.setAdapter(adapter);
		// More pages remain while pages loaded times page size is below the server total. Page 2
		// with a total of 25 gives 20 < 25, so bottom loading stays on. With a total of 0 the test
		// is always false.
		if (currentPageOfAllDetails * PAGE_QUERY_LIMIT < totalCountOfAllDetails) {
			dataList.setAutoLoadOnBottom(true);
			dataList.setOnBottomStyle(true);
			dataList.setOnBottomListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The next page is requested. Page 1 is loaded first, and the page number only
					// advances once the requested page arrives.
					pagedQueryAll(currentPageOfAllDetails + 1);
				}
			});
		} else {
			dataList.setAutoLoadOnBottom(false);
			dataList.setOnBottomStyle(false);
		}
		dataList.onBottomComplete();
	}
	
	private List<DataItem> buildDataItems(List<JSONObject> ready2Display, CommonValues.ExaminationTarget targetIndex) {
		// The local list shadows the field. The branch is chosen by the currentExamTarget field,
		// not by the targetIndex argument.
		List<DataItem> dataItems = new ArrayList<DataItem>();
		if (ready2Display != null) {
			if (currentExamTarget == ExaminationTarget.BMI) {
				// Each BMI reading spans three records, so every three consecutive sorted records
				// form one row. Records left over after the last full group are ignored; for
				// example, seven records give two candidate rows.
				int length = ready2Display.size() / 3;
				for (int i = 0; i < length; i++) {
					DataItem dataItem = new DataItem();
					Map<String, Double> temp = new HashMap<String, Double>();
					for (int k = 0; k < 3; k++) {
						JSONObject jo = ready2Display.get(i * 3 + k);
						temp.put(jo.optString("itemCode", ""), jo.optDouble("data", 0d));
						// Each record in the group overwrites time and id, so the row keeps the
						// third record's values.
						dataItem.setTime(jo.optLong("time", 0));
						dataItem.setId(String.valueOf(jo.optInt("runningNumber", 0)));
					}
					// A group that lacks any of the three codes produces no row.
					if (temp.containsKey("BMI") && temp.containsKey("TZ") && temp.containsKey("SG")) {
						List<String> texts = new ArrayList<String>();
						double bmiValue = temp.get("BMI");
						texts.add("BMI: " + bmiValue);
						texts.add("体重: " + temp.get("TZ") + "kg");
						texts.add("身高: " + temp.get("SG").intValue() + "cm");
						dataItem.setTexts(texts);
						// The rating uses BMI alone: 22 is Good, 26.1 or 17 is Ordinary, and 14 or
						// 30 is SomethingWrong.
						if (bmiValue >= 18.5 && bmiValue < 24) {
							dataItem.setStatus(Status.Good);
						} else if ((bmiValue >= 24 && bmiValue < 28) || (bmiValue >= 15.5 && bmiValue < 18.5)) {
							dataItem.setStatus(Status.Ordinary);
						} else {
							dataItem.setStatus(Status.SomethingWrong);
						}
						dataItems.add(dataItem);
					}
				}
			} else if (currentExamTarget == ExaminationTarget.BO) {
				int length = ready2Display.size();
				for (int i = 0; i < length; i++) {
					DataItem dataItem = new DataItem();
					JSONObject jo = ready2Display.get(i);
					double boValue = jo.optDouble("data", 0d);
					dataItem.setTime(jo.optLong("time", 0));
					dataItem.setId(String.valueOf(jo.optInt("runningNumber", 0)));
					List<String> texts = new ArrayList<String>();
					texts.add("血氧: " + boValue + "%");
					dataItem.setTexts(texts);
					// Example: 95 is Good, 91 is Ordinary, and 88 is SomethingWrong.
					if (boValue >= 93) {
						dataItem.setStatus(Status.Good);
					} else if (boValue >= 90 && boValue < 93) {
						dataItem.setStatus(Status.Ordinary);
					} else {
						dataItem.setStatus(Status.SomethingWrong);
					}
					dataItems.add(dataItem);
				}
			} else if (currentExamTarget == ExaminationTarget.BP) {
				// Blood pressure also groups three consecutive records per row, keyed by itemCode,
				// with the same rules for leftovers and missing codes as BMI.
				int length = ready2Display.size() / 3;
				for (int i = 0; i < length; i++) {
					DataItem dataItem = new DataItem();
					Map<String, Double> temp = new HashMap<String, Double>();
					for (int k = 0; k < 3; k++) {
						JSONObject jo = ready2Display.get(i * 3 + k);
						temp.put(jo.optString("itemCode", ""), jo.optDouble("data", 0d));
						dataItem.setTime(jo.optLong("time", 0));
						dataItem.setId(String.valueOf(jo.optInt("runningNumber", 0)));
					}
					if (temp.containsKey("SSY") && temp.containsKey("SZY") && temp.containsKey("MB")) {
						List<String> texts = new ArrayList<String>();
						// intValue truncates, so 129.9 becomes 129 and rates Good. Only the
						// high-pressure value decides the rating: 135 or 80 is Ordinary, while 139
						// and 150 are SomethingWrong.
						int highValue = temp.get("SSY").intValue();
						int lowValue = temp.get("SZY").intValue();
						texts.add("高压: " + highValue + "mmHg");
						texts.add("低压: " + lowValue + "mmHg");
						texts.add("脉搏: " + temp.get("MB").intValue() + "次/分钟");
						dataItem.setTexts(texts);
						if (highValue >= 90 && highValue < 130) {
							dataItem.setStatus(Status.Good);
						} else if ((highValue >= 130 && highValue < 139) || (highValue >= 70 && highValue < 90)) {
							dataItem.setStatus(Status.Ordinary);
						} else {
							dataItem.setStatus(Status.SomethingWrong);
						}
						dataItems.add(dataItem);
					}
				}
			} else if (currentExamTarget == ExaminationTarget.BS) {
				// Each blood-sugar record becomes its own row. The last character of itemCode must
				// be a digit from 1 to 6 and picks the meal label; for example, a code ending in 3
				// gives index 2, before lunch. Any other ending makes parseInt or the array lookup
				// throw.
				String[] types = new String[]{"早餐前", "早餐后", "午餐前", "午餐后", "晚餐前", "晚餐后", };
				int length = ready2Display.size();
				for (int i = 0; i < length; i++) {
					DataItem dataItem = new DataItem();
					JSONObject jo = ready2Display.get(i);
					dataItem.setTime(jo.optLong("time", 0));
					dataItem.setId(String.valueOf(jo.optInt("runningNumber", 0)));
					String itemCode = jo.optString("itemCode", "");
					int index = Integer.parseInt(itemCode.substring(itemCode.length() - 1)) - 1;
					double bsValue = jo.optDouble("data", 0d);
					List<String> texts = new ArrayList<String>();
					texts.add("血糖（" + types[index] + "）: " + bsValue + "mmol/L");
					dataItem.setTexts(texts);
					// Example: 5.0 is Good, 6.5 or 3.0 is Ordinary, and 7.0 or 2.5 is
					// SomethingWrong.
					if (bsValue >= 3.9 && bsValue < 6.1) {
						dataItem.setStatus(Status.Good);
					} else if ((bsValue >= 6.1 && bsValue < 7)
							|| (bsValue >= 2.8 && bsValue < 3.9)) {
						dataItem.setStatus(Status.Ordinary);
					} else {
						dataItem.setStatus(Status.SomethingWrong);
					}
					dataItems.add(dataItem);
				}
			} else if (currentExamTarget == ExaminationTarget.HR) {
				int length = ready2Display.size();
				for (int i = 0; i < length; i++) {
					DataItem dataItem = new DataItem();
					JSONObject jo = ready2Display.get(i);
					dataItem.setTime(jo.optLong("time", 0));
					dataItem.setId(String.valueOf(jo.optInt("runningNumber", 0)));
					List<String> texts = new ArrayList<String>();
					// optInt truncates a fractional reading, so 99.8 becomes 99 and rates Good.
					// 110 or 55 is Ordinary, and 120 or 45 is SomethingWrong.
					int hrValue = jo.optInt("data", 0);
					texts.add("心率: " + hrValue + "次/分钟");
					dataItem.setTexts(texts);
					if (hrValue >= 60 && hrValue < 100) {
						dataItem.setStatus(Status.Good);
					} else if ((hrValue >= 100 && hrValue < 120)
							|| (hrValue >= 50 && hrValue < 60)) {
						dataItem.setStatus(Status.Ordinary);
					} else {
						dataItem.setStatus(Status.SomethingWrong);
					}
					dataItems.add(dataItem);
				}
			}
		}
		return dataItems;
	}
	
	private void confirmRemoveDataItem(final int position) {
		// A confirmation that is still showing is dismissed first, so only one dialog is open at a
		// time.
		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
		}
		confirmDialog = new AlertDialog.Builder(this).create();
		Window window = confirmDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		// The window attributes are changed after show. The width is 85% of the display, for
		// example 918 px on a 1080 px screen.
		confirmDialog.show();
		WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int)(toolbox.getDisplayWidth(this) * 0.85);
		window.setAttributes(lp);
        View view = toolbox.buildAlertDialog(this, confirmDialog, R.layout.dialog_confirm, null);
        TextView message = (TextView)view.findViewById(R.id.message);
        message.setText("确定删除记录？");
        ImageButton confirmBtn = (ImageButton)view.findViewById(R.id.confirm_btn);
        ImageButton cancelBtn = (ImageButton)view.findViewById(R.id.cancel_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
				// Clearing the field lets the next long press build a fresh dialog.
				confirmDialog = null;
				removeDataItemNow(position);
			}
		});
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
				confirmDialog = null;
			}
		});
	}
	
	private void removeDataItemNow(final int position) {
		int size = dataItems.size();
		// Out-of-range positions, and calls made while a removal is in flight, do nothing.
		if (size > position && position >= 0) {
			if (!itemRemoving) {
				// The row's id, taken from the record's runningNumber, is sent with the removal
				// request.
				final DataItem di = dataItems.get(position);
				itemRemoving = true;
				String appServiceUrl = toolbox.getAppServiceUrl(this);
				String token = toolbox.getSharedPreference(this, "token");
				HttpRPC.requestRemoveExaminationRecord(volleyTool, appServiceUrl,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								itemRemoving = false;
								boolean success = false;
								String error = null;
								if (!toolbox.isEmptyString(response)) {
									try {
										JSONObject json = toolbox.buildJSONObject(response);
										// Status 1 means success. Otherwise the server's error
										// text, if any, becomes the toast; if there is none, a
										// generic failure message is shown.
										if (1 == json.optInt("status", 0)) {
											success = true;
										} else {
											error = json.optString("error", "");
										}
									} catch (JSONException e) {}
								}
								if (success) {
									updated = true;
									// On success the row is dropped locally at the same index and
									// the adapter is rebuilt, without reloading from the server.
									dataItems.remove(position);
									display();
								} else if (!toolbox.isEmptyString(error)) {
									displayToast(error, Toast.LENGTH_SHORT);
								} else {
									displayToast("操作失败", Toast.LENGTH_SHORT);
								}
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								itemRemoving = false;
								toolbox.debug(HealthIndexDataListActivity.this, "", error);
							}
						},
						token,
						di.getId(),
						currentExamTarget,
						REQUEST_TAG);
				updated = true;
			}
		}
	}
	
	private void closeSelf() {
		Intent data = new Intent();
		// The caller reads this extra from the result. It is true once any removal request has
		// been sent.
		data.putExtra("updated", updated);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
	
	/**
	 * One list row holds up to three display lines, a time in epoch milliseconds, a rating, and
	 * the record id used for removal.
	 */
	private class DataItem {
		private String id;
		private long time;
		private List<String> texts;
		private Status status;
		public final List<String> getTexts() {
			return texts;
		}
		public final long getTime() {
			return time;
		}
		public final void setTexts(List<String> texts) {
			this.texts = texts;
		}
		public final void setTime(long time) {
			this.time = time;
		}
		public final Status getStatus() {
			return status;
		}
		public final void setStatus(Status status) {
			this.status = status;
		}
		public final String getId() {
			return id;
		}
		public final void setId(String id) {
			this.id = id;
		}
	}
	
	/**
	 * Rating computed in buildDataItems; the adapter shows it as a pin colour and a label.
	 */
	private enum Status {
		Good, Ordinary, SomethingWrong,
	}
	
	/**
	 * Caches a row's views in its tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		private ImageView pinImage;
		private TextView text0;
		private TextView text1;
		private TextView text2;
		private TextView timeText;
		private TextView statusText;
	}
	
	private class DataListAdapter extends BaseAdapter {

		private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		
		private int resource = R.layout.row_data_item;
		private LayoutInflater inflater;
		private List<DataItem> dataItems = new ArrayList<DataItem>();
		private Resources resources;
		
		public DataListAdapter(Context context) {
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			resources = context.getResources();
		}

		/**
		 * Clears, then copies, so a null argument leaves the adapter empty.
		 */
		public void setDataItems(List<DataItem> dataItems) {
			this.dataItems.clear();
			if (dataItems != null) {
				this.dataItems.addAll(dataItems);
			}
		}
		
		@Override
		public int getCount() {
			return dataItems.size();
		}

		@Override
		public Object getItem(int position) {
			return dataItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so rows have no stable ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DataItem item = dataItems.get(position);
			ViewHolder viewHolder;
			// Views are inflated and cached only for a new row; a recycled row reuses the holder
			// stored in its tag.
			if (convertView == null) {
				convertView = inflater.inflate(resource, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.pinImage = (ImageView)convertView.findViewById(R.id.pin);
				viewHolder.text0 = (TextView)convertView.findViewById(R.id.text0);
				viewHolder.text1 = (TextView)convertView.findViewById(R.id.text1);
				viewHolder.text2 = (TextView)convertView.findViewById(R.id.text2);
				viewHolder.timeText = (TextView)convertView.findViewById(R.id.time);
				viewHolder.statusText = (TextView)convertView.findViewById(R.id.status);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			Date date = null;
			// The stored milliseconds are formatted in the default time zone as yyyy-MM-dd HH:mm.
			// A missing time, read as 0, shows the epoch.
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			calendar.setTimeInMillis(item.getTime());
			date = calendar.getTime();
			List<String> texts = item.getTexts(); 
			int textsCount = 0;
			if (texts != null) {
				textsCount = texts.size();
			}
			// Unused lines are set to empty so a recycled row keeps none of its previous text; BO,
			// BS and HR rows fill only text0.
			viewHolder.text0.setText(textsCount > 0 ? texts.get(0) : "");
			viewHolder.text1.setText(textsCount > 1 ? texts.get(1) : "");
			viewHolder.text2.setText(textsCount > 2 ? texts.get(2) : "");
			viewHolder.timeText.setText("时间：" + dateFormat.format(date));
			if (Status.Good == item.getStatus()) {
				viewHolder.pinImage.setBackgroundResource(R.drawable.ic_pin_green);
				viewHolder.statusText.setTextColor(resources.getColor(R.color.light_green));
				viewHolder.statusText.setText("正常");
			} else if (Status.Ordinary == item.getStatus()) {
				viewHolder.pinImage.setBackgroundResource(R.drawable.ic_pin_yellow);
				viewHolder.statusText.setTextColor(resources.getColor(R.color.light_yellow));
				viewHolder.statusText.setText("一般");
			} else if (Status.SomethingWrong == item.getStatus()) {
				viewHolder.pinImage.setBackgroundResource(R.drawable.ic_pin_red);
				viewHolder.statusText.setTextColor(resources.getColor(R.color.light_red));
				viewHolder.statusText.setText("异常");
			}
			return convertView;
		}
		
	}
	
}
