/*
 * Base for the alarm receivers, sharing the bundle type tags, a Toolbox instance and two calendar
 * helpers that use the default time zone.
 */
package com.talrerio.health.patient.receiver;

import android.content.BroadcastReceiver;

import com.talrerio.health.patient.base.toolbox.Toolbox;

import java.util.Calendar;
import java.util.Locale;

abstract public class AlarmReceiver extends BroadcastReceiver {

	protected static final String ALARM_TIMER = "alarmTimer";
	protected static final String ALARM_MEDICINE = "alarmMedicine";
	
	protected Toolbox toolbox = new Toolbox();
	
	/**
	 * Returns Calendar.DAY_OF_WEEK, 1 for Sunday to 7 for Saturday, the numbering
	 * TimerAttention.getWeekDay expects.
	 */
	protected final int getWeekDay(long timeMillis) {
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		calendar.setTimeInMillis(timeMillis);
		return calendar.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Keeps now's date and takes only hour and minute from hourMinute, zeroing seconds and
	 * milliseconds; for example now at 14:37:22 and hourMinute at 08:05 give 08:05:00.000 on now's
	 * day.
	 */
	protected final long buildTimePoint(long now, long hourMinute) {
		Calendar hourMinuteCalendar = Calendar.getInstance(Locale.getDefault());
		hourMinuteCalendar.setTimeInMillis(hourMinute);
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		calendar.setTimeInMillis(now);
		calendar.set(Calendar.HOUR_OF_DAY, hourMinuteCalendar.get(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, hourMinuteCalendar.get(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

}
