/*
 * Shows the images of one named directory of a medical record in a grid, lets the user add images
 * by picking, compressing and uploading them, and lets the user remove images through the image
 * viewer. onCreate parses the record passed in the intent into recordImages, and displayImages
 * rebuilds the grid from that list after every change. An upload goes through a one-thread pool
 * running CompressLargeImageTask, then uploadStartHandler, then uploadMedicalRecordImageNow, which
 * prepends the uploaded image on success. closeSelf hands the directory name, the final image list
 * as JSON and a changed flag back to the calling activity.
 */
package com.talrerio.health.patient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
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
import com.talrerio.health.patient.obj.MedicalRecord;
import com.talrerio.health.patient.obj.MedicalRecordImage;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicalRecordDirectoryActivity extends LocalTopBarActivity {

    /**
     * Every upload request carries this tag so onDestroy can cancel any that are still outstanding
     * with one cancelAll call.
     */
    private static final String REQUEST_TAG = MedicalRecordEditorActivity.class.getName();
    private String directoryName;
    private GridView imagesGrid;
    private RecordImageAdapter adapter;
    /**
     * Parsed from the "record" intent extra; after onCreate it is only the source of this
     * directory's initial images.
     */
    private MedicalRecord record;

    /**
     * Working list and the only source of truth for the grid. The adapter keeps its own copy, so
     * every change here must be followed by displayImages. New uploads go in at index 0, so the
     * newest comes first.
     */
    private List<MedicalRecordImage> recordImages = new ArrayList<MedicalRecordImage>();
    /**
     * Set to true after a successful upload or removal and returned to the caller so it can tell
     * whether anything changed.
     */
    private boolean updated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_record_directory);
        // Created here and started in onResume, which the lifecycle always runs after onCreate.
        this.volleyTool = new VolleyTool(this);
        this.directoryName = getIntent().getStringExtra("directoryName");
        try {
            // If the extra is not valid JSON, the empty catch leaves record null and recordImages
            // empty, so the grid shows only the add cell.
            JSONObject recordData = toolbox.buildJSONObject(getIntent().getStringExtra("record"));
            this.record = MedicalRecord.fromJSONObject(recordData);
            List<MedicalRecordImage> images = record.getMedicalRecordImages(directoryName);
            // A null result is treated the same as a directory with no images.
            if (images != null) {
                recordImages.addAll(images);
            }
        } catch (JSONException je) {
        }
        // The title text is the directory name, so it must already be read from the intent at this
        // point.
        this.initTopBar();
        this.init();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopped on pause and started again on resume, so the tool only runs while the screen is
        // in the foreground.
        this.volleyTool.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.volleyTool.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two sub-activities report back here: the image picker (add) and the image viewer
        // (possibly remove).
        switch (requestCode) {
            case ACTION_ADD_RECORD_IMAGE:
                if (Activity.RESULT_OK == resultCode) {
                    // The picker returns the chosen local file path, and an empty path is ignored.
                    String filePath = data.getStringExtra("filePath");
                    if (this.toolbox.isEmptyString(filePath) == false) {
                        this.uploadMedicalRecordImage(filePath);
                    }
                }
                break;
            case ACTION_DISPLAY_IMAGE:
                if (Activity.RESULT_OK == resultCode) {
                    String imageId = data.getStringExtra("imageId");
                    boolean remove = data.getBooleanExtra("remove", false);
                    // Only acts when the viewer asked for removal and named an image id.
                    if (remove && this.toolbox.isEmptyString(imageId) == false) {
                        boolean matched = false;
                        // Linear search by file id. It stops after the first match, so only one
                        // entry is removed even if the id appears more than once.
                        for (int i = 0; i < recordImages.size(); i++) {
                            MedicalRecordImage recordImage = recordImages.get(i);
                            if (recordImage.getFileId().equals(imageId)) {
                                recordImages.remove(i);
                                matched = true;
                                break;
                            }
                        }
                        // The grid is redrawn and the changed flag set only when something was
                        // actually removed.
                        if (matched) {
                            this.updated = true;
                            this.displayImages();
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pending upload requests are cancelled before the tool is stopped, so no listener fires
        // into a destroyed activity.
        this.volleyTool.cancelAll(REQUEST_TAG);
        this.volleyTool.stop();
    }

    @Override
    public void onBackPressed() {
        // Back works the same as the top-bar arrow, so the caller receives the current list on
        // both exit paths.
        this.closeSelf();
    }

    private void initTopBar() {
        // The title and back button are set only when the activity has a top bar.
        if (this.isTopBarAwared()) {
            TextView title = this.getTitleText();
            title.setText(directoryName);
            title.setVisibility(View.VISIBLE);

            ImageButton leftBtn = this.getLeftBtn();
            leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
            leftBtn.setVisibility(View.VISIBLE);
            leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MedicalRecordDirectoryActivity.this.closeSelf();
                }
            });
        }
    }

    private void init() {
        imagesGrid = (GridView) this.findViewById(R.id.grid_images);
        this.displayImages();
    }

    /**
     * A fresh adapter is built on every call. setImages copies recordImages and appends the add
     * cell, so the grid always has at least one item.
     */
    private void displayImages() {
        adapter = new MedicalRecordDirectoryActivity.RecordImageAdapter(this);
        imagesGrid.setAdapter(adapter);
        adapter.setImages(recordImages);
        adapter.notifyDataSetChanged();
    }
    
    /**
     * With an empty URL nothing opens. The add cell has an empty URL, but taps on it are routed to
     * addImageNow by position before this point.
     */
    private void displayImageInNewWindow(String imageId, String url) {
    	if(!this.toolbox.isEmptyString(url)) {
    		Bundle bundle = new Bundle();
            bundle.putString("imageUrl", url);
            bundle.putString("imageId", imageId);
            // Lets the viewer send back remove=true together with the image id, which
            // onActivityResult handles.
            bundle.putBoolean("removeAllowed", true);
            this.toolbox.startActivityForResult(this, ImageViewActivity.class, ACTION_DISPLAY_IMAGE, bundle);
    	}
    }

    private void addImageNow() {
    	Bundle bundle = new Bundle();
        // Camera capture is allowed and cropping is skipped. The picker replies with a "filePath"
        // extra under ACTION_ADD_RECORD_IMAGE.
        bundle.putBoolean("cameraEnabled", true);
        bundle.putBoolean("cropRequired", false);
        this.toolbox.startActivityForResult(this, ChooseImageActivity.class, ACTION_ADD_RECORD_IMAGE, bundle);
    }

    private void uploadMedicalRecordImage(String filePath) {
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            // This dialog stays up during compression. It is replaced in
            // uploadMedicalRecordImageNow, or dismissed by uploadStartHandler if compression
            // fails.
            this.displayMessageDialog("开始上传...");
            boolean asyncTask = false;
            if (asyncTask) {
                CompressImageTask task = new CompressImageTask(filePath, MedicalRecordDirectoryActivity.MAX_IMAGE_WIDTH, MedicalRecordDirectoryActivity.MAX_IMAGE_HEIGHT, MedicalRecordDirectoryActivity.IMAGE_QUALITY);
                task.execute();
            } else {
                // The pool is created lazily with one thread, so several compressions run one at a
                // time in the order they were requested. Later uploads reuse the same pool by its
                // id.
                if (!this.toolbox.isLocalScheduledThreadPoolExist(MedicalRecordDirectoryActivity.LOCAL_COMPRESS_IMAGE_THREAD_POOL_ID)) {
                    this.toolbox.initialLocalScheduledThreadPool(MedicalRecordDirectoryActivity.LOCAL_COMPRESS_IMAGE_THREAD_POOL_ID, 1);
                }
                CompressLargeImageTask task = new CompressLargeImageTask(filePath, MedicalRecordDirectoryActivity.MAX_IMAGE_WIDTH, MedicalRecordDirectoryActivity.MAX_IMAGE_HEIGHT, MedicalRecordDirectoryActivity.IMAGE_QUALITY);
                // A delay of 0 starts the task as soon as the pool thread is free, keeping bitmap
                // decoding off the main thread.
                this.toolbox.executeOneTimeInThreadPool(MedicalRecordDirectoryActivity.LOCAL_COMPRESS_IMAGE_THREAD_POOL_ID, task, 0L);
            }
        } else {
            // A missing path or a directory only shows a toast, and no dialog is left open.
            displayToast("无法打开文件", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Reached on the main thread through uploadStartHandler once the file is compressed and
     * Base64-encoded. It swaps the progress dialog for an uploading message.
     */
    private void uploadMedicalRecordImageNow(final String filePath, String imageBase64) {
        this.dismissMessageDialog();
        this.displayMessageDialog("上传中，请稍候...");
        String appServiceUrl = toolbox.getAppServiceUrl(this);
        String token = toolbox.getSharedPreference(this, "token");
        final Activity activity = this;
        // Sends the token stored in shared preferences, the Base64 JPEG data, the "jpg" type and
        // REQUEST_TAG. Both listeners dismiss the dialog first.
        HttpRPC.requestMedicalRecordFileUpload(this.volleyTool, appServiceUrl, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                MedicalRecordDirectoryActivity.this.dismissMessageDialog();
                try {
                    JSONObject json = MedicalRecordDirectoryActivity.this.toolbox.buildJSONObject(s);
                    // A missing or false "status" counts as failure. The server's "message" is
                    // shown if present, otherwise a generic toast.
                    if (json.optBoolean("status", false)) {
                        MedicalRecordDirectoryActivity.this.updated = true;
                        String fileId = json.optString("fileId", "");
                        MedicalRecordImage image = new MedicalRecordImage(fileId, "file://" + filePath);
                        // Inserted at the front, so the add cell that setImages appends stays
                        // last.
                        MedicalRecordDirectoryActivity.this.recordImages.add(0, image);
                        MedicalRecordDirectoryActivity.this.displayImages();
                    } else {
                        String error = json.optString("message", "");
                        if (!MedicalRecordDirectoryActivity.this.toolbox.isEmptyString(error)) {
                            displayToast(error, Toast.LENGTH_SHORT);
                        } else {
                            displayToast("上传失败", Toast.LENGTH_SHORT);
                        }
                    }
                } catch (Exception e) {
                    // Any parsing or handling error is logged and reported with a toast. The list
                    // stays unchanged because the exception can only happen before the add.
                    MedicalRecordDirectoryActivity.this.toolbox.error(activity, e.getMessage(), e);
                    displayToast("上传出错", Toast.LENGTH_SHORT);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                MedicalRecordDirectoryActivity.this.dismissMessageDialog();
                MedicalRecordDirectoryActivity.this.toolbox.error(activity, volleyError.getMessage(), volleyError);
                displayToast("上传出现错误", Toast.LENGTH_SHORT);
            }
        }, token, imageBase64, "jpg", REQUEST_TAG);
    }

    /**
     * Placeholders cover the loading and failed states. Images are cached on disk but not in
     * memory, and decoded as RGB_565, which uses 2 bytes per pixel instead of 4 for ARGB_8888.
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

    /**
     * Uses three lowered-priority loader threads and a 2 MB memory cache. LIFO order loads the
     * most recently requested cells first. The downloader uses a 5 s connect timeout and a 30 s
     * read timeout.
     */
    private ImageLoaderConfiguration getImageLoaderConfiguration() {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);
        builder.memoryCacheExtraOptions(340, 320);
        builder.threadPoolSize(3);
        builder.threadPriority(Thread.NORM_PRIORITY - 2);
        builder.denyCacheImageMultipleSizesInMemory().memoryCache(new UsingFreqLimitedMemoryCache(16));
        builder.memoryCacheSize(2 * 1024 * 1024).tasksProcessingOrder(QueueProcessingType.LIFO);
        builder.imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000));
        return builder.build();
    }

    /**
     * Always returns RESULT_OK, whether or not anything changed. Null entries are skipped when the
     * list is serialized with toJSONObject.
     */
    private void closeSelf() {
        Intent data = new Intent();
        data.putExtra("directoryName", directoryName);
        JSONArray array = new JSONArray();
        for (MedicalRecordImage image : this.recordImages) {
            if (image != null) {
                array.put(image.toJSONObject());
            }
        }
        data.putExtra("images", array.toString());
        data.putExtra("updated", this.updated);
        this.setResult(Activity.RESULT_OK, data);
        this.finish();
    }

    /**
     * Grid adapter whose last item is always the add cell. getView uses position to decide whether
     * a tap adds or opens an image.
     */
    private class RecordImageAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private int layoutId;
        private List<MedicalRecordImage> images = new ArrayList<MedicalRecordImage>();

        public RecordImageAdapter(Context context) {
            this.layoutId = R.layout.grid_image;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Clears before copying, so calling it repeatedly does not pile up add cells. With n
         * images the count is n + 1.
         */
        public void setImages(List<MedicalRecordImage> images) {
            this.images.clear();
            if (images != null) {
                this.images.addAll(images);
            }
            // Empty trailing item serves as the "add image" cell
            this.images.add(new MedicalRecordImage("", ""));
        }

        @Override
        public int getCount() {
            return this.images.size();
        }

        @Override
        public Object getItem(int position) {
            return this.images.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, because items have no stable numeric id.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            MedicalRecordImage image = this.images.get(position);
            final String imageId = image.getFileId();
            final String imageUrl = image.getUrl();
            ViewHolder viewHolder = null;
            // Standard view recycling: a new view gets a ViewHolder stored in its tag, and a
            // recycled view reuses it.
            if (view == null) {
                view = inflater.inflate(layoutId, null);
                viewHolder = new ViewHolder();
                viewHolder.grid = (FrameLayout) view.findViewById(R.id.grid);
                viewHolder.contentImage = (ImageView) view.findViewById(R.id.image_content);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            if (!MedicalRecordDirectoryActivity.this.toolbox.isEmptyString(imageUrl)) {
                // The local placeholder is set only on an ImageView that has never had a URL tag.
                // Recycled views rely on resetViewBeforeLoading to clear the old picture.
                if (viewHolder.contentImage.getTag() == null) {
                    viewHolder.contentImage.setImageResource(R.drawable.ic_local_image);
                }
                viewHolder.contentImage.setTag(imageUrl);
                MedicalRecordDirectoryActivity.this.displayImage(imageUrl, viewHolder.contentImage, MedicalRecordDirectoryActivity.this.getImageLoaderConfiguration(), MedicalRecordDirectoryActivity.this.getDisplayImageOptions(), new ImageHandler() {
                    @Override
                    public Bitmap handle(Bitmap bitmap) {
                        // Downscales each thumbnail so both sides fit within 240 px while keeping
                        // the aspect ratio. For example, 960x480 gives ratios 0.25 and 0.5; the
                        // minimum, 0.25, yields 240x120. Smaller images get ratio 1.
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        float widthRatio = 1;
                        float heightRatio = 1;
                        int maxWidth = 240;
                        int maxHeight = 240;
                        if (width > maxWidth) {
                            widthRatio = maxWidth * 1.0f / width;
                        }
                        if (height > maxHeight) {
                            heightRatio = maxHeight * 1.0f / height;
                        }
                        float ratio = Math.min(widthRatio, heightRatio);
                        Bitmap newBitmap = BitmapTool.scale(bitmap, ratio);
                        return newBitmap;
                    }
                }, null);
            } else {
                // Any entry with an empty URL, in practice the trailing add cell, shows the add
                // icon.
                viewHolder.contentImage.setImageResource(R.drawable.ic_add_item);
            }
            final FrameLayout grid = viewHolder.grid;
            // Dims the cell while it is pressed and acts on release. Returning true for down, up
            // and cancel consumes those events.
            grid.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    boolean processed = true;
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            grid.setAlpha(0.8f);
                            break;
                        case MotionEvent.ACTION_UP:
                            grid.setAlpha(1f);
                            // The last position is the add cell that setImages appends.
                            if (position == RecordImageAdapter.this.images.size() - 1) {
                            	MedicalRecordDirectoryActivity.this.addImageNow();
                            } else {
                                MedicalRecordDirectoryActivity.this.displayImageInNewWindow(imageId, imageUrl);
                            }
                            break;
                        // A cancelled gesture, such as a scroll starting, only restores the alpha
                        // and triggers nothing.
                        case MotionEvent.ACTION_CANCEL:
                            grid.setAlpha(1f);
                            break;
                        default:
                            processed = false;
                            break;
                    }
                    return processed;
                }
            });
            return view;
        }

        private class ViewHolder {
            private FrameLayout grid;
            private ImageView contentImage;
        }

    }
    
    private class CompressImageTask extends AsyncTask<String, Integer, String> {
        private int maxWidth;
        private int maxHeight;
        private int quality;
        private String imageFilePath;

        public CompressImageTask(String imageFilePath, int maxWidth, int maxHeight, int quality) {
            this.maxHeight = maxHeight;
            this.maxWidth = maxWidth;
            this.quality = quality;
            this.imageFilePath = imageFilePath;
        }

        @Override
        protected String doInBackground(String... params) {
            String imageBase64 = "";
            Bitmap bitmap = BitmapFactory.decodeFile(this.imageFilePath);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float widthRatio = 1;
            float heightRatio = 1;
            if (width > this.maxWidth) {
                widthRatio = this.maxWidth * 1f / width;
            }
            if (height > this.maxHeight) {
                heightRatio = this.maxHeight * 1f / height;
            }
            float ratio = Math.min(widthRatio, heightRatio);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (ratio < 1) {
                Bitmap newBitmap = BitmapTool.scale(bitmap, ratio);
                newBitmap.compress(Bitmap.CompressFormat.JPEG, this.quality, baos);
                newBitmap.recycle();
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, this.quality, baos);
            }
            bitmap.recycle();
            imageBase64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            return imageBase64;
        }

        @Override
        protected void onPostExecute(String imageBase64) {
            MedicalRecordDirectoryActivity.this.uploadMedicalRecordImageNow(this.imageFilePath, imageBase64);
        }
    }

    /**
     * Runs on the compress pool thread. It decodes a subsampled bitmap to limit memory use, scales
     * it to fit MAX_IMAGE_WIDTH x MAX_IMAGE_HEIGHT, JPEG-encodes and Base64-encodes it, and posts
     * the result to uploadStartHandler.
     */
    private class CompressLargeImageTask implements Runnable {

        private int maxWidth;
        private int maxHeight;
        private int quality;
        private String imageFilePath;

        public CompressLargeImageTask(String imageFilePath, int maxWidth, int maxHeight, int quality) {
            this.maxHeight = maxHeight;
            this.maxWidth = maxWidth;
            this.quality = quality;
            this.imageFilePath = imageFilePath;
        }

        @Override
        public void run() {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                Bitmap newBitmap = this.handleTask();
                newBitmap.compress(Bitmap.CompressFormat.JPEG, this.quality, baos);
                String imageBase64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                // The bitmap is recycled after encoding because only the Base64 string is needed
                // from here on.
                newBitmap.recycle();
                Bundle data = new Bundle();
                data.putBoolean("status", true);
                data.putString("filePath", this.imageFilePath);
                data.putString("imageBase64", imageBase64);
                Message message = new Message();
                message.setData(data);
                // The handler was created on the activity's thread, so the upload starts there and
                // not on this pool thread.
                MedicalRecordDirectoryActivity.this.uploadStartHandler.sendMessage(message);
            } catch (Exception e) {
                // Any exception while decoding, scaling or encoding is reported as status false,
                // which makes the handler dismiss the dialog and show an error toast.
                e.printStackTrace();
                Bundle data = new Bundle();
                data.putBoolean("status", false);
                Message message = new Message();
                message.setData(data);
                MedicalRecordDirectoryActivity.this.uploadStartHandler.sendMessage(message);
            }
        }

        private Bitmap handleTask() throws Exception {
            Bitmap newBitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 halves per-pixel memory compared with ARGB_8888. The 32 KB temp buffer is
            // reused by both decode passes.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = false;
            options.inTempStorage = new byte[32 * 1024];
            options.inSampleSize = 1;
            // Bounds-only decode to read the image dimensions
            options.inJustDecodeBounds = true;
            BitmapTool.readLocalBitmap(this.imageFilePath, options);
            // Filled in by the bounds-only pass; no pixel data has been allocated yet.
            int width = options.outWidth;
            int height = options.outHeight;
            float widthRatio = 1;
            float heightRatio = 1;
            if (width > this.maxWidth) {
                widthRatio = this.maxWidth * 1f / width;
            }
            if (height > this.maxHeight) {
                heightRatio = this.maxHeight * 1f / height;
            }
            float ratio = Math.min(widthRatio, heightRatio);
            if (ratio < 1) {
                options.inJustDecodeBounds = false;
                // The sample factor is floored so subsampling cannot shrink the image below the
                // limit. For 4000x3000 with 1024 limits, the ratio is min(0.256, 0.341) = 0.256,
                // 1/0.256 ≈ 3.9, and the sample is 3.
                options.inSampleSize = (int) Math.floor(1 / ratio);
                Bitmap temp = BitmapTool.readLocalBitmap(this.imageFilePath, options);
                newBitmap = temp;
                // The decoded size is measured again because subsampling only gets close to the
                // target. Continuing the example, a 1333x1000 result gives ratio 0.768 and a final
                // size of 1024x768.
                width = newBitmap.getWidth();
                height = newBitmap.getHeight();
                widthRatio = 1;
                heightRatio = 1;
                if (width > this.maxWidth) {
                    widthRatio = this.maxWidth * 1f / width;
                }
                if (height > this.maxHeight) {
                    heightRatio = this.maxHeight * 1f / height;
                }
                ratio = Math.min(widthRatio, heightRatio);
                // The exact scale runs only if the subsampled bitmap is still too large. The
                // temporary bitmap is recycled once the scaled copy exists.
                if (ratio < 1) {
                    newBitmap = BitmapTool.scale(temp, ratio);
                    temp.recycle();
                }
            }
            else {
                // Images already within the limits are decoded at full size with no scaling.
                options.inJustDecodeBounds = false;
                newBitmap = BitmapTool.readLocalBitmap(this.imageFilePath, options);
            }
            return newBitmap;
        }
    }

    /**
     * Uploads are capped at 1024 px on each side and encoded as JPEG at quality 80 on a 0–100
     * scale.
     */
    private static final int MAX_IMAGE_WIDTH = 1024;
    private static final int MAX_IMAGE_HEIGHT = 1024;
    private static final int IMAGE_QUALITY = 80;
    /**
     * Request codes that onActivityResult switches on. They must stay distinct.
     */
    private static final int ACTION_ADD_RECORD_IMAGE = 0;
    private static final int ACTION_DISPLAY_IMAGE = 1;

    /**
     * Derived from the class name, so every upload from this screen shares the same single-thread
     * pool.
     */
    private static final String LOCAL_COMPRESS_IMAGE_THREAD_POOL_ID = MedicalRecordDirectoryActivity.class.getName() + ".localCompressImageThreadPoolId";

    /**
     * Created when the activity object is built and bound to that thread's looper. A null bundle
     * or a missing "status" is treated as failure.
     */
    private Handler uploadStartHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            boolean status = false;
            if (bundle != null) {
                status = bundle.getBoolean("status");
            }
            if (status) {
                String filePath = bundle != null ? bundle.getString("filePath") : null;
                String imageBase64 = bundle != null ? bundle.getString("imageBase64") : null;
                MedicalRecordDirectoryActivity.this.uploadMedicalRecordImageNow(filePath, imageBase64);
            } else {
                MedicalRecordDirectoryActivity.this.dismissMessageDialog();
                MedicalRecordDirectoryActivity.this.displayToast("图片打开出错", Toast.LENGTH_SHORT);
            }
        }
    };

    /**
     * Assigned in onCreate. onPause, onResume and onDestroy all rely on that having happened.
     */
    private VolleyTool volleyTool = null;
}
