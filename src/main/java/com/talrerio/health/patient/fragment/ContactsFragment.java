/*
 * Shows the device address book as a list grouped under pinyin initial headers, with a side index
 * of those initials and a keyword filter, and hands a tapped contact to a callback as JSON.
 * displayContacts first shows the copy cached as a JSON array in shared preferences, then on a
 * forced load runs ReadContactsTask on a one-thread local pool. The task reads the contacts
 * provider, rewrites that cache and posts to contactsLoadedHandler, which redraws from the cache
 * without starting another read. displayContactsNow rebuilds the shared contactWrappers and
 * naviCategories lists from a contact list, and both the click handler and index navigation read
 * positions from them. The VolleyTool queue is started and stopped with the fragment's resume and
 * pause and cancelled by REQUEST_TAG on destroy.
 */
package com.talrerio.health.patient.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrerio.health.patient.LocalBaseFragment;
import com.talrerio.health.patient.R;
import com.talrerio.health.patient.base.toolbox.VolleyTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通讯录界面
 */
public class ContactsFragment extends LocalBaseFragment {

    /**
     * Tag passed to cancelAll in onDestroy for any Volley request this fragment queues.
     */
    private static final String REQUEST_TAG = ContactsFragment.class.getName();
    /**
     * Shared preference key of the cached JSON array of contacts; ReadContactsTask writes it and
     * displayContacts reads it.
     */
    private static final String ALL_CONTACTS = ContactsFragment.class
            .getName() + ".allContacts";
    /**
     * Id of the local pool that runs ReadContactsTask; the pool is created on first use in
     * displayContacts.
     */
    private static final String LOCAL_READ_CONTACTS_THREAD_POOL_ID = ContactsFragment.class
            .getName() + ".localReadContactsThreadPool";

    /**
     * 联系人动作回调
     */
    public static interface ContactsActionCallback {

        /**
         * 处理联系人点击
         *
         * @param data
         */
        void handleContactClicked(JSONObject data);

    }

    // 动作回调
    private ContactsActionCallback contactsActionCallback;

    // 网络库
    private VolleyTool volleyTool = null;

    private EditText keywordEdit;
    private ListView contactsList;
    private ListView naviList;
    /**
     * Created lazily by the first displayContactsNow and reused afterwards.
     */
    private ContactAdapter adapter;

    // 全部联系人
    private List<Contact> allContacts = new ArrayList<>();

    /**
     * @param contactsActionCallback the contactsActionCallback to set
     */
    public void setContactsActionCallback(
            ContactsActionCallback contactsActionCallback) {
        this.contactsActionCallback = contactsActionCallback;
    }

    /**
     * Built in init, and used by displayContactsNow, so init must run before any display.
     */
    private NaviAdapter naviAdapter = null;

    // 联系人数据
    private List<ContactWrapper> contactWrappers = new ArrayList<>();
    // 分类标签
    private List<String> naviCategories = new ArrayList<>();

