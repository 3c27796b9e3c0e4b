/*
 * Shows the signed-in user's timed reminders for the category passed in the launching intent. It
 * draws first from a locally cached JSON array, then refreshes that cache from the app service.
 * displayAttentions reads the cache, filters it by category into allAttentions and feeds the
 * adapter. When forced, it also sends a query whose success writes the cache and redraws without
 * another request. Rows let the user flip a reminder's switch, which changes the object at once
 * and reverts it if the server rejects the change. Add and edit open an editor for result, and an
 * "updated" flag in the reply forces a reload.
 */
package com.talrerio.health.patient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.obj.TimerAttention;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimerAttentionActivity extends LocalTopBarActivity {

	/**
	 * Created in onCreate, started in onResume, stopped in onPause and again in onDestroy after
	 * pending requests are cancelled.
	 */
	private VolleyTool	volleyTool		= null;

	/**
	 * Request codes given to startActivityForResult; onActivityResult matches on them to tell an
	 * add from an edit.
	 */
	private static final int ACTION_ADD_TIMER_ATTENTION = 0;
	private static final int ACTION_EDIT_TIMER_ATTENTION = 1;

	/**
	 * Every request from this screen carries this tag, including the adapter's switch requests, so
	 * the single cancelAll in onDestroy drops them all.
	 */
	private static final String	REQUEST_TAG		= TimerAttentionActivity.class.getName();

	private RelativeLayout withoutRecordsLayout;
	private ListView recordsList;

	private TimerAttentionAdapter adapter;

	/**
	 * Read from the "category" intent extra; it filters the list and is handed to the editor when
	 * adding.
	 */
	private String	category;

	/**
	 * Holds the filtered reminders in list order, so a row position here is the same as in the
	 * adapter, which editTimerAttention relies on.
	 */
	private List<TimerAttention> allAttentions = new ArrayList<TimerAttention>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_timer_attention);

		this.volleyTool = new VolleyTool(this);

		// The category must be set before init runs, because init calls displayAttentions, which
		// filters by it.
		Intent intent = getIntent();
		this.category = intent.getStringExtra("category");

		this.initTopBar();
		this.init();
	}

	@Override
	protected void onPause() {
		super.onPause();

		this.volleyTool.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.volleyTool.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pending requests are cancelled before stopping so their listeners do not run after the
		// activity is gone.
		this.volleyTool.cancelAll(REQUEST_TAG);
		this.volleyTool.stop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both cases read the same "updated" extra; a result other than RESULT_OK, or a false
		// flag, leaves the list as it is.
		boolean updated = false;

		switch (requestCode) {
		case ACTION_ADD_TIMER_ATTENTION:
			if (RESULT_OK == resultCode) {
				updated = data.getBooleanExtra("updated", false);

				if (updated){
					//重新载入定时提醒
					this.displayAttentions(true);
				}
			}
			break;
		case ACTION_EDIT_TIMER_ATTENTION:
			if (RESULT_OK == resultCode) {
				updated = data.getBooleanExtra("updated", false);

				if (updated){
					//重新载入定时提醒
					this.displayAttentions(true);
				}
			}
			break;
		}
	}

	private void initTopBar() {
		// The title and buttons are only set up when the base activity reports a top bar, so
		// without one there is no add button.
		if (this.isTopBarAwared()) {
			TextView title = this.getTitleText();
			title.setText("定时提醒");
			title.setVisibility(View.VISIBLE);

			ImageButton leftBtn = this.getLeftBtn();
			leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			leftBtn.setVisibility(View.VISIBLE);
			leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TimerAttentionActivity.this.finish();
				}
			});

			ImageButton rightBtn = this.getRightBtn();
			rightBtn.setVisibility(View.VISIBLE);
			rightBtn.setBackgroundResource(R.drawable.ic_add_timer_attention);
			rightBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TimerAttentionActivity.this.addTimerAttention();
				}
			});
		}
	}

	private void init() {
		this.withoutRecordsLayout = (RelativeLayout) this.findViewById(R.id.layout_without_records);
		this.recordsList = (ListView) this.findViewById(R.id.list_records);

		// The clicked position indexes allAttentions directly, which holds because the adapter
		// shows that list in the same order.
		this.recordsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TimerAttentionActivity.this.editTimerAttention(position);
			}
		});

		// Forced so the cached list appears immediately and a fresh copy is fetched behind it.
		this.displayAttentions(true);
	}

	/**
	 * With forceReload true it draws from the cache and then requests; with false it only draws.
	 * The response handler calls it with false, so one refresh cannot loop.
	 */
	private void displayAttentions(boolean forceReload) {
		String userIdString = TimerAttentionActivity.this.toolbox.getSharedPreference(this, "userId");

		// With no stored userId the value stays 0, and that is the key the cache is read and
		// written under.
		int userId = 0;
		if (!TimerAttentionActivity.this.toolbox.isEmptyString(userIdString))
			userId = Integer.parseInt(userIdString);

		JSONArray attentions = UserSpec.getTimerAttentions(this, userId);

		// A null cache hides both the list and the empty layout, leaving the area blank until a
		// reload fills it; an empty array shows the empty layout instead.
		if (attentions == null) {
			this.withoutRecordsLayout.setVisibility(View.GONE);
			this.recordsList.setVisibility(View.GONE);
		} else if (attentions.length() == 0) {
			this.withoutRecordsLayout.setVisibility(View.VISIBLE);
			this.recordsList.setVisibility(View.GONE);
		} else {
			List<TimerAttention> list = TimerAttention.fromJSONObjects(attentions);
			// allAttentions is rebuilt on each call and keeps only entries whose category equals
			// this screen's category. If this.category is null, nothing matches and the "no
			// records" layout shows.
			this.allAttentions.clear();

			String category;
			if (list != null && this.category != null) {

				for (TimerAttention attention : list) {
					category = attention.getCategory();
					if (this.category.equals(category)) {
						this.allAttentions.add(attention);
					}
				}
			}
			// A category without reminders of its own shows the "no records" layout too.
			this.withoutRecordsLayout.setVisibility(this.allAttentions.isEmpty() ? View.VISIBLE : View.GONE);
			this.recordsList.setVisibility(this.allAttentions.isEmpty() ? View.GONE : View.VISIBLE);

			// The adapter is created on the first non-empty cache and reused afterwards; later
			// calls only replace its contents.
			if (adapter == null) {

				this.adapter = new TimerAttentionAdapter(this);
				this.recordsList.setAdapter(this.adapter);
			}

			// The adapter copies the entries into its own list, so later changes to allAttentions
			// reach it only through this call.
			this.adapter.setTimerAttentions(this.allAttentions);
			this.adapter.notifyDataSetChanged();
		}

		if (forceReload){
			String appServiceUrl = toolbox.getAppServiceUrl(this);
			String token = this.toolbox.getSharedPreference(this, "token");

			final Activity activity = this;
			// Final copies for the anonymous listener, so the reloaded cache is written under the
			// same user key it was read from.
			final int reloadUserId = userId;
			HttpRPC.requesTimerAttentionsQuery(volleyTool,
					appServiceUrl,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							try{
								JSONObject root = toolbox.buildJSONObject(response);
								boolean status = root.optBoolean("status", false);
								// Only a true status replaces the cache and redraws; a false
								// status or any exception while parsing leaves the screen
								// unchanged.
								if (status){
									JSONArray timerAttentions = root.optJSONArray("content");
									UserSpec.setTimerAttentions(activity, reloadUserId, timerAttentions);

									displayAttentions(false);
								}
							}catch(Exception ex){
							}
						}
					},
					new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// Failures are reported through toolbox.error only; whatever was drawn
							// from the cache stays on screen.
							toolbox.error(activity, error.getMessage(), error);
						}

					}, token, REQUEST_TAG);
		}

	}

	/**
	 * Create mode sends just the mode and this screen's category to the editor.
	 */
	private void addTimerAttention() {
		Bundle bundle = new Bundle();
		bundle.putString("mode", TimerAttentionEditorActivity.Mode.Create.toString());
		bundle.putString("category", this.category);

		this.toolbox.startActivityForResult(this, TimerAttentionEditorActivity.class, ACTION_ADD_TIMER_ATTENTION, bundle);
	}

	/**
	 * Edit mode sends the whole reminder as a JSON string, picked by its position in
	 * allAttentions.
	 */
	private void editTimerAttention(int position)
	{
		TimerAttention attention = this.allAttentions.get(position);
		Bundle bundle = new Bundle();
		bundle.putString("mode", TimerAttentionEditorActivity.Mode.Edit.toString());
		bundle.putString("attention", attention.toJSONObject().toString());

		this.toolbox.startActivityForResult(this, TimerAttentionEditorActivity.class, ACTION_EDIT_TIMER_ATTENTION, bundle);
	}

	private class TimerAttentionAdapter extends BaseAdapter {

		/**
		 * A 12-character name is shown as its first 10 characters plus "...", while a name of
		 * exactly 10 is shown whole.
		 */
		private int MAX_LENGTH = 10;

		private int layoutId = R.layout.row_timer_attention;

		private List<TimerAttention>	attentions		= new ArrayList<TimerAttention>();

		private LayoutInflater		inflater;

		public TimerAttentionAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		/**
		 * Copies the entries into the adapter's own list; a null list just empties it.
		 */
		public void setTimerAttentions(List<TimerAttention> list) {

			this.attentions.clear();

			if (list != null)
				this.attentions.addAll(list);
		}

		@Override
		public int getCount() {
			return this.attentions.size();
		}

		@Override
		public Object getItem(int position) {
			return this.attentions.get(position);
		}

		/**
		 * The row position serves as the ID, not the reminder's own id.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			final TimerAttention attention = this.attentions.get(position);

			// A new row is inflated only when there is none to recycle; its views are looked up
			// once and kept in a ViewHolder tag.
			if (convertView == null) {

				convertView = this.inflater.inflate(this.layoutId, null);

				viewHolder = new ViewHolder();

				viewHolder.attentionNameText = (TextView) convertView.findViewById(R.id.text_attention_name);
				viewHolder.planText = (TextView) convertView.findViewById(R.id.text_plan);
				viewHolder.statusSwitchImage = (ImageView) convertView.findViewById(R.id.image_status_switch);

				convertView.setTag(viewHolder);
			} else {

				viewHolder = (ViewHolder) convertView.getTag();
			}

			String name = attention.getName();
			if (name != null && name.length() > MAX_LENGTH){
				viewHolder.attentionNameText.setText(name.substring(0, MAX_LENGTH) + "...");
			}else{
				viewHolder.attentionNameText.setText(name);
			}

			viewHolder.planText.setText(getWeekDaysString(
					attention.getRepeatDays(),
					7));

			if (attention.isEnabled()){
				viewHolder.statusSwitchImage.setImageResource(R.drawable.ic_switcher_on);
			}else{
				viewHolder.statusSwitchImage.setImageResource(R.drawable.ic_switcher_off);
			}

			// The listener is set on every bind, so a recycled row toggles the reminder it now
			// shows. That object is shared with allAttentions, because the adapter's list holds
			// the same references.
			viewHolder.statusSwitchImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean enabled = attention.isEnabled();
					setTimerAttentionEnabled(attention, !enabled);
				}

			});

			return convertView;
		}

		/**
		 * The switch is flipped and redrawn before the request, and previous is kept so either
		 * failure path can restore it. The request carries the whole reminder JSON with the new
		 * state and its id parsed as an int.
		 */
		private void setTimerAttentionEnabled(final TimerAttention attention, boolean enabled){
			final boolean previous = attention.isEnabled();
			attention.setEnabled(enabled);

			this.notifyDataSetChanged();

			final Activity activity = TimerAttentionActivity.this;

			String appServiceUrl = toolbox.getAppServiceUrl(activity);
			String token = toolbox.getSharedPreference(activity, "token");
			HttpRPC.requestTimerAttentionChange(volleyTool,
					appServiceUrl,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							dismissMessageDialog();

							boolean status = false;

							String errorMessage = null;

							try{
								JSONObject root = toolbox.buildJSONObject(response);

								status = root.optBoolean("status", false);

								errorMessage = root.optString("message", "");
							}catch(Exception ex){
							}

							// status stays false when the field is missing, is false, or the body
							// fails to parse. The toast then shows the server's message, or fixed
							// text when none was given.
							if (!status){
								displayToast(toolbox.isEmptyString(errorMessage) ? "修改失败" : errorMessage, Toast.LENGTH_SHORT);

								//恢复原来的开关状态
								attention.setEnabled(previous);


								notifyDataSetChanged();
							} else {
								// Reminders are scheduled from the cached attentions, so the cache is
								// reloaded with the saved switch.
								displayAttentions(true);
							}
						}
					},
					new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							dismissMessageDialog();

							toolbox.error(activity, error.getMessage(), error);

							displayToast("修改出错", Toast.LENGTH_SHORT);

							//恢复原来的开关状态
							attention.setEnabled(previous);


							notifyDataSetChanged();
						}
					},
					token,
					attention.toJSONObject().toString(),
					Integer.parseInt(attention.getId()),
					REQUEST_TAG);
		}

		/**
		 * Joins day labels with spaces for the first min(length, limit) entries and adds "..."
		 * only when there are more days than limit. For example, 3 days with limit 7 gives three
		 * labels and no dots, while 8 entries give seven labels and then "...". A null array gives
		 * an empty string.
		 */
		private String getWeekDaysString(TimerAttention.WeekDay[] weekDays, int limit) {
			StringBuilder builder = new StringBuilder("");

			int days = weekDays != null ? weekDays.length : 0;
			int count = Math.min(days, limit);

			TimerAttention.WeekDay day;
			for (int i = 0; i < count; i++) {
				day = weekDays[i];

				if (i > 0)
					builder.append(" ");

				// A day matching none of the seven constants adds no label, but a separating space
				// is still appended before it when i > 0.
				if (TimerAttention.WeekDay.SUNDAY == day) {
					builder.append("周日");
				} else if (TimerAttention.WeekDay.MONDAY == day) {
					builder.append("周一");
				} else if (TimerAttention.WeekDay.TUESDAY == day) {
					builder.append("周二");
				} else if (TimerAttention.WeekDay.WEDNESDAY == day) {
					builder.append("周三");
				} else if (TimerAttention.WeekDay.THURSDAY == day) {
					builder.append("周四");
				} else if (TimerAttention.WeekDay.FRIDAY == day) {
					builder.append("周五");
				} else if (TimerAttention.WeekDay.SATURDAY == day) {
					builder.append("周六");
				}
			}

			if (limit < days)
				builder.append("...");

			return builder.toString();
		}

		private class ViewHolder {
			private TextView		attentionNameText;
			private TextView		planText;
			private ImageView statusSwitchImage;
		}

	}
}
