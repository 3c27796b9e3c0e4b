/*
 * Lets the user rename a family member and send the new nickname to the server. onCreate reads the
 * launch extras and pre-fills the edit field with the current nickname. A button tap checks
 * connectivity, validates the text, disables the button and calls
 * HttpRPC.requestChangeFocusUserNickname with the token, mobile and nickname. The response handler
 * re-enables the button and then either finishes with a result or shows a toast. The VolleyTool
 * follows the activity lifecycle, and requests carry REQUEST_TAG so onDestroy can cancel the ones
 * still pending.
 */
package com.talrerio.health.patient;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.rpc.HttpRPC;

import org.json.JSONException;
import org.json.JSONObject;

public final class FamilyMemberChangeNicknameActivity extends LocalTopBarActivity {

    /**
     * Each request from this screen carries this tag, so onDestroy cancels only this screen's
     * pending calls.
     */
    private static final String REQUEST_TAG = FamilyMemberChangeNicknameActivity.class.getName();

    private TextView currentNicknameText;

    private EditText nicknameEdit;

    private ImageButton changeFamilyMemberNicknameBtn;

    private VolleyTool volleyTool = null;

    /**
     * Launch extras may be null; every read guards for that and falls back to "" for nickname and
     * mobile and -1 for position.
     */
    private Bundle receivedData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_family_member_change_nickname);

        // 封装网络调用
        volleyTool = new VolleyTool(this);

        // 首先获取传入的数据
        receivedData = getIntent().getExtras();

        // 初始化头部按钮
        initTopBar();

        // 初始化
        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop and start are paired with pause and resume; onDestroy also cancels this screen's
        // tagged requests before stopping.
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

    @SuppressWarnings("deprecation")
    private void initTopBar() {
        // When the base activity reports no top bar, no title or back button is set up.
        if (!isTopBarAwared()) {
            return;
        }

        // Title
        TextView title = getTitleText();
        title.setText(R.string.change_family_member_nickname);
        title.setVisibility(View.VISIBLE);

        // Left button
        ImageButton leftBtn = getLeftBtn();
        leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void init() {

        // The current-nickname label is looked up but hidden; the existing nickname appears
        // pre-filled in the edit field instead.
        currentNicknameText = (TextView) findViewById(R.id.current_nickname);
        nicknameEdit = (EditText) findViewById(R.id.nickname);

        changeFamilyMemberNicknameBtn = (ImageButton) findViewById(R.id.change_family_member_nickname_btn);

        // 当前昵称
        currentNicknameText.setVisibility(View.GONE);

        // 新的昵称
        String nickname = receivedData != null ? receivedData.getString("nickname", "") : "";
        nicknameEdit.setText(nickname);
        nicknameEdit.setHint("请输入新的昵称");

        changeFamilyMemberNicknameBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFamilyMemberNicknameNow();
            }
        });

    }

    /**
     * Connectivity and validation come before the button is disabled, so each early return leaves
     * the button usable.
     */
    private void changeFamilyMemberNicknameNow() {

        if (!toolbox.isConnected(this)) {
            toolbox.toast(this, R.layout.toast, R.id.text, R.string.warning_network_disconnected, Gravity.NO_GRAVITY,
                    Gravity.BOTTOM + Gravity.CENTER_HORIZONTAL, 0, 50);
            return;
        }

        // 先检查昵称
        final String nickname = toolbox.readText(nicknameEdit);
        // Mobile is sent with the nickname and becomes "" when there are no extras.
        final String mobile = receivedData != null ? receivedData.getString("mobile", "") : "";
        if (toolbox.isEmptyString(nickname)) {
            showToast("请输入昵称");
            return;

        } else if (nickname.length() > 20) {
            showToast("昵称长度不可超过二十");
            return;

        }

        // 拦截按钮
        changeFamilyMemberNicknameBtn.setEnabled(false);

        // 修改成员昵称
        String appServiceUrl = toolbox.getAppServiceUrl(this);
        String token = toolbox.getSharedPreference(this, "token");
        // The arguments are the success listener, the error listener, then token, mobile, nickname
        // and the cancel tag, in that order.
        HttpRPC.requestChangeFocusUserNickname(volleyTool, appServiceUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // 释放按钮
                changeFamilyMemberNicknameBtn.setEnabled(true);

                // 判断成功失败
                int status = 0;
                // Status stays 0 if the body fails to parse, so an unreadable response is treated
                // as a failure and gets the generic message because error stays null.
                String error = null;
                try {
                    JSONObject object = toolbox.buildJSONObject(response);
                    status = object.optInt("status", 0);
                    // optString gives "" when the key is missing, which sends the check below to
                    // the generic failure text.
                    error = object.optString("error");

                } catch (JSONException e) {

                }

                // Only a status of exactly 1 counts as success; any other value, including the
                // default 0, shows an error.
                if (status == 1) {
                    // 修改成功，返回新的昵称
                    onFamilyMemberNicknameChanged(nickname);

                } else {
                    if (toolbox.isEmptyString(error)) {
                        showToast("修改成员昵称失败");
                    } else {
                        showToast(error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Debug mode passes the whole VolleyError to the logger; otherwise only its
                // message is passed.
                if (toolbox.isDebugMode(FamilyMemberChangeNicknameActivity.this)) {
                    toolbox.debug(FamilyMemberChangeNicknameActivity.this, "", error);
                } else {
                    toolbox.debug(FamilyMemberChangeNicknameActivity.this, error.getMessage());
                }

                // 释放按钮
                changeFamilyMemberNicknameBtn.setEnabled(true);
            }
        }, token, mobile, nickname, REQUEST_TAG);
    }

    /**
     * Returns RESULT_OK with the position received at launch (-1 without extras) and the new
     * nickname, then closes.
     */
    private void onFamilyMemberNicknameChanged(String nickname) {
        showToast("修改成员昵称成功");

        // 关闭当前页面并同时回调
        int position = receivedData != null ? receivedData.getInt("position", -1) : -1;

        Intent data = new Intent();
        data.putExtra("position", position);
        data.putExtra("nickname", nickname);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Uses the same toast layout, gravity and offsets as the disconnected-network warning.
     */
    private void showToast(String message) {
        toolbox.toast(this, R.layout.toast, R.id.text, message, Gravity.NO_GRAVITY, Gravity.BOTTOM
                + Gravity.CENTER_HORIZONTAL, 0, 50);
    }

}
