// Stand-in for the Easemob 2.x chat SDK: part of a small in-memory chat service (see
// InMemoryChatService), written from this app's calls, not the vendor's code.
package com.easemob.chat;

import java.io.File;

/**
 * 带文件的消息体（图片、语音）。本地路径是发送方给的文件；
 * 内存服务不上传文件，所以远程地址始终为 null
 */
public abstract class FileMessageBody extends MessageBody {

	private final String localUrl;

	FileMessageBody(File file) {
		this.localUrl = file.getAbsolutePath();
	}

	/**
	 * 本地文件的绝对路径（不带 file:// 前缀）
	 */
	public String getLocalUrl() {
		return localUrl;
	}

	/**
	 * 服务器上的地址；内存服务没有文件服务器，返回 null
	 */
	public String getRemoteUrl() {
		return null;
	}
}
