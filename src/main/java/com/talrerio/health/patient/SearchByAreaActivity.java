/*
 * Shows a searchable list of cities grouped under pinyin-initial headers, with a side index for
 * jumping between groups, and starts a doctor search when a city is tapped. The area list is read
 * once from a bundled JSON asset into allAreas. Each keyword change rebuilds matchedAreas as a
 * flat list of Category header rows, each followed by its matching cities, plus naviCategories
 * holding the letters of the non-empty groups. Both adapters receive copies of these lists. A
 * tapped city is sent through HttpRPC, and any returned doctors array is handed to
 * DoctorsListActivity.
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
import com.talrerio.health.patient.obj.Area;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SearchByAreaActivity extends LocalBaseActivity {
    /**
     * Tags every doctor-search request so that onDestroy can cancel the ones still pending by this
     * tag.
     */
    private static final String REQUEST_TAG = SearchByAreaActivity.class.getName();

    private EditText keywordText;

    private TextView cancelView;

    private LinearLayout noResultsLayout;

    private FrameLayout resultsLayout;

    private ListView resultsList;

    private AreaAdapter adapter;

    private ListView naviList;

    private VolleyTool volleyTool = null;

    /**
     * Filled lazily by the first displayAreaByKeyword call and then reused; while it stays empty,
     * each call tries the asset load again.
     */
    private List<Area> allAreas = new ArrayList<Area>();

    /**
     * Flat display list in which each Category header row is followed by its cities; list
     * positions in resultsList map straight onto this list.
     */
    private List<Area> matchedAreas = new ArrayList<Area>();

    private NaviAdapter naviAdapter = null;
    
    /**
     * Initials of the groups that currently have at least one matching city, shown in the side
     * index.
     */
    private List<String> naviCategories = new LinkedList<String>();
    
    /**
     * Compares areas only by the pinyin initial of their names, so cities sharing an initial
     * compare equal; an empty name gives "" and sorts before "#" and the letters.
     */
    private Comparator<Area> areaComparator = new Comparator<Area>() {
        @Override
        public int compare(Area lhs, Area rhs) {
            String lcv = getComparateValue(lhs);
            String rcv = getComparateValue(rhs);
            return lcv.compareTo(rcv);
        }

        // Non-empty names go through getPinyinFirstChar; null or empty names yield "".
        private String getComparateValue(Area area) {
            String cv = "";
            String name = area.getName();
            if(name != null && name.length() > 0) {
                cv = getPinyinFirstChar(name);
            }
            return cv;
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_by_area);

        volleyTool = new VolleyTool(this);

        init();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The Volley tool is stopped while the activity is paused and restarted in onResume.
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

        // Pending requests carrying this activity's tag are cancelled before the tool is stopped
        // for good.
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
        
        // Every edit to the field reruns the whole grouping and filtering pass with the field's
        // current text.
        keywordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String keyword = toolbox.readText(keywordText);
                displayAreaByKeyword(keyword);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Returning true on ACTION_DOWN is what lets the view receive the matching ACTION_UP. The
        // press shows black and the release restores green and closes the screen; other actions
        // such as ACTION_MOVE return false.
        cancelView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean used = false;

                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cancelView.setTextColor(getResources().getColor(R.color.black));
                        used = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        cancelView.setTextColor(getResources().getColor(R.color.light_green));
                        finish();
                        used = true;
                        break;
                }

                return used;
            }
        });

        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions include header rows, which are Category areas; searchDoctorsByArea
                // ignores every type except City, so tapping a header does nothing.
                Area area = matchedAreas.get(position);
                
                // 只有最后一级区域才能触发医生搜索
                searchDoctorsByArea(area);
            }
        });
        
        adapter = new AreaAdapter(this);
        // The adapter copies the list, so later changes to matchedAreas appear only after another
        // setAreas call.
        adapter.setAreas(matchedAreas);
        resultsList.setAdapter(adapter);
        
        naviAdapter = new NaviAdapter(this);
        naviAdapter.setCategories(naviCategories);
        naviList.setAdapter(naviAdapter);
        
        // 首次加载，显示所有市
        displayAreaByKeyword("");
        
        // Keeps the initial focus off the keyword field.
        cancelView.requestFocus();
    }

    /**
     * 按关键字在区域范围内搜索
     */
    private void displayAreaByKeyword(String keyword) {
        // Both output lists are rebuilt from scratch on every call.
        matchedAreas.clear();
        naviCategories.clear();

        // Loads the asset only while the cache is empty.
        if(allAreas.size() == 0) {
            try {
                JSONArray areasArray = loadAreasArray();

                // 将JSON对象转换为Area对象
                for(int i = 0; i < areasArray.length(); i++) {
                    // A non-object entry gives null here, and an unknown or empty "type" makes
                    // Enum.valueOf throw. Either failure ends the loop in the catch below, leaving
                    // allAreas holding only the entries added before it.
                    JSONObject json = areasArray.optJSONObject(i);

                    Area area = new Area();
                    area.setId(json.optString("id", ""));
                    area.setName(json.optString("name", ""));
                    area.setType(Enum.valueOf(Area.Type.class, json.optString("type", "")));
                    area.setCategoryId(json.optString("category", ""));

                    allAreas.add(area);
                }
            } catch(Exception ex) {
                toolbox.error(this, "", ex);
            }
        }
        
        // 将本地缓存的省/市解析为含分类的市列表
        // 以拼音声母作为分类标签
        List<Area> intermediaryList = new LinkedList<Area>();
        // Maps each pinyin initial to the cities filed under it; the initial is also the id of
        // that group's header row.
        Map<String, List<Area>> categoryAreaMap = new HashMap<String, List<Area>>();
        for(Area area : allAreas) {
            // Only City areas are grouped; provinces and any other types are skipped.
            if(Area.Type.Province == area.getType()) {
                // 省份是最高一级的地区，不用拼音声母进行分类
                continue;
            } else if(Area.Type.City == area.getType()) {
                String name = area.getName();
                String firstChar = getPinyinFirstChar(name);
                List<Area> areas = categoryAreaMap.get(firstChar);
                // A header is created the first time an initial is seen, even when none of its
                // cities match the keyword; the assembly loop below drops such empty groups.
                if(areas == null) {
                    // 遇到新的拼音开头，需要：
                    // 1.创建新的地区列表
                    // 2.更新拼音开头-地区列表映射
                    // 3.向汇总的地区列表中添加一个地区类型为Category的实体地区
                    areas = new LinkedList<Area>();
                    categoryAreaMap.put(firstChar, areas);
                    Area category = new Area();
                    category.setType(Area.Type.Category);
                    category.setId(firstChar);
                    category.setName(firstChar);
                    intermediaryList.add(category);
                }
                
                // An empty keyword keeps every city. Otherwise a city is kept when its name
                // contains the keyword as a substring, so "州" keeps both "广州" and "杭州".
                if(toolbox.isEmptyString(keyword)) {
                    areas.add(area);
                } else {
                    if(name.indexOf(keyword) >= 0) {
                        areas.add(area);
                    }
                }
            }
        }
        // 按分类依据（本案中为：拼音开头首字母）对分类（本案中为：拼音开头首字母）进行排序
        Collections.sort(intermediaryList, areaComparator);
        // 按分类对市进行排序
        Iterator<Area> intermediaryIterator = intermediaryList.iterator();
        // Walks the headers in sorted order, where "#" comes before "A"–"Z". Each non-empty group
        // emits its header and then its cities, so the index letters come out in the same order.
        while(intermediaryIterator.hasNext()) {
            Area category = intermediaryIterator.next();
            // The header's id is the initial it was created from, which is the map key.
            List<Area> areas = categoryAreaMap.get(category.getId());
            if(areas != null && areas.size() > 0) {
                matchedAreas.add(category);
                naviCategories.add(getPinyinFirstChar(category.getName()));
                // Every city in a group has the same initial, so the comparator sees them all as
                // equal and the stable sort keeps their asset order.
                Collections.sort(areas, areaComparator);
                matchedAreas.addAll(areas);
            }
        }

        // 判断是否查询到了结果
        if(matchedAreas.size() > 0) {
            // Matches found: the results panel is shown and both adapters are refreshed with
            // copies of the rebuilt lists.
            noResultsLayout.setVisibility(View.GONE);
            resultsLayout.setVisibility(View.VISIBLE);
            // 更新ListView
            adapter.setAreas(matchedAreas);
            adapter.notifyDataSetChanged();
            
            // 对分类依据（本案中为：拼音开头首字母）进行排序
            Comparator<String> comparator = new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareTo(rhs);
                }
            };
            // Orders the index letters by plain String.compareTo before they go to the index
            // adapter.
            Collections.sort(naviCategories, comparator);
            // 更新导航
            naviAdapter.setCategories(naviCategories);
            naviAdapter.notifyDataSetChanged();
        } else {
            // No matches: only the empty-result panel is shown, and both adapters keep their
            // previous contents behind it.
            noResultsLayout.setVisibility(View.VISIBLE);
            resultsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 按地区搜索
     * @param area 只有市级地区才会触发搜索
     */
    private void searchDoctorsByArea(final Area area) {
        // Only City rows start a search; header rows and other types return without a request.
        if(Area.Type.City == area.getType()) {
            String url = toolbox.getAppServiceUrl(this);
            // The session token is read from shared preferences under "token" and passed with the
            // request.
            String sessionToken = toolbox.getSharedPreference(this, "token");
            final Activity activity = this;

            // The progress dialog is closed in both the success and the error listener.
            displayMessageDialog("正在搜索，请稍候");
            HttpRPC.requestDoctorSearch(volleyTool, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            dismissMessageDialog();

                            // An empty body closes the dialog and does nothing else.
                            boolean isEmpty = toolbox.isEmptyString(response);

                            if(!isEmpty) {
                                try {
                                    // 得到响应报文
                                    JSONObject json = toolbox.buildJSONObject(response);
                                    // A false or missing "status" shows the server's "message", or
                                    // "操作失败" when none is given.
                                    boolean status = json.optBoolean("status");
                                    if(!status) {
                                        String message = json.optString("message", "操作失败");
                                        displayToast(message, Toast.LENGTH_SHORT);
                                    } else {
                                        JSONArray doctorsArray = json.optJSONArray("doctors");
                                        // Without a "doctors" array no screen is opened and no
                                        // message is shown.
                                        if(doctorsArray != null) {
                                            Bundle bundle = new Bundle();
                                            // The array travels as a JSON string under "doctors"
                                            // for the next activity to parse.
                                            bundle.putString("doctors", doctorsArray.toString());
                                            toolbox.startActivity(activity, DoctorsListActivity.class, bundle);
                                        }
                                    }
                                } catch(JSONException ex) {
                                    // Malformed JSON is logged and reported with the same toast as
                                    // a network error.
                                    toolbox.error(activity, "", ex);
                                    displayToast("查询出错", Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network or server failures close the dialog, log the error and show
                            // a toast.
                            dismissMessageDialog();
                            toolbox.error(activity, "", error);
                            displayToast("查询出错", Toast.LENGTH_SHORT);
                        }
                    },
                    sessionToken,
                    "AREA",
                    area.getId(),
                    REQUEST_TAG);
        }
    }
    
    /**
     * 按拼音开头导航
     */
    private void naviCategory(String category) {
        // Linear scan for the header row whose initial equals the tapped letter; it stays -1 when
        // the current results have no such group.
        int targetIndex = -1;
        for(int i = 0; i < matchedAreas.size(); i++) {
            Area area = matchedAreas.get(i);
            if(Area.Type.Category == area.getType()) {
                if(getPinyinFirstChar(area.getName()).equals(category)) {
                    targetIndex = i;
                    break;
                }
            }
        }
        if(targetIndex >= 0) {
            // Scrolls over 500 ms so that the header row lands at the top edge of the list.
            resultsList.smoothScrollToPositionFromTop(targetIndex, 0, 500);
        }
    }
    
    /**
     * 地区适配器
     */
    private class AreaAdapter extends BaseAdapter {
        /**
         * Draws header rows and city rows from a single layout by toggling which sub-layout is
         * visible.
         */
        private int layoutId = R.layout.row_area;

        private List<Area> areas = new ArrayList<Area>();

        private LayoutInflater inflater;

        public AreaAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Copies the given list; null leaves the adapter empty.
         */
        public void setAreas(List<Area> areas) {
            this.areas.clear();
            if(areas != null) {
                this.areas.addAll(areas);
            }
        }

        @Override
        public int getCount() {
            return areas.size();
        }

        @Override
        public Object getItem(int position) {
            return areas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            final Area area = areas.get(position);

            ViewHolder holder = null;
            // Row views are recycled through a ViewHolder stored in the tag. Each call sets both
            // visibilities, so a view recycled from the other row type still shows correctly.
            if(convertView == null) {
                view = inflater.inflate(layoutId, null);
                holder = new ViewHolder();
                holder.categoryLayout = (LinearLayout) view.findViewById(R.id.layout_category);
                holder.areaLayout = (LinearLayout) view.findViewById(R.id.layout_area);
                holder.categoryTagText = (TextView) view.findViewById(R.id.text_category_tag);
                holder.areaNameText = (TextView) view.findViewById(R.id.text_area_name);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            if(Area.Type.Category == area.getType()) {
                holder.categoryLayout.setVisibility(View.VISIBLE);
                holder.areaLayout.setVisibility(View.GONE);
                
                holder.categoryTagText.setText(area.getName());
            } else {
                holder.categoryLayout.setVisibility(View.GONE);
                holder.areaLayout.setVisibility(View.VISIBLE);
                
                holder.areaNameText.setText(area.getName());
            }

            return view;
        }

        private class ViewHolder {
            private LinearLayout categoryLayout;
            private LinearLayout areaLayout;
            private TextView categoryTagText;
            private TextView areaNameText;
        }
    }

    /**
     * 导航适配器
     */
    private class NaviAdapter extends BaseAdapter {
        /**
         * Feeds the side index of pinyin initials; scrolling is driven by a touch listener on each
         * row's text rather than by list clicks.
         */
        private int layoutId = R.layout.row_navi;

        private List<String> categories = new ArrayList<String>();

        private LayoutInflater inflater;
        
        private Context context;

        public NaviAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        public void setCategories(List<String> categories) {
            this.categories.clear();
            if(categories != null) {
                this.categories.addAll(categories);
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            final String category = categories.get(position);

            ViewHolder holder = null;
            if(convertView == null) {
                view = inflater.inflate(layoutId, null);
                holder = new ViewHolder();
                holder.categoryText = (TextView) view.findViewById(R.id.text_category);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            final TextView target = holder.categoryText;
            target.setText(category);
            // The listener is replaced on every bind and captures this position's letter, so a
            // recycled view jumps to its new letter. The press shows black, and the release
            // restores green and calls naviCategory.
            target.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean used = false;

                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            target.setTextColor(getResources().getColor(R.color.black));
                            used = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            target.setTextColor(getResources().getColor(R.color.light_green));
                            naviCategory(category);
                            used = true;
                            break;
                    }
                    
                    return used;
                }
            });

            return view;
        }

        private class ViewHolder {
            private TextView categoryText;
        }
    }
    
    /**
     * 从assets目录中加载地区JSON数组
     */
    private JSONArray loadAreasArray() throws IOException, JSONException {
        // Opens "data/areas.txt" from the assets, using the platform file separator, which on
        // Android is "/".
        InputStream is = getAssets().open("data" + System.getProperty("file.separator") + "areas.txt");
        try {
            StringBuilder s = new StringBuilder("");
            // Lines are decoded as UTF-8 and joined without their line breaks before parsing.
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
            String line = null;
            while((line = br.readLine()) != null) {
                s.append(line);
            }
            JSONTokener tokener = new JSONTokener(s.toString());
            // The top-level JSON value must be an array; any other value fails this cast and the
            // exception reaches the caller's catch.
            JSONArray areasArray = (JSONArray) tokener.nextValue();
            
            return areasArray;
        } finally {
            // The asset stream is closed in finally, even when reading or parsing throws.
            is.close();
        }
    }
    
    /**
     * 得到汉字的拼音开头
     */
    private String getPinyinFirstChar(String text) {
        // Returns the upper-cased first Latin letter, or the first letter of the first pinyin
        // reading of the first Chinese character, whichever comes first; other characters are
        // skipped. For "北京", "bei3" gives "B". A non-empty text with neither kind of character
        // gives "#", and null or empty text gives null.
        int length = text != null ? text.length() : 0;
        if(length > 0) {
            for(int i = 0; i < length; i++) {
                char c = text.charAt(i);
                if(toolbox.isEnglishCharacter(c)) {
                    return String.valueOf(c).toUpperCase();
                } else if(toolbox.isChinese(c)) {
                    String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
                    // For characters with several readings, only the first entry of the array is
                    // used.
                    return pinyins[0].toUpperCase().substring(0, 1);
                }
            }
            return "#";
        } else {
            return null;
        }
    }
}
