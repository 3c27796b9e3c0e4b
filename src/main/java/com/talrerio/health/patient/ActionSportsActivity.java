/*
 * Shows sports advice for the signed-in user on two tabs, one for how to exercise and one for what
 * to avoid, each backed by its own ListView. Tab changes go through switchSportsSuggesion, which
 * restyles the tabs and calls displaySportsSuggestion. That method draws the selected list at once
 * from advice cached per user in UserSpec, or from built-in sample data in test-data mode. Only
 * the first selection, made from init, also fetches fresh advice from the server, stores it in
 * UserSpec and redraws the current tab.
 */
package com.talrerio.health.patient;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.adapter.SimpleTextAdapter;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionSportsActivity extends LocalTopBarActivity {
    
    private enum SuggestionCategory {
        How,
        Avoid;
    }
    
    private static final String REQUEST_TAG = ActionSportsActivity.class.getName();
    
    private VolleyTool volleyTool = null;
    
    /**
     * Starts null, so the first switchSportsSuggesion call from init always passes the change
     * check.
     */
    private SuggestionCategory currentSuggestionCategory;
    
    private ListView howList;
    private ListView avoidList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_action_sports);
	
	volleyTool = new VolleyTool(this);
	
	this.initTopBar();
	this.init();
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

	// Cancels a pending advice request so its reply cannot redraw or cache for a destroyed screen.
	volleyTool.cancelAll(REQUEST_TAG);
	volleyTool.stop();
    }
    
    private void initTopBar() {
	if (this.isTopBarAwared()) {
	    TextView title = this.getTitleText();
	    title.setText(R.string.sports_cn);
	    title.setVisibility(View.VISIBLE);

	    ImageButton leftBtn = this.getLeftBtn();
	    leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
	    leftBtn.setVisibility(View.VISIBLE);
	    leftBtn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    
		    finish();
		}
	    });
	}
    }
    
    /**
     * Declared here beside init, which binds them; switchSportsSuggesion restyles both.
     */
    private TextView tabSportsHow;
    private TextView tabSportsAvoid;
    
    private void init() {
	tabSportsHow = (TextView) findViewById(R.id.tab_sports_how);
	tabSportsAvoid = (TextView) findViewById(R.id.tab_sports_avoid);
	
	howList = (ListView) findViewById(R.id.list_how);
	avoidList = (ListView) findViewById(R.id.list_avoid);
	
	tabSportsHow.setOnClickListener(new View.OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
		// Tab taps never force a reload, so the server is queried only from the initial call in
		// init.
		switchSportsSuggesion(SuggestionCategory.How, false);
	    }
	});
	
	tabSportsAvoid.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		switchSportsSuggesion(SuggestionCategory.Avoid, false);
	    }
	});
	
	boolean test = toolbox.isTestDataMode(this);
	if (test) {
		displayToast("使用测试数据中", Toast.LENGTH_SHORT);
	}
	
	// Selects the How tab and forces this screen's single server fetch.
	switchSportsSuggesion(SuggestionCategory.How, true);
    }
    
    private void switchSportsSuggesion(SuggestionCategory suggestionCategory, boolean forceReload) {
	// Tapping the tab that is already selected does nothing, not even a redraw.
	if (currentSuggestionCategory != suggestionCategory) {
	    currentSuggestionCategory = suggestionCategory;
	    
	    final int colorNotSelected = this.getResources().getColor(R.color.light_green);
	    final int colorSelected = this.getResources().getColor(R.color.white);
	    
	    // 全部置未选择样式
	    tabSportsHow.setBackgroundResource(R.drawable.background_tab_not_selected);
	    tabSportsHow.setTextColor(colorNotSelected);
	    
	    tabSportsAvoid.setBackgroundResource(R.drawable.background_tab_not_selected);
	    tabSportsAvoid.setTextColor(colorNotSelected);
	    
	    // After both tabs are reset, only the chosen tab gets the selected background and white
	    // text.
	    if (currentSuggestionCategory == SuggestionCategory.How) {
		tabSportsHow.setBackgroundResource(R.drawable.background_tab_selected);
		tabSportsHow.setTextColor(colorSelected);
		
	    } else if (currentSuggestionCategory == SuggestionCategory.Avoid) {
		tabSportsAvoid.setBackgroundResource(R.drawable.background_tab_selected);
		tabSportsAvoid.setTextColor(colorSelected);
		
	    } else {
		// Do-Nothing.
	    }
	    
	    displaySportsSuggestion(currentSuggestionCategory, forceReload);
	}
	
	return;
    }
    
    private void displaySportsSuggestion(final SuggestionCategory suggestionCategory, boolean forceReload) {
	// Draws from local data first, so the list appears before, or without, a server reply.
	if (SuggestionCategory.How == suggestionCategory) {
	    displaySportsHow();
	} else if (SuggestionCategory.Avoid == suggestionCategory) {
	    displaySportsAvoid();
	} else {
	    // Do-Nothing.
	}
	
	// In test-data mode the server is never queried and the sample data stays on screen.
	if (forceReload && !toolbox.isTestDataMode(this)) {
	    final Activity self = this;
	    
	    String userIdString = toolbox.getSharedPreference(this, "userId");
	    // A missing or empty userId preference falls back to user 0 as the cache key.
	    final int userId = !toolbox.isEmptyString(userIdString) ? Integer.parseInt(userIdString) : 0;
	    
	    String appServiceUrl = toolbox.getAppServiceUrl(this);
	    String token = toolbox.getSharedPreference(this, "token");
	    
	    HttpRPC.requestSportsAdviceQuery(volleyTool, appServiceUrl, new Response.Listener<String>() {

		@Override
		public void onResponse(String response) {
		    
		    System.out.println(response);
		    
		    if (!toolbox.isEmptyString(response)) {
			try {
			    JSONObject advice = toolbox.buildJSONObject(response);
			    
			    // The whole parsed reply is cached under this user. displaySportsHow and
			    // displaySportsAvoid later read its status, how and avoid fields.
			    UserSpec.setSportAdvices(self, userId, advice);
			    
			    // forceReload false so this reply does not trigger another request. It redraws the
			    // category currently selected.
			    displaySportsSuggestion(currentSuggestionCategory, false);
			    
			} catch (JSONException e) {
		    	// Do-Nothing
		        }
		    }
		}}, new Response.ErrorListener() {

		    @Override
		    public void onErrorResponse(VolleyError error) {
			
			// Only reports the error; whatever was drawn from the cache stays on screen.
			toolbox.error(self, "", error);
		    }
		}, token, REQUEST_TAG);
	}
	
	return;
    }
    
    private void displaySportsHow() {
	howList.setVisibility(View.VISIBLE);
	avoidList.setVisibility(View.GONE);

	JSONObject advice = null;
	
	boolean test = toolbox.isTestDataMode(this);
	if (test) {
	    advice = buildeAdviceTestData();
	    
	} else {
	    String userIdString = toolbox.getSharedPreference(this, "userId");
	    int userId = !toolbox.isEmptyString(userIdString) ? Integer.parseInt(userIdString) : 0;
	    advice = UserSpec.getSportAdvices(this, userId);
	}
	
	// With no cached advice the adapter is left untouched, so on first display the list stays
	// empty.
	if (advice != null) {
	    List<String> texts = new ArrayList<String>();
	    
	    boolean status = advice.optBoolean("status", false);
	    // A false or missing status still sets an adapter, but one with no rows.
	    if (status) {
		JSONArray how = advice.optJSONArray("how");
		if (how != null) {
		    for (int i = 0; i < how.length(); i++) {
			JSONObject j = how.optJSONObject(i);
			
			String method = j.optString("method", "");
			String reason = j.optString("reason", "");
			
			// Rows are numbered from 1. For example, entry 0 with method Walk and reason Low
			// impact becomes 1、Walk, a CRLF, then Low impact.
			texts.add((i + 1) + "、" + method + "\r\n" + reason);
		    }
		}
		
	    } else {
		// Do-Nothing
	    }
	    
	    SimpleTextAdapter adapter = new SimpleTextAdapter(this, R.layout.row_advice_list);
	    adapter.setTexts(texts);
	    
	    howList.setAdapter(adapter);
	}
    }
    
    /**
     * Mirrors displaySportsHow but shows avoidList and reads the avoid array, whose entries hold
     * the text under badMethod instead of method.
     */
    private void displaySportsAvoid() {
	howList.setVisibility(View.GONE);
	avoidList.setVisibility(View.VISIBLE);

	JSONObject advice = null;
	
	boolean test = toolbox.isTestDataMode(this);
	if (test) {
	    advice = buildeAdviceTestData();

	} else {
	    String userIdString = toolbox.getSharedPreference(this, "userId");
	    int userId = !toolbox.isEmptyString(userIdString) ? Integer.parseInt(userIdString) : 0;
	    advice = UserSpec.getSportAdvices(this, userId);
	}
	
	if (advice != null) {
	    List<String> texts = new ArrayList<String>();
	    
	    boolean status = advice.optBoolean("status", false);
	    if (status) {
		JSONArray how = advice.optJSONArray("avoid");
		if (how != null) {
		    for (int i = 0; i < how.length(); i++) {
			JSONObject j = how.optJSONObject(i);
			
			String badMethod = j.optString("badMethod", "");
			String reason = j.optString("reason", "");
			
			texts.add((i + 1) + "、" + badMethod + "\r\n" + reason);
		    }
		}
		
	    } else {
		// Do-Nothing
	    }
	    
	    SimpleTextAdapter adapter = new SimpleTextAdapter(this, R.layout.row_advice_list);
	    adapter.setTexts(texts);
	    
	    avoidList.setAdapter(adapter);
	}
    }
    
    /**
     * Sample advice shaped like a server reply: status true, six how entries and four avoid
     * entries, each numbered from 1 in its text.
     */
    private JSONObject buildeAdviceTestData() {
	JSONObject json = new JSONObject();
	
	try {
	    json.put("status", true);
	    
	    JSONArray how = new JSONArray();
	    for (int i = 0; i < 6; i++) {
		JSONObject j = new JSONObject();
		j.put("method", "如何运动__" + (i + 1));
		j.put("reason", "如何运动解说__" + (i + 1));
		how.put(j);
	    }
	    json.put("how", how);
	    
	    JSONArray avoid = new JSONArray();
	    for (int i = 0; i < 4; i++) {
		JSONObject j = new JSONObject();
		j.put("badMethod", "错误方式__" + (i + 1));
		j.put("reason", "错误方式解说__" + (i + 1));
		avoid.put(j);
	    }
	    json.put("avoid", avoid);
	    
	} catch (JSONException e) {
	    // DO-NOTHINGF
	}
	
	return json;
    }
}
