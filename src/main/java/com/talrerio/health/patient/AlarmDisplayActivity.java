/*
 * Shows the alarms that have come due in a list that can appear over the lock screen, and drives
 * sound or vibration for them. Alarm entries arrive as "type", "id" and "timePoint" extras, either
 * in the launching intent or through the registered broadcast receiver. readFromBundle keeps only
 * entries whose id resolves to a stored timer attention or medicine plan, and displayAlarms
 * rebuilds the list and restarts the alarm output. A watcher runs on a toolbox pool with a 1000 ms
 * period and posts to a handler that stops the output once audioLimitMillis has passed.
 */
package com.talrerio.health.patient;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.talrerio.health.patient.adapter.SimpleTextAdapter;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.obj.MedicinePlan;
import com.talrerio.health.patient.obj.TimerAttention;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmDisplayActivity extends LocalBaseActivity {

    /**
     * Parallel lists filled together only by readDisplayItemsFromBundle: index i of each object
     * list matches index i of its time-point list, for both the timer and the medicine pairs.
     */
    private List<TimerAttention> displayTimerAttentions = new ArrayList<>();
    private List<Long> displayTimerAttentionTimePoints = new ArrayList<>();
    private List<MedicinePlan> displayMedicinePlans = new ArrayList<>();
    private List<Long> displayMedicinePlanTimePoints = new ArrayList<>();
    private ListView alarmList;
    /**
     * Formats the 24-hour prefix of each row, for example 07:05.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

    /**
     * Ids already taken by readDisplayItemsFromBundle, checked by id alone, so the same item at a
     * later time point is not added again on that path.
     */
    private List<String> timeAttentionIds = new ArrayList<>();
    private List<String> medicinePlanIds = new ArrayList<>();
    private KeyguardManager keyguardManager;
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;
    /**
     * Selects which output executeAlarm starts and stopAlarm stops, so both must see the same
     * value for a started output to be stopped.
     */
    private boolean audioEnabled = false;

    /**
     * One minute is both how long after its time point an entry can still turn sound on and how
     * far each sounding refresh pushes audioLimitMillis.
     */
    private static final long AUDIO_PLAY_LIMIT_MILLIS = 1 * 60 * 1000;
    /**
     * Wall-clock deadline in ms, starting at 0 and only raised through Math.max; the watcher stops
     * the output once the current time is past it.
     */
    private long audioLimitMillis = 0;
    private static final String LOCAL_AUDIO_PLAY_THREAD_POOL = "localAudioPlayThreadPool";
    /**
     * onDestroy releases the wake lock only when unlockBySelf is true and locked is false, which
     * is the state initState leaves after acquiring it.
     */
    private boolean unlockBySelf = false;
    private boolean locked = true;
    /**
     * Created with the activity, so handleMessage runs on that thread's looper rather than the
     * pool thread; the message content is ignored.
     */
    private Handler alarmExecutorController = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            stopAlarm();
        }
    };

    private static final String ALARM_TIMER = "alarmTimer";
    private static final String ALARM_MEDICINE = "alarmMedicine";
    private List<AlarmTask> alarmTasks = new ArrayList<>();
    /**
     * Delivers alarms from AlarmService while this activity is already running; a parse failure is
     * dropped, but the list is still refreshed.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            try {
                readFromBundle(bundle);
            } catch (Exception e) {
            }
            displayAlarms();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        initState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the lock taken in initState's keyguard branch is released here.
        if ((! locked) && unlockBySelf) {
            wakeLock.release();
        }
        // Pairs with the registration in init, which runs once from onCreate.
        unregisterReceiver(alarmReceiver);
        stopAlarm();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_display);
        try {
            // A bad or missing extra is ignored so the screen still opens with whatever tasks were
            // collected.
            readFromBundle(getIntent().getExtras());
        } catch (Exception e) {
        }

        init();
        vibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // A one-second buzz at launch, separate from the repeating pattern in executeAlarm.
        vibrator.vibrate(1000);
    }

    /**
     * Gets the power and keyguard services once, and adds the show-when-locked and keep-screen-on
     * flags to the window attributes. While the keyguard restricts input, it replaces any held
     * wake lock with a full wake lock that also turns the screen on.
     */
    private void initState() {
        if (powerManager == null) {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        }

        if (keyguardManager == null) {
            keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        }
        Window win = getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;


        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            // 在这里是否应该屏幕解锁
            this.unlockBySelf = true;
            // Releasing the earlier lock first keeps repeated resumes from stacking held locks.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.FULL_WAKE_LOCK,
                    "Unlock");
            // Acquired without a timeout, so it stays held until onDestroy or the next resume
            // replaces it.
            wakeLock.acquire(); // 屏幕解锁
            locked = false;
        } else {
            this.unlockBySelf = false;
            locked = false;
        }
    }
    private void init() {
        alarmList = (ListView) findViewById(R.id.list_alarm);
        // This action must equal the one AlarmService builds; both are derived from this class
        // name plus ".AlarmReceiver".
        IntentFilter intentFilter = new IntentFilter(AlarmDisplayActivity.class.getName() + ".AlarmReceiver");
        registerReceiver(alarmReceiver, intentFilter);
        displayAlarms();

        // The single-thread pool is created once per name and reused afterwards.
        if (! toolbox.isLocalScheduledThreadPoolExist(LOCAL_AUDIO_PLAY_THREAD_POOL)) {
            toolbox.initialLocalScheduledThreadPool(LOCAL_AUDIO_PLAY_THREAD_POOL, 1);
        }
        AlarmWatcher task = new AlarmWatcher();
        toolbox.executeRepeatedInThreadPool(LOCAL_AUDIO_PLAY_THREAD_POOL, task, 0, 1000);
    }

    private void displayAlarms() {
        // Sorts newest first: rhs minus lhs is positive when rhs is later, so for tasks at 08:00
        // and 09:00 the 09:00 row comes first.
        Collections.sort(alarmTasks, new Comparator<AlarmTask>() {
            @Override
            public int compare(AlarmTask lhs, AlarmTask rhs) {
                return (int) (rhs.getTimePoint() - lhs.getTimePoint());
            }
        });

        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        List<String> texts = new ArrayList<>();
        // Once any entry sets this, it stays true for the rest of the loop and across the
        // remaining entries.
        boolean soundEnabled = false;
        // build list
        StringBuilder text = new StringBuilder("");
        for (AlarmTask alarmTask : alarmTasks) {
            text.setLength(0);
            long timePoint = alarmTask.getTimePoint();

            // For example, time point 08:00:00 and now 08:01:30 give 90 000 ms, which is over 60
            // 000, so the row is still listed but cannot turn sound on.
            boolean expired = (now - timePoint > AUDIO_PLAY_LIMIT_MILLIS);

            calendar.setTimeInMillis(timePoint);
            text.append(dateFormat.format(calendar.getTime()));
            String type = alarmTask.getType();
            String id = alarmTask.getId();
            if (ALARM_TIMER.equals(type)) {
                TimerAttention timerAttention = getTimerAttentionById(this, id);
                if (timerAttention == null) {
                    // An entry whose object no longer exists is left out of the rows but kept in
                    // alarmTasks.
                    continue;
                }
                if (! expired) {
                    soundEnabled |= timerAttention.isSoundEnabled();
                }
                text.append(": ").append(timerAttention.getName());
            } else if (ALARM_MEDICINE.equals(type)) {
                MedicinePlan medicinePlan = getMedicinePlanById(this, id);
                if (medicinePlan == null) {
                    continue;
                }
                if (! expired) {
                    soundEnabled |= medicinePlan.isSoundEnabled();
                }
                text.append(": ").append(medicinePlan.getMedicineName());
            } else {
                continue;
            }
            texts.add(text.toString());
            if (soundEnabled) {
                // The deadline counts from now, not from the time point, so each refresh with a
                // sounding entry grants a full minute from that refresh.
                audioLimitMillis = Math.max(audioLimitMillis, now + AUDIO_PLAY_LIMIT_MILLIS);
            }
        }
        // Staying true while a player exists lets stopAlarm still release that player when the
        // current entries are all silent or expired.
        this.audioEnabled = soundEnabled || mediaPlayer != null;
        executeAlarm();
        SimpleTextAdapter adapter = new SimpleTextAdapter(this, R.layout.row_text_list);
        adapter.setTexts(texts);
        alarmList.setAdapter(adapter);
    }

    /**
     * Either keeps the looping sound or starts vibration. In the vibration pattern, even indexes
     * are waits and odd indexes are buzzes; repeat index 2 means that after 500 wait, 4000 on, 500
     * wait, 2000 on, 500 wait and 4000 on, the pattern cycles 500, 2000, 500, 4000.
     */
    private void executeAlarm() {
        if (audioEnabled) {
            loopPlayAudio();
        } else {
            vibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = new long[]{500, 4000, 500, 2000, 500, 4000};
            vibrator.vibrate(pattern, 2);
        }
    }

    /**
     * Stops only the output that audioEnabled selects; nulling the player makes loopPlayAudio
     * build a new one next time.
     */
    private void stopAlarm() {
        if (audioEnabled) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } else {
            if (vibrator != null) {
                vibrator.cancel();
            }
        }
    }

    /**
     * A player that is already playing is left alone, so list refreshes do not restart the sound.
     * A player created with new MediaPlayer() is not playing, so the first call always replaces it
     * with a looping player loaded from R.raw.alarm.
     */
    private void loopPlayAudio() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        if (! mediaPlayer.isPlaying()) {
            mediaPlayer.release();
            mediaPlayer = MediaPlayer.create(this, R.raw.alarm);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
    }

    /**
     * Runs on the pool thread and only posts a message; the actual stop happens on the handler's
     * thread.
     */
    private class AlarmWatcher implements Runnable {

        @Override
        public void run() {
            if (audioLimitMillis < System.currentTimeMillis()) {
                alarmExecutorController.sendEmptyMessage(0);
            }
        }

    }

    /**
     * One received alarm. Two tasks are equal only when type, id and time point all match, so the
     * same item at two times yields two rows.
     */
    private class AlarmTask {
        private String type;
        private String id;
        private long timePoint;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AlarmTask alarmTask = (AlarmTask) o;

            if (timePoint != alarmTask.timePoint) return false;
            if (!type.equals(alarmTask.type)) return false;
            return id.equals(alarmTask.id);

        }

        @Override
        public int hashCode() {
            // Consistent with equals: the long is folded by XOR-ing its high and low halves. It
            // relies on type and id being non-null, which readFromBundle's getString defaults
            // provide.
            int result = type.hashCode();
            result = 31 * result + id.hashCode();
            result = 31 * result + (int) (timePoint ^ (timePoint >>> 32));
            return result;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public long getTimePoint() {
            return timePoint;
        }

        public void setTimePoint(long timePoint) {
            this.timePoint = timePoint;
        }
    }

    /**
     * Accepts an entry only when its type is one of the two constants and its id resolves for the
     * current user. A missing timePoint becomes 0, an equal task already stored is skipped, and a
     * null bundle changes nothing.
     */
    private void readFromBundle(Bundle bundle) {
        if (bundle != null) {
            String type = (String) bundle.getString("type", "");
            String id = (String) bundle.getString("id", "");
            long timePoint = bundle.getLong("timePoint", 0);
            boolean known = (ALARM_TIMER.equals(type) && getTimerAttentionById(this, id) != null)
                    || (ALARM_MEDICINE.equals(type) && getMedicinePlanById(this, id) != null);
            if (! known) {
                return;
            }
            AlarmTask alarmTask = new AlarmTask();
            alarmTask.setId(id);
            alarmTask.setTimePoint(timePoint);
            alarmTask.setType(type);
            if (!alarmTasks.contains(alarmTask)) {
                alarmTasks.add(alarmTask);
            }
        }

    }

    /**
     * Fills the parallel display lists, skipping ids already seen. The synchronized block keeps
     * each group of four updates together, and audioEnabled is OR-ed, so once on it stays on here.
     */
    private void readDisplayItemsFromBundle(Bundle bundle) throws JSONException {
        if (bundle != null) {
            String type = (String) bundle.getString("type", "");
            String id = (String) bundle.getString("id", "");
            long timePoint = bundle.getLong("timePoint", 0);
            if (ALARM_TIMER.equals(type)) {
                TimerAttention timerAttention = getTimerAttentionById(this, id);
                if (timerAttention != null && (! timeAttentionIds.contains(id))) {
                    synchronized (this) {
                        displayTimerAttentions.add(timerAttention);
                        timeAttentionIds.add(id);
                        displayTimerAttentionTimePoints.add(timePoint);
                        this.audioEnabled |= timerAttention.isSoundEnabled();
                        if (audioEnabled) {
                            audioLimitMillis = Math.max(audioLimitMillis, System.currentTimeMillis() + AUDIO_PLAY_LIMIT_MILLIS);
                        }
                    }
                }
            } else if (ALARM_MEDICINE.equals(type)) {
                MedicinePlan medicinePlan = getMedicinePlanById(this, id);
                if (medicinePlan != null && (! medicinePlanIds.contains(id))) {
                    synchronized (this) {
                        displayMedicinePlans.add(medicinePlan);
                        medicinePlanIds.add(id);
                        displayMedicinePlanTimePoints.add(timePoint);
                        this.audioEnabled |= medicinePlan.isSoundEnabled();
                        if (audioEnabled) {
                            audioLimitMillis = Math.max(audioLimitMillis, System.currentTimeMillis() + AUDIO_PLAY_LIMIT_MILLIS);
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-reads the stored list on every call, scans it in order and returns the first attention
     * with a matching id, or null. An empty stored userId means user 0, and a non-numeric one
     * makes parseInt throw.
     */
    private TimerAttention getTimerAttentionById(Context context, String id) {
        TimerAttention timerAttention = null;
        String userIdString = toolbox.getSharedPreference(context, "userId");
        int userId;
        if (! toolbox.isEmptyString(userIdString)) {
            userId = Integer.parseInt(userIdString);
        } else {
            userId = 0;
        }
        JSONArray attentions = UserSpec.getTimerAttentions(context, userId);
        if (attentions != null) {
            int length = attentions.length();
            JSONObject json;
            TimerAttention attention;
            for (int i = 0; i < length; i++) {
                json = attentions.optJSONObject(i);
                attention = TimerAttention.fromJSONObject(json);
                if (attention.getId().equals(id)) {
                    timerAttention = attention;
                    break;
                }
            }
        }

        return timerAttention;
    }

    /**
     * Same lookup as getTimerAttentionById, over the user's stored medicine plans.
     */
    private MedicinePlan getMedicinePlanById(Context context, String id) {
        MedicinePlan medicinePlan = null;
        String userIdString = toolbox.getSharedPreference(context, "userId");
        int userId;
        if (! toolbox.isEmptyString(userIdString)) {
            userId = Integer.parseInt(userIdString);
        } else {
            userId = 0;
        }
        JSONArray plans = UserSpec.getMedicinePlans(context, userId);
        if (plans != null) {
            int length = plans.length();
            JSONObject json;
            MedicinePlan plan;
            for (int i = 0; i < length; i++) {
                json = plans.optJSONObject(i);
                plan = MedicinePlan.fromJSONObject(json);
                if (plan.getId().equals(id)) {
                    medicinePlan = plan;
                    break;
                }
            }
        }

        return medicinePlan;
    }
}
