/*
 * Shows the signed-in user's medical records as a list, first from a per-user local cache and then
 * refreshed once from the server. The server reply is written back to that cache and the list is
 * redrawn from it. Each row shows a cover thumbnail, a shortened title and the upload time.
 * Tapping a row passes the record as a JSON string to the record screen for a result. A RESULT_OK
 * coming back is forwarded to this screen's caller, and then this screen closes.
 */
package com.talrerio.health.patient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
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

public class MedicalLibraryActivity extends LocalTopBarActivity {

    /**
     * Tag attached to this screen's server requests, so that onDestroy can cancel just those
     * requests.
     */
    private static final String REQUEST_TAG = MedicalLibraryActivity.class
            .getName();

    private MedicalRecordAdapter adapter;

    private ListView recordsList;

    private VolleyTool volleyTool = null;

    /**
     * Shared by every row, and used only from getView on the UI thread.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm");

    /**
     * Holds the rows in display order; handleMedicalRecordClicked maps a tapped list position
     * straight to an index in this list.
     */
    private List<MedicalRecord> allRecords = new ArrayList<MedicalRecord>();

    // ---------------------------------------------------------

    private static final int ACTION_DISPLAY_TARGET_RECORD = 0;

    // ---------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_library);

        volleyTool = new VolleyTool(this);

        initTopBar();

        init();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Request processing is stopped while the screen is paused and restarted in onResume, so a
        // response is delivered only while the screen is in the foreground.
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

        // Pending requests with this screen's tag are cancelled first, so no callback runs after
        // the screen is gone.
        volleyTool.cancelAll(REQUEST_TAG);

