/*
 * Routes the user off the intro screen when its single button is tapped. A stored non-empty token
 * with develop mode off opens MainActivity, and any other case opens LoginActivity. The intro then
 * finishes.
 */
package com.talrerio.health.patient;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.talrerio.health.patient.base.activity.BaseActivity;

public final class IntroductionsActivity extends BaseActivity implements View.OnClickListener {
	
	private ImageButton actionTryNowBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introductions);
		actionTryNowBtn = (ImageButton) findViewById(R.id.action_try_now_btn);
		actionTryNowBtn.setOnClickListener(this);
	}

	/**
	 * Back press is swallowed, so the button is the only way forward from this screen.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onClick(View v) {
		nextActivity();
	}
	
	private void nextActivity(){
		// The offline toast does not return early, so the routing below still runs without a
		// connection.
		if(!toolbox.isConnected(IntroductionsActivity.this)){
			String msg="网络连接未开启，请确认网络联通后重新打开软件";
			toolbox.toast(IntroductionsActivity.this, msg, Toast.LENGTH_LONG);
		}
		String token=toolbox.getSharedPreference(this, "token");
		boolean logged=!toolbox.isEmptyString(token);
		// Develop mode sends the user to login even when a token is saved.
		if(logged&&!toolbox.isDevelopMode(this)){
			toolbox.startActivity(this, MainActivity.class, null);
		}else{
			toolbox.startActivity(this, LoginActivity.class, null);
		}
		finish();
	}

}
