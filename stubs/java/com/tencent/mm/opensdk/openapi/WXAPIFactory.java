// Stand-in for the WeChat pay SDK (billing is not rebuilt): written from this app's calls, not the vendor's code.
// It answers UNPAID (ERR_USER_CANCEL) to every pay request. Only tests may set answerPaid to make it answer paid.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

/**
 * 创建微信接口. 支付请求不连任何支付服务: 直接以结果码启动应用的 wxapi.WXPayEntryActivity,
 * 默认为未支付(ERR_USER_CANCEL)
 */
public class WXAPIFactory {

	/**
	 * 仅供测试设置: 为true时支付请求回答已支付(ERR_OK), 默认false(未支付)
	 */
	public static boolean answerPaid = false;

	/** intent中结果码的键 */
	private static final String EXTRA_ERR_CODE = WXAPIFactory.class.getName() + ".errCode";

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean sendReq(BaseReq req) {
				String packageName = context.getPackageName();
				Intent intent = new Intent();
				intent.setClassName(packageName, packageName + ".wxapi.WXPayEntryActivity");
				intent.putExtra(EXTRA_ERR_CODE, answerPaid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL);
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
					return false;
				}
				PayResp resp = new PayResp();
				resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
				handler.onResp(resp);
				return true;
			}
		};
	}

}
