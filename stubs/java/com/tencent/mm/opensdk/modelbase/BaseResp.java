// Stand-in for the WeChat pay SDK (billing is not rebuilt): written from this app's calls, not the vendor's code.
package com.tencent.mm.opensdk.modelbase;

/**
 * 微信回给应用的结果
 */
public abstract class BaseResp {

	/**
	 * 结果码
	 */
	public interface ErrCode {
		/** 成功(已支付) */
		int ERR_OK = 0;
		/** 用户取消(未支付) */
		int ERR_USER_CANCEL = -2;
	}

	/** 结果码, 见ErrCode */
	public int errCode;

}
