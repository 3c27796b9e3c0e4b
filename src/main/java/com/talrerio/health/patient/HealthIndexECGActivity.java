/*
 * Shows an ECG chart for the signed-in user over a day, week, month or year range, with a command
 * list and a toggle that adds ECG to or removes it from the user's favorite indexes. Charts are
 * drawn first from locally cached range data, or from generated test data when nothing is cached,
 * and are then refreshed from the server, whose successful reply is cached and drawn again. The
 * tab listeners, onResume and onActivityResult all lead to switchTimeCategory or
 * displayHealthIndexCharts, which share the currentTimeCategory field. The favorite toggle writes
 * the cached user profile only after the server accepts the new list. An updated flag records
 * whether anything changed and is returned to the caller when the screen closes.
 */
package com.talrerio.health.patient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.trinea.android.common.util.ScreenUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.talrerio.health.patient.adapter.SimpleCommandListAdapter;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.local.LineChartBuilder;
import com.talrerio.health.patient.local.LineDataBuilder;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.obj.ECG;
import com.talrerio.health.patient.obj.HealthIndex;
import com.talrerio.health.patient.obj.TimeUnit;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthIndexECGActivity extends LocalTopBarActivity {

    /**
     * Request code for the full data list screen; onActivityResult matches on it to learn whether
     * that screen changed any data.
     */
    private static final int ACTION_HEALTH_INDEX_ECG_DATA_LIST = 1;

    /**
     * Parallel to ACTION_NAVI_ICONS: entry i of both arrays makes list row i, and handleCommand
     * treats position 0 as the data list and 1 as the timed reminder. The icon array must be at
     * least as long as this one, because displayCommands loops over this array's length.
     */
    public static final String[] ACTION_NAMES = new String[] { "全部数据", "定时提醒" };
    public static final int[] ACTION_NAVI_ICONS = new int[] { R.drawable.ic_arrow_forward_min, R.drawable.ic_arrow_forward_min };

    /**
     * Every request from this screen carries this tag, so onDestroy can cancel all of them in one
     * call.
     */
    private static final String REQUEST_TAG = HealthIndexECGActivity.class.getName();

    private VolleyTool volleyTool = null;

    /**
     * Index type used as the cache key, as the server query parameter and to pick the chart title.
     * No shown code assigns it again, so it stays ECG.
     */
    private Class<? extends HealthIndex> healthIndex = ECG.class;
    /**
     * Starts at Day. The first onResume calls switchTimeCategory with this same value, so the Day
     * tab is styled as selected without a second chart load.
     */
    private TimeUnit currentTimeCategory = TimeUnit.Day;

    private TextView tabDay;
    private TextView tabWeek;
    private TextView tabMonth;
    private TextView tabYear;
    private LinearLayout chartsContainer;
    private ListView commandsList;
    private FrameLayout switchContainerLayout;

    /**
     * Set when the data list screen reports changes or the server accepts a favorite update.
     * closeSelf returns it in the result intent.
     */
    private boolean updated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_health_index_ecg);

        // Created before init(), because init() draws the charts and may send a request through
        // this tool right away.
        volleyTool = new VolleyTool(this);

        initTopBar();

        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Request processing pauses while the screen is hidden and restarts in onResume.
        volleyTool.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        volleyTool.start();

        switchTimeCategory(currentTimeCategory, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending chart or favorite request so that no callback redraws views on a
        // destroyed activity.
        volleyTool.cancelAll(REQUEST_TAG);
        volleyTool.stop();

        // 消除引用
        chartsContainer.removeAllViews();
    }

    @Override
    public void onBackPressed() {
        // Routed through closeSelf so the updated flag reaches the caller as a RESULT_OK extra,
        // instead of the default back action.
        closeSelf();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTION_HEALTH_INDEX_ECG_DATA_LIST:
                if (RESULT_OK == resultCode) {
                    // The local variable shadows the field. The field is set only when the child
                    // screen reports a change, so an earlier true value is never reset to false.
                    boolean updated = data.getBooleanExtra("updated", false);
                    if (updated) {
                        // 如果数据有更新
                        displayHealthIndexCharts(true);
                        this.updated = true;
                    }
                }
                break;
            default:
        }
    }

    /**
     * Init the top navigation bar
     */
    private void initTopBar() {
        // Only init while top navigation bar awared
        if (isTopBarAwared()) {
            TextView title = getTitleText();
            title.setText("心电结果");
            title.setVisibility(View.VISIBLE);
            ImageButton leftBtn = getLeftBtn();
            leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
            leftBtn.setVisibility(View.VISIBLE);
            leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeSelf();
                }
            });
        }
    }

    private void init() {
        tabDay = (TextView) findViewById(R.id.tab_day);
        tabWeek = (TextView) findViewById(R.id.tab_week);
        tabMonth = (TextView) findViewById(R.id.tab_month);
        tabYear = (TextView) findViewById(R.id.tab_year);
        chartsContainer = (LinearLayout) findViewById(R.id.charts_container);
        commandsList = (ListView) findViewById(R.id.commands_list);
        switchContainerLayout = (FrameLayout) findViewById(R.id.layout_switch_container);

        tabDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTimeCategory(TimeUnit.Day, true);
            }
        });

        tabWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTimeCategory(TimeUnit.Week, true);
            }
        });

        tabMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTimeCategory(TimeUnit.Month, true);
            }
        });

        tabYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTimeCategory(TimeUnit.Year, true);
            }
        });

        // Only a warning: the charts are still drawn below from cache or test data.
        if (!toolbox.isConnected(this)) {
            displayToast("网络未连接", Toast.LENGTH_SHORT);
        }

        if (toolbox.isTestDataMode(this)) {
            displayToast("使用测试数据中", Toast.LENGTH_SHORT);
        }

        // 初始化图表
        displayHealthIndexCharts(true);
        // 初始化指令
        displayCommands();
    }

    /**
     * 切换时间分类
     *
     * @param timeCategory
     * @param forceReload 是否强制重新加载远程数据
     */
    private void switchTimeCategory(TimeUnit timeCategory, boolean forceReload) {
        // Every tab is reset to the unselected style before the chosen one is highlighted. This
        // leaves exactly one tab highlighted for any of the four TimeUnit values.
        int colorNotSelected = getResources().getColor(R.color.light_green);
        int colorSelected = getResources().getColor(R.color.white);

        tabDay.setBackgroundResource(R.drawable.background_tab_not_selected);
        tabDay.setTextColor(colorNotSelected);
        tabWeek.setBackgroundResource(R.drawable.background_tab_not_selected);
        tabWeek.setTextColor(colorNotSelected);
        tabMonth.setBackgroundResource(R.drawable.background_tab_not_selected);
        tabMonth.setTextColor(colorNotSelected);
        tabYear.setBackgroundResource(R.drawable.background_tab_not_selected);
        tabYear.setTextColor(colorNotSelected);

        if (timeCategory == TimeUnit.Day) {
            tabDay.setBackgroundResource(R.drawable.background_tab_selected);
            tabDay.setTextColor(colorSelected);
        } else if (timeCategory == TimeUnit.Week) {
            tabWeek.setBackgroundResource(R.drawable.background_tab_selected);
            tabWeek.setTextColor(colorSelected);
        } else if (timeCategory == TimeUnit.Month) {
            tabMonth.setBackgroundResource(R.drawable.background_tab_selected);
            tabMonth.setTextColor(colorSelected);
        } else if (timeCategory == TimeUnit.Year) {
            tabYear.setBackgroundResource(R.drawable.background_tab_selected);
            tabYear.setTextColor(colorSelected);
        }

        // Re-selecting the current tab only restyles the tabs, with no redraw or request. This is
        // why onResume can call this with the current category. A tab switch passes true, so it
        // shows cached or test data and then asks the server.
        if (currentTimeCategory != timeCategory) {
            currentTimeCategory = timeCategory;

            // 更新图表
            displayHealthIndexCharts(forceReload);
        }
    }

    /**
     * The user id comes from shared preferences, and an empty value becomes 0. A non-empty value
     * must be numeric, as Integer.parseInt throws otherwise. The cached data for this user, index
     * and currentTimeCategory is drawn straight away. With forceReload true, a server query
     * follows, and on success its reply is cached and this method runs again with false. A tab
     * switch therefore costs one round trip, not a loop of requests.
     */
    private void displayHealthIndexCharts(boolean forceReload) {
        String userIdString = toolbox.getSharedPreference(this, "userId");
        final int userId;
        if (!toolbox.isEmptyString(userIdString)) {
            userId = Integer.parseInt(userIdString);
        }
        else {
            userId = 0;
        }

        JSONObject data = UserSpec.getHealthIndexTimeRangeData(this, userId, healthIndex, currentTimeCategory);
        // Nothing cached yet for this range, so generated test data fills the chart. If building
        // it throws, data stays null and the chart code below has to cope with null.
        if (data == null) {
            try {
                data = LineDataBuilder.buildTestData(healthIndex, currentTimeCategory, true);
            }
            catch (JSONException e) {}
        }

        // 渲染图表
        displayECGCharts(data);

        if (forceReload) {
            String appServiceUrl = toolbox.getAppServiceUrl(this);
            String token = toolbox.getSharedPreference(this, "token");

            final Activity activity = this;
            final int capturedUserId = userId;
            // The category is captured now, so a reply is cached under the range it was asked for,
            // even if the user switches tabs before it arrives. The redraw after caching then
            // shows whichever range is current.
            final TimeUnit capturedTimeCategory = currentTimeCategory;

            HttpRPC.requestHealthIndexStatQuery(volleyTool, appServiceUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // An empty reply changes nothing and shows no message.
                    if (!toolbox.isEmptyString(response)) {
                        JSONObject json = null;

                        boolean status = false;
                        String error = null;

                        try {
                            // If parsing fails, status stays false and error stays null, so the
                            // generic failure toast is shown.
                            json = toolbox.buildJSONObject(response);

                            status = json.optBoolean("status", false);
                            error = json.optString("message", "");
                        }
                        catch (Exception e) {
                            // ignore json error.
                        }

                        if (status) {
                            // 状态更新
                            UserSpec.setHealthIndexTimeRangeData(activity, capturedUserId, healthIndex, capturedTimeCategory, json);
                            // 渲染
                            displayHealthIndexCharts(false);
                        }
                        else {
                            if (!toolbox.isEmptyString(error)) {
                                displayToast(error, Toast.LENGTH_SHORT);
                            }
                            else {
                                displayToast("查询失败", Toast.LENGTH_SHORT);
                            }
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    toolbox.error(activity, "", error);
                }
            }, token, healthIndex, currentTimeCategory, true, 0, REQUEST_TAG);
        }
    }

    /**
     * 展示ECG图表
     */
    private void displayECGCharts(JSONObject data) {
        // The chart is 200 dp tall, converted to pixels for this screen's density.
        int height = (int) ScreenUtils.dpToPx(this, 200);

        // Clears the previous spacer, title and chart, so each redraw replaces the content instead
        // of appending to it. The order added below is spacer, then title, then chart.
        chartsContainer.removeAllViews();

        View topSpacer = LayoutInflater.from(this).inflate(R.layout.included_transparent_spacer, null);
        chartsContainer.addView(topSpacer);

        // 追加图表标题
        View chartTitle = buildChartTitle(data, healthIndex, currentTimeCategory, null);
        chartsContainer.addView(chartTitle);

        try {
            LineChart chart = LineChartBuilder.buildECGLineChart(this, data, currentTimeCategory, height);
            // Returning true consumes every touch event, so the chart cannot be dragged or zoomed.
            chart.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            chartsContainer.addView(applyRenderer(chart));
        }
        catch (Exception e) {
            toolbox.error(this, e.getMessage(), e);
        }
    }

    /**
     * Reads the last entry of the data array when there is one, and returns a title view for the
     * ECG index. Any other index type throws IllegalArgumentException; the field passed in is
     * always ECG.class.
     */
    private View buildChartTitle(JSONObject data, final Class<? extends HealthIndex> healthIndex, final TimeUnit timeCategory, String typeFilter) {
        JSONArray array = null;
        if (data != null) {
            array = data.optJSONArray("data");
        }

        JSONObject last = null;
        if (array != null && array.length() > 0) {
            last = array.optJSONObject(array.length() - 1);
        }

        if (ECG.class == healthIndex) {
            String about = "";

            return inflateChartTitle(R.drawable.ic_hi_ecg, "心电结果", about, 0xFF68DA65, 0xFFF7FDF7);
        }
        else {
            throw new IllegalArgumentException("不支持的健康指标类型：" + healthIndex);
        }
    }

    /**
     * Inflates the shared title layout and applies textColor to the title, the about text and the
     * divider view. backgroundColor fills the whole row.
     */
    private View inflateChartTitle(int iconId, String title, String about, int textColor, int backgroundColor) {
        LinearLayout chartTitleLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.inflate_chart_title, null);
        ImageView chartIconImage = (ImageView) chartTitleLayout.findViewById(R.id.image_chart_icon);
        TextView chartTitleText = (TextView) chartTitleLayout.findViewById(R.id.text_chart_title);
        TextView chartAboutText = (TextView) chartTitleLayout.findViewById(R.id.text_chart_about);
        View spacerView = chartTitleLayout.findViewById(R.id.view_spacer);
        chartIconImage.setImageResource(iconId);
        chartTitleText.setText(title);
        chartTitleText.setTextColor(textColor);
        chartAboutText.setText(about);
        chartAboutText.setTextColor(textColor);
        spacerView.setBackgroundColor(textColor);

        chartTitleLayout.setBackgroundColor(backgroundColor);

        return chartTitleLayout;
    }

    /**
     * Puts the legend as a line marker below the chart on the right. It returns the same chart so
     * the call can sit inside addView.
     */
    private LineChart applyRenderer(LineChart destLineChart) {
        destLineChart.getLegend().setForm(Legend.LegendForm.LINE);
        destLineChart.getLegend().setPosition(Legend.LegendPosition.BELOW_CHART_RIGHT);

        return destLineChart;
    }

    /**
     * Rebuilds the command rows and the favorite toggle from the stored profile. It is called
     * again after every favorite change attempt, so the toggle always shows what is saved locally:
     * after a failed save it falls back to the old state.
     */
    private void displayCommands() {
        List<SimpleCommandListAdapter.SimpleCommandItem> commandItemes = new ArrayList<SimpleCommandListAdapter.SimpleCommandItem>();

        int length = ACTION_NAMES.length;
        for (int i = 0; i < length; ++i) {
            SimpleCommandListAdapter.SimpleCommandItem commandItem = new SimpleCommandListAdapter.SimpleCommandItem();
            commandItem.setCommandName(ACTION_NAMES[i]);
            commandItem.setNaviIconId(ACTION_NAVI_ICONS[i]);
            commandItemes.add(commandItem);
        }

        final SimpleCommandListAdapter adapter = new SimpleCommandListAdapter(this);
        adapter.setCommandItemes(commandItemes);
        commandsList.setAdapter(adapter);
        commandsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleCommand(position);
            }
        });

        // Read before the row is built, so the initial checked state matches the cached profile.
        boolean enabled = isTargetIndexEnabled();
        // Removes the previous toggle row so that repeated calls do not stack rows.
        switchContainerLayout.removeAllViews();

        View switchRow = LayoutInflater.from(this).inflate(R.layout.row_simple_on_off_command, null);
        ((TextView) switchRow.findViewById(R.id.command_name)).setText("关闭图例");
        ToggleButton switchBtn = (ToggleButton) switchRow.findViewById(R.id.btn_switch);
        if (enabled) {
            switchBtn.setChecked(true);
        }
        else {
            switchBtn.setChecked(false);
        }
        switchContainerLayout.addView(switchRow);

        // The listener is attached only after setChecked. If it were attached first, setting the
        // initial state would run switchEnabled and could start a server update each time the rows
        // are rebuilt.
        switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchEnabled(isChecked);
            }
        });
    }

    private void handleCommand(int position) {
        switch (position) {
            case 0:
                Bundle bundle = new Bundle();
                // Started for a result, so onActivityResult can redraw when this screen reports
                // that data changed.
                toolbox.startActivityForResult(this, HealthIndexECGDataListActivity.class, ACTION_HEALTH_INDEX_ECG_DATA_LIST, bundle);
                break;
            case 1:
                bundle = new Bundle();
                // Tells the reminder screen which index the reminder is for, using the ECG class's
                // simple name.
                bundle.putString("category", ECG.class.getSimpleName());
                toolbox.startActivity(this, TimerAttentionActivity.class, bundle);
                break;
        }
    }

    /**
     * 切换状态
     *
     * @param enabled
     */
    private void switchEnabled(boolean enabled) {
        // Works on a copy of the cached favorites, or on an empty array when the profile has none.
        // Turning the toggle on appends the ECG code only if no matching entry exists. Turning it
        // off rebuilds the array without the first match. The local profile is not touched here;
        // updateFavoriteIndexes saves it only after the server accepts the list.
        String userIdString = toolbox.getSharedPreference(this, "userId");
        final int userId;
        if (!toolbox.isEmptyString(userIdString)) {
            userId = Integer.parseInt(userIdString);
        }
        else {
            userId = 0;
        }

        JSONObject profile = UserSpec.getUserProfile(this, userId);
        JSONArray favoriteIndexes = profile.optJSONArray("favoriteIndexes");
        if (favoriteIndexes == null) {
            favoriteIndexes = new JSONArray();
        }

        String targetCode = ECG.class.getSimpleName();
        String fi;
        // Stays -1 when no entry matches, which the branches below treat as "not a favorite".
        int pos = -1;
        int length = favoriteIndexes.length();
        for (int i = 0; i < length; ++i) {
            fi = (String) favoriteIndexes.optString(i);
            // Matching ignores case and stops at the first hit. If the code appears more than
            // once, only that first entry is removed below. FavoriteIndexActivity stores ECG as "ED".
            if (targetCode.equalsIgnoreCase(fi) || "ED".equalsIgnoreCase(fi)) {
                pos = i;
                break;
            }
        }

        if (enabled) {
            if (pos < 0) {
                // 没有，则追加
                favoriteIndexes.put(targetCode);

                // 更新关注指标列表
                updateFavoriteIndexes(favoriteIndexes);
            }
            else {
                // 存在则忽略
                displayToast("该指标已关注", Toast.LENGTH_SHORT);
                displayCommands();
            }
        }
        else {
            if (pos >= 0) {
                // 有则删除
                JSONArray array = new JSONArray();
                for (int i = 0; i < length; ++i) {
                    if (i != pos) {
                        array.put(favoriteIndexes.opt(i));
                    }
                }
                favoriteIndexes = array;

                // 更新关注指标列表
                updateFavoriteIndexes(favoriteIndexes);
            }
            // 不存在则无需处理
        }
    }

    /**
     * Sends the full new favorites list to the server. Only when the reply has status true is the
     * list written into the cached profile and updated set. Every outcome, including network
     * errors, ends with displayCommands, so the toggle shows the saved state.
     */
    private void updateFavoriteIndexes(final JSONArray favoriteIndexes) {
        // 保存数据到云服务
        String userIdString = toolbox.getSharedPreference(this, "userId");
        final int userId;
        if (!toolbox.isEmptyString(userIdString)) {
            userId = Integer.parseInt(userIdString);
        }
        else {
            userId = 0;
        }

        // The profile is loaded when the request starts, and this copy is what gets saved on
        // success, with only its favorites replaced.
        final JSONObject profile = UserSpec.getUserProfile(this, userId);

        String appServiceUrl = toolbox.getAppServiceUrl(this);
        String token = toolbox.getSharedPreference(this, "token");

        final Activity activity = this;

        HttpRPC.requestFavoriteIndexesUpdate(volleyTool, appServiceUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                boolean status = false;
                String error = null;

                // An empty or unparsable reply leaves status false, so the generic save failure
                // toast is shown.
                if (!toolbox.isEmptyString(response)) {
                    try {
                        JSONObject json = toolbox.buildJSONObject(response);
                        status = json.optBoolean("status", false);
                        error = json.optString("message", "");
                    }
                    catch (JSONException e) {}
                }

                if (status) {
                    try {
                        profile.put("favoriteIndexes", favoriteIndexes);
                        // 替换本地
                        UserSpec.setUserProfile(activity, userId, profile);
                        updated = true;
                    }
                    catch (JSONException e) {}
                }
                else {
                    if (!toolbox.isEmptyString(error)) {
                        displayToast(error, Toast.LENGTH_SHORT);
                    }
                    else {
                        displayToast("保存数据失败", Toast.LENGTH_SHORT);
                    }
                }

                displayCommands();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                toolbox.error(activity, error.getMessage(), error);
                displayToast("保存数据出错", Toast.LENGTH_SHORT);

                displayCommands();
            }
        }, token, favoriteIndexes, REQUEST_TAG);
    }

    /**
     * 目标指标是否已关注
     *
     * @return
     */
    private boolean isTargetIndexEnabled() {
        // Same user id rule as elsewhere: empty means 0, and any other value must parse as an
        // integer.
        String userIdString = toolbox.getSharedPreference(this, "userId");
        final int userId;
        if (!toolbox.isEmptyString(userIdString)) {
            userId = Integer.parseInt(userIdString);
        }
        else {
            userId = 0;
        }

        JSONObject profile = UserSpec.getUserProfile(this, userId);
        JSONArray favoriteIndexes = profile.optJSONArray("favoriteIndexes");

        // A profile without a favorites array counts as empty, and the method returns false.
        int length = favoriteIndexes != null ? favoriteIndexes.length() : 0;
        if (length > 0) {
            String targetCode = ECG.class.getSimpleName();
            String fi;
            for (int i = 0; i < length; ++i) {
                fi = (String) favoriteIndexes.optString(i);
                // Uses the same matching as switchEnabled: case is ignored and the legacy "ED"
                // code counts, so the toggle and the add or remove logic agree.
                if (fi.equalsIgnoreCase(targetCode) || "ED".equalsIgnoreCase(fi)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 关闭自身
     */
    private void closeSelf() {
        // The result is always RESULT_OK. The caller reads the "updated" extra to decide whether
        // to reload its own data.
        Intent data = new Intent();
        data.putExtra("updated", updated);
        setResult(RESULT_OK, data);
        finish();
    }

}
