/*
 * Shows the consult tab's list of hired doctors and opens a chat with the doctor whose row is
 * tapped. The list is first drawn from the copy that UserSpec keeps for the current user id, then
 * refreshed from the server. A successful reply overwrites that stored copy and redraws the list.
 * A refresh also runs when the employment-change broadcast arrives and when the chat screen
 * returns. The doctors array is shared by drawing and click handling, so a row position indexes
 * straight into it.
 */
package com.talrerio.health.patient.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.AddExpertActivity;
import com.talrerio.health.patient.ChatActivity;
import com.talrerio.health.patient.ChatCategoryActivity;
import com.talrerio.health.patient.LocalTopBarFragment;
import com.talrerio.health.patient.R;
import com.talrerio.health.patient.adapter.SimpleTextAdapter;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.constant.Actions;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.obj.IMUser;
import com.talrerio.health.patient.rpc.HttpRPC;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 咨询标签页：已聘请的医生列表，点击进入与该医生的聊天
 */
public class TabConsultFragment extends LocalTopBarFragment {

	/**
	 * Every request made here carries this tag, so onDestroy can cancel the ones still pending.
	 */
	private static final String REQUEST_TAG = TabConsultFragment.class.getName();

	/**
	 * Request code for the chat screen; onActivityResult matches on it to reload the list after a
	 * chat closes.
	 */
	private static final int ACTION_CHAT = 1;

	private VolleyTool volleyTool = null;

	private ListView doctorsList;
	private SimpleTextAdapter adapter;
	/**
	 * Row i of the list shows element i of this array, so it is replaced only in displayDoctors,
	 * together with the adapter texts.
	 */
	private JSONArray doctors;

	/**
	 * 聘请关系变化后刷新医生列表
	 */
	private final BroadcastReceiver employedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshDoctors();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		volleyTool = new VolleyTool(getActivity());
		// The receiver stays registered for the fragment's whole life until onDestroy, not only
		// while the tab is visible.
		getActivity().registerReceiver(employedReceiver, new IntentFilter(Actions.CHANGE_EXPERT_DOCTOR_EMPLOYED));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(employedReceiver);
		// Cancelling by tag drops responses still in flight, so their handlers do not run for a
		// fragment without an activity.
		volleyTool.cancelAll(REQUEST_TAG);
		volleyTool.stop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab_consult, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initTopBar();
		doctorsList = (ListView) getView().findViewById(R.id.doctors_list);
		adapter = new SimpleTextAdapter(getActivity(), R.layout.row_text_list);
		doctorsList.setAdapter(adapter);
		doctorsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is always valid here, because the adapter's rows were built from
				// this same array.
				startChat(doctors.optJSONObject(position));
			}
		});
		// The stored copy is shown at once, so the list is not empty while the server query runs.
		displayDoctors();
		refreshDoctors();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ACTION_CHAT) {
			refreshDoctors();
		}
	}

	private void initTopBar() {
		if (isTopBarAwared()) {
			TextView title = getTitleText();
			title.setText("咨询");
			title.setVisibility(View.VISIBLE);
			TextView leftBtnText = getLeftBtnText();
			leftBtnText.setText("通知");
			leftBtnText.setVisibility(View.VISIBLE);
			leftBtnText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					// The "notice" category opens the notification conversations, not a doctor
					// chat.
					bundle.putString("category", "notice");
					toolbox.startActivity(getActivity(), ChatCategoryActivity.class, bundle, R.anim.in_from_right, R.anim.out_to_left);
				}
			});
			TextView rightBtnText = getRightBtnText();
			rightBtnText.setText("添加");
			rightBtnText.setVisibility(View.VISIBLE);
			rightBtnText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toolbox.startActivity(getActivity(), AddExpertActivity.class, null, R.anim.in_from_right, R.anim.out_to_left);
				}
			});
		}
	}

	private int getUserId() {
		String userIdString = toolbox.getSharedPreference(getActivity(), "userId");
		// A missing or empty userId gives 0, and a value that is not a number makes parseInt throw
		// NumberFormatException.
		return toolbox.isEmptyString(userIdString) ? 0 : Integer.parseInt(userIdString);
	}

	/**
	 * 显示本地保存的已聘请医生
	 */
	private void displayDoctors() {
		doctors = UserSpec.getRelatedDoctors(getActivity(), getUserId());
		// When nothing is stored, an empty array is used, so the list shows no rows and no row can
		// be clicked.
		if (doctors == null) {
			doctors = new JSONArray();
		}
		String names[] = new String[doctors.length()];
		for (int i = 0; i < names.length; i++) {
			// A doctor without a name shows as a blank row.
			names[i] = doctors.optJSONObject(i).optString("name", "");
		}
		adapter.setTexts(names);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 从服务器查询已聘请的医生
	 */
	private void refreshDoctors() {
		final String token = toolbox.getSharedPreference(getActivity(), "token");
		HttpRPC.requestRelatedDoctorsQuery(volleyTool, toolbox.getAppServiceUrl(getActivity()), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject json = toolbox.buildJSONObject(response);
					JSONArray related = json.optJSONArray("doctors");
					// The stored copy is replaced only when status is true and a doctors array is
					// present. The getActivity check skips replies that arrive after the fragment
					// is detached. Any other reply leaves the list unchanged.
					if (json.optBoolean("status", false) && related != null && getActivity() != null) {
						UserSpec.setRelatedDoctors(getActivity(), getUserId(), related);
						displayDoctors();
					}
				} catch (JSONException e) {
					// A malformed reply is only logged, and the list keeps its current contents.
					toolbox.debug(getActivity(), "", e);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				toolbox.error(getActivity(), "", error);
			}
		}, token, REQUEST_TAG);
	}

	/**
	 * 与医生聊天：服务未过期时允许发送消息
	 */
	private void startChat(JSONObject doctor) {
		String headerImageUrl = doctor.optString("header", "");
		long expire = doctor.optLong("expire", 0);
		Bundle bundle = new Bundle();
		// An expire of 0, or no expire at all, means no expiry; other values are compared with the
		// current time in milliseconds. For example, expire 1000 at time 2000 gives false, so the
		// chat opens but cannot send messages.
		bundle.putBoolean("allowUpward", expire == 0 || expire > System.currentTimeMillis());
		if (!toolbox.isEmptyString(headerImageUrl)) {
			bundle.putString("targetHeaderUrl", headerImageUrl);
		} else {
			// Without a header URL, the chat shows the built-in default doctor avatar.
			bundle.putInt("targetDefaultHeaderId", R.drawable.ic_outer_doctor_default_header);
		}
		bundle.putString("targetName", doctor.optString("name", ""));
		// A missing id is passed on as "0".
		bundle.putString("targetId", String.valueOf(doctor.optInt("id", 0)));
		JSONObject mapping = doctor.optJSONObject("mapping");
		IMUser target = new IMUser();
		target.setType(IMUser.Type.Doctor);
		// The chat target id comes from the doctor's "mapping" object, not from the doctor id, and
		// is an empty string when mapping is absent.
		target.setId(mapping != null ? mapping.optString("id", "") : "");
		bundle.putString("chatTarget", target.toJSONObject().toString());
		// The chat is started for a result, so its return triggers onActivityResult and a fresh
		// server query.
		toolbox.startActivityForResult(this, ChatActivity.class, ACTION_CHAT, bundle);
	}

}
