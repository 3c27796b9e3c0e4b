/*
 * Shows the signed-in patient's nutrition advice in three tabs: foods to eat, foods to avoid, and
 * meal time. onCreate looks up the views and selects the Eat tab with firstget true. That renders
 * whatever advice UserSpec has stored for the user id in shared preferences, then sends one
 * food-advice request whose successful response is stored through UserSpec and rendered again for
 * the selected tab. Each display method reads the stored JSON, shows one of three containers and
 * fills either a list of SuggestionDetail rows or the time panel. The VolleyTool is started in
 * onResume, stopped in onPause, and has this activity's tagged requests cancelled in onDestroy.
 */
package com.talrerio.health.patient;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import com.talrerio.health.patient.rpc.HttpRPC;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action Nutrition page will display current patient's
 * food/time advices<br>
 *    There are 3 categories of advices: recommended food, avoided food, and meal time<br>
 *    This activity provides UI for patients to view these advices. It has 3 tabs for these
 * categories. Eat and NotEat will be displayed in ListView, one row for each advice; and
 * Time will be displayed in its own special layout with image and text. <br>
 */
public class ActionNutritionActivity extends LocalTopBarActivity {

    /**
     * Decides which container is shown and which tab is highlighted; switchSuggestionCategory
     * compares against it to ignore taps on the tab already selected.
     */
    private enum SuggestionCategory {
        Eat,
        NotEat,
        Time
    }

    /**
     * Attached to the advice request so that onDestroy can cancel this activity's pending requests
     * with one call, using the fully qualified class name as the tag.
     */
    private static final String REQUEST_TAG = ActionNutritionActivity.class.getName();

    /**
     * Created in onCreate and handed to HttpRPC for the advice request; started in onResume and
     * stopped in onPause and onDestroy.
     */
    private VolleyTool volleyTool = null;

    private LinearLayout eatContainer;  //eat suggestion layout
    private LinearLayout notEatContainer;  //not eat suggestion layout.
    private LinearLayout timeContainer;  //meal time suggestion layout.

    //Tab for "Eat Suggestion"
    private TextView tabSuggestionEat;
    //Tab for "Not eat suggestion"
    private TextView tabSuggestionNotEat;
    //Tab for "Meal Time"
    private TextView tabSuggestionTime;

    //General suggestion on the "Eat" panel
    private TextView eatAdvices;
    //General suggestion on the "Not eat" panel.
    private TextView notEatAdvices;
    //Display action detail advice, eat Suggestion. <br>
    private ListView eatAdvicesList;
    //Display action detail advice, not eat Suggestion. <br>
    private ListView notEatAdvicesList;
    //Meal Time schedule
    private TextView timeName;
    //Meal Time suggestion on the "Time" panel
    private TextView timeSuggestion;
    //Meal Time image
    private ImageView timeImage;

