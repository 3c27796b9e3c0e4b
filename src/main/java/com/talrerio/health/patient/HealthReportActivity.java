/*
 * Shows a health score handed in by the caller and fetches a written report, either for the user
 * or for another user. For the user's own report it also offers sharing to Weibo, WeChat and
 * WeChat Moments through the Umeng social SDK. onCreate reads the intent extras, then init binds
 * the views, shows the score, starts the report request and registers the share handlers. The
 * request's callback fills the report panels. Each share button builds content from healthScore
 * and win and posts it through the single mController, and onActivityResult hands sign-in results
 * back to the SDK's SSO handler.
 */
package com.talrerio.health.patient;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.rpc.HttpRPC;
import com.talrerio.health.patient.view.RoundProgressBar;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthReportActivity extends LocalTopBarActivity {

	/**
	 * Tag attached to the report request so onDestroy can cancel it if it is still pending.
	 */
	private final static String REQUEST_TAG = HealthReportActivity.class.getName();
	
	private VolleyTool volleyTool = null;
	
	/**
	 * Link attached to every share content and to both WeChat handlers.
	 */
	private final static String CONTENT_URL = "http://www.health-share.example/phone1.html";
	
	private TextView titleTextView;
	
	private TextView healthScoreValue;
	
	private TextView healthScoreTextView;

	private TextView suggestionTextView;

	private TextView foodTextView;

	private TextView sportTextView;

	private RelativeLayout noReportLayout;

	private ScrollView reportLayout;
	
	/**
	 * Sent as a string with the report query to pick whose report is returned when targetSelf is
	 * false.
	 */
	private int targetUserId = 0;
	
	private String targetUserName = "";
	
	/**
	 * Overwritten in onCreate, where a missing extra defaults to true.
	 */
	private boolean targetSelf = false;
	
	private int healthScore = 0;
	
	/**
	 * Percentage placed in each share message next to the score.
	 */
	private int win = 0;
	
	private RoundProgressBar score;
	
	private ImageButton share2WeiboBtn;
	
	private ImageButton share2WeixinBtn;
	
	private ImageButton share2WeixinQuanBtn;
	
	private AlertDialog shareDialog = null;
	
	/**
	 * One SDK service instance holds the SSO configuration and the pending share media for all
	 * three share methods.
	 */
	private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	
	/**
	 * Only logs start and completion; the platform and error code are not inspected.
	 */
	private SocializeListeners.SnsPostListener shareListener = new SocializeListeners.SnsPostListener() {
		@Override
		public void onStart() {
			System.out.println("Share start...");
		}
		
		/**
		* 分享结束后的回调
		* @param platform 分享到哪个平台
		*/
		@Override
		public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
			System.out.println("Share completed");
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_report);
		volleyTool = new VolleyTool(this);
		// Without a targetSelf extra the screen treats the report as the user's own, which enables
		// the share button.
		this.targetSelf = getIntent().getBooleanExtra("targetSelf", true);
		this.targetUserId = getIntent().getIntExtra("targetUserId", 0);
		this.targetUserName = getIntent().getStringExtra("targetUserName");
		// Score and win come only from the caller; the report response does not change them.
		this.healthScore = getIntent().getIntExtra("healthScore", 0);
		this.win = getIntent().getIntExtra("win", 0);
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
		volleyTool.cancelAll(REQUEST_TAG);
		volleyTool.stop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode selects a handler registered with the SDK configuration, such as the Sina
		// handler from init; codes without a handler are ignored.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	private void initTopBar() {
		if (isTopBarAwared()) {
			TextView title = this.getTitleText();
			title.setText("健康建议");
			title.setVisibility(View.VISIBLE);
			ImageButton backBtn = this.getLeftBtn();
			backBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			backBtn.setVisibility(View.VISIBLE);
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			// Sharing is offered only for the user's own report.
			if (targetSelf) {
				ImageButton rightBtn = this.getRightBtn();
				rightBtn.setBackgroundResource(R.drawable.ic_share);
				rightBtn.setVisibility(View.VISIBLE);
				rightBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openShareDialog();
					}
				});
			}
		}
	}
	
	private void init() {
		healthScoreValue = (TextView) this.findViewById(R.id.health_score_value);
		score = (RoundProgressBar) this.findViewById(R.id.score);
		reportLayout = (ScrollView) this.findViewById(R.id.layout_report);
		noReportLayout = (RelativeLayout) this.findViewById(R.id.layout_no_report);
		suggestionTextView = (TextView) this.findViewById(R.id.tv_suggestion);
		foodTextView = (TextView) this.findViewById(R.id.tv_food);
		sportTextView = (TextView) this.findViewById(R.id.tv_sport);
		titleTextView = (TextView) this.findViewById(R.id.tv_title);
		// Same view id as healthScoreValue, so both fields refer to one view and
		// displayHealthReport rewrites the number shown there.
		healthScoreTextView = (TextView) this.findViewById(R.id.health_score_value);
		
		//显示健康分数
		displayHealthScore();
		//显示健康建议
		dislayHealthReport();
		//参数为要申请的微信appid，appsecret
		String weixinAppID = getResources().getString(R.string.weixinAppId);
		String weixinAppSecret = getResources().getString(R.string.weixinAppSecret);
		
		String weiboAppID = getResources().getString(R.string.weiboAppId);
		String weiboAppSecret = getResources().getString(R.string.weiboAppSecret);
		
		//微信分享
		UMWXHandler wxHandler = new UMWXHandler(this, weixinAppID, weixinAppSecret);
		// Handler for plain WeChat shares, registered here before any share button can be pressed.
		wxHandler.setTargetUrl(CONTENT_URL);
		wxHandler.addToSocialSDK();
		
		//微信分享
		UMWXHandler wxCircleHandler = new UMWXHandler(this, weixinAppID, weixinAppSecret);
		// The second handler is marked for Moments so WEIXIN_CIRCLE shares have a handler; both
		// point at CONTENT_URL.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.setTargetUrl(CONTENT_URL);
		wxCircleHandler.addToSocialSDK();
		
		// Registers the Sina SSO handler that onActivityResult later looks up by request code.
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
	}
	
	private void displayHealthScore() {
		this.healthScoreValue.setText(String.valueOf(this.healthScore));
		// The progress bar receives the raw score unchanged.
		this.score.setProgress(this.healthScore);
	}
	
	private void dislayHealthReport() {
		final String baseUrl = toolbox.getAppServiceUrl(this);
		final String token = toolbox.getSharedPreference(this, "token");
		final HealthReportActivity activity = this;
		HttpRPC.requestHealthReportQuery(volleyTool, baseUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// A JSONException is swallowed, leaving both report panels in their layout state.
				try {
					JSONObject json = toolbox.buildJSONObject(response);
					displayHealthReport(json);
				} catch (JSONException e) {}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				displayToast("查询建议出错", Toast.LENGTH_SHORT);
				// Reports the failure with an empty message after the toast.
				toolbox.error(activity, "", error);
			}
		}, token, targetSelf, String.valueOf(targetUserId), REQUEST_TAG);
	}
	
	private void displayHealthReport(JSONObject report) {
		// A missing or false status shows the no-report panel and hides the report.
		boolean status = report.optBoolean("status", false);
		if (!status) {
			this.noReportLayout.setVisibility(View.VISIBLE);
			this.reportLayout.setVisibility(View.GONE);
		} else {
			this.noReportLayout.setVisibility(View.GONE);
			this.reportLayout.setVisibility(View.VISIBLE);
			if (targetSelf) {
				this.titleTextView.setText("您的健康得分");
			} else {
				// Another user's report is titled with the name passed in the intent.
				this.titleTextView.setText(targetUserName + "的健康得分");
			}
			this.healthScoreTextView.setText(String.valueOf(healthScore));

			// Suggestions, foods and sports are each joined with CRLF between entries and none
			// after the last; ["a","b"] gives "a\r\nb", and a missing or empty array shows the
			// placeholder text instead.
			JSONArray suggestions = report.optJSONArray("suggestions");
			StringBuilder suggestion = new StringBuilder("");
			if (suggestions != null) {
				int length = suggestions.length();
				for (int i = 0; i < length; i++) {
					suggestion.append(suggestions.optString(i));
					if (i < length - 1) {
						suggestion.append("\r\n");
					}
				}
			}
			if (suggestion.length() > 0) {
				this.suggestionTextView.setText(suggestion.toString());
			} else {
				this.suggestionTextView.setText("无建议");
			}
			
			JSONArray foods = report.optJSONArray("foods");
			StringBuilder food = new StringBuilder("");
			if (foods != null) {
				int length = foods.length();
				for (int i = 0; i < length; i++) {
					food.append(foods.optString(i));
					if (i < length - 1) {
						food.append("\r\n");
					}
				}
			}
			if (food.length() > 0) {
				this.foodTextView.setText(food.toString());
			} else {
				this.foodTextView.setText("无建议");
			}
			
			JSONArray sports = report.optJSONArray("sports");
			StringBuilder sport = new StringBuilder("");
			if (sports != null) {
				int length = sports.length();
				for (int i = 0; i < length; i++) {
					sport.append(sports.optString(i));
					if (i < length - 1) {
						sport.append("\r\n");
					}
				}
			}
			if (sport.length() > 0) {
				this.sportTextView.setText(sport.toString());
			} else {
				this.sportTextView.setText("无建议");
			}
		}
	}
	
	private void openShareDialog() {
		// Closes a dialog still on screen before a new one replaces the field.
		if (shareDialog != null && shareDialog.isShowing()) {
			shareDialog.dismiss();
		}
		shareDialog = new AlertDialog.Builder(this).create();
		Window window = shareDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		// The dialog is shown before its width is set to the display width and before the layout
		// and buttons are filled in.
		shareDialog.show();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = toolbox.getDisplayWidth(this);
		window.setAttributes(lp);
		// Must run before the listeners below, since it assigns the three button fields they use.
		initShareDialogLayout();
		this.share2WeiboBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button posts its share and then closes the dialog.
				share2Weibo();
				HealthReportActivity.this.shareDialog.dismiss();
			}
		});
		this.share2WeixinBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//微信一次分享
				share2Weixin();
				HealthReportActivity.this.shareDialog.dismiss();
			}
		});
		this.share2WeixinQuanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//微信二次分享--朋友圈
				share2WeixinQuan();
				HealthReportActivity.this.shareDialog.dismiss();
			}
		});
	}
	
	private void share2Weibo() {
		SinaShareContent shareMedia = new SinaShareContent();
		shareMedia.setTitle("我刚刚通过“心常泰”评测了我的健康状况");
		// Example: healthScore 80 and win 65 put 80 and 65% into the message.
		shareMedia.setShareContent("我的健康综合得分是" + healthScore + "分，击败了" + win +"%的用户，赶快加入挑战一下吧！");
		shareMedia.setShareImage(new UMImage(this, R.mipmap.ic_launch_grid_logo));
		shareMedia.setTargetUrl(CONTENT_URL);
		// The media set last on mController is what directShare sends, so it must be set just
		// before the share call.
		this.mController.setShareMedia(shareMedia);
		mController.directShare(this, SHARE_MEDIA.SINA, shareListener);
	}
	
	//微信一次分享
	private void share2Weixin() {
		WeiXinShareContent shareMedia = new WeiXinShareContent();
		shareMedia.setTitle("我刚刚通过“心常泰”评测了我的健康状况");
		shareMedia.setShareContent("我的健康综合得分是" + healthScore + "分，击败了" + win +"%的用户，赶快加入挑战一下吧！");
		shareMedia.setShareImage(new UMImage(this, R.mipmap.ic_launch_grid_logo));
		shareMedia.setTargetUrl(CONTENT_URL);
		this.mController.setShareMedia(shareMedia);
		mController.directShare(this, SHARE_MEDIA.WEIXIN, shareListener);
	}
	
	//微信二次分享--朋友圈
	private void share2WeixinQuan() {
		CircleShareContent shareMedia = new CircleShareContent();
		// For Moments the full message goes into the title as well as the content.
		shareMedia.setTitle("我刚刚通过“心常泰”评测了我的健康状况。我的健康综合得分是" + healthScore + "分，击败了" + win +"%的用户，赶快加入挑战一下吧！");
		shareMedia.setShareContent("我刚刚通过“心常泰”评测了我的健康状况。我的健康综合得分是" + healthScore + "分，击败了" + win +"%的用户，赶快加入挑战一下吧！");
		shareMedia.setShareImage(new UMImage(this, R.mipmap.ic_launch_grid_logo));
		shareMedia.setTargetUrl(CONTENT_URL);
		this.mController.setShareMedia(shareMedia);
		mController.directShare(this, SHARE_MEDIA.WEIXIN_CIRCLE, shareListener);
	}
	
	private void initShareDialogLayout() {
		// Buttons are looked up in the view built for this dialog, so the fields are replaced on
		// every open.
		View view = toolbox.buildAlertDialog(this, shareDialog, R.layout.dialog_share, null);
		this.share2WeiboBtn = (ImageButton) view.findViewById(R.id.share_weibo);
		this.share2WeixinBtn = (ImageButton) view.findViewById(R.id.share_weixin);
		this.share2WeixinQuanBtn = (ImageButton) view.findViewById(R.id.share_weixin_quan);
	}
}
