// Stand-in for the Easemob 2.x chat SDK: part of a small in-memory chat service (see
// InMemoryChatService), written from this app's calls, not the vendor's code.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * 当前账号与一个对方（账号或群）之间的会话。
 * 会话保存全部消息（相当于本地数据库），只把最近的一段"载入内存"：
 * getMsgCount、getMessage、getAllMessages 只看载入的部分，loadMoreMsgFromDB 再往前载入更早的消息。
 * 新发出和新收到的消息都追加在末尾并算作已载入。
 */
public class EMConversation {

	// Oldest first. Messages before index firstLoaded are stored but not loaded.
	private final List<EMMessage> messages = new ArrayList<EMMessage>();

	private int firstLoaded = 0;

	private int unreadMsgCount = 0;

	EMConversation() {
	}

	/**
	 * 已载入的消息条数
	 */
	public synchronized int getMsgCount() {
		return messages.size() - firstLoaded;
	}

	/**
	 * 已载入的第 position 条消息，0 为最早的一条
	 */
	public synchronized EMMessage getMessage(int position) {
		return messages.get(firstLoaded + position);
	}

	/**
	 * 已载入的消息（副本），从早到晚
	 */
	public synchronized List<EMMessage> getAllMessages() {
		return new ArrayList<EMMessage>(messages.subList(firstLoaded, messages.size()));
	}

	/**
	 * 载入 startMsgId 之前最多 pageSize 条更早的消息，返回这些消息（从早到晚）；
	 * 找不到 startMsgId 时返回空列表
	 */
	public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
		int start = indexOf(startMsgId);
		if (start < 0) {
			return new ArrayList<EMMessage>();
		}
		int from = Math.max(0, start - pageSize);
		firstLoaded = Math.min(firstLoaded, from);
		return new ArrayList<EMMessage>(messages.subList(from, start));
	}

	/**
	 * 追加一条消息；同一 id 的消息已在会话中时不重复添加
	 */
	public synchronized void addMessage(EMMessage message) {
		if (indexOf(message.getMsgId()) < 0) {
			messages.add(message);
		}
	}

	/**
	 * 删除一条消息
	 */
	public synchronized void removeMessage(String msgId) {
		int index = indexOf(msgId);
		if (index >= 0) {
			messages.remove(index);
			if (index < firstLoaded) {
				firstLoaded--;
			}
		}
	}

	/**
	 * 未读消息数：收到的消息加一，resetUnreadMsgCount 清零
	 */
	public synchronized int getUnreadMsgCount() {
		return unreadMsgCount;
	}

	/**
	 * 全部标为已读
	 */
	public synchronized void resetUnreadMsgCount() {
		unreadMsgCount = 0;
	}

	/**
	 * 放入一条收到的消息，未读数加一
	 */
	synchronized void receive(EMMessage message) {
		if (indexOf(message.getMsgId()) < 0) {
			messages.add(message);
			unreadMsgCount++;
		}
	}

	/**
	 * 只保留最近 count 条为已载入（登录后载入会话时调用）
	 */
	synchronized void loadLatest(int count) {
		firstLoaded = Math.max(0, messages.size() - Math.max(0, count));
	}

	synchronized EMMessage findMessage(String msgId) {
		int index = indexOf(msgId);
		return index >= 0 ? messages.get(index) : null;
	}

	private int indexOf(String msgId) {
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i).getMsgId().equals(msgId)) {
				return i;
			}
		}
		return -1;
	}
}
