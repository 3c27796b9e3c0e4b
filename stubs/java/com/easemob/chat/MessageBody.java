// Stand-in for the Easemob 2.x chat SDK: part of a small in-memory chat service (see
// InMemoryChatService), written from this app's calls, not the vendor's code.
package com.easemob.chat;

/**
 * 消息体的共同父类，EMMessage.getBody() 返回它，调用方再按消息类型强制转换
 */
public abstract class MessageBody {
}