    // 联系人加载完成处理
    private Handler contactsLoadedHandler = new Handler() {

        // Passes false so that redrawing after a read shows the new cache without queueing yet
        // another ReadContactsTask, which would repeat forever.
        @Override
        public void handleMessage(Message msg) {
            displayContacts(false);
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The VolleyTool constructor already starts its queue; onResume starts it again
        // harmlessly.
        volleyTool = new VolleyTool(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancel first so that queued requests of this fragment never reach their listeners after
        // the queue stops.
        volleyTool.cancelAll(REQUEST_TAG);
        volleyTool.stop();

        toolbox.releaseAllLocalScheduledThreadPool();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with start in onResume so no request is dispatched while the fragment is paused.
        volleyTool.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        volleyTool.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs here because init looks up its widgets through getView, which is null before the
        // view exists.
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        keywordEdit = (EditText) getView().findViewById(R.id.edit_keyword);
        contactsList = (ListView) getView().findViewById(R.id.list_contacts);
        naviList = (ListView) getView().findViewById(R.id.list_navi);

        // 导航信息
        naviAdapter = new NaviAdapter(getActivity());
        // The adapter copies the list, so this only seeds it; displayContactsNow calls
        // setCategories again after each rebuild.
        naviAdapter.setCategories(naviCategories);
        naviList.setAdapter(naviAdapter);

        // 监听keyword变化
        keywordEdit.addTextChangedListener(new TextWatcher() {

            // Each keystroke refilters allContacts; clearing the box gives "", which indexOf finds
            // at 0 in every non-null name, restoring the full list.
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // 按关键字查询
                searchByKeyword(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        // 为联系人list设置监听
        contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // position indexes contactWrappers, which matches the adapter rows because both
                // are filled from the same sorted list in displayContactsNow; header rows are
                // ignored.
                ContactWrapper contactWrapper = contactWrappers.get(position);
                if (contactWrapper != null && !contactWrapper.isCategory()) {
                    Contact contact = contactWrapper.getContact();

                    // 回调处理
                    if (contactsActionCallback != null) {
                        // The callback receives id, name, mobile and email as a fresh JSONObject.
                        contactsActionCallback.handleContactClicked(contact.toJSONObject());
                    }
                }
            }

        });

        // 显示联系人
        displayContacts(true);
    }

    /**
     * 显示联系人
     *
     * @param forceReload
     */
    private void displayContacts(boolean forceReload) {
        // Removes the querying dialog, so a redraw after a read also clears the dialog shown by a
        // forced load.
        dismissMessageDialog();

        Activity context = getActivity();
        // getActivity is null once the fragment is detached; the cache is then not read and the
        // lists keep their old content.
        if (context != null) {
            // Cleared before reloading so repeated calls replace rather than duplicate contacts.
            allContacts.clear();
            // 从缓存读取先显示
            String allContactsString = toolbox.getSharedPreference(context, ALL_CONTACTS);
            if (!toolbox.isEmptyString(allContactsString)) {
                try {
                    // Any parse failure is swallowed before addAll runs, leaving allContacts empty
                    // rather than partly filled.
                    JSONArray relationsJSONArray = toolbox.buildJSONArray(allContactsString);
                    List<Contact> contacts = Contact.fromJSONObjects(relationsJSONArray);
                    if (contacts != null) {
                        allContacts.addAll(contacts);
                    }
                } catch (Exception e) {

                }
            }

            // 显示数据
            displayContactsNow(allContacts);
        }

        // Only forced loads read the device; the handler path only redisplays the cache.
        if (forceReload) {
            // 没有缓存数据时显示查询提示
            boolean contactsExist = allContacts.size() > 0 ? true : false;
            // The querying dialog appears only when the cache gave no contact, so a cached list
            // shows at once without it.
            if (!contactsExist) {
                displayMessageDialog("正在查询");
            }

            // 读联系人任务
            if (!toolbox.isLocalScheduledThreadPoolExist(LOCAL_READ_CONTACTS_THREAD_POOL_ID)) {
                // A pool of one thread makes repeated forced loads read the provider one at a
                // time.
                toolbox.initialLocalScheduledThreadPool(LOCAL_READ_CONTACTS_THREAD_POOL_ID, 1);
            }
            ContentResolver contentResolver = getActivity().getContentResolver();
            ReadContactsTask readContactsTask = new ReadContactsTask(getActivity(), contentResolver);
            // Runs the task once with no delay.
            toolbox.executeOneTimeInThreadPool(LOCAL_READ_CONTACTS_THREAD_POOL_ID, readContactsTask, 0L);
        }
    }

    /**
     * 显示联系人
     *
     * @param allContacts
     */
    private void displayContactsNow(List<Contact> allContacts) {
        // Both lists are rebuilt from scratch, so a search result replaces the full list until the
        // next display.
        naviCategories.clear();
        contactWrappers.clear();

        for (Contact contact : allContacts) {
            // For example "lily" gives "L" and a name starting with a Chinese character gives the
            // first letter of its first pinyin reading; no letter found gives "#".
            String firstChar = getPinyinFirstChar(contact.getName());
            // The first contact with a new initial also adds a header row; the sort below moves
            // each header ahead of its contacts.
            if (!naviCategories.contains(firstChar)) {
                naviCategories.add(firstChar);

                // 加分类
                ContactWrapper contactCategoryWrapper = new ContactWrapper();
                contactCategoryWrapper.setCategory(true);
                contactCategoryWrapper.setCategoryTag(firstChar);
                contactWrappers.add(contactCategoryWrapper);
            }

            // 加联系人信息
            ContactWrapper contactWrapper = new ContactWrapper();
            contactWrapper.setCategory(false);
            contactWrapper.setContact(contact);
            contactWrappers.add(contactWrapper);
        }

        // 排序
        Collections.sort(contactWrappers, new Comparator<ContactWrapper>() {

            // Keys are compared one character at a time up to the shorter length. When one key is
            // a prefix of the other, the shorter one sorts first, and a null key counts as the
            // shortest. A one-letter category tag therefore sorts ahead of every contact whose key
            // starts with that letter.
            @Override
            public int compare(ContactWrapper lhs, ContactWrapper rhs) {
                int result = 0;

                // For example the header "L" gives "L" and the contact "lily" gives "LLILY"; all
                // four compared characters match, so the result is 1 - 5 = -4 and the header sorts
                // first.
                String s1 = getComparateValue(lhs);
                String s2 = getComparateValue(rhs);
                int l1 = s1 == null ? -1 : s1.length();
                int l2 = s2 == null ? -1 : s2.length();

                int len = Math.min(l1, l2);
                for (int i = 0; i < len; i++) {
                    String s1i = s1.substring(i, i + 1);
                    String s2i = s2.substring(i, i + 1);
                    // Single-character strings compare by UTF-16 value, so "#" (0x23) sorts before
                    // "A" and every "#" section comes before the lettered sections.
                    result = s1i.compareTo(s2i);
                    if (result != 0) {
                        break;
                    }
                }
                if (result == 0) {
                    result = l1 - l2;
                }

                return result;
            }

            // The sort key is the tag itself for a category and, for a contact, its header letter
            // followed by one uppercase letter per name character. An empty name gives "", which
            // sorts with the "" tag ahead of every other key.
            private String getComparateValue(ContactWrapper contactWrapper) {
                String remark = null;
                if (contactWrapper.isCategory()) {
                    remark = contactWrapper.getCategoryTag();
                } else {
                    Contact contact = contactWrapper.getContact();
                    String name = contact.getName();
                    if (name != null && name.length() > 0) {
                        // The initial is prefixed so a contact sorts under its own header even
                        // when its leading characters are skipped by getPinyinFirstChar, since
                        // getPinyinChars maps those characters to "#" instead.
                        remark = getPinyinFirstChar(name) + getPinyinChars(name);
                    } else {
                        remark = "";
                    }
                }
                return remark;
            }

        });

        // Created on the first display only; later calls reuse it and just swap its data.
        if (adapter == null) {
            adapter = new ContactAdapter(getActivity());
            contactsList.setAdapter(adapter);
        }

        // The adapter keeps its own copy, so the click handler's later reads of contactWrappers
        // rely on both lists staying in step.
        adapter.setContacts(contactWrappers);
        adapter.notifyDataSetChanged();

        // 分类排序
        Collections.sort(naviCategories, new Comparator<String>() {

            @Override
            public int compare(String lhs, String rhs) {
                // Plain String order; with single-character tags "#" sorts ahead of "A" to "Z".
                return lhs.compareTo(rhs);
            }

        });

        naviAdapter.setCategories(naviCategories);
        naviAdapter.notifyDataSetChanged();
    }

    /**
     * 关键字搜索
     *
     * @param keyword
     */
    private void searchByKeyword(String keyword) {
        // Matching is a case-sensitive substring test on the raw name, not on the pinyin key;
        // names that are null never match.
        List<Contact> relationContacts = new ArrayList<>();
        for (Contact contact : allContacts) {
            String name = contact.getName();
            if (name != null && keyword != null && name.indexOf(keyword) >= 0) {
                relationContacts.add(contact);
            }
        }

        // 显示联系人
        displayContactsNow(relationContacts);
    }

    /**
     * 导航指定分类
     *
     * @param category
     */
    private void naviCategory(String category) {
        // 搜索位置
        int position = -1;
        // Linear search for the header row of the category; categories with no header leave
        // position at -1 and nothing scrolls.
        for (int i = 0; i < contactWrappers.size(); i++) {
            ContactWrapper contactWrapper = contactWrappers.get(i);
            if (contactWrapper.isCategory()
                    && contactWrapper.getCategoryTag().equals(category)) {
                position = i;
                break;
            }
        }

        if (position >= 0) {
            // Scrolls so the header sits at the top edge, animating over 500 ms.
            contactsList.smoothScrollToPositionFromTop(position, 0, 500);
        }
    }

    /**
     * 取拼音首字母
     *
     * @param chars
     * @return
     */
    private String getPinyinFirstChar(String chars) {
        // Returns "" for a null or empty string, and "#" when no English or Chinese character is
        // found.
        int len = chars != null ? chars.length() : -1;

        if (len > 0) {
            String result = "#";
            // 跳过既非英文也非中文的字符
            for (int i = 0; i < len; i++) {
                char c = chars.charAt(i);
                if (toolbox.isEnglishCharacter(c)) {
                    result = String.valueOf(c).toUpperCase();
                    break;
                } else if (toolbox.isChinese(c)) {
                    String[] pinyinStringArray = PinyinHelper
                            .toHanyuPinyinStringArray(c);
                    // pinyin4j returns null for characters it has no reading for; result then
                    // stays "#".
                    if ( pinyinStringArray != null && pinyinStringArray.length > 0) {
                        // Only the first reading of a character with several readings is used, and
                        // only its first letter.
                        result = pinyinStringArray[0].toUpperCase().substring(0, 1);
                    }
                    // The loop stops at the first Chinese character even when it had no reading.
                    break;
                }
            }
            return result;
        } else {
            return "";
        }
    }

    /**
     * 取拼音字符串
     *
     * @param chars
     * @return
     */
    private String getPinyinChars(String chars) {
        int len = chars != null ? chars.length() : -1;

        StringBuilder builder = new StringBuilder("");
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                char c = chars.charAt(i);
                // Each input character yields exactly one output character, so the result is as
                // long as the input.
                String segment = "#";

                if (toolbox.isEnglishCharacter(c)) {
                    segment = String.valueOf(c).toUpperCase();
                } else if (toolbox.isChinese(c)) {
                    String[] pinyinStringArray = PinyinHelper
                            .toHanyuPinyinStringArray(c);
                    if ( pinyinStringArray != null && pinyinStringArray.length > 0) {
                        segment = pinyinStringArray[0].toUpperCase().substring(0, 1);
                    }
                }

                builder.append(segment);
            }
        }

        return builder.toString();
    }

