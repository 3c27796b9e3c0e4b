// Stand-in for the Easemob 2.x chat SDK: part of a small in-memory chat service (see
// InMemoryChatService), written from this app's calls, not the vendor's code.
package com.easemob.chat;

import java.io.File;

/**
 * 图片消息体
 */
public class ImageMessageBody extends FileMessageBody {

	private boolean sendOriginalImage;

	public ImageMessageBody(File imageFile) {
		super(imageFile);
	}

	/**
	 * 是否发送原图；内存服务不压缩图片，只记下这个选项
	 */
	public void setSendOriginalImage(boolean sendOriginalImage) {
		this.sendOriginalImage = sendOriginalImage;
	}
}
