/*
 * Shows one doctor's profile and priced service options and lets the user place an order to employ
 * that doctor. Detail JSON is cached per doctorId in a SimpleCache that is saved to a file.
 * displayContent(true) first renders the cached copy, then requests fresh details, stores a
 * successful reply, saves the file and re-renders with displayContent(false) so no second request
 * follows. The nested adapter records the touched option, and previewDoctorServiceSpan turns it
 * and the user's related-doctor list from UserSpec into a start and end date. nextStep sends the
 * chosen cost id; on success it opens OrderConfirmActivity with the returned orderId and closes
 * this screen.
 */
package com.talrerio.health.patient;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.trinea.android.common.entity.CacheObject;
import cn.trinea.android.common.service.impl.SimpleCache;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.obj.DoctorServiceCost;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmployDoctorActivity extends LocalTopBarActivity {

	
	/**
	 * The pattern is date-only, so the service span shows days and never times, even for HOUR or
	 * MINUTE options.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
	private static final String REQUEST_TAG = EmployDoctorActivity.class.getName();
	
	// 使用volleyTool管理当前 Activity 的所有请求
	private VolleyTool volleyTool = null;
	
	private ImageView header;
	
	private TextView doctorNameText;
	
	private TextView doctorTitleText;
	
	private TextView doctorcCompanyText;
	
	private TextView doctorIdText;
	
	private TextView doctorGenderText;
	
	private TextView serviceTimeSpan;
	
	private ImageButton nextStepBtn;
	
	private ListView costsList;
	
	private DoctorServiceCostAdapter adapter;
	
	// 生成并使用一个Cache存储所有医生资料
	private SimpleCache<String,String> cache;
	
	/**
	 * Absolute path of Cache/doctors.txt under the app's files directory. It is set by initCache
	 * and reused for every save after a refresh.
	 */
	private String cacheFilePath;
	
	private String doctorId;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_employ_doctor);
		
		volleyTool = new VolleyTool(this);
		
		// 获取参数
		this.doctorId = this.getIntent().getStringExtra("doctorId");
		
		// The IOException comes only from failing to create the cache directory. It is reported
		// through toolbox.error and setup continues.
		try{
			initCache();
		}catch(IOException ex){
			toolbox.error(this, "", ex);
		}
		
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
	
	private void initTopBar(){
		if(isTopBarAwared()){
			TextView titleText = this.getTitleText();
			titleText.setText("聘请医生");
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
		header = (ImageView)findViewById(R.id.header);
		doctorNameText = (TextView)findViewById(R.id.text_name);
		doctorTitleText = (TextView)findViewById(R.id.text_title);
		doctorcCompanyText = (TextView)findViewById(R.id.text_company);
		doctorIdText = (TextView)findViewById(R.id.text_id);
		doctorGenderText = (TextView)findViewById(R.id.text_gender);
		serviceTimeSpan = (TextView)findViewById(R.id.text_service_time_span);
		costsList = (ListView)findViewById(R.id.list_costs);
		nextStepBtn = (ImageButton)findViewById(R.id.btn_next_step);
		nextStepBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				nextStep();
			}
		});
		displayContent(true);
	}
	
	/**
	 * Any exception while loading, such as on first run when the file does not exist yet, leads to
	 * creating an empty cache. That cache is written to the file and then reloaded from it, so the
	 * file exists from then on.
	 */
	private void initCache() throws IOException{
		String fileName = "doctors.txt";
		String path = "Cache";
		File cacheDir = new File(this.getFilesDir(), path);
		if(!cacheDir.exists() && !cacheDir.mkdirs()){
			throw new IOException("Unable to create cache directory: " + cacheDir.getAbsolutePath());
		}
		this.cacheFilePath = new File(cacheDir, fileName).getAbsolutePath();
		try{
			this.cache = SimpleCache.loadCache(this.cacheFilePath);
			this.toolbox.info(this, "加载本地医生资料缓存成功");
		}catch(Exception ex){
			this.cache = new SimpleCache<String,String>();
			SimpleCache.saveCache(this.cacheFilePath, this.cache);
			this.cache = SimpleCache.loadCache(this.cacheFilePath);
			this.toolbox.info(this, "初次加载本地医生资料缓存成功");
		}
	}
	
	/**
	 * The refresh flag keeps the network round trip to one. Only the first call requests details,
	 * and the success callback re-renders with false.
	 */
	private void displayContent(boolean refresh){
		CacheObject<String> co = cache.get(this.doctorId);
		if(co != null){
			String content = co.getData();
			try{
				JSONObject t = toolbox.buildJSONObject(content);
				JSONObject profile = t.optJSONObject("profile");
				JSONArray costs = t.optJSONArray("costs");
				displayProfile(profile);
				displayCosts(costs);
			}catch(JSONException ex){
				
			}
		}
		
		// 预览服务时间段
		previewDoctorServiceSpan(null);
		
		if(refresh){
			String url = toolbox.getAppServiceUrl(this);
			String token = toolbox.getSharedPreference(this, "token");
			HttpRPC.requestDoctorDetail(volleyTool, url, 
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							// Only replies with status true replace the cached entry. Empty,
							// failed or unparsable replies leave the old copy in place.
							if(!toolbox.isEmptyString(response)){
								try{
									JSONObject t = toolbox.buildJSONObject(response);
									boolean status = t.optBoolean("status", false);
									if(status){
										cache.put(doctorId, response);
										SimpleCache.saveCache(cacheFilePath, cache);
										displayContent(false);
									}
								}catch(JSONException ex){
									
								}
							}
						}
					}, 
					new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							toolbox.error(EmployDoctorActivity.this, "", error);
						}
					}, 
					token, doctorId, REQUEST_TAG);
		}
	}
	
	/**
	 * The header view's tag records that an image URL has been applied. The placeholder is
	 * therefore set only on the first render and does not overwrite a loaded image when the
	 * refreshed data is drawn.
	 */
	private void displayProfile(JSONObject profile){
		int id = profile.optInt("id", 0);
		String name = profile.optString("name", "");
		String title = profile.optString("title", "");
		String company = profile.optString("company", "");
		String depart = profile.optString("depart", "");
		String gender = profile.optString("gender", "");
		String headerUrl = profile.optString("header","");
		
		if(header.getTag() == null){
			header.setImageResource(R.drawable.ic_header_default);
		}
		
		if(!toolbox.isEmptyString(headerUrl)){
			header.setTag(headerUrl);
			displayImage(headerUrl, header, getImageLoaderConfiguration(), getDisplayImageOptions(), null, null);
		}
		
		doctorNameText.setText(name);
		doctorTitleText.setText(title);
		doctorcCompanyText.setText(company + " " + depart);
		
		// Gender "1" is shown as male and "0" as female. Any other value leaves the label without
		// a value.
		if("1".equals(gender)){
			doctorGenderText.setText("性别：男");
		}else if("0".equals(gender)){
			doctorGenderText.setText("性别：女");
		}else{
			doctorGenderText.setText("性别：");
		}
		
		doctorIdText.setText("ID：" + id);
		
	}
	
	private void displayCosts(JSONArray costs){
		List<DoctorServiceCost> costsList = new ArrayList<DoctorServiceCost>();
		if(costs != null){
			// Each entry becomes a DoctorServiceCost, with 0 or "" for any missing field.
			for(int k = 0; k < costs.length(); k++){
				JSONObject cost = costs.optJSONObject(k);
				int id = cost.optInt("id", 0);
				int amount = cost.optInt("amount", 0);
				String unit = cost.optString("unit", "");
				double price = cost.optDouble("price", 0.0);
				DoctorServiceCost dsc = new DoctorServiceCost();
				dsc.setId(id);
				dsc.setAmount(amount);
				dsc.setUnit(unit);
				dsc.setPrice(price);
				costsList.add(dsc);
			}
		}
		
		// A new adapter is built on each render, so a refresh resets the selection to none.
		adapter = new DoctorServiceCostAdapter(this);
		adapter.setCosts(costsList);
		this.costsList.setAdapter(adapter);
		// Row clicks are not used. Selection comes from the touch listener set in the adapter's
		// getView, because the adapter reports every row as disabled.
		this.costsList.setOnItemClickListener(null);
		
	}
	
	/**
	 * The userId preference is parsed as an int, with 0 when it is empty. The user's related
	 * doctors are scanned for this doctorId, and if it appears more than once the last match's
	 * expire wins. With no cost chosen, the text gives the employment state and, if employed, the
	 * expiry date. With a cost chosen, the text gives a start and an end date.
	 */
	private void previewDoctorServiceSpan(DoctorServiceCost cost){
		long expire = 0;
		boolean employed = false;
		String temp = toolbox.getSharedPreference(this, "userId");
		int userId = 0;
		if(!toolbox.isEmptyString(temp)){
			userId = Integer.parseInt(temp);
		}
		JSONArray doctors = UserSpec.getRelatedDoctors(this, userId);
		if(doctors != null){
			for(int i = 0; i < doctors.length(); i++){
				JSONObject doctor = doctors.optJSONObject(i);
				int id = doctor.optInt("id", 0);
				if(doctorId.equals(String.valueOf(id))){
					expire = doctor.optLong("expire", 0);
					employed = true;
				}
			}
		}
		
		long now = System.currentTimeMillis();
		
		StringBuilder buff = new StringBuilder("");
		if(cost == null){
			if(!employed){
				buff.append("未聘请");
			}else{
				if(now > expire){
					buff.append("已过服务期");
				}else{
					buff.append("已购买服务");
				}
				buff.append("(");
				Calendar c = Calendar.getInstance(Locale.getDefault());
				c.setTimeInMillis(expire);
				buff.append(this.dateFormat.format(c.getTime()));
				buff.append("过期)");
			}
		}else{
			long temp1 = 0;
			if(!employed){
				temp1 = now;
			}else{
				// A renewal starts at the current expiry if that is still ahead, otherwise now.
				// For example, with expiry 10 days away and a 1 MONTH option, the span runs from
				// that expiry date to one month after it. An unknown unit adds nothing, so start
				// and end are the same date.
				temp1 = Math.max(now, expire);
			}
			Calendar c = Calendar.getInstance(Locale.getDefault());
			c.setTimeInMillis(temp1);
			buff.append(this.dateFormat.format(c.getTime()));
			int amount = cost.getAmount();
			String unit = cost.getUnit();
			if("YEAR".equalsIgnoreCase(unit)){
				c.add(Calendar.YEAR, amount);
			}else if("MONTH".equalsIgnoreCase(unit)){
				c.add(Calendar.MONTH, amount);
			}else if("DAY".equalsIgnoreCase(unit)){
				c.add(Calendar.DAY_OF_MONTH, amount);
			}else if("HOUR".equalsIgnoreCase(unit)){
				c.add(Calendar.HOUR, amount);
			}else if("MINUTE".equalsIgnoreCase(unit)){
				c.add(Calendar.MINUTE, amount);
			}
			buff.append(" 到 ");
			buff.append(this.dateFormat.format(c.getTime()));
		}
		this.serviceTimeSpan.setText(buff.toString());
	}
	
	private void nextStep(){
		DoctorServiceCost sel = adapter.getSelectedCost();
		if(sel != null){
			// The button is disabled while the order request is in flight so repeated taps cannot
			// send duplicate orders. Both callbacks re-enable it.
			nextStepBtn.setEnabled(false);
			String costId = String.valueOf(adapter.getSelectedCost().getId());
			String url = toolbox.getAppServiceUrl(this);
			String token = toolbox.getSharedPreference(this, "token");
			final Activity activity = this;
			HttpRPC.requestEmployDoctor(volleyTool, url, 
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							nextStepBtn.setEnabled(true);
							boolean status = false;
							String orderId = null;
							String error = null;
							// An empty or unparsable reply leaves status false, which leads to the
							// generic failure toast.
							if(!toolbox.isEmptyString(response)){
								try{
									JSONObject json = toolbox.buildJSONObject(response);
									status = json.optBoolean("status", false);
									error = json.optString("message","");
									orderId = json.optString("orderId", "");
								}catch(JSONException ex){
									
								}
							}
							if(!status){
								if(toolbox.isEmptyString(error)){
									displayToast("操作失败", 0);
								}else{
									displayToast(error, 0);
								}
							}else{
								Bundle data = new Bundle();
								data.putString("orderId", orderId);
								toolbox.startActivity(activity, OrderConfirmActivity.class, data);
								// This screen is finished after opening the confirmation, so Back
								// from there does not return here.
								finish();
							}
						}
					}, 
					new Response.ErrorListener(){
						@Override
						public void onErrorResponse(VolleyError error) {
							nextStepBtn.setEnabled(true);
							toolbox.error(EmployDoctorActivity.this, "", error);
						}
					}, token, this.doctorId, costId, REQUEST_TAG);
		}else{
			displayToast("请选择服务时间", 0);
		}
	}
	
	
	/**
	 * Images are cached on disk but not in memory, are decoded as RGB_565 and are stretched
	 * exactly to the view's size.
	 */
	private DisplayImageOptions getDisplayImageOptions(){
		DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
		options.showImageOnLoading(R.drawable.ic_local_image_loading);
		options.showImageOnFail(R.drawable.ic_local_image_load_failed);
		options.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.considerExifParams(true);
		options.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
		options.cacheInMemory(false);
		options.bitmapConfig(Bitmap.Config.RGB_565);
		return options.build();
	}
	
	/**
	 * A new configuration is built on every call. It sets a 2 MB frequency-limited memory cache, 3
	 * low-priority threads, LIFO task order, a 5 s connect timeout and a 30 s read timeout.
	 */
	private ImageLoaderConfiguration getImageLoaderConfiguration(){
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);
		config.memoryCacheExtraOptions(340, 320);
		config.threadPoolSize(3);
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.denyCacheImageMultipleSizesInMemory();
		config.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024));
		config.memoryCacheSize(2 * 1024 * 1024);
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		config.imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000));
		
		return config.build();
	}
	
	private class DoctorServiceCostAdapter extends BaseAdapter{
		
		private LayoutInflater inflater;
		
		private int layoutId = R.layout.row_doctor_service_cost;
		
		private List<DoctorServiceCost> costs = new ArrayList<DoctorServiceCost>();
		
		/**
		 * Index of the touched row, where -1 means none. getSelectedCost checks the range, so an
		 * index beyond the current list returns null.
		 */
		private int selected = -1;
		
		public DoctorServiceCostAdapter(Context context){
			inflater = LayoutInflater.from(context);
		}
		
		public void setCosts(List<DoctorServiceCost> costs){
			this.costs.clear();
			if(costs != null){
				this.costs.addAll(costs);
			}
			this.selected = -1;
		}
		
		
		public DoctorServiceCost getSelectedCost(){
			if(this.selected >= 0 && this.selected < this.costs.size()){
				return this.costs.get(this.selected);
			}
			return null;
		}
		
		@Override
		public boolean areAllItemsEnabled(){
			return false;
		}
		
		/**
		 * Returning false for every row stops ListView from handling row clicks. Selection is
		 * handled by the touch listener in getView instead.
		 */
		@Override
		public boolean isEnabled(int position){
			return false;
		}
		
		@Override
		public int getCount() {
			return this.costs.size();
		}

		@Override
		public Object getItem(int position) {
			return this.costs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final DoctorServiceCost cost = this.costs.get(position);
			ViewHolder viewHolder;
			if(convertView == null){
				convertView = inflater.inflate(layoutId, null);
				viewHolder = new ViewHolder();
				viewHolder.costText = (TextView)convertView.findViewById(R.id.text_cost);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			// The label is the price, the amount and a unit word. For example, price 99.0, amount
			// 3 and MONTH give "99.0元/3个月". An unknown unit adds no word.
			StringBuilder buff = new StringBuilder("");
			buff.append(cost.getPrice())
				.append("元/")
				.append(cost.getAmount());
			String unit = cost.getUnit();
			if("YEAR".equalsIgnoreCase(unit)){
				buff.append("年");
			}else if("MONTH".equalsIgnoreCase(unit)){
				buff.append("个月");
			}else if("DAY".equalsIgnoreCase(unit)){
				buff.append("天");
			}else if("HOUR".equalsIgnoreCase(unit)){
				buff.append("小时");
			}else if("MINUTE".equalsIgnoreCase(unit)){
				buff.append("分钟");
			}
			
			viewHolder.costText.setText(buff.toString());
			if(position == selected){
				viewHolder.costText.setBackgroundResource(R.drawable.bg_doctor_servie_cost_selected);
				viewHolder.costText.setTextColor(getResources().getColor(R.color.white));
			}else{
				viewHolder.costText.setBackgroundResource(R.drawable.bg_doctor_service_cost_default);
				viewHolder.costText.setTextColor(getResources().getColor(R.color.common_font_color));
			}
			
			viewHolder.costText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean consume = false;
					switch (event.getAction()) {
						// ACTION_DOWN records the row and updates the span preview at once.
						// Returning true for it is what lets this listener receive the later UP or
						// CANCEL.
						case MotionEvent.ACTION_DOWN:
							selected = position;
							previewDoctorServiceSpan(cost);
							consume = true;
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							// Redrawing on UP or CANCEL moves the highlight to the newly selected row.
							notifyDataSetChanged();
							consume = true;
							break;
						default:
							break;
					}
					return consume;
				}
			});
			return convertView;
		}
		
		/**
		 * Caches the row's text view on the recycled convertView so it is looked up only once per
		 * inflated row.
		 */
		private class ViewHolder{
			private TextView costText;
		}
	}
}
