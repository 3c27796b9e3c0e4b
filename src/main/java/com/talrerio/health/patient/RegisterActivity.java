/*
 * Runs a two-step phone registration screen. Step one collects the mobile number, an SMS code, an
 * identity number and an optional body height. It validates them locally, then asks the server to
 * confirm the code and then whether the identity is free, and only then swaps the step-one
 * container for step two. Step two checks the password pair and submits every field; on success it
 * returns the mobile number to the caller. `currentStep` is shared by the back key, the top-bar
 * arrow and the step transitions. The resend countdown links a scheduled pool task to a
 * main-thread Handler through the `sendVerifyCodeDelaySeconds` counter.
 */
package com.talrerio.health.patient;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.local.PasswordUtil;
import com.talrerio.health.patient.rpc.HttpRPC;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegisterActivity extends LocalTopBarActivity {

    /**
     * Key of the one-thread scheduled pool that drives the resend countdown; the pool is created
     * on demand and released when the countdown ends.
     */
    private static final String DELAY_SEND_VERIFY_CODE_THREAD_POOL_ID = "DelaySendVerifyCodeThreadPool";
    /**
     * Usage value sent with both the code request and the code validation, so the server can match
     * them.
     */
    private static final String VERIFY_CODE_USAGE = "Register";
    /**
     * Every request in this class carries this tag, which lets onDestroy cancel all of them at
     * once.
     */
    private static final String REQUEST_TAG = RegisterActivity.class.getName();

    private enum Step {
        ONE, TWO
    }

    private EditText mobileEditText;
    private EditText verifyCodeEditText;
    private EditText identityEditText;
    private EditText bodyHeightEditText;
    private EditText passwordEditText;
    private EditText passwordAgainEditText;
    private ImageButton sendVerifyCodeBtn;
    private TextView sendVerifyCodeBtnText;
    private ImageButton stepOneBtn;
    private ImageButton stepTwoBtn;

    /**
     * Created in onCreate; the lifecycle callbacks below start, stop and cancel through it.
     */
    private VolleyTool volleyTool = null;

    /**
     * Decides whether back closes the screen or returns to step one; it only changes in
     * checkIdentityAvailable and previousStep.
     */
    private Step currentStep = Step.ONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        volleyTool = new VolleyTool(this);

        initTopBar();
        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping on pause and starting again on resume keeps the request queue tied to the
        // visible activity.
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
        // Cancelling by tag before stopping drops any pending request, so late callbacks do not
        // touch this activity's views after it is gone.
        volleyTool.cancelAll(REQUEST_TAG);
        volleyTool.stop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is consumed here, and it goes through backward() so step two steps
        // back instead of closing; any other key returns false without calling super.
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handled = true;
            backward();
        }
        return handled;
    }

    private void initTopBar() {
        // The top bar may be absent; the title and back arrow are set up only when the base class
        // reports it is present.
        if (isTopBarAwared()) {
            TextView title = getTitleText();
            title.setText(R.string.register);
            title.setVisibility(View.VISIBLE);
            ImageButton leftBtn = getLeftBtn();
            leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
            leftBtn.setVisibility(View.VISIBLE);
            leftBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    backward();
                }
            });
        }
    }

    private void init() {
        this.mobileEditText = (EditText)findViewById(R.id.mobile);
        this.verifyCodeEditText = (EditText)findViewById(R.id.verify_code);
        this.identityEditText = (EditText)findViewById(R.id.identity);
        this.bodyHeightEditText = (EditText)findViewById(R.id.body_height);
        this.passwordEditText = (EditText)findViewById(R.id.password);
        this.passwordAgainEditText = (EditText)findViewById(R.id.password_again);
        this.sendVerifyCodeBtn = (ImageButton)findViewById(R.id.send_verify_code_btn);
        this.sendVerifyCodeBtnText = (TextView)findViewById(R.id.send_verify_code_btn_text);
        this.stepOneBtn = (ImageButton)findViewById(R.id.step_one_btn);
        this.stepTwoBtn = (ImageButton)findViewById(R.id.step_two_btn);

        this.sendVerifyCodeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendVerifyCode();
            }
        });

        this.stepOneBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                nextStep();
            }
        });

        this.stepTwoBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    /**
     * Shared by the hardware back key and the top-bar arrow, so both behave alike in each step.
     */
    private void backward() {
        if (this.currentStep == Step.ONE) {
            finish();
        }
        else {
            previousStep();
        }
    }

    /**
     * Disables the button at once and stores the seconds for the handler to count down; the task
     * only posts empty messages, and all counting and UI work happens in the handler.
     */
    private void enableSendVerifyCodeBtnDelay(int delaySeconds) {
        this.sendVerifyCodeBtn.setEnabled(false);
        this.sendVerifyCodeDelaySeconds = delaySeconds;
        EnableSendVerifyCodeTask task = new EnableSendVerifyCodeTask();
        // The pool is released when a countdown finishes, so a later resend has to create it
        // again.
        if (!this.toolbox.isLocalScheduledThreadPoolExist(DELAY_SEND_VERIFY_CODE_THREAD_POOL_ID)) {
            this.toolbox.initialLocalScheduledThreadPool(DELAY_SEND_VERIFY_CODE_THREAD_POOL_ID, 1);
        }
        // The task is scheduled repeatedly with arguments 0 and 1000; each run is one countdown
        // tick in the handler.
        this.toolbox.executeRepeatedInThreadPool(DELAY_SEND_VERIFY_CODE_THREAD_POOL_ID, task, 0, 1000);
    }

    /**
     * Written by enableSendVerifyCodeBtnDelay and decremented only inside the handler, so the
     * counter changes only on the handler's thread.
     */
    private int sendVerifyCodeDelaySeconds = 0;

    // Counts the resend delay down once per tick and re-enables the button when it runs out.
    @SuppressLint("HandlerLeak")
    private final Handler enableSendVerifyCodeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Starting from 60, sixty ticks show 59 down to 0 with the button kept disabled. The
            // sixty-first tick finds 0, restores the label, enables the button and releases the
            // pool, which ends the repeating task.
            if (sendVerifyCodeDelaySeconds > 0) {
                -- sendVerifyCodeDelaySeconds;
                sendVerifyCodeBtnText.setText(String.valueOf(sendVerifyCodeDelaySeconds) + "秒");
                sendVerifyCodeBtn.setEnabled(false);
            }
            else {
                sendVerifyCodeBtnText.setText(R.string.send_verify_code_now);
                sendVerifyCodeBtn.setEnabled(true);
                toolbox.releaseLocalScheduledThreadPool(DELAY_SEND_VERIFY_CODE_THREAD_POOL_ID);
            }
        }
    };

    /**
     * Runs on a pool thread, so it posts a message instead of touching views. The Handler was
     * built with no Looper on the activity's main thread, which makes handleMessage run on the UI
     * thread.
     */
    private class EnableSendVerifyCodeTask implements Runnable {

        @Override
        public void run() {
            enableSendVerifyCodeHandler.sendEmptyMessage(0);
        }
    }

    /**
     * The button is disabled while the request is in flight. A server failure or a network error
     * re-enables it, while success keeps it disabled and hands it to the 60-second countdown.
     */
    private void sendVerifyCode() {
        if (this.toolbox.isConnected(this)) {
            String mobile = this.toolbox.readText(this.mobileEditText);
            if (this.toolbox.isEmptyString(mobile) || !this.toolbox.isMobile(mobile)) {
                displayToast("请输入有效的手机号码", Toast.LENGTH_SHORT);
            }
            else {
                this.sendVerifyCodeBtn.setEnabled(false);
                HttpRPC.requestSmsVerifyCode(this.volleyTool, this.toolbox.getAppServiceUrl(this),
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            // If the body is not valid JSON, the exception is logged and status
                            // stays 0, so the failure branch runs.
                            int status = 0;
                            String error = null;
                            try {
                                JSONObject jsonObject = toolbox.buildJSONObject(response);
                                status = jsonObject.optInt("status", 0);
                                error = jsonObject.optString("error");
                            }
                            catch (JSONException e) {
                                toolbox.debug(RegisterActivity.this, "", e);
                            }
                            if (status == 1) {
                                displayToast("验证码已发送，请稍候", Toast.LENGTH_SHORT);
                                enableSendVerifyCodeBtnDelay(60);
                            }
                            else {
                                // optString gives an empty string when "error" is missing, which
                                // falls through to the generic failure toast.
                                if (!toolbox.isEmptyString(error)) {
                                    toolbox.debug(RegisterActivity.this, error);
                                    displayToast(error, Toast.LENGTH_SHORT);
                                }
                                else {
                                    displayToast("发送验证码失败，请重试", Toast.LENGTH_SHORT);
                                }
                                sendVerifyCodeBtn.setEnabled(true);
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            sendVerifyCodeBtn.setEnabled(true);
                            RegisterActivity.this.toolbox.debug(RegisterActivity.this, "", error);
                            displayToast("发送请求失败，请重试", Toast.LENGTH_SHORT);
                        }
                    }, mobile, VERIFY_CODE_USAGE, REQUEST_TAG);
            }
        }
        else {
            displayToast(R.string.warning_network_disconnected, Toast.LENGTH_SHORT);
        }
    }

    private void nextStep() {
        // Does nothing outside step one or when a local check fails; isStepOneItemsValid has
        // already shown the reason as a toast.
        if (this.currentStep == Step.ONE && isStepOneItemsValid()) {
            this.stepOneBtn.setEnabled(false);
            String mobile = this.toolbox.readText(this.mobileEditText);
            String verifyCode = this.toolbox.readText(this.verifyCodeEditText);
            HttpRPC.requestSmsVerifyCodeValidate(this.volleyTool, this.toolbox.getAppServiceUrl(this),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Re-enabled on every response, so a rejected code can be retried; a
                        // success goes on to the identity check.
                        stepOneBtn.setEnabled(true);
                        int status = 0;
                        // An empty or unparsable body is treated as status 0, that is, a code
                        // mismatch.
                        if (!toolbox.isEmptyString(response)) {
                            try {
                                status = toolbox.buildJSONObject(response).optInt("status", 0);
                            }
                            catch (JSONException e) {}
                        }
                        if (status == 1) {
                            checkIdentityAvailable();
                        }
                        else {
                            displayToast("验证码与手机号不匹配", Toast.LENGTH_SHORT);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        stepOneBtn.setEnabled(true);
                        RegisterActivity.this.toolbox.debug(RegisterActivity.this, "", error);
                        displayToast("发送请求失败，请重试", Toast.LENGTH_SHORT);
                    }
                }, mobile, VERIFY_CODE_USAGE, verifyCode, REQUEST_TAG);
        }
    }

    /**
     * Second server check of step one, reached only after the SMS code is accepted; status 1 means
     * the identity number is not yet registered.
     */
    private void checkIdentityAvailable() {
        String identity = this.toolbox.readText(this.identityEditText);
        HttpRPC.requestCheckIdentityAvailable(this.volleyTool, this.toolbox.getAppServiceUrl(this),
            new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    int status = 0;
                    if (!toolbox.isEmptyString(response)) {
                        try {
                            status = toolbox.buildJSONObject(response).optInt("status", 0);
                        }
                        catch (JSONException e) {}
                    }
                    // The move to step two happens only here. Views are looked up each time rather
                    // than kept in fields.
                    if (status == 1) {
                        View stepOneContainer = findViewById(R.id.step_one);
                        View stepTwoContainer = findViewById(R.id.step_two);
                        stepOneContainer.setVisibility(View.GONE);
                        stepTwoContainer.setVisibility(View.VISIBLE);
                        currentStep = Step.TWO;
                    }
                    else {
                        displayToast("身份证号码已被注册", Toast.LENGTH_SHORT);
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Re-enables the step-one button after a network error; nextStep already
                    // re-enabled it when the code check answered.
                    stepOneBtn.setEnabled(true);
                    RegisterActivity.this.toolbox.debug(RegisterActivity.this, "", error);
                    displayToast("发送请求失败，请重试", Toast.LENGTH_SHORT);
                }
            }, identity, REQUEST_TAG);
    }

    /**
     * Reverses the switch made in checkIdentityAvailable; it is a no-op in step one.
     */
    private void previousStep() {
        if (this.currentStep == Step.TWO) {
            View stepOneContainer = findViewById(R.id.step_one);
            View stepTwoContainer = findViewById(R.id.step_two);
            stepOneContainer.setVisibility(View.VISIBLE);
            stepTwoContainer.setVisibility(View.GONE);
            this.currentStep = Step.ONE;
        }
    }

    /**
     * Re-runs both step validations because the step-one fields keep their values and are sent
     * again with the password.
     */
    private void register() {
        if (this.toolbox.isConnected(this)) {
            final String mobile = this.toolbox.readText(this.mobileEditText);
            final String verifyCode = this.toolbox.readText(this.verifyCodeEditText);
            final String identity = this.toolbox.readText(this.identityEditText);
            final String bodyHeight = this.toolbox.readText(this.bodyHeightEditText);
            String password = this.toolbox.readText(this.passwordEditText);
            // Only the wrapped form is sent; the validation below reads the field again, so the
            // complexity check applies to the raw text the user typed.
            password = PasswordUtil.wrap(password);
            // Registration is the only request here that may use the SSL service URL; the code and
            // identity requests always use the plain one.
            String serviceUrl = this.toolbox.isHTTPSEnabled(this) ? this.toolbox.getAppServiceSSLUrl(this) : this.toolbox.getAppServiceUrl(this);

            // If validation fails, a toast has already explained why, and nothing is sent.
            if (isStepOneItemsValid() && isStepTwoItemsValid()) {
                this.stepTwoBtn.setEnabled(false);
                HttpRPC.requestRegister(this.volleyTool, serviceUrl, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        int status = 0;
                        String error = null;
                        try {
                            JSONObject jsonObject = toolbox.buildJSONObject(response);
                            status = jsonObject.optInt("status", 0);
                            error = jsonObject.optString("error");
                        }
                        catch (JSONException e) {
                            toolbox.debug(RegisterActivity.this, "", e);
                        }
                        if (status == 1) {
                            displayToast("注册账号成功，请登录", Toast.LENGTH_SHORT);
                            Intent data = new Intent();
                            // The caller gets the registered mobile number under the "mobile"
                            // extra with RESULT_OK, for example to prefill a login form.
                            data.putExtra("mobile", mobile);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                        else {
                            if (!toolbox.isEmptyString(error)) {
                                toolbox.debug(RegisterActivity.this, error);
                                displayToast(error, Toast.LENGTH_SHORT);
                            }
                            else {
                                displayToast("注册账号失败，请重试", Toast.LENGTH_SHORT);
                            }
                            // The step-two button stays disabled on success because the activity
                            // finishes; it is enabled again only on failure.
                            stepTwoBtn.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        stepTwoBtn.setEnabled(true);
                        RegisterActivity.this.toolbox.debug(RegisterActivity.this, "", error);
                        displayToast("发送请求失败，请重试", Toast.LENGTH_SHORT);
                    }
                }, mobile, verifyCode, VERIFY_CODE_USAGE, identity, bodyHeight, password, REQUEST_TAG);
            }
        }
        else {
            displayToast(R.string.warning_network_disconnected, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Checks run in field order and stop at the first failure, so the user sees one toast at a
     * time.
     */
    private boolean isStepOneItemsValid() {
        boolean valid = false;
        String mobile = this.toolbox.readText(this.mobileEditText);
        String verifyCode = this.toolbox.readText(this.verifyCodeEditText);
        String identity = this.toolbox.readText(this.identityEditText);
        String bodyHeight = this.toolbox.readText(this.bodyHeightEditText);
        if (this.toolbox.isEmptyString(mobile) || !this.toolbox.isMobile(mobile)) {
            displayToast("请输入有效的手机号码", Toast.LENGTH_SHORT);
        }
        else if (this.toolbox.isEmptyString(verifyCode)) {
            displayToast("请输入验证码", Toast.LENGTH_SHORT);
        }
        else if (this.toolbox.isEmptyString(identity) || !this.toolbox.isIdentityId(identity)) {
            displayToast("请输入有效的身份证号", Toast.LENGTH_SHORT);
        }
        else if (!this.toolbox.isEmptyString(bodyHeight) && (!this.toolbox.isInteger(bodyHeight) || Integer.parseInt(bodyHeight) <= 0)) {
            displayToast("请输入有效的身高", Toast.LENGTH_SHORT);
        }
        else {
            valid = true;
        }
        return valid;
    }

    /**
     * Both password fields must be filled and equal before complexity is checked; isComplexEnough
     * returns null when the password is acceptable.
     */
    private boolean isStepTwoItemsValid() {
        boolean valid = false;
        String password = this.toolbox.readText(this.passwordEditText);
        String passwordAgain = this.toolbox.readText(this.passwordAgainEditText);
        if (this.toolbox.isEmptyString(password) || this.toolbox.isEmptyString(passwordAgain)) {
            displayToast("请输入有效的密码", Toast.LENGTH_SHORT);
        }
        else if (!password.equals(passwordAgain)) {
            displayToast("两次输入的密码不一致", Toast.LENGTH_SHORT);
        }
        else {
            // Any non-null message from PasswordUtil is replaced by one fixed rule text instead of
            // being shown as returned.
            String error = PasswordUtil.isComplexEnough(password);
            if (error != null) {
                displayToast("密码为6-20位数字,字母,符号的组合", Toast.LENGTH_SHORT);
            }
            else {
                valid = true;
            }
        }
        return valid;
    }
}
