/*
 * Shows the signed-in user's medicine plans and lets them add a plan, edit one or switch one on or
 * off. displayMedicinePlans first draws from the plans cached by UserSpec and can then query the
 * server, store the answer and redraw from the cache. The list rows come from allPlans through
 * MedicinePlanAdapter, and the adapter holds references to the same MedicinePlan objects. Adding
 * and editing are done in MedicinePlanEditorActivity, and its result decides whether the list
 * reloads. Switching a plan changes it in place first and undoes the change if the server rejects
 * it.
 */
package com.talrerio.health.patient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.obj.MedicinePlan;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MedicineAssistActivity extends LocalTopBarActivity {

    /**
     * Tag attached to every request this screen sends, so that onDestroy can cancel all of them at
     * once.
     */
    private static final String REQUEST_TAG = HelpCardActivity.class.getName();

    /**
     * Request codes for MedicinePlanEditorActivity; onActivityResult uses them to tell which
     * editor session returned.
     */
    private static final int ACTION_ADD_MEDICINE_PLAN = 0;

    private static final int ACTION_EDIT_MEDICINE_PLAN = 1;

    private VolleyTool volleyTool = null;

    private RelativeLayout withoutRecordsLayout;

    private ListView recordsList;

    private TextView useMedicinePlansAssistText;

    private MedicinePlanAdapter adapter;

    /**
     * Plans in display order; a list position indexes this list directly in editMedicinePlan.
     */
    private List<MedicinePlan> allPlans = new ArrayList<MedicinePlan>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_medicine_assist);

        // Created before init, because init already calls displayMedicinePlans, which sends a
        // request through this tool.
        volleyTool = new VolleyTool(this);

        initTopBar();
        // Must come after setContentView, since init looks up views in the inflated layout.
        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The tool is stopped while the screen is paused and started again in onResume.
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

        // Cancels any pending request sent with this screen's tag before the tool stops, so no
        // callback for a finished screen is left waiting.
        volleyTool.cancelAll(REQUEST_TAG);
        volleyTool.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes are handled the same way: a server reload only runs when the editor
        // returns RESULT_OK with "updated" set to true.
        switch (requestCode) {
        case ACTION_ADD_MEDICINE_PLAN:
            if (Activity.RESULT_OK == resultCode) {
                boolean updated = data.getBooleanExtra("updated", false);
                if (updated) {
                    displayMedicinePlans(true);
                }
            }
            break;
        case ACTION_EDIT_MEDICINE_PLAN:
            if (Activity.RESULT_OK == resultCode) {
                boolean updated = data.getBooleanExtra("updated", false);
                if (updated) {
                    displayMedicinePlans(true);
                }
            }
            break;
        }
    }

    /**
     * The bar buttons are only set up when isTopBarAwared reports a top bar. The right button's
     * visibility is left to displayMedicinePlans.
     */
    private void initTopBar() {
        if (isTopBarAwared()) {
            TextView title = getTitleText();
            title.setText(R.string.function_medicine_assist);
            title.setVisibility(View.VISIBLE);

            ImageButton leftBtn = getLeftBtn();
            leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
            leftBtn.setVisibility(View.VISIBLE);
            leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            ImageButton rightBtn = getRightBtn();
            rightBtn.setBackgroundResource(R.drawable.ic_add_medicine_plan);
            rightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addMedicinePlan();
                }
            });
        }
    }

    /**
     * Wires the views and loads the plans. The add text in the empty layout and the right bar
     * button both lead to addMedicinePlan.
     */
    private void init() {
        withoutRecordsLayout = (RelativeLayout) findViewById(R.id.layout_without_records);
        recordsList = (ListView) findViewById(R.id.list_records);
        useMedicinePlansAssistText = (TextView) findViewById(R.id.text_use_medicine_plans);

        recordsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editMedicinePlan(position);
            }

        });

        // Acts as a button with press feedback: the text turns black on touch-down, and on
        // touch-up it returns to light green and opens the editor.
        useMedicinePlansAssistText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch-down has to be consumed, or no later touch-up arrives and the add action
                // never runs. Any other action returns false and is passed on.
                boolean consumed = true;
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    useMedicinePlansAssistText.setTextColor(getResources().getColor(R.color.black));
                    break;
                case MotionEvent.ACTION_UP:
                    useMedicinePlansAssistText
                            .setTextColor(getResources().getColor(R.color.light_green));
                    addMedicinePlan();
                    break;
                default:
                    consumed = false;
                    break;
                }

                return consumed;
            }

        });

        displayMedicinePlans(true);
    }

    /**
     * Only the "mode" extra is sent, so the editor starts with an empty plan.
     */
    private void addMedicinePlan() {
        Bundle bundle = new Bundle();
        bundle.putString("mode",
                MedicinePlanEditorActivity.Mode.Create.toString());

        toolbox.startActivityForResult(this, MedicinePlanEditorActivity.class,
                ACTION_ADD_MEDICINE_PLAN, bundle);
    }

    /**
     * The chosen plan goes to the editor as a JSON string in the "plan" extra, along with the Edit
     * mode.
     */
    private void editMedicinePlan(int position) {
        MedicinePlan plan = allPlans.get(position);
        Bundle bundle = new Bundle();
        bundle.putString("mode",
                MedicinePlanEditorActivity.Mode.Edit.toString());
        bundle.putString("plan",
                plan.toJSONObject().toString());

        toolbox.startActivityForResult(this, MedicinePlanEditorActivity.class,
                ACTION_EDIT_MEDICINE_PLAN, bundle);
    }

    /**
     * Draws from the cache first and, when forceReload is true, also asks the server. The server
     * callback calls back with false, so a reload runs at most one request and never loops.
     */
    private void displayMedicinePlans(boolean forceReload) {
        // A missing or empty stored "userId" falls back to 0. A stored value that is not a number
        // makes parseInt throw NumberFormatException.
        int userId = 0;
        String userIdString = toolbox.getSharedPreference(this, "userId");
        if (!toolbox.isEmptyString(userIdString)) {
            userId = Integer.parseInt(userIdString);
        }

        JSONArray plans = UserSpec.getMedicinePlans(this, userId);
        // Null from the cache hides both the empty layout and the list. Only an empty array shows
        // the empty layout with its add text.
        if (null == plans) {
            withoutRecordsLayout.setVisibility(View.GONE);
            recordsList.setVisibility(View.GONE);
            getRightBtn().setVisibility(View.INVISIBLE);
        } else if (0 == plans.length()) {
            withoutRecordsLayout.setVisibility(View.VISIBLE);
            recordsList.setVisibility(View.GONE);
            getRightBtn().setVisibility(View.INVISIBLE);
        } else {
            withoutRecordsLayout.setVisibility(View.GONE);
            recordsList.setVisibility(View.VISIBLE);
            getRightBtn().setVisibility(View.VISIBLE);

            // allPlans is cleared even if parsing returns null, so in that case the list shows no
            // rows.
            List<MedicinePlan> list = MedicinePlan.fromJSONObjects(plans);

            allPlans.clear();
            if (null != list) {
                allPlans.addAll(list);
            }

            // The adapter is made and attached once; later calls only swap its contents.
            if (null == adapter) {
                adapter = new MedicinePlanAdapter(this);

                recordsList.setAdapter(adapter);
            }

            // setMedicinePlans copies the references into the adapter's own list, so the adapter
            // shares plan objects with allPlans but not the list itself.
            adapter.setMedicinePlans(allPlans);
            adapter.notifyDataSetChanged();
        }

        if (forceReload) {
            String appServiceUrl = toolbox.getAppServiceUrl(this);
            String token = toolbox.getSharedPreference(this, "token");

            final Activity activity = this;
            // Copied into a final local so the callback writes the cache under the id read when
            // the request was sent.
            final int planUserId = userId;

            HttpRPC.requesMedicinePlansQuery(volleyTool, appServiceUrl,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject json = toolbox.buildJSONObject(response);
                                // The cache is only replaced when the body has "status" true.
                                // Otherwise, or when parsing throws, the cached list stays on
                                // screen.
                                boolean status = json.optBoolean("status", false);
                                if (status) {
                                    JSONArray array = json.optJSONArray("content");
                                    UserSpec.setMedicinePlans(activity, planUserId, array);

                                    // Redraws from the cache that was just written, without
                                    // sending another request.
                                    displayMedicinePlans(false);
                                }
                            } catch (Exception e) {
                            }
                        }

                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            toolbox.error(activity, error.getMessage(), error);
                        }

                    }, token, REQUEST_TAG);
        }
    }

    /**
     * Builds one row per plan: a possibly cut-down name, the repeat days and an on/off image that
     * toggles the plan.
     */
    private class MedicinePlanAdapter extends BaseAdapter {
        /**
         * Names longer than this many characters are cut. A 12-character name shows its first 10
         * characters followed by "...".
         */
        private int MAX_LENGTH = 10;

        private LayoutInflater inflater;

        private int layoutId;

        private List<MedicinePlan> plans;

        public MedicinePlanAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.layoutId = R.layout.row_medicine_plan;
            this.plans = new ArrayList<MedicinePlan>();
        }

        public void setMedicinePlans(List<MedicinePlan> plans) {
            this.plans.clear();

            if (null != plans) {
                this.plans.addAll(plans);
            }
        }

        @Override
        public int getCount() {
            return plans.size();
        }

        @Override
        public Object getItem(int position) {
            return plans.get(position);
        }

        /**
         * The id is just the position, so it is only stable while the list stays unchanged.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MedicinePlan plan = plans.get(position);
            ViewHolder viewHolder;
            // Rows are reused: a new row is inflated and its views stored in a ViewHolder tag only
            // when no recycled view is offered.
            if (null == convertView) {
                convertView = inflater.inflate(layoutId, null);

                viewHolder = new ViewHolder();
                viewHolder.medicineNameText = (TextView) convertView
                        .findViewById(R.id.text_medicine_name);
                viewHolder.planText = (TextView) convertView.findViewById(R.id.text_plan);
                viewHolder.statusSwitchImage = (ImageView) convertView
                        .findViewById(R.id.image_status_switch);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String medicineName = plan.getMedicineName();
            if (null != medicineName && medicineName.length() > MAX_LENGTH) {
                viewHolder.medicineNameText
                        .setText(medicineName.substring(0, MAX_LENGTH) + "...");
            } else {
                viewHolder.medicineNameText.setText(medicineName);
            }
            // Up to 7 days are shown; a longer array is cut off and marked with "...".
            viewHolder.planText.setText(getWeekDaysString(plan.getRepeatDays(), 7));
            if (plan.isEnabled()) {
                viewHolder.statusSwitchImage.setImageResource(R.drawable.ic_switcher_on);
            } else {
                viewHolder.statusSwitchImage.setImageResource(R.drawable.ic_switcher_off);
            }

            // The listener is set again on every bind, so a recycled row always toggles the plan
            // it currently shows.
            viewHolder.statusSwitchImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setMedicinePlanEnabled(plan, !plan.isEnabled());
                }

            });

            return convertView;
        }

        /**
         * Switches a plan at once on screen, then sends the whole plan to the server under its
         * numeric id. If the server fails, the earlier value is put back.
         */
        private void setMedicinePlanEnabled(final MedicinePlan plan, boolean enabled) {
            // The old value is kept so that either failure path can put it back.
            final boolean previous = plan.isEnabled();
            plan.setEnabled(enabled);

            notifyDataSetChanged();

            final Activity activity = MedicineAssistActivity.this;
            String appServiceUrl = toolbox.getAppServiceUrl(activity);
            String token = toolbox.getSharedPreference(activity, "token");
            // getId must hold an integer string, because it is parsed here for the request.
            HttpRPC.requestMedicinePlanChange(volleyTool, appServiceUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            dismissMessageDialog();

                            boolean status = false;
                            String message = null;
                            try {
                                JSONObject json = toolbox.buildJSONObject(response);
                                status = json.optBoolean("status", false);
                                message = json.optString("message", "");

                            } catch (Exception e) {
                            }

                            // A false or missing "status", or a body that cannot be parsed, counts
                            // as failure. The server's message is shown if there is one, or else a
                            // fixed fallback text.
                            if (!status) {
                                displayToast(toolbox.isEmptyString(message) ? "修改失败" : message,
                                        Toast.LENGTH_SHORT);

                                plan.setEnabled(previous);
                                notifyDataSetChanged();
                            } else {
                                // Reminders are scheduled from the cached plans, so the cache is
                                // reloaded with the saved switch.
                                JSONArray saved = new JSONArray();
                                // Because allPlans and the adapter share plan objects, the toggled
                                // plan is already in allPlans with its new value.
                                for (MedicinePlan p : allPlans) {
                                    saved.put(p.toJSONObject());
                                }
                                String userIdString = toolbox.getSharedPreference(activity, "userId");
                                int userId = toolbox.isEmptyString(userIdString) ? 0
                                        : Integer.parseInt(userIdString);
                                UserSpec.setMedicinePlans(activity, userId, saved);
                                // After the local cache is written, the list is reloaded from the
                                // server.
                                displayMedicinePlans(true);
                            }
                        }

                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network error always undoes the switch, after the error is
                            // reported and a short fixed toast is shown.
                            dismissMessageDialog();
                            toolbox.error(activity, error.getMessage(), error);

                            displayToast("修改出错", Toast.LENGTH_SHORT);

                            plan.setEnabled(previous);
                            notifyDataSetChanged();
                        }

                    }, token, plan.toJSONObject().toString(), Integer.parseInt(plan.getId()),
                    REQUEST_TAG);
        }

        /**
         * Joins the day labels for the first min(length, limit) entries with single spaces. For
         * example, [MONDAY, WEDNESDAY] with limit 7 gives "周一 周三".
         */
        private String getWeekDaysString(MedicinePlan.WeekDay[] weekDays, int limit) {
            StringBuilder builder = new StringBuilder("");
            // A null array counts as empty and yields "".
            int length = weekDays != null ? weekDays.length : 0;
            int max = Math.min(length, limit);
            for (int i = 0; i < max; i++) {
                MedicinePlan.WeekDay weekDay = weekDays[i];
                // The space goes before every label except the first, so there is no leading or
                // trailing space.
                if (i > 0) {
                    builder.append(" ");
                }

                if (MedicinePlan.WeekDay.SUNDAY == weekDay) {
                    builder.append("周日");
                } else if (MedicinePlan.WeekDay.MONDAY == weekDay) {
                    builder.append("周一");
                } else if (MedicinePlan.WeekDay.TUESDAY == weekDay) {
                    builder.append("周二");
                } else if (MedicinePlan.WeekDay.WEDNESDAY == weekDay) {
                    builder.append("周三");
                } else if (MedicinePlan.WeekDay.THURSDAY == weekDay) {
                    builder.append("周四");
                } else if (MedicinePlan.WeekDay.FRIDAY == weekDay) {
                    builder.append("周五");
                } else if (MedicinePlan.WeekDay.SATURDAY == weekDay) {
                    builder.append("周六");
                }
            }

            // "..." is added only when entries were dropped. An 8-day array with limit 7 shows 7
            // labels plus "...".
            if (limit < length) {
                builder.append("...");
            }

            return builder.toString();
        }

        /**
         * Holds a row's child views so that rebinding a recycled row needs no new findViewById
         * lookups.
         */
        private class ViewHolder {
            private TextView medicineNameText, planText;
            private ImageView statusSwitchImage;
        }
    }
}
