package com.talrerio.health.patient;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talrerio.health.patient.adapter.SimpleCommandListAdapter;
import com.talrerio.health.patient.adapter.SimpleCommandListAdapter.SimpleCommandItem;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.obj.BMI;
import com.talrerio.health.patient.obj.BO;
import com.talrerio.health.patient.obj.BP;
import com.talrerio.health.patient.obj.BS;
import com.talrerio.health.patient.obj.ECG;
import com.talrerio.health.patient.obj.HR;
import com.talrerio.health.patient.obj.HealthIndex;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of health index types and opens the matching detail screen when one is tapped. The
 * list is built from parallel static arrays of names, arrow icons, type icons and enabled flags,
 * keeping only the enabled entries. A tap maps the row's displayed name back to a class by
 * comparing it with the same string resources. ECG then opens its own activity, and every other
 * type opens a shared activity told the class name. A VolleyTool follows the resume/pause cycle,
 * and tagged requests are cancelled on destroy.
 */
public class TargetIndexActivity extends LocalTopBarActivity {

	/**
	 * The four arrays are read at the same index. Each must be at least as long as ACTION_NAMES,
	 * because the loop bounds on its length, and entry i of every array describes the same row.
	 */
	public static final int[] ACTION_NAMES = { 
		R.string.ecg,
		R.string.hr, 
		R.string.bp, 
		R.string.bo, 
		R.string.bs, 
		R.string.bmi, 
	};
	public static final int[] ACTION_NAVI_ICONS = { 
		R.drawable.ic_arrow_forward_min,
		R.drawable.ic_arrow_forward_min, 
		R.drawable.ic_arrow_forward_min, 
		R.drawable.ic_arrow_forward_min, 
		R.drawable.ic_arrow_forward_min, 
		R.drawable.ic_arrow_forward_min, 
	};
	public static final int[] ACTION_COMMAND_ICONS = {
		R.drawable.ic_hi_ecg,
		R.drawable.ic_hi_hr,
		R.drawable.ic_hi_bp,
		R.drawable.ic_hi_bo,
		R.drawable.ic_hi_bs,
		R.drawable.ic_hi_bmi,
	};
	/**
	 * A false entry leaves that row out of the list entirely. It does not show it greyed out.
	 */
	public static final boolean[] ACTION_ENABLED = {
		true,
		true,
		true,
		true,
		true,
		true,
	};

	/**
	 * Tag used to cancel this screen's pending requests in onDestroy.
	 */
	private static final String REQUEST_TAG = TargetIndexActivity.class.getName();
	
	private ListView commandsList;

	private VolleyTool volleyTool = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_target_index);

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
	
	private void initTopBar() {
		if (isTopBarAwared()) {
			
			TextView title = this.getTitleText();
			title.setText(R.string.function_target_index);
			title.setVisibility(View.VISIBLE);

			ImageButton backBtn = this.getLeftBtn();
			backBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			backBtn.setVisibility(View.VISIBLE);
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TargetIndexActivity.this.finish();
				}
			});
		}
	}
	
	private void init() {
		commandsList = (ListView) findViewById(R.id.commands_list);
		displayCommands();
	}
	
	private void displayCommands() {
		
		// The list is final because the click listener reads from it later to resolve a tapped
		// position.
		final List<SimpleCommandItem> commandItemes = new ArrayList<SimpleCommandItem>();
		int length = ACTION_NAMES.length;
		for (int i = 0; i < length; i++) {
			if (ACTION_ENABLED[i]) {
				SimpleCommandItem commandItem = new SimpleCommandItem();
				commandItem.setCommandName(getResources().getString(ACTION_NAMES[i]));
				commandItem.setNaviIconId(ACTION_NAVI_ICONS[i]);
				commandItem.setCommandIconId(ACTION_COMMAND_ICONS[i]);
				commandItemes.add(commandItem);
			}
		}
		
		SimpleCommandListAdapter adapter = new SimpleCommandListAdapter(this);
		adapter.setCommandItemes(commandItemes);
		
		commandsList.setAdapter(adapter);
		commandsList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the filtered list given to the adapter, not the static
				// arrays. For example, with the second entry disabled, position 1 is the third
				// type.
				SimpleCommandItem commandItem = commandItemes.get(position);
				String commandName = commandItem.getCommandName();
				handleCommand(commandName);
			}
		});
	}

	private void handleCommand(String commandName) {
		// Matching uses the localized display text, case-insensitively, in this order. If two
		// resources share the same text, the first match wins, and a name matching none does
		// nothing.
		if (getResources().getString(R.string.ecg).equalsIgnoreCase(commandName)) {
			navi2HealthIndex(ECG.class);
		} else if (getResources().getString(R.string.hr).equalsIgnoreCase(commandName)) {
			navi2HealthIndex(HR.class);
		} else if (getResources().getString(R.string.bp).equalsIgnoreCase(commandName)) {
			navi2HealthIndex(BP.class);
		} else if (getResources().getString(R.string.bo).equalsIgnoreCase(commandName)) {
			navi2HealthIndex(BO.class);
		} else if (getResources().getString(R.string.bs).equalsIgnoreCase(commandName)) {
			navi2HealthIndex(BS.class);
		} else if (getResources().getString(R.string.bmi).equalsIgnoreCase(commandName)) {
			navi2HealthIndex(BMI.class);
		}
	}
	
	private void navi2HealthIndex(Class<? extends HealthIndex> healthIndex) {
		// ECG opens its own screen with an empty bundle. Other types pass the fully qualified
		// class name under "targetHealthIndex", e.g. "com.talrerio.health.patient.obj.BP", for
		// HealthIndexActivity to use.
		if (ECG.class == healthIndex) {
			Bundle data = new Bundle();
			this.toolbox.startActivity(this, HealthIndexECGActivity.class, data, R.anim.in_from_right, R.anim.out_to_left);
		} else {
			Bundle data = new Bundle();
			data.putString("targetHealthIndex", healthIndex.getName());
			this.toolbox.startActivity(this, HealthIndexActivity.class, data, R.anim.in_from_right, R.anim.out_to_left);
		}
	}
}
