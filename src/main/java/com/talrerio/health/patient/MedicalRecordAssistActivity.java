/*
 * Lists the signed-in user's medical records, each with a cover image, a shortened title and its
 * upload time, and opens MedicalRecordEditorActivity to add or edit one. displayMedicalRecords
 * first renders whatever UserSpec holds for the user id read from shared preferences. When asked
 * to, it then queries the server through HttpRPC. A successful reply overwrites the stored list
 * and re-renders without making another request. allRecords mirrors the rendered rows, so a
 * clicked position maps to its record. Returning from the editor with RESULT_OK repeats the full
 * refresh. VolleyTool runs between onResume and onPause, and onDestroy cancels requests tagged
 * with this class name.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.talrerio.health.patient.base.image.ImageHandler;
import com.talrerio.health.patient.base.toolbox.BitmapTool;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.obj.MedicalRecord;
import com.talrerio.health.patient.obj.MedicalRecordImage;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：病历助手
 */
public class MedicalRecordAssistActivity extends LocalTopBarActivity {

	/**
	 * Tag given to each query so onDestroy's cancelAll can drop pending ones.
	 */
	private static final String REQUEST_TAG = MedicalRecordAssistActivity.class.getName();
	
	/** 动作_添加病历档案 */
	private static final int ACTION_ADD_MEDICAL_RECORD = 0;

	/** 动作_编辑病历档案 */
	private static final int ACTION_EDIT_MEDICAL_RECORD = 1;

	/**
	 * Shared by every row; formats to minute precision in the default locale.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");// 日期格式

	private RelativeLayout withoutRecordsLayout;// 没有病历档案布局

	private ListView recordsList;// 病历档案列表

	private MedicalRecordAdapter adapter;// 病历档案适配器

	private TextView useMedicalRecordsAssistText;// 使用病历助手文本框

	/**
	 * Records in the order last rendered; editMedicalRecord indexes it by list position, so it is
	 * replaced together with the adapter's list.
	 */
	private List<MedicalRecord> allRecords = new ArrayList<MedicalRecord>();// 所有病历档案
	
