/*
 * Shows the signed-in user's score records in a list that loads more when scrolled to the bottom.
 * onCreate sets up the request queue, the top bar and the list, then init starts the first load.
 * Every load re-requests all records from the first one up to the end of the current page, so each
 * response replaces the whole list instead of being appended. displayScores turns the parsed
 * response into rows and decides from the row count whether more records remain. Requests are
 * stopped on pause, restarted on resume, and tagged requests are cancelled on destroy.
 */
package com.talrerio.health.patient;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.trinea.android.common.view.DropDownListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MyScoreActivity extends LocalTopBarActivity {
	private static final String REQUEST_TAG = MyScoreActivity.class.getName();
	/**
	 * Page size; the request limit is the page counter times this, so page 3 asks for 30 records.
	 */
	private static final int RECORDS_LIMIT_PER_PAGE = 10;
	
	private VolleyTool volleyTool = null;
	private DropDownListView scoresList;
	private ScoresListAdapter adapter;
	/**
	 * Last parsed server response; loadScores writes it and displayScores reads it.
	 */
	private JSONObject scores;
	/**
	 * Number of pages requested so far, starting at 1; it is only ever increased.
	 */
	private int scoresPageCount = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_score);
		
		volleyTool = new VolleyTool(this);
		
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
		
		// Cancelling by tag stops Volley from delivering pending responses to listeners that would
		// touch this activity's views after it is gone.
		volleyTool.cancelAll(REQUEST_TAG);
		volleyTool.stop();
	}
	
	private void initTopBar() {
		if (isTopBarAwared()) {
			TextView title = getTitleText();
			title.setText(R.string.setting_func_my_score);
			title.setVisibility(View.VISIBLE);
			
			ImageButton leftBtn = getLeftBtn();
			leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			leftBtn.setVisibility(View.VISIBLE);
			leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	private void init() {
		scoresList = (DropDownListView) findViewById(R.id.scores_list);
		scoresList.setAutoLoadOnBottom(true);
		scoresList.setOnBottomStyle(true);
		scoresList.setOnBottomListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The counter grows before the request, so the next query covers one more page; it
				// is not rolled back if the request fails.
				scoresPageCount++;
				loadScores(false);
			}
		});
		loadScores(true);
	}

	/**
	 * With reload true a new adapter is built and attached; with false the adapter created by an
	 * earlier reload is updated in place.
	 */
	private void loadScores(final boolean reload) {
		String appServiceUrl = toolbox.getAppServiceUrl(this);
		String token = toolbox.getSharedPreference(this, "token");
		
		// Always queries from the first record up to the end of the current page
		HttpRPC.requestScoresQuery(
				volleyTool, 
				appServiceUrl, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (!toolbox.isEmptyString(response)) {
							try {
								// If parsing fails, the list only leaves its loading state and
								// nothing is redisplayed.
								scores = toolbox.buildJSONObject(response);
							} catch (JSONException e) {
								// Every exit path calls onBottomComplete so the list leaves its
								// loading state.
								scoresList.onBottomComplete();
								return;
							}
							
							displayScores(reload);
						} else {
							scoresList.onBottomComplete();
						}
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (toolbox.isDebugMode(MyScoreActivity.this)) {
							toolbox.debug(MyScoreActivity.this, "", error);
						} else {
							toolbox.debug(MyScoreActivity.this, error.getMessage());
						}
						scoresList.onBottomComplete();
					}
				}, 
				token, 
				0, 
				scoresPageCount * RECORDS_LIMIT_PER_PAGE, 
				REQUEST_TAG);
	}
	
	/**
	 * Missing "scoreName", "score" or "time" fields become an empty string, 0 and 0; a missing
	 * "data" array gives an empty list.
	 */
	private void displayScores(boolean reload) {
		List<ScoreItem> items = new ArrayList<ScoreItem>();
		if (scores != null) {
			JSONArray array = scores.optJSONArray("data");
			if (array != null) {
				for (int i = 0, count = array.length(); i < count; i++) {
					JSONObject jo = array.optJSONObject(i);
					
					ScoreItem item = new ScoreItem();
					item.setReason(jo.optString("scoreName", ""));
					item.setScore(jo.optInt("score", 0));
					item.setTime(jo.optLong("time", 0));
					items.add(item);
				}
			}
		}
		if (reload) {
			adapter = new ScoresListAdapter(this);
			adapter.setScoreItems(items);
			scoresList.setAdapter(adapter);
		} else {
			// An unchanged row count is taken to mean no further records exist: with 10 rows
			// shown, page 2 asks for 20 and gets 14, so the rows are replaced; page 3 asks for 30
			// and still gets 14, so the bottom loader is switched off.
			if (adapter.getCount() != items.size()) {
				adapter.setScoreItems(items);
				adapter.notifyDataSetChanged();
			} else {
				scoresList.setOnBottomStyle(false);
			}
		}
		scoresList.onBottomComplete();
	}
	
	/**
	 * Plain holder for one parsed record: time in milliseconds, points and source name.
	 */
	private class ScoreItem {
		private long time;
		private int score;
		private String reason;
		
		public final long getTime() {
			return time;
		}
		public final int getScore() {
			return score;
		}
		public final String getReason() {
			return reason;
		}
		public final void setTime(long time) {
			this.time = time;
		}
		public final void setScore(int score) {
			this.score = score;
		}
		public final void setReason(String reason) {
			this.reason = reason;
		}
	}

	/**
	 * Keeps its own list of rows, filled through setScoreItems, and binds each one to a row
	 * layout.
	 */
	private class ScoresListAdapter extends BaseAdapter {
		private int resource;
		private LayoutInflater inflater;
		private List<ScoreItem> scoreItems;
		/**
		 * One shared formatter for all rows, using the device's default locale and time zone.
		 */
		private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		
		public ScoresListAdapter(Context context) {
			scoreItems = new ArrayList<ScoreItem>();
			resource = R.layout.row_score_item;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Copies the given items into the adapter's own list; null just empties it.
		 */
		public void setScoreItems(List<ScoreItem> scoreItems) {
			this.scoreItems.clear();
			if (scoreItems != null) {
				this.scoreItems.addAll(scoreItems);
			}
		}
		
		@Override
		public int getCount() {
			return scoreItems.size();
		}
		@Override
		public Object getItem(int position) {
			return scoreItems.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Rows carry no stable id, so the position is used.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			ScoreItem item = scoreItems.get(position);
			
			// New rows are inflated once and keep their text views in a tag; recycled rows reuse
			// them instead of calling findViewById again.
			if (convertView == null) {
				convertView = inflater.inflate(resource, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.scoreText = (TextView) convertView.findViewById(R.id.score);
				viewHolder.reasonText = (TextView) convertView.findViewById(R.id.reason);
				viewHolder.timeText = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// The record time is epoch milliseconds, turned into a Date for the "yyyy-MM-dd HH:mm"
			// format.
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			calendar.setTimeInMillis(item.getTime());

			viewHolder.scoreText.setText("积分：" + item.getScore());
			viewHolder.reasonText.setText("来源：" + item.getReason());
			viewHolder.timeText.setText("时间：" + dateFormat.format(calendar.getTime()));
			
			return convertView;
		}
		
		private class ViewHolder {
			private TextView scoreText, reasonText, timeText;
		}
	}
}