    // 联系人适配器
    private class ContactAdapter extends BaseAdapter {

        private int layoutId = R.layout.row_contact;
        private List<ContactWrapper> contacts = new ArrayList<>();
        private LayoutInflater inflater;

        public ContactAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * @param contacts the contacts to set
         */
        public void setContacts(List<ContactWrapper> contacts) {
            // Copies the list so later clears of contactWrappers don't change what the list view
            // is drawing.
            this.contacts.clear();
            if (contacts != null) {
                this.contacts.addAll(contacts);
            }
        }

        /**
         * @see android.widget.Adapter#getCount()
         */

        @Override
        public int getCount() {
            return contacts.size();
        }

        /**
         * @see android.widget.Adapter#getItem(int)
         */

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        /**
         * @see android.widget.Adapter#getItemId(int)
         */

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * @see android.widget.Adapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContactWrapper contactWrapper = contacts.get(position);
            ViewHolder viewHolder = null;
            // A new row is inflated only when no recycled view is offered; its holder caches the
            // four child views.
            if (convertView == null) {
                convertView = inflater.inflate(layoutId, null);

                viewHolder = new ViewHolder();
                viewHolder.categoryLayout = (LinearLayout) convertView.findViewById(R.id.layout_category);
                viewHolder.contactLayout = (LinearLayout) convertView.findViewById(R.id.layout_contact);
                viewHolder.categoryTagText = (TextView) convertView.findViewById(R.id.text_category_tag);
                viewHolder.contactNameText = (TextView) convertView.findViewById(R.id.text_contact_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // One row layout holds both kinds; exactly one of the two parts is made visible for
            // each bind, since recycled rows may have shown the other kind.
            if (contactWrapper.isCategory()) {
                viewHolder.categoryLayout.setVisibility(View.VISIBLE);
                viewHolder.contactLayout.setVisibility(View.GONE);

                viewHolder.categoryTagText.setText(contactWrapper.getCategoryTag());
            } else {
                viewHolder.categoryLayout.setVisibility(View.GONE);
                viewHolder.contactLayout.setVisibility(View.VISIBLE);

                Contact contact = contactWrapper.getContact();
                if (contact != null) {
                    viewHolder.contactNameText.setText(contact.getName());
                } else {
                    viewHolder.contactNameText.setText("");
                }
            }
            return convertView;
        }

        private class ViewHolder {
            private LinearLayout categoryLayout;
            private TextView categoryTagText;
            private LinearLayout contactLayout;
            private TextView contactNameText;
        }

    }