	private VolleyTool volleyTool = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_record_assist);
		//请求工具------------------------------------------------
		volleyTool = new VolleyTool(this);
		initTopBar();
		init();
	}

	@Override
	protected void onPause() {
		super.onPause();
		//请求工具------------------------------------------------
		volleyTool.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		//请求工具------------------------------------------------
		volleyTool.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//请求工具------------------------------------------------
		volleyTool.cancelAll(REQUEST_TAG);
		volleyTool.stop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes refresh the same way, from storage and then the server; a result
		// other than RESULT_OK changes nothing.
		switch (requestCode) {
		case ACTION_ADD_MEDICAL_RECORD:// 添加病历档案
			if (RESULT_OK == resultCode) {
				displayMedicalRecords(true);
			}
			break;
		case ACTION_EDIT_MEDICAL_RECORD:// 编辑病历档案
			if (RESULT_OK == resultCode) {
				displayMedicalRecords(true);
			}
			break;
		}
	}

	/**
	 * 初始化上层栏
	 */
	private void initTopBar() {
		// 初始化标题
		if (isTopBarAwared()) {
			TextView title = getTitleText();
			title.setText(R.string.function_medical_record_assist);
			title.setVisibility(View.VISIBLE);
			// 返回
			ImageButton leftBtn = getLeftBtn();
			leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			leftBtn.setVisibility(View.VISIBLE);
			leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 结束
					MedicalRecordAssistActivity.this.finish();
				}
			});
			// 添加
			ImageButton rightBtn = getRightBtn();
			// Visibility is not set here; displayMedicalRecords shows this button only when
			// records exist, and otherwise the empty layout's text offers adding.
			rightBtn.setBackgroundResource(R.drawable.ic_add_medical_record);
			rightBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 添加病历档案
					addMedicalRecord();
				}
			});
		}
	}

	/**
	 * 初始化
	 */
	private void init() {
		// 找到组件
		withoutRecordsLayout = (RelativeLayout) findViewById(R.id.layout_without_records);
		recordsList = (ListView) findViewById(R.id.list_records);
		useMedicalRecordsAssistText = (TextView) findViewById(R.id.text_use_medical_records_assist);
		// 监听病历档案列表
		recordsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 编辑病历档案
				editMedicalRecord(position);
			}
		});
		// 监听使用病历助手文本框
		useMedicalRecordsAssistText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean response = false;
				// Pressing turns the text black; releasing turns it light green and opens the
				// editor in Create mode.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					useMedicalRecordsAssistText.setTextColor(getResources().getColor(R.color.black));
					response = true;
					break;
				case MotionEvent.ACTION_UP:
					useMedicalRecordsAssistText.setTextColor(getResources().getColor(R.color.light_green));
					// 添加病历档案
					addMedicalRecord();
					response = true;
					break;
				}
				return response;
			}
		});

		// 展示病历档案
		displayMedicalRecords(true);
	}

	/**
	 * 添加病历档案
	 */
	private void addMedicalRecord() {
		Bundle bundle = new Bundle();
		// The editor receives the enum's toString under "mode"; no record is passed when creating.
		bundle.putString("mode", MedicalRecordEditorActivity.Mode.Create.toString());
		toolbox.startActivityForResult(this, MedicalRecordEditorActivity.class, ACTION_ADD_MEDICAL_RECORD, bundle);
	}

	/**
	 * 编辑病历档案
	 * @param position 位置
	 */
	private void editMedicalRecord(int position) {
		MedicalRecord record = allRecords.get(position);

		Bundle bundle = new Bundle();
		bundle.putString("mode", MedicalRecordEditorActivity.Mode.Edit.toString());
		// The record travels as its JSON string under "record".
		bundle.putString("record", record.toJSONObject().toString());
		toolbox.startActivityForResult(this, MedicalRecordEditorActivity.class, ACTION_EDIT_MEDICAL_RECORD, bundle);
	}

	/**
	 * 展示病历档案
	 * @param http_request 是否HTTP请求
	 */
	private void displayMedicalRecords(boolean http_request) {
		// userId stays 0 when no "userId" preference is stored; a non-numeric value makes parseInt
		// throw NumberFormatException.
		int userId = 0;
		String userIdString = toolbox.getSharedPreference(this, "userId");
		if (!toolbox.isEmptyString(userIdString)) {
			userId = Integer.parseInt(userIdString);
		}
		// 获取病历档案列表
		JSONArray records = UserSpec.getMedicalRecords(this, userId);// 病历档案列表
		// A null or empty array shows the empty layout and hides the list. INVISIBLE keeps the add
		// button's space in the top bar while hiding it.
		if (records != null && records.length() > 0) {
			withoutRecordsLayout.setVisibility(View.GONE);
			recordsList.setVisibility(View.VISIBLE);
			getRightBtn().setVisibility(View.VISIBLE);
			// 展示病历档案列表
			displayRecordsList(records);
		} else {
			withoutRecordsLayout.setVisibility(View.VISIBLE);
			recordsList.setVisibility(View.GONE);
			getRightBtn().setVisibility(View.INVISIBLE);
		}

		// Only the initial call and editor results request the server; the success path calls back
		// with false, so one reply never triggers another request.
		if (http_request) {
			// 请求
			String url = toolbox.getAppServiceUrl(this);
			String token = toolbox.getSharedPreference(this, "token");
			// Captured at request time, so the reply is stored under the same user id that was
			// displayed.
			final int i = userId;
			final Activity activity = this;
			HttpRPC.requestMedicalRecordsQuery(volleyTool, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// An empty reply is ignored. optJSONArray yields null when "content" is
					// missing or not an array.
					if (!toolbox.isEmptyString(response)) {
						JSONObject responseJSONObject;
						try {
							responseJSONObject = toolbox.buildJSONObject(response);
							JSONArray records = responseJSONObject.optJSONArray("content");

							// 设置返回的病历档案列表
							UserSpec.setMedicalRecords(activity, i, records);

							// 展示病历档案
							displayMedicalRecords(false);
						} catch (JSONException e) {
						}
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// On failure the user sees a toast, the error goes to toolbox.error, and the
					// locally stored list stays on screen.
					displayToast("查询病历库出错", Toast.LENGTH_SHORT);
					toolbox.error(activity, error.getMessage(), error);
				}
			}, token, REQUEST_TAG);
		}
	}

	/**
	 * 展示病历档案列表
	 * @param records 病历档案列表
	 */
	private void displayRecordsList(JSONArray records) {
		// A null result from fromJSONObjects leaves allRecords empty instead of throwing.
		List<MedicalRecord> list = MedicalRecord.fromJSONObjects(records);
		allRecords.clear();
		if (list != null) {
			allRecords.addAll(list);
		}
		// 展示
		if (adapter == null) {
			adapter = new MedicalRecordAdapter(this);
			recordsList.setAdapter(adapter);
		}
		// setMedicalRecords copies allRecords, so later changes to allRecords need another call
		// before the rows change.
		adapter.setMedicalRecords(allRecords);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 获取展示图片选项
	 * @return
	 */
	private DisplayImageOptions getDisplayImageOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageOnLoading(R.drawable.ic_local_image_loading);
		builder.showImageOnFail(R.drawable.ic_local_image_load_failed);
		builder.resetViewBeforeLoading(true).cacheOnDisk(true).considerExifParams(true);
		builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
		// Memory caching is on, so covers of rows scrolled back into view can come from memory.
		builder.cacheInMemory(true);
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		return builder.build();
	}

	/**
	 * 获取图片加载配置
	 * @return
	 */
	private ImageLoaderConfiguration getImageLoaderConfiguration() {
		// getView builds a new configuration for every row; its values match the directory grid's.
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);
		builder.memoryCacheExtraOptions(340, 320);
		builder.threadPoolSize(3);
		builder.threadPriority(Thread.NORM_PRIORITY - 2);
		builder.denyCacheImageMultipleSizesInMemory().memoryCache(new UsingFreqLimitedMemoryCache(16)).memoryCacheSize(2 * 1024 * 1024)
		        .tasksProcessingOrder(QueueProcessingType.LIFO).imageDownloader(new BaseImageDownloader(this, 5000, 30000));
		return builder.build();
	}

	// -------------------------------------------------------- 内部类 -----------------------------------------------------------

	/**
	 * 病历档案适配器
	 */
	private class MedicalRecordAdapter extends BaseAdapter {

		/**
		 * Titles longer than 12 characters show their first 12 plus "...". A 15-character title
		 * becomes 12 characters and "...", a 12-character one shows whole, and null goes to
		 * setText unchanged.
		 */
		private int MAX_LENGTH = 12;// 最大长度

		private int layoutId = R.layout.row_medical_record;

		private List<MedicalRecord> records = new ArrayList<MedicalRecord>();// 病历档案

		private LayoutInflater inflater;// 布局导入器

		public MedicalRecordAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * 设置病历档案
		 * @param records 病历档案列表
		 */
		public void setMedicalRecords(List<MedicalRecord> records) {
			this.records.clear();
			if (records != null) {
				this.records.addAll(records);
			}
		}

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MedicalRecord record = records.get(position);
			ViewHolder viewHolder = null;

			if (convertView == null) {
				convertView = inflater.inflate(layoutId, null);
				viewHolder = new ViewHolder();
				viewHolder.coverImage = (ImageView) convertView.findViewById(R.id.image_cover);
				viewHolder.medicalRecordNameText = (TextView) convertView.findViewById(R.id.text_medical_record_name);
				viewHolder.dateText = (TextView) convertView.findViewById(R.id.text_date);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// 封面图片
			String firstImageUrl = "";
			// The cover is the first image of the first directory, in getDirectories order, that
			// has any; it stays empty when none do.
			for (String directory : record.getDirectories()) {
				List<MedicalRecordImage> images = record.getMedicalRecordImages(directory);
				if (images != null && images.size() > 0) {
					firstImageUrl = images.get(0).getUrl();
					break;
				}
			}
			// 展示封面
			if (toolbox.isEmptyString(firstImageUrl)) {
				// 封面
				viewHolder.coverImage.setTag(null);
				viewHolder.coverImage.setImageResource(R.drawable.ic_local_image_default);
			}
			// The default drawable is set on a row whose record has no cover image. Otherwise the
			// loader replaces the previous cover.
			if (!toolbox.isEmptyString(firstImageUrl)) {
				viewHolder.coverImage.setTag(firstImageUrl);
				displayImage(firstImageUrl, viewHolder.coverImage, getImageLoaderConfiguration(), getDisplayImageOptions(), new ImageHandler() {
					@Override
					public Bitmap handle(Bitmap source) {
						// Scaling only, without storing the source. Example: 1000x500 gives 0.24
						// and 0.48, so min 0.24 yields 240x120.
						int width = source.getWidth();
						int height = source.getHeight();
						float xScale = 1;
						float yScale = 1;
						if (width > 240) {
							xScale = 240f / width;
						}
						if (height > 240) {
							yScale = 240f / height;
						}
						float scale = Math.min(xScale, yScale);
						Bitmap scaled = BitmapTool.scale(source, scale);
						return scaled;
					}
				}, null);
			}
			// 病历档案名称
			String name = record.getTitle();
			if (name != null && name.length() > MAX_LENGTH) {
				viewHolder.medicalRecordNameText.setText(name.substring(0, MAX_LENGTH) + "...");
			} else {
				viewHolder.medicalRecordNameText.setText(name);
			}
			// 日期
			long recordTime = record.getRecordTime();
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			calendar.setTimeInMillis(recordTime);
			viewHolder.dateText.setText("上传时间: " + dateFormat.format(calendar.getTime()));

			return convertView;
		}

		/**
		 * Child views cached as the row's tag, so a reused row skips findViewById.
		 */
		private class ViewHolder {
			private ImageView coverImage;// 封面图片
			private TextView dateText;// 日期
			private TextView medicalRecordNameText;// 病历档案名称
		}

	}

}
