/*
 * Loads a local JSON list of disease categories and diseases from assets and shows it grouped by
 * category, filtering it as the user types, with a side index of pinyin initials that scrolls the
 * list to a category. allDiseases is parsed once; after that, displayDiseaseByKeyword rebuilds
 * matchedDiseases and naviCategories from it on every keystroke, and each adapter keeps its own
 * copy of those lists. Tapping a disease row sends a doctor search through HttpRPC and opens
 * DoctorsListActivity with the returned doctors. The VolleyTool queue runs between onResume and
 * onPause, and onDestroy cancels the requests tagged with REQUEST_TAG.
 */
package com.talrerio.health.patient;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.obj.Disease;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 按疾病搜索医生
 *
 */
public class SearchByDiseaseActivity extends LocalBaseActivity {
	/**
	 * Tag attached to the doctor search request so onDestroy can cancel it if it is still pending.
	 */
	private static final String REQUEST_TAG = SearchByDiseaseActivity.class.getName();
	
	private VolleyTool volleyTool = null;
	
	private EditText keywordText;
	private TextView cancelView;
	private LinearLayout noResultsLayout;
	private FrameLayout resultsLayout;
	private ListView resultsList;
	private ListView naviList;
	
	/**
	 * Parsed contents of the asset file. It is filled on the first call to displayDiseaseByKeyword
	 * and reused after that. If parsing throws partway through, it keeps the entries added so far,
	 * and loading is retried only while it is still empty.
	 */
	private List<Disease> allDiseases = new ArrayList<Disease>();
	/**
	 * Flat list in display order, with each category row followed by its matching diseases. Row
	 * positions in resultsList index straight into this list, which the click listener and
	 * naviCategory both rely on.
	 */
	private List<Disease> matchedDiseases = new ArrayList<Disease>();
	private DiseaseAdapter adapter = null;
	private NaviAdapter naviAdapter = null;
	/**
	 * One pinyin initial per category that has matches, sorted. Two categories with the same
	 * initial add the same letter twice.
	 */
	private List<String> naviCategories = new LinkedList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_by_disease);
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
		// Cancelling before stopping the queue means a late search response is not delivered to a
		// destroyed activity.
		volleyTool.cancelAll(REQUEST_TAG);
		volleyTool.stop();
	}
	
	/**
	 * 初始化
	 */
	private void init() {
		keywordText = (EditText) findViewById(R.id.text_keyword);
		cancelView = (TextView) findViewById(R.id.tv_cancel);
		noResultsLayout = (LinearLayout) findViewById(R.id.layout_no_results);
		resultsLayout = (FrameLayout) findViewById(R.id.layout_results);
		resultsList = (ListView) findViewById(R.id.list_results);
		naviList = (ListView) findViewById(R.id.list_navi);
		
		keywordText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs a full re-filter on every text change. The filter works synchronously on
				// the UI thread over the whole list.
				String keyword = toolbox.readText(keywordText);
				displayDiseaseByKeyword(keyword);
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// Turns the text black on press, then restores green and closes the screen on release.
		// Other actions return false, so this listener does not consume them.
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
		
		resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A category row also reaches this point, but searchDoctorsByDisease ignores
				// anything whose type is not Disease.
				Disease disease = matchedDiseases.get(position);
				searchDoctorsByDisease(disease);
			}
		});
		
		adapter = new DiseaseAdapter(this);
		// The adapter copies the list it is given, so it has to be handed matchedDiseases again
		// after each rebuild, as displayDiseaseByKeyword does.
		adapter.setDiseases(matchedDiseases);
		resultsList.setAdapter(adapter);
		
		naviAdapter = new NaviAdapter(this);
		naviAdapter.setCategories(naviCategories);
		naviList.setAdapter(naviAdapter);
		
		// An empty keyword triggers the first load from assets and shows every category that has
		// at least one disease.
		displayDiseaseByKeyword("");
		cancelView.requestFocus();
	}
	
	/**
	 * 显示疾病列表
	 * @param keyword 搜索关键字
	 */
	private void displayDiseaseByKeyword(String keyword) {
		// Both shared lists are cleared first, because the rest of the method only appends to
		// them.
		matchedDiseases.clear();
		naviCategories.clear();
		
		if (allDiseases.size() == 0)
		{
			try {
				JSONArray array = loadDiseasesArray();
				for (int i=0; i<array.length(); i++)
				{
					JSONObject json = array.optJSONObject(i);
					
					Disease disease = new Disease();
					disease.setId(json.optString("id", ""));
					disease.setName(json.optString("name", ""));
					// Disease.Type.valueOf throws on a missing or unknown type, and a non-object
					// element makes json null. Either case lands in the catch, which stops loading
					// at that entry.
					disease.setType(Disease.Type.valueOf(json.optString("type", "")));
					disease.setCategoryId(json.optString("category", ""));

					allDiseases.add(disease);
				}
			}
			catch (Exception e)
			{
				// The failure is only logged. With nothing loaded, the screen falls through to the
				// no-results layout.
				toolbox.error(this, "", e);
			}
		}
		
		// categories collects the Category rows, and diseases maps a categoryId to the diseases
		// under it that match the keyword. Entries with any other type are ignored.
		List<Disease> categories = new LinkedList<Disease>();
		Map<String, List<Disease>> diseases = new HashMap<String, List<Disease>>();
		
		for (Disease disease : allDiseases)
		{
			if (Disease.Type.Category == disease.getType())
			{
				categories.add(disease);
			}
			else if (Disease.Type.Disease == disease.getType())
			{
				String categoryId = disease.getCategoryId();
				
				// A list is created for a category even when none of its diseases match, so empty
				// lists are skipped further down.
				List<Disease> list = diseases.get(categoryId);
				if (list == null)
				{
					list = new LinkedList<Disease>();
					diseases.put(categoryId, list);
				}
				
				if (toolbox.isEmptyString(keyword))
				{
					list.add(disease);
				}
				else
				{
					String name = disease.getName();
					// Case-sensitive substring match on the name: "itis" matches "Gastritis", but
					// "gas" does not. Category names are never matched against the keyword
					// themselves.
					if (name.indexOf(keyword) < 0)
						continue; // 不匹配
					else
						list.add(disease);
				}
			}
		}
		
		// 对列表重新进行排序
		Collections.sort(categories, diseaseComparator);
		// Categories and their diseases are ordered only by pinyin initial. Collections.sort is
		// stable, so items with the same initial keep their file order. A category appears only if
		// it has matches, and a disease whose categoryId has no Category row never appears.
		for (Disease category : categories)
		{
			List<Disease> list = diseases.get(category.getId());
			if (list == null || list.size() <= 0)
				continue;
			
			matchedDiseases.add(category);
			naviCategories.add(getPinyinFirstChar(category.getName()));
			
			Collections.sort(list, diseaseComparator);
			matchedDiseases.addAll(list);
		}
		
		// In the no-results branch the adapters are not refreshed; only the layouts are swapped.
		if (matchedDiseases.size() > 0)
		{
			noResultsLayout.setVisibility(View.GONE);
			resultsLayout.setVisibility(View.VISIBLE);
			
			adapter.setDiseases(matchedDiseases);
			adapter.notifyDataSetChanged();
			
			// "#" sorts before the uppercase letters, so categories without a letter or Chinese
			// character are listed first in the index.
			Collections.sort(naviCategories, new Comparator<String>() {
				public int compare(String lhs, String rhs) {
					return lhs.compareTo(rhs);
				}
			});
			
			naviAdapter.setCategories(naviCategories);
			naviAdapter.notifyDataSetChanged();
			naviList.setVisibility(View.VISIBLE);
		}
		else
		{
			noResultsLayout.setVisibility(View.VISIBLE);
			resultsLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 按疾病搜索医生
	 * @param disease
	 */
	private void searchDoctorsByDisease(Disease disease)
	{
		// Only Disease rows start a search; a tap on a category row does nothing.
		if (Disease.Type.Disease == disease.getType())
		{
			String appServiceUrl = toolbox.getAppServiceUrl(this);
			String token = toolbox.getSharedPreference(this, "token");
			
			// The dialog stays up until either listener dismisses it, and each listener does so
			// first.
			displayMessageDialog("正在搜索，请稍候");
			
			// Kept because, inside the anonymous listeners, this refers to the listener rather
			// than the activity.
			final Activity activity = this;
			
			// The request sends the stored token, the search type "DISEASE", the disease name as
			// the keyword, and REQUEST_TAG.
			HttpRPC.requestDoctorSearch(
				volleyTool,
				appServiceUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						dismissMessageDialog();
						
						// An empty response closes the dialog with no message to the user.
						boolean isResponseEmpty = toolbox.isEmptyString(response);
						if (isResponseEmpty)
							return;
						
						try {
							JSONObject json = toolbox.buildJSONObject(response);
							// optBoolean gives false when "status" is missing, so that case is
							// treated as a failure.
							boolean status = json.optBoolean("status");
							
							if (!status)
							{
								String message = json.optString("message", "操作失败");
								displayToast(message, Toast.LENGTH_SHORT);
							}
							else
							{
								JSONArray doctors = json.optJSONArray("doctors");
								// A successful response without a "doctors" array does nothing.
								if (doctors != null)
								{
									Bundle b = new Bundle();
									// The array goes to the next screen as its JSON text under the
									// key "doctors".
									b.putString("doctors", doctors.toString());
									toolbox.startActivity((Activity)activity,
											DoctorsListActivity.class,
											b);
								}
							}
						} catch (JSONException e) {
							toolbox.error(activity, "", e);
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
				token, "DISEASE", disease.getName(),
				REQUEST_TAG
			);
		}
	}
	
	/**
	 * 导航到指定的分类
	 * @param category
	 */
	private void naviCategory(String category)
	{
		// Finds the first category row whose initial equals the tapped letter. When several
		// categories share that letter, the first one in list order wins. If none is found,
		// position stays -1 and no scrolling happens.
		int position = -1;
		for (int i=0; i<matchedDiseases.size(); i++)
		{
			Disease disease = matchedDiseases.get(i);
			if (Disease.Type.Category == disease.getType())
			{
				if (getPinyinFirstChar(disease.getName()).equals(category))
				{
					position = i;
					break;
				}
			}
		}
		
		if (position >= 0)
			resultsList.smoothScrollToPositionFromTop(position, 0, 500);
	}
	
	/**
	 * 获取字符串中首个英文字母或首个汉字拼音的首字母（大写），都没有时返回"#"
	 * @param text 字符串
	 * @return 拼音首字母，字符串为空时返回null
	 */
	private String getPinyinFirstChar(String text)
	{
		// Null or empty text gives null. Otherwise the loop skips any character that is neither an
		// English letter nor Chinese, so "(b) x" gives "B". If no such character exists, the
		// result is "#".
		int length = text != null ? text.length() : 0;
		
		if (length > 0)
		{
			String tag = "#";
			
			for (int i=0; i<length; i++)
			{
				char ch = text.charAt(i);

				if (toolbox.isEnglishCharacter(ch))
				{// 取得英文字符串中的首个字符
					String py = String.valueOf(ch).toUpperCase();
					return py;
				}
				else if (toolbox.isChinese(ch))
				{// 取得汉字字符串中的首个汉字拼音的首字母
					String[] py = PinyinHelper.toHanyuPinyinStringArray(ch);
					// Only the first reading of a character with several pinyin readings is used,
					// and only its first letter is kept.
					return py[0].toUpperCase().substring(0, 1);
				}
			}
			
			return tag;
		}
		
		return null;
	}
	
	/**
	 * 从assets/data/diseases.txt中加载JSON数组
	 * @return JSONArray
	 * @throws IOException
	 * @throws JSONException
	 */
	private JSONArray loadDiseasesArray() throws IOException, JSONException
	{
		// The asset path is data/diseases.txt, built with the platform file separator.
		InputStream is = this.getAssets().open("data" + System.getProperty("file.separator") + "diseases.txt");
		
		StringBuilder s = new StringBuilder("");
		
		try {
		BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));  
	    // Lines are joined without newlines, which JSON tolerates between tokens.
	    for (String line = null; (line = br.readLine()) != null; ) {   
	        s.append(line);  
	    }
		} finally {
			// Closing the underlying stream in finally also covers a read failure. The reader
			// wraps that same stream.
			is.close();
		}
		
	    JSONTokener tokener = new JSONTokener(s.toString());
	    // The cast throws ClassCastException if the top-level value is not an array.
	    // displayDiseaseByKeyword catches it along with the other loading errors.
	    JSONArray diseases = (JSONArray) tokener.nextValue();
	    
	    return diseases;
	}
	
	/**
	 * 疾病比较器
	 */
	private Comparator<Disease> diseaseComparator = new Comparator<Disease>() {
		// Compares only the uppercase pinyin initials of the two names, so "Asthma" and "Anemia"
		// compare as equal.
		public int compare(Disease lhs, Disease rhs) {
			String lcv = getComparateValue(lhs);
			String rcv = getComparateValue(rhs);
			
			return lcv.compareTo(rcv);
		}
		
		private String getComparateValue(Disease disease)
		{
			String cv = "";
			
			String name = disease.getName();
			
			// A null or empty name yields "", which sorts before every initial.
			if (name != null && name.length() > 0)
			{
				// 获取首字符的拼音
				cv = getPinyinFirstChar(name);
			}
			
			return cv;
		};
	};
	
	/**
	 * 疾病适配器
	 *
	 */
	private class DiseaseAdapter extends BaseAdapter {
		private int layoutId = R.layout.row_disease;
		
		/**
		 * Private copy of the rows, replaced as a whole by setDiseases.
		 */
		private List<Disease> diseases = new ArrayList<Disease>();
	    
	    private LayoutInflater inflater;
	    
		public DiseaseAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		public void setDiseases(List<Disease> diseases) {
			this.diseases.clear();
			if (diseases != null)
				this.diseases.addAll(diseases);
		}
	
		public int getCount() {
			return diseases.size();
		}
	
		public Object getItem(int index) {
			return diseases.get(index);
		}
	
		public long getItemId(int index) {
			return index;
		}
	
		/**
		 * Rows are recycled through the ViewHolder stored in the view's tag. Each row contains
		 * both a category layout and a disease layout, and both visibilities are set every time so
		 * that a recycled row does not keep its old mode.
		 */
		public View getView(int index, View view, ViewGroup parent) {
			Disease disease = diseases.get(index);
			ViewHolder viewHolder = null;
			
			if (view == null) {
				view = inflater.inflate(layoutId, null);
				
				viewHolder = new ViewHolder();
				viewHolder.categoryLayout = (LinearLayout) view.findViewById(R.id.layout_category);
	            viewHolder.diseaseLayout = (LinearLayout) view.findViewById(R.id.layout_disease);

	            viewHolder.categoryTagText = (TextView) view.findViewById(R.id.text_category_tag);
	            viewHolder.diseaseNameText = (TextView) view.findViewById(R.id.text_disease_name);
	            
	            view.setTag(viewHolder);
	        } else {
	        	viewHolder = (ViewHolder) view.getTag();
	        }
			
			if (Disease.Type.Category == disease.getType())
			{
				viewHolder.categoryLayout.setVisibility(View.VISIBLE);
				viewHolder.diseaseLayout.setVisibility(View.GONE);
				viewHolder.categoryTagText.setText(disease.getName());
			}
			else
			{
				viewHolder.categoryLayout.setVisibility(View.GONE);
				viewHolder.diseaseLayout.setVisibility(View.VISIBLE);
				viewHolder.diseaseNameText.setText(disease.getName());
			}
				
			return view;
		}
		
		private class ViewHolder {
			private LinearLayout categoryLayout;
			private LinearLayout diseaseLayout;
			private TextView categoryTagText;
			private TextView diseaseNameText;
		}
	}
	
	/**
	 * 导航适配器
	 *
	 */
	private class NaviAdapter extends BaseAdapter {
		private int layoutId = R.layout.row_navi;
		
		private Context context;
		
		/**
		 * Private copy of the index letters, replaced as a whole by setCategories.
		 */
		private List<String> categories = new ArrayList<String>();
	    
	    private LayoutInflater inflater;
	    
		public NaviAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}
		
		public void setCategories(List<String> categories) {
			this.categories.clear();
			if (categories != null)
				this.categories.addAll(categories);
		}
		
	    @Override
		public boolean areAllItemsEnabled() {
			return false;
		}
	    
	    // No item of the list is selectable
		public boolean isEnabled(int position)  {
			return false;
		}
	
		public int getCount() {
			return categories.size();
		}
	
		public Object getItem(int index) {
			return categories.get(index);
		}
	
		public long getItemId(int index) {
			return index;
		}
	
		public View getView(int index, View view, ViewGroup parent) {
			final String category = categories.get(index);
			ViewHolder viewHolder = null;
			
			if (view == null) {
				view = inflater.inflate(layoutId, null);
				
				viewHolder = new ViewHolder();
	            viewHolder.categoryText = (TextView) view.findViewById(R.id.text_category);
	            view.setTag(viewHolder);
	        } else {
	        	viewHolder = (ViewHolder) view.getTag();
	        }
			
			final TextView target = viewHolder.categoryText;
			target.setText(category);
			
			// The listener is set again on every getView, replacing the old one, so a recycled row
			// scrolls to its current letter. Release restores the colour and calls naviCategory.
			target.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					boolean result = true;
					
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						target.setTextColor(getResources().getColor(R.color.black));
						break;
						
					case MotionEvent.ACTION_UP:
						target.setTextColor(getResources().getColor(R.color.light_green));
						naviCategory(category);
						break;
						
					default:
						result = false;
						break;
					}
					
					return result;
				}
			});
				
			return view;
		}
		
		private class ViewHolder {
			private TextView categoryText;
		}
	}
}
