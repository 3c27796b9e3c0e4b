// Stand-in for the Easemob 2.x chat SDK: part of a small in-memory chat service (see
// InMemoryChatService), written from this app's calls, not the vendor's code.
package com.easemob.chat;

import java.io.File;

/**
 * 语音消息体
 */
public class VoiceMessageBody extends FileMessageBody {

	private final int length;

	/**
	 * @param voiceFile 录音文件
	 * @param length 时长（秒）
	 */
	public VoiceMessageBody(File voiceFile, int length) {
		super(voiceFile);
		this.length = length;
	}

	/**
	 * 时长（秒）
	 */
	public int getLength() {
		return length;
	}
}
