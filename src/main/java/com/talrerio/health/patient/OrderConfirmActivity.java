/*
 * Loads an order by the orderId extra, shows it, and pays for it through the WeChat open SDK.
 * queryOrder runs once from init and again whenever payResultReceiver hears a successful payment
 * result. Each successful response redraws the order, and if the server reports it PAID, hands
 * over to OrderCompletedActivity and finishes. The pay button stays disabled until the first order
 * is displayed. Volley requests carry REQUEST_TAG so onDestroy can cancel them.
 */
package com.talrerio.health.patient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.obj.Order;
import com.talrerio.health.patient.rpc.HttpRPC;
import com.talrerio.health.patient.wxapi.EntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单确认: 按orderId查询并显示订单, 通过微信支付; 已支付则转到支付完成界面, 未支付则提示并留在本界面
 */
public class OrderConfirmActivity extends LocalTopBarActivity {
	private static final String REQUEST_TAG = OrderConfirmActivity.class.getName();
	
	// 使用volleyTool管理当前 Activity 的所有请求
	private VolleyTool volleyTool = null;
	private String orderId = null;
	private Order order;
	
	private TextView subjectText;
	private TextView bodyText;
	private TextView feeText;
	private ImageButton payBtn;
	
	/** 接收wxapi.EntryActivity转来的支付结果; 支付服务答已支付时再向服务器查询订单 */
	private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing error code defaults to user-cancel, so an incomplete broadcast counts as
			// unpaid instead of starting a query.
			int errCode = intent.getIntExtra(EntryActivity.EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
			if (errCode == BaseResp.ErrCode.ERR_OK) {
				// Even after a successful payment result, the server's order status decides
				// whether the order completes.
				queryOrder(true);
			} else {
				displayToast("订单未支付", Toast.LENGTH_SHORT);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_order_confirm);
		
		volleyTool = new VolleyTool(this);
		
		orderId = getIntent().getStringExtra("orderId");
		
		// Registration lasts from onCreate to onDestroy, so results are received even while this
		// screen is paused.
		registerReceiver(payResultReceiver, new IntentFilter(EntryActivity.ACTION_PAY_RESULT));
		
		initTopBar();
		init();
	}

	@Override
	protected void onPause() {
		super.onPause();
		volleyTool.stop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		volleyTool.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(payResultReceiver);
		volleyTool.cancelAll(REQUEST_TAG);
		volleyTool.stop();
	}
	
	private void initTopBar() {
		if (isTopBarAwared()) {
			TextView title = getTitleText();
			title.setText("确认订单");
			title.setVisibility(View.VISIBLE);
			
			ImageButton leftBtn = getLeftBtn();
			leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			leftBtn.setVisibility(View.VISIBLE);
			leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	private void init() {
		subjectText = (TextView) findViewById(R.id.text_order_subject);
		bodyText = (TextView) findViewById(R.id.text_order_body);
		feeText = (TextView) findViewById(R.id.text_order_fee);
		payBtn = (ImageButton) findViewById(R.id.btn_pay);
		// 订单查到之前不能支付
		payBtn.setEnabled(false);
		payBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay();
			}
		});
		
		queryOrder(false);
	}
	
	/**
	 * 查询订单并显示; 服务器已记为已支付的订单转到支付完成界面
	 * 
	 * @param afterPay 支付服务答已支付后的查询: 订单未支付时提示
	 */
	private void queryOrder(final boolean afterPay) {
		String appServiceUrl = toolbox.getAppServiceUrl(this);
		String token = toolbox.getSharedPreference(this, "token");
		HttpRPC.requestOrderStatusQuery(
				volleyTool, 
				appServiceUrl, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						boolean status = false;
						String error = null;
						if (!toolbox.isEmptyString(response)) {
							try {
								JSONObject json = toolbox.buildJSONObject(response);
								// A body that is not JSON keeps status false and shows the
								// fallback toast. With status true but no "order" object, nothing
								// changes and no toast appears.
								status = json.optBoolean("status", false);
								error = json.optString("message", "");
								JSONObject orderJson = json.optJSONObject("order");
								if (status && orderJson != null) {
									order = new Order(orderJson);
									displayOrder();
									// A PAID order goes straight to the completion screen, both on
									// first load and after paying; afterPay only adds the unpaid
									// toast.
									if (order.getOrderStatus() == Order.OrderStatus.PAID) {
										completeOrder();
									} else if (afterPay) {
										displayToast("订单未支付", Toast.LENGTH_SHORT);
									}
								}
							} catch (JSONException e) {
							}
						}
						if (!status) {
							if (toolbox.isEmptyString(error)) {
								// Duration 0 is Toast.LENGTH_SHORT.
								displayToast("操作失败", 0);
							} else {
								displayToast(error, 0);
							}
						}
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network errors are only logged: the user sees no message and the pay
						// button keeps its state.
						toolbox.error(OrderConfirmActivity.this, "", error);
					}
				}, 
				token, 
				orderId, 
				REQUEST_TAG);
	}
	
	private void displayOrder() {
		subjectText.setText(order.getSubject());
		bodyText.setText(order.getBody());
		feeText.setText(order.getFee() + "元");
		// Enabled only here, after an order has been parsed, so pay() cannot run before the first
		// successful query.
		payBtn.setEnabled(true);
	}
	
	/**
	 * 通过微信支付, 结果由payResultReceiver接收
	 */
	private void pay() {
		String appId = getString(R.string.weixinAppId);
		PayReq req = new PayReq();
		req.appId = appId;
		// The order id is sent as the prepay id; only appId and prepayId are set on the request.
		req.prepayId = orderId;
		WXAPIFactory.createWXAPI(this, appId).sendReq(req);
	}
	
	/**
	 * 已支付: 转到支付完成界面
	 */
	private void completeOrder() {
		Bundle bundle = new Bundle();
		bundle.putString("orderId", orderId);
		// The order travels to the completion screen as its JSON text, alongside the id.
		bundle.putString("order", order.toJSONObject().toString());
		toolbox.startActivity(this, OrderCompletedActivity.class, bundle);
		// 关闭本界面, 从支付完成界面返回时不再回到这里
		finish();
	}
}
