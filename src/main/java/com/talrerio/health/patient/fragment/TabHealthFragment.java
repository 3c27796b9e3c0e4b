/*
 * Shows a health score ring and a stack of per-index line charts for either the signed-in user or
 * a chosen family member, with tabs that pick the time range the charts cover. Each display method
 * first draws whatever UserSpec has cached, then, when asked to reload and the network is up,
 * sends a Volley request through HttpRPC; the response is written back to UserSpec and the same
 * method runs again with reloading off, so it redraws from the cache without sending another
 * request. Charts are kept in two maps keyed by their slot in the favourites list and are re-added
 * to the container in slot order each time one is built. Tapping one of the user's own charts
 * opens an entry screen, and a result with "updated" set refreshes the score and every chart. All
 * requests share one tag, so the queue is stopped on pause, started on resume and cancelled on
 * destroy.
 */
package com.talrerio.health.patient.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.common.util.ScreenUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.talrerio.health.patient.HealthIndexActivity;
import com.talrerio.health.patient.HealthIndexECGActivity;
import com.talrerio.health.patient.HealthReportActivity;
import com.talrerio.health.patient.LocalTopBarFragment;
import com.talrerio.health.patient.R;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.listener.OnSlidingMenuShowHideListener;
import com.talrerio.health.patient.local.LineChartBuilder;
import com.talrerio.health.patient.local.LineDataBuilder;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.obj.BMI;
import com.talrerio.health.patient.obj.BO;
import com.talrerio.health.patient.obj.BP;
import com.talrerio.health.patient.obj.BS;
import com.talrerio.health.patient.obj.ECG;
import com.talrerio.health.patient.obj.HR;
import com.talrerio.health.patient.obj.HealthIndex;
import com.talrerio.health.patient.obj.TimeUnit;
import com.talrerio.health.patient.rpc.HttpRPC;
import com.talrerio.health.patient.view.RoundProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示健康分值、缩略的健康指标历史值折线走势图
 */
public class TabHealthFragment extends LocalTopBarFragment {

    /**
     * The class name is the tag on every request sent from here, so the single cancelAll in
     * onDestroy drops all of them at once.
     */
    private static final String REQUEST_TAG = TabHealthFragment.class.getName();

    /**
     * Request code for the entry screen of every index except ECG; onActivityResult uses it to
     * tell which screen returned.
     */
    private static final int ACTION_HEALTH_INDEX = 1;
    /**
     * Request code for the ECG entry screen; its result is handled the same way as the other entry
     * screen's.
     */
    private static final int ACTION_HEALTH_INDEX_ECG = 2;

    /**
     * Created in onCreate, started in onResume and stopped in onPause, so requests only go out
     * while the fragment is in the foreground.
     */
    private VolleyTool volleyTool = null;
    /**
     * 指定的用户ID，如何指定则显示此用户的健康分值，默认显示自己
     */
    private int targetUserId = 0;
    /**
     * Shown as the top bar title and passed on to the report screen; it stays empty when the
     * arguments do not carry it.
     */
    private String targetUserName = "";
    /**
     * 是否是自己
     */
    private boolean targetSelf = false;
    /**
     * 当前的时间范围
     */
    private TimeUnit currentTimeCategory = TimeUnit.Day;

    /**
     * Both the text and the ring show the same integer score; the display methods always update
     * them together.
     */
    private TextView healthScoreValue = null;
    private RoundProgressBar score = null;
    private ImageButton healthStatusBtn = null;

    /**
     * The four range tabs; switchTimeCategory resets all of them before it highlights the selected
     * one.
     */
    private TextView tabDay = null;
    private TextView tabWeek = null;
    private TextView tabMonth = null;
    private TextView tabYear = null;

    /**
     * Exactly one of these two layouts is visible: the empty-state layout when no chart slots
     * exist, the scroll view holding chartsContainer otherwise.
     */
    private RelativeLayout withoutRecordsLayout = null;
    private ScrollView withRecordsLayout = null;
    private LinearLayout chartsContainer = null;

    /**
     * Keyed by the chart's slot in the favourites list rather than by arrival order, so charts
     * whose data arrive out of order still appear in list order.
     */
    private Map<Integer, View> chartTitles = new HashMap<Integer, View>();
    /**
     * Filled in step with chartTitles under the same keys; both maps are cleared whenever the
     * whole chart list is rebuilt.
     */
    private Map<Integer, LineChart> charts = new HashMap<Integer, LineChart>();

