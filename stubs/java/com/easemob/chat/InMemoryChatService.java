// Stand-in for the Easemob 2.x / Hyphenate chat SDK: a small in-memory chat service written from
// this app's calls, not the vendor's code. This class is the "server" side and the test hooks.
package com.easemob.chat;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 内存聊天服务的服务器端：账号表、在线开关和一条"网络"线程，两个客户端（com.easemob 与 com.hyphenate）共用。
 * <p>
 * 给测试和启动示例用的入口（都是静态方法）：
 * <ul>
 * <li>{@link #registerAccount(String, String)} 登记一个聊天账号（应用服务器给每个用户和医生的 mapping {id, passwd}）；
 * 未登记的账号在第一次登录时开通，之后只有密码一致才能登录</li>
 * <li>{@link #setOnline(boolean)} 让服务离线/上线：离线时登录和发送都失败（onError），消息标为 FAIL</li>
 * <li>{@link #receiveMessage(String, String)} 让对方给当前登录账号发一条文本消息：放入会话并广播新消息</li>
 * <li>{@link #awaitIdle()} 等网络线程做完已排队的登录、发送（及其回调）</li>
 * <li>{@link #reset()} 回到初始状态：无账号、在线、未登录、无会话</li>
 * </ul>
 * 回调（EMCallBack）在网络线程上调用；收到的消息放入会话以及广播都在主线程上进行。
 */
public final class InMemoryChatService {

	/**
	 * 错误码：服务离线
	 */
	public static final int ERROR_SERVICE_OFFLINE = 1;

	/**
	 * 错误码：账号未登记或密码错误
	 */
	public static final int ERROR_AUTHENTICATION = 2;

	/**
	 * 错误码：发送方没有登录
	 */
	public static final int ERROR_NOT_LOGGED_IN = 3;

	private static final Map<String, String> accounts = new ConcurrentHashMap<String, String>();

	private static volatile boolean online = true;

	private static final ExecutorService network = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "InMemoryChatService");
			thread.setDaemon(true);
			return thread;
		}
	});

	private InMemoryChatService() {
	}

	/**
	 * 登记（或改密码）一个聊天账号
	 */
	public static void registerAccount(String id, String passwd) {
		accounts.put(id, passwd);
	}

	/**
	 * 让服务上线（true，默认）或离线（false）
	 */
	public static void setOnline(boolean value) {
		online = value;
	}

	public static boolean isOnline() {
		return online;
	}

	/**
	 * 对方 fromId 给当前登录账号发来一条文本消息。消息（RECEIVE、SUCCESS）放入与 fromId 的会话，
	 * 该会话未读数加一，并广播 EMChatManager.getNewMessageBroadcastAction()（附加 "msgid"、"from"）。
	 * 在主线程上调用时立即放入会话，广播在主线程空闲时送达；在其他线程调用时两者都交给主线程。
	 * @return 这条消息
	 * @throws IllegalStateException 没有账号登录时
	 */
	public static EMMessage receiveMessage(String fromId, String text) {
		EMChatManager manager = EMChatManager.getInstance();
		String owner = manager.getCurrentUser();
		if (owner == null) {
			throw new IllegalStateException("no chat account is logged in");
		}
		EMMessage message = new EMMessage(EMMessage.Type.TXT, EMMessage.Direct.RECEIVE, fromId, owner);
		message.addBody(new TextMessageBody(text));
		message.status = EMMessage.Status.SUCCESS;
		manager.deliver(message);
		return message;
	}

	/**
	 * 等到调用之前排队的网络操作（登录、发送及其回调）都做完；不要在回调里调用
	 */
	public static void awaitIdle() {
		try {
			network.submit(new Runnable() {
				@Override
				public void run() {
				}
			}).get();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 回到初始状态：清空账号和会话，上线，com.easemob 客户端退出登录
	 */
	public static void reset() {
		accounts.clear();
		online = true;
		EMChatManager.getInstance().reset();
		EMChat.getInstance().reset();
	}

	/**
	 * 检查一次登录，返回 0 表示成功，否则为错误码（两个客户端共用）
	 */
	public static int checkLogin(String id, String passwd) {
		if (!online) {
			return ERROR_SERVICE_OFFLINE;
		}
		if (id == null || id.isEmpty() || passwd == null || passwd.isEmpty()) {
			return ERROR_AUTHENTICATION;
		}
		// 应用服务器给出的账号（mapping）在第一次登录时开通，之后密码必须一致
		String known = accounts.putIfAbsent(id, passwd);
		if (known != null && !known.equals(passwd)) {
			return ERROR_AUTHENTICATION;
		}
		return 0;
	}

	/**
	 * 错误码的说明
	 */
	public static String describe(int code) {
		switch (code) {
		case ERROR_SERVICE_OFFLINE:
			return "chat service is offline";
		case ERROR_AUTHENTICATION:
			return "unknown account or wrong password";
		case ERROR_NOT_LOGGED_IN:
			return "sender is not logged in";
		default:
			return "error " + code;
		}
	}

	/**
	 * 在网络线程上执行（两个客户端共用）
	 */
	public static void runOnNetworkThread(Runnable task) {
		network.execute(task);
	}

	static void runOnMainThread(Runnable task) {
		Looper main = Looper.getMainLooper();
		if (Looper.myLooper() == main) {
			task.run();
		} else {
			new Handler(main).post(task);
		}
	}
}
