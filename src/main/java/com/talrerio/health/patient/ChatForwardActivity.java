/*
 * Shows the doctors returned by UserSpec.getRelatedDoctors for the stored user so a chat message
 * can be forwarded to one of them. The message id arrives as the "messageId" intent extra; typing
 * in the keyword field calls displayDoctors, which rebuilds a flat list of letter headers and
 * doctor rows plus a side list of letters, then pushes copies into the two adapters. Touching a
 * letter scrolls the doctor list to that header. Clicking a doctor row rewrites the stored
 * message's route receiver to that doctor's mapped IM id, resends it and finishes with RESULT_OK.
 */
package com.talrerio.health.patient;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.obj.Doctor;
import com.talrerio.health.patient.obj.IMMessage;
import com.talrerio.health.patient.obj.IMRoute;
import com.talrerio.health.patient.obj.IMUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatForwardActivity extends LocalTopBarActivity {

	/**
	 * Tag used by onDestroy to cancel every pending request this screen queued through volleyTool.
	 */
	private static final String REQUEST_TAG = ChatForwardActivity.class.getName();
	private VolleyTool volleyTool = null;
	
	/**
	 * When null, forward2Doctor does nothing, so clicks on doctor rows have no effect.
	 */
	private String messageId;
	private EditText keywordEdit;
	private TextView cancelText;
	
	private ListView doctorsList;
	private ListView naviList;
	
	private NaviAdapter naviAdapter = null;
	private DoctorAdapter adapter = null;
	/**
	 * Header rows and doctor rows in display order; the item click listener and naviCategory use
	 * indexes into this list, so it must keep the same order as the copy last given to the
	 * adapter.
	 */
	private List<DoctorWrapper> doctorWrappers = new ArrayList<DoctorWrapper>();
	/**
	 * Distinct first letters of the matched doctors, sorted before being copied into naviAdapter.
	 */
	private List<String> naviCategories = new ArrayList<String>();

	/**
	 * Maps a doctor id, as a string, to the "id" of that doctor's "mapping" object; displayDoctors
	 * adds or overwrites entries but never removes them.
	 */
	private Map<String, String> mappings = new HashMap<String, String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_forward);
    	
    	// Must exist before onResume, because onResume, onPause and onDestroy all call into it.
    	volleyTool = new VolleyTool(this);
    	
    	messageId = getIntent().getStringExtra("messageId");
    	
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
	}
	
	private void initTopBar() {
		if (isTopBarAwared()) {
			TextView title = getTitleText();
			title.setText("选择");
			title.setVisibility(View.VISIBLE);
			
			ImageButton leftBtn = getLeftBtn();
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
		keywordEdit = (EditText) findViewById(R.id.text_keyword);
		cancelText = (TextView) findViewById(R.id.text_cancel);
		doctorsList = (ListView) findViewById(R.id.list_doctors);
		naviList = (ListView) findViewById(R.id.list_navi);

		adapter = new DoctorAdapter(this);
		adapter.setDoctors(doctorWrappers);
		doctorsList.setAdapter(adapter);

		naviAdapter = new NaviAdapter(this);
		naviAdapter.setCategories(naviCategories);
		naviList.setAdapter(naviAdapter);
		
		cancelText.requestFocus();

		keywordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke rebuilds the whole list from the stored doctor JSON rather than
				// filtering the current rows.
				displayDoctors(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Returning true on ACTION_DOWN is what makes the view receive the matching ACTION_UP,
		// which restores the colour and closes the screen; other actions return false.
		cancelText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					cancelText.setTextColor(getResources().getColor(R.color.black));
					return true;
				case MotionEvent.ACTION_UP:
					cancelText.setTextColor(getResources().getColor(R.color.light_green));
					finish();
					break;
				}
				return false;
			}
		});

		doctorsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes straight into doctorWrappers, whose order matches the
				// adapter's copy; header rows are ignored.
				DoctorWrapper doctorWrapper = doctorWrappers.get(position);
				if (!doctorWrapper.isCategory()) {
					forward2Doctor(doctorWrapper.getDoctor());
				}
			}
		});
		
		// A null keyword matches every doctor, so the screen opens with the full list.
		displayDoctors(null);
	}

	/**
	 * Both lists are cleared first; when no doctor array is stored, nothing is rebuilt and the
	 * adapters are not notified.
	 */
	private void displayDoctors(String keyword) {
		doctorWrappers.clear();
		naviCategories.clear();
		
		String userIdString = toolbox.getSharedPreference(this, "userId");
		// An empty stored userId falls back to 0 instead of reaching Integer.parseInt.
		int userId = toolbox.isEmptyString(userIdString) ? 0 : Integer.parseInt(userIdString);
		JSONArray doctors = UserSpec.getRelatedDoctors(this, userId);
		List<Doctor> doctorList = (doctors != null) ? Doctor.fromJSONObjects(doctors) : null;
		if(doctorList != null){
			// Reads the raw JSON again to record each doctor's IM mapping; a missing "id" becomes
			// "0" and a missing "mapping" object becomes an empty string.
			for (int i=0; i<doctors.length(); i++){
				JSONObject doctorJSONObject = doctors.optJSONObject(i);
				String id = String.valueOf(doctorJSONObject.optInt("id", 0));
				JSONObject mapping = doctorJSONObject.optJSONObject("mapping");
				String s1 = mapping != null ? mapping.optString("id", "") : "";
				mappings.put(id, s1);
			}
			for (Doctor doctor : doctorList) {
				boolean matched = false;
				// An empty keyword matches everyone; otherwise the match is a plain substring test
				// on the doctor's name.
				if (toolbox.isEmptyString(keyword)) {
					matched = true;
				} else {
					if (doctor.getName().indexOf(keyword) >= 0) {
						matched = true;
					} else {
						matched = false;
					}
				}
				if (matched) {
					// A header row is added only when its letter is first seen, so it always sits
					// ahead of that letter's doctors before sorting.
					String firstChar = getPinyinFirstChar(doctor.getName());
					if(!naviCategories.contains(firstChar)){
						naviCategories.add(firstChar);
						
						DoctorWrapper doctorCategoryWrapper = new DoctorWrapper();
						doctorCategoryWrapper.setCategory(true);
						doctorCategoryWrapper.setCategoryTag(firstChar);
						doctorWrappers.add(doctorCategoryWrapper);
					}
					
					DoctorWrapper doctorWrapper = new DoctorWrapper();
					doctorWrapper.setCategory(false);
					doctorWrapper.setDoctor(doctor);
					doctorWrappers.add(doctorWrapper);
				}
			}
			
			// Compares keys character by character only up to the shorter length, so header "L"
			// and doctor key "LI#NA" compare equal; because Collections.sort is stable, the header
			// added first stays ahead of its doctors. "#" sorts before "A", so the "#" group comes
			// first.
			Collections.sort(doctorWrappers, new Comparator<DoctorWrapper>() {
				@Override
				public int compare(DoctorWrapper lhs, DoctorWrapper rhs) {
					String lcv = getComparateValue(lhs);
					String rcv = getComparateValue(rhs);
					// A null key gets length -1, so the loop is skipped and the pair compares
					// equal.
					int ll = lcv != null ? lcv.length() : -1;
					int rl = rcv != null ? rcv.length() : -1;
					int len = Math.min(ll, rl);
					int result = 0;
					for (int i = 0; i < len; i++) {
						String ls = lcv.substring(i, i+1);
						String rs = rcv.substring(i, i+1);
						result = ls.compareTo(rs);
						if (result != 0) {
							break;
						}
					}
					return result;
				}
				
				private String getComparateValue(DoctorWrapper doctorWrapper){
					String categoryTag = "";
					if (doctorWrapper.isCategory()) {
						categoryTag = doctorWrapper.getCategoryTag();
					} else {
						Doctor doctor = doctorWrapper.getDoctor();
						String name = doctor.getName();
						if (name != null && name.length() > 0) {
							categoryTag = getPinyinChars(name);
						}
					}
					return categoryTag;
				}
			});
			if (adapter == null) {
				adapter = new DoctorAdapter(ChatForwardActivity.this);
			}
			// The adapter keeps its own copy, so later clears of doctorWrappers do not change what
			// is shown until the next call here.
			adapter.setDoctors(doctorWrappers);
			adapter.notifyDataSetChanged();

			// Natural string order puts "#" before "A" to "Z", matching the order of the header
			// rows.
			Collections.sort(naviCategories, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					return lhs.compareTo(rhs);
				}
			});
			naviAdapter.setCategories(naviCategories);
			naviAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The receiver id comes from mappings, keyed by the doctor id recorded in displayDoctors. Any
	 * exception is swallowed: no toast is shown and the screen stays open.
	 */
	private void forward2Doctor(Doctor doctor){
		if(messageId != null){
			//通过id获取Message
			EMMessage emMessage = EMChatManager.getInstance().getMessage(messageId);
			if(emMessage != null){
				IMUser newReceiver = new IMUser();
				newReceiver.setId(mappings.get(doctor.getId()));
				newReceiver.setType(IMUser.Type.Doctor);
				
				try {
					// Loads the stored IMMessage by sender and message id, replaces only the
					// receiver in its route, and sends it again.
					IMMessage message = ChatMessageSendOptimizedService.getIMMessage(ChatForwardActivity.this, emMessage.getFrom(), emMessage.getMsgId());
					IMRoute route = message.getRoute();
					//修改路由信息
					route.setReceiver(newReceiver);
					ChatMessageSendOptimizedService.sendIMMessage(ChatForwardActivity.this, message);
					forwardSuccess();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 转发成功
	 */
	private void forwardSuccess() {
		// Returns RESULT_OK with an empty intent, so the caller only learns that a forward
		// happened.
		displayToast("已转发", Toast.LENGTH_SHORT);
		Intent data = new Intent();
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Uses one row layout for both row kinds, showing either the header part or the doctor part.
	 */
	private class DoctorAdapter extends BaseAdapter {

		private int layoutId = R.layout.row_chat_forward;
		private LayoutInflater inflater;
		private List<DoctorWrapper> doctors = new ArrayList<DoctorWrapper>();
		private Context context = null;

		public DoctorAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
		}

		/**
		 * Copies the given list, so the caller's list can be cleared and refilled without
		 * affecting the rows shown.
		 */
		public void setDoctors(List<DoctorWrapper> doctors) {
			this.doctors.clear();
			if (doctors != null) {
				this.doctors.addAll(doctors);
			}
		}

		@Override
		public int getCount() {
			return doctors.size();
		}

		@Override
		public Object getItem(int position) {
			return doctors.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final DoctorWrapper doctor = doctors.get(position);
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = this.inflater.inflate(layoutId, null);
				viewHolder = new ViewHolder();
				viewHolder.categoryLayout = (LinearLayout) convertView.findViewById(R.id.layout_category);
				viewHolder.doctorLayout = (LinearLayout) convertView.findViewById(R.id.layout_doctor);
				viewHolder.categoryTagText = (TextView) convertView.findViewById(R.id.text_category_tag);
				viewHolder.doctorIconImage = (ImageView) convertView.findViewById(R.id.image_doctor_icon);
				viewHolder.doctorNameText = (TextView) convertView.findViewById(R.id.text_doctor_name);
				viewHolder.doctorDepartText = (TextView) convertView.findViewById(R.id.text_doctor_depart);
				viewHolder.doctorSpecialityText = (TextView) convertView.findViewById(R.id.text_doctor_speciality);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			if (doctor.isCategory()) {
				viewHolder.categoryLayout.setVisibility(View.VISIBLE);
				viewHolder.doctorLayout.setVisibility(View.GONE);
				viewHolder.categoryTagText.setText(doctor.getCategoryTag());
			} else {
				viewHolder.categoryLayout.setVisibility(View.GONE);
				viewHolder.doctorLayout.setVisibility(View.VISIBLE);

				Doctor d = doctor.getDoctor();
				
				// The default icon is set while no header URL has been tagged on this view, or when
				// the doctor has no header URL.
				if (viewHolder.doctorIconImage.getTag() == null || toolbox.isEmptyString(d.getHeader())) {
					if (d.isSelfEmployed()) {
						viewHolder.doctorIconImage.setImageResource(R.drawable.ic_inner_doctor_default_header);
					} else {
						viewHolder.doctorIconImage.setImageResource(R.drawable.ic_outer_doctor_default_header);
					}
				}
				// The URL is stored as the view's tag, so once a recycled view has held a URL, the
				// default icon is skipped and the loader's loading image shows instead.
				if (!toolbox.isEmptyString(d.getHeader())) {
					viewHolder.doctorIconImage.setTag(d.getHeader());
					// A new loader configuration and display options object are built each time a
					// doctor row is bound.
					displayImage(d.getHeader(),
							viewHolder.doctorIconImage, 
							getImageLoaderConfiguration(), 
							getDisplayImageOptions(), 
							null, 
							null);
				}
				viewHolder.doctorNameText.setText(d.getName());
				viewHolder.doctorDepartText.setText(d.getDepartment());
				viewHolder.doctorSpecialityText.setText(d.getSpeciality());
			}

			return convertView;
		}

		private class ViewHolder {
			private LinearLayout categoryLayout;
			private LinearLayout doctorLayout;
			private TextView categoryTagText;
			private ImageView doctorIconImage;
			private TextView doctorNameText;
			private TextView doctorDepartText;
			private TextView doctorSpecialityText;
		}

	}

	/**
	 * Either a header (category true, categoryTag set) or a doctor row (doctor set); the fields of
	 * the other kind stay null.
	 */
	private class DoctorWrapper {
		private boolean category = false;
		private String categoryTag;
		private Doctor doctor;

		public boolean isCategory() {
			return category;
		}

		public void setCategory(boolean category) {
			this.category = category;
		}

		public String getCategoryTag() {
			return categoryTag;
		}

		public void setCategoryTag(String categoryTag) {
			this.categoryTag = categoryTag;
		}

		public Doctor getDoctor() {
			return doctor;
		}

		public void setDoctor(Doctor doctor) {
			this.doctor = doctor;
		}

	}

	/**
	 * Rows are disabled so the ListView does not handle them as clicks; navigation runs through
	 * the touch listener on each row's text.
	 */
	private class NaviAdapter extends BaseAdapter {

		private int layoutId = R.layout.row_navi;
		private LayoutInflater inflater;
		private List<String> categories = new ArrayList<String>();
		private Context context = null;

		public NaviAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
		}

		public void setCategories(List<String> categories) {
			this.categories.clear();
			if (categories != null) {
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
			final String category = categories.get(position);
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = this.inflater.inflate(layoutId, null);
				viewHolder = new ViewHolder();
				viewHolder.categoryText = (TextView) convertView.findViewById(R.id.text_category);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final TextView target = viewHolder.categoryText;
			target.setText(category);
			// The listener is replaced on every bind so a recycled view always captures the
			// category it currently shows.
			target.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean processed = false;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						processed = true;
						target.setTextColor(getResources().getColor(R.color.black));
						break;
					case MotionEvent.ACTION_UP:
						processed = true;
						target.setTextColor(getResources().getColor(R.color.light_green));
						naviCategory(category);
						break;
					}
					return processed;
				}
			});

			return convertView;
		}

		private class ViewHolder {
			private TextView categoryText;
		}

	}

	/**
	 * 滚动到指定项(属于分类项)
	 * 
	 * @param category
	 */
	private void naviCategory(String category) {
		// Finds the first header whose tag equals the touched letter; with no such header, nothing
		// scrolls. The scroll lasts 500 ms and puts the header at the top.
		int targetIndex = -1;
		for (int i = 0; i < doctorWrappers.size(); i++) {
			DoctorWrapper doctorWrapper = doctorWrappers.get(i);
			if (doctorWrapper.isCategory() && doctorWrapper.getCategoryTag().equals(category)) {
				targetIndex = i;
				break;
			}
		}
		if (targetIndex >= 0) {
			doctorsList.smoothScrollToPositionFromTop(targetIndex, 0, 500);
		}
	}

	/**
	 * Scans until the first English or Chinese character: English gives its upper-case form,
	 * Chinese gives the first letter of its first pinyin reading, and other characters are
	 * skipped. If none is found, or a Chinese character has no reading, the result is "#"; null or
	 * empty text gives "".
	 */
	private String getPinyinFirstChar(String text){
		int length = text != null ? text.length() : -1;
		if(length > 0){
			String pc = "#";
			for (int i=0; i<length; i++){
				char c = text.charAt(i);
				if(toolbox.isEnglishCharacter(c)){
					pc = String.valueOf(c).toUpperCase();
					break;
				}else if(toolbox.isChinese(c)){
					String[] chars = PinyinHelper.toHanyuPinyinStringArray(c);
					if(chars != null && chars.length > 0){
						pc = chars[0].toUpperCase().substring(0, 1);
					}
					break;
				}
			}
			return pc;
		}
		return "";
	}
	
	/**
	 * Produces one character per input character, using "#" for anything not English or Chinese,
	 * so "Li Na" becomes "LI#NA"; this key orders doctors within and across letter groups.
	 */
	private String getPinyinChars(String text){
		int length = text != null ? text.length() : -1;
		StringBuilder b = new StringBuilder("");
		if(length > 0){
			for(int i=0; i<length; i++){
				String pc = "#";
				char c = text.charAt(i);
				if(toolbox.isEnglishCharacter(c)){
					pc = String.valueOf(c).toUpperCase();
				}else if(toolbox.isChinese(c)){
					String[] chars = PinyinHelper.toHanyuPinyinStringArray(c);
					if(chars != null && chars.length > 0){
						pc = chars[0].toUpperCase().substring(0, 1);
					}
				}
				b.append(pc);
			}
		}
		return b.toString();
	}

	/**
	 * Decoded images are limited to 340 by 320 in memory, with three low-priority threads, a 2 MB
	 * frequency-limited memory cache, newest requests first, and 5 s connect and 30 s read
	 * timeouts.
	 */
	private ImageLoaderConfiguration getImageLoaderConfiguration(){
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);
		builder.memoryCacheExtraOptions(340, 320);
		builder.threadPoolSize(3);
		builder.threadPriority(Thread.NORM_PRIORITY - 2);
		builder.denyCacheImageMultipleSizesInMemory()
		.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024)).memoryCacheSize(2 * 1024 * 1024)
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000));
		return builder.build();
	}
	
	/**
	 * Images are cached on disk but not in memory, and decoded as RGB_565, which uses two bytes
	 * per pixel instead of four for ARGB_8888.
	 */
	private DisplayImageOptions getDisplayImageOptions(){
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageOnLoading(R.drawable.ic_local_image_loading);
		builder.showImageOnFail(R.drawable.ic_local_image_load_failed);
		builder.resetViewBeforeLoading(true).cacheOnDisk(true).considerExifParams(true);
		builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
		builder.cacheInMemory(false);
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		return builder.build();
	}
}
