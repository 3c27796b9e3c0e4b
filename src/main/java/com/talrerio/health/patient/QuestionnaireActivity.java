/*
 * Shows a questionnaire page from the app's assets, chosen by the id extra, in a WebView and
 * submits its answers. The page calls into Java through the Submission object registered as
 * "submission": progressUpdated moves the progress bar and questionnaireDataLoaded delivers the
 * answers. Submitting runs loadQuestionnaireData() in the page. saveQuestionnaireNow then either
 * sends the page to the first unanswered question or posts the answers with the stored token. The
 * saving flag blocks a second post while one is pending, and submitted blocks resubmission.
 */
package com.talrerio.health.patient;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.rpc.HttpRPC;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionnaireActivity extends LocalTopBarActivity {

    /**
     * Attached to the submit request so onDestroy can cancel it.
     */
    private static final String REQUEST_TAG = QuestionnaireActivity.class.getName();

    private VolleyTool volleyTool = null;

    private WebView container;
    private TextView questionsCountText;
    private ProgressBar answerProgress;

    /**
     * Intent extras: id picks the asset page and is sent with the answers, name is the title,
     * count is the question total used for progress, and submitted marks a questionnaire already
     * answered.
     */
    private String id;
    private String name;
    private int count;
    private boolean submitted = false;
    /**
     * True from the moment the answers are posted until either callback runs.
     */
    private boolean saving;

    /**
     * Exposed to the page's JavaScript as "submission"; answers reach the Java side only through
     * its methods.
     */
    private Submission submissionStub = new Submission();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questionnaire);
        volleyTool = new VolleyTool(this);
        saving = false;
        id = getIntent().getStringExtra("id");
        name = getIntent().getStringExtra("name");
        count = getIntent().getIntExtra("count", 0);
        submitted = getIntent().getBooleanExtra("submitted", false);
        initTopBar();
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

        // Frees the WebView once the activity is gone.
        if (null != container) {
            container.destroy();
        }
    }

    private void initTopBar() {
        if (isTopBarAwared()) {
            final TextView title = getTitleText();
            title.setText(name);
            title.setVisibility(View.VISIBLE);

            final ImageButton leftBtn = getLeftBtn();
            leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
            leftBtn.setVisibility(View.VISIBLE);
            leftBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    QuestionnaireActivity.this.finish();
                }
            });

            final TextView rightBtnText = getRightBtnText();
            rightBtnText.setText("提交");
            rightBtnText.setTextColor(getResources().getColor(R.color.light_green));
            rightBtnText.setVisibility(View.VISIBLE);
            // Gives press feedback: a down touch darkens the text, and an up touch restores it and
            // submits. Other actions are not consumed.
            rightBtnText.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    boolean consumed = true;

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            rightBtnText.setTextColor(getResources().getColor(R.color.black));
                        break;
                        case MotionEvent.ACTION_UP:
                            rightBtnText.setTextColor(getResources().getColor(R.color.light_green));
                            submitQuestionnaireNow();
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
        this.answerProgress = (ProgressBar) findViewById(R.id.progress_answer);
        this.questionsCountText = (TextView) findViewById(R.id.text_questions_count);

        this.container = (WebView) findViewById(R.id.container);
        // JavaScript must be on, because both the submit call and the page's calls through the
        // "submission" interface depend on it.
        this.container.getSettings().setJavaScriptEnabled(true);
        this.container.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.container.getSettings().setUseWideViewPort(true);
        this.container.setHorizontalScrollBarEnabled(false);
        this.container.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.container.addJavascriptInterface(submissionStub, "submission");
        this.container.setWebViewClient(localWebViewClient);
        this.container.setWebChromeClient(new WebChromeClient());

        displayQuestionnaire();
    }

    /**
     * Resets progress to 0 and loads the asset named after id; for example, id "q1" loads
     * questionnaire/q1.html. A questionnaire already submitted is still shown, with a toast.
     */
    private void displayQuestionnaire() {
        answerProgress.setProgress(0);
        questionsCountText.setText("本调查共包括" + count + "个问题");

        final String url = "file:///android_asset/questionnaire/" + id + ".html";
        container.loadUrl(url);

        if (submitted) {
            displayToast("该问卷您已经填写过", Toast.LENGTH_SHORT);
        }
    }

    private void submitQuestionnaireNow() {
        // The page function is run by URL; the Java side then gets the answers in
        // Submission.questionnaireDataLoaded, whose handling closes the dialog shown here.
        if (!submitted) {
            displayMessageDialog("正在上传问卷");

            final StringBuilder url = new StringBuilder("");
            url.append("javascript:loadQuestionnaireData()");

            container.loadUrl(url.toString());
        } else {
            displayToast("您已经填写过该问卷", Toast.LENGTH_SHORT);
        }
    }

    /**
     * question is a 0-based index: with count 10, question 2 gives round(100 × 3 / 10) = 30 and
     * question 9 gives 100. The cap at 100 also covers indexes past count, and count 0, where the
     * float division gives infinity.
     */
    private void updateAnswerProgress(final int question) {
        int rate = Math.round(100.0f * (question + 1) / count);
        rate = Math.min(100, rate);
        answerProgress.setProgress(rate);
    }

    /**
     * A question counts as answered when it has non-empty text or a non-empty answers array. The
     * loop stops at the first unanswered question, and its id (0 if absent) is used to move the
     * page. A null array skips both branches, so nothing is sent.
     */
    private void saveQuestionnaireNow(final JSONArray allAnswers) {

        boolean completed = true;
        int questionId = -1;
        final int size = (null != allAnswers) ? allAnswers.length() : 0;

        for (int i = 0; i < size; i++) {
            final JSONObject questionJSON = allAnswers.optJSONObject(i);
            final int id = questionJSON.optInt("id", 0);

            final JSONArray answers = questionJSON.optJSONArray("answers");
            final String input = questionJSON.optString("text", "");

            if (toolbox.isEmptyString(input) && (null == answers || answers.length() == 0)) {
                completed = false;
                questionId = id;
                break;
            }
        }

        if (!completed) {
            displayToast("请完整填写问卷", Toast.LENGTH_SHORT);
            dismissMessageDialog();

            final StringBuilder filljs = new StringBuilder("");
            filljs.append("javascript:navi2Question(").append(questionId).append(")");

            final String url = filljs.toString();

            // questionnaireDataLoaded reaches this point on a WebView background thread, so
            // loadUrl is posted to the view's UI thread.
            container.post(new Runnable() {

                @Override
                public void run() {
                    container.loadUrl(url);
                }
            });
        } else if (!saving && null != allAnswers) {
            saving = true;
            final String serviceUrl = toolbox.getAppServiceUrl(this);
            // The token stored under "token" in shared preferences is sent with the answers.
            final String jwt = toolbox.getSharedPreference(this, "token");

            HttpRPC.requestQuestionnaireSubmit(volleyTool, 
                    serviceUrl, 
            new Listener<String>() {

                @Override
                public void onResponse(final String response) {
                    saving = false;
                    dismissMessageDialog();

                    // Here status is a boolean; a missing key or an unparsable body counts as
                    // failure.
                    boolean status = false;
                    String message = null;
                    String score = null;
                    if (!toolbox.isEmptyString(response)) {
                        try {
                            final JSONObject json = toolbox.buildJSONObject(response);
                            status = json.optBoolean("status", false);
                            message = json.optString("message", "");
                            score = json.optString("score", "");
                        } catch (final JSONException e) {
                            /**
                             * 不处理任何异常
                             */
                        }
                    }

                    // On success the screen closes; otherwise the server message or a generic
                    // toast is shown and the user can submit again.
                    if (status) {
                        displayToast("问卷提交成功", Toast.LENGTH_SHORT);
                        onQuestinnaireSubmitted(score);
                    } else if (!toolbox.isEmptyString(message)) {
                        displayToast(message, Toast.LENGTH_SHORT);
                    } else {
                        displayToast("问卷提交出错", Toast.LENGTH_SHORT);
                    }
                } 

            }, new ErrorListener() {

                @Override
                public void onErrorResponse(final VolleyError error) {
                    // Both callbacks clear saving and close the dialog, so another attempt is
                    // possible.
                    saving = false;
                    dismissMessageDialog();
                    toolbox.error(QuestionnaireActivity.this, "", error);
                }
            }, 

            jwt, id, allAnswers, REQUEST_TAG);
        }
    }

    private void onQuestinnaireSubmitted(final String score) {
        finish();
    }

    private WebViewClient localWebViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
        }

        // Every link opens in this same WebView; returning true keeps the link from being handed
        // to another app.
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            view.loadUrl(url);
            return true;
        }
    };

    private final class Submission {

        /**
         * Receives the page's data as a JSON string with an "allAnswers" array; bad JSON is logged
         * and nothing is submitted.
         */
        @JavascriptInterface
        public void questionnaireDataLoaded(final String data) {
            try {
                final JSONObject json = toolbox.buildJSONObject(data);
                final JSONArray allAnswers = json.optJSONArray("allAnswers");
                saveQuestionnaireNow(allAnswers);
            } catch (final JSONException e) {
                toolbox.error(QuestionnaireActivity.this, "", e);
            }
        }

        /**
         * v is passed on as the question index that updateAnswerProgress turns into a percentage.
         */
        @JavascriptInterface
        public void progressUpdated(final int v) {
            updateAnswerProgress(v);
        }

        /**
         * Lets the page show a toast; empty messages are ignored.
         */
        @JavascriptInterface
        public void displayMessage(final String msg) {
            if (!toolbox.isEmptyString(msg)) {
                displayToast(msg, Toast.LENGTH_SHORT);
            }
        }
    }
}
