/*
 * Schedules and shows reminder notifications for the current user's stored timer attentions and
 * medicine plans. A broadcast with no "action" extra is a scheduling tick: scheduleNow registers
 * an exact wake-up alarm for each of today's remaining time points, and delayCallSelf re-arms the
 * receiver 15 seconds later, so ticks repeat. Each registered alarm carries action "display" plus
 * type, id, time point, request code and flags. When one fires, isDisplaying re-reads the stored
 * item, and displayNotification posts a notification only if the item still matches. Every
 * notification uses NOTIFICATION_TAG with the request code as its id, and its buttons send that id
 * and tag to AlarmNotificationHandleReceiver.
 */
package com.talrerio.health.patient.receiver;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.talrerio.health.patient.R;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.obj.MedicinePlan;
import com.talrerio.health.patient.obj.TimerAttention;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmScheduleReceiver extends AlarmReceiver {
	
	/**
	 * One tag shared by every notification posted here; tag plus id identifies a notification, so
	 * click handlers receive both.
	 */
	private static final String NOTIFICATION_TAG = AlarmScheduleReceiver.class.getName() + ".ALARM_NOTIFICATION";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		String action = "";
		if (bundle != null) {
			action = bundle.getString("action", "");
		}
		if ("".equalsIgnoreCase(action)) {
			scheduleNow(context, intent);
			delayCallSelf(context);
		}
		else {
			displayAlarmNotification(context, intent);
		}
	}

	/**
	 * The intent carries no extras, so its next delivery takes the scheduling branch again.
	 * Request code 0 with an equal intent yields the same PendingIntent each time, so AlarmManager
	 * replaces the previous self-alarm and only one stays pending.
	 */
	@SuppressLint("NewApi")
	private void delayCallSelf(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("com.talrerio.health.patient.receiver.AlarmSchedule");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		long timePoint = System.currentTimeMillis() + 15000L;
		// From API 19, set() may be deferred or batched by the system, so setExact is needed to
		// keep the 15-second spacing.
		if (toolbox.getSdk() >= 19) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, timePoint, pendingIntent);
		}
		else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, timePoint, pendingIntent);
		}
	}
	
	private void displayAlarmNotification(Context context, Intent intent) {
		// Reached only when the extras held a non-empty action, so bundle is non-null; missing
		// values fall back to "", 0 or -1.
		Bundle bundle = intent.getExtras();
		String type = bundle.getString("type", "");
		String id = bundle.getString("id", "");
		long timePoint = bundle.getLong("timePoint", 0);
		int requestCode = bundle.getInt("requestCode", -1);
		int flags = bundle.getInt("flags", -1);
		if (isDisplaying(context, type, id, timePoint)) {
			displayNotification(context, type, requestCode, flags, id, timePoint);
		}
	}
	
	/**
	 * Re-reads the stored plan when the alarm fires. Returns false if the type is unknown, the id
	 * is no longer stored or is switched off, or no current time point rebuilds to this timePoint,
	 * so a stale alarm shows nothing.
	 */
	private boolean isDisplaying(Context context, String type, String id, long timePoint) {
		long[] timePoints = null;
		if ("alarmTimer".equalsIgnoreCase(type)) {
			TimerAttention timerAttention = getTimerAttentionById(context, id);
			if (timerAttention != null && timerAttention.isEnabled()) {
				timePoints = timerAttention.getTimePoints();
			}
		}
		else if ("alarmMedicine".equalsIgnoreCase(type)) {
			MedicinePlan medicinePlan = getMedicinePlanById(context, id);
			if (medicinePlan != null && medicinePlan.isEnabled()) {
				timePoints = medicinePlan.getTimePoints();
			}
		}
		if (timePoints != null) {
			long now = System.currentTimeMillis();
			for (long timePointItem : timePoints) {
				if (timePoint == buildTimePoint(now, timePointItem)) {  //在开始注册作为alarm的同时，对alarm的信息进行了拆分和重新编排，这里就需要恢复到原始状态来进行判断，否则这里会出现问题
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The user id comes from the "userId" preference, defaulting to 0 when empty; a non-numeric
	 * value makes parseInt throw. The first entry with an equal id is returned, or null when none
	 * matches or nothing is stored.
	 */
	private TimerAttention getTimerAttentionById(Context context, String id) {
		TimerAttention result = null;
		String userIdString = toolbox.getSharedPreference(context, "userId");
		int userId = 0;
		if (!toolbox.isEmptyString(userIdString)) {
			userId = Integer.parseInt(userIdString);
		}
		JSONArray jsonArray = UserSpec.getTimerAttentions(context, userId);
		if (jsonArray != null) {
			int length = jsonArray.length();
			for (int index = 0; index < length; index++) {
				JSONObject jsonItem = jsonArray.optJSONObject(index);
				TimerAttention timerAttentionItem = TimerAttention.fromJSONObject(jsonItem);
				if (timerAttentionItem.getId().equals(id)) {
					result = timerAttentionItem;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Same lookup as getTimerAttentionById, over the stored medicine plans.
	 */
	private MedicinePlan getMedicinePlanById(Context context, String id) {
		MedicinePlan result = null;
		String userIdString = toolbox.getSharedPreference(context, "userId");
		int userId = 0;
		if (!toolbox.isEmptyString(userIdString)) {
			userId = Integer.parseInt(userIdString);
		}
		JSONArray jsonArray = UserSpec.getMedicinePlans(context, userId);
		if (jsonArray != null) {
			int length = jsonArray.length();
			for (int index = 0; index < length; index++) {
				JSONObject jsonItem = jsonArray.optJSONObject(index);
				MedicinePlan medicinePlanItem = MedicinePlan.fromJSONObject(jsonItem);
				if (medicinePlanItem.getId().equals(id)) {
					result = medicinePlanItem;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Only switched-on items matching today's weekday are considered, and only time points not yet
	 * passed are registered.
	 */
	private void scheduleNow(Context context, Intent intent) {
		int weekDay = getWeekDay(System.currentTimeMillis());
		String userIdString = toolbox.getSharedPreference(context, "userId");
		int userId = 0;
		if (!toolbox.isEmptyString(userIdString)) {
			userId = Integer.parseInt(userIdString);
		}
		// One instant serves both lists, so every time point in this tick is rebuilt and compared
		// against the same now.
		long now = System.currentTimeMillis();
		{
			JSONArray jsonArray = UserSpec.getTimerAttentions(context, userId);
			if (jsonArray != null) {
				int length = jsonArray.length();
				// running counter so that every time point gets its own request code
				int sequence = 0;
				for (int index = 0; index < length; index++) {
					JSONObject jsonItem = jsonArray.optJSONObject(index);
					TimerAttention timerAttentionItem = TimerAttention.fromJSONObject(jsonItem);
					if (timerAttentionItem.isWeekDayMatched(weekDay) && timerAttentionItem.isEnabled()) {
						long[] timePoints = timerAttentionItem.getTimePoints();
						if (timePoints != null) {
							int subLength = timePoints.length;
							for (int subIndex = 0; subIndex < subLength; subIndex++) {
								long timePoint = buildTimePoint(now, timePoints[subIndex]);
								// A time point equal to now is still registered, and past ones are
								// skipped.
								if (timePoint >= now) {
									// The request code is the digit 1 followed by the sequence,
									// e.g. sequence 0 gives 10 and sequence 12 gives 112. With
									// FLAG_UPDATE_CURRENT, re-registering the same code on the
									// next tick replaces the earlier alarm instead of adding one.
									registerOperation(context, "alarmTimer", Integer.parseInt("1" + String.valueOf(sequence)), PendingIntent.FLAG_UPDATE_CURRENT, timerAttentionItem.getId(), timePoint);
								}
								// The sequence grows even for skipped points, so a time point
								// keeps the same code on every tick. Example: an item with two
								// points and then an item with one get 10, 11 and 12.
								sequence++;
							}
						}
					}
				}
			}
		}
		{
			JSONArray jsonArray = UserSpec.getMedicinePlans(context, userId);
			if (jsonArray != null) {
				int length = jsonArray.length();
				// running counter so that every time point gets its own request code
				int sequence = 0;
				for (int index = 0; index < length; index++) {
					JSONObject jsonItem = jsonArray.optJSONObject(index);
					MedicinePlan medicinePlanItem = MedicinePlan.fromJSONObject(jsonItem);
					if (medicinePlanItem.isWeekDayMatched(weekDay) && medicinePlanItem.isEnabled()) {
						long[] timePoints = medicinePlanItem.getTimePoints();
						if (timePoints != null) {
							int subLength = timePoints.length;
							for (int subIndex = 0; subIndex < subLength; subIndex++) {
								long timePoint = buildTimePoint(now, timePoints[subIndex]);
								if (timePoint >= now) {
									// Medicine alarms use the prefix 2, e.g. 20, 21, so their
									// codes start with a different digit from timer codes.
									registerOperation(context, "alarmMedicine", Integer.parseInt("2" + String.valueOf(sequence)), PendingIntent.FLAG_UPDATE_CURRENT, medicinePlanItem.getId(), timePoint);
								}
								sequence++;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Packs the extras that displayAlarmNotification reads back; "display" sends the fired
	 * broadcast to the display branch. debug is a constant false, so the print block never runs.
	 */
	@SuppressLint("NewApi")
	private void registerOperation(Context context, String type, int requestCode, int flags, String id, long timePoint) {
		final boolean debug = false;
		if (debug) {
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			calendar.setTimeInMillis(timePoint);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			System.out.println("*****************");
			System.out.println(sdf.format(calendar.getTime()));
			System.out.println("registerOperation: type is " + type + ", requestCode is " + requestCode + ", id is " + id);
			System.out.println("-----------------");
		}
		Bundle bundle = new Bundle();
		bundle.putString("action", "display");
		bundle.putString("type", type);
		bundle.putString("id", id);
		bundle.putLong("timePoint", timePoint);
		bundle.putInt("requestCode", requestCode);
		bundle.putInt("flags", flags);
		Intent intent = new Intent("com.talrerio.health.patient.receiver.AlarmSchedule");
		intent.putExtras(bundle);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, flags);  //这里的每个alarm对应的requestcode都必须是独一无二的，如果不是独一无二的，所有的alarm首先将会被触发，但是由于会被合并成一个，所以，通知将只有一个
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (toolbox.getSdk() >= 19) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, timePoint, pendingIntent);
		}
		else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, timePoint, pendingIntent);
		}
	}
	
	/**
	 * The notification id equals the request code, so each scheduled time point owns one
	 * notification slot, and a later alarm with the same code replaces it.
	 */
	private void displayNotification(Context context, String type, int requestCode, int flags, String id, long timePoint) {
		int notificationId = generateNotificationId(requestCode, flags);
		NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		// The builder is only used to get an empty Notification; every field is then set directly
		// on it.
		Notification notification = builder.getNotification();
		notification.when = timePoint;
		notification.icon = R.mipmap.ic_launch_logo;
		// Assigning, not OR-ing, leaves FLAG_AUTO_CANCEL as the only flag.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		if ("alarmTimer".equalsIgnoreCase(type)) {
			final TimerAttention timerAttention = getTimerAttentionById(context, id);
			String title = null;
			int length = -1;
			// Timer reminders use the layout with two buttons, "i see" and "measure now".
			RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.notification_alarm_more_actions);
			notification.contentView = customView;
			title = timerAttention.getName();
			if (title != null) {
				length = title.length();
			}
			// Names longer than 10 characters are cut to 10 plus "...", so a 14-character name
			// shows its first 10. A null name keeps length -1 and sets a null title.
			if (length > 10) {
				customView.setTextViewText(R.id.text_title, title.substring(0, 10) + "...");
			}
			else {
				customView.setTextViewText(R.id.text_title, title);
			}
			if (timerAttention.isSoundEnabled()) {
				notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/kn");
			}
			PendingIntent iSeePendingIntent = null;
			PendingIntent measureNowPendingIntent = null;
			{
				// Button codes append a digit to the request code, e.g. 12 becomes 120 and 121.
				// Extras do not count when PendingIntents are matched, so both buttons need
				// distinct codes or the second FLAG_UPDATE_CURRENT call would replace the first
				// one's extras.
				int iSeeRequestCode = generateInnerRequestCode(requestCode, 0);
				Intent clickIntent = new Intent(context, AlarmNotificationHandleReceiver.class);
				clickIntent.putExtra("notificationId", notificationId);
				clickIntent.putExtra("tag", NOTIFICATION_TAG);
				iSeePendingIntent = PendingIntent.getBroadcast(context, iSeeRequestCode, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				customView.setOnClickPendingIntent(R.id.btn_i_see, iSeePendingIntent);
			}
			{
				int measureNowRequestCode = generateInnerRequestCode(requestCode, 1);
				Intent clickIntent = new Intent(context, AlarmNotificationHandleReceiver.class);
				clickIntent.putExtra("notificationId", notificationId);
				clickIntent.putExtra("tag", NOTIFICATION_TAG);
				// The "startup" extra is the only difference between the two clicks, which lets
				// the handler tell "measure now" from "i see".
				clickIntent.putExtra("startup", true);
				measureNowPendingIntent = PendingIntent.getBroadcast(context, measureNowRequestCode, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				customView.setOnClickPendingIntent(R.id.btn_measure_now, measureNowPendingIntent);
			}
		}
		else if ("alarmMedicine".equalsIgnoreCase(type)) {
			MedicinePlan medicinePlan = getMedicinePlanById(context, id);
			String title = null;
			int length = -1;
			RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.notification_alarm);
			notification.contentView = customView;
			// The fixed prefix counts toward the limit, so a title longer than 16 characters is
			// cut to 16 plus "...".
			title = "服药提醒: " + medicinePlan.getMedicineName();
			if (title != null) {
				length = title.length();
			}
			if (length > 16) {
				customView.setTextViewText(R.id.text_title, title.substring(0, 16) + "...");
			}
			else {
				customView.setTextViewText(R.id.text_title, title);
			}
			if (medicinePlan.isSoundEnabled()) {
				notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/alarm");
			}
			PendingIntent iSeePendingIntent = null;
			{
				// Medicine uses the digit 2, e.g. request code 20 gives 202.
				int iSeeRequestCode = generateInnerRequestCode(requestCode, 2);
				Intent clickIntent = new Intent(context, AlarmNotificationHandleReceiver.class);
				clickIntent.putExtra("notificationId", notificationId);
				clickIntent.putExtra("tag", NOTIFICATION_TAG);
				iSeePendingIntent = PendingIntent.getBroadcast(context, iSeeRequestCode, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				customView.setOnClickPendingIntent(R.id.btn_i_see, iSeePendingIntent);
			}
		}
		notifyManager.notify(NOTIFICATION_TAG, notificationId, notification);  //这里采取的id必须是独一无二的，防止被覆盖
	}
	
	/**
	 * flags is ignored, so timer notification ids start with 1 and medicine ids start with 2.
	 */
	private int generateNotificationId(int requestCode, int flags) {
		return requestCode;
	}
	
	/**
	 * Appends extra as a decimal digit, e.g. (12, 1) gives "121", which parses to 121.
	 */
	private int generateInnerRequestCode(int requestCode, int extra) {
		String requestCodeString = String.valueOf(requestCode) + extra;
		return Integer.parseInt(requestCodeString);
	}
}
