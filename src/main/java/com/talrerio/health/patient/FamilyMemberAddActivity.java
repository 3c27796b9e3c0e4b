/*
 * Collects the mobile number, password and nickname of another registered user, validates them and
 * asks the server to add that user as a followed family member. On success it sets RESULT_OK and
 * finishes, so the grid page that started it redraws and reloads. On failure it shows the server's
 * error text or a default message. The add button stays disabled while a request is in flight and
 * is re-enabled in either callback.
 */
package com.talrerio.health.patient;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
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

/**
 * 家属添加页
 */
public final class FamilyMemberAddActivity extends LocalTopBarActivity {

	/**
	 * Started in onResume and stopped in onPause; onDestroy cancels any request still tagged with
	 * REQUEST_TAG.
	 */
	private VolleyTool volleyTool = null;
	private static final String REQUEST_TAG = FamilyMemberAddActivity.class.getName();
	
	private EditText mobileEdit;
	private EditText passwordEdit;
	private EditText nicknameEdit;
	private ImageButton addFamilyMemberBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family_member_add);
		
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
			//标题
			TextView title = getTitleText();
			title.setText(R.string.add_family_member);
			title.setVisibility(View.VISIBLE);
			
			//返回
			ImageButton leftBtn = getLeftBtn();
			leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			leftBtn.setVisibility(View.VISIBLE);
			leftBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					finish();
				}
				
			});
		}
	}
	
	private void init() {
		mobileEdit = (EditText) findViewById(R.id.mobile);
		passwordEdit = (EditText) findViewById(R.id.password);
		nicknameEdit = (EditText) findViewById(R.id.nickname);
		addFamilyMemberBtn = (ImageButton) findViewById(R.id.add_family_member_btn);
		
		mobileEdit.requestFocus();
		mobileEdit.setHint("请输入您添加用户的注册手机号码");
		passwordEdit.setHint("请输入您添加用户的密码");
		nicknameEdit.setHint("请输入您对添加用户的昵称");
		
		addFamilyMemberBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				addFamilyMemberNow();
			}
			
		});
	}
	
	private void addFamilyMemberNow() {
		// Without a network connection only a warning toast is shown; no fields are read or
		// validated.
		boolean isConnected = toolbox.isConnected(this);
		if (isConnected) {
			//有网络连接
			String mobile = toolbox.readText(mobileEdit);
			String password = toolbox.readText(passwordEdit);
			String nickname = toolbox.readText(nicknameEdit);
			
			// The checks run in order, and the first one that fails shows its toast and returns
			// before the button is disabled, so the user can correct the field and retry.
			if (toolbox.isEmptyString(mobile) || !toolbox.isMobile(mobile)) {
				showToast("请输入有效的手机号码");
				return;
			}
			
			if (toolbox.isEmptyString(password)) {
				showToast("请输入密码");
				return;
			}
			//转码
			password = PasswordUtil.wrap(password);
			
			if (toolbox.isEmptyString(nickname)) {
				showToast("请输入昵称");
				return;
			}
			
			//昵称长度不能超过二十个字符
			if (nickname.length() > 20) {
				showToast("昵称长度不可超过二十");
				return;
			}
			
			// Disabled to block a second submission until one of the callbacks re-enables it.
			addFamilyMemberBtn.setEnabled(false);
			String appServiceUrl = toolbox.getAppServiceUrl(FamilyMemberAddActivity.this);
			String token = toolbox.getSharedPreference(FamilyMemberAddActivity.this, "token");
			HttpRPC.requestAddFocusUser(volleyTool, appServiceUrl, new Response.Listener<String>() {
				
				@Override
				public void onResponse(String response) {
					addFamilyMemberBtn.setEnabled(true);
					
					JSONObject rso = null;
					String errorMessage = null;
					int success = 0;
					
					try {
						rso = toolbox.buildJSONObject(response);	
						success = rso.optInt("status", 0);
						errorMessage = rso.optString("error");
					} catch (JSONException e) {
					}
					
					// Only a status of exactly 1 counts as success; a parse failure leaves success
					// at 0 and falls to the error toast.
					if (success == 1) {
						//成功
						onFamilyMemberAdded();
					} else {
						if (toolbox.isEmptyString(errorMessage)) {
							showToast("添加成员失败");
						} else {
							showToast(errorMessage);
						}
					}
				}
				
			}, new Response.ErrorListener() {
				
				@Override
				public void onErrorResponse(VolleyError error) {
					if (toolbox.isDebugMode(FamilyMemberAddActivity.this)) {
						toolbox.debug(FamilyMemberAddActivity.this, "", error);
					} else {
						toolbox.debug(FamilyMemberAddActivity.this, error.getMessage());
					}
					
					addFamilyMemberBtn.setEnabled(true);
				}
				
			}, token, mobile, password, nickname, 0, REQUEST_TAG);
		} else {
			//无网络连接
			toolbox.toast(this, R.layout.toast, R.id.text, R.string.warning_network_disconnected, Toast.LENGTH_SHORT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
		}
	}
	
	private void onFamilyMemberAdded() {
		showToast("添加成员成功");
		
		//携带数据
		Intent data = new Intent();
		setResult(RESULT_OK, data);
		
		finish();
	}
	
    /**
     * Every message uses the shared toast layout, shown at the bottom centre and offset by 50.
     */
    private void showToast(String message) {
		toolbox.toast(this, R.layout.toast, R.id.text, message, Toast.LENGTH_SHORT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
	}
    
}
