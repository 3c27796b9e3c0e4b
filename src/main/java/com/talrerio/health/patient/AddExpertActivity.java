/*
 * Lists the kinds of expert a patient can add and routes the choice to the screen for that kind.
 * Three parallel arrays describe each kind by index. init turns the enabled kinds into list rows,
 * and a row tap maps its position back to an array index. The top bar's right text opens the
 * QR-code screen instead. Both forward paths finish this activity after starting the next screen,
 * so going back from that screen does not return to this list.
 */
package com.talrerio.health.patient;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrerio.health.patient.adapter.SimpleCommandListAdapter;
import com.talrerio.health.patient.base.toolbox.VolleyTool;

import java.util.ArrayList;
import java.util.List;

public class AddExpertActivity extends LocalTopBarActivity {
	
	/**
	 * Indexed in step with EXPERT_TYPE_ICONS and EXPERT_TYPE_NAMES, so all three must keep the
	 * same order.
	 */
	public static final boolean[] EXPERT_TYPES_ENABLED = new boolean[]{
		true, true, true, true };
	
	public static final int[] EXPERT_TYPE_ICONS = new int[]{
		R.drawable.ic_expert_private_doctor,
		R.drawable.ic_expert_dietitian,
		R.drawable.ic_expert_healing,
        R.drawable.ic_expert_excise_guidance };
	
	public static final int[] EXPERT_TYPE_NAMES = new int[]{
		R.string.expert_private_doctor,
		R.string.expert_dietitian,
		R.string.expert_healing,
		R.string.expert_excise_guidance };
	
	private static final String REQUEST_TAG = AddExpertActivity.class.getName();
	
	private ListView addableList;
	
	private VolleyTool volleyTool = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_expert);
		
		volleyTool = new VolleyTool(this);
		
		this.initTopBar();
		this.init();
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
		if (this.isTopBarAwared()) {
			TextView title = this.getTitleText();
			title.setText(R.string.add_expert);
			title.setVisibility(View.VISIBLE);
			
			ImageButton leftBtn = this.getLeftBtn();
			leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			leftBtn.setVisibility(View.VISIBLE);
			leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					finish();
				}
			});
			
			final TextView rightBtnText = this.getRightBtnText();
			rightBtnText.setText("扫二维码");
			rightBtnText.setTextColor(getResources().getColor(R.color.light_green));
			rightBtnText.setVisibility(View.VISIBLE);
			// Touch handling stands in for a click. Pressing darkens the text to black, and
			// lifting restores green and opens the QR-code screen. Returning true consumes every
			// event, so the view does no other touch handling.
			rightBtnText.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent e) {
					switch (e.getAction()) {
					case MotionEvent.ACTION_DOWN:
						rightBtnText.setTextColor(getResources().getColor(R.color.black));
						
						break;
					case MotionEvent.ACTION_UP:
						rightBtnText.setTextColor(getResources().getColor(R.color.light_green));
						
						addExpertDirectly();
						break;
					default:
						
					}
					
					return true;
				}
			});
		}
	}
	
	private void init() {
		addableList = (ListView) findViewById(R.id.addable_list);
		
		List<SimpleCommandListAdapter.SimpleCommandItem> commandItems = new ArrayList<SimpleCommandListAdapter.SimpleCommandItem>();
		// The loop length comes from the names array, so the enabled and icon arrays must be at
		// least that long.
		for (int i = 0, length = EXPERT_TYPE_NAMES.length; i < length; i++) {
			if (EXPERT_TYPES_ENABLED[i]) {
				SimpleCommandListAdapter.SimpleCommandItem commandItem = new SimpleCommandListAdapter.SimpleCommandItem();
				commandItem.setCommandIconId(EXPERT_TYPE_ICONS[i]);
				commandItem.setCommandName(getResources().getString(EXPERT_TYPE_NAMES[i]));
				commandItem.setNaviIconId(R.drawable.ic_arrow_forward_min);
				
				commandItems.add(commandItem);
			}
		}
		
		SimpleCommandListAdapter adapter = new SimpleCommandListAdapter(this);
		adapter.setLayoutMode(SimpleCommandListAdapter.LayoutMode.ModeB);
		adapter.setCommandItemes(commandItems);
		
		addableList.setAdapter(adapter);
		addableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				onCommandItemClicked(position);
			}
		});
	}
	
	private void onCommandItemClicked(int position) {
		// Indexes the arrays by list position, which equals the array index only while every type
		// is enabled, as it is now. Only the private doctor type leads anywhere; every other row
		// shows a not-supported toast.
		if (EXPERT_TYPE_NAMES[position] == R.string.expert_private_doctor) {
			addExpertPrivateDoctorNow();
			
		} else {
			displayToast("暂不支持该功能", Toast.LENGTH_SHORT);
		}
	}
	
	private void addExpertDirectly() {
		
		toolbox.startActivity(this, AddExpertByQRCodeActivity.class, null,
				R.anim.in_from_right, R.anim.out_to_left);
		
		finish();
	}
	
	private void addExpertPrivateDoctorNow() {
		
		toolbox.startActivity(this, AddExpertPrivateDoctorActivity.class, null,
				R.anim.in_from_right, R.anim.out_to_left);
		
		finish();
	}
}
