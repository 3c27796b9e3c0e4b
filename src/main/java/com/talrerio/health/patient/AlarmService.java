/*
 * Runs in the background, checking the stored timer attentions on a fixed 10-second cadence and
 * launching AlarmDisplayActivity for each time point that falls in the current tick. onCreate
 * submits one ScheduleTask, which loops on its own and calls scheduleNow each pass. scheduleNow
 * filters by today's weekday and the enabled flag, maps each stored hour and minute onto today's
 * date, and sends the type, id and timePoint both as an activity start and as a package-local
 * broadcast. onDestroy sets interrupted and releases the pools.
 */
package com.talrerio.health.patient;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.talrerio.health.patient.base.toolbox.Toolbox;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.obj.TimerAttention;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class AlarmService extends Service {

    private static final String LOCAL_SCHEDULE_THREAD_POOL_ID = AlarmService.class.getName() + ".localScheduleThreadPool";

    /**
     * When true, sendAlarmBroadcast also broadcasts, so an already running display activity picks
     * up the alarm through its receiver.
     */
    private boolean targetActivitySingleton = true;
    private Toolbox toolbox = new Toolbox();
    private boolean interrupted = false;
    /**
     * The tick period; half of it is the match tolerance in scheduleNow.
     */
    private long intervalMillis = DEFAULT_SCHEDULE_INTERVAL_MILLIS;
    private static final long DEFAULT_SCHEDULE_INTERVAL_MILLIS = 10 * 1000;
    private static final String ALARM_TIMER = "alarmTimer";
    private static final String ALARM_MEDICINE = "alarmMedicine";

    @Override
    public void onDestroy() {
        super.onDestroy();
        interrupted = true;
        toolbox.releaseAllLocalScheduledThreadPool();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("AlarmService created");
        startSchdule();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startSchdule() {
        if (! toolbox.isLocalScheduledThreadPoolExist(LOCAL_SCHEDULE_THREAD_POOL_ID)) {
            toolbox.initialLocalScheduledThreadPool(LOCAL_SCHEDULE_THREAD_POOL_ID, 1);
        }
        ScheduleTask task = new ScheduleTask();
        // Submitted once; the task loops by itself instead of being rescheduled.
        toolbox.executeOneTimeInThreadPool(LOCAL_SCHEDULE_THREAD_POOL_ID, task, 0);
    }

    private class ScheduleTask implements Runnable {

        @Override
        public void run() {
            AlarmService scheduleService = AlarmService.this;
            // nextTick advances by a fixed step from the start, so work time does not cause drift.
            // For example, if a pass takes 300 ms the sleep is 9 700 ms; if a pass overruns, the
            // sleep is 0.
            long nextTick = System.currentTimeMillis();
            while (! interrupted) {
                nextTick += intervalMillis;
                try {
                    // Swallowing the exception keeps one failing pass from ending the loop.
                    scheduleNow();
                } catch (Exception e) {
                }
                try {
                    Thread.sleep(Math.max(0, nextTick - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    private synchronized void scheduleNow() {
        long now = System.currentTimeMillis();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
        int weekDay = getWeekDay(System.currentTimeMillis());
        String userIdString = toolbox.getSharedPreference(AlarmService.this, "userId");
        int userId;
        if (! toolbox.isEmptyString(userIdString)) {
            userId = Integer.parseInt(userIdString);
        } else {
            userId = 0;
        }

        long minTimePoint = Long.MAX_VALUE;
        JSONArray attentions = UserSpec.getTimerAttentions(AlarmService.this, userId);
        if (attentions != null) {
            List<TimerAttention> timerAttentions = TimerAttention.fromJSONObjects(attentions);
            long[] timePoints;
            long timePoint;
            for (TimerAttention timerAttention : timerAttentions) {
                if (timerAttention.isWeekDayMatched(weekDay) && timerAttention.isEnabled()) {
                    timePoints = timerAttention.getTimePoints();
                    if (timePoints != null) {
                        int len = timePoints.length;
                        for (int index = 0; index < len; index++) {
                            timePoint = buildTimePoint(now, timePoints[index]);
                            // Matching within ±5 s on 10 s ticks normally fires a time point on
                            // exactly one pass. For 08:30:00, a tick at 08:29:57 is 3 s off and
                            // fires, while the next tick at 08:30:07 is 7 s off and does not.
                            if (Math.abs(now - timePoint) < intervalMillis / 2) {
                                sendAlarmBroadcast(ALARM_TIMER, timerAttention.getId(), timePoint);
                            }
                            minTimePoint = Math.min(minTimePoint, timePoint);
                        }
                    }
                }
            }
        }

    }

    private void sendAlarmBroadcast(String type, String id, long timePoint) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("id", id);
        bundle.putLong("timePoint", timePoint);
        Intent intent = new Intent(this, AlarmDisplayActivity.class);
        // for starting from service
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(bundle);
        startActivity(intent);
        // Both paths carry the same bundle; if the activity sees both, AlarmTask equality drops
        // the duplicate.
        if (targetActivitySingleton) {
            Intent broadcastIntent = new Intent(AlarmDisplayActivity.class.getName() + ".AlarmReceiver");
            // Limits delivery to receivers in this app's own package.
            broadcastIntent.setPackage(getPackageName());
            broadcastIntent.putExtras(bundle);
            sendBroadcast(broadcastIntent);
        }
    }

    private int getWeekDay(long timeMillis) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(timeMillis);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Only the hour and minute of hourMinute count, read in the default time zone. For example, a
     * value whose local time is 07:15:42 becomes 07:15:00.000 on now's date.
     */
    private long buildTimePoint(long now, long hourMinute) {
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
