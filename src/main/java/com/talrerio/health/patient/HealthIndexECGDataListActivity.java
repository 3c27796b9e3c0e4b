/*
 * Shows a paged list of ECG records fetched from the app service, newest first, and opens an
 * analysis screen for a tapped record. displayDataList asks for page currentPage of
 * PAGE_QUERY_LIMIT records. Its success callback appends the returned records to items and stores
 * the server total, then display sorts every loaded record and rebuilds the whole adapter. While
 * fewer records are loaded than the total, a bottom-of-list click advances currentPage and repeats
 * the request. Leaving by the back key or the top-bar button returns RESULT_OK with the updated
 * flag.
 */
package com.talrerio.health.patient;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.common.view.DropDownListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.adapter.SimpleCommandListAdapter;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthIndexECGDataListActivity extends LocalTopBarActivity {

	/**
	 * Tag attached to every list query so onDestroy can cancel the ones still pending.
	 */
	private final static String REQUEST_TAG = HealthIndexECGDataListActivity.class.getName();
	
	private final static int PAGE_QUERY_LIMIT = 10;
	
	private VolleyTool volleyTool = null;
	
	private DropDownListView dataList = null;
	
	private AlertDialog confirmDialog = null;
	
	/**
	 * Page index sent with each query; it starts at 0, rises before each bottom load and falls
	 * back by one when that load fails.
	 */
	private int currentPage;
	
	/**
	 * Record count reported by the server; display compares the number of loaded records against
	 * it to decide whether more pages remain.
	 */
	private int totalCount = 0;
	
	/**
	 * Every record loaded so far across pages; display sorts it in place so its order matches the
	 * rows, which lets click positions index it directly.
	 */
	private List<JSONObject> items = null;
	
	private boolean updated = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_index_data_list);
		items = new LinkedList<JSONObject>();
		volleyTool = new VolleyTool(this);
		initTopBar();
		init();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stopped here and started again in onResume, so request handling follows the time the
		// screen is in the foreground.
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
		// Cancels requests still carrying REQUEST_TAG before stopping the tool for good.
		volleyTool.cancelAll(REQUEST_TAG);
		volleyTool.stop();
	}

	@Override
	public void onBackPressed() {
		// Routes the back key through closeSelf so the caller gets the same result as from the
		// top-bar button.
		closeSelf();
	}
	
	private void initTopBar() {
		if (isTopBarAwared()) {
			TextView title = this.getTitleText();
			title.setText("心电图");
			title.setVisibility(View.VISIBLE);
			ImageButton backBtn = this.getLeftBtn();
			backBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			backBtn.setVisibility(View.VISIBLE);
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeSelf();
				}
			});
		}
	}
	
	private void init() {
		dataList = (DropDownListView) this.findViewById(R.id.data_list);
		dataList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press only shows a notice; no record is removed.
				confirmRemoveDataItem(position);
				return false;
			}
		});
		dataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				displayDataItemAnalysis(position);
			}
		});
		displayDataList();
	}
	
	private void displayDataList() {
		final String baseUrl = toolbox.getAppServiceUrl(this);
		final String token = toolbox.getSharedPreference(this, "token");
		final HealthIndexECGDataListActivity activity = this;
		HttpRPC.requestEDDataListQuery(volleyTool, baseUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// An empty response skips parsing, but display still runs, so the rows and bottom
				// state are refreshed from what is already loaded.
				if (!toolbox.isEmptyString(response)) {
					try {
						JSONObject json = toolbox.buildJSONObject(response);							
						//总记录数
						HealthIndexECGDataListActivity.this.totalCount = json.optInt("total", 0);
						//正在显示的记录项
						JSONArray data = json.optJSONArray("data");
						// Records are appended rather than replaced, so each new page adds to the
						// earlier ones.
						if (data != null) {
							for (int i = 0; i < data.length(); i++) {
								HealthIndexECGDataListActivity.this.items.add(data.optJSONObject(i));
							}
						}
					} catch (JSONException e) {}
				}
				display();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				toolbox.error(activity, error.getMessage(), error);
				displayToast("查询详细数据出错", Toast.LENGTH_SHORT);
				// Undoes the increment made for the failed page so the next bottom click asks for
				// the same page again; the guard keeps the index from going below 0.
				if (currentPage > 0) {
					currentPage--;
				}
				// Ends the list's loading state; display is not called, so the existing rows stay
				// as they were.
				dataList.onBottomComplete();
			}
		}, token, currentPage, PAGE_QUERY_LIMIT, REQUEST_TAG);
	}
	
	private void display() {
		Collections.sort(items, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject lhs, JSONObject rhs) {
				long lt = lhs.optLong("checkDate", 0);
				long rt = rhs.optLong("checkDate", 0);
				// Arguments are reversed to sort by descending checkDate, newest first; a record
				// without checkDate counts as 0 and sorts last.
				return Long.compare(rt, lt);
			}
		});
		List<SimpleCommandListAdapter.SimpleCommandItem> commandItems = new ArrayList<SimpleCommandListAdapter.SimpleCommandItem>();
		StringBuilder s = new StringBuilder("");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		for (JSONObject item : items) {
			double fc = item.optDouble("fc", 0);
			int fcCount = item.optInt("fcCount", 0);
			double fz = item.optDouble("fz", 0);
			int fzCount = item.optInt("fzCount", 0);
			double sz = item.optDouble("sz", 0);
			int szCount = item.optInt("szCount", 0);
			long time = item.optLong("checkDate", 0);
			// One builder is reused for all records and cleared before each one.
			s.setLength(0);
			s.append("房颤:").append(fcCount).append("（").append(fc).append("%）");
			s.append("\r\n");
			s.append("房早:").append(fzCount).append("（").append(fz).append("%）");
			s.append("\r\n");
			s.append("室早:").append(szCount).append("（").append(sz).append("%）");
			s.append("\r\n");
			// checkDate is read as epoch milliseconds and formatted in the device's default time
			// zone.
			calendar.setTimeInMillis(time);
			s.append(dateFormat.format(calendar.getTime()));
			SimpleCommandListAdapter.SimpleCommandItem commandItem = new SimpleCommandListAdapter.SimpleCommandItem();
			commandItem.setCommandName(s.toString());
			commandItems.add(commandItem);
		}
		// A fresh adapter over all loaded records is built on every call, so rows for earlier
		// pages are regenerated too.
		SimpleCommandListAdapter adapter = new SimpleCommandListAdapter(this);
		adapter.setCommandItemes(commandItems);
		dataList.setAdapter(adapter);
		//是否还有更多
		if (items.size() < totalCount) {
			// Example: with a total of 25 and 10 records per page, 10 and then 20 loaded are below
			// 25, so bottom loading stays on; after the third page 25 is not below 25 and it is
			// switched off.
			dataList.setAutoLoadOnBottom(true);
			dataList.setOnBottomStyle(true);
			dataList.setOnBottomListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentPage++;
					displayDataList();
				}
			});
		} else {
			dataList.setAutoLoadOnBottom(false);
			dataList.setOnBottomStyle(false);
		}
		// Clears the bottom loading indicator whether or not more pages remain.
		dataList.onBottomComplete();
	}
	
	private void confirmRemoveDataItem(int position) {
		displayToast("暂不支持删除", Toast.LENGTH_SHORT);
	}
	
	private void displayDataItemAnalysis(int position) {
		// position indexes items directly, which holds because display sorted items into row
		// order.
		JSONObject item = items.get(position);
		Bundle bundle = new Bundle();
		// The id is passed on as a string; a missing id becomes "0".
		bundle.putString("id", String.valueOf(item.optInt("id", 0)));
		bundle.putLong("time", item.optLong("checkDate", 0));
		toolbox.startActivity(this, ECGDataAnalysisActivity.class, bundle);
	}
	
	private void closeSelf() {
		Intent data = new Intent();
		// Passed back with RESULT_OK on every exit through closeSelf.
		data.putExtra("updated", updated);
		setResult(RESULT_OK, data);
		finish();
	}
}
