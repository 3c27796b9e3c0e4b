/*
 * Screen titled "通知" with a back button that finishes it. It reads a "category" string extra from
 * the starting Intent and keeps a VolleyTool that is started on resume, stopped on pause and
 * cancelled by tag on destroy. The init step has no body, so no request is issued by the shown
 * code.
 */
package com.talrerio.health.patient;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talrerio.health.patient.base.toolbox.VolleyTool;

public class ChatCategoryActivity extends LocalTopBarActivity {

	/**
	 * Tag used in onDestroy to cancel requests made through this screen's VolleyTool.
	 */
	private static final String REQUEST_TAG = ChatCategoryActivity.class.getName();
	
	private VolleyTool volleyTool = null;
	private String category;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_category);
		volleyTool = new VolleyTool(this);
		// getStringExtra returns null when the Intent carries no "category" extra.
		category = getIntent().getStringExtra("category");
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
	
	private void initTopBar() {
		// The title and back button exist only when the base class reports a top bar.
		if (isTopBarAwared()) {
			TextView title = getTitleText();
			title.setText("通知");
			title.setVisibility(View.VISIBLE);
			ImageButton leftBtn = getLeftBtn();
			leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			leftBtn.setVisibility(View.VISIBLE);
			leftBtn.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
	
	private void init() {

	}
}
