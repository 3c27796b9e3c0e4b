/*
 * Turns an alarm broadcast into a visible alarm: onReceive passes the intent to displayAlarm,
 * which forwards its extras unchanged to sendAlarmBroadcast when there are any. That method starts
 * AlarmDisplayActivity in a new task with the extras and, while targetActivitySingleton is true,
 * also broadcasts the same extras inside this package so a running instance of that activity can
 * receive them. The other helpers reload the current user's stored reminders or medicine plans
 * through UserSpec, find an entry by id, and build a bundle with type, content JSON and timePoint
 * only when today's weekday and the stored enabled flag allow it.
 */
package com.talrerio.health.patient.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talrerio.health.patient.AlarmDisplayActivity;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.obj.MedicinePlan;
import com.talrerio.health.patient.obj.TimerAttention;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmDisplayReceiver extends AlarmReceiver {

	/**
	 * When true, every displayed alarm is sent both as an activity start and as an in-package
	 * broadcast with the same extras.
	 */
	private boolean targetActivitySingleton = true;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.displayAlarm(context, intent);
	}
	
	private void displayAlarm(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// An intent with no extras produces nothing.
		if (bundle != null) {
			String type = bundle.getString("type", "");
			String id = bundle.getString("id", "");
			long timePoint = bundle.getLong("timePoint", 0);
			this.sendAlarmBroadcast(context, bundle);
		}
	}

	private void sendAlarmBroadcast(Context context, Bundle bundle) {
		Intent intent = new Intent(context, AlarmDisplayActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(bundle);
		context.startActivity(intent);
		if (targetActivitySingleton) {
			Intent ai = new Intent("com.talrerio.health.patient.AlarmDisplayActivity.AlarmReceiver");
			// setPackage limits delivery to receivers in this app.
			ai.setPackage(context.getPackageName());
			ai.putExtras(bundle);
			context.sendBroadcast(ai);
		}
	}
	
	/**
	 * Re-reads the stored list on each call. The user id comes from the "userId" shared
	 * preference, 0 when empty, and a non-numeric value makes parseInt throw
	 * NumberFormatException. Returns the first entry whose id equals the given one, or null.
	 */
	private TimerAttention getTimerAttentionById(Context context, String id) {
		TimerAttention timerAttention = null;
		String userIdString = this.toolbox.getSharedPreference(context, "userId");
		int userId = !this.toolbox.isEmptyString(userIdString) ? Integer.parseInt(userIdString) : 0;
		JSONArray attentions = UserSpec.getTimerAttentions(context, userId);
		if (attentions != null) {
			int length = attentions.length();
			for (int i = 0; i < length; i++) {
				JSONObject json = attentions.optJSONObject(i);
				TimerAttention ta = TimerAttention.fromJSONObject(json);
				// getId is non-null here because fromJSONObject defaults a missing id to "".
				if (ta.getId().equals(id)) {
					timerAttention = ta;
					break;
				}
			}
		}
		return timerAttention;
	}

	/**
	 * Same lookup as getTimerAttentionById, over the stored medicine plans.
	 */
	private MedicinePlan getMedicinePlanById(Context context, String id) {
		MedicinePlan medicinePlan = null;
		String userIdString = this.toolbox.getSharedPreference(context, "userId");
		int userId = !this.toolbox.isEmptyString(userIdString) ? Integer.parseInt(userIdString) : 0;
		JSONArray plans = UserSpec.getMedicinePlans(context, userId);
		if (plans != null) {
			int length = plans.length();
			for (int i = 0; i < length; i++) {
				JSONObject json = plans.optJSONObject(i);
				MedicinePlan mp = MedicinePlan.fromJSONObject(json);
				if (mp.getId().equals(id)) {
					medicinePlan = mp;
					break;
				}
			}
		}
		return medicinePlan;
	}

	/**
	 * The weekday test uses the passed object's repeatDays, but the enabled test uses the stored
	 * copy with the same id, so a reminder disabled after its alarm was scheduled does not
	 * display. Example: on a Wednesday weekday is 4, and the alarm shows only if repeatDays
	 * includes WEDNESDAY and the stored entry is enabled.
	 */
	private void displayTimerAttention(Context context, TimerAttention timerAttention,
			long timePoint) {
		int weekDay = this.getWeekDay(System.currentTimeMillis());
		boolean matched = false;
		String userIdString = this.toolbox.getSharedPreference(context, "userId");
		int userId = !this.toolbox.isEmptyString(userIdString) ? Integer.parseInt(userIdString) : 0;
		JSONArray attentions = UserSpec.getTimerAttentions(context, userId);
		if (attentions != null && timerAttention.isWeekDayMatched(weekDay)) {
			int length = attentions.length();
			for (int i = 0; i < length; i++) {
				JSONObject json = attentions.optJSONObject(i);
				TimerAttention ta = TimerAttention.fromJSONObject(json);
				if (ta.getId().equals(timerAttention.getId()) && ta.isEnabled()) {
					matched = true;
					break;
				}
			}
		}
		if (matched) {
			Bundle bundle = new Bundle();
			bundle.putString("type", ALARM_TIMER);
			// The full reminder travels as its JSON string under "content", with "type" set to
			// ALARM_TIMER to tell it apart from medicine plans.
			bundle.putString("content", timerAttention.toJSONObject().toString());
			bundle.putLong("timePoint", timePoint);
			Intent intent = new Intent(context, AlarmDisplayActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtras(bundle);
			context.startActivity(intent);
			if (targetActivitySingleton) {
				Intent ai = new Intent("com.talrerio.health.patient.AlarmDisplayActivity.AlarmReceiver");
				ai.setPackage(context.getPackageName());
				ai.putExtras(bundle);
				context.sendBroadcast(ai);
			}
		}
	}

	/**
	 * Mirrors displayTimerAttention for medicine plans, tagging the bundle with ALARM_MEDICINE and
	 * relying on MedicinePlan's own weekday and enabled checks.
	 */
	private void displayMedicinePlan(Context context, MedicinePlan medicinePlan,
			long timePoint) {
		int weekDay = this.getWeekDay(System.currentTimeMillis());
		boolean matched = false;
		String userIdString = this.toolbox.getSharedPreference(context, "userId");
		int userId = !this.toolbox.isEmptyString(userIdString) ? Integer.parseInt(userIdString) : 0;
		JSONArray plans = UserSpec.getMedicinePlans(context, userId);
		if (plans != null && medicinePlan.isWeekDayMatched(weekDay)) {
			int length = plans.length();
			for (int i = 0; i < length; i++) {
				JSONObject json = plans.optJSONObject(i);
				MedicinePlan mp = MedicinePlan.fromJSONObject(json);
				if (mp.getId().equals(medicinePlan.getId()) && mp.isEnabled()) {
					matched = true;
					break;
				}
			}
		}
		if (matched) {
			Bundle bundle = new Bundle();
			bundle.putString("type", ALARM_MEDICINE);
			bundle.putString("content", medicinePlan.toJSONObject().toString());
			bundle.putLong("timePoint", timePoint);
			Intent intent = new Intent(context, AlarmDisplayActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtras(bundle);
			context.startActivity(intent);
			if (targetActivitySingleton) {
				Intent ai = new Intent("com.talrerio.health.patient.AlarmDisplayActivity.AlarmReceiver");
				ai.setPackage(context.getPackageName());
				ai.putExtras(bundle);
				context.sendBroadcast(ai);
			}
		}
	}

}
