/*
 * Lets the user pick an image from the device's media store, browsed by parent folder, or take a
 * new photo, optionally crops it to a requested size, and returns the chosen file path to the
 * caller through setResult. onCreate reads the caller's extras, then init starts a background scan
 * of the media store. The scan builds the path list, folder names and per-folder paths, hands them
 * to the main thread through displayHandler, and the handler's message then fills the grid with
 * all images. Grid cells either open the camera or pick a local file, the folder bar opens a
 * bottom dialog for switching folder, and onActivityResult continues the camera and crop steps.
 * currentPhotoPath and currentImageSource carry state across launching another app and receiving
 * its result, so they are saved with the instance state.
 */
package com.talrerio.health.patient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.common.util.FileUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.talrerio.health.patient.base.toolbox.VolleyTool;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Callers may pass the extras cameraEnabled, cropRequired, requiredWidth and requiredHeight; the
 * result intent holds filePath, source (Local or Camera) and cropped.
 */
public final class ChooseImageActivity extends LocalTopBarActivity {

	// 拍照目录名
	public static final String DIR_NAME = "IMG";

	// 拍照请求码
	public static final int REQUEST_CODE_TAKE_PHOTO = 1;
	// 裁剪请求码
	public static final int REQUEST_PHOTO_CROP = 2;

	/**
	 * Requests carrying this tag are cancelled in onDestroy.
	 */
	private static final String REQUEST_TAG = ChooseImageActivity.class
			.getName();

	/**
	 * Key of the scheduled pool used for the media scan; the pool is created on first use and
	 * reused by later scans.
	 */
	private static final String SEARCH_LOCAL_IMAGES_THREAD_POOL_ID = ChooseImageActivity.class
			.getName();

	private VolleyTool volleyTool = null;

	private GridView imagesContainer;
	private LinearLayout filterBar;
	private TextView filter;
	private ListView categoriesList;

	/**
	 * Folder dialog; it is set back to null when closed through this class, and an instance that
	 * is no longer showing is simply replaced on the next open.
	 */
	private AlertDialog categorySwitcher = null;

	/**
	 * Created on the first displayImages call and reused for every later folder.
	 */
	private ImageSelectorAdapter imagesAdapter;

	// 是否允许拍照
	private boolean cameraEnabled = true;
	// 是否需要裁剪照片
	private boolean cropRequired = false;
	// 图片的宽度尺寸
	private int requiredWidth = 100;
	// 图片的高度尺寸
	private int requiredHeight = 100;
	// 当前照片存储路径
	private String currentPhotoPath;
	// 当前图片来源
	private ImageSource currentImageSource;

	// 本机所有图片的路径集合
	private List<String> allImagePathes = new ArrayList<String>();
	// 本机所有图片的分类集合
	private List<String> allImageCategories = new ArrayList<String>();
	// 每种分类下图片的路径集合
	private Map<String, List<String>> categoryImagePathes = new HashMap<String, List<String>>();

	// 当前图片分类
	private String currentCategory;

	/**
	 * Rebuilt by displayImages on each folder change; the adapter copies its contents, so clearing
	 * this list does not alter the grid until the next setImageSelectors.
	 */
	private List<ImageSelector> imageSelectors = new ArrayList<ImageSelector>();

	/**
	 * 图像来源枚举类型
	 * 
	 */
	private enum ImageSource {
		/**
		 * The constant name is what onImageHandled sends as the source extra and what
		 * onSaveInstanceState stores for valueOf, so renaming a constant changes both the result
		 * and restoring.
		 */
		Local, Camera;
	}