    /**
     * Last score shown, handed to the report screen together with win.
     */
    private int healthScore = 0;
    /**
     * Percentage of other users this user scores above, rounded to a whole number; only the
     * self-score path sets it.
     */
    private int win = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The queue needs the host activity, so it is built here before any view exists.
        volleyTool = new VolleyTool(getActivity());
        Bundle args = getArguments();
        // Without arguments every field keeps its default: user id 0, empty name and targetSelf
        // false, so the screen takes the family-member path.
        if (args != null) {
            this.targetUserId = args.getInt("targetUserId", 0);
            this.targetUserName = args.getString("targetUserName", "");
            this.targetSelf = args.getBoolean("targetSelf", false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling by tag keeps late responses from touching views and caches after the fragment
        // is gone.
        volleyTool.cancelAll(REQUEST_TAG);
        volleyTool.stop();
        // The view may never have been created, in which case chartsContainer is still null.
        if (chartsContainer != null) {
            chartsContainer.removeAllViews();
        }
        chartTitles.clear();
        // Any exception while releasing chart bitmaps is swallowed so cleanup can go on to clear
        // the map.
        try {
            for (Integer key : charts.keySet()) {
                LineChart chart = charts.get(key);
                chart.getChartBitmap().recycle();
            }
        } catch (Exception e) {
        }
        charts.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the queue holds back pending responses until onResume starts it again.
        volleyTool.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        volleyTool.start();
        // currentTimeCategory is passed back to itself, so the category-changed check in
        // switchTimeCategory fails and only the tab styling is refreshed; the charts themselves
        // are drawn by init().
        switchTimeCategory(currentTimeCategory, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the parent, as Fragment.onCreateView expects; the widgets
        // are looked up later in init().
        return inflater.inflate(R.layout.fragment_tab_health, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs before init() so the top bar is set up before the first data request goes out.
        initTopBar();
        init();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes get the same handling: redraw the score for whoever is shown, then
        // rebuild and re-request every chart, but only when the entry screen returned RESULT_OK
        // with "updated" true.
        switch (requestCode) {
            case ACTION_HEALTH_INDEX:
                if (Activity.RESULT_OK == resultCode) {
                    boolean updated = data.getBooleanExtra("updated", false);
                    if (updated) {
                        if (targetSelf) {
                            displaySelfHealthScore(true);
                        } else {
                            displayFamilyMemberScore(true);
                        }
                        displayHealthCharts(true);
                    }
                }
                break;
            case ACTION_HEALTH_INDEX_ECG:
                if (Activity.RESULT_OK == resultCode) {
                    boolean updated = data.getBooleanExtra("updated", false);
                    if (updated) {
                        if (targetSelf) {
                            displaySelfHealthScore(true);
                        } else {
                            displayFamilyMemberScore(true);
                        }
                        displayHealthCharts(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 初始化顶部导航栏
     */
    private void initTopBar() {
        // The whole bar is configured only when the host provides one; otherwise none of its
        // buttons are touched.
        if (isTopBarAwared()) {
            // Only a family member's screen gets a back arrow, and it closes the host activity.
            if (!targetSelf) {
                ImageButton leftBtn = getLeftBtn();
                leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
                leftBtn.setVisibility(View.VISIBLE);
                leftBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
            }

            TextView title = getTitleText();
            title.setText(targetUserName);
            title.setVisibility(View.VISIBLE);

            // The "家人" button is added only on the user's own screen, so a family member's screen
            // cannot open the sliding menu.
            if (targetSelf) {
                final TextView rightBtnText = getRightBtnText();
                rightBtnText.setText("家人");
                rightBtnText.setTextColor(getResources().getColor(R.color.light_green));
                rightBtnText.setVisibility(View.VISIBLE);
                rightBtnText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent e) {
                        boolean handled;
                        // DOWN must be consumed, or Android stops sending the rest of the gesture
                        // and the UP that opens the menu never arrives; the text goes black while
                        // pressed and back to green on release.
                        switch (e.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                handled = true;
                                rightBtnText.setTextColor(getResources().getColor(R.color.black));
                                break;
                            case MotionEvent.ACTION_UP:
                                handled = true;
                                rightBtnText.setTextColor(getResources().getColor(R.color.light_green));
                                // 显示隐藏侧滑菜单
                                showHideSlidingMenu();
                                break;
                            default:
                                handled = false;
                                break;
                        }
                        return handled;
                    }
                });
            }
        }
    }

    /**
     * 初始化各控件，绑定各控件监听器
     */
    private void init() {
        // 获取各控件引用
        healthScoreValue = (TextView) getView().findViewById(R.id.health_score_value);
        // getView() is non-null here because init() is only called from onViewCreated.
        score = (RoundProgressBar) getView().findViewById(R.id.score);
        healthStatusBtn = (ImageButton) getView().findViewById(R.id.btn_health_status);

        tabDay = (TextView) getView().findViewById(R.id.tab_day);
        tabWeek = (TextView) getView().findViewById(R.id.tab_week);
        tabMonth = (TextView) getView().findViewById(R.id.tab_month);
        tabYear = (TextView) getView().findViewById(R.id.tab_year);

        withoutRecordsLayout = (RelativeLayout) getView().findViewById(R.id.layout_without_records);
        withRecordsLayout = (ScrollView) getView().findViewById(R.id.scroll_with_records_layout);
        chartsContainer = (LinearLayout) getView().findViewById(R.id.charts_container);

        // 绑定各控件监听器
        healthStatusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayHealthStatusInNewWindow();
            }
        });

        tabDay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchTimeCategory(TimeUnit.Day, true);
            }
        });
        tabWeek.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchTimeCategory(TimeUnit.Week, true);
            }
        });
        tabMonth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchTimeCategory(TimeUnit.Month, true);
            }
        });
        tabYear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchTimeCategory(TimeUnit.Year, true);
            }
        });

        // These toasts only inform; loading goes on even with no network, so cached data is still
        // shown.
        if (!toolbox.isConnected(getActivity())) {
            displayToast("网络未连接", Toast.LENGTH_SHORT);
        }
        if (toolbox.isTestDataMode(getActivity())) {
            displayToast("使用测试数据中", Toast.LENGTH_SHORT);
        }

        // The score source depends on whose screen this is; the charts then load with a forced
        // request either way.
        if (targetSelf)
            displaySelfHealthScore(true);
        else
            displayFamilyMemberScore(true);
        displayHealthCharts(true);
    }

    /**
     * 以新窗口显示该用户的健康状态
     */
    private void displayHealthStatusInNewWindow() {
        // The report screen gets the last displayed score and win, not freshly loaded values.
        Bundle bundle = new Bundle();
        bundle.putBoolean("targetSelf", targetSelf);
        bundle.putString("targetUserName", targetUserName);
        bundle.putInt("targetUserId", targetUserId);
        bundle.putInt("healthScore", healthScore);
        bundle.putInt("win", win);
        toolbox.startActivity(getActivity(), HealthReportActivity.class, bundle);
    }

    /**
     * 显示自己的健康分值
     */
    private void displaySelfHealthScore(boolean forceReload) {
        final Context context = getActivity();

        // The signed-in user's id is stored as a string; when it is missing or empty, 0 is used as
        // the cache key.
        String userIdString = toolbox.getSharedPreference(getActivity(), "userId");
        final int userId;
        if (!toolbox.isEmptyString(userIdString)) {
            userId = Integer.parseInt(userIdString);
        } else {
            userId = 0;
        }

        // Stays 0 unless the cached result has status 1, so a missing or failed cache entry shows
        // a score of 0.
        int hScore = 0;
        double win = 0;

        JSONObject scores = UserSpec.getUserOneClickCheckScores(context, userId);
        if (scores != null) {
            int status = scores.optInt("status");
            if (1 == status) {
                hScore = scores.optInt("hScore", 0);
                // win is a local double here that hides the field; the field gets the rounded copy
                // below.
                win = scores.optDouble("upUser", 0D);
            }
        }
        healthScoreValue.setText(String.valueOf(hScore));
        score.setProgress(hScore);

        this.healthScore = hScore;
        // Adding 0.5 before the int cast rounds to the nearest whole number: 72.6 becomes 73.1 and
        // then 73, while 72.4 becomes 72.9 and then 72.
        this.win = ((int) (0.5 + win));

        // With forceReload false only the cache is shown; that is how the response handler redraws
        // without sending another request.
        if (forceReload) {
            String url = toolbox.getAppServiceUrl(context);
            String token = toolbox.getSharedPreference(context, "token");
            if (toolbox.isConnected(context)) {
                Response.Listener<String> response = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String content) {
                        if (!toolbox.isEmptyString(content)) {
                            try {
                                // The whole parsed response is cached without looking at its
                                // status; the redisplay below only reads scores out of it when
                                // status equals 1.
                                JSONObject result = toolbox.buildJSONObject(content);
                                UserSpec.setUserOneClickCheckScores(context, userId, result);
                                // Calling itself with false redraws from the new cache and stops
                                // any chain of requests.
                                displaySelfHealthScore(false);
                            } catch (JSONException jsone) {
                            }
                        }
                    }
                };
                Response.ErrorListener error = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Debug mode logs through the overload that takes the whole error object;
                        // otherwise only its message is logged.
                        if (toolbox.isDebugMode(context)) {
                            toolbox.debug(context, "", volleyError);
                        } else {
                            toolbox.debug(context, volleyError.getMessage());
                        }
                    }
                };

                HttpRPC.requestCheckExaminationScore(volleyTool, url, response, error, token, REQUEST_TAG);
            }
        }
    }

    /**
     * 显示家人的健康分值
     */
    private void displayFamilyMemberScore(boolean forceReload) {

        final Context context = getActivity();

        // The cache is keyed by the signed-in user's id, and the family member is then found
        // inside that user's list by targetUserId.
        String userIdString = toolbox.getSharedPreference(getActivity(), "userId");
        final int userId;
        if (!toolbox.isEmptyString(userIdString)) {
            userId = Integer.parseInt(userIdString);
        } else {
            userId = 0;
        }

        JSONArray familyMembersHealthData = UserSpec.getUserFamilyMembersHealthData(context, userId);

        // The first entry whose userId equals targetUserId supplies the score; when none matches,
        // the text and the ring keep whatever they showed before.
        if (familyMembersHealthData != null) {
            int length = familyMembersHealthData.length();
            for (int i = 0; i < length; i++) {
                JSONObject object = familyMembersHealthData.optJSONObject(i);
                int fmid = object.optInt("userId", 0);
                int score = object.optInt("hScore", 0);
                if (targetUserId == fmid) {
                    healthScoreValue.setText(String.valueOf(score));
                    this.score.setProgress(score);
                    this.healthScore = score;
                    break;
                }
            }
        }

        if (forceReload) {
            String url = toolbox.getAppServiceUrl(context);
            String token = toolbox.getSharedPreference(context, "token");
            if (toolbox.isConnected(context)) {
                Response.Listener<String> response = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String content) {
                        if (!toolbox.isEmptyString(content)) {
                            try {
                                JSONObject result = toolbox.buildJSONObject(content);
                                int status = result.optInt("status", 0);
                                // Only status 1 updates the cache and redraws; any other status is
                                // ignored without a message.
                                if (1 == status) {
                                    // 请求结果集正常
                                    JSONArray data = result.optJSONArray("data");
                                    // A status-1 response with no "data" array leaves the old
                                    // cache in place, though the score is still redrawn from it.
                                    if (data != null) {
                                        UserSpec.setUserFamilyMembersHealthData(context, userId, data);
                                    }
                                    // 重新显示分值
                                    displayFamilyMemberScore(false);

                                }
                            } catch (JSONException jsone) {
                            }
                        }
                    }
                };
                Response.ErrorListener error = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        toolbox.error(context, volleyError.getMessage(), volleyError);
                    }
                };
                // The query is always sent with version 0.
                final long version = 0L;

                HttpRPC.requestFocusedUserHealthStatusQuery(volleyTool, url, response, error, token, version, REQUEST_TAG);
            }
        }
    }

    /**
     * 转换时间范围
     */
    private void switchTimeCategory(TimeUnit timeCategory, boolean forceReload) {
        // Despite the names, the light-green colour is for tabs that are not selected and white is
        // for the selected one.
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

        // Any TimeUnit other than these four leaves every tab unselected.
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

        // Charts are rebuilt only when the range really changes, so tapping the tab that is
        // already selected neither redraws nor requests anything.
        if (currentTimeCategory != timeCategory) {
            currentTimeCategory = timeCategory;
            displayHealthCharts(forceReload);
        }
    }

    /**
     * 显示所有的健康指标历史记录折线图
     *
     * @param forceRequestTimeRangeData 是否强制重新获取指定时间范围内的健康指标记录
     */
    private void displayHealthCharts(boolean forceRequestTimeRangeData) {

        // Favourite indexes come from the signed-in user's profile, even when a family member is
        // being shown.
        String userIdString = toolbox.getSharedPreference(getActivity(), "userId");
        final int userId;
        if (!toolbox.isEmptyString(userIdString)) {
            userId = Integer.parseInt(userIdString);
        } else {
            userId = 0;
        }

        JSONObject userProfile = UserSpec.getUserProfile(getActivity(), userId);
        JSONArray indexes = userProfile.optJSONArray("favoriteIndexes");

        int length = 0;
        if (indexes != null)
            length = indexes.length();

        Class[] favoriteIndexes = null;
        // A family member always gets all six charts in this fixed order, whatever the profile's
        // favourites are.
        if (!targetSelf) {
            favoriteIndexes = new Class[]{ECG.class, HR.class, BP.class, BS.class, BO.class, BMI.class};
            length = favoriteIndexes.length;
        } else {
            // With no saved favourites the user gets no charts, so the empty-state layout shows,
            // unless test-data mode supplies the same six charts.
            if (length == 0) {
                if (toolbox.isTestDataMode(getActivity())) {
                    favoriteIndexes = new Class[]{ECG.class, HR.class, BP.class, BS.class, BO.class, BMI.class};
                    length = favoriteIndexes.length;
                }
            } else {
                // Each slot keeps its position in the profile list; a code that matches none of
                // the branches leaves its slot null. For ["HR","XX","BP"] slots 0 and 2 get charts
                // and slot 1 stays empty.
                favoriteIndexes = new Class[length];
                for (int i = 0; i < length; i++) {
                    String index = indexes.optString(i);
                    // Matching ignores case and accepts two codes each for ECG and blood oxygen.
                    if ("ECG".equalsIgnoreCase(index) || "ED".equalsIgnoreCase(index)) {
                        favoriteIndexes[i] = ECG.class;
                    } else if ("HR".equalsIgnoreCase(index)) {
                        favoriteIndexes[i] = HR.class;
                    } else if ("BP".equalsIgnoreCase(index)) {
                        favoriteIndexes[i] = BP.class;
                    } else if ("BO".equalsIgnoreCase(index) || "OX".equalsIgnoreCase(index)) {
                        favoriteIndexes[i] = BO.class;
                    } else if ("BS".equalsIgnoreCase(index)) {
                        favoriteIndexes[i] = BS.class;
                    } else if ("BMI".equalsIgnoreCase(index)) {
                        favoriteIndexes[i] = BMI.class;
                    }
                }
            }
        }

        // Clearing the container and both maps before building gives a full rebuild, so charts
        // from the previous range or favourites do not linger.
        chartsContainer.removeAllViews();
        chartTitles.clear();
        charts.clear();
        if (length > 0) {
            withRecordsLayout.setVisibility(View.VISIBLE);
            withoutRecordsLayout.setVisibility(View.GONE);
            for (int i = 0; i < length; i++) {
                // Null slots from unrecognised codes are skipped, but the following charts keep
                // their original slot numbers as map keys.
                if (favoriteIndexes[i] != null) {
                    displayHealthIndexChart(i, favoriteIndexes[i], forceRequestTimeRangeData);
                }
            }
        } else {
            withRecordsLayout.setVisibility(View.GONE);
            withoutRecordsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示某个健康指标的折线图
     *
     * @param healthIndex               健康指标类型
     * @param forceRequestTimeRangeData 是否强制重新获取指定时间范围内的健康指标记录
     */
    private void displayHealthIndexChart(final int position, final Class<? extends HealthIndex> healthIndex, final boolean forceRequestTimeRangeData) {
        final Activity context = getActivity();

        String userIdString = toolbox.getSharedPreference(context, "userId");
        final int userId;
        if (!toolbox.isEmptyString(userIdString)) {
            userId = Integer.parseInt(userIdString);
        } else {
            userId = 0;
        }

        JSONObject timeRangeData = null;

        // Test-data mode builds local sample data and never sends a request, whatever
        // forceRequestTimeRangeData says.
        boolean testMode = toolbox.isTestDataMode(context);
        if (testMode) {
            try {
                timeRangeData = LineDataBuilder.buildTestData(healthIndex, currentTimeCategory, false);
            } catch (JSONException jsone) {
            }
        } else {
            // 尝试获取本地保存的该健康指标在指定Tab时间范围内的数据
            timeRangeData = UserSpec.getHealthIndexTimeRangeData(context, targetSelf ? userId : targetUserId, healthIndex, currentTimeCategory);
        }
        // When nothing is cached, the builder is called with true so a title and chart can still
        // be drawn; if it throws, data stays null and both builders handle that.
        if (timeRangeData == null) {
            try {
                timeRangeData = LineDataBuilder.buildTestData(healthIndex, currentTimeCategory, true);
            } catch (JSONException jsone) {
            }
        }

        // 不论有无数据都得显示：数据标题、折线图
        View chartTitle = buildChartTitle(timeRangeData, healthIndex, currentTimeCategory);
        LineChart chart = buildLineChart(timeRangeData, healthIndex, currentTimeCategory);

        // Putting into the maps at the same position replaces the chart built earlier for that
        // slot, so a redraw after a response swaps in the new chart instead of adding a second
        // one.
        chartTitles.put(position, chartTitle);
        charts.put(position, chart);

        // Map key order is not guaranteed, so the slot numbers are copied out and sorted ascending
        // to lay the charts out in favourites order.
        List<Integer> list = new ArrayList<Integer>();
        Set<Integer> keys = chartTitles.keySet();
        for (Integer key : keys) {
            list.add(key);
        }
        Collections.sort(list, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return lhs.compareTo(rhs);
            }
        });

        // The container is emptied and refilled from the maps each time, so every slot appears
        // once, as a spacer, then its title, then its chart.
        chartsContainer.removeAllViews();
        for (int i = 0; i < list.size(); i++) {
            chartsContainer.addView(LayoutInflater.from(getActivity()).inflate(R.layout.included_transparent_spacer, null));
            chartsContainer.addView(chartTitles.get(list.get(i)));
            chartsContainer.addView(charts.get(list.get(i)));
        }

        // Each chart sends its own request, so a screen of six charts fires six queries whenever a
        // reload is forced.
        if (forceRequestTimeRangeData && !testMode) {
            // The range is captured when the request is sent, so the response is stored under the
            // range it was asked for even if the user has since switched tabs.
            final TimeUnit requestedTimeCategory = currentTimeCategory;
            String url = toolbox.getAppServiceUrl(context);
            String token = toolbox.getSharedPreference(context, "token");
            Response.Listener<String> response = new Response.Listener<String>() {
                @Override
                public void onResponse(String content) {
                    if (!toolbox.isEmptyString(content)) {
                        JSONObject result = null;
                        boolean status = false;
                        String message = null;
                        // A body that cannot be parsed leaves status false and message null, which
                        // ends in the generic "查询失败" toast.
                        try {
                            result = toolbox.buildJSONObject(content);
                            status = result.optBoolean("status", false);
                            message = result.optString("message", "");
                        } catch (Exception e) {
                        }
                        if (status) {
                            // The result is always cached; the chart is redrawn only if its range
                            // is still the one on screen, so a late response for another tab is
                            // kept for later without replacing the visible chart.
                            UserSpec.setHealthIndexTimeRangeData(context, targetSelf ? userId : targetUserId, healthIndex, requestedTimeCategory, result);
                            // 重新显示指定范围内的折线图数据
                            if (requestedTimeCategory == currentTimeCategory) {
                                // Redrawing with false reads the new cache and sends no further
                                // request.
                                displayHealthIndexChart(position, healthIndex, false);
                            }
                        } else {
                            if (!toolbox.isEmptyString(message)) {
                                displayToast(message, Toast.LENGTH_SHORT);
                            } else {
                                displayToast("查询失败", Toast.LENGTH_SHORT);
                            }
                        }
                    }
                }
            };
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    toolbox.error(context, "", volleyError);
                }
            };

            HttpRPC.requestHealthIndexStatQuery(volleyTool, url, response, error, token, healthIndex, currentTimeCategory, targetSelf, targetUserId, REQUEST_TAG);
        }
    }

    /**
     * 构建健康指标折线图的标题
     *
     * @param data          健康指标时间范围数据的JSONObject结构
     */
    private View buildChartTitle(JSONObject data, Class<? extends HealthIndex> healthIndex, TimeUnit timeCategory) {
        View output;

        JSONArray items = null;
        // The newest reading is taken to be the last element of the "data" array; an absent or
        // empty array leaves last null and the about text empty.
        if (data != null)
            items = data.optJSONArray("data");

        JSONObject last = null;
        if (items != null && items.length() > 0)
            last = items.optJSONObject(items.length() - 1);

        // Each index has its own label, colours and about text; ECG's about text is always empty,
        // so its title shows only the label and icon.
        if (ECG.class == healthIndex) {
            String title = "心电结果";
            int titleColor = 0xFF68DA65;
            int backgroundColor = 0xFFF7FDF7;
            String about = "";
            output = inflateChartTitle(R.drawable.ic_hi_ecg, title, about, titleColor, backgroundColor);
        } else if (HR.class == healthIndex) {
            String title = "心率";
            int titleColor = 0xFFED462F;
            int backgroundColor = 0xFFFEF6F4;
            String about = "";
            if (last != null) {
                // A missing value reads as 0, giving "0次/分钟".
                int value = last.optInt("value", 0);
                about = value + "次/分钟";
            }
            output = inflateChartTitle(R.drawable.ic_hi_hr, title, about, titleColor, backgroundColor);
        } else if (BP.class == healthIndex) {
            String title = "血压";
            int titleColor = 0xFFF6AD62;
            int backgroundColor = 0xFFFEFAF5;
            String about = "";
            JSONObject value = null;
            if (last != null)
                value = last.optJSONObject("value");
            // Blood pressure stores an object as its value: {"high":120,"low":80} gives
            // "120/80mmHg".
            if (value != null) {
                int high = value.optInt("high", 0);
                int low = value.optInt("low", 0);
                about = high + "/" + low + "mmHg";
            }
            output = inflateChartTitle(R.drawable.ic_hi_bp, title, about, titleColor, backgroundColor);
        } else if (BO.class == healthIndex) {
            String title = "血氧";
            int titleColor = 0xFF7596E3;
            int backgroundColor = 0xFFF8FAFE;
            String about = "";
            if (last != null) {
                // Read as a double, so a whole number such as 98 prints as "98.0%".
                double value = last.optDouble("value", 0.0);
                about = value + "%";
            }
            output = inflateChartTitle(R.drawable.ic_hi_bo, title, about, titleColor, backgroundColor);
        } else if (BS.class == healthIndex) {
            String title = "血糖";
            int titleColor = 0xFFFBCC33;
            int backgroundColor = 0xFFFFFFF5;
            String about = "";
            if (last != null) {
                double value = last.optDouble("value", 0.0);
                String bsType = last.optString("type", "");
                // The type code adds a meal label: value 5.6 with type "XT2" gives
                // "5.6mmol/L（早餐后）", and an unknown or empty code adds nothing.
                about = value + "mmol/L";

                if ("XT1".equalsIgnoreCase(bsType)) {
                    about += "（早餐前）";
                } else if ("XT2".equalsIgnoreCase(bsType)) {
                    about += "（早餐后）";
                } else if ("XT3".equalsIgnoreCase(bsType)) {
                    about += "（午餐前）";
                } else if ("XT4".equalsIgnoreCase(bsType)) {
                    about += "（午餐后）";
                } else if ("XT5".equalsIgnoreCase(bsType)) {
                    about += "（晚餐前）";
                } else if ("XT6".equalsIgnoreCase(bsType)) {
                    about += "（晚餐后）";
                }
            }
            output = inflateChartTitle(R.drawable.ic_hi_bs, title, about, titleColor, backgroundColor);
        } else if (BMI.class == healthIndex) {
            String title = "BMI";
            int titleColor = 0xFF8C8C91;
            int backgroundColor = 0xFFF9F9F9;
            String about = "";
            JSONObject value = null;
            if (last != null)
                value = last.optJSONObject("value");
            if (value != null) {
                // BMI is read from the "bmi" field inside the value object and shown as a bare
                // number with no unit.
                double bmi = value.optDouble("bmi", 0.0);
                about = String.valueOf(bmi);
            }
            output = inflateChartTitle(R.drawable.ic_hi_bmi, title, about, titleColor, backgroundColor);
        } else {
            // Any class other than the six handled here fails fast, so a new index type needs a
            // branch here and in buildLineChart.
            throw new IllegalArgumentException("不支持的健康指标类型：" + healthIndex);
        }
        return output;
    }

    /**
     * 获取折线图标题
     *
     * @param iconResId       小图标资源ID
     * @param title           标题文本
     * @param about           左右对齐文本
     * @param titleTextColor  标题文本颜色
     * @param background      标题区域背景
     */
    private View inflateChartTitle(int iconResId, String title, String about, int titleTextColor, int background) {
        // Inflated with no parent so that displayHealthIndexChart can add it to the container
        // itself.
        LinearLayout chartTitleLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.inflate_chart_title, null);

        ImageView chartIconImage = (ImageView) chartTitleLayout.findViewById(R.id.image_chart_icon);
        TextView chartTitleText = (TextView) chartTitleLayout.findViewById(R.id.text_chart_title);
        TextView chartAboutText = (TextView) chartTitleLayout.findViewById(R.id.text_chart_about);
        View spacerView = chartTitleLayout.findViewById(R.id.view_spacer);

        chartIconImage.setImageResource(iconResId);
        chartTitleText.setText(title);
        chartTitleText.setTextColor(titleTextColor);
        chartAboutText.setText(about);
        // The title colour is reused for the about text and for the spacer line, tying each title
        // strip to its index.
        chartAboutText.setTextColor(titleTextColor);
        spacerView.setBackgroundColor(titleTextColor);
        chartTitleLayout.setBackgroundColor(background);

        return chartTitleLayout;
    }

    /**
     * 构建健康指标折线图
     *
     * @param data          健康指标时间范围数据
     * @param healthIndex   健康指标类型
     * @param timeCategory  时间范围类型
     */
    private LineChart buildLineChart(JSONObject data, Class<? extends HealthIndex> healthIndex, TimeUnit timeCategory) {
        LineChart output;

        // Every chart is 200 density-independent pixels tall, converted to pixels for this screen;
        // at a density of 2.0 that is 400 pixels.
        int height = (int) ScreenUtils.dpToPx(getActivity(), 200f);
        if (ECG.class == healthIndex) {
            output = buildECGLineChart(data, timeCategory, height);
            // Every branch applies the same legend style after building its chart.
            output = applyRenderer(output);
        } else if (HR.class == healthIndex) {
            output = buildHRLineChart(data, timeCategory, height);
            output = applyRenderer(output);
        } else if (BP.class == healthIndex) {
            output = buildBPLineChart(data, timeCategory, height);
            output = applyRenderer(output);
        } else if (BO.class == healthIndex) {
            output = buildBOLineChart(data, timeCategory, height);
            output = applyRenderer(output);
        } else if (BS.class == healthIndex) {
            output = buildBSLineChart(data, timeCategory, height);
            output = applyRenderer(output);
        } else if (BMI.class == healthIndex) {
            output = buildBMILineChart(data, timeCategory, height);
            output = applyRenderer(output);
        } else {
            throw new IllegalArgumentException("不支持的健康指标类型：" + healthIndex);
        }

        return output;
    }

    /**
     * 构建心电折线图
     *
     * @param data         健康指标时间范围数据
     * @param timeCategory 时间范围类型
     * @param height       高度
     */
    private LineChart buildECGLineChart(JSONObject data, TimeUnit timeCategory, int height) {
        LineChart output = null;
        try {
            output = LineChartBuilder.buildECGLineChart(getActivity(), data, timeCategory, height);
        } catch (Exception e) {
            toolbox.error(getActivity(), e.getMessage(), e);
            // An empty chart keeps the slot, so the listener below and the container have a view.
            output = new LineChart(getActivity());
        }

        // Only the user's own charts open an entry screen when tapped.
        if (targetSelf) {
            output.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayHealthIndex(ECG.class);
                }
            });
        } else {
            // 为家人，不得查看其历史心电数据，仅限于查看自己的
            output.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        return output;
    }

    /**
     * 构建心率折线图
     *
     * @param data         健康指标时间范围数据
     * @param timeCategory 时间范围类型
     * @param height       高度
     */
    private LineChart buildHRLineChart(JSONObject data, TimeUnit timeCategory, int height) {
        LineChart output = null;
        try {
            // Like every chart builder here, a failure in LineChartBuilder is logged and an empty
            // LineChart stands in, so the click listener and the container always get a view.
            output = LineChartBuilder.buildHRLineChart(getActivity(), data, timeCategory, height);
        } catch (Exception e) {
            toolbox.error(getActivity(), e.getMessage(), e);
            output = new LineChart(getActivity());
        }

        if (targetSelf) {
            output.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayHealthIndex(HR.class);
                }
            });
        } else {
            // Family members get a listener that does nothing, so tapping their chart opens no
            // screen.
            output.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        return output;
    }

    /**
     * 构建血压折线图
     *
     * @param data         健康指标时间范围数据
     * @param timeCategory 时间范围类型
     * @param height       高度
     */
    private LineChart buildBPLineChart(JSONObject data, TimeUnit timeCategory, int height) {
        LineChart output = null;
        try {
            output = LineChartBuilder.buildBPLineChart(getActivity(), data, timeCategory, height);
        } catch (Exception e) {
            toolbox.error(getActivity(), e.getMessage(), e);
            output = new LineChart(getActivity());
        }
        if (targetSelf) {
            output.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayHealthIndex(BP.class);
                }
            });
        } else {
            output.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        return output;
    }

    /**
     * 构建血氧折线图
     *
     * @param data         健康指标时间范围数据
     * @param timeCategory 时间范围类型
     * @param height       高度
     */
    private LineChart buildBOLineChart(JSONObject data, TimeUnit timeCategory, int height) {
        LineChart output = null;
        try {
            output = LineChartBuilder.buildBOLineChart(getActivity(), data, timeCategory, height);
        } catch (Exception e) {
            toolbox.error(getActivity(), e.getMessage(), e);
            output = new LineChart(getActivity());
        }
        if (targetSelf) {
            output.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayHealthIndex(BO.class);
                }
            });
        } else {
            output.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        return output;
    }

    /**
     * 构建血糖折线图
     *
     * @param data         健康指标时间范围数据
     * @param timeCategory 时间范围类型
     * @param height       高度
     */
    private LineChart buildBSLineChart(JSONObject data, TimeUnit timeCategory, int height) {
        LineChart output = null;
        try {
            // The blood-sugar chart is always built with the fixed code "XT1", the code the title
            // shows as before breakfast, whichever reading type is newest.
            output = LineChartBuilder.buildBSLineChart(getActivity(), data, timeCategory, height, "XT1");
        } catch (Exception e) {
            toolbox.error(getActivity(), e.getMessage(), e);
            output = new LineChart(getActivity());
        }
        if (targetSelf) {
            output.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayHealthIndex(BS.class);
                }
            });
        } else {
            output.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        return output;
    }

    /**
     * 构建BMI折线图
     *
     * @param data         健康指标时间范围数据
     * @param timeCategory 时间范围类型
     * @param height       高度
     */
    private LineChart buildBMILineChart(JSONObject data, TimeUnit timeCategory, int height) {
        LineChart output = null;
        try {
            output = LineChartBuilder.buildBMILineChart(getActivity(), data, timeCategory, height);
        } catch (Exception e) {
            toolbox.error(getActivity(), e.getMessage(), e);
            output = new LineChart(getActivity());
        }
        if (targetSelf) {
            output.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayHealthIndex(BMI.class);
                }
            });
        } else {
            output.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        return output;
    }

    /**
     * 应用绘制器
     */
    private LineChart applyRenderer(LineChart destLineChart) {
        // Sets the legend's form and places it below the chart, at the right.
        destLineChart.getLegend().setForm(Legend.LegendForm.LINE);
        destLineChart.getLegend().setPosition(Legend.LegendPosition.BELOW_CHART_RIGHT);
        return destLineChart;
    }

    /**
     * 显示某条折线图的"健康指标"窗口（输入值的窗口）
     */
    private void displayHealthIndex(Class<? extends HealthIndex> healthIndex) {
        // ECG opens its own screen with an empty bundle; every other index opens the shared entry
        // screen, which is told the index by its class name. The request codes send both results
        // back to onActivityResult.
        if (ECG.class == healthIndex) {
            Bundle bundle = new Bundle();
            toolbox.startActivityForResult(this, HealthIndexECGActivity.class, ACTION_HEALTH_INDEX_ECG, bundle, R.anim.in_from_right, R.anim.out_to_left);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("targetHealthIndex", healthIndex.getName());
            toolbox.startActivityForResult(this, HealthIndexActivity.class, ACTION_HEALTH_INDEX, bundle, R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    /**
     * 显示或隐藏侧滑菜单
     */
    private void showHideSlidingMenu() {
        Activity activity = getActivity();
        try {
            // A host that does not implement the listener throws ClassCastException here; it is
            // caught and only logged, so the tap does nothing.
            OnSlidingMenuShowHideListener l = (OnSlidingMenuShowHideListener) activity;
            l.showHideSlidingMenu();
        } catch (Exception e) {
            toolbox.debug(getActivity(), "所在的Activity必须实现OnSlidingMenuShowHideListener接口", e);
        }
    }
}
