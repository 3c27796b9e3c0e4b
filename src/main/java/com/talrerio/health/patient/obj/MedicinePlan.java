/*
 * Describes a medication reminder: sound and reminder switches, time points, the weekdays it
 * repeats on, the medicine name, how to use it, and a record time. It is serialised to and from
 * JSON with matching keys. isCompleted checks that the schedule and text fields are filled in.
 * getWeekDay converts a java.util.Calendar day-of-week constant into WeekDay, so isWeekDayMatched
 * can test whether the plan fires on a given Calendar day.
 */
package com.talrerio.health.patient.obj;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicinePlan {

    /**
     * 提醒日
     */
    public static enum WeekDay {
        /**
         * Constant names are the stored form in "repeatDays" and are parsed back with valueOf. The
         * mapping from Calendar uses the switch in getWeekDay, not the constant order.
         */
        SUNDAY,
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY
    }

    /**
     * ID
     */
    private String id;

    /**
     * 声音开关
     */
    private boolean soundEnabled = true;

    /**
     * 提醒开关
     */
    private boolean enabled = true;

    /**
     * 提醒时间点
     */
    private long[] timePoints = null;

    /**
     * 日期
     */
    private WeekDay[] repeatDays = null;

    /**
     * 药品名称
     */
    private String medicineName;

    /**
     * 使用方式
     */
    private String how2Use;

    /**
     * 记录时间
     */
    private long recordTime;

    /**
     * A new plan has both switches on, but when "soundEnabled" or "enabled" is missing here it is
     * set to false. Missing strings become "" and a missing "time" gives 0.
     */
    public static MedicinePlan fromJSONObject(JSONObject json){
        MedicinePlan plan = new MedicinePlan();
        plan.setId(json.optString("id", ""));
        plan.setSoundEnabled(json.optBoolean("soundEnabled", false));
        plan.setEnabled(json.optBoolean("enabled", false));
        JSONArray tpArray = json.optJSONArray("timePoints");
        if(tpArray != null){
            int length = tpArray.length();
            // An empty array leaves the field null, not a zero-length array. So a plan written
            // with [] reads back with getTimePoints() returning null. A non-numeric entry becomes
            // 0 through optLong.
            if(length > 0) {
                long[] tps = new long[length];
                for (int k=0; k<length; k++ ) {
                    tps[k] = tpArray.optLong(k);
                }
                plan.setTimePoints(tps);
            }
        }
        JSONArray rdArray = json.optJSONArray("repeatDays");
        if(rdArray != null){
            int length = rdArray.length();
            if(length > 0) {
                WeekDay[] rds = new WeekDay[length];
                for (int k=0; k<length; k++ ) {
                    // Each entry must be exactly a WeekDay name. Anything else, including a null
                    // entry read as "", makes valueOf throw IllegalArgumentException and aborts
                    // the parse.
                    rds[k] = WeekDay.valueOf(rdArray.optString(k));
                }
                plan.setRepeatDays(rds);
            }
        }
        plan.setMedicineName(json.optString("medicineName", ""));
        plan.setHow2Use(json.optString("how2Use", ""));
        plan.setRecordTime(json.optLong("time", 0));
        return plan;
    }

    /**
     * The array must not be null, and the list is pre-sized to its length.
     */
    public static List<MedicinePlan> fromJSONObjects(JSONArray array) {
        int length = array.length();
        List<MedicinePlan> plans = new ArrayList<MedicinePlan>(length);
        for (int i=0; i<length; i++ ) {
            JSONObject json = array.optJSONObject(i);
            plans.add(fromJSONObject(json));
        }
        return plans;
    }

    /**
     * 获取ID
     *
     * @return
     */
    public String getId() {
        return id;
    }

    /**
     * 设置ID
     *
     * @param id ID
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * 获取声音开关
     *
     * @return
     */
    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * 设置声音开关
     *
     * @param soundEnabled 声音开关
     */
    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    /**
     * 获取提醒开关
     *
     * @return
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 设置提醒开关
     *
     * @param enabled 提醒开关
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 获取提醒时间点
     *
     * @return
     */
    public long[] getTimePoints() {
        return timePoints;
    }

    /**
     * 设置提醒时间点
     *
     * @param timePoints 提醒时间点
     */
    public void setTimePoints(long[] timePoints) {
        this.timePoints = timePoints;
    }

    /**
     * 获取提醒日
     *
     * @return
     */
    public WeekDay[] getRepeatDays() {
        return repeatDays;
    }

    /**
     * 设置提醒日
     *
     * @param repeatDays 提醒日
     */
    public void setRepeatDays(WeekDay[] repeatDays) {
        this.repeatDays = repeatDays;
    }

    public String getMedicineName() {
        return medicineName;
    }

    public void setMedicineName(String medicineName) {
        this.medicineName = medicineName;
    }

    public String getHow2Use() {
        return how2Use;
    }

    public void setHow2Use(String how2Use) {
        this.how2Use = how2Use;
    }

    public long getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(long recordTime) {
        this.recordTime = recordTime;
    }

    /**
     * True only when there is at least one time point and at least one repeat day, and the
     * medicine name and usage text are non-blank after trimming.
     */
    public boolean isCompleted(){
        boolean rslt = true;
        if(timePoints == null || timePoints.length == 0){
            rslt = false;
        }
        if(repeatDays == null || repeatDays.length == 0){
            rslt = false;
        }
        if(medicineName == null || medicineName.trim().length() == 0){
            rslt = false;
        }
        if(how2Use == null || how2Use.trim().length() == 0){
            rslt = false;
        }
        return rslt;
    }

    public boolean isWeekDayMatched(int wd){
        boolean rslt = false;
        WeekDay weekDay = getWeekDay(wd);
        if(weekDay != null){
            // A null repeatDays gives a length of -1, so the loop does not run and the result
            // stays false.
            int length = (repeatDays != null ? repeatDays.length : -1);
            for (int i=0; i<length; i++ ) {
                if(repeatDays[i] == weekDay){
                    rslt = true;
                    break;
                }
            }
        }
        return rslt;
    }

    public JSONObject toJSONObject(){
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("soundEnabled", soundEnabled);
            json.put("enabled", enabled);
            // Null arrays are omitted entirely, whereas an empty array is written as [].
            if(timePoints != null){
                JSONArray tpa = new JSONArray();
                for (int k=0; k<timePoints.length; k++ ) {
                    tpa.put(timePoints[k]);
                }
                json.put("timePoints", tpa);
            }
            if(repeatDays != null){
                JSONArray rda = new JSONArray();
                for (int k=0; k<repeatDays.length; k++ ) {
                    rda.put(repeatDays[k].toString());
                }
                json.put("repeatDays", rda);
            }
            json.put("medicineName", medicineName);
            json.put("how2Use", how2Use);
            json.put("time", recordTime);
        } catch (JSONException ignored) {

        }
        return json;
    }

    /**
     * Maps Calendar.SUNDAY through Calendar.SATURDAY to the matching WeekDay, so
     * Calendar.WEDNESDAY gives WEDNESDAY. Any other int returns null, which isWeekDayMatched
     * treats as no match.
     */
    public static WeekDay getWeekDay(int wd){
        WeekDay rslt = null;
        switch (wd){
            case Calendar.SUNDAY:
                rslt = WeekDay.SUNDAY;
                break;
            case Calendar.MONDAY:
                rslt = WeekDay.MONDAY;
                break;
            case Calendar.TUESDAY:
                rslt = WeekDay.TUESDAY;
                break;
            case Calendar.WEDNESDAY:
                rslt = WeekDay.WEDNESDAY;
                break;
            case Calendar.THURSDAY:
                rslt = WeekDay.THURSDAY;
                break;
            case Calendar.FRIDAY:
                rslt = WeekDay.FRIDAY;
                break;
            case Calendar.SATURDAY:
                rslt = WeekDay.SATURDAY;
                break;
        }
        return rslt;
    }

}
