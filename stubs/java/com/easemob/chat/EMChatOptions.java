// Stand-in for the Easemob 2.x chat SDK: part of a small in-memory chat service (see
// InMemoryChatService), written from this app's calls, not the vendor's code.
package com.easemob.chat;

/**
 * 聊天选项。内存服务只用到 numberOfMessagesLoaded（登录后每个会话载入的消息条数）；
 * 通知、声音、震动、扬声器、自动接受邀请这些选项只记下，不产生效果
 */
public class EMChatOptions {

	private boolean acceptInvitationAlways;

	private boolean notificationEnable;

	private boolean noticeBySound;

	private boolean noticedByVibrate;

	private boolean useSpeaker;

	private int numberOfMessagesLoaded = 20;

	public void setAcceptInvitationAlways(boolean acceptInvitationAlways) {
		this.acceptInvitationAlways = acceptInvitationAlways;
	}

	public void setNotificationEnable(boolean notificationEnable) {
		this.notificationEnable = notificationEnable;
	}

	public void setNoticeBySound(boolean noticeBySound) {
		this.noticeBySound = noticeBySound;
	}

	public void setNoticedByVibrate(boolean noticedByVibrate) {
		this.noticedByVibrate = noticedByVibrate;
	}

	public void setUseSpeaker(boolean useSpeaker) {
		this.useSpeaker = useSpeaker;
	}

	/**
	 * 登录后 loadAllConversations 为每个会话载入的最近消息条数（默认 20）
	 */
	public void setNumberOfMessagesLoaded(int numberOfMessagesLoaded) {
		this.numberOfMessagesLoaded = numberOfMessagesLoaded;
	}

	int getNumberOfMessagesLoaded() {
		return numberOfMessagesLoaded;
	}
}
