// Stand-in for the Easemob 2.x chat SDK: part of a small in-memory chat service (see
// InMemoryChatService), written from this app's calls, not the vendor's code.
package com.easemob.chat;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 一条聊天消息。发送的消息由 createSendMessage 创建，收到的消息由 InMemoryChatService.receiveMessage 放入会话
 */
public class EMMessage {

	/**
	 * 消息类型
	 */
	public enum Type {
		TXT, IMAGE, VOICE
	}

	/**
	 * 单聊或群聊
	 */
	public enum ChatType {
		Chat, GroupChat
	}

	/**
	 * 发出或收到
	 */
	public enum Direct {
		SEND, RECEIVE
	}

	/**
	 * 状态：CREATE 刚创建，INPROGRESS 发送中，SUCCESS 已发送或已收到，FAIL 发送失败
	 */
	public enum Status {
		CREATE, INPROGRESS, SUCCESS, FAIL
	}

	// Ids start at the creation time in microseconds, so ids of one run do not repeat those of
	// an earlier run that the app may still hold in its own database.
	private static final AtomicLong ID_SEQUENCE = new AtomicLong(System.currentTimeMillis() * 1000);

	public Direct direct;

	public volatile Status status = Status.CREATE;

	private final Type type;

	private final String msgId;

	private final long msgTime;

	private final String from;

	private String to;

	private ChatType chatType = ChatType.Chat;

	private MessageBody body;

	EMMessage(Type type, Direct direct, String from, String to) {
		this.type = type;
		this.direct = direct;
		this.from = from;
		this.to = to;
		this.msgId = String.valueOf(ID_SEQUENCE.incrementAndGet());
		this.msgTime = System.currentTimeMillis();
	}

	/**
	 * 创建一条由当前登录账号发出的消息，接收方由 setReceipt 指定
	 */
	public static EMMessage createSendMessage(Type type) {
		return new EMMessage(type, Direct.SEND, EMChatManager.getInstance().getCurrentUser(), null);
	}

	public Type getType() {
		return type;
	}

	public MessageBody getBody() {
		return body;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public String getFrom() {
		return from;
	}

	/**
	 * 接收方账号（单聊为对方账号，群聊为群号）
	 */
	String getTo() {
		return to;
	}

	public void setReceipt(String to) {
		this.to = to;
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	public String getMsgId() {
		return msgId;
	}

	/**
	 * 创建时间（毫秒）
	 */
	public long getMsgTime() {
		return msgTime;
	}
}
