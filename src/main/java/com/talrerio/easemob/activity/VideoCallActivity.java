/*
 * Runs one video call screen over the EMClient call manager, driven by the intent extras toUserId,
 * toUserName and isComingCall. An outgoing call is placed in onCreate right after the views are
 * wired. An incoming call waits for the answer button, which hides itself once the call is
 * answered. Hanging up by the end button or by Back goes through endCall, which ends the call in
 * the call manager before the activity finishes.
 */
package com.talrerio.easemob.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.talrerio.health.patient.R;

/**
 * 视频通话页：与 toUserId（显示 toUserName）的视频通话；isComingCall 为 false 时拨出，为 true 时是来电、
 * 点接听接通；点挂断结束通话并关闭
 */
public class VideoCallActivity extends Activity {

	private TextView callStateText;
	private Button answerBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_call);

		String toUserId = getIntent().getStringExtra("toUserId");
		String toUserName = getIntent().getStringExtra("toUserName");
		boolean isComingCall = getIntent().getBooleanExtra("isComingCall", false);

		// 没有昵称时显示对方账号
		((TextView) findViewById(R.id.call_user)).setText(TextUtils.isEmpty(toUserName) ? toUserId : toUserName);
		callStateText = (TextView) findViewById(R.id.call_state);
		answerBtn = (Button) findViewById(R.id.answer_call_btn);

		answerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answerCall();
			}
		});
		findViewById(R.id.end_call_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endCall();
			}
		});

		// Only incoming calls show the answer button; an outgoing call is dialled at once, so the
		// screen never offers to answer a call it placed itself.
		if (isComingCall) {
			callStateText.setText("视频来电");
			answerBtn.setVisibility(View.VISIBLE);
		} else {
			callStateText.setText("正在呼叫…");
			answerBtn.setVisibility(View.GONE);
			EMClient.getInstance().callManager().makeVideoCall(toUserId);
		}
	}

	/**
	 * 接听来电
	 */
	private void answerCall() {
		EMClient.getInstance().callManager().answerCall();
		callStateText.setText("通话中");
		answerBtn.setVisibility(View.GONE);
	}

	/**
	 * 挂断并关闭
	 */
	private void endCall() {
		EMClient.getInstance().callManager().endCall();
		finish();
	}

	/**
	 * Back is routed through endCall so leaving the screen also ends the call instead of only
	 * closing the activity.
	 */
	@Override
	public void onBackPressed() {
		endCall();
	}
}
