/*
 * Lets the user pick a favourite health indicator from six rows and saves the choice.
 * displayIndexes builds the rows from three parallel arrays and makes the list single-choice
 * through per-item selection flags. Touch-up on the top-bar confirm text calls
 * favoriteIndexesConfirmed. It turns the flagged row's icon into a short code and sends it through
 * HttpRPC.requestFavoriteIndexesUpdate. On success the code array is written into the locally
 * stored user profile and MainActivity is opened in place of this screen.
 */
package com.talrerio.health.patient;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.adapter.SimpleCommandListAdapter;
import com.talrerio.health.patient.adapter.SimpleCommandListAdapter.LayoutMode;
import com.talrerio.health.patient.adapter.SimpleCommandListAdapter.SimpleCommandItem;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteIndexActivity extends LocalTopBarActivity {

    /**
     * The three arrays are indexed together by row: name, selection icon, command icon.
     * displayIndexes loops over INDEX_NAMES.length, so all three must keep the same length and
     * order.
     */
    public static final int[] INDEX_NAMES = { R.string.ecg, R.string.hr, R.string.bp, R.string.bo, R.string.bs,
            R.string.bmi };

    public static final int[] INDEX_NAVI_ICONS = { R.drawable.ic_confirm_min, R.drawable.ic_confirm_min,
            R.drawable.ic_confirm_min, R.drawable.ic_confirm_min, R.drawable.ic_confirm_min,
            R.drawable.ic_confirm_min };

    /**
     * Command icons also act as the keys that favoriteIndexesConfirmed maps to server codes, so
     * changing one here changes which code is sent.
     */
    public static final int[] INDEX_COMMAND_ICONS = { R.drawable.ic_hi_ecg, R.drawable.ic_hi_hr, R.drawable.ic_hi_bp,
            R.drawable.ic_hi_bo, R.drawable.ic_hi_bs, R.drawable.ic_hi_bmi };

    private static final String REQUEST_TAG = FavoriteIndexActivity.class.getName();

    private ListView indexesList;

    /**
     * The adapter holds this same list, so the flags set by the click handler are what the confirm
     * step reads.
     */
    private List<SimpleCommandItem> commandItemes = new ArrayList<SimpleCommandListAdapter.SimpleCommandItem>();

    private VolleyTool volleyTool = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_favorite_index);

        // Create volleyTool
        volleyTool = new VolleyTool(this);

        // Initialize top bar
        initTopBar();

        // Initialize component
        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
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

    private void initTopBar() {
        if (!isTopBarAwared()) {
            return;
        }

        // Title
        TextView title = getTitleText();
        title.setText("最关心的健康指标");
        title.setVisibility(View.VISIBLE);

        // Right button
        final TextView rightBtnText = getRightBtnText();
        rightBtnText.setText("确定");
        rightBtnText.setTextColor(getResources().getColor(R.color.light_green));
        rightBtnText.setVisibility(View.VISIBLE);
        // Returning true on ACTION_DOWN is what lets the view receive the later ACTION_UP. Down
        // darkens the text, and up restores the green colour and confirms.
        rightBtnText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                boolean handled = true;
                switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    rightBtnText.setTextColor(getResources().getColor(R.color.black));
                    break;

                case MotionEvent.ACTION_UP:
                    rightBtnText.setTextColor(getResources().getColor(R.color.light_green));

                    // 确认最关心的指标，并设置
                    favoriteIndexesConfirmed();

                    break;

                default:
                    // Any other action, such as a move, is reported as unhandled and leaves the
                    // colour as it is.
                    handled = false;
                    break;
                }
                return handled;
            }
        });
    }

    private void init() {

        indexesList = (ListView) findViewById(R.id.indexes_list);

        displayIndexes();
    }

    private void displayIndexes() {

        // Clearing first keeps repeated calls from adding the six rows twice.
        commandItemes.clear();

        int size = INDEX_NAMES.length;
        for (int i = 0; i < size; i++) {
            SimpleCommandItem commandItem = new SimpleCommandItem();
            commandItem.setCommandName(getResources().getString(INDEX_NAMES[i]));
            commandItem.setNaviIconId(INDEX_NAVI_ICONS[i]);
            commandItem.setCommandIconId(INDEX_COMMAND_ICONS[i]);
            // Every row starts unselected, so confirming without a tap hits the empty-selection
            // toast.
            commandItem.setNaviIconIdSetted(false);

            commandItemes.add(commandItem);
        }

        final SimpleCommandListAdapter adapter = new SimpleCommandListAdapter(this);
        adapter.setLayoutMode(LayoutMode.ModeB);
        adapter.setCommandItemes(commandItemes);

        indexesList.setAdapter(adapter);

        indexesList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Single choice: tapping row 2 flags item 2 and clears every other flag, so at
                // most one code is ever sent.
                for (int i = 0; i < commandItemes.size(); i++) {
                    SimpleCommandItem commandItem = commandItemes.get(i);
                    if (position == i) {
                        commandItem.setNaviIconIdSetted(true);
                    } else {
                        commandItem.setNaviIconIdSetted(false);
                    }
                }

                // Redraws the rows so the selection icon moves to the tapped item.
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void favoriteIndexesConfirmed() {

        // 收集已选中的指标
        final JSONArray favoriteIndexes = new JSONArray();
        int size = commandItemes.size();
        for (int i = 0; i < size; i++) {
            SimpleCommandItem commandItem = commandItemes.get(i);
            if (commandItem.isNaviIconIdSetted()) {
                int iconId = commandItem.getCommandIconId();
                // Maps the row's command icon to its server code; for example, the blood-pressure
                // row with ic_hi_bp adds "BP". An icon with no case adds nothing.
                switch (iconId) {
                case R.drawable.ic_hi_ecg:
                    favoriteIndexes.put("ED");
                    break;

                case R.drawable.ic_hi_hr:
                    favoriteIndexes.put("HR");
                    break;

                case R.drawable.ic_hi_bp:
                    favoriteIndexes.put("BP");
                    break;

                case R.drawable.ic_hi_bo:
                    favoriteIndexes.put("OX");
                    break;

                case R.drawable.ic_hi_bs:
                    favoriteIndexes.put("BS");
                    break;

                case R.drawable.ic_hi_bmi:
                    favoriteIndexes.put("BMI");
                    break;

                default:
                    break;
                }
            }
        }

        // If nothing is selected, a toast is shown and no request is made.
        if (favoriteIndexes.length() == 0) {
            displayToast("请指定关注指标", Gravity.NO_GRAVITY);
            return;
        }

        String value = toolbox.getSharedPreference(this, "userId");
        // A missing userId becomes 0, and that id is used both to read and to write the profile.
        int userId = toolbox.isEmptyString(value) ? 0 : Integer.parseInt(value);

        // The profile is loaded before the request and captured by the callback, which changes and
        // saves it under the same id.
        final JSONObject profile = UserSpec.getUserProfile(this, userId);

        // This final copy lets the anonymous listener use the parsed id.
        final int profileUserId = userId;
        String appServiceUrl = toolbox.getAppServiceUrl(this);
        String token = toolbox.getSharedPreference(this, "token");
        // The arguments are the success listener, the error listener, the token, the code array
        // and the cancel tag.
        HttpRPC.requestFavoriteIndexesUpdate(volleyTool, appServiceUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // parse data
                boolean status = false;
                String message = null;
                JSONObject object = null;
                // An empty body or a parse failure leaves status false, which leads to the "设置出错"
                // toast unless a message was read.
                if (!toolbox.isEmptyString(response)) {
                    try {
                        object = toolbox.buildJSONObject(response);
                        // This reply carries a boolean status and a "message" field, both with
                        // defaults if they are missing.
                        status = object.optBoolean("status", false);
                        message = object.optString("message", "");

                    } catch (JSONException e) {

                    }
                }

                // The local profile is changed only after the server reports success.
                if (status) {
                    // 更新记录
                    try {
                        // This put replaces any earlier favoriteIndexes entry in the cached
                        // profile.
                        profile.put("favoriteIndexes", favoriteIndexes);
                        UserSpec.setUserProfile(FavoriteIndexActivity.this, profileUserId, profile);

                    } catch (JSONException e) {

                    }

                    // 关闭当前页面，跳转至主界面
                    toolbox.startActivity(FavoriteIndexActivity.this, MainActivity.class, null, R.anim.in_from_right,
                            R.anim.out_to_left);
                    // Finishing removes this screen, so going back from MainActivity does not
                    // return here.
                    finish();

                } else {
                    // A non-empty server message is shown; otherwise the generic text is used.
                    if (!toolbox.isEmptyString(message)) {
                        displayToast(message, Gravity.NO_GRAVITY);

                    } else {
                        displayToast("设置出错", Gravity.NO_GRAVITY);
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors go only to toolbox.error; this handler shows no toast and changes
                // no selection or profile state.
                toolbox.error(FavoriteIndexActivity.this, "", error);
            }
        }, token, favoriteIndexes, REQUEST_TAG);
    }
}
