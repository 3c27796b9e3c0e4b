// Stand-in for the Hyphenate chat SDK's call manager (part of the small in-memory chat service),
// written from this app's calls, not the vendor's code: it keeps one call's state, no audio or video.
package com.hyphenate.chat;

import android.content.Context;
import android.content.Intent;

/**
 * 音视频通话管理：记下当前一通通话（对方账号与状态）。来电由 {@link #receiveCall} 发出广播
 * {@link #INCOMING_CALL_ACTION}（附加 "from" 对方账号、"type" 通话类型 "video" 或 "voice"），
 * 给测试和启动示例用
 */
public class EMCallManager {

	/**
	 * 来电广播的 action（应用在清单中为 CallReceiver 登记）
	 */
	public static final String INCOMING_CALL_ACTION = "com.hyphenate.action.INCOMING_CALL";

	/**
	 * 通话状态
	 */
	public enum CallState {
		/** 没有通话 */
		IDLE,
		/** 已拨出，等对方接听 */
		CALLING,
		/** 来电，等本方接听 */
		RINGING,
		/** 通话中 */
		ANSWERED
	}

	private volatile CallState state = CallState.IDLE;

	private volatile String peer;

	EMCallManager() {
	}

	/**
	 * 向 username 拨出视频通话
	 */
	public void makeVideoCall(String username) {
		peer = username;
		state = CallState.CALLING;
	}

	/**
	 * 接听来电
	 */
	public void answerCall() {
		if (state == CallState.RINGING) {
			state = CallState.ANSWERED;
		}
	}

	/**
	 * 挂断（或拒接）当前通话
	 */
	public void endCall() {
		peer = null;
		state = CallState.IDLE;
	}

	public CallState getCallState() {
		return state;
	}

	/**
	 * 当前通话的对方账号，没有通话时为 null
	 */
	public String getCallPeer() {
		return peer;
	}

	/**
	 * 对方 from 打来一通 type（"video" 或 "voice"）通话：记为来电并发出来电广播
	 */
	public void receiveCall(Context context, String from, String type) {
		peer = from;
		state = CallState.RINGING;
		context.sendBroadcast(new Intent(INCOMING_CALL_ACTION).putExtra("from", from).putExtra("type", type));
	}
}
