/*
 * Drives the app through Robolectric screens to create, edit, switch and remove medicine plans and
 * timed reminders, then checks that three views of the data agree: the list on screen, the
 * per-user cache read through UserSpec, and what a stub server returns for a "mode=query" post.
 * Screen helpers follow each activity that a tap starts, act on it, and hand its result back to
 * the starting screen with returnTo. Alarm checks tell the schedule receiver's own alarm (schedule
 * action, no extras) from display alarms (a "type" extra). Tests fire that receiver alarm by hand
 * so it reads the current plans, then fire a display alarm and read the notification through its
 * inflated content view. The time helpers keep picked time points on the current day.
 */
package com.talrerio.health.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.talrerio.health.patient.fragment.TabSelfFragment;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.receiver.AlarmScheduleReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubserver.StubServer;

/** Medicine plans, timed reminders for an index, and the alarms and notifications they raise. */
public class MedicineJobsTest extends AppTestCase {

	/**
	 * The action that AlarmScheduleReceiver answers (checked in the reminder alarm test);
	 * rescheduleAlarm matches it with no extras to find the receiver's own alarm.
	 */
	private static final String SCHEDULE_ACTION = "com.talrerio.health.patient.receiver.AlarmSchedule";

	@Test
	public void medicinePlanIsCreatedListedEditedAndDeleted() throws Exception {
		MedicineAssistActivity assist = openMedicineAssist();
		// A fresh login shows the empty layout before any plan is saved.
		assertEquals(View.VISIBLE, assist.findViewById(R.id.layout_without_records).getVisibility());

		tap(assist.findViewById(R.id.text_use_medicine_plans));
		// Times go in as flat hour and minute pairs, so {8, 0, 20, 30} is 08:00 and 20:30; MONDAY
		// (2) and FRIDAY (6) become repeat rows 1 and 5 in pickDays.
		savePlan(assist, "阿司匹林", "每次一片，饭后服用", new int[] { 8, 0, 20, 30 }, Calendar.MONDAY, Calendar.FRIDAY);
		ListView list = assist.findViewById(R.id.list_records);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("阿司匹林", text(row(list, 0), R.id.text_medicine_name));
		assertEquals("周一 周五", text(row(list, 0), R.id.text_plan));
		JSONObject held = held("medicine").getJSONObject(0);
		assertEquals("阿司匹林", held.getString("medicineName"));
		assertEquals("每次一片，饭后服用", held.getString("how2Use"));
		// The server holds repeat days as upper case day names, in the order shown in the list.
		assertEquals("[\"MONDAY\",\"FRIDAY\"]", held.getJSONArray("repeatDays").toString());
		assertEquals(2, held.getJSONArray("timePoints").length());
		// Time points are held as milliseconds; hourMinutes reads each through a local Calendar,
		// so the two entries print as "08:00 20:30".
		assertEquals("08:00 20:30", hourMinutes(held.getJSONArray("timePoints")));
		// A new plan is saved switched on, unlike a new timed reminder.
		assertTrue(held.getBoolean("enabled"));

		// A null view is enough: the list's item listener only needs the position to open the
		// editor for row 0.
		list.performItemClick(null, 0, 0);
		MedicinePlanEditorActivity editor = AppDriver.follow(MedicinePlanEditorActivity.class, WAIT);
		assertEquals("编辑服药提醒", text(editor.getWindow().getDecorView(), R.id.top_bar_title));
		ListView items = editor.findViewById(R.id.list_plan_items);
		enterText(editor, items, 3, "布洛芬");
		saveEditor(assist, editor);
		// The list reloads after the result comes back, so this waits until a freshly built row
		// shows the new name.
		AppDriver.idleUntil(() -> "布洛芬".equals(text(row(list, 0), R.id.text_medicine_name)), WAIT);
		assertEquals("布洛芬", text(row(list, 0), R.id.text_medicine_name));
		JSONArray plans = held("medicine");
		assertEquals(1, plans.length());
		assertEquals("布洛芬", plans.getJSONObject(0).getString("medicineName"));
		// The same id after the edit shows the plan was changed in place rather than added a
		// second time.
		assertEquals(held.getInt("id"), plans.getJSONObject(0).getInt("id"));

		list.performItemClick(null, 0, 0);
		editor = AppDriver.follow(MedicinePlanEditorActivity.class, WAIT);
		tap(editor.findViewById(R.id.text_remove_medicine_plan));
		// Remove finishes the editor without the save button, but its result still has to be
		// handed back before the list reloads.
		AppDriver.idleUntil(editor::isFinishing, WAIT);
		returnTo(assist, editor);
		AppDriver.idleUntil(() -> assist.findViewById(R.id.layout_without_records).getVisibility() == View.VISIBLE, WAIT);
		// Once the last plan is gone the list itself is hidden, not just empty.
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(0, held("medicine").length());
	}

