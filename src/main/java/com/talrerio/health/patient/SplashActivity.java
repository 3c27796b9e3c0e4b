/*
 * Startup screen that waits, then decides where the app opens. It goes to the introduction when
 * the stored version marker is missing or differs from the current version code, or in develop
 * mode. Otherwise it goes to login when there is no token, or in develop mode. In every other case
 * it sets up the chat SDK, logs into chat with credentials from the stored user profile, and opens
 * either the favourite-index setup or the main screen. The delay runs once on a one-thread
 * scheduled pool, whose task posts an empty message to a Handler so that the routing runs on the
 * UI thread. Each route starts the next activity and finishes this one, and the chat route does so
 * from the login callback.
 */
package com.talrerio.health.patient;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.trinea.android.common.service.impl.ImageCache;
import cn.trinea.android.common.util.CacheManager;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.talrerio.health.patient.local.UserSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SplashActivity extends LocalBaseActivity {

	/**
	 * The pool is keyed by class name. It is created with one thread only when absent and is
	 * reused if this screen starts again.
	 */
	private static final String LOCAL_THREAD_POOL_ID = SplashActivity.class.getName();

	/**
	 * The Handler is created with the activity on the main thread, so handleMessage and
	 * switchActivity run there rather than on the pool thread.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler switchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switchActivity();
		}
	};

	private void switchActivity() {
		
		String introductionDisplayed = this.toolbox.getSharedPreference(this, "introduction_showed");
		String currentVersion = String.valueOf(toolbox.getVersionCode(this));
		// For example, a stored marker "12" with version code 13 shows the introduction. The
		// marker is saved first, so the next launch skips it unless develop mode is on.
		if (this.toolbox.isEmptyString(introductionDisplayed) || !introductionDisplayed.equals(currentVersion) || this.toolbox.isDevelopMode(this)) {

			this.toolbox.setSharedPreference(this, "introduction_showed", currentVersion);
			
			this.toolbox.startActivity(this, IntroductionsActivity.class, null);
			finish();
			return;
		}

		// Being offline only shows a toast, and routing carries on unchanged.
		if (!this.toolbox.isConnected(this)) {
			String msg = "网络连接未开启，请确认网络通畅";
			displayToast(msg, Toast.LENGTH_SHORT);
		}

		String token = this.toolbox.getSharedPreference(this, "token");
		boolean logined = !this.toolbox.isEmptyString(token);
		// Develop mode always sends the user to login, even when a token is stored.
		if (logined && !this.toolbox.isDevelopMode(this)) {
			initChatEnviroment();
		} else {
			this.toolbox.startActivity(this, LoginActivity.class, null, R.anim.in_from_right, R.anim.out_to_left);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// The shared image cache is initialised here only when the toolbox reports it enabled and
		// the manager returns a cache.
		if (this.toolbox.isImageCacheEnabled(this)) {
			ImageCache imageCache = CacheManager.getImageCache();
			if (imageCache != null) {
				imageCache.initData(this, "imageCacheTag");
			}
		}
		
		SwitchTask task = new SwitchTask();
		if (!this.toolbox.isLocalScheduledThreadPoolExist(LOCAL_THREAD_POOL_ID)) {
			this.toolbox.initialLocalScheduledThreadPool(LOCAL_THREAD_POOL_ID, 1);
		}
		// Runs the task a single time after a delay of 1000.
		this.toolbox.executeOneTimeInThreadPool(LOCAL_THREAD_POOL_ID, task, 1000);
	}

	private class SwitchTask implements Runnable {
		@Override
		public void run() {
			switchHandler.sendEmptyMessage(0);
		}
	}

	private void initChatEnviroment() {
		
		EMChat.getInstance().init(this);
		// Auto-login is turned off so that the explicit login below, with the mapped credentials,
		// is the one that signs in.
		EMChat.getInstance().setAutoLogin(false);
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		options.setAcceptInvitationAlways(true);
		options.setNotificationEnable(true);
		options.setNoticeBySound(true);
		options.setNoticedByVibrate(false);
		options.setUseSpeaker(false);
		options.setNumberOfMessagesLoaded(20);
		
		String userIdString = this.toolbox.getSharedPreference(this, "userId");
		if (!this.toolbox.isEmptyString(userIdString)) {
			
			// The stored id is parsed as an int. A null profile gives no mapping, so lastStep runs
			// without a chat login.
			JSONObject user = UserSpec.getUserProfile(this, Integer.parseInt(userIdString));
			final String nickName = user != null ? user.optString("name", "") : null;

			JSONObject mapping = user != null ? user.optJSONObject("mapping") : null;
			if (mapping != null) {
				
				String eid = mapping.optString("id", "");
				String epassword = mapping.optString("passwd", "");
				
				// Success and error both call lastStep, so a failed chat login still moves the
				// user on. The nickname is sent only on success and only when it is non-empty.
				EMChatManager.getInstance().login(eid, epassword, new EMCallBack() {
					@Override
					public void onSuccess() {
						SplashActivity.this.toolbox.info(SplashActivity.this, "登录环信聊天服务器成功");
						EMChatManager.getInstance().loadAllConversations();
						if (!SplashActivity.this.toolbox.isEmptyString(nickName)) {
							EMChatManager.getInstance().updateCurrentUserNick(nickName);
						}
						lastStep();
					}
					@Override
					public void onError(int code, String message) {
						SplashActivity.this.toolbox.error(SplashActivity.this, "登录环信聊天服务器出错（" + code + " / " + message + "）");
						lastStep();
					}
					@Override
					public void onProgress(int progress, String status) {
						SplashActivity.this.toolbox.info(SplashActivity.this, "正在登录环信聊天服务器");
					}
				});
			} else {
				lastStep();
			}
		} else {
			this.toolbox.startActivity(this, LoginActivity.class, null, R.anim.in_from_right, R.anim.out_to_left);
			finish();
		}
	}
	
	private void lastStep() {
		
		String targetActivity;
		
		// This is only reached when userId was non-empty.
		String userIdString = this.toolbox.getSharedPreference(this, "userId");
		JSONObject user = UserSpec.getUserProfile(this, Integer.parseInt(userIdString));
		JSONArray favoriteIndexes = user != null ? user.optJSONArray("favoriteIndexes") : null;
		// A null or empty array, e.g. a profile with "favoriteIndexes": [], sends the user to the
		// favourite-index setup, and any entry sends them to the main screen.
		if (favoriteIndexes == null || favoriteIndexes.length() <= 0) {
			targetActivity = "FavoriteIndexActivity";
		} else {
			targetActivity = "MainActivity";
		}
		
		if ("FavoriteIndexActivity".equals(targetActivity)) {
			this.toolbox.startActivity(this, FavoriteIndexActivity.class, null, R.anim.in_from_right, R.anim.out_to_left);
		} else {
			this.toolbox.startActivity(this, MainActivity.class, null, R.anim.in_from_right, R.anim.out_to_left);
		}
		finish();
	}
}
