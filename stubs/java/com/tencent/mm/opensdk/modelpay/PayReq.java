// Stand-in for the WeChat pay SDK (billing is not rebuilt): written from this app's calls, not the vendor's code.
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/**
 * 支付请求
 */
public class PayReq extends BaseReq {

	/** 应用ID */
	public String appId;

	/** 预支付单ID */
	public String prepayId;

}
