/*
 * Shows the questionnaires bundled in the app's assets as a tappable list and opens one in
 * QuestionnaireActivity. On every resume the asset list is reloaded into localQuestionnaires and
 * its ids are sent in a status query. The reply fills the submitted map, and only after that is
 * the list adapter rebuilt, on success and on failure alike. A tap looks up the questionnaire by
 * list position. It opens only if the server reported a status for that id, or in develop mode
 * regardless.
 */
package com.talrerio.health.patient;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.adapter.SimpleCommandListAdapter;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.obj.Questionnaire;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ActionQuestionnaireActivity extends LocalTopBarActivity {
	
	private static final String REQUEST_TAG = ActionQuestionnaireActivity.class.getName();
	
	private static final String QUESTIONNAIRE_DIR = "questionnaire";
	private static final String CATEGORY_FILE_NAME = "all.json";
	
	private VolleyTool volleyTool = null;
	
	private ListView questionnairesList;
	/**
	 * Refilled on every resume. List rows are built in this order, so a row position is an index
	 * into this list.
	 */
	private List<Questionnaire> localQuestionnaires = new ArrayList<Questionnaire>();
	
	/**
	 * Server-reported submission flags keyed by questionnaire id. Entries are only added or
	 * overwritten and never removed, so ids reported on an earlier resume stay here even if a
	 * later query fails.
	 */
	private Map<String, Boolean> submitted = new HashMap<String, Boolean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_action_questionnaire);
		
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
		
		// The queue is restarted before displayQuestionnaires issues its request, because onPause
		// stopped it.
		volleyTool.start();
		
		this.displayQuestionnaires();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Drops requests still pending under this screen's tag, so their listeners are not run
		// after the activity is gone.
		volleyTool.cancelAll(REQUEST_TAG);
		volleyTool.stop();
	}

	private void initTopBar() {
		if (this.isTopBarAwared()) {
			TextView title = this.getTitleText();
			title.setText(R.string.questionnaire_cn);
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
	
	private void init() {
		questionnairesList = (ListView) findViewById(R.id.list_questionnaires);
		
		questionnairesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				displayQuestionnaireInNewWindow(position);
			}
		});
	}
	
	private void displayQuestionnaires() {
		// Cleared first so that repeated resumes do not append duplicate copies of the same asset
		// entries.
		this.localQuestionnaires.clear();
		
		final List<Questionnaire> list = this.loadLocalQuestionnaires();
		if (list != null) {
			this.localQuestionnaires.addAll(list);
		}
		
		final List<String> qids = new ArrayList<String>();
		for (Questionnaire q : this.localQuestionnaires) {
			qids.add(q.getId());
		}
		
		String appServiceUrl = toolbox.getAppServiceUrl(this);
		String token = toolbox.getSharedPreference(this, "token");
		// The list is not drawn until this request answers, and both listeners end in
		// displayQuestionnairesNow.
		HttpRPC.requestQuestionnaireStatusQuery(volleyTool, appServiceUrl, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				
				boolean status = false;
				String error = null;
				JSONArray result = null;
				
				// An empty body or unparsable JSON leaves status false and error null, which leads
				// to the fallback toast below.
				if (!toolbox.isEmptyString(response)) {
					try {
						JSONObject json = toolbox.buildJSONObject(response);
						status = json.optBoolean("status", false);
						error = json.optString("message", "");
						result = json.optJSONArray("result");
					} catch (JSONException e) {
						// Do-Nothing
					}
				}
				
				if (status) {
					// A missing result array counts as zero entries. If the same qid appears
					// twice, the later entry wins.
					int count = result != null ? result.length() : 0;
					for (int index = 0; index < count; index++) {
						JSONObject j = result.optJSONObject(index);
						
						String qid = j.optString("qid", "");
						boolean s = j.optBoolean("submitted", false);
						
						submitted.put(qid, s);
					}
					
				} else {
					// optString defaults the message to the empty string, so a fixed fallback text
					// is shown when the server gave no message.
					if (toolbox.isEmptyString(error)) {
						displayToast("查询出错", Toast.LENGTH_SHORT);
					} else {
						displayToast(error, Toast.LENGTH_SHORT);
					}
				}
				
				displayQuestionnairesNow();
			}},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						
						toolbox.error(ActionQuestionnaireActivity.this, "", error);
						
						// On a network error the list is still drawn from the assets, but no
						// submitted flags are added. Taps on questionnaires without an earlier
						// flag therefore reach the not-loaded branch.
						displayQuestionnairesNow();
					}},
				token, qids, REQUEST_TAG);
		
		return;
	}
	
	private void displayQuestionnairesNow() {
		List<SimpleCommandListAdapter.SimpleCommandItem> commandItems = new ArrayList<SimpleCommandListAdapter.SimpleCommandItem>();
		
		for (Questionnaire q : this.localQuestionnaires) {
			SimpleCommandListAdapter.SimpleCommandItem commandItem = new SimpleCommandListAdapter.SimpleCommandItem();
			
			// Ids are matched case-insensitively to pick a cover icon. Any other id, including the
			// empty default from loading, gets the default image.
			if ("Q001".equalsIgnoreCase(q.getId())) {
				commandItem.setCommandIconId(R.drawable.ic_cover_q001);
				
			} else if ("Q002".equalsIgnoreCase(q.getId())) {
				commandItem.setCommandIconId(R.drawable.ic_cover_q002);
				
			} else if ("Q003".equalsIgnoreCase(q.getId())) {
				commandItem.setCommandIconId(R.drawable.ic_cover_q003);
				
			} else {
				commandItem.setCommandIconId(R.drawable.ic_local_image_default);
			}
			
			commandItem.setCommandName(q.getName());
			commandItem.setNaviIconId(R.drawable.ic_arrow_forward_min);
			
			commandItems.add(commandItem);
		}
		
		SimpleCommandListAdapter adapter = new SimpleCommandListAdapter(this);
		adapter.setCommandItemes(commandItems);
		questionnairesList.setAdapter(adapter);
	}
	
	private void displayQuestionnaireInNewWindow(int position) {
		// Guards against a row position from an adapter built before localQuestionnaires was
		// refilled.
		if (position < 0 || position >= this.localQuestionnaires.size()) {
			return;
		}
		
		Questionnaire q = this.localQuestionnaires.get(position);
		
		String qid = q.getId();
		boolean qSubmitted = false;
		
		// A present key means the server answered for this id, whatever its submitted value. That
		// value is passed to QuestionnaireActivity as "submitted".
		if (submitted.containsKey(qid)) {
			qSubmitted = submitted.get(qid);
			
			Bundle bundle = new Bundle();
			bundle.putString("id", q.getId());
			bundle.putString("name", q.getName());
			bundle.putInt("count", q.getCount());
			bundle.putBoolean("submitted", qSubmitted);
			
			toolbox.startActivity(this, QuestionnaireActivity.class, bundle,
					R.anim.in_from_right, R.anim.out_to_left);
			
		} else {
			// Without a server status the questionnaire opens only in develop mode, and then
			// always as not submitted.
			boolean test = toolbox.isDevelopMode(this);
			if (!test) {
				displayToast("载入问卷出错，请检查网络环境", Toast.LENGTH_SHORT);
				
			} else {
				displayToast("处于开发者模式，始终打开问卷", Toast.LENGTH_SHORT);
				
				Bundle bundle = new Bundle();
				bundle.putString("id", q.getId());
				bundle.putString("name", q.getName());
				bundle.putInt("count", q.getCount());
				bundle.putBoolean("submitted", qSubmitted);
				
				toolbox.startActivity(this, QuestionnaireActivity.class, bundle,
						R.anim.in_from_right, R.anim.out_to_left);
			}
		}
		
		return;
	}
	
	private List<Questionnaire> loadLocalQuestionnaires() {
		List<Questionnaire> all = new ArrayList<Questionnaire>();
		
		InputStream is = null;
		try {
			is = getAssets().open(QUESTIONNAIRE_DIR + System.getProperty("file.separator") + CATEGORY_FILE_NAME);
			
			StringBuilder b = new StringBuilder("");
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
			String line;
			while ((line = br.readLine()) != null) {
				// Line breaks are dropped while joining; JSON needs no breaks between tokens.
				b.append(line);
			}
			
			JSONTokener tokener = new JSONTokener(b.toString());
			// A top-level value that is not an array fails this cast and is caught below.
			JSONArray array = (JSONArray) tokener.nextValue();
			
			int length = array.length();
			for (int i = 0; i < length; i++) {
				JSONObject j = array.optJSONObject(i);
				
				Questionnaire qa = new Questionnaire();
				// Missing fields become an empty id or name and a count of 0.
				qa.setId( j.optString("id", "") );
				qa.setName( j.optString("name", "") );
				qa.setCount( j.optInt("count", 0) );
				
				all.add(qa);
			}
			
			return all;
			
		} catch (Exception e) {
			
			// Any failure is reported, and the entries added before it are still returned. For
			// example, if element 2 is not an object, j is null, the optString call throws, and
			// entries 0 and 1 come back.
			toolbox.error(this, "", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// Do-Nothing
				}
			}
		}
		
		return all;
	}
	
}
