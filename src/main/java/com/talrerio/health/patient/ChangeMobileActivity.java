/*
 * Lets the user whose id is stored under the "userId" preference replace the account's mobile
 * number in two steps. First it requests an SMS code for a new number, then it submits that number
 * with the code and the stored token. Both requests go through one VolleyTool carrying
 * REQUEST_TAG, which the activity lifecycle methods start, stop and cancel. After a code is sent,
 * a repeating task on a named scheduled pool posts to a Handler that counts down on the send
 * button and re-enables it at zero. On success the new number is written into the stored user
 * profile and handed back to the caller with RESULT_OK.
 */
package com.talrerio.health.patient;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.rpc.HttpRPC;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修该帐号绑定手机号码窗口
 * 
 *
 */
public final class ChangeMobileActivity extends LocalTopBarActivity {

	/**
	 * Both HttpRPC calls pass this tag, so onDestroy can cancel every request this screen started
	 * with one cancelAll call.
	 */
	private static final String REQUEST_TAG = ChangeMobileActivity.class.getName();
	
	/** 修改手机号码发送验证码消息重用类型ID */
	private static final String VERIFY_CODE_USAGE = "ChangeMobile";
	
	/** 发送验证码线程池名称 */
	private static final String DELAY_SEND_VERIFY_CODE_THREAD_POOL_ID = "DelaySendVerifyCodeThreadPool";
	
	private ImageButton changeMobileBtn;
	private ImageButton sendVerifyCodeBtn;
	private EditText verifyCodeText;
	private EditText newMobileText;
	private TextView currentMobileText;
	private TextView sendVerifyCodeBtnText;
	
