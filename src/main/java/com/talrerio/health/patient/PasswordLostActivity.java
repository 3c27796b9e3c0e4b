/*
 * Runs a two-step password reset: step one collects a mobile number and an SMS code, and step two
 * collects a new password typed twice. sendVerifyCode asks the server for a code and starts a
 * countdown that keeps the send button disabled. nextStep has the server check the code and, on
 * status 1, swaps the step_one layout for step_two. passwordLost then sends the mobile number, the
 * code and the wrapped password, and closes the screen on success. currentStep decides whether
 * Back closes the screen or returns to step one.
 */
package com.talrerio.health.patient;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.local.PasswordUtil;
import com.talrerio.health.patient.rpc.HttpRPC;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reset password
 */
public final class PasswordLostActivity extends LocalTopBarActivity {

    /**
     * Tag attached to every request this screen sends, so onDestroy can cancel them as a group.
     */
    private static final String REQUEST_TAG = PasswordLostActivity.class.getName();
    /**
     * Usage value sent with both the code request and the code check, so the two calls always pass
     * the same value.
     */
    private static final String VERIFY_CODE_USAGE = "Reset";

    /**
     * Key of the one-thread scheduled pool that drives the resend countdown; the handler releases
     * it when the count reaches zero.
     */
    private static final String DELAY_SEND_VERIFY_CODE_THREAD_POOL_ID = "DelaySendVerifyCodeThreadPool";

    private VolleyTool volleyTool = null;

    private EditText mobileEditText;
    private EditText verifyCodeEditText;
    private EditText passwordEditText;
    private EditText passwordAgainEditText;

    private ImageButton sendVerifyCodeBtn;
    private ImageButton stepOneBtn;
    private ImageButton stepTwoBtn;

    private TextView sendVerifyCodeBtnText;

    /**
     * Which layout is showing; it starts at ONE and changes only in nextStep (after a successful
     * check) and previousStep.
     */
    private Step currentStep = Step.ONE;

