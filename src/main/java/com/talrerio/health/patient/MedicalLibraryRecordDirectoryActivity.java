/*
 * Shows the images of one directory of a medical record as a grid and returns the image the user
 * taps as a local JPEG file path. onCreate reads the directory name and the record JSON from the
 * Intent and copies that directory's images into recordImages, then sets the title and fills the
 * grid. For each cell, the adapter starts a download whose handler keeps the full-size bitmap in
 * sourceBitmaps under its URL and returns a thumbnail no larger than 240 px. A tap looks up that
 * stored bitmap, writes it to a timestamp-named file in the "sending" directory, sets RESULT_OK
 * with the path under "filePath", and finishes. VolleyTool runs between onResume and onPause, and
 * onDestroy cancels this activity's tagged requests and recycles every stored bitmap.
 */
package com.talrerio.health.patient;

import android.content.Context;
import android.content.Intent;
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
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.talrerio.health.patient.base.image.ImageHandler;
import com.talrerio.health.patient.base.toolbox.BitmapTool;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.obj.MedicalRecord;
import com.talrerio.health.patient.obj.MedicalRecordImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：病历档案
 */
public class MedicalLibraryRecordDirectoryActivity extends LocalTopBarActivity {

	/**
	 * The class name, passed as the tag to cancelAll in onDestroy.
	 */
	private static final String REQUEST_TAG = MedicalLibraryRecordDirectoryActivity.class.getName();


	private GridView imagesGrid;// 图片

	private String directoryName;// 档案目录名称

	private MedicalRecord record;// 病历档案

	/**
	 * Holds only the images of the directory named by directoryName; stays empty when that
	 * directory has none.
	 */
	private List<MedicalRecordImage> recordImages = new ArrayList<MedicalRecordImage>();// 档案图片列表

	private RecordImageAdapter adapter;// 档案图片适配器

	/**
	 * Full-size bitmaps keyed by image URL, filled by the adapter's image handler as each download
	 * completes; selectImage reads it and onDestroy recycles it. A URL listed twice keeps one
	 * entry, and the later bitmap replaces the earlier.
	 */
	private Map<String, Bitmap> sourceBitmaps = new HashMap<String, Bitmap>();// 图片位图
	