	@Test
	public void planIsSwitchedOffAndOnAndOnlyASwitchedOnPlanIsScheduled() throws Exception {
		// laterToday(3) must fall on today, or the schedule sets no alarm for it.
		awayFromMidnight();
		MedicineAssistActivity assist = openMedicineAssist();
		tap(assist.findViewById(R.id.text_use_medicine_plans));
		// laterToday(3) at 14:58 gives {15, 1}; today() selects the current week day so that time
		// point is due today.
		savePlan(assist, "维生素C", "每次两片", laterToday(3), today());
		ListView list = assist.findViewById(R.id.list_records);
		// Fired as the system would after 15 s: the schedule now reads the reloaded plans.
		fireReschedule();
		// The save's own scheduling run had not read the new plan yet, so the display alarm is
		// looked for only after this second run.
		ScheduledAlarm armed = displayAlarm("alarmMedicine");
		assertNotNull(armed);

		row(list, 0).findViewById(R.id.image_status_switch).performClick();
		// The switch writes the cache when the server answers, so the wait is on the cache rather
		// than on the icon.
		AppDriver.idleUntil(() -> !cachedPlan().optBoolean("enabled"), WAIT);
		assertFalse(held("medicine").getJSONObject(0).getBoolean("enabled"));
		assertFalse(cachedPlan().getBoolean("enabled"));
		// switchIcon compares the resource the drawable was built from, not the drawable itself.
		assertEquals(R.drawable.ic_switcher_off, switchIcon(row(list, 0)));
		// The alarm set while it was on shows nothing, and the schedule sets none for it.
		alarms().fireAlarm(armed);
		idle();
		assertEquals(0, notifications().size());
		((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).cancel(armed.operation);
		fireReschedule();
		assertNull(displayAlarm("alarmMedicine"));

		row(list, 0).findViewById(R.id.image_status_switch).performClick();
		// Switching back on goes through the same server round trip, so the wait is again on the
		// cache.
		AppDriver.idleUntil(() -> cachedPlan().optBoolean("enabled"), WAIT);
		assertTrue(held("medicine").getJSONObject(0).getBoolean("enabled"));
		assertEquals(R.drawable.ic_switcher_on, switchIcon(row(list, 0)));
		fireReschedule();
		ScheduledAlarm again = displayAlarm("alarmMedicine");
		assertNotNull(again);
		alarms().fireAlarm(again);
		idle();
		assertEquals(1, notifications().size());
		// The medicine notification title puts a fixed prefix before the plan name.
		assertEquals("服药提醒: 维生素C", title(notifications().getAllNotifications().get(0)));
		// saved with 声音提醒 on (a new plan's default)
		assertEquals("android.resource://" + context().getPackageName() + "/raw/alarm", notifications().getAllNotifications().get(0).sound.toString());
	}

	@Test
	public void timedReminderIsCreatedEditedSwitchedAndDeleted() throws Exception {
		// openHeartRateReminders has already logged in and reached this screen from the heart rate
		// chart.
		TimerAttentionActivity reminders = openHeartRateReminders();
		assertEquals("定时提醒", text(reminders.getWindow().getDecorView(), R.id.top_bar_title));

		// The title bar's right button opens the editor for a new reminder.
		reminders.findViewById(R.id.right_btn).performClick();
		// SUNDAY (1) and SATURDAY (7) become rows 0 and 6 of the repeat picker; {7, 30} is one
		// time point at 07:30.
		saveReminder(reminders, "早晨测心率", new int[] { 7, 30 }, Calendar.SUNDAY, Calendar.SATURDAY);
		ListView list = reminders.findViewById(R.id.list_records);
		assertEquals("早晨测心率", text(row(list, 0), R.id.text_attention_name));
		assertEquals("周日 周六", text(row(list, 0), R.id.text_plan));
		JSONObject held = held("timerattention").getJSONObject(0);
		// Opened from the heart rate chart, the reminder is held with category HR.
		assertEquals("HR", held.getString("category"));
		assertEquals("早晨测心率", held.getString("name"));
		assertEquals("07:30", hourMinutes(held.getJSONArray("timePoints")));
		// A new timed reminder starts switched off, so no display alarm is set for it yet.
		assertFalse(held.getBoolean("enabled"));

		list.performItemClick(null, 0, 0);
		TimerAttentionEditorActivity editor = AppDriver.follow(TimerAttentionEditorActivity.class, WAIT);
		// The reminder editor keeps its name at row 3, as the plan editor does.
		enterText(editor, editor.findViewById(R.id.list_attention_items), 3, "晚间测心率");
		saveEditor(reminders, editor);
		AppDriver.idleUntil(() -> "晚间测心率".equals(text(row(list, 0), R.id.text_attention_name)), WAIT);
		assertEquals("晚间测心率", held("timerattention").getJSONObject(0).getString("name"));

		row(list, 0).findViewById(R.id.image_status_switch).performClick();
		// The wait is on the cache, which changes only once the server accepts the switch.
		AppDriver.idleUntil(() -> cachedAttention().optBoolean("enabled"), WAIT);
		assertTrue(held("timerattention").getJSONObject(0).getBoolean("enabled"));
		assertEquals(R.drawable.ic_switcher_on, switchIcon(row(list, 0)));

		list.performItemClick(null, 0, 0);
		editor = AppDriver.follow(TimerAttentionEditorActivity.class, WAIT);
		// Removing from the editor finishes it; the list learns of it only through returnTo.
		tap(editor.findViewById(R.id.text_remove_timer_attention));
		AppDriver.idleUntil(editor::isFinishing, WAIT);
		returnTo(reminders, editor);
		AppDriver.idleUntil(() -> reminders.findViewById(R.id.layout_without_records).getVisibility() == View.VISIBLE, WAIT);
		assertEquals(0, held("timerattention").length());
	}

	@Test
	public void aCategoryWithoutRemindersOfItsOwnShowsNoRecords() throws Exception {
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		// The reminder is posted straight to the stub server in the HR category; 25200000 ms is
		// seven hours. The form body is URL-encoded because post sends it as a form.
		post("timerattention", "mode=add&body=" + URLEncoder.encode("{\"category\":\"HR\",\"name\":\"测心率\",\"timePoints\":[25200000],\"repeatDays\":[]}", "UTF-8"));
		// The blood pressure chart's reminder screen is opened while the only reminder belongs to
		// HR.
		TimerAttentionActivity bloodPressure = openReminders(main, "血压");
		assertTrue(AppDriver.idleUntil(() -> bloodPressure.findViewById(R.id.layout_without_records).getVisibility() == View.VISIBLE, WAIT));
		assertEquals(View.GONE, bloodPressure.findViewById(R.id.list_records).getVisibility());
		// The cache still holds the HR reminder, so the empty blood pressure list comes from
		// filtering by category, not from missing data.
		assertEquals(1, UserSpec.getTimerAttentions(context(), userId()).length());
	}

	@Test
	public void savedReminderSetsAnAlarmWhoseNotificationOffersISeeAndMeasureNow() throws Exception {
		awayFromMidnight();
		TimerAttentionActivity reminders = openHeartRateReminders();
		// The receiver is registered for the schedule action before anything is saved.
		assertTrue(receiversOf(SCHEDULE_ACTION).contains(AlarmScheduleReceiver.class.getName()));
		// No receiver alarm is set before the first save sends the broadcast.
		assertNull(rescheduleAlarm());
		reminders.findViewById(R.id.right_btn).performClick();
		int[] time = laterToday(3);
		saveReminder(reminders, "测心率", time, today());
		// Saving a reminder sends the schedule broadcast that starts the receiver.
		assertTrue(broadcastActions().contains(SCHEDULE_ACTION));
		// The receiver ran and re-armed itself for 15 s later; a new reminder starts switched off.
		assertNotNull(rescheduleAlarm());
		ListView list = reminders.findViewById(R.id.list_records);
		row(list, 0).findViewById(R.id.image_status_switch).performClick();
		// Switching on changes only the stored reminder; the alarm follows only when the receiver
		// runs again.
		AppDriver.idleUntil(() -> cachedAttention().optBoolean("enabled"), WAIT);
		assertTrue(held("timerattention").getJSONObject(0).getBoolean("enabled"));

		// This run reads the reminder as switched on, so it now sets a display alarm.
		fireReschedule();
		ScheduledAlarm alarm = displayAlarm("alarmTimer");
		assertNotNull(alarm);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		// The trigger time is read back in local time and must match the picked hour and minute.
		assertEquals(time[0], at.get(Calendar.HOUR_OF_DAY));
		assertEquals(time[1], at.get(Calendar.MINUTE));
		// RTC_WAKEUP means the trigger is a wall clock time.
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());

		alarms().fireAlarm(alarm);
		idle();
		assertEquals(1, notifications().size());
		Notification notification = notifications().getAllNotifications().get(0);
		assertEquals("测心率", title(notification));
		// saved with 声音提醒 off (a new reminder's default): no sound
		assertNull(notification.sound);
		assertTrue(context().getResources().getIdentifier("kn", "raw", context().getPackageName()) != 0);
		// Applying the RemoteViews to a throwaway parent inflates real views, so the buttons can
		// be read and clicked.
		View shown = notification.contentView.apply(context(), new FrameLayout(context()));
		assertEquals("我知道了", text(shown, R.id.btn_i_see));
		assertEquals("立即测量", text(shown, R.id.btn_measure_now));

		// 我知道了 dismisses the notification and starts no screen.
		shown.findViewById(R.id.btn_i_see).performClick();
		idle();
		assertEquals(0, notifications().size());
		// getNextStartedActivity returns null when nothing was started since the last call.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Set again by the next run of the schedule.
		fireReschedule();
		// Firing the alarm this run set shows the reminder again, this time for the second button.
		alarms().fireAlarm(displayAlarm("alarmTimer"));
		idle();
		assertEquals(1, notifications().size());
		notifications().getAllNotifications().get(0).contentView.apply(context(), new FrameLayout(context()))
				.findViewById(R.id.btn_measure_now).performClick();
		idle();
		assertEquals(0, notifications().size());
		// 立即测量 dismisses the notification and opens the app at SplashActivity.
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void bootCompletedRestartsTheScheduling() throws Exception {
		awayFromMidnight();
		MedicineAssistActivity assist = openMedicineAssist();
		tap(assist.findViewById(R.id.text_use_medicine_plans));
		savePlan(assist, "降压药", "每日一次", laterToday(3), today());
		// With every alarm gone, only the boot broadcast can set them again.
		cancelAlarms();

		// The boot broadcast reaches the schedule receiver, which sets both its own alarm and the
		// plan's display alarm.
		context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNotNull(rescheduleAlarm());
		ScheduledAlarm alarm = displayAlarm("alarmMedicine");
		assertNotNull(alarm);
		alarms().fireAlarm(alarm);
		idle();
		// The alarm set after boot still shows the saved plan.
		assertEquals("服药提醒: 降压药", title(notifications().getAllNotifications().get(0)));
	}

	@Test
	public void anIncompletePlanIsNotSaved() throws Exception {
		MedicineAssistActivity assist = openMedicineAssist();
		tap(assist.findViewById(R.id.text_use_medicine_plans));
		MedicinePlanEditorActivity editor = AppDriver.follow(MedicinePlanEditorActivity.class, WAIT);
		ListView items = editor.findViewById(R.id.list_plan_items);
		enterText(editor, items, 3, "阿莫西林");
		// One time point at 09:00; TUESDAY (3) becomes repeat row 2.
		pickTimes(editor, items, 9, 0);
		pickDays(editor, items, Calendar.TUESDAY);
		tap(editor.findViewById(R.id.right_btn_text));
		// Saving is refused with a toast, and the editor stays open.
		assertTrue(AppDriver.idleUntil(() -> "请完整填写服药提醒".equals(lastToast()), WAIT));
		assertFalse(editor.isFinishing());
		// Nothing reached the server for the refused plan.
		assertEquals(0, held("medicine").length());

		// A blank usage is refused by the text input itself.
		items.performItemClick(null, 4, 4);
		SimpleTextInputActivity input = AppDriver.follow(SimpleTextInputActivity.class, WAIT);
		// Three spaces count as blank for the usage input.
		type(input, R.id.edit_usage, "   ");
		tap(input.findViewById(R.id.right_btn_text));
		// The input screen stays open, so no blank usage ever reaches the editor.
		assertFalse(input.isFinishing());
	}

	@Test
	public void leavingAnEditedPlanAsksFirstAndSavesNothing() throws Exception {
		MedicineAssistActivity assist = openMedicineAssist();
		tap(assist.findViewById(R.id.text_use_medicine_plans));
		MedicinePlanEditorActivity editor = AppDriver.follow(MedicinePlanEditorActivity.class, WAIT);
		// Typing a name is what makes the editor count as edited.
		enterText(editor, editor.findViewById(R.id.list_plan_items), 3, "感冒药");

		// The back button asks first when there are edits.
		editor.findViewById(R.id.left_btn).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("确定放弃编辑？", text(confirm.getWindow().getDecorView(), R.id.message));
		// Cancelling the dialog keeps the editor and its edits.
		confirm.findViewById(R.id.cancel_btn).performClick();
		assertFalse(editor.isFinishing());

		editor.findViewById(R.id.left_btn).performClick();
		// Confirming leaves without saving.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
		assertTrue(editor.isFinishing());
		// The default is true, so false proves the result carries "updated" set to false.
		assertFalse(shadowOf(editor).getResultIntent().getBooleanExtra("updated", true));
		// Leaving without saving sends no schedule broadcast.
		assertFalse(broadcastActions().contains(SCHEDULE_ACTION));
		assertEquals(0, held("medicine").length());
	}

	@Test
	public void aFailedSwitchIsTakenBack() throws Exception {
		MedicineAssistActivity assist = openMedicineAssist();
		tap(assist.findViewById(R.id.text_use_medicine_plans));
		// One time point at 12:00 on WEDNESDAY (4), which is repeat row 3.
		savePlan(assist, "钙片", "每次一片", new int[] { 12, 0 }, Calendar.WEDNESDAY);
		ListView list = assist.findViewById(R.id.list_records);
		// Removed elsewhere (another device) after this list was shown.
		post("medicine", "mode=remove&id=" + held("medicine").getJSONObject(0).getInt("id"));

		row(list, 0).findViewById(R.id.image_status_switch).performClick();
		// The server refuses the switch for the removed plan and the screen shows its message as a
		// toast.
		assertTrue(AppDriver.idleUntil(() -> "记录不存在".equals(lastToast()), WAIT));
		// The icon is put back to on and the cache still says enabled, so the failed switch
		// changed nothing locally.
		assertEquals(R.drawable.ic_switcher_on, switchIcon(row(list, 0)));
		assertTrue(cachedPlan().getBoolean("enabled"));
	}

	@Test
	public void alarmsOfMovedOrRemovedPlansShowNothing() throws Exception {
		awayFromMidnight();
		MedicineAssistActivity assist = openMedicineAssist();
		tap(assist.findViewById(R.id.text_use_medicine_plans));
		int[] first = laterToday(3);
		savePlan(assist, "胃药", "饭前", first, today());
		// This run sets the display alarm for the first time point.
		fireReschedule();

		// The time point is moved; the save's own run still read the old plan.
		ListView list = assist.findViewById(R.id.list_records);
		list.performItemClick(null, 0, 0);
		MedicinePlanEditorActivity editor = AppDriver.follow(MedicinePlanEditorActivity.class, WAIT);
		int[] moved = laterToday(5);
		// Row 1 of the plan editor opens the time point picker.
		editor.<ListView>findViewById(R.id.list_plan_items).performItemClick(null, 1, 1);
		CommonTimePointsActivity picker = AppDriver.follow(CommonTimePointsActivity.class, WAIT);
		// Row 0 is the one saved time point; tapping its name opens the time dialog to change it
		// rather than add one.
		tap(row(picker.findViewById(R.id.list_repeat_time_point), 0).findViewById(R.id.command_name));
		setTime(moved[0], moved[1]);
		tap(picker.findViewById(R.id.right_btn_text));
		returnTo(editor, picker);
		saveEditor(assist, editor);
		String movedText = String.format("%02d:%02d", moved[0], moved[1]);
		// The wait is on the cache holding the moved time, so the save has reached the server and
		// come back.
		AppDriver.idleUntil(() -> movedText.equals(hourMinutes(cachedPlan().optJSONArray("timePoints"))), WAIT);
		assertEquals(movedText, hourMinutes(held("medicine").getJSONObject(0).getJSONArray("timePoints")));
		ScheduledAlarm stale = displayAlarm("alarmMedicine");
		// Minutes alone tell the alarms apart: laterToday(3) and laterToday(5) are two minutes
		// apart, so at 14:58 they give 01 and 03.
		assertEquals(first[1], minuteOf(stale.getTriggerAtMs()));
		alarms().fireAlarm(stale);
		idle();
		// The alarm still set for the old time shows nothing, because the stored plan no longer
		// has that time point.
		assertEquals(0, notifications().size());
		fireReschedule();
		// The next run sets the alarm for the moved time.
		assertEquals(moved[1], minuteOf(displayAlarm("alarmMedicine").getTriggerAtMs()));

		// The plan is removed: its alarm shows nothing.
		list.performItemClick(null, 0, 0);
		editor = AppDriver.follow(MedicinePlanEditorActivity.class, WAIT);
		tap(editor.findViewById(R.id.text_remove_medicine_plan));
		AppDriver.idleUntil(editor::isFinishing, WAIT);
		returnTo(assist, editor);
		// Waits until the cache has no plan left before firing the remaining alarm.
		AppDriver.idleUntil(() -> cachedPlans().length() == 0, WAIT);
		alarms().fireAlarm(displayAlarm("alarmMedicine"));
		idle();
		// The alarm of a removed plan shows no notification.
		assertEquals(0, notifications().size());
	}

	// --- the app's screens ---

	private MedicineAssistActivity openMedicineAssist() throws Exception {
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		click(main, R.id.tab_self);
		// The tools list row is the index of the medicine assistant's string id in the fragment's
		// table; indexOf fails the test if it is absent.
		int position = indexOf(TabSelfFragment.FUNCTION_NAMES, R.string.function_medicine_assist);
		((ListView) main.findViewById(R.id.tools_list)).performItemClick(null, position, position);
		MedicineAssistActivity assist = AppDriver.follow(MedicineAssistActivity.class, WAIT);
		// The plan cache is null until the screen has loaded it, so tests start only after it is
		// filled.
		AppDriver.idleUntil(() -> cachedPlans() != null, WAIT);
		// One more idle lets the list take the loaded plans.
		idle();
		return assist;
	}

	/** The heart rate chart of the health tab, then its 定时提醒 command. */
	private TimerAttentionActivity openHeartRateReminders() throws Exception {
		return openReminders(loginToMain(SEED_PHONE, SEED_PASSWORD), "心率");
	}

	/** The health tab's chart of the index, then its "定时提醒". */
	private TimerAttentionActivity openReminders(MainActivity main, String chartTitle) throws Exception {
		click(main, R.id.tab_health);
		ViewGroup charts = main.findViewById(R.id.charts_container);
		// The charts are added after data loads, so the wait is for the titled chart to appear.
		AppDriver.idleUntil(() -> chartAfter(charts, chartTitle) != null, WAIT);
		chartAfter(charts, chartTitle).performClick();
		HealthIndexActivity index = AppDriver.follow(HealthIndexActivity.class, WAIT);
		// The command row is found by its text in the screen's action table.
		int position = indexOf(HealthIndexActivity.ACTION_NAMES, "定时提醒");
		((ListView) index.findViewById(R.id.commands_list)).performItemClick(null, position, position);
		TimerAttentionActivity reminders = AppDriver.follow(TimerAttentionActivity.class, WAIT);
		// Waits for the reminder cache to be loaded before tests act on the list.
		AppDriver.idleUntil(() -> UserSpec.getTimerAttentions(context(), userId()) != null, WAIT);
		idle();
		return reminders;
	}

	/**
	 * Each chart title is followed by its LineChart; the loop stops one short of the end so that
	 * child i + 1 always exists. Returns the chart, or null while it is not yet shown.
	 */
	private static View chartAfter(ViewGroup charts, String title) {
		for (int i = 0; i + 1 < charts.getChildCount(); i++) {
			TextView titleText = charts.getChildAt(i).findViewById(R.id.text_chart_title);
			if (titleText != null && title.contentEquals(titleText.getText()) && charts.getChildAt(i + 1) instanceof LineChart) {
				return charts.getChildAt(i + 1);
			}
		}
		return null;
	}

	/** Fills a new plan in the editor that the list opened, saves it and waits for the list to show it. */
	private void savePlan(MedicineAssistActivity assist, String name, String usage, int[] hourMinutes, int... days) throws Exception {
		MedicinePlanEditorActivity editor = AppDriver.follow(MedicinePlanEditorActivity.class, WAIT);
		// Only a new plan opens the editor under this title.
		assertEquals("创建服药提醒", text(editor.getWindow().getDecorView(), R.id.top_bar_title));
		ListView items = editor.findViewById(R.id.list_plan_items);
		// Times, then days, then name (row 3) and usage (row 4); each step returns to the editor
		// before the next.
		pickTimes(editor, items, hourMinutes);
		pickDays(editor, items, days);
		enterText(editor, items, 3, name);
		enterText(editor, items, 4, usage);
		saveEditor(assist, editor);
		ListView list = assist.findViewById(R.id.list_records);
		// Waits until the list is shown and has at least one row; it does not check which row.
		AppDriver.idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getCount() > 0, WAIT);
	}

