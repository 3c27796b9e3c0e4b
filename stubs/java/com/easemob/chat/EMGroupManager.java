// Stand-in for the Easemob 2.x chat SDK: part of a small in-memory chat service (see
// InMemoryChatService), written from this app's calls, not the vendor's code.
package com.easemob.chat;

/**
 * 群组管理。内存服务不保存群组资料（群聊消息按群号存在会话里），所以没有要载入的内容
 */
public class EMGroupManager {

	private static final EMGroupManager instance = new EMGroupManager();

	public static EMGroupManager getInstance() {
		return instance;
	}

	/**
	 * 载入全部群组；内存服务没有群组资料，什么也不做
	 */
	public void loadAllGroups() {
	}
}