	/**
	 * Created on the main thread, so the runnable posted by the scan and this message both run
	 * there in the order they were queued; the message content is ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler displayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 显示全部图片列表
			displayImages(null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_image);

		// Restores the camera state so a result arriving after the activity was recreated still
		// finds the photo path and source.
		if (savedInstanceState != null) {
			currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
			String source = savedInstanceState.getString("currentImageSource");
			if (source != null) {
				currentImageSource = ImageSource.valueOf(source);
			}
		}

		volleyTool = new VolleyTool(this);

		// Defaults are camera on, no crop and a 100 by 100 crop size; width and height are used
		// only as the crop output size.
		cameraEnabled = getIntent().getBooleanExtra("cameraEnabled", true);
		cropRequired = getIntent().getBooleanExtra("cropRequired", false);
		requiredWidth = getIntent().getIntExtra("requiredWidth", 100);
		requiredHeight = getIntent().getIntExtra("requiredHeight", 100);

		initTopBar();

		// Runs after the extras are read because the scan it starts ends in displayImages, which
		// reads cameraEnabled.
		init();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("currentPhotoPath", currentPhotoPath);
		if (currentImageSource != null) {
			outState.putString("currentImageSource", currentImageSource.name());
		}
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
		// Cancels queued requests carrying REQUEST_TAG, then stops the tool.
		volleyTool.cancelAll(REQUEST_TAG);
		volleyTool.stop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 拍照
		case REQUEST_CODE_TAKE_PHOTO: {
			// -1 is Activity.RESULT_OK; a cancelled capture leaves the activity open with nothing
			// changed.
			if (-1 == resultCode) {
				if (currentPhotoPath != null) {
					ContentResolver resolver = getContentResolver();
					// For "/a/IMG/x.jpg" the last separator is at 6, so index is 7 and the name is
					// "x.jpg"; a path with no separator gives index 0 and an empty name.
					int index = currentPhotoPath.lastIndexOf(File.separator) + 1;
					String photoName = "";
					if (index >= 1) {
						photoName = currentPhotoPath.substring(index,
								currentPhotoPath.length());
					}
					// 把文件插入到系统图库
					ContentValues values = new ContentValues(4);
					values.put(Images.ImageColumns.TITLE, photoName);
					values.put(Images.ImageColumns.DISPLAY_NAME, photoName);
					values.put(Images.ImageColumns.MIME_TYPE, "image/jpeg");
					// The data column carries the full capture path so the new row points at the
					// file the camera wrote.
					values.put(Images.ImageColumns.DATA, currentPhotoPath);
					// 保存图像
					resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);

					// 裁剪
					if (cropRequired) {
						// The crop result comes back under REQUEST_PHOTO_CROP, with
						// currentImageSource still Camera.
						startPhotoCrop(Uri.fromFile(new File(currentPhotoPath)),
								requiredWidth, requiredHeight);
					} else {
						// Without cropping, the capture path itself is returned with cropped
						// false.
						onImageHandled(currentPhotoPath, currentImageSource,
								false);
					}
				}
			}
		}
			break;
		// 裁剪
		case REQUEST_PHOTO_CROP: {
			if (-1 == resultCode) {
				// The crop activity returns the bitmap in the extras under data because
				// startPhotoCrop asks for return-data.
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					Bitmap photo = bundle.getParcelable("data");
					if (photo != null) {
						try {
							// The bitmap is written to a new PNG file and that file's path is
							// returned with cropped true.
							onImageHandled(photo, Bitmap.CompressFormat.PNG,
									currentImageSource, true);
						} catch (IOException e) {
							toolbox.error(this, "", e);
						}
					}
				}
			}
		}
			break;

		default:
			break;
		}
	}

	private void initTopBar() {
		// The top bar is configured only when isTopBarAwared reports it present.
		if (isTopBarAwared()) {
			TextView title = getTitleText();
			title.setText(R.string.select_image);
			title.setVisibility(View.VISIBLE);
			// 返回按钮
			ImageButton leftBtn = getLeftBtn();
			leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			leftBtn.setVisibility(View.VISIBLE);
			leftBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finishing without setResult gives the caller a cancelled result.
					finish();
				}
			});
		}
	}

	private void init() {
		imagesContainer = (GridView) findViewById(R.id.images_container);
		filterBar = (LinearLayout) findViewById(R.id.filter_bar);
		filter = (TextView) findViewById(R.id.filter);
		filter.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// Highlights on press and restores white on release; the dialog opens only on
				// release, and returning true consumes every event so no click is generated.
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					filter.setTextColor(getResources().getColor(
							R.color.common_font_actived_color));
				} else if (MotionEvent.ACTION_UP == e.getAction()) {
					filter.setTextColor(getResources().getColor(R.color.white));
					// 图片分类切换
					openCategoriesList();
				}
				return true;
			}
		});

		filterBar.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consumes every touch on the bar so nothing else handles touches that land on it.
				return true;
			}
		});

		// 搜索手机所有图片
		searchLocalImages();
	}

	private void openCategoriesList() {
		// Acts as a toggle: a showing dialog is closed, otherwise a new one is built with the
		// current folder data.
		if (categorySwitcher != null && categorySwitcher.isShowing()) {
			if (categorySwitcher.isShowing()) {
				categorySwitcher.dismiss();
				categorySwitcher = null;
			}
		} else {
			categorySwitcher = new AlertDialog.Builder(this).create();

			// 构建对话框界面
			Window window = categorySwitcher.getWindow();
			// 设置窗口显示在底部
			window.setGravity(Gravity.BOTTOM);
			// The window is shown first; the size and offset below are then applied to the showing
			// window.
			categorySwitcher.show();

			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = toolbox.getDisplayWidth(this);
			// Full display width and 80 percent of display height, so a 1920 pixel display gives
			// 1536; lp.y lifts the dialog by the folder bar's height, so with bottom gravity it
			// sits above the bar.
			lp.height = (int) (toolbox.getDisplayHeight(this) * 0.8);
			lp.y = filterBar.getHeight();
			window.setAttributes(lp);

			View contentView = toolbox.buildAlertDialog(this, categorySwitcher,
					R.layout.dialog_image_categories, null);
			categoriesList = (ListView) contentView
					.findViewById(R.id.categories_list);

			// Entry 0 is the all-images entry with a null name, matching currentCategory being
			// null; its thumbnail is the newest image because the scan stores newest first.
			final List<ImageCategory> ics = new ArrayList<ImageCategory>();
			final ImageCategory firstIC = new ImageCategory();
			if (allImagePathes != null && allImagePathes.size() > 0) {
				firstIC.setFirstImagePath(allImagePathes.get(0));
			}
			firstIC.setName(null);
			firstIC.setSelected(currentCategory == null);
			ics.add(firstIC);
			// Folder entries follow in the order the scan first saw each folder.
			for (String icn : allImageCategories) {
				ImageCategory ic = new ImageCategory();
				ic.setName(icn);
				ic.setSelected(icn.equals(currentCategory));
				List<String> imagePathes = categoryImagePathes.get(icn);
				if (imagePathes != null && imagePathes.size() > 0) {
					ic.setFirstImagePath(imagePathes.get(0));
				}
				ics.add(ic);
			}
			final ImageCategoryAdapter imageCategoryAdapter = new ImageCategoryAdapter(
					this);
			imageCategoryAdapter.setImageCategories(ics);
			categoriesList.setAdapter(imageCategoryAdapter);
			categoriesList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Positions match ics, so position 0 passes null and shows all images.
					displayImages(ics.get(position).getName());
					categorySwitcher.dismiss();
					categorySwitcher = null;
				}
			});
		}
	}

	/**
	 * 搜索本机上所有图片
	 */
	private void searchLocalImages() {
		// Runs on the pool thread and only fills local lists; the activity fields are replaced on
		// the main thread.
		Runnable task = new Runnable() {

			@SuppressLint("InlinedApi")
			@Override
			public void run() {
				Uri uri = Images.Media.EXTERNAL_CONTENT_URI;
				final List<String> foundPathes = new ArrayList<String>();
				final List<String> foundCategories = new ArrayList<String>();
				final Map<String, List<String>> foundCategoryPathes = new HashMap<String, List<String>>();
				ContentResolver contentResolver = getContentResolver();
				Cursor cursor = null;
				if (toolbox.getSdk() >= 16) {
					// Ordered by modification date, ascending since no direction is given; each
					// path is inserted at index 0 below, so every list ends up newest first.
					cursor = contentResolver.query(uri, null, "mime_type= ? or mime_type= ?", new String[]{"image/jpeg", "image/png"}, Images.Media.DATE_MODIFIED);
				} else {
					// Before SDK 16 the query also leaves out images whose stored height or width
					// is below 240.
					cursor = contentResolver.query(uri, null, "(mime_type= ? or mime_type= ?) and height>= ? and width>= ?", new String[]{"image/jpeg", "image/png", String.valueOf(240), String.valueOf(240)}, Images.Media.DATE_MODIFIED);
				}
				// A null cursor leaves all lists empty, and the grid then shows only the camera
				// cell when it is enabled.
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String path = cursor.getString(cursor
								.getColumnIndex(Images.Media.DATA));
						foundPathes.add(0, path);

						// The folder's name alone is the category key, so folders with the same
						// name in different places share one category.
						File parentFile = new File(path).getParentFile();
						String parentName = parentFile.getName();

						// A linear contains check keeps folder names unique in first-seen order.
						if (!foundCategories.contains(parentName)) {
							foundCategories.add(parentName);
						}
						List<String> imagePathes = foundCategoryPathes
								.get(parentName);
						if (imagePathes == null) {
							imagePathes = new ArrayList<String>();
							foundCategoryPathes.put(parentName, imagePathes);
						}

						imagePathes.add(0, path);
					}
					cursor.close();
				}
				// The swap is posted before the message is sent to the same handler, so the new
				// lists are in place when handleMessage calls displayImages.
				displayHandler.post(new Runnable() {
					@Override
					public void run() {
						allImagePathes = foundPathes;
						allImageCategories = foundCategories;
						categoryImagePathes = foundCategoryPathes;
					}
				});
				displayHandler.sendEmptyMessage(0);
			}
		};

		if (!toolbox
				.isLocalScheduledThreadPoolExist(SEARCH_LOCAL_IMAGES_THREAD_POOL_ID)) {
			toolbox.initialLocalScheduledThreadPool(
					SEARCH_LOCAL_IMAGES_THREAD_POOL_ID, 1);
		}

		// The three collections are emptied on the calling thread before the task is queued. The
		// task then builds new collections off the main thread and hands them over on the main
		// thread before signalling the handler.
		allImagePathes.clear();
		allImageCategories.clear();
		categoryImagePathes.clear();
		toolbox.executeOneTimeInThreadPool(
				SEARCH_LOCAL_IMAGES_THREAD_POOL_ID, task, 0);
	}

	/**
	 * 显示某个分类下的所有图片
	 * 
	 * @param category
	 */
	private void displayImages(String category) {
		// currentCategory set to null means all images; the dialog uses it to mark the selected
		// entry.
		imageSelectors.clear();
		currentCategory = category;
		// When the camera is enabled its cell is always position 0, ahead of every image.
		if (cameraEnabled) {
			ImageSelector is = new ImageSelector();
			is.setCameraMode(true);
			imageSelectors.add(is);
		}
		if (category != null) {
			List<String> imagePathes = categoryImagePathes.get(category);
			for (String imagePath : imagePathes) {
				ImageSelector is = new ImageSelector();
				is.setCameraMode(false);
				is.setImagePath(imagePath);

				imageSelectors.add(is);
			}
			// The folder bar shows the chosen folder name, or the all-images label for null.
			filter.setText(category);
		} else {
			for (String path : allImagePathes) {
				ImageSelector is = new ImageSelector();
				is.setCameraMode(false);
				is.setImagePath(path);

				imageSelectors.add(is);
			}
			filter.setText(R.string.all_images_category);
		}

		if (imagesAdapter == null) {
			imagesAdapter = new ImageSelectorAdapter(this);
		}
		// setImageSelectors does not notify observers, so the adapter is set again to make the
		// grid redraw from the new copy.
		imagesAdapter.setImageSelectors(imageSelectors);
		imagesContainer.setAdapter(imagesAdapter);
	}

	/**
	 * 获取默认的图片显示配置
	 */
	private DisplayImageOptions getDisplayImageOptions() {
		DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder();
		imageOptionsBuilder
				.showImageOnLoading(R.drawable.ic_local_image_loading);
		imageOptionsBuilder
				.showImageOnFail(R.drawable.ic_local_image_load_failed);
		// Resetting before loading clears a recycled cell's old picture; results go to disk cache
		// only, with EXIF orientation applied.
		imageOptionsBuilder.resetViewBeforeLoading(true).cacheOnDisk(true)
				.considerExifParams(true);
		imageOptionsBuilder
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
		imageOptionsBuilder.cacheInMemory(false);
		// RGB_565 uses 2 bytes per pixel instead of 4, so a 100 by 100 thumbnail takes 20000 bytes
		// rather than 40000.
		imageOptionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
		return imageOptionsBuilder.build();
	}

	/**
	 * 获取默认的ImageLoader配置
	 */
	private ImageLoaderConfiguration getImageLoaderConfiguration() {
		ImageLoaderConfiguration.Builder configurationBuilder = new ImageLoaderConfiguration.Builder(
				this);
		configurationBuilder.memoryCacheExtraOptions(340, 320);
		configurationBuilder.threadPoolSize(3);
		configurationBuilder.threadPriority(3);
		// LIFO loads the most recently requested cell first; the downloader uses a 5000 ms connect
		// and 30000 ms read timeout.
		configurationBuilder.denyCacheImageMultipleSizesInMemory()
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.imageDownloader(new BaseImageDownloader(this, 5000, 30000));
		return configurationBuilder.build();
	}

	/**
	 * 开始拍照
	 */
	private void startTakePhoto() {
		// 检查SD卡是否可用
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// 生成照片文件名
			long now = System.currentTimeMillis();
			// The name is IMG__, the local time as yyyyMMdd_HHmmss and .jpg, so two captures
			// within one second get the same name.
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss",
					Locale.getDefault());
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			calendar.setTimeInMillis(now);
			StringBuilder photoName = new StringBuilder("");
			photoName.append(ChooseImageActivity.DIR_NAME).append("__")
					.append(df.format(calendar.getTime())).append(".jpg");
			Uri targetUri = Uri.fromFile(new File(toolbox.getDirPathOnSdCard(
					this, ChooseImageActivity.DIR_NAME), photoName.toString()));

			// Recorded before launch because the camera writes to EXTRA_OUTPUT and the path is
			// read back in onActivityResult.
			currentPhotoPath = targetUri.getPath();
			currentImageSource = ImageSource.Camera;

			intent.putExtra(MediaStore.EXTRA_OUTPUT, targetUri);
			startActivityForResult(intent, ChooseImageActivity.REQUEST_CODE_TAKE_PHOTO);
		} else {
			displayToast("没有找到SD卡，无法使用拍照功能", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * 开始照片裁剪
	 */
	private void startPhotoCrop(Uri uri, int width, int height) {
		// 检查SD卡是否可用
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");

			intent.putExtra("crop", "true");
			// The aspect ratio is fixed at 1:1 whatever width and height are; outputX and outputY
			// set the returned bitmap's size.
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", width);
			intent.putExtra("outputY", height);
			// return-data asks for the bitmap in the result extras, which onActivityResult reads
			// under data.
			intent.putExtra("return-data", true);
			startActivityForResult(intent,
					ChooseImageActivity.REQUEST_PHOTO_CROP);
		} else {
			displayToast("没有找到SD卡，无法使用裁剪功能", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * 图片处理完成后的操作
	 * 
	 * @param filePath
	 * @param imageSource
	 * @param cropped
	 */
	private void onImageHandled(String filePath, ImageSource imageSource,
			boolean cropped) {
		Intent intent = new Intent();
		intent.putExtra("filePath", filePath);
		// toString of an enum constant gives its name, Local or Camera.
		intent.putExtra("source", imageSource.toString());
		intent.putExtra("cropped", cropped);

		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * 图片处理完成后的操作，先把图片保存到SD卡
	 * 
	 * @param photo
	 * @param compressFormat
	 * @param imageSource
	 * @param cropped
	 * @throws IOException
	 */
	private void onImageHandled(Bitmap photo,
			CompressFormat compressFormat, ImageSource imageSource, boolean cropped)
			throws IOException {
		long now = System.currentTimeMillis();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.getDefault());
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		calendar.setTimeInMillis(now);
		StringBuilder photoName = new StringBuilder("");
		photoName.append("CROP__").append(
				df.format(calendar.getTime()));
		// Only PNG gets .png; every other format is named .jpg.
		if (CompressFormat.PNG == compressFormat) {
			photoName.append(".png");
		} else {
			photoName.append(".jpg");
		}
		
		String filePath = toolbox.getFilePathOnSdCard(this, ChooseImageActivity.DIR_NAME, photoName.toString());
		
		ByteArrayOutputStream baos = null;
		BufferedOutputStream bos = null;
		InputStream is = null;
		try {
			baos = new ByteArrayOutputStream();
			bos = new BufferedOutputStream(baos);
			// Compresses at quality 80 into memory, then the bytes are fed to writeFile through an
			// input stream.
			photo.compress(compressFormat, 80, bos);
			bos.flush();
			byte[] bytes = baos.toByteArray();
			is = new ByteArrayInputStream(bytes);
			
			// When writeFile returns false no result is set and the activity stays open.
			if (FileUtils.writeFile(filePath, is, false)) {
				onImageHandled(filePath, imageSource, cropped);
			}
		} finally {
			if (bos != null) {
				bos.close();
			}
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Row model for the folder dialog; a null name stands for all images, and firstImagePath stays
	 * null for an empty list.
	 */
	private class ImageCategory {

		private String name;
		private String firstImagePath;

		private boolean selected = false;

		public final String getName() {
			return name;
		}

		public final void setName(String name) {
			this.name = name;
		}

		public final String getFirstImagePath() {
			return firstImagePath;
		}

		public final void setFirstImagePath(String firstImagePath) {
			this.firstImagePath = firstImagePath;
		}

		public final boolean isSelected() {
			return selected;
		}

		public final void setSelected(boolean selected) {
			this.selected = selected;
		}

	}

	/**
	 * Built anew each time the folder dialog opens, holding its own copy of the rows.
	 */
	private class ImageCategoryAdapter extends BaseAdapter {

		private final int resource;
		private List<ImageCategory> imageCategories = new ArrayList<ImageCategory>();
		private LayoutInflater inflater;

		/**
		 * 构造函数
		 * 
		 * @param context
		 */
		public ImageCategoryAdapter(Context context) {
			this.resource = R.layout.row_image_category;
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * 给列表添加数据，在添加数据之前会先重置列表
		 */
		public void setImageCategories(List<ImageCategory> imageCategories) {
			this.imageCategories.clear();
			if (imageCategories != null) {
				this.imageCategories.addAll(imageCategories);
			}
		}

		@Override
		public int getCount() {
			return imageCategories.size();
		}

		@Override
		public Object getItem(int position) {
			return imageCategories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position; // 返回行号
		}

		/**
		 * 获取每行的View<br>
		 * 优化ListView：优化View显示<br>
		 * 使用ViewHolder<br>
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageCategory imageCategory = imageCategories.get(position);

			ViewHolder viewHolder = null;

			if (convertView == null) {
				convertView = inflater.inflate(resource, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.firstImage = (ImageView) convertView
						.findViewById(R.id.first_image);
				viewHolder.categoryName = (TextView) convertView
						.findViewById(R.id.category_name);

				viewHolder.categorySelected = (ImageView) convertView
						.findViewById(R.id.category_selected_tag);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The default picture is set first so a recycled row never shows another folder's
			// thumbnail while loading; rows without an image keep it.
			viewHolder.firstImage
					.setImageResource(R.drawable.ic_local_image_default);
			String imagePath = imageCategory.getFirstImagePath();
			if (imagePath != null) {
				imagePath = "file://" + imagePath;
				viewHolder.firstImage.setTag(imagePath);
				displayImage(imagePath, viewHolder.firstImage,
						getImageLoaderConfiguration(),
						getDisplayImageOptions(), null, null);
			}
			if (imageCategory.getName() == null) {
				viewHolder.categoryName.setText(getResources().getString(
						R.string.all_images_category));
			} else {
				viewHolder.categoryName.setText(imageCategory.getName());
			}

			// INVISIBLE keeps the marker's space so names stay aligned across rows.
			if (imageCategory.isSelected()) {
				viewHolder.categorySelected.setVisibility(View.VISIBLE);
			} else {
				viewHolder.categorySelected.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

		private class ViewHolder {
			private ImageView firstImage;
			private TextView categoryName;
			private ImageView categorySelected;
		}
	}

	/**
	 * Grid cell model: cameraMode true marks the camera cell, whose imagePath stays null.
	 */
	private class ImageSelector {

		private boolean cameraMode = false;

		private String imagePath = null;

		public final boolean isCameraMode() {
			return cameraMode;
		}

		public final void setCameraMode(boolean cameraMode) {
			this.cameraMode = cameraMode;
		}

		public final String getImagePath() {
			return imagePath;
		}

		public final void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

	}

	private class ImageSelectorAdapter extends BaseAdapter {

		private final int resource;
		private List<ImageSelector> imageSelectors = new ArrayList<ImageSelector>();
		private LayoutInflater inflater;

		/**
		 * 构造函数
		 * 
		 * @param context
		 */
		public ImageSelectorAdapter(Context context) {
			this.resource = R.layout.grid_image_selector;
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * 给列表添加数据，在添加数据之前会先重置列表
		 */
		public void setImageSelectors(List<ImageSelector> imageSelectors) {
			this.imageSelectors.clear();
			if (imageSelectors != null) {
				this.imageSelectors.addAll(imageSelectors);
			}
		}

		@Override
		public int getCount() {
			return imageSelectors.size();
		}

		@Override
		public Object getItem(int position) {
			return imageSelectors.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position; // 返回行号
		}

		/**
		 * 获取每行的View<br>
		 * 优化ListView：优化View显示<br>
		 * 使用ViewHolder<br>
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ImageSelector imageSelector = imageSelectors.get(position);

			ViewHolder viewHolder = null;

			if (convertView == null) {
				convertView = inflater.inflate(resource, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.targetImage = (ImageView) convertView
						.findViewById(R.id.target_image);
				viewHolder.cameraContainer = (LinearLayout) convertView
						.findViewById(R.id.camera_container);
				viewHolder.cameraBtn = (ImageButton) convertView
						.findViewById(R.id.camera_btn);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Camera cell: the image is hidden and the button starts a capture.
			if (imageSelector.isCameraMode()) {
				viewHolder.targetImage.setVisibility(View.GONE);
				viewHolder.cameraContainer.setVisibility(View.VISIBLE);
				viewHolder.cameraBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startTakePhoto();
					}
				});
			} else {
				final String path = imageSelector.getImagePath();
				viewHolder.targetImage.setVisibility(View.VISIBLE);
				viewHolder.cameraContainer.setVisibility(View.GONE);
				// Clears a listener left on the camera button by a recycled camera cell.
				viewHolder.cameraBtn.setOnClickListener(null);
				viewHolder.targetImage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The source is set before branching so both the crop path and the direct
						// return report Local.
						currentImageSource = ImageSource.Local;
						if (cropRequired) {
							// Local picks are cropped to the required size, as camera photos are.
							startPhotoCrop(Uri.fromFile(new File(path)), requiredWidth,
								requiredHeight);
						} else {
							onImageHandled(path, currentImageSource, false);
						}
					}
				});

				viewHolder.targetImage
						.setImageResource(R.drawable.ic_local_image_default);
				// The tag holds the same file URI that is passed to displayImage for this cell.
				String name = "file://" + path;
				viewHolder.targetImage.setTag(name);
				displayImage(name, viewHolder.targetImage,
						getImageLoaderConfiguration(),
						getDisplayImageOptions(), null, null);
			}

			return convertView;
		}

		private class ViewHolder {
			private ImageView targetImage;
			private LinearLayout cameraContainer;
			private ImageButton cameraBtn;
		}
	}
}
