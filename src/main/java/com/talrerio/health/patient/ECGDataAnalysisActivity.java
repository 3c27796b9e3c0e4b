/*
 * Shows the ECG analysis result for the record whose "id" and "time" extras started this activity.
 * The screen asks the service for the analysis through HttpRPC on a VolleyTool and fills three
 * text views from the JSON reply. It keeps the reply in the analysis field so the view-ECG button
 * can later open ImageViewActivity with the reply's image URL. All requests carry REQUEST_TAG,
 * which lets onDestroy cancel any that are still pending. The Volley tool is started in onResume
 * and stopped in onPause.
 */
package com.talrerio.health.patient;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ECGDataAnalysisActivity extends LocalTopBarActivity {

	
	/**
	 * The class name serves as the tag for every request this screen sends, so cancelAll in
	 * onDestroy can drop exactly these requests.
	 */
	private static final String REQUEST_TAG = ECGDataAnalysisActivity.class.getName();
	
	private VolleyTool volleyTool = null;
	
	/**
	 * Stays null until a reply has been parsed, so a tap on the view-ECG button before then does
	 * nothing in displayECGImage.
	 */
	private JSONObject analysis;
	
	private TextView analysisTextView;
	
	private TextView diagnoseTextView;
	
	private TextView analysisTimeTextView;
	
	private ImageButton viewECGBtn;
		
	private String id;
	
	/**
	 * Epoch milliseconds from the "time" extra. A missing extra gives 0, which is shown as the
	 * epoch start in the default time zone.
	 */
	private long time;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecg_data_analysis);
		volleyTool = new VolleyTool(this);
		this.id = this.getIntent().getStringExtra("id");
		this.time = this.getIntent().getLongExtra("time", 0);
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
		// Pending requests are cancelled before the tool stops, so no reply callback writes to
		// this screen's views after it is destroyed.
		volleyTool.cancelAll(REQUEST_TAG);
		volleyTool.stop();
	}


	private void initTopBar() {
		if (isTopBarAwared()) {
			TextView titleText = this.getTitleText();
			titleText.setText("心电结果");
			titleText.setVisibility(View.VISIBLE);
			ImageButton btn = this.getLeftBtn();
			btn.setBackgroundResource(R.drawable.ic_arrow_backward);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
	
	private void init(){
		analysisTextView = (TextView)findViewById(R.id.tv_analysis);
		diagnoseTextView = (TextView)findViewById(R.id.tv_diagnose);
		analysisTimeTextView = (TextView)findViewById(R.id.tv_analysis_time);
		viewECGBtn = (ImageButton)findViewById(R.id.btn_view_ecg);
		viewECGBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayECGImage();
			}
		});
		// This must run after setContentView and after id is read, because the query sends id and
		// the callbacks write to the views looked up above.
		displayAnalysis();
	}
	
	private void displayAnalysis(){
		String url = toolbox.getAppServiceUrl(this);
		String token = toolbox.getSharedPreference(this, "token");
		final Activity activity = this;
		HttpRPC.requestECGDataAnalysisQuery(volleyTool, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try{
					JSONObject json = toolbox.buildJSONObject(response);
					// A reply that cannot be parsed disables the image button. A network error
					// only logs and shows a toast, leaving the button in its layout state.
					displayAnalysis(json);
				}catch(JSONException e){
					displayToast("查询分析报告出错", 0);
					viewECGBtn.setEnabled(false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				toolbox.error(activity, error.getMessage(), error);
				displayToast("查询分析报告出错", 0);
			}
		}, token, id, REQUEST_TAG);
	}
	
	/**
	 * The reply is stored even when status is false. displayECGImage is reached only through the
	 * button, which is disabled on that path.
	 */
	private void displayAnalysis(JSONObject analysis){
		this.analysis = analysis;
		boolean status = analysis.optBoolean("status", false);
		if(status){
			JSONArray report = analysis.optJSONArray("report");
			StringBuilder buff = new StringBuilder("");
			if(report != null){
				int len = report.length();
				// Lines are joined with CRLF and no trailing separator, so ["a","b"] becomes
				// "a\r\nb". A missing or non-array "report" leaves the view empty.
				for(int i = 0; i < len; i++){
					buff.append(report.optString(i));
					if(i < (len - 1)){
						buff.append("\r\n");
					}
				}
			}
			this.analysisTextView.setText(buff.toString());
			JSONArray diagnosis = analysis.optJSONArray("diagnosis");
			buff = new StringBuilder("");
			if(diagnosis != null){
				int len = diagnosis.length();
				for(int i = 0; i < len; i++){
					buff.append(diagnosis.optString(i));
					if(i < (len - 1)){
						buff.append("\r\n");
					}
				}
			}
			this.diagnoseTextView.setText(buff.toString());
			
			// The shown time is the intent's timestamp, not a field from the reply.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar c = Calendar.getInstance(Locale.getDefault());
			c.setTimeInMillis(this.time);
			this.analysisTimeTextView.setText(format.format(c.getTime()));
			
			String image = analysis.optString("image", "");
			// The button is enabled only when the reply carries a non-empty image URL, which is
			// the same test displayECGImage applies before opening the viewer.
			if(!toolbox.isEmptyString(image)){
				this.viewECGBtn.setEnabled(true);
			}else{
				this.viewECGBtn.setEnabled(false);
			}
		}else{
			// The server's message is preferred. An empty one falls back to a generic error toast.
			String message = analysis.optString("message", "");
			if(toolbox.isEmptyString(message)){
				displayToast("查询出错", 0);
			}else{
				displayToast(message, 0);
			}
			this.viewECGBtn.setEnabled(false);
		}
	}
	
	private void displayECGImage(){
		if(this.analysis != null){
			String image = this.analysis.optString("image", "");
			if(!toolbox.isEmptyString(image)){
				Bundle data = new Bundle();
				data.putString("imageUrl", image);
				toolbox.startActivity(this, ImageViewActivity.class, data);
			}
		}
	}
}
