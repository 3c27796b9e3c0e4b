/*
 * Shows one image from the "imageUrl" extra in a zoomable TouchImageView and, when the caller
 * allows it, lets the user ask for the image to be removed. The top bar appears only when
 * "removeAllowed" is true and "imageId" is non-empty. Its right button returns RESULT_OK with
 * "remove" = true and the id, while its left button finishes without setting a result. The image
 * loads through the inherited displayImage with a one-thread loader and disk-only caching.
 */
package com.talrerio.health.patient;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.ortiz.touch.TouchImageView;
import com.talrerio.health.patient.base.image.ImageLoadWatcher;
import com.talrerio.health.patient.base.toolbox.VolleyTool;

public class ImageViewActivity extends LocalTopBarActivity {
	/**
	 * Tag passed to cancelAll in onDestroy.
	 */
	private static final String REQUEST_TAG = ImageViewActivity.class.getName();
	
	private TouchImageView imageView;
	private LinearLayout topbarLayout;
	
	private VolleyTool volleyTool = null;
	
	private String imageUrl;
	/**
	 * Defaults to false, so without the extra the top bar stays hidden.
	 */
	private boolean removeAllowed = false;
	private String imageId;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view);		
		
		volleyTool = new VolleyTool(this);
		imageUrl = getIntent().getStringExtra("imageUrl");
		removeAllowed = getIntent().getBooleanExtra("removeAllowed", false);
		imageId = getIntent().getStringExtra("imageId");	
		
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
		topbarLayout = (LinearLayout)findViewById(R.id.layout_topbar);
		if (removeAllowed && !toolbox.isEmptyString(imageId)) {
			topbarLayout.setVisibility(View.VISIBLE);
			// If no top bar is reported, the layout is still shown but no buttons are set up.
			if (isTopBarAwared()) {
				TextView title = getTitleText();
				title.setText("");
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
				
				ImageButton rightBtn = getRightBtn();	
				rightBtn.setVisibility(View.VISIBLE);
				rightBtn.setBackgroundResource(R.drawable.ic_remove);
				rightBtn.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {							
						handleRemoveAction();
					}
				});
			}
		} else {
			topbarLayout.setVisibility(View.GONE);
		}
	}
	
	private void init() {			
		imageView = (TouchImageView)findViewById(R.id.image);
		
		displayImage();
	}
	
	private void displayImage() {
		if (!toolbox.isEmptyString(imageUrl)) {
			// An empty or missing URL skips loading and leaves the view blank.
			imageView.setTag(imageUrl);
			displayImage(imageUrl, imageView, getImageLoaderConfiguration(), getDisplayImageOptions(), null, 
					new ImageLoadWatcher() {
						@Override
						public void onLoadCompleted() {
							imageView.invalidate();
						}
					});
		}
	}
	
	private void handleRemoveAction() {
		Intent data = new Intent();
		
		// The caller reads "remove" and "imageId" from the result intent. setResult comes before
		// finish so that the result is delivered.
		data.putExtra("remove", true);
		data.putExtra("imageId", imageId);
		setResult(RESULT_OK, data);
		
		finish();
	}
	
	/**
	 * Same options as the help card preview: stretched RGB_565 decoding, disk cache only, with
	 * loading and failure placeholders.
	 */
	private DisplayImageOptions getDisplayImageOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageOnLoading(R.drawable.ic_local_image_loading);
		builder.showImageOnFail(R.drawable.ic_local_image_load_failed);
		builder.resetViewBeforeLoading(true).cacheOnDisk(true).considerExifParams(true);
		builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
		builder.cacheInMemory(false);
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		
		return builder.build();
	}
	
	private ImageLoaderConfiguration getImageLoaderConfiguration() {		
	    ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);
	    // A single loader thread, and unlike the preview screen no cap is set on decoded size.
	    builder.threadPoolSize(1);
	    builder.threadPriority(Thread.NORM_PRIORITY - 2);
        builder.denyCacheImageMultipleSizesInMemory()
               .memoryCache(new UsingFreqLimitedMemoryCache(8))
               .memoryCacheSize(2 * 1024 * 1024)
               .tasksProcessingOrder(QueueProcessingType.LIFO)
               .imageDownloader(new BaseImageDownloader(this, 5000, 30000));
        
        return builder.build();
	}
}
