/*
 * Provides the screen for creating or editing one timed reminder (a TimerAttention) and for saving
 * or deleting it on the server. onCreate picks Create or Edit mode from the launching intent and
 * then builds a new reminder or parses the one passed in. displayAttentionContent renders the
 * reminder's four settings as list rows. Tapping a row either toggles sound in place or opens a
 * child screen, and onActivityResult writes that screen's answer back into the reminder. Save and
 * remove send requests through HttpRPC, with the networking flag allowing one at a time, and each
 * exit this screen triggers goes through handleEditDone.
 */
package com.talrerio.health.patient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.adapter.SimpleCommandListAdapter;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.obj.TimerAttention;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimerAttentionEditorActivity extends LocalTopBarActivity {
    /**
     * Create hides the remove row and saves with an add request; Edit expects an existing reminder
     * in the intent, shows the remove row and saves with a change request carrying the reminder's
     * id.
     */
    public enum Mode {Create, Edit}
    /**
     * Request codes for the child screens; onActivityResult matches on them to know which field
     * the returned extras belong to.
     */
    private static final int ACTION_SET_TIME_POINTS = 0;
    private static final int ACTION_SET_REPEAT_WEEK_DAYS = 1;
    private static final int ACTION_SET_NAME = 2;
    /**
     * Row order of the settings list: displayAttentionContent builds rows in this order and
     * handleAttentionItemClicked looks up the clicked position here, so reordering the array moves
     * the rows and their click handling together.
     */
    public static final int[] ATTENTION_ITEMES = {
            R.string.enable_voice,
            R.string.time,
            R.string.repeat_mode,
            R.string.attention_name
    };
    /**
     * Tag passed with every request so that onDestroy can cancel the ones still pending.
     */
    private static final String REQUEST_TAG = TimerAttentionEditorActivity.class.getName();
    private VolleyTool volleyTool = null;
    private Mode mode = Mode.Create;
    private TimerAttention currentAttention;
    private ListView attentionItemsList;
    private RelativeLayout removeLayout;
    private TextView removeTimerAttentionText;
    private AlertDialog exitConfirmDialog = null;
    /**
     * Checked together with edited in closeSelf; while both are true, leaving asks for
     * confirmation first.
     */
    private boolean exitConfirmRequired = true;
    private SimpleCommandListAdapter adapter = null;
    /**
     * True from sending a save or remove request until its response or error arrives; while it is
     * set, further save and remove taps only show a toast.
     */
    private boolean networking = false;
    /**
     * Set when a field changes locally, either by the sound toggle or by a child screen reporting
     * updated; it only decides whether leaving needs confirmation.
     */
    private boolean edited = false;
    /**
     * Set only when the server accepted an add, change or remove; handleEditDone returns it to the
     * caller and uses it to decide whether to broadcast.
     */
    private boolean updated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_attention_editor);
        this.volleyTool = new VolleyTool(this);
        // Precondition: the "mode" extra must be exactly "Create" or "Edit"; Mode.valueOf throws
        // on any other value and on a missing extra.
        mode = Mode.valueOf(this.getIntent().getStringExtra("mode"));
        if (Mode.Edit == mode) {
            // In Edit mode the reminder arrives as a JSON string under "attention"; a
            // JSONException is caught and ignored, which leaves currentAttention null.
            String attentionString = this.getIntent().getStringExtra("attention");
            try {
                JSONObject json = toolbox.buildJSONObject(attentionString);
                currentAttention = TimerAttention.fromJSONObject(json);
            } catch (JSONException e) {
            }
        } else {
            // A new reminder carries only the category from the intent; its other fields are
            // filled in through the list rows before isCompleted lets it be saved.
            currentAttention = new TimerAttention();
            String category = this.getIntent().getStringExtra("category");
            currentAttention.setCategory(category);
        }
        // Both run after currentAttention is set, because init ends by rendering the reminder's
        // fields.
        initTopBar();
        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The request tool is stopped here and started again in onResume, matching the screen's
        // visible lifetime.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as backing out of the child, leaves the reminder
        // untouched. Each branch ORs the child's "updated" extra into edited, so once edited is
        // set it stays set.
        switch (requestCode) {
            case ACTION_SET_TIME_POINTS: {
                if (resultCode == RESULT_OK) {
                    edited |= data.getBooleanExtra("updated", false);
                    String timePointsString = data.getStringExtra("timePoints");
                    try {
                        // The time points come back as a JSON array of millisecond values; optLong
                        // turns an entry that is not a number into 0. An empty array is stored as
                        // null, not as a zero-length array. Any exception skips both the update
                        // and the refresh.
                        JSONArray array = toolbox.buildJSONArray(timePointsString);
                        int length = array.length();
                        if (length > 0) {
                            long[] timePoints = new long[length];
                            for (int i = 0; i < length; ++i) {
                                timePoints[i] = array.optLong(i, 0);
                            }
                            currentAttention.setTimePoints(timePoints);
                        } else {
                            currentAttention.setTimePoints(null);
                        }
                        displayAttentionContent();
                    } catch (Exception e) {
                    }
                }
                break;
            }
            case ACTION_SET_REPEAT_WEEK_DAYS: {
                if (resultCode == RESULT_OK) {
                    edited |= data.getBooleanExtra("updated", false);
                    String weekDaysString = data.getStringExtra("weekDays");
                    try {
                        // Each entry must be a WeekDay constant name such as MONDAY; valueOf
                        // throws on any other text, and the catch below then drops the whole
                        // result without refreshing the list.
                        JSONArray array = toolbox.buildJSONArray(weekDaysString);
                        int length = array.length();
                        if (length > 0) {
                            TimerAttention.WeekDay[] weekDays = new TimerAttention.WeekDay[length];
                            for (int i = 0; i < length; ++i) {
                                weekDays[i] = TimerAttention.WeekDay.valueOf(array.optString(i, ""));
                            }
                            currentAttention.setRepeatDays(weekDays);
                        } else {
                            currentAttention.setRepeatDays(null);
                        }
                        displayAttentionContent();
                    } catch (Exception e) {
                    }
                }
                break;
            }
            case ACTION_SET_NAME: {
                if (resultCode == RESULT_OK) {
                    edited |= data.getBooleanExtra("updated", false);
                    // The name is stored exactly as returned, so a missing "value" extra sets it
                    // to null.
                    String value = data.getStringExtra("value");
                    currentAttention.setName(value);
                    displayAttentionContent();
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same path as the top bar's back button, so pending edits ask for
        // confirmation.
        closeSelf();
    }

    private void initTopBar() {
        // The bar is configured only when the base activity reports one; without it this screen
        // has no save button and no top-bar back button.
        if (this.isTopBarAwared()) {
            TextView title = getTitleText();
            title.setText("编辑提醒");
            title.setVisibility(View.VISIBLE);
            ImageButton leftBtn = getLeftBtn();
            leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
            leftBtn.setVisibility(View.VISIBLE);
            leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeSelf();
                }
            });
            final TextView rightText = getRightBtnText();
            rightText.setTextColor(getResources().getColor(R.color.light_green));
            rightText.setVisibility(View.VISIBLE);
            rightText.setText("保存");
            // A touch listener gives pressed feedback: the label turns black on ACTION_DOWN,
            // returns to green on ACTION_UP, and the save starts on ACTION_UP. Any other action
            // returns false and leaves the event to the view.
            rightText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean consumed = true;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            rightText.setTextColor(getResources().getColor(R.color.black));
                            break;
                        case MotionEvent.ACTION_UP:
                            rightText.setTextColor(getResources().getColor(R.color.light_green));
                            addOrUpdateTimerAttention();
                            break;
                        default:
                            consumed = false;
                            break;
                    }
                    return consumed;
                }
            });
        }
    }

    private void init() {
        attentionItemsList = (ListView) findViewById(R.id.list_attention_items);
        removeLayout = (RelativeLayout) findViewById(R.id.layout_remove);
        removeTimerAttentionText = (TextView) findViewById(R.id.text_remove_timer_attention);
        attentionItemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                handleAttentionItemClicked(position);
            }
        });
        // Same pressed-feedback pattern as the save label: black while pressed, then back to red
        // and the removal starts on release.
        removeTimerAttentionText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        removeTimerAttentionText.setTextColor(getResources().getColor(R.color.black));
                        break;
                    case MotionEvent.ACTION_UP:
                        removeTimerAttentionText.setTextColor(getResources().getColor(R.color.light_red));
                        removeCurrentAttention();
                        break;
                    default:
                        consumed = false;
                        break;
                }
                return consumed;
            }
        });
        // First render; this call also creates the adapter and sets the remove row's visibility
        // for the current mode.
        displayAttentionContent();
    }

    /**
     * Rebuilds every row from currentAttention on each call and hands the list to the adapter,
     * which is created and attached only on the first call. Each row gets a forward arrow icon;
     * the sound row replaces it with an on or off switch icon, and the other three rows show a
     * summary message.
     */
    private void displayAttentionContent() {
        final int MAX_LENGTH = 10;
        // The time and repeat summaries show at most four values each.
        final int LIMIT = 4;
        List<SimpleCommandListAdapter.SimpleCommandItem> commandItems = new ArrayList<SimpleCommandListAdapter.SimpleCommandItem>();
        for (int i = 0; i < ATTENTION_ITEMES.length; ++i) {
            SimpleCommandListAdapter.SimpleCommandItem commandItem = new SimpleCommandListAdapter.SimpleCommandItem();
            commandItem.setCommandName(this.getResources().getString(ATTENTION_ITEMES[i]));
            commandItem.setNaviIconId(R.drawable.ic_arrow_forward_min);
            if (ATTENTION_ITEMES[i] == R.string.enable_voice) {
                if (currentAttention.isSoundEnabled()) {
                    commandItem.setNaviIconId(R.drawable.ic_switcher_on);
                } else {
                    commandItem.setNaviIconId(R.drawable.ic_switcher_off);
                }
            } else if (ATTENTION_ITEMES[i] == R.string.time) {
                long[] timePoints = currentAttention.getTimePoints();
                commandItem.setMessage(getTimePointsString(timePoints, LIMIT));
            } else if (ATTENTION_ITEMES[i] == R.string.repeat_mode) {
                TimerAttention.WeekDay[] weekDays = currentAttention.getRepeatDays();
                commandItem.setMessage(getWeekDaysString(weekDays, LIMIT));
            } else if (ATTENTION_ITEMES[i] == R.string.attention_name) {
                // Names longer than MAX_LENGTH chars are cut: a 12-character name shows its first
                // 10 characters followed by "...", while a name of exactly 10 is shown whole.
                String name = (currentAttention != null)
                        ? currentAttention.getName()
                        : "";
                if (name != null && name.length() > MAX_LENGTH) {
                    commandItem.setMessage(name.substring(0, MAX_LENGTH) + "...");
                } else {
                    commandItem.setMessage(name);
                }
            }
            commandItems.add(commandItem);
        }
        if (adapter == null) {
            adapter = new SimpleCommandListAdapter(this);
            attentionItemsList.setAdapter(adapter);
        }
        adapter.setCommandItemes(commandItems);
        adapter.notifyDataSetChanged();
        // The remove row is visible only while editing an existing reminder.
        if (Mode.Create == mode) {
            removeLayout.setVisibility(View.GONE);
        } else if (Mode.Edit == mode) {
            removeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refuses while another request is running or while isCompleted is false. Otherwise it shows a
     * progress dialog, sets networking and sends the reminder's JSON as an add request in Create
     * mode or a change request in Edit mode.
     */
    private void addOrUpdateTimerAttention() {
        if (networking) {
            this.displayToast("正在执行前一个操作", Toast.LENGTH_SHORT);
        } else if (!currentAttention.isCompleted()) {
            this.displayToast("请完整填写定时提醒", Toast.LENGTH_SHORT);
        } else {
            this.displayMessageDialog("正在保存...");
            networking = true;
            // The service URL and the "token" preference are read again for each request.
            String appServiceUrl = toolbox.getAppServiceUrl(TimerAttentionEditorActivity.this);
            String token = toolbox.getSharedPreference(TimerAttentionEditorActivity.this, "token");
            if (Mode.Create == mode) {
                final TimerAttentionEditorActivity activity = this;
                HttpRPC.requestTimerAttentionAdd(volleyTool, appServiceUrl, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Both listeners first dismiss the dialog and clear networking, so a later
                        // tap can send again. A true status sets updated and leaves the screen
                        // through handleEditDone; otherwise the server's message is shown, or a
                        // default text when the message is empty.
                        TimerAttentionEditorActivity.this.dismissMessageDialog();
                        networking = false;
                        boolean status = false;
                        String error = null;
                        // If the response is not valid JSON the exception is ignored and status
                        // stays false, so the failure toast runs.
                        try {
                            JSONObject json = toolbox.buildJSONObject(response);
                            status = json.optBoolean("status", false);
                            error = json.optString("message", "");
                        } catch (Exception e) {
                        }
                        if (status) {
                            updated = true;
                            handleEditDone();
                        } else {
                            TimerAttentionEditorActivity.this.displayToast(toolbox.isEmptyString(error) ? "保存失败" : error, Toast.LENGTH_SHORT);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A transport error is logged with its exception and reported with a fixed
                        // toast; the screen stays open so the user can try again.
                        TimerAttentionEditorActivity.this.dismissMessageDialog();
                        networking = false;
                        toolbox.error(activity, error.getMessage(), error);
                        TimerAttentionEditorActivity.this.displayToast("保存出错", Toast.LENGTH_SHORT);
                    }
                }, token, currentAttention.toJSONObject().toString(), REQUEST_TAG);
            } else if (Mode.Edit == mode) {
                final TimerAttentionEditorActivity activity = this;
                HttpRPC.requestTimerAttentionChange(volleyTool, appServiceUrl, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Same handling as the add response, with change-specific failure text.
                        TimerAttentionEditorActivity.this.dismissMessageDialog();
                        networking = false;
                        boolean status = false;
                        String error = null;
                        try {
                            JSONObject json = toolbox.buildJSONObject(response);
                            status = json.optBoolean("status", false);
                            error = json.optString("message", "");
                        } catch (Exception e) {
                        }
                        if (status) {
                            updated = true;
                            handleEditDone();
                        } else {
                            TimerAttentionEditorActivity.this.displayToast(toolbox.isEmptyString(error) ? "修改失败" : error, Toast.LENGTH_SHORT);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        TimerAttentionEditorActivity.this.dismissMessageDialog();
                        networking = false;
                        toolbox.error(activity, error.getMessage(), error);
                        TimerAttentionEditorActivity.this.displayToast("修改出错", Toast.LENGTH_SHORT);
                    }
                }, token, currentAttention.toJSONObject().toString(), Integer.parseInt(currentAttention.getId()), REQUEST_TAG);
            }
        }
    }

    /**
     * The only guard is networking, because deleting does not need a complete reminder. Only the
     * numeric id is sent. As with save, success sets updated and leaves through handleEditDone.
     * The remove row is shown only in Edit mode, so an id is expected here.
     */
    private void removeCurrentAttention() {
        if (networking) {
            this.displayToast("正在执行前一个操作", Toast.LENGTH_SHORT);
        } else {
            this.displayMessageDialog("正在删除...");
            networking = true;
            String appServiceUrl = toolbox.getAppServiceUrl(TimerAttentionEditorActivity.this);
            String token = toolbox.getSharedPreference(TimerAttentionEditorActivity.this, "token");
            final TimerAttentionEditorActivity activity = this;
            HttpRPC.requestTimerAttentionRemove(volleyTool, appServiceUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Response and error handling mirror the save listeners, with delete-specific
                    // texts.
                    TimerAttentionEditorActivity.this.dismissMessageDialog();
                    networking = false;
                    boolean status = false;
                    String error = null;
                    try {
                        JSONObject json = toolbox.buildJSONObject(response);
                        status = json.optBoolean("status", false);
                        error = json.optString("message", "");
                    } catch (Exception e) {
                    }
                    if (status) {
                        updated = true;
                        handleEditDone();
                    } else {
                        TimerAttentionEditorActivity.this.displayToast(toolbox.isEmptyString(error) ? "删除失败" : error, Toast.LENGTH_SHORT);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    TimerAttentionEditorActivity.this.dismissMessageDialog();
                    networking = false;
                    toolbox.error(activity, error.getMessage(), error);
                    TimerAttentionEditorActivity.this.displayToast("删除出错", Toast.LENGTH_SHORT);
                }
            }, token, Integer.parseInt(currentAttention.getId()), REQUEST_TAG);
        }
    }

    /**
     * Maps a row position back to its string id through ATTENTION_ITEMES. The sound row is toggled
     * in memory and re-rendered; each other row opens a child screen with the current value and
     * with the request code that onActivityResult uses to apply the answer.
     */
    private void handleAttentionItemClicked(int position) {
        final int ITEM_ID = ATTENTION_ITEMES[position];
        switch (ITEM_ID) {
            case R.string.enable_voice: {
                this.edited = true;
                // Only flips the local flag and marks edited; nothing reaches the server until
                // Save is tapped.
                currentAttention.setSoundEnabled(currentAttention.isSoundEnabled() ? false : true);
                displayAttentionContent();
                break;
            }
            case R.string.time: {
                Bundle bundle = new Bundle();
                long[] timePoints = currentAttention.getTimePoints();
                // Time points are sent in the same JSON array form that onActivityResult parses
                // back; when none are set the key is left out of the bundle.
                if (timePoints != null && timePoints.length > 0) {
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < timePoints.length; ++i) {
                        array.put(timePoints[i]);
                    }
                    bundle.putString("timePoints", array.toString());
                }
                toolbox.startActivityForResult(this, CommonTimePointsActivity.class, ACTION_SET_TIME_POINTS, bundle);
                break;
            }
            case R.string.repeat_mode: {
                Bundle bundle = new Bundle();
                TimerAttention.WeekDay[] weekDays = currentAttention.getRepeatDays();
                if (weekDays != null && weekDays.length > 0) {
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < weekDays.length; ++i) {
                        // Week days are passed by constant name, which is the form that valueOf
                        // parses in onActivityResult.
                        array.put(weekDays[i].toString());
                    }
                    bundle.putString("weekDays", array.toString());
                }
                toolbox.startActivityForResult(this, CommonRepeatDaysActivity.class, ACTION_SET_REPEAT_WEEK_DAYS, bundle);
                break;
            }
            case R.string.attention_name: {
                Bundle bundle = new Bundle();
                bundle.putString("usage", "提醒名称");
                bundle.putString("hint", "请输入提醒名称");
                // The current name is the input's default value; onActivityResult reads the answer
                // from "value".
                bundle.putString("defaultValue", currentAttention.getName());
                toolbox.startActivityForResult(this, SimpleTextInputActivity.class, ACTION_SET_NAME, bundle);
                break;
            }
        }
    }

    /**
     * Leaves at once unless edits are pending and confirmation is required. In that case it shows
     * a confirm dialog whose width is 85% of the display width, for example 918 px on a 1080 px
     * wide screen. A dialog still showing is dismissed first, so repeated back presses do not
     * stack dialogs.
     */
    private void closeSelf() {
        if (edited && exitConfirmRequired) {
            if (exitConfirmDialog != null && exitConfirmDialog.isShowing()) {
                exitConfirmDialog.dismiss();
            }
            exitConfirmDialog = new AlertDialog.Builder(this).create();
            Window window = exitConfirmDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            exitConfirmDialog.show();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (this.toolbox.getDisplayWidth(this) * 0.85);
            window.setAttributes(lp);
            View view = this.toolbox.buildAlertDialog(this, exitConfirmDialog, R.layout.dialog_confirm, null);
            ((TextView) view.findViewById(R.id.message)).setText("确定放弃编辑？");
            ImageButton confirmBtn = (ImageButton) view.findViewById(R.id.confirm_btn);
            ImageButton cancelBtn = (ImageButton) view.findViewById(R.id.cancel_btn);
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Confirming discards local edits; handleEditDone returns the current updated
                    // flag, which stays false unless the server already accepted a change.
                    exitConfirmDialog.dismiss();
                    exitConfirmDialog = null;
                    handleEditDone();
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancelling keeps the screen and all edits; the field is cleared so the next
                    // closeSelf builds a new dialog.
                    exitConfirmDialog.dismiss();
                    exitConfirmDialog = null;
                }
            });
        } else {
            handleEditDone();
        }
    }

    private void handleEditDone() {
        // Always finishes with RESULT_OK, so the caller tells a saved change from a plain exit
        // only by the "updated" extra; it is false, for example, after discarding edits.
        Intent data = new Intent();
        data.putExtra("updated", updated);
        if (updated) {
            // The broadcast is sent before finish, and only after a successful add, change or
            // remove.
            updateAlarms();
        }
        this.setResult(Activity.RESULT_OK, data);
        this.finish();
    }

    private void updateAlarms() {
        // The intent carries only this action string and no extras.
        Intent intent = new Intent("com.talrerio.health.patient.receiver.AlarmSchedule");
        sendBroadcast(intent);
    }

    /**
     * Formats up to limit time points as HH:mm in the default time zone, separated by spaces, and
     * appends "..." when more exist. For example, five points with limit 4 give four times and
     * then "..."; exactly four give no dots; null or empty input gives an empty string. Only the
     * time of day is shown, and the date part of each value is ignored.
     */
    private String getTimePointsString(long[] timePoints, int limit) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        StringBuilder b = new StringBuilder("");
        int length = (timePoints != null) ? timePoints.length : 0;
        int max = Math.min(length, limit);
        for (int i = 0; i < max; ++i) {
            long time = timePoints[i];
            calendar.setTimeInMillis(time);
            if (i > 0) {
                b.append(" ");
            }
            b.append(dateFormat.format(calendar.getTime()));
        }
        if (limit < length) {
            b.append("...");
        }
        return b.toString();
    }

    /**
     * Uses the same truncation as getTimePointsString and maps each day to its short label; for
     * example MONDAY, WEDNESDAY and FRIDAY with limit 4 give three labels and no dots. A null
     * entry matches no branch, so it adds only its separator.
     */
    private String getWeekDaysString(TimerAttention.WeekDay[] weekDays, int limit) {
        StringBuilder b = new StringBuilder("");
        int length = (weekDays != null) ? weekDays.length : 0;
        int max = Math.min(length, limit);
        for (int i = 0; i < max; ++i) {
            TimerAttention.WeekDay weekDay = weekDays[i];
            if (i > 0) {
                b.append(" ");
            }
            if (TimerAttention.WeekDay.SUNDAY == weekDay) {
                b.append("周日");
            } else if (TimerAttention.WeekDay.MONDAY == weekDay) {
                b.append("周一");
            } else if (TimerAttention.WeekDay.TUESDAY == weekDay) {
                b.append("周二");
            } else if (TimerAttention.WeekDay.WEDNESDAY == weekDay) {
                b.append("周三");
            } else if (TimerAttention.WeekDay.THURSDAY == weekDay) {
                b.append("周四");
            } else if (TimerAttention.WeekDay.FRIDAY == weekDay) {
                b.append("周五");
            } else if (TimerAttention.WeekDay.SATURDAY == weekDay) {
                b.append("周六");
            }
        }
        if (limit < length) {
            b.append("...");
        }
        return b.toString();
    }
}