    /**
     * Seconds left before a new code can be requested; enableSendVerifyCodeBtnDelay sets it and
     * the handler lowers it by one on each tick.
     */
    private int sendVerifyCodeDelaySeconds = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_lost);
        volleyTool = new VolleyTool(this);
        initTopBar();
        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Volley work is paused while the screen is in the background and restarted in onResume.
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
        // Cancels every request sent with REQUEST_TAG before stopping the queue, so pending calls
        // end with the screen.
        volleyTool.cancelAll(REQUEST_TAG);
        volleyTool.stop();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Only Back is consumed: it goes back a step or closes the screen, and all other keys
        // return false.
        boolean consumed = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                backward();
                consumed = true;
            break;
            default:
            break;
        }
        return consumed;
    }

    private void initTopBar() {
        // The top bar is set up only when the base class reports one; its arrow acts exactly like
        // the Back key.
        if (isTopBarAwared()) {
            final TextView title = getTitleText();
            title.setText(R.string.reset_password);
            title.setVisibility(View.VISIBLE);

            final ImageButton leftBtn = getLeftBtn();
            leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
            leftBtn.setVisibility(View.VISIBLE);
            leftBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    backward();
                }
            });
        }
    }

    private void init() {
        this.mobileEditText = (EditText) this.findViewById(R.id.mobile);
        this.verifyCodeEditText = (EditText) this.findViewById(R.id.verify_code);
        this.passwordEditText = (EditText) this.findViewById(R.id.password);
        this.passwordAgainEditText = (EditText) this.findViewById(R.id.password_again);

        this.sendVerifyCodeBtn = (ImageButton) this.findViewById(R.id.send_verify_code_btn);
        this.sendVerifyCodeBtnText = (TextView) this.findViewById(R.id.send_verify_code_btn_text);
        this.stepOneBtn = (ImageButton) this.findViewById(R.id.step_one_btn);
        this.stepTwoBtn = (ImageButton) this.findViewById(R.id.step_two_btn);

        // Each button maps to one stage: request a code, check it, then submit the new password.
        this.sendVerifyCodeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                sendVerifyCode();
            }
        });

        this.stepOneBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                nextStep();
            }
        });

        this.stepTwoBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                passwordLost();
            }
        });
    }

    /**
     * From step one Back closes the activity; from step two it only returns to step one, and the
     * fields keep what was typed.
     */
    private void backward() {
        if (currentStep == Step.ONE) {
            finish();
        } else {
            previousStep();
        }
    }

    /**
     * Starts the resend countdown: the button is disabled, the count is set, and a task is
     * scheduled repeatedly with timing arguments 0 and 1000. The one-thread pool is created only
     * when it does not exist yet.
     */
    private void enableSendVerifyCodeBtnDelay(final int seconds) {
        sendVerifyCodeBtn.setEnabled(false);
        sendVerifyCodeDelaySeconds = seconds;

        final EnableSendVerifyCodeTask task = new EnableSendVerifyCodeTask();
        if (!toolbox.isLocalScheduledThreadPoolExist(DELAY_SEND_VERIFY_CODE_THREAD_POOL_ID)) {
            toolbox.initialLocalScheduledThreadPool(DELAY_SEND_VERIFY_CODE_THREAD_POOL_ID, 1);
        }
        toolbox.executeRepeatedInThreadPool(DELAY_SEND_VERIFY_CODE_THREAD_POOL_ID, task, 0, 1000);
    }

    /**
     * Handler built on the thread that creates the activity, the UI thread, so the countdown can
     * update views that the pool thread must not touch. With 60 seconds, the first tick shows 59
     * and the 60th shows 0. The 61st tick resets the label, re-enables the button and releases the
     * pool.
     */
    @SuppressLint("HandlerLeak")
    private final Handler enableSendVerifyCodeHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            if (sendVerifyCodeDelaySeconds > 0) {
                sendVerifyCodeDelaySeconds--;

                sendVerifyCodeBtnText.setText(String.valueOf(sendVerifyCodeDelaySeconds) + "秒");
                // Disabled again on every tick, so the button stays off for the whole count.
                sendVerifyCodeBtn.setEnabled(false);
            } else {
                sendVerifyCodeBtnText.setText(R.string.send_verify_code_now);
                sendVerifyCodeBtn.setEnabled(true);
                toolbox.releaseLocalScheduledThreadPool(DELAY_SEND_VERIFY_CODE_THREAD_POOL_ID);
            }
        }
    };

    /**
     * Requests an SMS code only when the device is online and the number passes toolbox.isMobile;
     * otherwise a toast explains the problem and nothing is sent.
     */
    private void sendVerifyCode() {
        if (toolbox.isConnected(this)) {
            final String mobile = toolbox.readText(mobileEditText);

            if (!toolbox.isEmptyString(mobile) && toolbox.isMobile(mobile)) {
                // Disabled while the request is in flight, so repeated taps send one request. On
                // success the countdown takes over the button; any failure re-enables it.
                sendVerifyCodeBtn.setEnabled(false);
                final String url = toolbox.getAppServiceUrl(PasswordLostActivity.this);

                HttpRPC.requestSmsVerifyCode(volleyTool, 
                        url, 
                new Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        // status stays 0 when the body is not JSON or lacks the key, so only an
                        // explicit 1 counts as sent.
                        int status = 0;
                        String error = null;

                        try {
                            final JSONObject json = toolbox.buildJSONObject(response);
                            status = json.optInt("status", 0);
                            error = json.optString("error");
                        } catch (final JSONException e) {
                            toolbox.debug(PasswordLostActivity.this, "", e);
                        }

                        if (status == 1) {
                            displayToast("验证码已发送，请稍候", Toast.LENGTH_SHORT);
                            // The button stays disabled here; the 60-second countdown re-enables
                            // it.
                            enableSendVerifyCodeBtnDelay(60);
                        } else {
                            // A server-provided error text is shown as is; otherwise a generic
                            // failure toast appears.
                            if (!toolbox.isEmptyString(error)) {
                                toolbox.debug(PasswordLostActivity.this, error);
                                displayToast(error, Toast.LENGTH_SHORT);
                            } else {
                                displayToast("发送验证码失败，请重试", Toast.LENGTH_SHORT);
                            }

                            sendVerifyCodeBtn.setEnabled(true);
                        }
                    } 
                }, 

                new ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // Network or HTTP failure: the button comes back so the user can retry.
                        sendVerifyCodeBtn.setEnabled(true);
                        toolbox.debug(PasswordLostActivity.this, "", error);
                        displayToast("发送请求失败，请重试", Toast.LENGTH_SHORT);
                    }
                }, 

                mobile, VERIFY_CODE_USAGE, REQUEST_TAG);
            } else {
                displayToast("请输入有效的手机号码", Toast.LENGTH_SHORT);
            }
        } else {
            displayToast(R.string.warning_network_disconnected, Toast.LENGTH_SHORT);
        }
    };

    /**
     * Advances only from step one and only after the local checks pass; the server then checks the
     * code against the number.
     */
    private void nextStep() {
        if (currentStep == Step.ONE && isStepOneItemsValid()) {
            // Blocks a second check while this one is pending; both callbacks re-enable the
            // button.
            stepOneBtn.setEnabled(false);
            final String mobile = toolbox.readText(mobileEditText);
            final String verifyCode = toolbox.readText(verifyCodeEditText);
            final String url = toolbox.getAppServiceUrl(PasswordLostActivity.this);

            HttpRPC.requestSmsVerifyCodeValidate(volleyTool, 
                    url, 
            new Listener<String>() {
                @Override
                public void onResponse(final String response) {
                    stepOneBtn.setEnabled(true);
                    int status = 0;

                    // An empty or unparsable reply leaves status at 0 and is treated as a
                    // code/number mismatch.
                    if (!toolbox.isEmptyString(response)) {
                        try {
                            final JSONObject json = toolbox.buildJSONObject(response);
                            status = json.optInt("status", 0);
                        } catch (final JSONException e) {
                            /**
                             * do nothing
                             */
                        }
                    }
                    if (status == 1) {
                        // Status 1 swaps the two layouts; the step-one fields keep their values
                        // and passwordLost reads them again.
                        final View one = findViewById(R.id.step_one);
                        final View two = findViewById(R.id.step_two);
                        one.setVisibility(View.GONE);
                        two.setVisibility(View.VISIBLE);
                        currentStep = Step.TWO;
                    } else {
                        displayToast("验证码与手机号不匹配", Toast.LENGTH_SHORT);
                    }
                } 
            }, 

            new ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    stepOneBtn.setEnabled(true);
                    toolbox.debug(PasswordLostActivity.this, "", error);
                    displayToast("发送请求失败，请重试", Toast.LENGTH_SHORT);
                }
            }, 

            mobile, VERIFY_CODE_USAGE, verifyCode, REQUEST_TAG);
        }
    }

    /**
     * Does nothing unless step two is showing.
     */
    private void previousStep() {
        if (currentStep == Step.TWO) {
            final View one = findViewById(R.id.step_one);
            final View two = findViewById(R.id.step_two);
            one.setVisibility(View.VISIBLE);
            two.setVisibility(View.GONE);
            currentStep = Step.ONE;
        }
    }

    /**
     * Sends the reset only when the device is online and the fields of both steps pass validation.
     * The password is passed through PasswordUtil.wrap before it is sent.
     */
    private void passwordLost() {
        if (toolbox.isConnected(this)) {
            final String mobile = toolbox.readText(mobileEditText);
            final String verifyCode = toolbox.readText(verifyCodeEditText);

            String password = toolbox.readText(passwordEditText);
            password = PasswordUtil.wrap(password);

            // Uses the HTTPS service URL when it is enabled and the plain one otherwise; the code
            // request and the code check always use the plain URL.
            final String url =
                            (toolbox.isHTTPSEnabled(this)) ? toolbox.getAppServiceSSLUrl(this) : toolbox.getAppServiceUrl(this);

            // Step one is checked again because its number and code travel with this request; each
            // check shows its own toast on failure.
            if (isStepOneItemsValid() && isStepTwoItemsValid()) {
                stepTwoBtn.setEnabled(false);
                HttpRPC.requestResetPassword(volleyTool, 
                        url, 
                new Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        int status = 0;
                        String error = null;

                        try {
                            final JSONObject json = toolbox.buildJSONObject(response);
                            status = json.optInt("status", 0);
                            error = json.optString("error", "");
                        } catch (final JSONException e) {
                            toolbox.debug(PasswordLostActivity.this, "", e);
                        }

                        // Success closes the screen; on failure the button is re-enabled for
                        // another try.
                        if (status == 1) {
                            displayToast("重设密码成功，请登录", Toast.LENGTH_SHORT);
                            finish();
                        } else {
                            // error defaults to an empty string, so a reply without the key falls
                            // to the generic toast.
                            if (toolbox.isEmptyString(error)) {
                                displayToast("重设密码失败", Toast.LENGTH_SHORT);
                            } else {
                                toolbox.debug(PasswordLostActivity.this, error);
                                displayToast(error, Toast.LENGTH_SHORT);
                            }

                            stepTwoBtn.setEnabled(true);
                        }
                    } 
                }, 

                new ErrorListener() {

                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        stepTwoBtn.setEnabled(true);
                        toolbox.debug(PasswordLostActivity.this, "", error);
                        displayToast("发送请求失败，请重试", Toast.LENGTH_SHORT);
                    }

                }, mobile, verifyCode, password, REQUEST_TAG);
            }
        } else {
            displayToast(R.string.warning_network_disconnected, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Checks in order and stops at the first problem, showing one toast: a missing or invalid
     * mobile number is reported before a missing code.
     */
    private boolean isStepOneItemsValid() {
        boolean valid = false;

        final String mobile = toolbox.readText(mobileEditText);
        final String verifyCode = toolbox.readText(verifyCodeEditText);

        if (toolbox.isEmptyString(mobile) || !toolbox.isMobile(mobile)) {
            displayToast("请输入有效的手机号码", Toast.LENGTH_SHORT);
        } else if (toolbox.isEmptyString(verifyCode)) {
            displayToast("请输入验证码", Toast.LENGTH_SHORT);
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * Both entries must be non-empty and equal before strength is tested;
     * PasswordUtil.isComplexEnough returns null when the password passes.
     */
    private boolean isStepTwoItemsValid() {
        boolean valid = false;

        final String password = toolbox.readText(passwordEditText);
        final String passwordAgain = toolbox.readText(passwordAgainEditText);

        if (toolbox.isEmptyString(password) || toolbox.isEmptyString(passwordAgain)) {
            displayToast("请输入有效的密码", Toast.LENGTH_SHORT);
        } else if (!password.equals(passwordAgain)) {
            displayToast("两次输入的密码不一致", Toast.LENGTH_SHORT);
        } else {

            final String err = PasswordUtil.isComplexEnough(password);

            // Any non-null result shows the fixed rule text instead of the returned message.
            if (null != err) {
                /**
                 * 密码强度不合规定
                 */
                displayToast("密码为6-20位数字,字母,符号的组合", Toast.LENGTH_SHORT);
            } else {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Runs on the pool thread, so it only posts an empty message; all view work happens in the
     * handler.
     */
    private class EnableSendVerifyCodeTask implements Runnable {
        @Override
        public void run() {
            enableSendVerifyCodeHandler.sendEmptyMessage(0);
        }
    }

    /**
     * ONE matches the step_one layout and TWO the step_two layout.
     */
    private static enum Step {
        ONE, 
        TWO
    };
}
