/*
 * Security center screen with a back button in the top bar and two buttons, one opening the
 * change-password screen and one opening the change-mobile screen. Each of those buttons closes
 * this screen as the next one opens. A VolleyTool is started in onResume, stopped in onPause, and
 * its REQUEST_TAG requests are cancelled in onDestroy.
 */
package com.talrerio.health.patient;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talrerio.health.patient.base.toolbox.VolleyTool;

/**
 * 安全中心页面
 *
 */
public final class SecurityCenterActivity extends LocalTopBarActivity {
	private static final String REQUEST_TAG = SecurityCenterActivity.class.getName();
	
	private VolleyTool volleyTool = null;
	
	private ImageButton changePasswordBtn;
	private ImageButton changeMobileBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security_center);
		volleyTool = new VolleyTool(this);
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
	
	/**
	 * 初始化顶部面板
	 */
	private void initTopBar()
	{
		// The title and back button are set up only when the top bar is enabled for this activity;
		// otherwise they stay as the layout defines them.
		if (isTopBarAwared())
		{
			TextView titleText = getTitleText();
			titleText.setText(R.string.security_center);
			titleText.setVisibility(View.VISIBLE);
			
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
		changePasswordBtn = (ImageButton) findViewById(R.id.change_password_btn);
		changeMobileBtn = (ImageButton) findViewById(R.id.change_mobile_btn);
		
		changePasswordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePassword();
			}
		});
		
		changeMobileBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMobile();
			}
		});
	}
	
	/**
	 * 修改密码
	 */
	private void changePassword() {
		// Starts the next screen with a slide-in from the right and then finishes this one, so
		// Back from the next screen skips the security center.
		toolbox.startActivity(this, ChangePasswordActivity.class, null,
				R.anim.in_from_right, R.anim.out_to_left);
		finish();
	}
	
	/**
	 * 修改手机号码
	 */
	private void changeMobile() {
		toolbox.startActivity(this, ChangeMobileActivity.class, null,
				R.anim.in_from_right, R.anim.out_to_left);
		finish();
	}
}