    private class NaviAdapter extends BaseAdapter {

        private int layoutId = R.layout.row_navi;
        private List<String> categories = new ArrayList<>();
        private Context context;
        private LayoutInflater inflater;

        public NaviAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * @param categories the categories to set
         */
        public void setCategories(List<String> categories) {
            this.categories.clear();
            if (categories != null) {
                this.categories.addAll(categories);
            }
        }

        /**
         * @see android.widget.ListAdapter#areAllItemsEnabled()
         */

        @Override
        public boolean areAllItemsEnabled() {
            // Index rows are disabled so the list itself takes no clicks; taps are handled by the
            // touch listener set in getView.
            return false;
        }

        /**
         * @see android.widget.ListAdapter#isEnabled(int)
         */

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * @see android.widget.Adapter#getCount()
         */

        @Override
        public int getCount() {
            return categories.size();
        }

        /**
         * @see android.widget.Adapter#getItem(int)
         */

        @Override
        public Object getItem(int position) {
            return categories.get(position);
        }

        /**
         * @see android.widget.Adapter#getItemId(int)
         */

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * @see android.widget.Adapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final String category = categories.get(position);

            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = inflater.inflate(layoutId, null);

                viewHolder = new ViewHolder();
                viewHolder.categoryText = (TextView) convertView
                        .findViewById(R.id.text_category);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // 为每一项都设置监听器
            final TextView target = viewHolder.categoryText;
            target.setText(category);
            // Set again on every bind so a recycled row navigates to its current category, not the
            // one it was first built for.
            target.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean result = false;

                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning true on ACTION_DOWN is needed for the view to receive the
                        // matching ACTION_UP.
                        target.setTextColor(getResources().getColor(
                                R.color.black));
                        result = true;
                        break;

