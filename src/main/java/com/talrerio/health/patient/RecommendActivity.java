/*
 * Screen for recommending the app to friends: shows a square QR code for the fixed content URL,
 * with the user's avatar drawn over it when a cached copy exists, and offers sharing to Weibo,
 * WeChat and WeChat Moments. onCreate builds the top bar and then runs init, which starts a
 * background thread to render the bitmaps and registers the share handlers. The thread writes
 * qrCodeBitmap and handledHeaderBitmap and then messages displayHandler, which puts them on
 * screen. The top bar's share button opens a bottom dialog whose three buttons each set one share
 * payload on mController and share it directly through shareListener.
 */
package com.talrerio.health.patient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.trinea.android.common.entity.CacheObject;
import cn.trinea.android.common.service.impl.ImageCache;
import cn.trinea.android.common.util.CacheManager;

import com.google.zxing.WriterException;
import com.talrerio.health.patient.base.toolbox.BitmapTool;
import com.talrerio.health.patient.base.toolbox.QRCodeTool;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.local.UserSpec;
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

import org.json.JSONObject;

/**
 * 推荐活动界面
 * 
 */
public class RecommendActivity extends LocalTopBarActivity {

	/** 请求Tag标签 */
	private static final String REQUEST_TAG = RecommendActivity.class.getName();
	/** 内容URL */
	private static final String CONTENT_URL = "http://www.recommend.example/phone1.html";

	/**
	 * Request queue wrapper: started in onResume, stopped in onPause, and in onDestroy it cancels
	 * requests tagged REQUEST_TAG before stopping.
	 */
	private VolleyTool volleyTool = null;
	/** 分享对话框 */
	private AlertDialog shareDialog = null;

	private FrameLayout qrCode;
	private ImageView qrCodeImage;
	/**
	 * Written by the background thread in displayQRCode and read by displayHandler on the UI
	 * thread; stays null if encoding fails.
	 */
	private Bitmap qrCodeBitmap;
	private ImageButton share2WeiboBtn;
	private ImageButton share2WeixinBtn;
	private ImageButton share2WeixinQuanBtn;