    /**
     * Null until init makes its first call to switchSuggestionCategory, so that call always passes
     * the inequality check and renders. Afterwards it holds the visible tab, and the network
     * callback re-renders this value rather than the tab that started the request.
     */
    private SuggestionCategory currentSuggestionCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_nutrition);

        // Must exist before init runs, because init ends by selecting the Eat tab with firstget
        // true, which sends the request through this tool.
        volleyTool = new VolleyTool(this);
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
        // Cancels every request tagged REQUEST_TAG, which is the tag the advice request in
        // displaySuggestion carries.
        volleyTool.cancelAll(REQUEST_TAG);
        volleyTool.stop();
    }

    private void initTopBar() {

        // The title and back button are configured only when the base class reports a top bar;
        // otherwise the layout is left as inflated.
        if (isTopBarAwared()) {
            TextView title = getTitleText();
            title.setText(R.string.nutrition_cn);
            title.setVisibility(View.VISIBLE);

            ImageButton leftBtn = getLeftBtn();
            leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
            leftBtn.setVisibility(View.VISIBLE);
            leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    private void init() {
        tabSuggestionEat = (TextView)findViewById(R.id.tab_eat_suggestion);
        tabSuggestionNotEat = (TextView)findViewById(R.id.tab_no_eat_suggestion);
        tabSuggestionTime = (TextView)findViewById(R.id.tab_time_suggestion);

        /* Custom layout container, they will be set visible/invisible depending
         * on which tab is selected */
        eatContainer = (LinearLayout)findViewById(R.id.custom_eat_suggestion_container);
        notEatContainer = (LinearLayout)findViewById(R.id.custom_not_eat_suggestion_container);
        timeContainer = (LinearLayout)findViewById(R.id.custom_time_suggestion_container);

        eatAdvices = (TextView)findViewById(R.id.eat_advices);
        notEatAdvices = (TextView)findViewById(R.id.not_eat_advices);
        eatAdvicesList = (ListView)findViewById(R.id.eat_advices_list);
        notEatAdvicesList = (ListView)findViewById(R.id.not_eat_advices_list);

        /* For Meal Time schedule panel */
        timeImage = (ImageView)findViewById(R.id.time_image);
        timeName = (TextView)findViewById(R.id.time_name);
        timeSuggestion = (TextView)findViewById(R.id.time_suggestion_text);

        // Tab clicks pass firstget false, so switching tabs only re-renders stored advice and
        // never issues another request.
        tabSuggestionEat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchSuggestionCategory(SuggestionCategory.Eat, false);
            }
        });

        tabSuggestionNotEat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchSuggestionCategory(SuggestionCategory.NotEat, false);
            }
        });

        tabSuggestionTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchSuggestionCategory(SuggestionCategory.Time, false);
            }
        });

        // The only call with firstget true. Because currentSuggestionCategory is still null, this
        // renders the Eat tab from storage and starts the one network fetch for this activity
        // instance.
        switchSuggestionCategory(SuggestionCategory.Eat, true);
    }

    private void switchSuggestionCategory(SuggestionCategory suggestionCategory,
            boolean firstget) {

        // A repeat tap returns here: tapping Eat while Eat is selected changes nothing and sends
        // no request, even if firstget is true.
        if (currentSuggestionCategory != suggestionCategory) {
            currentSuggestionCategory = suggestionCategory;
        } else {
            /* No need to do anything when tap on the current selected tab
             * including reloading advices. */
            return;
        }

        int notSelectedTextColor = getResources().getColor(R.color.light_green);
        int selectedTextColor = getResources().getColor(R.color.white);

        // All three tabs are first reset to the unselected look and only the selected one is
        // restyled below, so exactly one tab appears selected whichever was selected before.
        tabSuggestionEat.setBackgroundResource(R.drawable.background_tab_not_selected);
        tabSuggestionEat.setTextColor(notSelectedTextColor);

        tabSuggestionNotEat.setBackgroundResource(R.drawable.background_tab_not_selected);
        tabSuggestionNotEat.setTextColor(notSelectedTextColor);

        tabSuggestionTime.setBackgroundResource(R.drawable.background_tab_not_selected);
        tabSuggestionTime.setTextColor(notSelectedTextColor);

        if (currentSuggestionCategory == SuggestionCategory.Eat) {
            tabSuggestionEat.setBackgroundResource(R.drawable.background_tab_selected);
            tabSuggestionEat.setTextColor(selectedTextColor);
        } else if (currentSuggestionCategory == SuggestionCategory.NotEat) {
            tabSuggestionNotEat.setBackgroundResource(R.drawable.background_tab_selected);
            tabSuggestionNotEat.setTextColor(selectedTextColor);
        } else if (currentSuggestionCategory == SuggestionCategory.Time) {
            tabSuggestionTime.setBackgroundResource(R.drawable.background_tab_selected);
            tabSuggestionTime.setTextColor(selectedTextColor);
        }

        displaySuggestion(currentSuggestionCategory, firstget);
    }

    private void displaySuggestion(final SuggestionCategory suggestionCategory,
            boolean firstget) {

        // Stored advice is rendered before any request is sent, so previously saved data shows
        // immediately while the network call is pending.
        if (SuggestionCategory.Eat == suggestionCategory) {
            displayEatSuggestion();
        } else if (SuggestionCategory.NotEat == suggestionCategory) {
            displayNotEatSuggestion();
        } else if (SuggestionCategory.Time == suggestionCategory) {
            displayTimeSuggestion();
        }

        if (firstget) {
            // An empty or missing stored id falls back to 0. A non-numeric value makes parseInt
            // throw NumberFormatException, which this method does not catch.
            String userIdString = toolbox.getSharedPreference(this, "userId");
            int userId = 0;
            if (!toolbox.isEmptyString(userIdString)) {
                userId = Integer.parseInt(userIdString);
            }
            String url = toolbox.getAppServiceUrl(this);
            String token = toolbox.getSharedPreference(this, "token");

            // The listeners are anonymous classes, so this reference to the activity is captured
            // here, where this still means the activity. myUserId is final so the callback stores
            // the advice under the id read when the request was sent.
            final ActionNutritionActivity activity = this;
            final int myUserId = userId;
            HttpRPC.requestFoodAdviceQuery(volleyTool, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // An empty response is ignored and the stored advice and current display stay
                    // as they were. A response that fails to parse is dropped by the catch below
                    // with the same result.
                    if (!toolbox.isEmptyString(response)) {
                        try {
                            JSONObject jsonObject = toolbox.buildJSONObject(response);
                            UserSpec.setFoodAdvices(activity, myUserId, jsonObject);
                            // Re-render with firstget false so the refresh does not trigger
                            // another request. The currently selected category is the one
                            // shown again.
                            displaySuggestion(currentSuggestionCategory, false);
                        } catch (JSONException e) {
                            //seldom; just suppress this error.
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // In debug mode the whole VolleyError is handed to toolbox.debug; otherwise
                    // only its message is passed.
                    if (toolbox.isDebugMode(activity)) {
                        toolbox.debug(activity, "", error);
                    } else {
                        toolbox.debug(activity, error.getMessage());
                    }
                }
            }, token, REQUEST_TAG);
        }
    }

    private void displayEatSuggestion() {

        // Only the Eat container is visible; the other two are GONE so they take no layout space.
        eatContainer.setVisibility(View.VISIBLE);
        notEatContainer.setVisibility(View.GONE);
        timeContainer.setVisibility(View.GONE);

        String userIdString = toolbox.getSharedPreference(this, "userId");
        int userId = 0;
        if (!toolbox.isEmptyString(userIdString)) {
            userId = Integer.parseInt(userIdString);
        }
        // When this returns null, the panel keeps its previous text and list unchanged.
        JSONObject foodAdvices = UserSpec.getFoodAdvices(this, userId);
        if (foodAdvices != null) {
            // optString yields an empty string, not null, when goodBrirf is missing.
            eatAdvices.setText(foodAdvices.optString("goodBrirf", ""));
            JSONObject food = foodAdvices.optJSONObject("food");
            JSONArray suggestDetails = null;
            if (food != null) {
                suggestDetails = food.optJSONArray("suggestDetails");
            }
            List<SuggestionDetail> details = new ArrayList<>();
            // A missing food object or suggestDetails array leaves details empty, so the list is
            // replaced by an empty one rather than left stale.
            if (suggestDetails != null) {
                // If an element is not a JSON object, getJSONObject throws and the catch ends the
                // loop. Rows parsed before it are kept: a bad third element keeps the first two.
                try {
                    for (int i = 0; i < suggestDetails.length(); i++) {
                        JSONObject item = suggestDetails.getJSONObject(i);
                        SuggestionDetail detail = new SuggestionDetail();
                        detail.setFood(item.optString("food", ""));
                        detail.setReason(item.optString("reason", ""));
                        detail.setSuggestion(item.optString("suggestion", ""));
                        details.add(detail);
                    }
                } catch (Exception ee) {
                    //seldom; just suppress this error.
                }
            }
            // A new adapter is built on every render, so each switch to this tab rebuilds the rows
            // from the stored JSON.
            SuggestionDetailsListAdapter adapter = new SuggestionDetailsListAdapter(this);
            adapter.setDetails(details);
            eatAdvicesList.setAdapter(adapter);
        }
    }

    private void displayNotEatSuggestion() {

        eatContainer.setVisibility(View.GONE);
        notEatContainer.setVisibility(View.VISIBLE);
        timeContainer.setVisibility(View.GONE);

        String userIdString = toolbox.getSharedPreference(this, "userId");
        int userId = 0;
        if (!toolbox.isEmptyString(userIdString)) {
            userId = Integer.parseInt(userIdString);
        }
        JSONObject foodAdvices = UserSpec.getFoodAdvices(this, userId);
        if (foodAdvices != null) {
            // Follows the same steps as the Eat panel, but reads badBrirf and the avoidDetails
            // array.
            notEatAdvices.setText(foodAdvices.optString("badBrirf", ""));

            JSONObject food = foodAdvices.optJSONObject("food");
            JSONArray suggestDetails = null;
            if (food != null) {
                suggestDetails = food.optJSONArray("avoidDetails");
            }
            List<SuggestionDetail> details = new ArrayList<>();
            // When food or avoidDetails is missing, suggestDetails stays null and length() throws
            // NullPointerException, which this catch absorbs. details then stays empty and the
            // list shows no rows.
            try {
                for (int i = 0; i < suggestDetails.length(); i++) {
                    JSONObject item = suggestDetails.getJSONObject(i);
                    SuggestionDetail detail = new SuggestionDetail();
                    detail.setFood(item.optString("food", ""));
                    detail.setReason(item.optString("reason", ""));
                    detail.setSuggestion(item.optString("suggestion", ""));
                    details.add(detail);
                }
            } catch (Exception ee) {
                //seldom; just suppress this error.
            }
            SuggestionDetailsListAdapter adapter = new SuggestionDetailsListAdapter(this);
            adapter.setDetails(details);

            notEatAdvicesList.setAdapter(adapter);
        }
    }

    private void displayTimeSuggestion() {

        eatContainer.setVisibility(View.GONE);
        notEatContainer.setVisibility(View.GONE);
        timeContainer.setVisibility(View.VISIBLE);

        String userIdString = toolbox.getSharedPreference(this, "userId");
        int userId = 0;
        if (!toolbox.isEmptyString(userIdString)) {
            userId = Integer.parseInt(userIdString);
        }
        JSONObject foodAdvices = UserSpec.getFoodAdvices(this, userId);
        if (foodAdvices != null) {
            // solar fills the schedule title and intro fills the suggestion text; missing keys
            // give empty strings.
            timeName.setText(foodAdvices.optString("solar", ""));
            timeSuggestion.setText(foodAdvices.optString("intro", ""));

            final String url = foodAdvices.optString("img", "");
            // An empty or missing img skips loading, so timeImage keeps whatever it showed before.
            if (!toolbox.isEmptyString(url)) {
                new Thread() {
                    @Override
                    public void run() {
                        loadTimeSuggestionRemoteImage(url);
                    }
                }.run();
            }
        }
    }

    private void loadTimeSuggestionRemoteImage(String url) {

        String tag = url;
        // The view is tagged with the URL being loaded before the load starts.
        timeImage.setTag(tag);

        // Delegates to the base class displayImage, with a configuration and display options built
        // fresh on every call.
        displayImage(url, timeImage, getImageLoaderConfiguration(), getDisplayImageOptions(),
                null, null);
    }

    private ImageLoaderConfiguration getImageLoaderConfiguration() {
        ImageLoaderConfiguration.Builder builder;
        builder = new ImageLoaderConfiguration.Builder(this);
        // Decoded images held in the memory cache are limited to 340 by 320 pixels.
        builder.memoryCacheExtraOptions(340, 320);

        // Three loader threads run at a priority two steps below normal, so image work yields to
        // the UI thread.
        builder.threadPoolSize(3);
        builder.threadPriority(Thread.NORM_PRIORITY - 2);
        // LIFO processing serves the most recently requested image first. The downloader uses a
        // 5000 ms connect timeout and a 30000 ms read timeout.
        builder.denyCacheImageMultipleSizesInMemory()
                .memoryCache(new UsingFreqLimitedMemoryCache(2))
                .memoryCacheSize(2 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .imageDownloader(new BaseImageDownloader(this, 5000, 30000));

        return builder.build();
    }

    /*
     * DisplayImageOption - used when display an image.
     * As we postpone downloading image only when user switch to time suggestion, then it
     * is necessary to show a "loading" icon in case loading is slow and, at the same
     * time, show a failed icon if downloading is failed.
     */
    private DisplayImageOptions getDisplayImageOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        builder.showImageOnLoading(R.drawable.ic_local_image_loading);
        builder.showImageOnFail(R.drawable.ic_local_image_load_failed);
        // resetViewBeforeLoading clears the previous bitmap so the loading icon replaces it.
        // Downloaded images are cached on disk, and EXIF orientation is applied when decoding.
        builder.resetViewBeforeLoading(true).cacheOnDisk(true)
                .considerExifParams(true);
        // EXACTLY_STRETCHED scales the decoded bitmap to the target view size, enlarging it when
        // it is smaller.
        builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);

        // The bitmap is not kept in the memory cache, so repeated loads rely on the disk cache
        // enabled above.
        builder.cacheInMemory(false);

        // RGB_565 stores 2 bytes per pixel with no alpha, against 4 for ARGB_8888. For example, a
        // 340 by 320 image takes 217,600 bytes instead of 435,200.
        builder.bitmapConfig(Bitmap.Config.RGB_565);

        return builder.build();
    }

    /**
     * Holds one parsed advice row. The display methods fill all three fields with optString
     * defaults, so none of them is null.
     */
    private class SuggestionDetail {
        private String food;
        private String reason;
        private String suggestion;

        public final String getFood() {
            return food;
        }

        public final String getReason() {
            return reason;
        }

        public final String getSuggestion() {
            return suggestion;
        }

        public final void setFood(String food) {
            this.food = food;
        }

        public final void setReason(String reason) {
            this.reason = reason;
        }

        public final void setSuggestion(String suggestion) {
            this.suggestion = suggestion;
        }
    }

    private class SuggestionDetailsListAdapter extends BaseAdapter {

        /**
         * Created in the constructor and owned by the adapter. setDetails copies entries into it,
         * so later changes to the caller's list do not alter the rows.
         */
        private List<SuggestionDetail> details;

        private LayoutInflater inflater;
        /**
         * Inflated for each new row view; it must contain the food, reason and suggestion
         * TextViews that getView looks up.
         */
        private final int resource = R.layout.row_suggestion_detail;

        public void setDetails(List<SuggestionDetail> details) {

            // The list is cleared before copying, so a null argument leaves the adapter empty. The
            // display methods call this before setAdapter, so the list reads the filled data.
            this.details.clear();
            if (details != null) {
                this.details.addAll(details);
            }
        }

        public SuggestionDetailsListAdapter(Context context) {

            super();

            this.details = new ArrayList<>();
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return details.size();
        }

        @Override
        public Object getItem(int i) {
            return details.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id because rows have no stable identifier of their own.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            SuggestionDetail detail = details.get(position);

            ViewHolder viewHolder;
            // A new row is inflated and its three TextViews are looked up once, then the holder is
            // stored as the view's tag; recycled rows take the holder back from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(resource, viewGroup, false);

                viewHolder = new ViewHolder();
                viewHolder.foodText = (TextView)convertView.findViewById(R.id.food);
                viewHolder.reasonText = (TextView)convertView.findViewById(R.id.reason);
                viewHolder.suggestionText = (TextView)convertView.findViewById(R.id.suggestion);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            viewHolder.foodText.setText(detail.getFood());
            viewHolder.reasonText.setText(detail.getReason());
            viewHolder.suggestionText.setText(detail.getSuggestion());

            // Rows alternate shading: even positions are white and odd ones light gray, so rows 0
            // and 2 are white and row 1 is gray. Both branches set all three backgrounds because a
            // recycled view may still carry the other shade.
            if (position % 2 == 0) {
                viewHolder.foodText.setBackgroundResource(R.color.white);
                viewHolder.reasonText.setBackgroundResource(R.color.white);
                viewHolder.suggestionText.setBackgroundResource(R.color.white);
            } else {
                viewHolder.foodText.setBackgroundResource(R.color.light_gray);
                viewHolder.reasonText.setBackgroundResource(R.color.light_gray);
                viewHolder.suggestionText.setBackgroundResource(R.color.light_gray);
            }

            return convertView;
        }

        /*
         * ViewHolder is used by ListView adapter to save reference to UI to avoid using
         * findViewById again basically for performance reason.
         */
        private class ViewHolder {
            /**
             * Found once per inflated row in getView and reused whenever that row view is
             * recycled.
             */
            private TextView foodText;
            private TextView reasonText;
            private TextView suggestionText;
        }
    }
}
