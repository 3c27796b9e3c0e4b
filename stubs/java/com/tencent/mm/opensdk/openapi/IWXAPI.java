// Stand-in for the WeChat pay SDK (billing is not rebuilt): written from this app's calls, not the vendor's code.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/**
 * 微信接口, 由WXAPIFactory创建
 */
public interface IWXAPI {

	/**
	 * 发送请求; 结果随后送到应用的 wxapi.WXPayEntryActivity
	 */
	boolean sendReq(BaseReq req);

	/**
	 * 把intent里带的结果交给handler; intent里没有结果时返回false
	 */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

}
