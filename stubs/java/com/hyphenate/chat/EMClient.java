// Stand-in for the Hyphenate chat SDK: a client of the small in-memory chat service in
// com.easemob.chat.InMemoryChatService (same accounts and online switch), not the vendor's code.
package com.hyphenate.chat;

import com.easemob.chat.InMemoryChatService;
import com.hyphenate.EMCallBack;

/**
 * 聊天客户端：登录、退出、音视频通话（callManager）。账号表和在线开关与 com.easemob 客户端共用（InMemoryChatService），
 * 登录状态各自保存
 */
public class EMClient {

	private static final EMClient instance = new EMClient();

	private volatile String currentUser;

	private final EMCallManager callManager = new EMCallManager();

	public static EMClient getInstance() {
		return instance;
	}

	/**
	 * 登录：账号已登记且密码一致、服务在线时成功，否则 onError；回调在服务的网络线程上
	 */
	public void login(final String username, final String password, final EMCallBack callback) {
		InMemoryChatService.runOnNetworkThread(new Runnable() {
			@Override
			public void run() {
				int code = InMemoryChatService.checkLogin(username, password);
				if (code == 0) {
					currentUser = username;
					callback.onSuccess();
				} else {
					callback.onError(code, InMemoryChatService.describe(code));
				}
			}
		});
	}

	/**
	 * 音视频通话管理
	 */
	public EMCallManager callManager() {
		return callManager;
	}

	/**
	 * 是否已登录（登录成功后、退出前）
	 */
	public boolean isLoggedInBefore() {
		return currentUser != null;
	}

	/**
	 * 退出登录，立即生效；callback 可为 null，不为 null 时在网络线程上回调 onSuccess
	 * @param unbindToken 是否解绑推送；内存服务没有推送，忽略
	 * @return 0
	 */
	public int logout(boolean unbindToken, final EMCallBack callback) {
		currentUser = null;
		if (callback != null) {
			InMemoryChatService.runOnNetworkThread(new Runnable() {
				@Override
				public void run() {
					callback.onSuccess();
				}
			});
		}
		return 0;
	}
}
