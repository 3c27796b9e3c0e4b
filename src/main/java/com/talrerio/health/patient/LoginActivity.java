/*
 * Runs the patient login screen and the steps after a successful login. The login button checks
 * the mobile number, password and, when needed, an image verify code, then sends them through
 * HttpRPC. A success stores userId and token, fetches the profile and tries the chat login, and
 * each of these ends in switch2MainActivity. The verify-code row depends on a per-number flag kept
 * in UserSpec, and currentVerifyCodeKey carries the key of the last image into the next login
 * request. All requests use REQUEST_TAG: the queue stops on pause, starts on resume, and tagged
 * requests are cancelled on destroy.
 */
package com.talrerio.health.patient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMGroupManager;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.local.PasswordUtil;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.rpc.HttpRPC;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoginActivity extends LocalTopBarActivity
{
	// Constants
	private static final String REQUEST_TAG = LoginActivity.class.getName();
	/**
	 * Request code for RegisterActivity; onActivityResult matches it to put the newly registered
	 * number into the mobile field.
	 */
	private static final int ACTIVITY_REGISTER = 1;
	
	// Data members
	private VolleyTool volleyTool = null;
	/**
	 * Overwritten by each login response that parses, so a response without "hasIdentCode" resets
	 * it to false; an empty response leaves the earlier value.
	 */
	private boolean verifyCodeRequired = false;
	/**
	 * Key of the verify-code image last received, sent with the login request; null until the
	 * first image response arrives.
	 */
	private String currentVerifyCodeKey = null;
	
	// GUI components
	private TextView versionNameText;
	private EditText mobileText;
	private EditText passwordText;
	private LinearLayout verifyCodeRow;
	private EditText verifyCodeText;
	private ImageView verifyCodeImage;
	private TextView passwordLostAction;
	private ImageButton loginBtn;
	private TextView registerAction;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_login);
		// Created before init, because init may already send the verify-code image request.
		this.volleyTool = new VolleyTool(this);
		this.initTopBar();
		this.init();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		this.volleyTool.stop();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		this.volleyTool.start();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Drops pending tagged requests so their callbacks do not reach this finished activity's
		// views.
		this.volleyTool.cancelAll(REQUEST_TAG);
		this.volleyTool.stop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case ACTIVITY_REGISTER:
			if(resultCode == Activity.RESULT_OK)
			{
				// On RESULT_OK the registration screen is expected to return the number under the
				// "mobile" extra.
				String mobile = data.getStringExtra("mobile");
				this.mobileText.setText(mobile);
			}
			
			break;
		default:
			
			break;
		}
	}

	/**
	 * 初始化自定义的顶部条
	 */
	private void initTopBar()
	{
		// The title is set only when this activity has the custom top bar.
		if(this.isTopBarAwared())
		{
			TextView title = this.getTitleText();
			title.setText(R.string.login);
			title.setVisibility(View.VISIBLE);
		}
	}

	private void init()
	{
		this.mobileText = (EditText)this.findViewById(R.id.mobile);
		this.passwordText = (EditText)this.findViewById(R.id.password);
		this.verifyCodeRow = (LinearLayout)this.findViewById(R.id.verify_code_row);
		this.verifyCodeText = (EditText)this.findViewById(R.id.verify_code);
		this.verifyCodeImage = (ImageView)this.findViewById(R.id.verify_code_image);
		this.loginBtn = (ImageButton)this.findViewById(R.id.login_btn);
		this.passwordLostAction = (TextView)this.findViewById(R.id.password_lost);
		this.registerAction = (TextView)this.findViewById(R.id.register);
		this.versionNameText = (TextView)this.findViewById(R.id.version_name_text);
		
		// setFlags replaces every paint flag, anti-aliasing included, so anti-aliasing is switched
		// back on right after the underline.
		this.passwordLostAction.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		this.passwordLostAction.getPaint().setAntiAlias(true);
		this.registerAction.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		this.registerAction.getPaint().setAntiAlias(true);
		
		// The last number tried is saved at each login attempt; when present, it is filled in and
		// focus moves to the password.
		String recentMobile = this.toolbox.getSharedPreference(this, "recentMobile");
		
		if(!this.toolbox.isEmptyString(recentMobile))
		{
			this.mobileText.setText(recentMobile);
			this.passwordText.requestFocus();
		}
		else
			this.mobileText.requestFocus();
		
		// Row visibility is decided for the pre-filled number, so a flagged number shows the row
		// and its image at once.
		this.showHideVerifyCodeRow();
		
		String versionName = this.toolbox.getVersionName(this);
		this.versionNameText.setText("版本号：" + versionName);
		
		this.loginBtn.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				loginNow();
			}
		});
		
		this.passwordLostAction.setOnTouchListener(new OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning true on ACTION_DOWN is what lets this listener receive the matching
				// ACTION_UP; the press darkens the text and the release restores green and opens
				// the screen.
				boolean res = false;
				
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					res = true;
					passwordLostAction.setTextColor(getResources().getColor(R.color.black));
					break;
					
				case MotionEvent.ACTION_UP:
					res = true;
					passwordLostAction.setTextColor(getResources().getColor(R.color.light_green));
					toolbox.startActivity(LoginActivity.this, PasswordLostActivity.class, null);
					break;
					
				default:
					break;
				}
				
				return res;
			}
		});
		
		this.registerAction.setOnTouchListener(new OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean res = false;
				
				switch(event.getAction())
				{
				
				case MotionEvent.ACTION_DOWN:
					res = true;
					registerAction.setTextColor(getResources().getColor(R.color.black));
					break;
					
				case MotionEvent.ACTION_UP:
					res = true;
					registerAction.setTextColor(getResources().getColor(R.color.light_green));
					// Started for a result so the registered number comes back through
					// onActivityResult.
					toolbox.startActivityForResult(LoginActivity.this, RegisterActivity.class, ACTIVITY_REGISTER, null);
					break;
					
				default:
					
					break;
				}
				
				return res;
			}
		});
	}
	
	/**
	 * 登录
	 */
	private void loginNow()
	{
		// Without a connection only the network warning is shown, and no field is checked.
		if(this.toolbox.isConnected(this))
		{
			String mobile = this.toolbox.readText(this.mobileText);
			String password = this.toolbox.readText(this.passwordText);
			String verifyCode = this.toolbox.readText(this.verifyCodeText);
			
			// Checks run in order and only the first failing one shows its toast.
			if(this.toolbox.isEmptyString(mobile) || !this.toolbox.isMobile(mobile))
				this.displayToast("请输入有效的手机号码", Toast.LENGTH_SHORT);
			else if(this.toolbox.isEmptyString(password))
				this.displayToast("请输入密码", Toast.LENGTH_SHORT);
			else if(this.toolbox.isEmptyString(verifyCode) && UserSpec.isMobileIdentityRequired(this, mobile))
			{
				// A code is demanded only for numbers that UserSpec has flagged; other numbers log
				// in with an empty code.
				this.displayToast("请输入验证码", Toast.LENGTH_SHORT);
				// The row may have been hidden for an earlier number, so it is shown for this one.
				this.showHideVerifyCodeRow();
			}
			else
			{
				// The password text is passed through PasswordUtil.wrap, and only the wrapped
				// value goes into the request.
				password = PasswordUtil.wrap(password);
				// Stays disabled until one of the two callbacks re-enables it, so a second login
				// cannot be sent while one is pending.
				this.loginBtn.setEnabled(false);
				this.displayMessageDialog("请稍候");
				String serviceUrl = this.toolbox.isHTTPSEnabled(this) ? this.toolbox.getAppServiceSSLUrl(this) : this.toolbox.getAppServiceUrl(this);
				// Saved before the reply, so a failed attempt still pre-fills the number next
				// time.
				this.toolbox.setSharedPreference(this, "recentMobile", mobile);
				
				HttpRPC.requestLogin(volleyTool, serviceUrl, new Listener<String>()
				{

					@Override
					public void onResponse(String response)
					{
						// With these defaults, an empty or unparseable response leaves status 0
						// and token null and falls into the failure branch.
						int status = 0;
						int userId = 0;
						String token = null;
						JSONArray familyMembersData = null;
						String error = null;
						
						if(!toolbox.isEmptyString(response))
						{
							try {
								JSONObject json = toolbox.buildJSONObject(response);
								status = json.optInt("status", 0);
								userId = json.optInt("userId", 0);
								token = json.optString("token", "");
								familyMembersData = json.optJSONArray("familyData");
								error = json.optString("error");
								verifyCodeRequired = json.optBoolean("hasIdentCode", false);
							} catch (JSONException e) {
								toolbox.debug(LoginActivity.this, "", e);
							}
						}
						
						// Both are needed: status 1 with an empty token still counts as a failure.
						if(status == 1 && !toolbox.isEmptyString(token))
						{
							toolbox.setSharedPreference(LoginActivity.this, "userId", String.valueOf(userId));
							toolbox.setSharedPreference(LoginActivity.this, "token", token);
							
							if(familyMembersData != null)
								UserSpec.setUserFamilyMembersHealthData(LoginActivity.this, userId, familyMembersData);
							
							// Clearing the flag hides the verify-code row for this number on the
							// next visit.
							UserSpec.setMobileIdentityRequired(LoginActivity.this, mobile, false);
							dismissMessageDialog();
							// Continues asynchronously, so the button is re-enabled below before
							// the profile reply arrives.
							prepare2NextActivity();
						}
						else
						{
							dismissMessageDialog();
							
							if(!toolbox.isEmptyString(error))
							{
								toolbox.debug(LoginActivity.this, error);
								displayToast(error, Toast.LENGTH_SHORT);
							}
							else
								displayToast("登录失败，请检查手机号与密码是否匹配", Toast.LENGTH_SHORT);
							
							// When the server asks for a code, the number is flagged and the row
							// reloads with a fresh image and key.
							if(verifyCodeRequired)
							{
								UserSpec.setMobileIdentityRequired(LoginActivity.this, mobile, true);
								showHideVerifyCodeRow();
							}
						}
						
						loginBtn.setEnabled(true);
					}
					
				}, new ErrorListener()
				{

					@Override
					public void onErrorResponse(VolleyError error)
					{
						// A failed request leaves the verify-code flag and row as they were.
						loginBtn.setEnabled(true);
						toolbox.debug(LoginActivity.this, "", error);
						dismissMessageDialog();
						displayToast("发送请求失败，请重试", Toast.LENGTH_SHORT);
					}
				}, mobile, password, currentVerifyCodeKey, verifyCode, REQUEST_TAG);
			}
				
		}
		else
			this.displayToast(R.string.warning_network_disconnected, Toast.LENGTH_SHORT);
	}
	
	/**
	 * Each call for a flagged number fetches a new image and replaces currentVerifyCodeKey, so the
	 * code typed must match the latest image.
	 */
	private void showHideVerifyCodeRow()
	{
		String mobile = this.toolbox.readText(this.mobileText);
		
		if(UserSpec.isMobileIdentityRequired(this, mobile))
		{
			this.verifyCodeRow.setVisibility(View.VISIBLE);
			
			String imageVerifyCodeServiceUrl = this.toolbox.getVerifyCodeServiceUrl(this);
			
			HttpRPC.requestImageVerifyCode(this.volleyTool, imageVerifyCodeServiceUrl, new Listener<String>()
			{

				@Override
				public void onResponse(String response)
				{
					boolean status = false;
					String imageUrl = null;
					
					try {
						JSONObject jsonObj = toolbox.buildJSONObject(response);
						status = jsonObj.optBoolean("status", false);
						// The key is stored even when status is false, but the image is loaded
						// only when status is true.
						currentVerifyCodeKey = jsonObj.optString("key", "");
						imageUrl = jsonObj.optString("url", "");
					} catch (JSONException e) {
					}
					
					if(status)
						displayVerifyCodeImage(imageUrl);
				}
			}, new ErrorListener()
			{

				@Override
				public void onErrorResponse(VolleyError error)
				{
					toolbox.debug(LoginActivity.this, "", error);
				}
			}, REQUEST_TAG);
		}
		else
			this.verifyCodeRow.setVisibility(View.GONE);
	}
	
	private void displayVerifyCodeImage(String imageUrl)
	{
		HttpRPC.requestImage(this.volleyTool, new Listener<Bitmap>()
		{

			@Override
			public void onResponse(Bitmap response)
			{
				// A null bitmap leaves whatever image was shown before.
				if(response != null)
					verifyCodeImage.setImageBitmap(response);
			}
		}, new ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				toolbox.debug(LoginActivity.this, "", error);
			}
		}, imageUrl, 320, 80, Bitmap.Config.ARGB_8888, REQUEST_TAG);
	}

	private void prepare2NextActivity()
	{
		// Token saved by the successful login; it authorises the profile query.
		String token = this.toolbox.getSharedPreference(this, "token");
		String appServiceUrl = this.toolbox.isHTTPSEnabled(this) ? this.toolbox.getAppServiceSSLUrl(this) : this.toolbox.getAppServiceUrl(this);
		// Kept as Context so the anonymous callbacks can pass it to UserSpec and toolbox.
		final Context activity = this;
		this.displayMessageDialog("正在加载数据");
		
		HttpRPC.requestProfileQuery(this.volleyTool, appServiceUrl, new Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				if(!toolbox.isEmptyString(response))
				{
					try {
						JSONObject json = toolbox.buildJSONObject(response);
						int userId = json.optInt("userId", 0);
						
						// The profile is stored under this userId; initChatEnviroment reads it
						// back using the userId saved at login.
						if(userId > 0)
						{
							UserSpec.setUserProfile(activity, userId, json);
							
							// 初始化聊天环境
							initChatEnviroment();
							return;
						}
					} catch (JSONException e) {
					}
				}
				// An empty or unreadable profile, or one without a positive userId, goes on to the
				// main screen without the chat login, as a failed query does.
				switch2MainActivity();
			}
		}, new ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				// Debug mode logs the whole error; otherwise only its message is logged.
				if(toolbox.isDebugMode(activity))
					toolbox.debug(activity, "", error);
				else
					toolbox.debug(activity, error.getMessage());
				
				switch2MainActivity();
			}
		}, token, REQUEST_TAG);
	}
	
	private void initChatEnviroment()
	{
		// The chat SDK is initialised before its options are read and before the login call.
		EMChat.getInstance().init(this);
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		options.setAcceptInvitationAlways(true);
		options.setNotificationEnable(true);
		options.setNoticeBySound(true);
		options.setNoticedByVibrate(false);
		options.setUseSpeaker(false);
		
		// 登录聊天服务器
		String userIdString = this.toolbox.getSharedPreference(this, "userId");
		// With no stored userId nothing further happens here: no chat login and no switch to the
		// main screen.
		if(!this.toolbox.isEmptyString(userIdString))
		{
			// Reads the profile stored by prepare2NextActivity; a null profile leaves both name
			// and mapping null.
			JSONObject userProfileJson = UserSpec.getUserProfile(this, Integer.parseInt(userIdString));
			String name = null;
			
			if(userProfileJson != null)
				name = userProfileJson.optString("name", "");
			
			JSONObject mappingJson = null;
			
			if(userProfileJson != null)
				mappingJson = userProfileJson.optJSONObject("mapping");
			
			// Chat credentials come from the profile's "mapping" object. Without one, or when the
			// chat login fails, the main screen opens without the chat.
			if(mappingJson != null)
			{
				String eid = mappingJson.optString("id", "");
				String epassword = mappingJson.optString("passwd", "");
				// Final copy for the callback; a null or empty nick is skipped, so the chat
				// nickname stays unchanged.
				final String nick = name;
				
				EMChatManager.getInstance().login(eid, epassword, new EMCallBack()
				{
					@Override
					public void onSuccess()
					{
						toolbox.info(LoginActivity.this, "登录环信聊天服务器成功");
						// Groups and conversations are loaded before the main screen opens.
						EMGroupManager.getInstance().loadAllGroups();
						EMChatManager.getInstance().loadAllConversations();
						
						if(!toolbox.isEmptyString(nick))
							EMChatManager.getInstance().updateCurrentUserNick(nick);
						
						switch2MainActivity();
					}
					
					@Override
					public void onProgress(int progress, String status)
					{
						toolbox.info(LoginActivity.this, "正在登录环信聊天服务器");
					}
					
					@Override
					public void onError(int code, String message)
					{
						toolbox.error(LoginActivity.this, "登录环信聊天服务器出错（" + code + " / " + message + "）");
						// A failed chat login still opens the main screen; only the error is
						// logged.
						switch2MainActivity();
					}
				});
			}
			else
				switch2MainActivity();
		}
	}
	
	/**
	 * Closes the wait dialog, slides to MainActivity, then finishes so Back does not return to the
	 * login screen.
	 */
	private void switch2MainActivity()
	{
		dismissMessageDialog();
		toolbox.startActivity(this, MainActivity.class, null, R.anim.in_from_right, R.anim.out_to_left);
		finish();
	}
}
