/*
 * Holds one timed reminder (id, category, sound and enabled flags, time points, weekdays to repeat
 * on, name and a record time) and converts it to and from org.json objects. fromJSONObject and
 * toJSONObject use the same keys, with recordTime stored under "time" and weekdays stored as enum
 * constant names. Weekday checks take Calendar DAY_OF_WEEK numbers, which getWeekDay maps onto
 * WeekDay before isWeekDayMatched searches repeatDays.
 */
package com.talrerio.health.patient.obj;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimerAttention {

	/**
	 * Constant names are what toJSONObject writes and valueOf parses back, so renaming one changes
	 * how stored reminders read.
	 */
	public static enum WeekDay {
		SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY
	}

	/**
	 * Missing scalar keys fall back to "", false or 0. A missing or empty "timePoints" or
	 * "repeatDays" array leaves that field null, so an object written with an empty array reads
	 * back with null.
	 */
	public static TimerAttention fromJSONObject(JSONObject json) {
		TimerAttention ta = new TimerAttention();
		ta.setId(json.optString("id", ""));
		ta.setCategory(json.optString("category", ""));
		ta.setSoundEnabled(json.optBoolean("soundEnabled", false));
		ta.setEnabled(json.optBoolean("enabled", false));
		JSONArray tpArray = json.optJSONArray("timePoints");
		if (tpArray != null) {
			int length = tpArray.length();
			if (length > 0) {
				long[] tps = new long[length];
				for (int i = 0; i < length; i++) {
					tps[i] = tpArray.optLong(i);
				}
				ta.setTimePoints(tps);
			}
		}
		JSONArray rdArray = json.optJSONArray("repeatDays");
		if (rdArray != null) {
			int length = rdArray.length();
			if (length > 0) {
				WeekDay[] rds = new WeekDay[length];
				for (int i = 0; i < length; i++) {
					// valueOf needs an exact constant name such as "MONDAY"; any other string,
					// including the "" optString gives for a missing entry, throws
					// IllegalArgumentException and aborts the whole parse.
					rds[i] = WeekDay.valueOf(rdArray.optString(i));
				}
				ta.setRepeatDays(rds);
			}
		}
		ta.setName(json.optString("name", ""));
		ta.setRecordTime(json.optLong("time", 0));
		return ta;
	}

	/**
	 * A null array yields an empty list; otherwise each element is parsed in order with
	 * fromJSONObject.
	 */
	public static List<TimerAttention> fromJSONObjects(JSONArray array) {
		List<TimerAttention> result = new ArrayList<TimerAttention>();
		if (array == null)
			return result;
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			result.add(TimerAttention.fromJSONObject(json));
		}
		return result;
	}

	private String id;
	private String category;
	private boolean soundEnabled = false;
	private boolean enabled = false;
	private long[] timePoints = null;
	private WeekDay[] repeatDays = null;
	private String name;
	private long recordTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public boolean isSoundEnabled() {
		return soundEnabled;
	}

	public void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public long[] getTimePoints() {
		return timePoints;
	}

	public void setTimePoints(long[] timePoints) {
		this.timePoints = timePoints;
	}

	public WeekDay[] getRepeatDays() {
		return repeatDays;
	}

	public void setRepeatDays(WeekDay[] repeatDays) {
		this.repeatDays = repeatDays;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(long recordTime) {
		this.recordTime = recordTime;
	}

	/**
	 * True only when there is at least one time point, at least one repeat day and a name that is
	 * not blank after trimming.
	 */
	public boolean isCompleted() {
		boolean completed = true;
		if (timePoints == null || timePoints.length == 0) {
			completed = false;
		}
		if (repeatDays == null || repeatDays.length == 0) {
			completed = false;
		}
		if (name == null || name.trim().length() == 0) {
			completed = false;
		}
		return completed;
	}

	/**
	 * An out-of-range day makes getWeekDay return null and the result false, and a null repeatDays
	 * gives length -1 so the loop is skipped. Example: 2 maps to MONDAY and matches only when
	 * repeatDays contains MONDAY.
	 */
	public boolean isWeekDayMatched(int weekDay/* 1-星期日,7-星期六 */) {
		WeekDay wd = getWeekDay(weekDay);
		if (wd != null) {
			int length = repeatDays != null ? repeatDays.length : -1;
			for (int i = 0; i < length; i++) {
				if (repeatDays[i] == wd)
					return true;
			}
		}
		return false;
	}

	/**
	 * Array keys are written only when their field is non-null; a JSONException is swallowed and
	 * the object is returned with whatever keys were already put.
	 */
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("category", category);
			json.put("soundEnabled", soundEnabled);
			json.put("enabled", enabled);
			json.put("name", name);
			if (timePoints != null) {
				JSONArray tpa = new JSONArray();
				for (int i = 0; i < timePoints.length; i++) {
					tpa.put(timePoints[i]);
				}
				json.put("timePoints", tpa);
			}
			if (repeatDays != null) {
				JSONArray rda = new JSONArray();
				for (int i = 0; i < repeatDays.length; i++) {
					rda.put(repeatDays[i].toString());
				}
				json.put("repeatDays", rda);
			}
			json.put("time", recordTime);
		} catch (JSONException e) {
			
		}
		return json;
	}

	/**
	 * Maps Calendar.SUNDAY (1) through Calendar.SATURDAY (7) onto the enum; any other value
	 * returns null.
	 */
	public static WeekDay getWeekDay(int weekDay/* 1-星期日,7-星期六 */) {
		WeekDay wd = null;
		switch (weekDay) {
		case Calendar.SUNDAY:
			wd = WeekDay.SUNDAY;
			break;
		case Calendar.MONDAY:
			wd = WeekDay.MONDAY;
			break;
		case Calendar.TUESDAY:
			wd = WeekDay.TUESDAY;
			break;
		case Calendar.WEDNESDAY:
			wd = WeekDay.WEDNESDAY;
			break;
		case Calendar.THURSDAY:
			wd = WeekDay.THURSDAY;
			break;
		case Calendar.FRIDAY:
			wd = WeekDay.FRIDAY;
			break;
		case Calendar.SATURDAY:
			wd = WeekDay.SATURDAY;
			break;
		}
		return wd;
	}

}
