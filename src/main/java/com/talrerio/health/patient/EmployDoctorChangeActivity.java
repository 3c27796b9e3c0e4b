/*
 * Shows a doctor's profile and service cost plans so the patient can change or cancel service with
 * that doctor, then submits the chosen plan. onCreate loads a file-backed SimpleCache keyed by
 * doctor id. displayContent first renders any cached detail JSON and then requests fresh detail
 * over Volley. A response whose status is true is stored in the cache, saved to the file and
 * rendered again without another request. Touching a cost row records the selection in the adapter
 * and previews the service period; nextStep sends the selected cost id and, on success, opens
 * order confirmation with the returned order id.
 */
package com.talrerio.health.patient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Toast;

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

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmployDoctorChangeActivity extends LocalTopBarActivity {

	/**
	 * Tag passed with every request this screen sends, so onDestroy can cancel them all at once.
	 */
	private static final String REQUEST_TAG = EmployDoctorChangeActivity.class
			.getName();

	/**
	 * Formats the start, end and expiry dates shown in the service period preview as
	 * year-month-day.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");

	private ImageView header;

	private TextView doctorNameText;

	private TextView doctorTitleText;

	private TextView doctorcCompanyText;

	private TextView doctorIdText;

	private TextView doctorGenderText;

	private TextView serviceTimeSpan;

	private ListView costsList;

	private DoctorServiceCostAdapter adapter;

	private ImageButton nextStepBtn;

	/**
	 * Read from the launching intent's "doctorId" extra. It is the cache key, and it is compared
	 * as a string against the numeric ids of the user's related doctors.
	 */
	private String doctorId;

	private String cacheFilePath;

	/**
	 * Raw doctor detail responses keyed by doctor id; written back to cacheFilePath after each
	 * successful fetch.
	 */
	private SimpleCache<String, String> cache;

	private VolleyTool volleyTool = null;

	/**
	 * Rebuilt by displayCosts. Its last entry has amount 0 and stands for the cancel option.
	 */
	private List<DoctorServiceCost> doctorServiceCostList = new ArrayList<DoctorServiceCost>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_employ_doctor_change);

		volleyTool = new VolleyTool(this);

		Intent intent = this.getIntent();
		doctorId = intent.getStringExtra("doctorId");

		// A failure to prepare the cache is only reported, and setup continues.
		try {
			initCache();
		} catch (IOException e) {
			toolbox.error(this, "", e);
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

		// Cancels the requests tagged by this screen before stopping the tool, so their listeners
		// are not left pending after destruction.
		volleyTool.cancelAll(REQUEST_TAG);

		volleyTool.stop();
	}

	private void initTopBar() {
		// The title and back button are set only when the base class reports a top bar.
		if (isTopBarAwared()) {

			TextView title = getTitleText();
			title.setText("更改/退订服务");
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

	/**
	 * Must run after initCache, because displayContent(true) reads the cache to show stored data
	 * at once before requesting a refresh.
	 */
	private void init() {
		header = (ImageView) findViewById(R.id.header);
		doctorNameText = (TextView) findViewById(R.id.text_name);
		doctorTitleText = (TextView) findViewById(R.id.text_title);
		doctorcCompanyText = (TextView) findViewById(R.id.text_company);
		doctorIdText = (TextView) findViewById(R.id.text_id);
		doctorGenderText = (TextView) findViewById(R.id.text_gender);
		serviceTimeSpan = (TextView) findViewById(R.id.text_service_time_span);
		costsList = (ListView) findViewById(R.id.list_costs);
		nextStepBtn = (ImageButton) findViewById(R.id.btn_next_step);

		nextStepBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				nextStep();
			}

		});

		displayContent(true);
	}

	/**
	 * If loading the file throws, an empty cache is saved to the path and loaded back, so later
	 * saves go to a file that exists. An IOException from this recovery path reaches onCreate.
	 */
	private void initCache() throws IOException {
		cacheFilePath = toolbox.getFilePathOnSdCard(this, "Cache",
				"doctors.txt");

		try {
			cache = SimpleCache.loadCache(cacheFilePath);

			toolbox.info(this, "加载本地医生资料缓存成功");
		} catch (Exception ex) {
			cache = new SimpleCache<String, String>();

			SimpleCache.saveCache(cacheFilePath, cache);

			cache = SimpleCache.loadCache(cacheFilePath);

			toolbox.info(this, "初次加载本地医生资料缓存成功");
		}
	}

	/**
	 * With forceReload true, renders cached data and then fetches. The success handler calls back
	 * with false, so the fresh response is rendered once without starting another request.
	 */
	private void displayContent(boolean forceReload) {
		CacheObject<String> co = cache.get(doctorId);
		if (co != null) {
			String doctorDetailString = co.getData();

			JSONObject detail;
			JSONObject profile;
			JSONArray costs;

			try {
				detail = toolbox.buildJSONObject(doctorDetailString);

				profile = detail.optJSONObject("profile");
				costs = detail.optJSONArray("costs");

				// If the cached text fails to parse, the exception is swallowed and the views stay
				// as they were.
				displayProfile(profile);
				displayCosts(costs);
			} catch (JSONException ex) {

			}
		}

		// Runs whether or not the cache had an entry. A null cost shows this doctor's employment
		// status, not a plan period.
		previewDoctorServiceSpan(null);

		if (!forceReload) {
			return;
		}

		String appServiceUrl = toolbox.getAppServiceUrl(this);
		String token = toolbox.getSharedPreference(this, "token");
		// Local copy so the anonymous listener can capture it.
		String doctorId = this.doctorId;
		HttpRPC.requestDoctorDetail(volleyTool, appServiceUrl,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if (toolbox.isEmptyString(response)) {
							return;
						}

						JSONObject json;
						try {
							json = toolbox.buildJSONObject(response);
							boolean status = json.optBoolean("status", false);
							// Only responses with "status" true are cached and shown. Empty,
							// unparseable or failed responses leave the cached view in place.
							if (status) {
								cache.put(doctorId, response);
								SimpleCache.saveCache(cacheFilePath, cache);

								displayContent(false);
							}
						} catch (JSONException ex) {
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						toolbox.error(EmployDoctorChangeActivity.this, "",
								error);
					}

				}, token, doctorId, REQUEST_TAG);
	}

	/**
	 * Missing fields fall back to 0 or empty strings, so a sparse profile still fills every label.
	 */
	private void displayProfile(JSONObject profile) {
		int id = profile.optInt("id", 0);
		String name = profile.optString("name", "");
		String title = profile.optString("title", "");
		String company = profile.optString("company", "");
		String depart = profile.optString("depart", "");
		String gender = profile.optString("gender", "");
		String headerImageUrl = profile.optString("header", "");

		// The default picture is set only while the view has no tag. Once a URL has been stored as
		// the tag, later refreshes skip the reset and leave the loaded image in place.
		if (header.getTag() == null) {
			header.setImageResource(R.drawable.ic_header_default);
		}

		if (!toolbox.isEmptyString(headerImageUrl)) {
			header.setTag(headerImageUrl);
			displayImage(headerImageUrl, header, getImageLoaderConfiguration(),
					getDisplayImageOptions(), null, null);
		}

		doctorNameText.setText(name);

		doctorTitleText.setText(title);

		doctorcCompanyText.setText(company + " " + depart);

		// Gender code "1" is shown as male and "0" as female. Any other value leaves the label
		// empty after the colon.
		if ("1".equals(gender)) {
			doctorGenderText.setText("性别：男");
		} else if ("0".equals(gender)) {
			doctorGenderText.setText("性别：女");
		} else {
			doctorGenderText.setText("性别：");
		}

		doctorIdText.setText("ID：" + id);
	}

	/**
	 * Each call creates a new adapter, and setCosts resets the selection to -1, so a refresh
	 * clears the user's choice. No item click listener is set, because rows are selected through
	 * touch listeners in getView.
	 */
	private void displayCosts(JSONArray costs) {
		doctorServiceCostList.clear();

		if (costs != null) {
			// 将服务频率数组解析为对象集合
			for (int k = 0; k < costs.length(); k++) {
				JSONObject cost = costs.optJSONObject(k);
				int id = cost.optInt("id", 0);
				int amount = cost.optInt("amount", 0);
				String unit = cost.optString("unit", "");
				double price = cost.optDouble("price", 0);

				DoctorServiceCost dsc = new DoctorServiceCost();
				dsc.setId(id);
				dsc.setAmount(amount);
				dsc.setUnit(unit);
				dsc.setPrice(price);

				doctorServiceCostList.add(dsc);
			}
		}

		// Appended even when costs is null, so the list always has at least this entry. The
		// adapter labels the last row as unsubscribe, and previewDoctorServiceSpan treats amount 0
		// as cancel.
		DoctorServiceCost last = new DoctorServiceCost();
		last.setId(0);
		last.setAmount(0);
		last.setUnit("");
		last.setPrice(0.0);
		doctorServiceCostList.add(last);

		adapter = new DoctorServiceCostAdapter(this);
		adapter.setCosts(doctorServiceCostList);

		costsList.setAdapter(adapter);
		costsList.setOnItemClickListener(null);
	}

	/**
	 * 预览服务时间段
	 */
	private void previewDoctorServiceSpan(DoctorServiceCost cost) {
		// Employment status comes from the related doctors of the stored user id, with 0 used when
		// none is stored. If several entries match, the expiry of the last one wins. Expiry is
		// compared with currentTimeMillis, so it is in milliseconds.
		boolean hasEmployed = false;
		long expireTime = 0;
		int userId;
		String userIdString = toolbox.getSharedPreference(this, "userId");
		if (!toolbox.isEmptyString(userIdString)) {
			userId = Integer.parseInt(userIdString);
		} else {
			userId = 0;
		}
		JSONArray doctors = UserSpec.getRelatedDoctors(this, userId);
		if (doctors != null) {
			for (int i = 0; i < doctors.length(); i++) {
				JSONObject doctor = doctors.optJSONObject(i);
				if (doctorId.equals(String.valueOf(doctor
						.optInt("id", 0 /* defaultId */)))) {

					expireTime = doctor.optLong("expire", 0);

					hasEmployed = true;
				}
			}
		}

		long now = System.currentTimeMillis();

		StringBuilder preview = new StringBuilder("");

		// With no cost chosen, shows "not employed", or "expired" or "purchased" followed by the
		// expiry date in parentheses.
		if (cost == null) {
			if (!hasEmployed) {
				preview.append("未聘请");
			} else {
				if (now > expireTime) {
					preview.append("已过服务期");
				} else {
					preview.append("已购买服务");
				}

				preview.append("(");
				Calendar calendar = Calendar.getInstance(Locale.getDefault());
				calendar.setTimeInMillis(expireTime);
				preview.append(dateFormat.format(calendar.getTime()));
				preview.append("过期)");
			}
		} else {
			Calendar calendar;

			long start = now;

			int amount = cost.getAmount();

			// The period starts now. For example, amount 3 with unit "MONTH" shows today's date,
			// then the date three months later. An unrecognised unit leaves the end date equal to
			// the start. An amount of 0 or less, as on the cancel entry, shows the unsubscribe
			// text.
			if (amount > 0) {
				String unit = cost.getUnit();

				calendar = Calendar.getInstance(Locale.getDefault());
				calendar.setTimeInMillis(start);
				preview.append(dateFormat.format(calendar.getTime()));

				if ("YEAR".equalsIgnoreCase(unit)) {
					calendar.add(Calendar.YEAR, amount);
				} else if ("MONTH".equalsIgnoreCase(unit)) {
					calendar.add(Calendar.MONTH, amount);
				} else if ("DAY".equalsIgnoreCase(unit)) {
					calendar.add(Calendar.DAY_OF_MONTH, amount);
				} else if ("HOUR".equalsIgnoreCase(unit)) {
					calendar.add(Calendar.HOUR, amount);
				} else if ("MINUTE".equalsIgnoreCase(unit)) {
					calendar.add(Calendar.MINUTE, amount);
				}

				preview.append(" 到 ");
				preview.append(dateFormat.format(calendar.getTime()));
			} else {
				preview.append("退订/取消服务");
			}
		}

		serviceTimeSpan.setText(preview.toString());
	}

	/**
	 * A selection is required. Choosing the cancel row sends cost id "0".
	 */
	private void nextStep() {

		if (adapter != null && adapter.getSelectedCost() != null) {

			// The button is disabled while the request runs, so repeated taps do not send
			// duplicate submissions. Both listeners enable it again.
			nextStepBtn.setEnabled(false);

			String costId = String.valueOf(adapter.getSelectedCost().getId());

			String appServiceUrl = toolbox.getAppServiceUrl(this);
			String token = toolbox.getSharedPreference(this, "token");
			Activity activity = this;
			HttpRPC.requestEmployDoctorChange(volleyTool, appServiceUrl,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							nextStepBtn.setEnabled(true);

							boolean status = false;
							String error = null;
							String orderId = null;

							if (!toolbox.isEmptyString(response)) {
								JSONObject json;
								try {
									json = toolbox.buildJSONObject(response);

									status = json.optBoolean("status", false);
									error = json.optString("message", "");
									orderId = json.optString("orderId", "");
								} catch (JSONException ex) {
								}
							}

							// An empty or unparseable response counts as a failure. The server's
							// "message" is shown when present; otherwise a generic failure toast
							// appears.
							if (!status) {
								if(toolbox.isEmptyString(error)){
									displayToast("操作失败", 0);
								}else{
									displayToast(error, 0);
								}
							} else {
								// Finishing after opening the confirmation screen means Back does
								// not return to this form.
								Bundle bundle = new Bundle();
								bundle.putString("orderId", orderId);

								toolbox.startActivity(activity,
										OrderConfirmActivity.class, bundle);

								finish();
							}
						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							nextStepBtn.setEnabled(true);
							toolbox.error(EmployDoctorChangeActivity.this, "",
									error);
						}

					}, token, doctorId, costId, REQUEST_TAG);
		} else {
			displayToast("请选择服务时间", Toast.LENGTH_SHORT);
		}

	}

	/**
	 * Images are cached on disk but not in memory and are decoded as RGB_565, which uses half the
	 * memory of ARGB_8888. Loading and failure drawables cover the image while it is pending.
	 */
	private DisplayImageOptions getDisplayImageOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

		builder.showImageOnLoading(R.drawable.ic_local_image_loading);
		builder.showImageOnFail(R.drawable.ic_local_image_load_failed);

		builder.resetViewBeforeLoading(true).cacheOnDisk(true)
				.considerExifParams(true);

		builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);

		builder.cacheInMemory(false);

		builder.bitmapConfig(Bitmap.Config.RGB_565);

		return builder.build();
	}

	/**
	 * A new configuration is built for each displayImage call. It uses a 2 MB frequency-limited
	 * memory cache, three low-priority threads and LIFO order so the newest requests load first.
	 * The downloader has a 5-second connect timeout and a 30-second read timeout.
	 */
	private ImageLoaderConfiguration getImageLoaderConfiguration() {
		ImageLoaderConfiguration.Builder imageLoaderConfigurationBuilder = new ImageLoaderConfiguration.Builder(
				this);

		imageLoaderConfigurationBuilder.memoryCacheExtraOptions(
				(int) 340f,
				(int) 320f);

		imageLoaderConfigurationBuilder.threadPoolSize(3);
		imageLoaderConfigurationBuilder.threadPriority(Thread.MIN_PRIORITY + 2);

		imageLoaderConfigurationBuilder
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(
						new UsingFreqLimitedMemoryCache(
								(int) (2 * 1024 * 1024f)))
				.memoryCacheSize((int) (2 * 1024 * 1024f))
				.tasksProcessingOrder(QueueProcessingType.LIFO);

		imageLoaderConfigurationBuilder.imageDownloader(new BaseImageDownloader(
				this, 5000, 30000));

		return imageLoaderConfigurationBuilder.build();
	}

	/**
	 * Selection is kept here, not in the ListView. Rows report themselves as disabled, so only the
	 * touch listener on each row's text changes the selected index.
	 */
	private class DoctorServiceCostAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		private int layoutId = R.layout.row_doctor_service_cost;

		private class ViewHolder {

			private TextView costText;

		}

		private List<DoctorServiceCost> costs = new ArrayList<DoctorServiceCost>();

		/**
		 * -1 means nothing is selected; getSelectedCost returns null for any index outside the
		 * list.
		 */
		private int selected = -1;

		public DoctorServiceCostAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void setCosts(List<DoctorServiceCost> costs) {
			this.costs.clear();

			if (costs != null) {
				this.costs.addAll(costs);
			}

			selected = -1;
		}

		public DoctorServiceCost getSelectedCost() {
			if (selected >= 0 && selected < costs.size()) {
				return costs.get(selected);
			} else {
				return null;
			}
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Disabling every row stops ListView's own click and highlight handling, which would
		 * otherwise compete with the touch listener.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public int getCount() {
			return costs.size();
		}

		@Override
		public Object getItem(int position) {
			return costs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final DoctorServiceCost cost = costs.get(position);

			ViewHolder viewHolder = null;

			if (convertView == null) {
				convertView = inflater.inflate(layoutId, null);

				viewHolder = new ViewHolder();

				viewHolder.costText = (TextView) convertView
						.findViewById(R.id.text_cost);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The last row is always labelled unsubscribe, whatever its data holds.
			if (position == costs.size() - 1) {
				viewHolder.costText.setText("退订服务");
			} else {

				StringBuilder b = new StringBuilder("");

				// Price is appended as a double. For example, price 99, amount 3 and unit MONTH
				// give "99.0/3" followed by the month suffix.
				b.append(cost.getPrice()).append("/")
						.append(cost.getAmount());

				String unit = cost.getUnit();
				if ("YEAR".equalsIgnoreCase(unit)) {
					b.append("年");
				} else if ("MONTH".equalsIgnoreCase(unit)) {
					b.append("个月");
				} else if ("DAY".equalsIgnoreCase(unit)) {
					b.append("天");
				} else if ("HOUR".equalsIgnoreCase(unit)) {
					b.append("小时");
				} else if ("MINUTE".equalsIgnoreCase(unit)) {
					b.append("分钟");
				}

				viewHolder.costText.setText(b.toString());

			}

			if (position == selected) {
				viewHolder.costText
						.setBackgroundResource(R.drawable.bg_doctor_servie_cost_selected);

				viewHolder.costText.setTextColor(getResources().getColor(
						R.color.white));
			} else {
				viewHolder.costText
						.setBackgroundResource(R.drawable.bg_doctor_service_cost_default);

				viewHolder.costText.setTextColor(getResources().getColor(
						R.color.common_font_color));
			}

			// A fresh listener is attached on every bind, so a recycled view captures the position
			// and cost of the row it now shows.
			viewHolder.costText.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean consumed = false;

					switch (event.getAction()) {
					// Returning true on ACTION_DOWN is needed to receive ACTION_UP. Down records
					// the choice and updates the preview; up redraws the list so the highlight
					// moves to the new row.
					case MotionEvent.ACTION_DOWN:
						selected = position;
						consumed = true;

						previewDoctorServiceSpan(cost);
						break;
					case MotionEvent.ACTION_UP:
						notifyDataSetChanged();
						consumed = true;
						break;
					default:
						break;
					}

					return consumed;
				}

			});

			return convertView;
		}

	}

}
