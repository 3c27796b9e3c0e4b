// Stand-in for the Easemob 2.x chat SDK: part of a small in-memory chat service (see
// InMemoryChatService), written from this app's calls, not the vendor's code.
package com.easemob.chat;

import android.content.Context;

/**
 * 聊天服务入口：init 记下应用的 Context，之后的广播（新消息、回执）都从它发出
 */
public class EMChat {

	private static final EMChat instance = new EMChat();

	private volatile Context appContext;

	private boolean autoLogin = true;

	public static EMChat getInstance() {
		return instance;
	}

	/**
	 * 记下应用的 Context（传入 Activity 或 Service 时取其 ApplicationContext），可重复调用
	 */
	public void init(Context context) {
		Context application = context.getApplicationContext();
		appContext = application != null ? application : context;
	}

	/**
	 * 是否自动登录；内存服务不保存会话，重启后总要重新登录，这里只记下选项
	 */
	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	/**
	 * 是否已有账号登录成功
	 */
	public boolean isLoggedIn() {
		return EMChatManager.getInstance().isLoggedIn();
	}

	Context getAppContext() {
		return appContext;
	}

	void reset() {
		appContext = null;
		autoLogin = true;
	}
}