	private VolleyTool volleyTool = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_library_record_directory);
		//请求工具------------------------------------------------
		volleyTool = new VolleyTool(this);
		//获取传入参数---------------------------------------
		// 档案目录名称
		directoryName = getIntent().getStringExtra("directoryName");
		// A JSONException is ignored, leaving recordImages empty, so the grid opens with no cells.
		try {
			JSONObject record_JSONObject = toolbox.buildJSONObject(getIntent().getStringExtra("record"));
			record = MedicalRecord.fromJSONObject(record_JSONObject);
			List<MedicalRecordImage> images = record.getMedicalRecordImages(directoryName);
			if(images != null){
				recordImages.addAll(images);
			}
		} catch (JSONException e) {
		}
		initTopBar();
		// Runs after recordImages is filled, so the first displayImages call already has every
		// image.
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
		// 位图
		for (String key : sourceBitmaps.keySet()) {
			// Frees the pixel memory of each stored full-size bitmap; clearing the map afterwards
			// leaves no recycled bitmap reachable through it.
			sourceBitmaps.get(key).recycle();
		}
		sourceBitmaps.clear();
	}

	/**
	 * 初始化上层栏
	 */
	private void initTopBar() {
		// 初始化标题
		if (isTopBarAwared()) {
			TextView title = getTitleText();
			title.setText(directoryName);
			title.setVisibility(View.VISIBLE);
			// 返回
			ImageButton leftBtn = getLeftBtn();
			leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			leftBtn.setVisibility(View.VISIBLE);
			leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 结束
					MedicalLibraryRecordDirectoryActivity.this.finish();
				}
			});
		}
	}

	/**
	 * 初始化
	 */
	private void init() {
		// 找到档案图片
		imagesGrid = (GridView) findViewById(R.id.grid_images);
		// 展示图片
		displayImages();
	}

	/**
	 * 展示图片
	 */
	private void displayImages() {
		// The adapter is created and attached only on the first call; later calls just swap its
		// list.
		if (adapter == null) {
			adapter = new RecordImageAdapter(this);
			imagesGrid.setAdapter(adapter);
		}
		// setImages copies into the adapter's own list, so notifyDataSetChanged is what makes the
		// grid redraw.
		adapter.setImages(recordImages);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 选中图片
	 * @param imageUrl
	 */
	private void selectImage(String imageUrl) {
		// Null means the handler has not yet stored a bitmap for this URL, so the user is asked to
		// wait and the activity stays open.
		Bitmap bitmap = sourceBitmaps.get(imageUrl);
		if (bitmap == null) {
			displayToast("图片正在下载，请稍候", Toast.LENGTH_SHORT);
			return;
		}
		// 将位图写入本地文件
		String filePath = wrtie2LocalFile(imageUrl, bitmap);
		// wrtie2LocalFile returns an empty path when the SD card path lookup throws IOException.
		if (toolbox.isEmptyString(filePath)) {
			displayToast("图片保存失败", Toast.LENGTH_SHORT);
			return;
		}
		// 返回
		Intent data = new Intent();
		// The caller receives the saved file's path under "filePath".
		data.putExtra("filePath", filePath);
		setResult(RESULT_OK, data);
		// 结束
		MedicalLibraryRecordDirectoryActivity.this.finish();
	}

	/**
	 * 将位图写入本地文件
	 * @param imageUrl
	 * @param bitmap
	 * @return 文件路径
	 */
	private String wrtie2LocalFile(String imageUrl, Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String suffix = "jpg";// 后缀名
		String dirName = "sending";// 目录名
		String fileName = "";
		String path = "";
		try {
			// The file name is the current time in milliseconds plus ".jpg". An IOException leaves
			// path empty, which selectImage reports as a save failure.
			fileName = System.currentTimeMillis() + "." + suffix;
			path = toolbox.getFilePathOnSdCard(MedicalLibraryRecordDirectoryActivity.this, dirName, fileName);
		} catch (IOException e) {
		}

		// suffix is fixed to "jpg", so the bitmap is always compressed as JPEG at quality 80.
		if ("jpg".equalsIgnoreCase(suffix)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		}
		toolbox.writeFile2ExternalStorage(MedicalLibraryRecordDirectoryActivity.this, dirName, fileName, baos.toByteArray(), false);

		return path;
	}

	/**
	 * 获取展示图片选项
	 * @return
	 */
	private DisplayImageOptions getDisplayImageOptions() {
		// Uses loading and failure placeholders and caches on disk but not in memory. RGB_565
		// stores 2 bytes per pixel.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageOnLoading(R.drawable.ic_local_image_loading);
		builder.showImageOnFail(R.drawable.ic_local_image_load_failed);
		builder.resetViewBeforeLoading(true).cacheOnDisk(true).considerExifParams(true);
		builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
		builder.cacheInMemory(false);
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		return builder.build();
	}

	/**
	 * 获取图片加载配置
	 * @return
	 */
	private ImageLoaderConfiguration getImageLoaderConfiguration() {
		// Uses three loader threads below normal priority, with LIFO order so the most recently
		// requested cells load first. BaseImageDownloader gets a 5 s connect timeout and a 30 s
		// read timeout. getView builds a new configuration for every cell.
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);
		builder.memoryCacheExtraOptions(340, 320);
		builder.threadPoolSize(3);
		builder.threadPriority(Thread.NORM_PRIORITY - 2);
		builder.denyCacheImageMultipleSizesInMemory().memoryCache(new UsingFreqLimitedMemoryCache(16)).memoryCacheSize(2 * 1024 * 1024)
		        .tasksProcessingOrder(QueueProcessingType.LIFO).imageDownloader(new BaseImageDownloader(this, 5000, 30000));
		return builder.build();
	}

	// --------------------------------------------- 内部类 ----------------------------------------------

	/**
	 * 档案图片适配器
	 */
	private class RecordImageAdapter extends BaseAdapter {

		private int layoutId = R.layout.grid_image;// 布局id

		private List<MedicalRecordImage> images = new ArrayList<MedicalRecordImage>();// 档案图片

		private LayoutInflater inflater;// 布局导入器

		public RecordImageAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * 设置档案图片
		 * @param images
		 */
		public void setImages(List<MedicalRecordImage> images) {
			this.images.clear();
			if (images != null) {
				this.images.addAll(images);
			}
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MedicalRecordImage image = images.get(position);
			final String imageUrl = image.getUrl();
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = inflater.inflate(layoutId, null);
				viewHolder = new ViewHolder();
				viewHolder.grid = (FrameLayout) convertView.findViewById(R.id.grid);
				viewHolder.contentImage = (ImageView) convertView.findViewById(R.id.image_content);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// 图片
			if (viewHolder.contentImage.getTag() == null) {
				viewHolder.contentImage.setImageResource(R.drawable.ic_local_image);// 图片
			}
			if (!toolbox.isEmptyString(imageUrl)) {
				// The tag records which URL this view is waiting for.
				viewHolder.contentImage.setTag(imageUrl);
				displayImage(imageUrl, viewHolder.contentImage, getImageLoaderConfiguration(), getDisplayImageOptions(), new ImageHandler() {
					@Override
					public Bitmap handle(Bitmap source) {
						// 设置位图
						sourceBitmaps.put(imageUrl, source);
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
						// The smaller factor fits both sides within 240. Example: 480x360 gives
						// xScale 0.5 and yScale 1 (360 > 240 gives 0.667), so min 0.5 yields
						// 240x180. 200x600 gives 1 and 0.4, yielding 80x240. Images within 240
						// keep scale 1.
						float scale = Math.min(xScale, yScale);
						Bitmap scaled = BitmapTool.scale(source, scale);
						return scaled;
					}
				}, null);
			}

			final FrameLayout targetGrid = viewHolder.grid;
			// 交互
			targetGrid.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean response = false;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						targetGrid.setAlpha(0.8f);
						response = true;
						break;
					case MotionEvent.ACTION_UP:
						targetGrid.setAlpha(1.0f);
						// 选中图片
						selectImage(imageUrl);
						response = true;
						break;
					case MotionEvent.ACTION_CANCEL:
						targetGrid.setAlpha(1.0f);
						response = true;
						break;
					}
					return response;
				}
			});

			return convertView;
		}

		/**
		 * Child views cached as the cell's tag, so a reused cell skips findViewById.
		 */
		private class ViewHolder {
			private FrameLayout grid;// 网格
			private ImageView contentImage;// 内容图片
		}

	}

}