                    // Navigation happens on release only, restoring the green colour first.
                    case MotionEvent.ACTION_UP:
                        target.setTextColor(getResources().getColor(
                                R.color.light_green));
                        result = true;

                        // 分类导航
                        naviCategory(category);
                        break;
                    }

                    return result;
                }

            });

            return convertView;
        }

        private class ViewHolder {
            private TextView categoryText;
        }

    }

    /**
     * 联系人
     */
    private static class Contact {

        private String id;
        private String name;
        private String mobile;
        private String email;

        public Contact() {

        }

        /**
         *
         * 由JSON创建对象
         *
         * @param jsonObj
         * @return
         */
        public static Contact fromJSONObject(JSONObject jsonObj) {
            // Missing keys become "", so the cached name and mobile are never null.
            Contact contact = new Contact();
            contact.setId(jsonObj.optString("id", ""));
            contact.setName(jsonObj.optString("name", ""));
            contact.setMobile(jsonObj.optString("mobile", ""));
            contact.setEmail(jsonObj.optString("email", ""));
            return contact;
        }

        /**
         *
         * 由JSON创建对象列表
         *
         * @param jsonObjs
         * @return
         */
        public static List<Contact> fromJSONObjects(JSONArray jsonObjs) {
            List<Contact> contacts = new ArrayList<>();
            // A null array gives -1, so the loop is skipped and an empty list is returned.
            int len = jsonObjs != null ? jsonObjs.length() : -1;
            for (int i = 0; i < len; i++) {
                // optJSONObject returns null for a non-object element, and fromJSONObject then
                // throws; displayContacts catches that and shows no cached contacts.
                contacts.add(fromJSONObject(jsonObjs.optJSONObject(i)));
            }
            return contacts;
        }

        /**
         * @return the id
         */
        public String getId() {
            return id;
        }

        /**
         * @param id the id to set
         */
        public void setId(String id) {
            this.id = id;
        }

        /**
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * @param name the name to set
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * @return the mobile
         */
        public String getMobile() {
            return mobile;
        }

        /**
         * @param mobile the mobile to set
         */
        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        /**
         * @return the email
         */
        public String getEmail() {
            return email;
        }

        /**
         * @param email the email to set
         */
        public void setEmail(String email) {
            this.email = email;
        }

        /**
         * 转换为JSON对象
         *
         * @return
         */
        public JSONObject toJSONObject() {
            // JSONObject.put with a null value removes the key, so null fields are left out and
            // read back as "" by fromJSONObject.
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("id", id);
                jsonObject.put("name", name);
                jsonObject.put("mobile", mobile);
                jsonObject.put("email", email);
            } catch (JSONException e) {

            }

            return jsonObject;
        }

    }

    /**
     * 联系人对象包装
     */
    private class ContactWrapper {

        // 是否分类
        private boolean category = false;
        // 分类标签
        private String categoryTag;
        // 联系人
        private Contact contact;

        /**
         * @return the category
         */
        public boolean isCategory() {
            return category;
        }

        /**
         * @param category the category to set
         */
        public void setCategory(boolean category) {
            this.category = category;
        }

        /**
         * @return the categoryTag
         */
        public String getCategoryTag() {
            return categoryTag;
        }

        /**
         * @param categoryTag the categoryTag to set
         */
        public void setCategoryTag(String categoryTag) {
            this.categoryTag = categoryTag;
        }

        /**
         * @return the contact
         */
        public Contact getContact() {
            return contact;
        }

        /**
         * @param contact the contact to set
         */
        public void setContact(Contact contact) {
            this.contact = contact;
        }

    }

    /**
     * 读取联系人任务
     */
    private class ReadContactsTask implements Runnable {

        private ContentResolver contentResolver;
        private Context context;

        public ReadContactsTask(Context context, ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
            this.context = context;
        }

        /**
         * Runs on the pool thread, so it touches no views and reports back only through shared
         * preferences and the handler.
         */
        @Override
        public void run() {
            // 请求联系人
            List<Contact> contacts = new ArrayList<>();

            // Only the _id column is read here; details come from each contact's data rows below.
            Uri contactsUri = Uri.parse("content://com.android.contacts/contacts");
            Cursor cursor = contentResolver.query(contactsUri, new String[] {"_id"}, null, null, null);
            while (cursor.moveToNext()) {
                // 取联系人ID
                int contactID = cursor.getInt(0);
                Contact contact = new Contact();
                contact.setId(String.valueOf(contactID));

                // 取联系人详细信息
                contactsUri = Uri.parse("content://com.android.contacts/contacts/" + contactID + "/data");
                // Each data row carries its kind in mimetype and its value in data1.
                Cursor contactCursor = contentResolver.query(contactsUri, new String[] {"mimetype", "data1", "data2"}, null, null, null);
                while (contactCursor.moveToNext()) {
                    String data = contactCursor.getString(contactCursor.getColumnIndex("data1"));
                    String type = contactCursor.getString(contactCursor.getColumnIndex("mimetype"));

                    // When a contact has several phone or email rows, the last one read replaces
                    // the earlier ones.
                    if ("vnd.android.cursor.item/name".equals(type)) {
                        // 取名
                        contact.setName(data);
                    } else if ("vnd.android.cursor.item/email_v2".equals(type)) {
                        // 取邮箱
                        contact.setEmail(data);
                    } else if ("vnd.android.cursor.item/phone_v2".equals(type)) {
                        // 取电话
                        contact.setMobile(data);
                    }
                }

                // Closed inside the loop so one cursor per contact is not left open.
                contactCursor.close();

                // 过滤空数据
                if (!toolbox.isEmptyString(contact.getName())
                        && !toolbox.isEmptyString(contact.getMobile())) {
                    // Contacts lacking either a name or a mobile number are dropped, so they never
                    // reach the cache.
                    contacts.add(contact);
                }
            }

            cursor.close();

            // 存储联系人数据
            JSONArray jsonArray = new JSONArray();
            // contacts is never null here, so len is simply its size.
            int len = contacts != null ? contacts.size() : -1;
            for (int i = 0; i < len; i++) {
                jsonArray.put(contacts.get(i).toJSONObject());
            }
            // The whole cache is overwritten, then a message to contactsLoadedHandler makes the
            // main thread redisplay from it.
            toolbox.setSharedPreference(context, ALL_CONTACTS,
                    jsonArray.toString());

            // 通知加载完成
            contactsLoadedHandler.sendEmptyMessage(0);
        }

    }

}
