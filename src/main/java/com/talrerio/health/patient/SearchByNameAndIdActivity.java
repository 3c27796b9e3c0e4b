/*
 * Searches for doctors when the keyboard's search action fires: a keyword starting with a Chinese
 * character is sent as a name search, and anything else as an ID search. When the response has
 * doctors, a new DoctorsListFragment is placed in the results container; an empty list shows the
 * no-results layout instead. The VolleyTool queue runs between onResume and onPause, and onDestroy
 * cancels the requests tagged with REQUEST_TAG.
 */
package com.talrerio.health.patient;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.fragment.DoctorsListFragment;
import com.talrerio.health.patient.rpc.HttpRPC;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按姓名或ID搜索医生
 *
 */
public class SearchByNameAndIdActivity extends LocalBaseFragmentActivity {
	private static final String REQUEST_TAG = SearchByNameAndIdActivity.class.getName();
	
	private VolleyTool volleyTool = null;
	
	private EditText keywordText;
	private TextView cancelView;
	private LinearLayout noResultsLayout;
	private FrameLayout resultsContainerLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_by_name_and_id);
		volleyTool = new VolleyTool(this);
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
	
	private void init() {
		keywordText = (EditText) findViewById(R.id.text_keyword);
		cancelView = (TextView) findViewById(R.id.tv_cancel);
		noResultsLayout = (LinearLayout) findViewById(R.id.layout_no_results);
		resultsContainerLayout = (FrameLayout) findViewById(R.id.layout_results_container);
		
		keywordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false ;
				
				// Only the search action is consumed; other editor actions return false. An empty
				// keyword is still consumed, but no request is sent.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String keyword = toolbox.readText(keywordText);
					
					// 以汉字开头按姓名搜索，否则按ID搜索
					if (!toolbox.isEmptyString(keyword))
					{
						char ch = keyword.charAt(0);
						// Only the first character decides the search type: "张三" searches by name,
						// while "1024" and "Li" both search by ID.
						if (toolbox.isChinese(ch))
							searchDoctorsByName(keyword);
						else
							searchDoctorsById(keyword);
					}
					
					result = true;
				}
				
				return result;
			}
		});
		
		cancelView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					cancelView.setTextColor(getResources()
							.getColor(R.color.black));
					break;
					
				case MotionEvent.ACTION_UP:
					cancelView.setTextColor(getResources().getColor(
							R.color.light_green));
					finish();
					break;
					
				default:
					result = false;
					break;
				}
				
				return result;
			}
		});
	}
	
	/**
	 * 按医生ID搜索医生
	 * @param keyword
	 */
	private void searchDoctorsById(String keyword)
	{
		searchDoctorsByIdOrName(keyword, "DOCTORID");
	}
	
	/**
	 * 按医生姓名搜索医生
	 * @param keyword
	 */
	private void searchDoctorsByName(String keyword)
	{
		searchDoctorsByIdOrName(keyword, "DOCTORNAME");
	}
	
	/**
	 * searchBy is sent to the server as the search type, alongside the stored token, the keyword
	 * and REQUEST_TAG. A progress dialog stays up until one of the listeners dismisses it.
	 */
	private void searchDoctorsByIdOrName(String keyword, final String searchBy)
	{
		String appServiceUrl = toolbox.getAppServiceUrl(this);
		String token = toolbox.getSharedPreference(this, "token");
		
		displayMessageDialog("正在搜索，请稍候");
		
		final Activity activity = this;
		
		HttpRPC.requestDoctorSearch(
			volleyTool,
			appServiceUrl,
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					dismissMessageDialog();
					
					boolean isResponseEmpty = toolbox.isEmptyString(response);
					// An empty response closes the dialog and shows nothing.
					if (isResponseEmpty)
						return;
					
					try {
						JSONObject json = toolbox.buildJSONObject(response);
						boolean status = json.optBoolean("status");
						
						if (!status)
						{
							String message = json.optString("message", "操作失败");
							displayToast(message, Toast.LENGTH_SHORT);
						}
						else
						{
							JSONArray doctors = json.optJSONArray("doctors");
							// A missing "doctors" array leaves the previous results on screen. An
							// empty array goes on to displayDoctors, which shows the no-results
							// layout.
							if (doctors != null)
							{
								displayDoctors(doctors);
							}
						}
					} catch (JSONException e) {
						// A parse failure shows a toast, and the error is not logged.
						displayToast("查询出错", Toast.LENGTH_SHORT);
					}
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					dismissMessageDialog();
					toolbox.error(activity, "", error);
					displayToast("查询出错", Toast.LENGTH_SHORT);
				}
			},
			token, searchBy, keyword,
			REQUEST_TAG
		);
	}
	
	private void displayDoctors(JSONArray doctors)
	{
		if (doctors != null && doctors.length() > 0)
		{
			noResultsLayout.setVisibility(View.GONE);
			resultsContainerLayout.setVisibility(View.VISIBLE);
			
			// The container's existing child views are removed before the new fragment is added,
			// so only the latest results are shown.
			resultsContainerLayout.removeAllViews();
			
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			
			Bundle bundle = new Bundle();
			bundle.putString("doctors", doctors.toString());
			// The fragment receives the doctors array as its JSON text under the key "doctors".
			Fragment fragment = Fragment.instantiate(this, DoctorsListFragment.class.getName(), bundle);
			
			ft.add(R.id.layout_results_container, fragment, null);
			
			// commit is asynchronous, so the fragment's view appears once the transaction runs.
			ft.commit();
		}
		else
		{
			resultsContainerLayout.setVisibility(View.GONE);
			noResultsLayout.setVisibility(View.VISIBLE);
		}
	}

}
