/*
 * Lets the user pick a contact from a ContactsFragment and returns that contact to the calling
 * activity. The caller's "position" extra is read at creation and sent back unchanged with the
 * contact's JSON string under RESULT_OK, so the caller can tell which slot the choice belongs to.
 * A VolleyTool follows the activity lifecycle: it starts on resume, stops on pause, and on destroy
 * its tagged requests are cancelled.
 */
package com.talrerio.health.patient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.fragment.ContactsFragment;

import org.json.JSONObject;

public class ChooseContactActivity extends LocalTopBarFragmentActivity implements ContactsFragment.ContactsActionCallback {
	private static final String REQUEST_TAG = ChooseContactActivity.class.getName();

	private VolleyTool volleyTool = null;

	/**
	 * Stays -1 when the starting intent has no "position" extra, and is sent back exactly as it
	 * was read.
	 */
	private int position = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_choose_contact);

		volleyTool = new VolleyTool(this);

		Intent intent = getIntent();
		position = intent.getIntExtra("position", -1);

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
		if(isTopBarAwared()) {
			TextView title = getTitleText();
			title.setText("联系人");
			title.setVisibility(View.VISIBLE);

			ImageButton leftBackBtn = getLeftBtn();
			leftBackBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			leftBackBtn.setVisibility(View.VISIBLE);
			leftBackBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ChooseContactActivity.this.finish();
				}
			});
		}
	}

	private void init() {
		setupFragment();
	}

	/**
	 * When the activity is recreated, the fragment manager restores the fragment already in the
	 * container. That fragment is reused and only given the callback again, so clicks reach the
	 * new activity instance and a second fragment is not stacked on top.
	 */
	private void setupFragment() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment existing = fm.findFragmentById(R.id.layout_container);
		if(existing instanceof ContactsFragment) {
			((ContactsFragment)existing).setContactsActionCallback(ChooseContactActivity.this);
			return;
		}
		FragmentTransaction ft = fm.beginTransaction();

		Bundle bundle = new Bundle();

		ContactsFragment contactsFragment = (ContactsFragment)Fragment.instantiate(ChooseContactActivity.this, ContactsFragment.class.getName(), bundle);
		contactsFragment.setContactsActionCallback(ChooseContactActivity.this);
		ft.add(R.id.layout_container, contactsFragment, null);

		ft.commit();
	}

	/**
	 * A null contact is ignored and the activity stays open. Otherwise the result is set before
	 * finish() so the caller receives it.
	 */
	@Override
	public void handleContactClicked(JSONObject contact) {
		if(contact != null) {
			Intent intent = new Intent();
			intent.putExtra("contact", contact.toString());
			intent.putExtra("position", position);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
}
