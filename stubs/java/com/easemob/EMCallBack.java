// Stand-in for the Easemob 2.x chat SDK: part of a small in-memory chat service (see
// com.easemob.chat.InMemoryChatService), written from this app's calls, not the vendor's code.
package com.easemob;

/**
 * 聊天服务异步操作（登录、发送消息）的回调，在服务的网络线程上调用
 */
public interface EMCallBack {

	/**
	 * 操作成功
	 */
	void onSuccess();

	/**
	 * 操作失败
	 * @param code 错误码，见 InMemoryChatService.ERROR_*
	 * @param message 错误说明
	 */
	void onError(int code, String message);

	/**
	 * 操作进度
	 */
	void onProgress(int progress, String status);
}