	/**
	 * Created in onCreate; onResume, onPause and onDestroy call it without a null check, so it
	 * must exist before the first resume.
	 */
	private VolleyTool volleyTool = null;
	/**
	 * Number shown as current, read from the cached profile; sendVerifyCodeNow compares against it
	 * to refuse requesting a code for the same number.
	 */
	private String currentMobile = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_mobile);
		// Built before init and before onResume runs volleyTool.start().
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
		// Tagged requests are cancelled before the tool is stopped, as the activity is going away.
		volleyTool.cancelAll(REQUEST_TAG);
		volleyTool.stop();
	}
	
	private void initTopBar() {
		// The title and back button are set up only when the base class reports a top bar;
		// otherwise the screen has neither.
		if (isTopBarAwared()) {
			TextView title = getTitleText();
			title.setText(R.string.change_mobile);
			title.setVisibility(View.VISIBLE);
			ImageButton leftBtn = getLeftBtn();
			leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			leftBtn.setVisibility(View.VISIBLE);
			leftBtn.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					// Finishes without setResult, so the caller gets the default cancelled result
					// rather than a new number.
					finish();
				}
			});
		}
	}
	
	private void init() {
		currentMobileText = (TextView)findViewById(R.id.current_mobile);
		sendVerifyCodeBtnText = (TextView)findViewById(R.id.send_verify_code_btn_text);
		newMobileText = (EditText)findViewById(R.id.new_mobile);
		verifyCodeText = (EditText)findViewById(R.id.verify_code);
		sendVerifyCodeBtn = (ImageButton)findViewById(R.id.send_verify_code_btn);
		changeMobileBtn = (ImageButton)findViewById(R.id.change_mobile_btn);
		// The preference holds the numeric user id as text, which parseInt turns into the key for
		// UserSpec.
		String userIdString = toolbox.getSharedPreference(this, "userId");
		int userId = Integer.parseInt(userIdString);
		// optString falls back to "" when the profile has no "phone" entry, so currentMobile is
		// never null after this line.
		currentMobile = UserSpec.getUserProfile(this, userId).optString("phone", "");
		currentMobileText.setText("当前手机号码："+currentMobile);
		sendVerifyCodeBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				sendVerifyCodeNow();
			}
		});
		changeMobileBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				changeMobileNow();
			}
		});
	}

	/**
	 * Requests an SMS code for the number typed in newMobileText; when offline it only shows the
	 * network warning.
	 */
	private void sendVerifyCodeNow() {
		if (toolbox.isConnected(this)) {
			final String mobile = toolbox.readText(newMobileText);
			// Format is checked before equality, so an invalid entry gets the "invalid number"
			// message even if it matches the current one.
			if (toolbox.isEmptyString(mobile) || !toolbox.isMobile(mobile)) {
				showToast("请输入有效的手机号码");
				return;
			} else if (mobile.equals(currentMobile)) {
				showToast("输入的手机号与当前手机号相同");
			} else {
				// Disabled before sending to block repeated taps; every failure path re-enables
				// it, while success hands it to the countdown.
				sendVerifyCodeBtn.setEnabled(false);
				HttpRPC.requestSmsVerifyCode(volleyTool, 
						toolbox.getAppServiceUrl(this), 
						new Response.Listener<String>(){
							public void onResponse(String response) {
								// Starts at 0, so a body that fails to parse is handled as a
								// failed send.
								int status = 0;
								String error = null;
								try {
									JSONObject json = toolbox.buildJSONObject(response);
									status = json.optInt("status", 0);
									// optString without a default yields "" when "error" is
									// absent, which selects the generic failure message below.
									error = json.optString("error");
								} catch (JSONException e) {
									toolbox.debug(ChangeMobileActivity.this, "", e);
								}
								if (status == 1) {
									showToast("验证码已发送，请稍候");
									// Example: 60 makes the button show 59秒 on the first tick and
									// become usable again after the 61st tick.
									enableSendVerifyCodeBtnDelay(60);
								} else {
									if (!toolbox.isEmptyString(error)) {
										toolbox.debug(ChangeMobileActivity.this, error);
										showToast(error);
									} else {
										showToast("发送验证码失败，请重试");
									}
									sendVerifyCodeBtn.setEnabled(true);
								}
							}
						},
						new Response.ErrorListener(){
							public void onErrorResponse(VolleyError error) {
								sendVerifyCodeBtn.setEnabled(true);
								toolbox.debug(ChangeMobileActivity.this, "", error);
								showToast("发送请求失败，请重试");
							}
						}, mobile, VERIFY_CODE_USAGE, REQUEST_TAG);
			}
		} else {
			toolbox.toast(this, R.layout.toast, R.id.text, R.string.warning_network_disconnected, 
	    			Toast.LENGTH_SHORT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
		}
	}
	
	/**
	 * Submits the new number, the typed code and the stored token; only a response with status 1
	 * leads to onMobileChanged.
	 */
	private void changeMobileNow() {
		if (toolbox.isConnected(this)) {
			final String mobile = toolbox.readText(newMobileText);
			String verifyCode = toolbox.readText(verifyCodeText);
			if (toolbox.isEmptyString(mobile) || !toolbox.isMobile(mobile)) {
				showToast("请输入有效的手机号码");
				return;
			} else if (toolbox.isEmptyString(verifyCode)) {
				showToast("请输入验证码");
			} else {
				String appServiceUrl = toolbox.getAppServiceUrl(this);
				String token = toolbox.getSharedPreference(this, "token");
				// Re-enabled as the first step of both callbacks, whatever the outcome.
				changeMobileBtn.setEnabled(false);
				HttpRPC.requestChangeMobile(volleyTool, appServiceUrl, new Response.Listener<String>(){
					public void onResponse(String response) {
						changeMobileBtn.setEnabled(true);
						boolean success = false;
						String error = null;
						// An empty body or a JSONException leaves success false and error null,
						// which shows the fixed message "修改失败".
						if (!toolbox.isEmptyString(response)) {
							try {
								JSONObject json = toolbox.buildJSONObject(response);
								if (1 == json.optInt("status", 0)) {
									success = true;
								} else {
									error = json.optString("error", "");
								}
							} catch (JSONException e) {}
						}
						if (!success) {
							if (!toolbox.isEmptyString(error)) {
								showToast(error);
							} else {
								showToast("修改失败");
							}
						} else {
							// mobile is final so the listener can capture it; it is the number the
							// user typed, not one read from the response.
							onMobileChanged(mobile);
						}
					}
				}, new Response.ErrorListener(){
					// Network failures are only logged; the user sees no toast, just the button
					// becoming usable again.
					public void onErrorResponse(VolleyError error) {
						changeMobileBtn.setEnabled(true);
						// Debug mode logs the whole error; otherwise only its message is logged.
						if (toolbox.isDebugMode(ChangeMobileActivity.this)) {
        					toolbox.debug(ChangeMobileActivity.this, "", error);
        				} else {
        					toolbox.debug(ChangeMobileActivity.this, error.getMessage());
        				}
					}
				}, token, mobile, verifyCode, REQUEST_TAG);
			}
		} else {
			toolbox.toast(this, R.layout.toast, R.id.text, R.string.warning_network_disconnected, 
	    			Toast.LENGTH_SHORT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
		}
	}
	
	/**
	 * Keeps the cached profile in step with the server, then closes the screen returning the
	 * number in the "mobile" extra.
	 */
	private void onMobileChanged(String mobile) {
		String userIdString = toolbox.getSharedPreference(this, "userId");
		try {
			// Without a stored id the profile update is skipped; any exception in the update is
			// swallowed, so the result is still returned and the screen still finishes.
			if (!toolbox.isEmptyString(userIdString)) {
				int userId = Integer.parseInt(userIdString);
				JSONObject profile = UserSpec.getUserProfile(this, userId);
				profile.put("phone", mobile);
				UserSpec.setUserProfile(this, userId, profile);
			}
		} catch (Exception e) {}
		Intent data = new Intent();
		data.putExtra("mobile", mobile);
		setResult(RESULT_OK, data);
		finish();
	}
	
	private void showToast(String text) {
		toolbox.toast(this, R.layout.toast, R.id.text, text, 
    			Toast.LENGTH_SHORT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
	}
	
	/**
	 * 延时指定的秒之后再启用发送按钮
	 * 
	 * 
	 * @param seconds
	 */
	private void enableSendVerifyCodeBtnDelay(int seconds) {
		sendVerifyCodeBtn.setEnabled(false);
		// Shared counter; the Handler reads and decrements it on each tick.
		sendVerifyCodeDelaySeconds = seconds;
		EnableSendVerifyCodeTask task = new EnableSendVerifyCodeTask();
		// The pool is created only when missing, because the Handler releases it when the
		// countdown ends and a later send must build it again.
		if (!toolbox.isLocalScheduledThreadPoolExist(DELAY_SEND_VERIFY_CODE_THREAD_POOL_ID)) {
			toolbox.initialLocalScheduledThreadPool(DELAY_SEND_VERIFY_CODE_THREAD_POOL_ID, 1);
		}
		// The task is scheduled repeatedly with 0 and 1000 as its timing arguments; each run
		// produces one countdown tick.
		toolbox.executeRepeatedInThreadPool(DELAY_SEND_VERIFY_CODE_THREAD_POOL_ID, task, 
				0, 1000);
	}
	
	/**
	 * Seconds left before the send button may be used again; 0 means the next tick ends the
	 * countdown.
	 */
	private int sendVerifyCodeDelaySeconds = 0;
	
	/**
	 * 启用发送验证码按钮
	 * 
	 *
	 */
	private final class EnableSendVerifyCodeTask implements Runnable {
		/**
		 * Runs on the pool thread and only posts a message, so the widgets are changed by the
		 * Handler, not by this thread.
		 */
		public void run() {
			enableSendVerifyCodeHandler.sendEmptyMessage(0);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private final Handler enableSendVerifyCodeHandler = new Handler(){
		public void handleMessage(Message msg) {
			// Each tick above zero decrements first and then shows the new value, so the label
			// counts 59秒 down to 0秒 for a start of 60.
			if (sendVerifyCodeDelaySeconds > 0) {
				sendVerifyCodeDelaySeconds--;
				sendVerifyCodeBtnText.setText(String.valueOf(sendVerifyCodeDelaySeconds)+"秒");
				sendVerifyCodeBtn.setEnabled(false);
			} else {
				sendVerifyCodeBtnText.setText(R.string.send_verify_code_now);
				sendVerifyCodeBtn.setEnabled(true);
				// Ends the repeated task's pool once the button is usable again.
				toolbox.releaseLocalScheduledThreadPool(DELAY_SEND_VERIFY_CODE_THREAD_POOL_ID);
			}
		}};
}
