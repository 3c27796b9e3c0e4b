/*
 * Builds a new medicine reminder plan or edits an existing one, then saves or deletes it on a
 * server. onCreate reads the "mode" extra and, in Edit mode, parses the "plan" extra into
 * currentPlan. A row tap either toggles sound in place or opens a sub-screen; that screen's result
 * is merged back in onActivityResult, and displayPlanContent then rebuilds the whole list from
 * currentPlan. Save and remove go through HttpRPC with the stored token, and the networking flag
 * lets only one request run at a time. Exits end in handleEditDone, which returns an "updated"
 * flag and broadcasts an alarm reschedule after a successful server change.
 */
package com.talrerio.health.patient;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.adapter.SimpleCommandListAdapter;
import com.talrerio.health.patient.adapter.SimpleCommandListAdapter.SimpleCommandItem;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.obj.MedicinePlan;
import com.talrerio.health.patient.obj.MedicinePlan.WeekDay;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicinePlanEditorActivity extends LocalTopBarActivity {
	
	/**
	 * Tag attached to every request sent from this screen, so onDestroy can cancel all pending
	 * ones with a single call.
	 */
	private static final String REQUEST_TAG = MedicinePlanEditorActivity.class.getName();
	
	/**
	 * Row order of the list. A click position indexes this array, and displayPlanContent builds
	 * one row per entry in this same order, so reordering it changes display and click handling
	 * together.
	 */
	public static final int[] PLAN_ITEMES = {
		R.string.enable_voice,
		R.string.time,
		R.string.repeat_mode,
		R.string.medicine_name,
		R.string.how2use
	};
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; they must
	 * stay distinct from one another.
	 */
	private static final int ACTION_SET_TIME_POINTS = 0;
	private static final int ACTION_SET_REPEAT_WEEK_DAYS = 1;
	private static final int ACTION_SET_MEDICINE_NAME = 2;
	private static final int ACTION_SET_HOW_TO_USE = 3;
	
	private VolleyTool volleyTool = null;
	
	private ListView planItemsList;
	private TextView removeMedicinePlanText;
	private RelativeLayout removeLayout;
	
	public enum Mode {
		Create, Edit
	}
	
	/**
	 * Decides whether saving adds or changes a plan and whether the remove area is shown; replaced
	 * from the intent in onCreate.
	 */
	private Mode mode = Mode.Create;
	
	private MedicinePlan currentPlan;
	private AlertDialog exitConfirmDialog = null;
	
	/**
	 * Together with edited, decides whether closeSelf asks for confirmation before leaving.
	 */
	private boolean exitConfirmRequired = true;
	private SimpleCommandListAdapter adapter = null;
	/**
	 * True from the moment a save or remove request is sent until its response or error arrives,
	 * blocking a second request meanwhile.
	 */
	private boolean networking = false;
	/**
	 * Set when a sub-screen reports "updated" or sound is toggled; it only drives the discard
	 * confirmation and never triggers a server call.
	 */
	private boolean edited = false;
	
	/**
	 * Becomes true only after the server reports success; it is returned to the caller and
	 * triggers alarm rescheduling in handleEditDone.
	 */
	private boolean updated = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medicine_plan_editor);
		
		volleyTool = new VolleyTool(this);
		
		// Mode.valueOf throws if the "mode" extra is missing or is not exactly "Create" or "Edit",
		// so callers must always pass it.
		mode = Mode.valueOf(getIntent().getStringExtra("mode"));
		
		if(Mode.Edit == mode){
			// Edit mode receives the existing plan serialized as a JSON string under the "plan"
			// extra.
			String planString = getIntent().getStringExtra("plan");
			try {
				JSONObject json = toolbox.buildJSONObject(planString);
				currentPlan = MedicinePlan.fromJSONObject(json);
			} catch (JSONException e) {
			}
		}else{
			currentPlan = new MedicinePlan();
		}
		
		// initTopBar reads mode for its title, so mode must be set before this call; init then
		// fills the list from currentPlan.
		initTopBar();
		
		init();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Volley processing is paused while the screen is not in the foreground and restarted in
		// onResume.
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
		
		// Pending requests are cancelled before stopping so their listeners are not delivered to a
		// finished activity.
		volleyTool.cancelAll(REQUEST_TAG);
		
		volleyTool.stop();
		
	}

	private void initTopBar(){
		if(isTopBarAwared()){
			TextView title = getTitleText();
			if(Mode.Create == mode){
				title.setText("创建服药提醒");
			}else if(Mode.Edit == mode){
				title.setText("编辑服药提醒");
			}
			title.setVisibility(View.VISIBLE);
			
			ImageButton leftBtn = getLeftBtn();
			leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			leftBtn.setVisibility(View.VISIBLE);
			leftBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					closeSelf();
				}
			});
			
			final TextView rightText = getRightBtnText();
			rightText.setTextColor(getResources().getColor(R.color.light_green));
			
			rightText.setVisibility(View.VISIBLE);
			rightText.setText("保存");
			// A touch listener is used instead of a click listener so the text darkens on press
			// and restores on release, where the save starts. Returning true for ACTION_DOWN is
			// what lets the view receive the later ACTION_UP.
			rightText.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret = false;
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						rightText.setTextColor(getResources().getColor(R.color.black));
						ret = true;
						break;
						
					case MotionEvent.ACTION_UP:
						rightText.setTextColor(getResources().getColor(R.color.light_green));
						addOrUpdateMedicinePlan();
						ret = true;
						break;
					}
					
					return ret;
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case ACTION_SET_TIME_POINTS:
			if(RESULT_OK == resultCode){
				// The "|=" keeps edited true once any change has been reported, even if a later
				// sub-screen returns false.
				edited |= data.getBooleanExtra("updated", false);
				
				// Times come back as a JSON array of millisecond values, and an entry that is not
				// a number becomes 0 through optLong. An empty array clears the plan's times with
				// null rather than a zero-length array.
				String timePointsString = data.getStringExtra("timePoints");
				try {
					JSONArray array = toolbox.buildJSONArray(timePointsString);
					int length = array.length();
					if(length > 0){
						long[] timePoints = new long[length];
						for(int i=0;i<length;i++){
							timePoints[i] = array.optLong(i, 0);
						}
						currentPlan.setTimePoints(timePoints);
					}else{
						currentPlan.setTimePoints(null);
					}
					
					displayPlanContent();
				} catch (Exception e) {
				}
			}
			break;
			
		case ACTION_SET_REPEAT_WEEK_DAYS:
			if(RESULT_OK == resultCode){
				edited |= data.getBooleanExtra("updated", false);
				
				String weekDaysString = data.getStringExtra("weekDays");
				
				try {
					JSONArray array = toolbox.buildJSONArray(weekDaysString);
					int length = array.length();
					if(length > 0){
						MedicinePlan.WeekDay[] weekDays = new MedicinePlan.WeekDay[length];
						for(int i=0;i<length;i++){
							// Each entry must be an exact WeekDay constant name. valueOf throws
							// otherwise, including for the "" default, and the catch then drops
							// the whole result, so the plan keeps its previous days.
							weekDays[i] = MedicinePlan.WeekDay.valueOf(array.optString(i, ""));
						}
						currentPlan.setRepeatDays(weekDays);
					}else{
						currentPlan.setRepeatDays(null);
					}
					
					displayPlanContent();
				} catch (Exception e) {
				}
			}
			break;
			
		case ACTION_SET_MEDICINE_NAME:
			if(RESULT_OK == resultCode){
				edited |= data.getBooleanExtra("updated", false);
				
				String medicineNameString = data.getStringExtra("value");
				// The text input screen returns its result under "value"; it is stored as given,
				// which is null if the extra is absent.
				currentPlan.setMedicineName(medicineNameString);
				
				displayPlanContent();
			}

			break;
			
		case ACTION_SET_HOW_TO_USE:
			if(RESULT_OK == resultCode){
				edited |= data.getBooleanExtra("updated", false);
				
				String how2UseString = data.getStringExtra("value");
				currentPlan.setHow2Use(how2UseString);
				
				displayPlanContent();
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		closeSelf();
	}

	private void init(){
		planItemsList = (ListView)findViewById(R.id.list_plan_items);
		removeLayout = (RelativeLayout)findViewById(R.id.layout_remove);
		removeMedicinePlanText = (TextView)findViewById(R.id.text_remove_medicine_plan);
		
		planItemsList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position maps straight into PLAN_ITEMES because the adapter holds exactly
				// one row per entry, in order.
				handlePlanItemClicked(position);
			}
			
		});
		
		// Same press-and-release pattern as the save text. The remove area is only visible in Edit
		// mode, where the plan already has an id.
		removeMedicinePlanText.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					removeMedicinePlanText.setTextColor(getResources().getColor(R.color.black));
					ret = true;
					break;
					
				case MotionEvent.ACTION_UP:
					removeMedicinePlanText.setTextColor(getResources().getColor(R.color.light_red));
					removeCurrentPlan();
					ret = true;
					break;
				}
				
				return ret;
			}

		});
		displayPlanContent();
	}
	
	private void displayPlanContent(){
		// MAX_LENGTH truncates the free-text rows and LIMIT caps how many times or days are
		// listed. Example: a 12-character name shows its first 10 characters followed by "...".
		final int MAX_LENGTH = 10, LIMIT = 4;
		
		List<SimpleCommandItem> commandItems = new ArrayList<SimpleCommandItem>();
		for(int i=0;i<PLAN_ITEMES.length;i++){
			SimpleCommandItem commandItem = new SimpleCommandItem();
			commandItem.setCommandName(getResources().getString(PLAN_ITEMES[i]));
			commandItem.setNaviIconId(R.drawable.ic_arrow_forward_min);
			
			// The sound row shows a switch icon in place of the forward arrow and carries no
			// message text.
			if(PLAN_ITEMES[i] == R.string.enable_voice){
				if(currentPlan.isSoundEnabled()){
					commandItem.setNaviIconId(R.drawable.ic_switcher_on);
				}else{
					commandItem.setNaviIconId(R.drawable.ic_switcher_off);
				}
			}else if(PLAN_ITEMES[i] == R.string.time){
				long[] timePoints = currentPlan.getTimePoints();
				commandItem.setMessage(getTimePointsString(timePoints, LIMIT));
				
			}else if(PLAN_ITEMES[i] == R.string.repeat_mode){
				WeekDay[] weekDays = currentPlan.getRepeatDays();
				commandItem.setMessage(getWeekDaysString(weekDays, LIMIT));
			}else if(PLAN_ITEMES[i] == R.string.medicine_name){
				String medicineName;
				if(currentPlan != null){
					medicineName = currentPlan.getMedicineName();
				}else{
					medicineName = "";
				}
				
				if(medicineName != null && medicineName.length() > MAX_LENGTH){
					commandItem.setMessage(medicineName.substring(0, MAX_LENGTH) + "...");
				}else{
					commandItem.setMessage(medicineName);
				}
			}else if(PLAN_ITEMES[i] == R.string.how2use){
				String how2Use;
				
				if(currentPlan != null){
					how2Use = currentPlan.getHow2Use();
				}else{
					how2Use = "";
				}
				
				if(how2Use != null && how2Use.length() > MAX_LENGTH){
					commandItem.setMessage(how2Use.substring(0, MAX_LENGTH) + "...");
				}else{
					commandItem.setMessage(how2Use);
				}
			}
			
			commandItems.add(commandItem);
		}
		
		// The adapter is created and attached once; later calls only replace its items and notify
		// it of the change.
		if (adapter == null) {
			adapter = new SimpleCommandListAdapter(this);
			planItemsList.setAdapter(adapter);
        }
		
        adapter.setCommandItemes(commandItems);
        adapter.notifyDataSetChanged();
        
        // Visibility is reapplied on every refresh; only Edit mode offers removal.
        if(Mode.Create == mode){
        	removeLayout.setVisibility(View.GONE);
        }else if(Mode.Edit == mode){
        	removeLayout.setVisibility(View.VISIBLE);
        }
        
	}

	private void handlePlanItemClicked(int position) {
		final int item = PLAN_ITEMES[position];
		
		switch(item){
		case R.string.time:
			Bundle bundle = new Bundle();
			long[] timePoints = currentPlan.getTimePoints();
			
			// With no times yet, the "timePoints" extra is left out entirely rather than sent as
			// an empty array.
			if(timePoints != null && timePoints.length > 0){
				JSONArray array = new JSONArray();
				for(int i=0;i<timePoints.length;i++){
					array.put(timePoints[i]);
				}
				bundle.putString("timePoints", array.toString());
			}
			
			toolbox.startActivityForResult(this, 
					CommonTimePointsActivity.class, 
					ACTION_SET_TIME_POINTS, bundle);
			break;
			
		case R.string.repeat_mode:
			bundle = new Bundle();
			WeekDay[] weekDays = currentPlan.getRepeatDays();
			
			// Days are sent as their constant names, the same form onActivityResult parses back
			// with valueOf.
			if(weekDays != null && weekDays.length > 0){
				JSONArray array = new JSONArray();
				for(int i=0;i<weekDays.length;i++){
					array.put(weekDays[i].toString());
				}
				bundle.putString("weekDays", array.toString());
			}
			
			toolbox.startActivityForResult(this, 
					CommonRepeatDaysActivity.class, 
					ACTION_SET_REPEAT_WEEK_DAYS, bundle);
			break;
			
		case R.string.medicine_name:
			bundle = new Bundle();
			bundle.putString("usage", "药品名称");
			bundle.putString("hint", "请输入服用的药品名称");
			bundle.putString("defaultValue", currentPlan.getMedicineName());
			toolbox.startActivityForResult(this, 
					SimpleTextInputActivity.class, 
					ACTION_SET_MEDICINE_NAME, bundle);
			break;
			
		case R.string.how2use:
			bundle = new Bundle();
			bundle.putString("usage", "用法与用量");
			bundle.putString("hint", "请按照药品说明书中内容填写或遵医嘱");
			bundle.putString("defaultValue", currentPlan.getHow2Use());
			// Asks the input screen for six lines, since the usage text is longer than a name.
			bundle.putInt("linesCount", 6);
			toolbox.startActivityForResult(this, 
					SimpleTextInputActivity.class, 
					ACTION_SET_HOW_TO_USE, bundle);
			break;
			
		// Toggling sound changes the plan locally only; the server sees it only when the user
		// saves.
		case R.string.enable_voice:
			edited = true;
			currentPlan.setSoundEnabled(!currentPlan.isSoundEnabled());
			displayPlanContent();
			break;
		}
	}
	
	private void addOrUpdateMedicinePlan(){
		// The networking flag is shared with removeCurrentPlan, so a save and a delete cannot
		// overlap.
		if(networking){
			displayToast("正在执行前一个操作", Toast.LENGTH_SHORT);
			return;
		}
		
		// An incomplete plan is rejected before any dialog is shown or request is sent;
		// isCompleted decides what counts as complete.
		if(!currentPlan.isCompleted()){
			displayToast("请完整填写服药提醒", Toast.LENGTH_SHORT);
			return;
		}
		
		displayMessageDialog("正在保存...");
		networking = true;
		
		// Captured so the anonymous listeners can pass the activity to toolbox.error.
		final MedicinePlanEditorActivity activity = this;
		String appServiceUrl = toolbox.getAppServiceUrl(activity);
		String token = toolbox.getSharedPreference(activity, "token");
		
		if(Mode.Create == mode){
			HttpRPC.requestMedicinePlanAdd(volleyTool, appServiceUrl, 
					new Listener<String>() {
				
				@Override
				public void onResponse(String response) {
					dismissMessageDialog();
					networking = false;
					
					boolean status = false;
					String error = null;
					
					try {
						JSONObject json = toolbox.buildJSONObject(response);
						// A response that is not JSON, or lacks a true "status", counts as
						// failure. The server "message" is shown if present, otherwise a generic
						// text.
						status = json.optBoolean("status", false);
						error = json.optString("message", "");
					} catch (Exception ex) {
					}
					
					if(status){
						// Marks a server-side change so handleEditDone returns updated=true and
						// reschedules alarms.
						updated = true;
						handleEditDone();
					}else{
						displayToast(toolbox.isEmptyString(error) ? "保存失败" : error, Toast.LENGTH_SHORT);
					}
				}
			}, new ErrorListener() {
				
				@Override
				public void onErrorResponse(VolleyError e) {
					dismissMessageDialog();
					networking = false;
					
					// Transport failures are logged through toolbox.error and shown with a
					// different text from a failure the server declared.
					toolbox.error(activity, e.getMessage(), e);
					
					displayToast("保存出错", Toast.LENGTH_SHORT);
				}
			}, token, currentPlan.toJSONObject().toString(), 
					REQUEST_TAG);
			
		}else if(Mode.Edit == mode){
			// Editing sends the full plan JSON plus its numeric id; Integer.parseInt throws if
			// getId is not a decimal integer string.
			HttpRPC.requestMedicinePlanChange(volleyTool, appServiceUrl, 
					new Listener<String>() {
					
					@Override
					public void onResponse(String response) {
						dismissMessageDialog();
						networking = false;
						
						boolean status = false;
						String error = null;
						
						try {
							JSONObject json = toolbox.buildJSONObject(response);
							status = json.optBoolean("status", false);
							error = json.optString("message", "");
						} catch (Exception ex) {
						}
						
						if(status){
							updated = true;
							handleEditDone();
						}else{
							displayToast(toolbox.isEmptyString(error) ? "修改失败" : error, Toast.LENGTH_SHORT);
						}
					}
				}, new ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError e) {
						dismissMessageDialog();
						networking = false;
						
						toolbox.error(activity, e.getMessage(), e);
						
						displayToast("修改出错", Toast.LENGTH_SHORT);
					}
				}, token, currentPlan.toJSONObject().toString(), Integer.parseInt(currentPlan.getId()), 
						REQUEST_TAG);
		}
	}
	
	private void removeCurrentPlan(){
		if(networking){
			displayToast("正在执行前一个操作", Toast.LENGTH_SHORT);
			return;
		}
		
		displayMessageDialog("正在删除...");
		networking = true;
		
		final MedicinePlanEditorActivity activity = this;
		String appServiceUrl = toolbox.getAppServiceUrl(activity);
		String token = toolbox.getSharedPreference(activity, "token");
		
		// Deletion sends only the plan id. On success it takes the same path as saving and returns
		// updated=true to the caller.
		HttpRPC.requestMedicinePlanRemove(volleyTool, appServiceUrl, new Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				dismissMessageDialog();
				networking = false;
				
				boolean status = false;
				String error = null;
				
				try {
					JSONObject json = toolbox.buildJSONObject(response);
					status = json.optBoolean("status", false);
					error = json.optString("message", "");
				} catch (Exception ex) {
				}
				
				if(status){
					updated = true;
					handleEditDone();
				}else{
					displayToast(toolbox.isEmptyString(error) ? "删除失败" : error, Toast.LENGTH_SHORT);
				}
			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError e) {
				dismissMessageDialog();
				networking = false;
				
				toolbox.error(activity, e.getMessage(), e);
				
				displayToast("删除出错", Toast.LENGTH_SHORT);
			}
		}, token, Integer.parseInt(currentPlan.getId()), REQUEST_TAG);
	}
	
	
	private void closeSelf(){
		// Confirmation is asked only after a local edit. A successful save or delete calls
		// handleEditDone directly and never passes through here.
		if(edited && exitConfirmRequired){
			// Any older dialog still showing is dismissed before a new one replaces the field.
			if(exitConfirmDialog != null && exitConfirmDialog.isShowing()){
				exitConfirmDialog.dismiss();
			}
			
			exitConfirmDialog = new AlertDialog.Builder(this).create();
			Window window = exitConfirmDialog.getWindow();
			
			window.setGravity(Gravity.CENTER);
			
			// The width is applied after show() and set to 85% of the display width, for example
			// 918 pixels on a screen 1080 pixels wide.
			exitConfirmDialog.show();
			LayoutParams lp = window.getAttributes();
			lp.width = (int)(toolbox.getDisplayWidth(this) * 0.85);
			window.setAttributes(lp);
			
			// buildAlertDialog places the confirm layout in the dialog, and the message and
			// buttons are looked up from the view it returns.
			View view = toolbox.buildAlertDialog(this, exitConfirmDialog, 
					R.layout.dialog_confirm, null);
			
			TextView message = (TextView)view.findViewById(R.id.message);
			message.setText("确定放弃编辑？");
			
			ImageButton confirmBtn = (ImageButton)view.findViewById(R.id.confirm_btn);
			ImageButton cancelBtn = (ImageButton)view.findViewById(R.id.cancel_btn);
			
			confirmBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					exitConfirmDialog.dismiss();
					exitConfirmDialog = null;
					
					// Discarding still finishes with RESULT_OK; the "updated" extra tells the
					// caller whether anything changed on the server.
					handleEditDone();
				}
			});
			
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					exitConfirmDialog.dismiss();
					exitConfirmDialog = null;
				}
			});
				
		}else{
			handleEditDone();
		}
	}
	
	private void handleEditDone(){
		Intent data = new Intent();
		data.putExtra("updated", updated);
		
		if(updated){
			// Alarm rescheduling follows only a server change, so merely backing out sends no
			// broadcast.
			updateAlarms();
		}
		
		setResult(RESULT_OK, data);
		finish();
	}
	
	private void updateAlarms(){
		// Sent as a broadcast identified only by this action string, so any receiver registered
		// for it does the rescheduling.
		Intent intent = new Intent("com.talrerio.health.patient.receiver.AlarmSchedule");
		sendBroadcast(intent);
	}
	
	private String getTimePointsString(long[] timePoints, int limit){
		// One calendar is reused for every value. Each time is shown as hour and minute in the
		// default time zone, and its date part is ignored.
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
		
		StringBuilder b = new StringBuilder("");
		
		int length = timePoints != null ? timePoints.length : 0;
		// Only the first limit values are printed, and "..." is added when more exist. Example:
		// six times with limit 4 print four times followed by "...".
		int max = Math.min(length, limit);
		
		for(int i=0;i<max;i++){
			long time = timePoints[i];
			calendar.setTimeInMillis(time);
			if(i > 0){
				b.append(" ");
			}
			b.append(dateFormat.format(calendar.getTime()));
		}
		
		// The check is limit < length, so a list of exactly limit entries ends without an
		// ellipsis.
		if(limit < length){
			b.append("...");
		}
		
		return b.toString();
	}
	
	private String getWeekDaysString(WeekDay[] weekDays, int limit){
		StringBuilder b = new StringBuilder("");
		
		int length = weekDays != null ? weekDays.length : 0;
		int max = Math.min(length, limit);
		
		for(int i=0;i<max;i++){
			WeekDay weekDay = weekDays[i];
			if(i > 0){
				b.append(" ");
			}
			
			// Each day gets a short Chinese label. A null entry appends no label but still gets
			// the separating space before it.
			if(WeekDay.SUNDAY == weekDay){
				b.append("周日");
			}else if(WeekDay.MONDAY == weekDay){
				b.append("周一");
			}else if(WeekDay.TUESDAY == weekDay){
				b.append("周二");
			}else if(WeekDay.WEDNESDAY == weekDay){
				b.append("周三");
			}else if(WeekDay.THURSDAY == weekDay){
				b.append("周四");
			}else if(WeekDay.FRIDAY == weekDay){
				b.append("周五");
			}else if(WeekDay.SATURDAY == weekDay){
				b.append("周六");
			}
		}
		
		if(limit < length){
			b.append("...");
		}
		return b.toString();
	}
	
}
