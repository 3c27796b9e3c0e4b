/*
 * Shows a list of doctors in a fragment below a top bar titled as search results. The "doctors"
 * extra is read in onCreate and passed unchanged, even when null, to a DoctorsListFragment under
 * the same key. The back arrow just finishes. VolleyTool starts on resume and stops on pause, and
 * any requests under this class's tag are cancelled on destroy.
 */
package com.talrerio.health.patient;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.fragment.DoctorsListFragment;

public class DoctorsListActivity extends LocalTopBarFragmentActivity {
	private static final String REQUEST_TAG = DoctorsListActivity.class
			.getName();

	private VolleyTool volleyTool = null;

	private String doctorsString = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctors_list);
		volleyTool = new VolleyTool(this);

		doctorsString = getIntent().getStringExtra("doctors");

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
		if (isTopBarAwared()) {
			final TextView title = getTitleText();
			title.setText("搜索结果");
			title.setVisibility(View.VISIBLE);

			final ImageButton leftBtn = getLeftBtn();
			leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			leftBtn.setVisibility(View.VISIBLE);
			leftBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	private void init() {
		setupFragment();
	}

	private void setupFragment() {
		// After a configuration change the fragment manager restores the earlier fragment into
		// this container itself, so adding another here would stack a second copy.
		if (getSupportFragmentManager().findFragmentById(R.id.layout_container) != null) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		Bundle bundle = new Bundle();
		bundle.putString("doctors", doctorsString);

		Fragment fragment = Fragment.instantiate(this,
				DoctorsListFragment.class.getName(), bundle);
		ft.add(R.id.layout_container, fragment, null);

		ft.commit();
	}
}
