/*
 * Shows one doctor's detail screen. It first renders whatever JSON is cached on disk for the
 * doctor id, then asks the server for fresh detail. A response with a true "status" is stored raw
 * in the cache, the cache is saved to its file, and the screen is redrawn from it without sending
 * another request. The profile part fills the text views and the header image, and checks the
 * current user's related doctors to choose the employment controls; the certs part feeds a grid
 * adapter. Both employment buttons pass the doctor id to another activity and finish this one.
 */
package com.talrerio.health.patient;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.talrerio.health.patient.obj.Cert;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpertPrivateDoctorDetailActivity extends LocalTopBarActivity {

	/**
	 * Attached to the detail request so that onDestroy can cancel it by this same tag.
	 */
	private static final String REQUEST_TAG = ExpertPrivateDoctorDetailActivity.class
			.getName();

	private VolleyTool volleyTool = null;

	/**
	 * Read from the launching intent; it serves as the cache key, as the request parameter and as
	 * the extra handed to the next activity.
	 */
	private String doctorId;

	private ImageView header;
	private TextView doctorNameText;
	private TextView doctorTitleText;
	private TextView doctorcCompanyText;
	private TextView doctorIdText;
	private TextView doctorGenderText;
	private TextView doctorAboutText;
	private GridView certsList;
	private TextView employText;
	private ImageButton employBtn;
	private ImageButton employChangeBtn;
	private FrameLayout employChange;
	private TextView employChangeText;

	private String cacheFilePath;
	/**
	 * Maps a doctor id to the raw server response string, and is written back to cacheFilePath
	 * after each successful fetch.
	 */
	private SimpleCache<String, String> cache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expert_private_doctor_detail);
		volleyTool = new VolleyTool(this);
		doctorId = getIntent().getStringExtra("doctorId");
		// The cache must be ready before init runs, because init calls displayContent, which reads
		// the cache at once.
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
		// Requests tagged with REQUEST_TAG are cancelled before the queue stops, so a late detail
		// response is not handled for a finished activity.
		volleyTool.cancelAll(REQUEST_TAG);
		volleyTool.stop();
	}

	private void initTopBar() {
		if (isTopBarAwared()) {
			TextView title = getTitleText();
			title.setText("医生详情");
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

		header = (ImageView) findViewById(R.id.header);
		doctorNameText = (TextView) findViewById(R.id.text_name);
		doctorTitleText = (TextView) findViewById(R.id.text_title);
		doctorcCompanyText = (TextView) findViewById(R.id.text_company);
		doctorIdText = (TextView) findViewById(R.id.text_id);
		doctorGenderText = (TextView) findViewById(R.id.text_gender);
		doctorAboutText = (TextView) findViewById(R.id.text_about_one);
		certsList = (GridView) findViewById(R.id.list_certs);
		employBtn = (ImageButton) findViewById(R.id.btn_employ);
		employChangeBtn = (ImageButton) findViewById(R.id.btn_employ_change);
		employChange = (FrameLayout) findViewById(R.id.employ_change);
		employText = (TextView) findViewById(R.id.text_employ);
		employChangeText = (TextView) findViewById(R.id.text_employ_change);

		employBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				employDoctor();
			}
		});
		employChangeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeDoctorEmployment();
			}
		});

		// Passing true draws the cached copy, if any, and also starts a network refresh.
		displayContent(true);
	}

	private void initCache() throws IOException {
		cacheFilePath = toolbox.getFilePathOnSdCard(ExpertPrivateDoctorDetailActivity.this, "Cache",
				"doctors.txt");
		// If loading fails, for example when no cache file exists yet, an empty cache is saved and
		// loaded back; an IOException from that save reaches onCreate, which reports it.
		try {
			cache = SimpleCache.loadCache(cacheFilePath);
			toolbox.info(ExpertPrivateDoctorDetailActivity.this, "加载本地医生资料缓存成功");
		} catch (Exception e) {
			cache = new SimpleCache<String, String>();
			SimpleCache.saveCache(cacheFilePath, cache);
			cache = SimpleCache.loadCache(cacheFilePath);
			toolbox.info(ExpertPrivateDoctorDetailActivity.this, "初次加载本地医生资料缓存成功");
		}
	}

	/**
	 * The forceReload flag decides whether a request is sent; the success listener calls back with
	 * false, so a fetched response is drawn once and never triggers another fetch.
	 */
	private void displayContent(boolean forceReload) {
		CacheObject<String> co = cache.get(doctorId);
		if (co != null) {
			String doctorDetailString = co.getData();
			// Unparsable cached text is skipped without a message, and the refresh below still
			// runs when requested.
			try {
				JSONObject detail = toolbox.buildJSONObject(doctorDetailString);
				JSONObject profile = detail.optJSONObject("profile");
				JSONArray certs = detail.optJSONArray("certs");
				displayProfile(profile);
				displayCerts(certs);
			} catch (JSONException e) {
			}
		}
		if (forceReload) {
			String appServiceUrl = toolbox.getAppServiceUrl(ExpertPrivateDoctorDetailActivity.this);
			String token = toolbox.getSharedPreference(
					ExpertPrivateDoctorDetailActivity.this, "token");
			HttpRPC.requestDoctorDetail(volleyTool, appServiceUrl,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// Empty responses and responses whose status is false are not cached,
							// so the previously shown content stays on screen.
							if (!toolbox.isEmptyString(response)) {
								try {
									JSONObject respJson = toolbox
											.buildJSONObject(response);
									boolean status = respJson.optBoolean(
											"status", false);
									if (status) {
										// The whole response is stored unchanged, so the cached
										// text keeps the same top-level "profile" and "certs" keys
										// that displayContent reads back.
										cache.put(doctorId, response);
										SimpleCache.saveCache(cacheFilePath,
												cache);
										displayContent(false);
									}
								} catch (JSONException e) {
									toolbox.error(ExpertPrivateDoctorDetailActivity.this, "", e);
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							toolbox.error(ExpertPrivateDoctorDetailActivity.this, "", error);
						}
					}, token, doctorId, REQUEST_TAG);
		}
	}

	private void displayProfile(JSONObject profile) {
		int id = profile.optInt("id", 0);
		String name = profile.optString("name", "");
		String title = profile.optString("title", "");
		String company = profile.optString("company", "");
		String depart = profile.optString("depart", "");
		String gender = profile.optString("gender", "");
		String headerImageUrl = profile.optString("header", "");
		String speciality = profile.optString("speciality", "");

		// A null tag means no URL has been assigned yet; after the first URL is set, redraws
		// (cache first, then network) no longer reset the view to the default picture.
		if (header.getTag() == null) {
			header.setImageResource(R.drawable.ic_header_default);
		}
		if (!toolbox.isEmptyString(headerImageUrl)) {
			header.setTag(headerImageUrl);
			displayImage(headerImageUrl, header,
					getImageLoaderConfiguration(), getDisplayImageOptions(),
					null, null);
		}

		doctorNameText.setText(name);
		doctorTitleText.setText(title);
		doctorcCompanyText.setText(company + " " + depart);
		// Gender codes "1" and "0" get the male and female labels; any other value, including a
		// missing one, leaves the label with no value.
		if ("1".equals(gender)) {
			doctorGenderText.setText("性别：男");
		} else if ("0".equals(gender)) {
			doctorGenderText.setText("性别：女");
		} else {
			doctorGenderText.setText("性别：");
		}
		doctorIdText.setText("ID：" + id);

		doctorAboutText.setText(speciality);

		String userIdString = toolbox.getSharedPreference(
				ExpertPrivateDoctorDetailActivity.this, "userId");
		// With no stored user id, 0 is used; a stored id that is not numeric makes parseInt throw
		// NumberFormatException.
		int userId = 0;
		if (!toolbox.isEmptyString(userIdString)) {
			userId = Integer.parseInt(userIdString);
		}
		JSONArray doctors = UserSpec.getRelatedDoctors(
				ExpertPrivateDoctorDetailActivity.this, userId);
		// The flag starts true and is cleared only when this doctor appears in the related list
		// with expire 0 (no end time) or an expire later than now in milliseconds. Example: expire
		// = now + 86400000 is not expired and shows the renew text; expire 0 is not expired and
		// shows the default employ label; an absent doctor is expired and hides the change
		// controls.
		boolean expired = true;
		long now = System.currentTimeMillis();
		long expire = 0;
		if (doctors != null) {
			for (int i = 0; i < doctors.length(); i++) {
				JSONObject doctor = doctors.optJSONObject(i);
				// This local shadows the field of the same name and holds the related doctor's
				// numeric id, compared with the profile id.
				int doctorId = doctor.optInt("id", 0);
				if (id == doctorId) {
					expire = doctor.optLong("expire", 0);
					if (expire == 0) {
						expired = false;
					} else if (expire > now) {
						expired = false;
					}
					break;
				}
			}
		}
		if(expired) {
			employChange.setVisibility(View.GONE);
			employChangeBtn.setOnClickListener(null);
		} else {
			// A positive expire here can only be a future time, meaning a dated subscription that
			// is still running.
			if (expire > 0) {
				employText.setText("续订");
			} else {
				employText.setText(R.string.employ_as_private_doctor);
			}
			employChange.setVisibility(View.VISIBLE);
			employChangeText.setText("更改/退订服务");
			
		}
	}

	/**
	 * Only QUA and OTHER certificates are shown; null input gives an empty grid. Each call builds
	 * a new adapter that replaces the grid's previous one.
	 */
	private void displayCerts(JSONArray certs) {
		List<Cert> displayCerts = new ArrayList<Cert>();
		if (certs != null) {
			List<Cert> certList = Cert.fromJSONObjects(certs);
			for (Cert cert : certList) {
				if (Cert.CertType.QUA == cert.getCertType()
						|| Cert.CertType.OTHER == cert.getCertType()) {
					displayCerts.add(cert);
				}
			}
		}
		CertsAdapter adapter = new CertsAdapter(
				ExpertPrivateDoctorDetailActivity.this);
		adapter.setCerts(displayCerts);
		certsList.setAdapter(adapter);
	}

	private void employDoctor() {
		Bundle bundle = new Bundle();
		bundle.putString("doctorId", doctorId);
		toolbox.startActivity(ExpertPrivateDoctorDetailActivity.this,
				EmployDoctorActivity.class, bundle, R.anim.in_from_right,
				R.anim.out_to_left);
		finish();
	}

	private void changeDoctorEmployment() {
		Bundle bundle = new Bundle();
		bundle.putString("doctorId", doctorId);
		toolbox.startActivity(ExpertPrivateDoctorDetailActivity.this,
				EmployDoctorChangeActivity.class, bundle, R.anim.in_from_right,
				R.anim.out_to_left);
		finish();
	}

	/**
	 * Disk caching is on and memory caching is off; RGB_565 stores 2 bytes per pixel instead of
	 * the 4 of ARGB_8888.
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
	 * A new configuration is built on every call. The memory cache is limited to 2 * 1024 * 1024 =
	 * 2097152 bytes, and LIFO order loads the most recently requested images first.
	 */
	private ImageLoaderConfiguration getImageLoaderConfiguration() {
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(
				ExpertPrivateDoctorDetailActivity.this);
		builder.memoryCacheExtraOptions(340, 320);
		builder.threadPoolSize(3);
		builder.threadPriority(Thread.NORM_PRIORITY - 2);
		builder.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.imageDownloader(new BaseImageDownloader(ExpertPrivateDoctorDetailActivity.this, 5 * 1000, 30 * 1000)); // connect and read timeouts
		return builder.build();
	}

	private class CertsAdapter extends BaseAdapter {

		private int layoutId = R.layout.grid_cert;

		private class ViewHolder {
			private FrameLayout grid;
			private ImageView certImage;
		}

		private LayoutInflater inflater;

		/**
		 * The adapter owns this list; setCerts copies the given elements into it, so later changes
		 * to the caller's list do not reach the grid.
		 */
		private List<Cert> certs = new ArrayList<Cert>();

		public CertsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void setCerts(List<Cert> certs) {
			this.certs.clear();
			if (certs != null) {
				this.certs.addAll(certs);
			}
		}

		@Override
		public int getCount() {
			return certs.size();
		}

		@Override
		public Object getItem(int position) {
			return certs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells reuse the ViewHolder kept in the view tag, which avoids repeating the
			// findViewById lookups.
			Cert cert = certs.get(position);
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(layoutId, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.grid = (FrameLayout) convertView
						.findViewById(R.id.grid);
				viewHolder.certImage = (ImageView) convertView
						.findViewById(R.id.image_cert);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The URL tag plays the same role as on the header: a cell that has already been given
			// a URL keeps its current image instead of showing the default.
			if (viewHolder.certImage.getTag() == null) {
				viewHolder.certImage
						.setImageResource(R.drawable.ic_local_image_default);
			}
			if (!toolbox.isEmptyString(cert.getUrl())) {
				viewHolder.certImage.setTag(cert.getUrl());
				displayImage(cert.getUrl(), viewHolder.certImage,
						getImageLoaderConfiguration(),
						getDisplayImageOptions(), null, null);
			}

			final FrameLayout targetGrid = viewHolder.grid;
			// Pressing a cell dims it to 0.8 alpha and releasing or cancelling restores full
			// alpha; returning true on down keeps the following events coming to this cell, and
			// other actions such as move return false.
			View.OnTouchListener certImageOnTouchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						targetGrid.setAlpha(0.8f);
						return true;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						targetGrid.setAlpha(1f);
						return true;
					}
					return false;
				}
			};
			// Each getView call attaches a fresh listener bound to this cell's grid, replacing the
			// one a recycled view had before.
			targetGrid.setOnTouchListener(certImageOnTouchListener);

			return convertView;
		}

	}

}
