/*
 * Receives the WeChat SDK callback intent and closes straight away. For a response, it first
 * re-sends the result code as a broadcast with action ACTION_PAY_RESULT and extra EXTRA_ERR_CODE.
 * Requests are not forwarded.
 */
package com.talrerio.health.patient.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talrerio.health.patient.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付回调界面: 把微信送来的支付结果以广播ACTION_PAY_RESULT转给应用(附结果码EXTRA_ERR_CODE), 然后关闭
 */
public class EntryActivity extends Activity implements IWXAPIEventHandler {
	/** 支付结果广播 */
	public static final String ACTION_PAY_RESULT = EntryActivity.class.getName() + ".payResult";
	/** 支付结果码(int, 见BaseResp.ErrCode) */
	public static final String EXTRA_ERR_CODE = "errCode";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// handleIntent reads the incoming intent and calls back onReq or onResp on this activity,
		// using the app id from resources.
		WXAPIFactory.createWXAPI(this, getString(R.string.weixinAppId)).handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		// A request carries no result to pass on, so the screen just closes.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		Intent intent = new Intent(ACTION_PAY_RESULT);
		intent.putExtra(EXTRA_ERR_CODE, resp.errCode);
		// Sent before finish so the app gets the code even though this screen disappears at once.
		sendBroadcast(intent);
		finish();
	}
}