	private ImageView headerImage;
	/**
	 * Avatar cropped to a circle, also built on the background thread; stays null when there is no
	 * URL or no unexpired cache entry.
	 */
	private Bitmap handledHeaderBitmap;
	/**
	 * One social service instance shared by the share methods and onActivityResult, so the SSO
	 * handler registered in init is the one found again in the result callback.
	 */
	private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend);
		volleyTool = new VolleyTool(this);
		// 初始化顶部
		initTopBar();
		// 初始化内容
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
		if (shareDialog != null && shareDialog.isShowing()) {
			shareDialog.dismiss();
		}
		// Both bitmaps are owned by this activity, so they are recycled and cleared when it is
		// destroyed.
		if (qrCodeBitmap != null) {
			qrCodeBitmap.recycle();
			qrCodeBitmap = null;
		}
		if (handledHeaderBitmap != null) {
			handledHeaderBitmap.recycle();
			handledHeaderBitmap = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SSO授权回调
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		// A null handler means the result came from a request that was not a registered SSO login,
		// so nothing is forwarded.
		if (ssoHandler != null)
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
	}

	/**
	 * 初始化顶部
	 */
	private void initTopBar() {
		// Without a top bar there are no title or buttons, so the share dialog cannot be opened
		// from this screen.
		if (!isTopBarAwared()) {
			return;
		}
		TextView title = getTitleText();
		title.setText("推荐给朋友");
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
		ImageButton rightBtn = getRightBtn();
		rightBtn.setBackgroundResource(R.drawable.ic_share);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openShareDialog();
			}
		});
	}

	/**
	 * 初始化界面控件
	 */
	private void init() {
		qrCode = (FrameLayout) findViewById(R.id.qr_code);
		qrCodeImage = (ImageView) findViewById(R.id.image_qr_code);
		headerImage = (ImageView) findViewById(R.id.image_header);
		// Must run after headerImage is looked up, because it hides that view at once.
		displayQRCode();

		String appId = this.getResources().getString(R.string.weixinAppId);
		String appSecret = this.getResources().getString(R.string.weixinAppSecret);
		this.getResources().getString(R.string.weiboAppId);
		this.getResources().getString(R.string.weiboAppSecret);

		// Both handlers use the same WeChat credentials; the second is flagged setToCircle(true)
		// so that it serves Moments, and each must be added to the SDK before directShare can use
		// that platform.
		UMWXHandler wxHandler = new UMWXHandler(this, appId, appSecret);
		wxHandler.setTargetUrl(CONTENT_URL);
		wxHandler.addToSocialSDK();

		UMWXHandler wxCircleHandler = new UMWXHandler(this, appId, appSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.setTargetUrl(CONTENT_URL);
		wxCircleHandler.addToSocialSDK();

		// Registers Sina single sign-on, which returns through onActivityResult.
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
	}

	private void displayQRCode() {
		String userIdStr = toolbox.getSharedPreference(this, "userId");
		// Defaults to 0 when no id is stored; a stored value must be a decimal integer string for
		// parseInt.
		int userId = 0;
		if (!toolbox.isEmptyString(userIdStr)) {
			userId = Integer.parseInt(userIdStr);
		}
		JSONObject userProfile = UserSpec.getUserProfile(this, userId);
		String headImageUrl = "";
		if (userProfile != null) {
			headImageUrl = userProfile.optString("headImg", "");
		}
		// The avatar stays hidden unless the thread manages to build it.
		headerImage.setVisibility(View.GONE);
		final String hidden = headImageUrl;
		final Activity activity = this;
		new Thread() {
			@Override
			public void run() {
				// 生成二维码
				int width = (int) (toolbox.getDisplayWidth(activity) * 0.75);
				// The code is square and three quarters of the display width, e.g. 1080 px wide
				// gives an 810×810 bitmap.
				int height = width;
				try {
					qrCodeBitmap = QRCodeTool.generateQRCodeBitmap(CONTENT_URL, width, height);
				} catch (WriterException e) {
					toolbox.error(activity, e.getMessage(), e);
				}
				// The avatar is taken only from the image cache and is never downloaded here; a
				// missing or expired entry leaves it null.
				if (!toolbox.isEmptyString(hidden)) {
					ImageCache imgCache = CacheManager.getImageCache();
					int headerSize = (int) (toolbox.getDisplayWidth(activity) * 0.1);
					if (imgCache != null) {
						CacheObject<Bitmap> cacheBitmap = imgCache.get(hidden);
						if (cacheBitmap != null && !cacheBitmap.isExpired()) {
							Bitmap originalBitmap = cacheBitmap.getData();
							// Scales to one tenth of the display width, e.g. a 1080 px display
							// gives a 108 px target, so a 216 px wide cached image is scaled by
							// 0.5.
							float scale = 1.0f * headerSize / originalBitmap.getWidth();
							Bitmap resizedBitmap = BitmapTool.scale(originalBitmap, scale);
							handledHeaderBitmap = BitmapTool.createCircleImage(resizedBitmap, headerSize);
							// Only the intermediate copy is recycled; the cached original is left
							// for the cache.
							resizedBitmap.recycle();
						}
					}
				}
				// Sends the result to the UI thread, because the views may only be touched there.
				displayHandler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled
	 * there; it shows each bitmap that was produced and hides each view whose bitmap is null.
	 */
	private Handler displayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (qrCodeBitmap != null) {
				qrCodeImage.setVisibility(View.VISIBLE);
				qrCodeImage.setImageBitmap(qrCodeBitmap);
			} else {
				qrCodeImage.setVisibility(View.GONE);
			}
			if (handledHeaderBitmap != null) {
				headerImage.setVisibility(View.VISIBLE);
				headerImage.setImageBitmap(handledHeaderBitmap);
			} else {
				headerImage.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * 打开分享对话框
	 */
	private void openShareDialog() {
		// Any dialog still open is closed before a new one replaces the field, so at most one
		// share dialog is shown.
		if (shareDialog != null && shareDialog.isShowing()) {
			shareDialog.dismiss();
		}
		shareDialog = new AlertDialog.Builder(this).create();

		Window window = shareDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		// The dialog is shown before its attributes are changed, and its width is then widened to
		// the full display width so it spans the bottom of the screen.
		shareDialog.show();

		WindowManager.LayoutParams wl = window.getAttributes();
		wl.width = toolbox.getDisplayWidth(this); // 设置宽度
		window.setAttributes(wl);

		// Rebuilds the button fields from the new dialog's content each time, so the listeners
		// below attach to the visible dialog.
		initShareDialogLayout();
		share2WeiboBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				share2Weibo();
				shareDialog.dismiss();
			}

		});
		share2WeixinBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				share2Weixin();
				shareDialog.dismiss();
			}

		});
		share2WeixinQuanBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				share2WeixinQuan();
				shareDialog.dismiss();
			}

		});

	}

	/**
	 * 分享到微博
	 */
	private void share2Weibo() {
		SinaShareContent sinaContent = new SinaShareContent();
		sinaContent.setTitle("心血管疾病管理神器横空出世");
		sinaContent.setShareContent("马上加入，注册前1000名，设备免费拿！活动天天有，大礼送不停！");
		sinaContent.setShareImage(new UMImage(this, R.mipmap.ic_launch_grid_logo));
		sinaContent.setTargetUrl(CONTENT_URL);
		// The payload must be set on the shared controller before directShare, because directShare
		// sends whatever media was set last.
		mController.setShareMedia(sinaContent);

		mController.directShare(RecommendActivity.this, SHARE_MEDIA.SINA, shareListener);
	}

	/**
	 * 分享到微信
	 */
	private void share2Weixin() {
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setTitle("心血管疾病管理神器横空出世");
		weixinContent.setShareContent("马上加入，注册前1000名，设备免费拿！活动天天有，大礼送不停！");
		weixinContent.setShareImage(new UMImage(this, R.mipmap.ic_launch_grid_logo));
		weixinContent.setTargetUrl(CONTENT_URL);
		mController.setShareMedia(weixinContent);

		mController.directShare(RecommendActivity.this, SHARE_MEDIA.WEIXIN, shareListener);
	}

	/**
	 * 分享到微信朋友圈
	 */
	private void share2WeixinQuan() {
		// Moments shows a single line of text, so the title and the body carry the full message.
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setTitle("心血管疾病管理神器横空出世，马上加入，注册前1000名，设备免费拿！活动天天有，大礼送不停！");
		circleMedia.setShareContent("心血管疾病管理神器横空出世，马上加入，注册前1000名，设备免费拿！活动天天有，大礼送不停！");
		circleMedia.setShareImage(new UMImage(this, R.mipmap.ic_launch_grid_logo));
		circleMedia.setTargetUrl(CONTENT_URL);
		mController.setShareMedia(circleMedia);

		mController.directShare(RecommendActivity.this, SHARE_MEDIA.WEIXIN_CIRCLE, shareListener);
	}

	/**
	 * Shared by all three share methods; it only logs when sharing starts and finishes and ignores
	 * the result code.
	 */
	private SocializeListeners.SnsPostListener shareListener = new SocializeListeners.SnsPostListener() {

		@Override
		public void onStart() {
			System.out.println("Share start...");
		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
			System.out.println("Share completed");
		}

	};

	/**
	 * 初始化分享对话框界面内容
	 */
	private void initShareDialogLayout() {
		// Inflates dialog_share into the given dialog and returns its root view, from which the
		// three platform buttons are looked up.
		View container = toolbox.buildAlertDialog(RecommendActivity.this, shareDialog, R.layout.dialog_share, null);
		share2WeiboBtn = (ImageButton) container.findViewById(R.id.share_weibo);
		share2WeixinBtn = (ImageButton) container.findViewById(R.id.share_weixin);
		share2WeixinQuanBtn = (ImageButton) container.findViewById(R.id.share_weixin_quan);
	}

}
