// Stand-in for the Easemob 2.x chat SDK: part of a small in-memory chat service (see
// InMemoryChatService), written from this app's calls, not the vendor's code.
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;

import com.easemob.EMCallBack;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 聊天管理：登录、会话、发送消息。
 * 登录和发送的结果在服务的网络线程上回调 EMCallBack；会话的变化（收到消息）和广播在主线程上进行。
 * 广播从 EMChat.init 给的 Context 以普通广播（sendBroadcast）发出，只发给本应用（setPackage），附加数据：
 * "msgid"（消息 id）、"from"（新消息为发送方，回执为接收方）
 */
public class EMChatManager {

	private static final String NEW_MESSAGE_ACTION = "com.easemob.chat.NEW_MESSAGE";

	private static final String ACK_MESSAGE_ACTION = "com.easemob.chat.ACK_MESSAGE";

	private static final String DELIVERY_ACK_MESSAGE_ACTION = "com.easemob.chat.DELIVERY_ACK_MESSAGE";

	private static final EMChatManager instance = new EMChatManager();

	private EMChatOptions chatOptions = new EMChatOptions();

	// owner account -> other party (account or group) -> conversation
	private final Map<String, Map<String, EMConversation>> conversations = new HashMap<String, Map<String, EMConversation>>();

	private final Map<String, String> nicknames = new HashMap<String, String>();

	private volatile String currentUser;

	public static EMChatManager getInstance() {
		return instance;
	}

	public EMChatOptions getChatOptions() {
		return chatOptions;
	}

	/**
	 * 登录：账号已在服务中登记且密码一致、服务在线时成功，否则 onError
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

	boolean isLoggedIn() {
		return currentUser != null;
	}

	/**
	 * 当前登录的账号，未登录时为 null
	 */
	public String getCurrentUser() {
		return currentUser;
	}

	/**
	 * 设置当前账号的昵称，未登录时返回 false
	 */
	public boolean updateCurrentUserNick(String nick) {
		String user = currentUser;
		if (user == null) {
			return false;
		}
		synchronized (this) {
			nicknames.put(user, nick);
		}
		return true;
	}

	/**
	 * 载入当前账号的全部会话：每个会话只保留最近 numberOfMessagesLoaded 条为已载入
	 */
	public synchronized void loadAllConversations() {
		for (EMConversation conversation : conversationsOf(currentUser).values()) {
			conversation.loadLatest(chatOptions.getNumberOfMessagesLoaded());
		}
	}

	/**
	 * 当前账号与 username（对方账号或群号）的会话；同一对方总是返回同一个对象，没有时新建
	 */
	public synchronized EMConversation getConversation(String username) {
		return conversationOf(currentUser, username);
	}

	/**
	 * 在当前账号的全部会话中按 id 找消息（包括发送失败的），找不到时为 null
	 */
	public synchronized EMMessage getMessage(String msgId) {
		for (EMConversation conversation : conversationsOf(currentUser).values()) {
			EMMessage message = conversation.findMessage(msgId);
			if (message != null) {
				return message;
			}
		}
		return null;
	}

	/**
	 * 发送：消息立即存入发送方与接收方的会话，状态为 INPROGRESS；
	 * 随后在网络线程上，服务在线且发送方仍登录时标为 SUCCESS、回调 onSuccess，并广播送达回执和已读回执；
	 * 否则标为 FAIL、回调 onError。同一条消息可以再次发送（重试），不会在会话中重复
	 */
	public void sendMessage(final EMMessage message, final EMCallBack callback) {
		final String owner = message.getFrom();
		if (owner != null) {
			synchronized (this) {
				conversationOf(owner, message.getTo()).addMessage(message);
			}
		}
		message.status = EMMessage.Status.INPROGRESS;
		InMemoryChatService.runOnNetworkThread(new Runnable() {
			@Override
			public void run() {
				int code = 0;
				if (!InMemoryChatService.isOnline()) {
					code = InMemoryChatService.ERROR_SERVICE_OFFLINE;
				} else if (owner == null || !owner.equals(currentUser)) {
					code = InMemoryChatService.ERROR_NOT_LOGGED_IN;
				}
				if (code == 0) {
					message.status = EMMessage.Status.SUCCESS;
					callback.onSuccess();
					// The in-memory peer gets and reads the message at once.
					broadcast(DELIVERY_ACK_MESSAGE_ACTION, message.getMsgId(), message.getTo());
					// In the Easemob SDK the read receipt arrives only when the recipient's client
					// acknowledges the message, but here both receipts follow every successful
					// send.
					broadcast(ACK_MESSAGE_ACTION, message.getMsgId(), message.getTo());
				} else {
					message.status = EMMessage.Status.FAIL;
					callback.onError(code, InMemoryChatService.describe(code));
				}
			}
		});
	}

	/**
	 * 取回收到的消息的附件：内存服务的附件就是本地文件，文件存在时标为 SUCCESS，否则 FAIL
	 */
	public void asyncFetchMessage(EMMessage message) {
		boolean available = true;
		if (message.getBody() instanceof FileMessageBody) {
			String localUrl = ((FileMessageBody) message.getBody()).getLocalUrl();
			available = new File(localUrl).isFile();
		}
		// The status is set at once on the calling thread and no message callback runs, whereas
		// the SDK downloads the attachment in the background.
		message.status = available ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL;
	}

	/**
	 * 新消息广播的 action
	 */
	public String getNewMessageBroadcastAction() {
		return NEW_MESSAGE_ACTION;
	}

	/**
	 * 已读回执广播的 action
	 */
	public String getAckMessageBroadcastAction() {
		return ACK_MESSAGE_ACTION;
	}

	/**
	 * 送达回执广播的 action
	 */
	public String getDeliveryAckMessageBroadcastAction() {
		return DELIVERY_ACK_MESSAGE_ACTION;
	}

	/**
	 * 把对方发来的消息放入当前账号的会话（主线程上），未读数加一，并广播新消息
	 */
	void deliver(final EMMessage message) {
		final String owner = currentUser;
		InMemoryChatService.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (EMChatManager.this) {
					conversationOf(owner, message.getFrom()).receive(message);
				}
				broadcast(NEW_MESSAGE_ACTION, message.getMsgId(), message.getFrom());
			}
		});
	}

	synchronized void reset() {
		currentUser = null;
		conversations.clear();
		nicknames.clear();
		chatOptions = new EMChatOptions();
	}

	private void broadcast(final String action, final String msgId, final String from) {
		InMemoryChatService.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Context context = EMChat.getInstance().getAppContext();
				if (context != null) {
					Intent intent = new Intent(action);
					intent.setPackage(context.getPackageName());
					intent.putExtra("msgid", msgId);
					intent.putExtra("from", from);
					// A plain broadcast: Robolectric fails when ordered broadcasts to one receiver
					// overlap, and no listener of this app aborts a broadcast.
					context.sendBroadcast(intent);
				}
			}
		});
	}

	private Map<String, EMConversation> conversationsOf(String owner) {
		String key = owner != null ? owner : "";
		Map<String, EMConversation> result = conversations.get(key);
		if (result == null) {
			result = new HashMap<String, EMConversation>();
			conversations.put(key, result);
		}
		return result;
	}

	private EMConversation conversationOf(String owner, String username) {
		Map<String, EMConversation> ownerConversations = conversationsOf(owner);
		EMConversation conversation = ownerConversations.get(username);
		if (conversation == null) {
			conversation = new EMConversation();
			ownerConversations.put(username, conversation);
		}
		return conversation;
	}
}
