/*
 * Lets the user change the account password. The current password, the new one and its repeat are
 * checked locally, and the first failing check is shown as a toast. If all pass, both passwords go
 * through PasswordUtil.wrap and are sent with the stored token, to the SSL service URL when HTTPS
 * is enabled. The VolleyTool is started and stopped with the activity and its tagged requests are
 * cancelled on destroy. A status of 1 shows a success toast and closes the screen; a server error
 * shows its text, and a network error is only logged.
 */
package com.talrerio.health.patient;

import android.app.Activity;
import android.os.Bundle;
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
import com.talrerio.health.patient.local.PasswordUtil;
import com.talrerio.health.patient.rpc.HttpRPC;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChangePasswordActivity extends LocalTopBarActivity {

	/**
	 * Passed with the request, so onDestroy can cancel it through cancelAll.
	 */
	private static final String REQUEST_TAG = ChangePasswordActivity.class.getName();
	
	private ImageButton changePasswordBtn;
	private EditText newPasswordAgainText;
	private EditText newPasswordText;
	private EditText passwordText;
	
	private VolleyTool volleyTool = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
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
		volleyTool.cancelAll(REQUEST_TAG);
		volleyTool.stop();
	}
	
	private void initTopBar() {
		if (isTopBarAwared()) {
			TextView title = getTitleText();
			title.setText(R.string.change_password);
			title.setVisibility(View.VISIBLE);
			ImageButton leftBtn = getLeftBtn();
			leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			leftBtn.setVisibility(View.VISIBLE);
			leftBtn.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
	
	private void init() {
		passwordText = (EditText)findViewById(R.id.password);
		newPasswordText = (EditText)findViewById(R.id.new_password);
		newPasswordAgainText = (EditText)findViewById(R.id.new_password_again);
		changePasswordBtn = (ImageButton)findViewById(R.id.change_password_btn);
		changePasswordBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				changePasswordNow();
			}
		});
	}

	/**
	 * Checks run in order and only the first failure is kept; for example "abc123" and "abc124" as
	 * new passwords give the mismatch message, and complexity is never checked.
	 */
	private void changePasswordNow() {
		String password = toolbox.readText(passwordText);
		String np = toolbox.readText(newPasswordText);
		String npa = toolbox.readText(newPasswordAgainText);
		String error = null;
		if (toolbox.isEmptyString(password)) {
			error = "请输入密码";
		} else if (toolbox.isEmptyString(np) || toolbox.isEmptyString(npa)) {
			error = "请输入新密码";
		} else if (!np.equals(npa)) {
			error = "两次输入的新密码不一致";
		} else {
			// A null result means the password is accepted; any returned text is replaced by the
			// fixed rule message below.
			String err = PasswordUtil.isComplexEnough(np);
			if (err != null) {
				error = "密码为6-20位数字,字母,符号的组合";
			}
		}
		if (error != null) {
			toolbox.toast(this, R.layout.toast, R.id.text, error, Toast.LENGTH_SHORT, 
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
		} else {
			// Disabled while the request is pending; both callbacks turn it back on.
			changePasswordBtn.setEnabled(false);
			String token = toolbox.getSharedPreference(this, "token");
			// Chooses the SSL service URL when HTTPS is enabled, otherwise the plain service URL.
			String url = toolbox.isHTTPSEnabled(this) ? toolbox.getAppServiceSSLUrl(this) : toolbox.getAppServiceUrl(this);
			// Inside the anonymous listeners "this" is the listener, so the activity is captured
			// here for toasts and logging.
			final Activity activity = this;
			HttpRPC.requestChangePassword(volleyTool, url, new Response.Listener<String>(){
				public void onResponse(String response) {
					changePasswordBtn.setEnabled(true);
					int status = 0;
					String error = null;
					try {
						JSONObject json = toolbox.buildJSONObject(response);
						// status stays 0 if parsing throws, so an unreadable body takes the
						// failure branch.
						status = json.optInt("status", 0);
						error = json.optString("error");
					} catch (JSONException e) {}
					if (status == 1) {
						toolbox.toast(activity, R.layout.toast, R.id.text, "密码修改成功", Toast.LENGTH_SHORT, 
								Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
						// Finishes only on status 1; on failure the user stays on the form to try
						// again.
						finish();
					} else {
						if (toolbox.isEmptyString(error)) {
							toolbox.toast(activity, R.layout.toast, R.id.text, "密码修改失败", Toast.LENGTH_SHORT, 
									Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
						} else {
							toolbox.toast(activity, R.layout.toast, R.id.text, error, Toast.LENGTH_SHORT, 
									Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
						}
					}
				}
			}, new Response.ErrorListener(){
				// No toast here: a network failure just re-enables the button and logs the error,
				// fully in debug mode and only its message otherwise.
				public void onErrorResponse(VolleyError error) {
					changePasswordBtn.setEnabled(true);
					if (toolbox.isDebugMode(activity)) {
    					toolbox.debug(activity, "", error);
    				} else {
    					toolbox.debug(activity, error.getMessage());
    				}
				}
			}, token, PasswordUtil.wrap(password), PasswordUtil.wrap(np), REQUEST_TAG);
		}
	}
}
