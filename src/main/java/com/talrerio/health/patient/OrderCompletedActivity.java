/*
 * Shows the confirmation screen after an order is paid. The order arrives as JSON in the "order"
 * intent extra and is parsed once in onCreate. Pressing the start-consult button requests the
 * user's related doctors and stores them for this user. If an order was parsed, it then broadcasts
 * that the order's doctor was employed and opens a chat with that doctor; in every case the
 * activity then closes. Requests follow the activity lifecycle: stopped on pause, restarted on
 * resume, cancelled by tag on destroy.
 */
package com.talrerio.health.patient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.constant.Actions;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.obj.IMUser;
import com.talrerio.health.patient.obj.Order;
import com.talrerio.health.patient.rpc.HttpRPC;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderCompletedActivity extends LocalTopBarActivity {
	private static final String REQUEST_TAG = OrderCompletedActivity.class.getName();
	
	private VolleyTool volleyTool = null;
	private String orderId = null;
	/**
	 * Stays null when the extra is missing or not valid JSON; finishEmployment then just closes
	 * the screen.
	 */
	private Order order;
	
	private ImageButton startConsultBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_order_completed);
		
		volleyTool = new VolleyTool(this);
		
		orderId = getIntent().getStringExtra("orderId");
		String orderString = getIntent().getStringExtra("order");
		if (orderString != null) {
			try {
				JSONObject json = toolbox.buildJSONObject(orderString);
				order = new Order(json);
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
			TextView title = getTitleText();
			title.setText("支付确认");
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
		startConsultBtn = (ImageButton) findViewById(R.id.btn_start_consult);
		startConsultBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishEmployment();
			}
		});
		
		displayOrderResult();
	}
	
	private void finishEmployment() {
		String userIdString = toolbox.getSharedPreference(this, "userId");
		// With no stored user id, 0 is used as the key for the stored doctor list.
		final int userId = toolbox.isEmptyString(userIdString) ? 0 : Integer.parseInt(userIdString);
		// Kept as a final local so the anonymous listeners can reach the activity.
		final Activity activity = this;
		String appServiceUrl = toolbox.getAppServiceUrl(this);
		String token = toolbox.getSharedPreference(this, "token");
		
		// Refresh the related doctors before opening the chat with the employed doctor
		HttpRPC.requestRelatedDoctorsQuery(
				volleyTool, 
				appServiceUrl, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (!toolbox.isEmptyString(response)) {
							try {
								JSONObject json = toolbox.buildJSONObject(response);
								// The stored list is replaced only when "status" is true and a
								// "doctors" array is present; otherwise any earlier stored list
								// stays.
								boolean success = json.optBoolean("status", false);
								if (success) {
									JSONArray doctors = json.optJSONArray("doctors");
									if (doctors != null) {
										UserSpec.setRelatedDoctors(activity, userId, doctors);
									}
								}
							} catch (JSONException e) {
							}
						}
						// Reached whether or not the response parsed, so an empty or bad response
						// still leads on to the chat when an order exists.
						if (order == null) {
							finish();
							return;
						}
						Intent intent = new Intent(Actions.CHANGE_EXPERT_DOCTOR_EMPLOYED);
						Bundle bundle = new Bundle();
						bundle.putString("doctorId", order.getDoctorId());
						intent.putExtras(bundle);
						activity.sendBroadcast(intent);
						// startChat reads the doctor list stored just above, so storing must come
						// before it.
						startChat(order.getDoctorId());
						finish();
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On a failed request no broadcast or chat happens; the error is reported
						// and the screen closes.
						toolbox.error(activity, "", error);
						finish();
					}
				}, 
				token, 
				REQUEST_TAG);
	}

	/**
	 * Finds the doctor by comparing the entry's numeric "id" as text with doctorId, so id 42
	 * matches "42"; if nothing matches, no chat is opened.
	 */
	private void startChat(String doctorId) {
		String userIdString = toolbox.getSharedPreference(this, "userId");
		int userId = toolbox.isEmptyString(userIdString) ? 0 : Integer.parseInt(userIdString);
		JSONArray doctors = UserSpec.getRelatedDoctors(this, userId);
		if (doctors != null) {
			for (int i = 0; i < doctors.length(); i++) {
				JSONObject doctor = doctors.optJSONObject(i);
				String doctorIdString = String.valueOf(doctor.optInt("id", 0));
				if (doctorIdString.equals(doctorId)) {
					String headerImageUrl = doctor.optString("header", "");
					Bundle bundle = new Bundle();
					bundle.putBoolean("allowUpward", true);
					// Sends the header image URL when there is one, else a default header drawable
					// id.
					if (!toolbox.isEmptyString(headerImageUrl)) {
						bundle.putString("targetHeaderUrl", headerImageUrl);
					} else {
						bundle.putInt("targetDefaultHeaderId", R.drawable.ic_outer_doctor_default_header);
					}
					bundle.putString("targetName", doctor.optString("name", ""));
					bundle.putString("targetId", doctorId);
					JSONObject mapping = doctor.optJSONObject("mapping");
					// The chat target id comes from the doctor's "mapping" object and is empty
					// when it has none.
					String chatTargetId = mapping != null ? mapping.optString("id", "") : "";
					IMUser target = new IMUser();
					target.setType(IMUser.Type.Doctor);
					target.setId(chatTargetId);
					bundle.putString("chatTarget", target.toJSONObject().toString());
					toolbox.startActivity(this, ChatActivity.class, bundle);
				}
			}
		}
	}

	private void displayOrderResult() {
	}
}