	/** Fills a new reminder in the editor that the list opened, saves it and waits for the list to show it. */
	private void saveReminder(TimerAttentionActivity reminders, String name, int[] hourMinutes, int... days) throws Exception {
		// The reminder editor has no usage row, only times, days and name.
		TimerAttentionEditorActivity editor = AppDriver.follow(TimerAttentionEditorActivity.class, WAIT);
		ListView items = editor.findViewById(R.id.list_attention_items);
		pickTimes(editor, items, hourMinutes);
		pickDays(editor, items, days);
		enterText(editor, items, 3, name);
		saveEditor(reminders, editor);
		ListView list = reminders.findViewById(R.id.list_records);
		// Same wait as savePlan: the list is shown and not empty.
		AppDriver.idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getCount() > 0, WAIT);
	}

	/** Taps 保存 and hands the editor's result back to the list. */
	private static void saveEditor(Activity list, Activity editor) throws Exception {
		// Save is tapped through touch events; the editor then finishes once the save succeeds.
		tap(editor.findViewById(R.id.right_btn_text));
		AppDriver.idleUntil(editor::isFinishing, WAIT);
		returnTo(list, editor);
	}

	/** The editor's time row (position 1): adds each hour and minute pair, then confirms. */
	private static void pickTimes(Activity editor, ListView items, int... hourMinutes) throws Exception {
		items.performItemClick(null, 1, 1);
		CommonTimePointsActivity picker = AppDriver.follow(CommonTimePointsActivity.class, WAIT);
		ListView list = picker.findViewById(R.id.list_repeat_time_point);
		// Reads the array two values at a time, so {8, 0, 20, 30} adds two times; an odd length
		// would fail on the missing minute.
		for (int i = 0; i < hourMinutes.length; i += 2) {
			// The add row is always the last row, and it moves down with each added time, so it is
			// found again on every pass.
			View addRow = row(list, list.getAdapter().getCount() - 1);
			assertEquals("添加时间", text(addRow, R.id.command_name));
			tap(addRow.findViewById(R.id.command_name));
			// The tap opened the time dialog, which setTime then fills and confirms.
			setTime(hourMinutes[i], hourMinutes[i + 1]);
		}
		tap(picker.findViewById(R.id.right_btn_text));
		returnTo(editor, picker);
	}

	private static void setTime(int hour, int minute) {
		// The latest dialog is the time dialog that the preceding tap opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		TimePicker timePicker = dialog.findViewById(R.id.time_picker);
		timePicker.setHour(hour);
		timePicker.setMinute(minute);
		dialog.findViewById(R.id.confirm_btn).performClick();
	}

	/** The editor's repeat row (position 2): selects the Calendar week days, then confirms. */
	private static void pickDays(Activity editor, ListView items, int... days) throws Exception {
		items.performItemClick(null, 2, 2);
		CommonRepeatDaysActivity picker = AppDriver.follow(CommonRepeatDaysActivity.class, WAIT);
		ListView list = picker.findViewById(R.id.list_repeat_week_day);
		for (int day : days) {
			// Calendar days run from SUNDAY = 1 to SATURDAY = 7, so day - 1 is the picker row,
			// Sunday first.
			list.performItemClick(null, day - 1, day - 1);
		}
		// The picker's own save hands the chosen days back through returnTo.
		tap(picker.findViewById(R.id.right_btn_text));
		returnTo(editor, picker);
	}

	/** A text row of the editor: types the text in the input screen and confirms. */
	private static void enterText(Activity editor, ListView items, int position, String text) throws Exception {
		items.performItemClick(null, position, position);
		SimpleTextInputActivity input = AppDriver.follow(SimpleTextInputActivity.class, WAIT);
		// Every text row opens the same input screen, whose field has the id edit_usage.
		type(input, R.id.edit_usage, text);
		tap(input.findViewById(R.id.right_btn_text));
		returnTo(editor, input);
	}

	/** Hands a finished screen's result back to the screen that started it. */
	private static void returnTo(Activity parent, Activity child) {
		// The child must have finished, or it has no result to hand back.
		assertTrue(child.isFinishing());
		// Robolectric does not deliver results between activities by itself; passing the child's
		// starting intent lets the parent match the result to its request.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/** Presses and releases a view that acts on its touch listener. */
	private static void tap(View view) {
		// Down and up 50 ms apart on the same spot are sent as touch events, since these views act
		// on touch rather than click.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, 0, 0));
		// Runs whatever the touch posted, such as starting the next screen.
		idle();
	}

	private static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		// The toast uses a custom view, so its text is read from that view's text id; returns null
		// if no toast was shown.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
	}

	private static int switchIcon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.image_status_switch)).getDrawable()).getCreatedFromResId();
	}

	private static View row(ListView list, int position) {
		// Builds a fresh row from the adapter's current data rather than reading the on-screen
		// child, so it reflects the latest state even if the list has not been laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View parent, int id) {
		// The id must name a TextView in the given view.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	// --- alarms and notifications ---

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The alarm that shows a reminder of the type, if one is set. */
	private ScheduledAlarm displayAlarm(String type) {
		// Returns the first scheduled alarm whose saved intent has this "type" extra, or null if
		// none.
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (type.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("type"))) {
				return alarm;
			}
		}
		return null;
	}

	/** The schedule receiver's own alarm, set to run it again 15 s later. */
	private ScheduledAlarm rescheduleAlarm() {
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// The receiver's own alarm carries the action with no extras, which sets it apart from
			// display alarms.
			if (SCHEDULE_ACTION.equals(intent.getAction()) && intent.getExtras() == null) {
				return alarm;
			}
		}
		return null;
	}

	private void fireReschedule() {
		ScheduledAlarm alarm = rescheduleAlarm();
		// Fails the test if the receiver has not set its alarm again.
		assertNotNull(alarm);
		// Firing delivers the saved intent; idle then lets the receiver run.
		alarms().fireAlarm(alarm);
		idle();
	}

	/** As a restart does: no alarm is left. */
	private void cancelAlarms() {
		AlarmManager manager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
		// Iterates over a copy, as cancelling changes the list being read.
		for (ScheduledAlarm alarm : new ArrayList<ScheduledAlarm>(alarms().getScheduledAlarms())) {
			manager.cancel(alarm.operation);
		}
	}

	private String title(Notification notification) {
		// The title is read from the inflated custom layout, not from the notification's extras.
		View shown = notification.contentView.apply(context(), new FrameLayout(context()));
		return text(shown, R.id.text_title);
	}

	private List<String> broadcastActions() {
		List<String> actions = new ArrayList<String>();
		// Every broadcast sent since the test began, in order, with its action only.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	private List<String> receiversOf(String action) {
		List<String> names = new ArrayList<String>();
		// Lists the receivers that an intent with this action would reach.
		for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action))) {
			names.add(receiver.getClass().getName());
		}
		return names;
	}

	// --- time ---

	/** Hour and minute some minutes from now, still today (see awayFromMidnight). */
	private static int[] laterToday(int minutes) {
		Calendar calendar = Calendar.getInstance();
		// The minutes roll over into the hour: 14:58 plus 3 gives {15, 1}. Near midnight the
		// result would fall on the next day, which awayFromMidnight prevents.
		calendar.add(Calendar.MINUTE, minutes);
		return new int[] { calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE) };
	}

	private static int minuteOf(long timeMillis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeMillis);
		// Read in local time, as the alarm was set.
		return calendar.get(Calendar.MINUTE);
	}

	private static int today() {
		// SUNDAY = 1 to SATURDAY = 7, the form pickDays expects.
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
	}

	/** Alarms are set for today's remaining time points only: waits out the last minutes of a day. */
	private static void awayFromMidnight() throws InterruptedException {
		Calendar calendar = Calendar.getInstance();
		// Minutes left in the day; at 23:56 that is 1440 - 1436 = 4.
		int left = (24 * 60) - (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE));
		// Six minutes covers laterToday(5) plus a margin.
		if (left <= 6) {
			// Sleeps past midnight plus five seconds: from 23:56 that is 4 × 60000 + 5000 = 245000
			// ms.
			Thread.sleep(left * 60000L + 5000L);
		}
	}

	private static String hourMinutes(JSONArray timePoints) {
		StringBuilder b = new StringBuilder();
		Calendar calendar = Calendar.getInstance();
		// A null array gives an empty string; optLong gives 0 for an entry that is not a number.
		for (int i = 0; timePoints != null && i < timePoints.length(); i++) {
			calendar.setTimeInMillis(timePoints.optLong(i));
			// Entries are joined by single spaces, each as two digit hour and minute.
			b.append(i > 0 ? " " : "").append(String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
		}
		return b.toString();
	}

	// --- what the app stores and the server holds ---

	private int userId() {
		// The user id is stored as a string preference; a missing or non-numeric value fails the
		// parse.
		return Integer.parseInt(toolbox.getSharedPreference(context(), "userId"));
	}

	private JSONArray cachedPlans() {
		return UserSpec.getMedicinePlans(context(), userId());
	}

	private JSONObject cachedPlan() {
		// Null when the cache holds no plan.
		return cachedPlans().optJSONObject(0);
	}

	private JSONObject cachedAttention() {
		// The first reminder in the cache, or null if there is none.
		return UserSpec.getTimerAttentions(context(), userId()).optJSONObject(0);
	}

	/** The documents of the kind that the server holds for the logged-in user. */
	private JSONArray held(String kind) {
		try {
			// The query answer lists the held documents under "content".
			return post(kind, "mode=query").getJSONArray("content");
		} catch (Exception e) {
			// Wrapped as an assertion so callers, lambdas included, need no throws clause.
			throw new AssertionError(e);
		}
	}

	private JSONObject post(String kind, String form) throws Exception {
		// The stub server listens on the loopback address; each kind has its own path.
		URL url = new URL("http://127.0.0.1:" + StubServer.PORT + "/HealthMonitor/patient/assist/" + kind + ".htm");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			// The caller's form must already be URL-encoded; the session token is encoded and
			// appended here.
			out.write((form + "&token=" + URLEncoder.encode(toolbox.getSharedPreference(context(), "token"), "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		// The whole body is parsed as one JSON object; an error status makes getInputStream throw,
		// failing the test.
		return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static void idle() {
		// Runs every task queued on the main looper, so posted work completes before the next
		// step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int indexOf(int[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		// A missing value fails the test instead of returning an index.
		throw new AssertionError("not listed: " + value);
	}

	private static int indexOf(String[] values, String value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				return i;
			}
		}
		// Same as the int form, comparing text with equals.
		throw new AssertionError("not listed: " + value);
	}
}