        volleyTool.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case ACTION_DISPLAY_TARGET_RECORD:
            if (Activity.RESULT_OK == resultCode) {
                // Passes the chosen data from the record screen back to whoever opened this
                // library, closing the whole selection chain one screen at a time.
                setResult(Activity.RESULT_OK, data);
                finish();
            }
            break;
        default:
            break;
        }
    }

    // ---------------------------------------------------------

    private void initTopBar() {
        if (isTopBarAwared()) {
            TextView titleText = getTitleText();
            titleText.setText("选择病历");
            titleText.setVisibility(View.VISIBLE);
            ImageButton backBtn = getLeftBtn();
            backBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }

            });
        }
    }

    // ---------------------------------------------------------

    private void init() {
        recordsList = (ListView) findViewById(R.id.list_records);
        recordsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                handleMedicalRecordClicked(position);
            }

        });

        // true means the cached records are shown and a server refresh is also started.
        displayMedicalRecords(true);
    }

    private void displayMedicalRecords(boolean isNeedUpdate) {
        // If no user id is stored, user id 0 is used for the cache key and request; a non-numeric
        // stored value would throw NumberFormatException from parseInt.
        int userId = 0;
        String userIdValue = toolbox.getSharedPreference(this, "userId");
        if (!toolbox.isEmptyString(userIdValue)) {
            userId = Integer.parseInt(userIdValue);
        }
        //显示缓存中的病历数据
        JSONArray records = UserSpec.getMedicalRecords(this, userId);
        // A missing or empty cache clears the list.
        if (records != null && records.length() > 0) {
            // The cached records are drawn at once, so the list is filled before the network reply
            // arrives.
            displayRecordsList(records);
        } else {
            displayRecordsList(new JSONArray());
        }
        // The success callback calls back in with false, so the redraw from the fresh cache does
        // not start another request and cannot loop.
        if (isNeedUpdate) {
            String url = toolbox.getAppServiceUrl(MedicalLibraryActivity.this);
            String token = toolbox.getSharedPreference(this, "token");
            final MedicalLibraryActivity activity = MedicalLibraryActivity.this;
            // Copied into a final local so the anonymous listener can use the same user id as the
            // cache read.
            final int id = userId;
            HttpRPC.requestMedicalRecordsQuery(volleyTool, url,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            // An empty reply does nothing, and the cached list stays on screen.
                            if (!toolbox.isEmptyString(response)) {
                                try {
                                    JSONObject data = toolbox
                                            .buildJSONObject(response);
                                    JSONArray records = data
                                            .optJSONArray("content");
                                    // The server's "content" array replaces the cached records for
                                    // this user; the redraw below then reads them back from the
                                    // cache.
                                    UserSpec.setMedicalRecords(activity, id,
                                            records);
                                    // On a JSONException the cache is left untouched, and the list
                                    // keeps showing the earlier data.
                                    displayMedicalRecords(false);
                                } catch (JSONException e) {
                                }
                            }
                        }

                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            displayToast("查询病历库出错",
                                    Toast.LENGTH_SHORT);
                            toolbox.error(activity, error.getMessage(), error);
                        }

                    }, token, REQUEST_TAG);
        }
    }
    
    private void displayRecordsList(JSONArray records) {
        // Converts the JSON array into MedicalRecord objects; a null result gives an empty list.
        List<MedicalRecord> medicalRecords = MedicalRecord.fromJSONObjects(records);

        allRecords.clear();
        if (medicalRecords != null)
            allRecords.addAll(medicalRecords);
        // The adapter is created and attached only on the first call; later calls just swap its
        // data.
        if (adapter == null) {
            adapter = new MedicalRecordAdapter(this);
            recordsList.setAdapter(adapter);
        }
        // The adapter copies the list into its own list, so both hold the same records in the same
        // order.
        adapter.setMedicalRecords(allRecords);
        adapter.notifyDataSetChanged();
    }

    private void handleMedicalRecordClicked(int position) {
        MedicalRecord record = allRecords.get(position);
        Bundle extras = new Bundle();
        // The record goes across as a JSON string under "record", and the record screen parses it
        // back.
        extras.putString("record", record.toJSONObject().toString());
        toolbox.startActivityForResult(this,
                MedicalLibraryRecordActivity.class, ACTION_DISPLAY_TARGET_RECORD,
                extras);
    }

    // ---------------------------------------------------------

    private class MedicalRecordAdapter extends BaseAdapter {

        /**
         * Titles longer than this are cut: a 15-character title shows its first 12 characters
         * followed by "...".
         */
        private int MAX_LENGTH = 12;

        private LayoutInflater inflater;

        private int layoutId;

        private List<MedicalRecord> records = new ArrayList<MedicalRecord>();

        public MedicalRecordAdapter(Context context) {
            super();
            inflater = LayoutInflater.from(context);
            layoutId = R.layout.row_medical_record;
        }

        public void setMedicalRecords(List<MedicalRecord> records) {
            this.records.clear();
            if (records != null)
                this.records.addAll(records);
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
            ViewHolder holder = null;

            // A row view is inflated and its child views are looked up only when no recycled view
            // is given; a recycled view reuses the holder stored in its tag.
            if (convertView == null) {
                convertView = inflater.inflate(layoutId, null);
                holder = new ViewHolder();
                holder.coverImage = (ImageView) convertView
                        .findViewById(R.id.image_cover);
                holder.medicalRecordNameText = (TextView) convertView
                        .findViewById(R.id.text_medical_record_name);
                holder.dateText = (TextView) convertView
                        .findViewById(R.id.text_date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The cover is the URL of the first image in the first directory that has any images;
            // later directories are not checked once one is found.
            String directoryName = "";
            List<String> directories = record.getDirectories();
            for (String directory : directories) {
                List<MedicalRecordImage> images = record
                        .getMedicalRecordImages(directory);
                if (images != null && images.size() > 0) {
                    directoryName = images.get(0).getUrl();
                    break;
                }
            }
            // The default cover is applied when the record has no image URL.
            if (toolbox.isEmptyString(directoryName)) {
                // The tag is cleared so a recycled row does not keep the previous row's image URL.
                holder.coverImage.setTag(null);
                holder.coverImage.setImageResource(R.drawable.ic_local_image_default);
            }
            if (!toolbox.isEmptyString(directoryName)) {
                // The tag holds the URL this row is currently meant to show.
                holder.coverImage.setTag(directoryName);
                displayImage(directoryName, holder.coverImage,
                        getImageLoaderConfiguration(),
                        getDisplayImageOptions(), new ImageHandler() {

                            @Override
                            public Bitmap handle(Bitmap image) {
                                // Shrinks large images so neither side exceeds 240 pixels while
                                // keeping the aspect ratio, and never enlarges small ones. For a
                                // 480×360 image, the width scale is 0.5 and the height scale is
                                // 0.667; the smaller one, 0.5, gives 240×180. For a 200×100 image,
                                // both scales stay 1.0.
                                int width = image.getWidth();
                                int height = image.getHeight();
                                int limitedSize = 240;
                                float scaleWidth = 1.0f;
                                float scaleHeight = 1.0f;
                                if (width > limitedSize)
                                    scaleWidth = ((float) limitedSize) / width;
                                if (height > limitedSize)
                                    scaleHeight = ((float) limitedSize) / height;
                                float scaleRate = Math.min(scaleWidth,
                                        scaleHeight);
                                Bitmap result = BitmapTool.scale(image,
                                        scaleRate);
                                return result;
                            }

                        }, null);
            }

            String title = record.getTitle();
            if (title != null && title.length() > MAX_LENGTH) {
                holder.medicalRecordNameText.setText(title.substring(0,
                        MAX_LENGTH) + "...");
            } else {
                holder.medicalRecordNameText.setText(title);
            }

            // The record time is taken as epoch milliseconds and shown in the device's default
            // time zone.
            long time = record.getRecordTime();
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            calendar.setTimeInMillis(time);
            holder.dateText.setText("上传时间: "
                    + dateFormat.format(calendar.getTime()));

            return convertView;
        }

        private class ViewHolder {
            private ImageView coverImage;
            private TextView medicalRecordNameText;
            private TextView dateText;
        }
    }// end class MedicalRecordAdapter

    // ---------------------------------------------------------

    private DisplayImageOptions getDisplayImageOptions() {
        final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Placeholder drawables are shown while a cover loads and when it fails.
        builder.showImageOnLoading(R.drawable.ic_local_image_loading);
        builder.showImageOnFail(R.drawable.ic_local_image_load_failed);
        // The view is reset before loading, so a recycled row does not flash its old cover. Images
        // are cached on disk, and EXIF orientation is taken into account.
        builder.resetViewBeforeLoading(true).cacheOnDisk(true)
                .considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
        builder.cacheInMemory(true);
        // RGB_565 uses 2 bytes per pixel, half of ARGB_8888, and has no alpha channel.
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        return builder.build();
    }

    private ImageLoaderConfiguration getImageLoaderConfiguration() {
        final ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(
                this);
        // Images kept in the memory cache are decoded to at most 340×320.
        configBuilder.memoryCacheExtraOptions(340, 320);
        // Three download threads run at below-normal priority, so that scrolling stays smooth.
        configBuilder.threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 2);
        // The memory cache is limited to 2 MB and evicts the images used least often; LIFO loads
        // the most recently requested rows first, which are the ones on screen.
        configBuilder.denyCacheImageMultipleSizesInMemory()
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO);
        // Connect timeout is 5000 ms and read timeout is 30000 ms.
        configBuilder.imageDownloader(new BaseImageDownloader(this, 5000, 30000));
        return configBuilder.build();
    }

}// end class MedicalLibraryActivity
