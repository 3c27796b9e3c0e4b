/*
 * Shows the user's profile (photo, name, age, registration date, score and VIP badge) and a list
 * of five feature rows, each of which opens its own screen. Views are bound once in init after the
 * layout is inflated, and displaySelfInfo relies on them; this works because onViewCreated runs
 * before onResume. displaySelfInfo re-reads the stored profile on every onResume, so the views
 * show whatever UserSpec holds each time the fragment comes back. The VolleyTool created in
 * onCreate is started on resume and stopped on pause, and this class's tagged requests are
 * cancelled on destroy.
 */
package com.talrerio.health.patient.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.talrerio.health.patient.FamilyActivity;
import com.talrerio.health.patient.HelpCardActivity;
import com.talrerio.health.patient.LocalTopBarFragment;
import com.talrerio.health.patient.MedicalRecordAssistActivity;
import com.talrerio.health.patient.MedicineAssistActivity;
import com.talrerio.health.patient.R;
import com.talrerio.health.patient.TargetIndexActivity;
import com.talrerio.health.patient.UserCenterActivity;
import com.talrerio.health.patient.adapter.SimpleCommandListAdapter;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.local.UserSpec;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class TabSelfFragment extends LocalTopBarFragment {

	/**
	 * Tag under which this fragment's requests are cancelled in onDestroy; using the class name
	 * keeps it distinct per fragment class.
	 */
	private static final String REQUEST_TAG = TabSelfFragment.class.getName();

	/**
	 * Request code passed when opening the user center, the value onActivityResult switches on.
	 */
	private static final int ACTION_OPEN_USER_CENTER = 1;

	private VolleyTool volleyTool = null;

	/**
	 * Feature labels in list order. FUNCTION_ICONS must match it index by index and be at least as
	 * long, because init reads both arrays with the same index. onCommandItemClicked dispatches on
	 * the label id rather than the position, so reordering both arrays together keeps each row
	 * opening its own screen.
	 */
	public static final int FUNCTION_NAMES[] = { R.string.function_help_card, R.string.function_target_index, R.string.function_family, R.string.function_medicine_assist,
			R.string.function_medical_record_assist };

	public static final int FUNCTION_ICONS[] = { R.drawable.ic_function_help_card, R.drawable.ic_function_target_index, R.drawable.ic_function_family, R.drawable.ic_function_medicine_assist,
			R.drawable.ic_function_medical_record_assist };

	private ImageView headerImage;
	/**
	 * Alpha saved on touch down so the header can be restored on up or cancel.
	 */
	private float headerImageAlpha;
	private TextView nameText;
	private TextView scoreText;
	private TextView ageText;
	private TextView registerTimeText;
	private ImageView vipTagImage;

	private ListView toolsList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One instance lives from onCreate to onDestroy; onResume and onPause only start and stop
		// it.
		volleyTool = new VolleyTool(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending requests under this fragment's tag are cancelled before the queue stops, so
		// their responses are not delivered after the fragment is gone.
		volleyTool.cancelAll(REQUEST_TAG);
		volleyTool.stop();
	}

	@Override
	public void onPause() {
		super.onPause();
		volleyTool.stop();
	}

	@Override
	public void onResume() {
		super.onResume();
		volleyTool.start();

		// Runs on every resume, so the header and texts are refreshed from the stored profile each
		// time.
		displaySelfInfo();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab_self, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The title is set only when the parent reports a top bar through isTopBarAwared.
		initTopBar();

		init();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACTION_OPEN_USER_CENTER:
			break;
		}
	}

	private void initTopBar() {
		if (isTopBarAwared()) {
			TextView title = getTitleText();
			title.setText(R.string.self);
			title.setVisibility(View.VISIBLE);
		}
	}

	private void init() {
		headerImage = (ImageView) getView().findViewById(R.id.header);
		nameText = (TextView) getView().findViewById(R.id.name);
		ageText = (TextView) getView().findViewById(R.id.age);
		registerTimeText = (TextView) getView().findViewById(R.id.register_time);
		scoreText = (TextView) getView().findViewById(R.id.score);

		vipTagImage = (ImageView) getView().findViewById(R.id.vip_tag);

		toolsList = (ListView) getView().findViewById(R.id.tools_list);

		List<SimpleCommandListAdapter.SimpleCommandItem> commandItems = new ArrayList<SimpleCommandListAdapter.SimpleCommandItem>();

		// Builds one row per feature label, each with its matching icon and the same forward-arrow
		// icon.
		final int length = FUNCTION_NAMES.length;
		for (int i = 0; i < length; i++) {
			SimpleCommandListAdapter.SimpleCommandItem commandItem = new SimpleCommandListAdapter.SimpleCommandItem();
			commandItem.setCommandIconId(FUNCTION_ICONS[i]);
			commandItem.setCommandName(getResources().getString(FUNCTION_NAMES[i]));
			commandItem.setNaviIconId(R.drawable.ic_arrow_forward_min);

			commandItems.add(commandItem);
		}

		SimpleCommandListAdapter adapter = new SimpleCommandListAdapter(getActivity());
		adapter.setLayoutMode(SimpleCommandListAdapter.LayoutMode.ModeB);
		adapter.setCommandItemes(commandItems);
		toolsList.setAdapter(adapter);

		// Each click passes the row position, which indexes FUNCTION_NAMES in
		// onCommandItemClicked.
		toolsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onCommandItemClicked(position);
			}

		});
	}

	private void loadHeaderRemoteImage(String headImageUrl) {
		// Stores the URL as the view's tag, then hands it to the inherited displayImage with a
		// newly built loader configuration and display options.
		headerImage.setTag(headImageUrl);
		displayImage(headImageUrl, headerImage, getImageLoaderConfiguration(), getDisplayImageOptions(), null, null);
	}

	private void displaySelfInfo() {
		// An absent or empty stored id falls back to 0. A non-numeric value would make parseInt
		// throw NumberFormatException.
		String userIdString = toolbox.getSharedPreference(getActivity(), "userId");
		int userId = 0;
		if (!toolbox.isEmptyString(userIdString)) {
			userId = Integer.parseInt(userIdString);
		}
		JSONObject profile = UserSpec.getUserProfile(getActivity(), userId);

		// A missing profile and a missing headImg both leave the URL empty, which selects the
		// bundled default header.
		String headImageUrl = "";
		if (profile != null) {
			headImageUrl = profile.optString("headImg", "");
		}

		if (toolbox.isEmptyString(headImageUrl)) {
			headerImage.setImageResource(R.drawable.ic_header_default);
		} else {
			final String s = headImageUrl;
			new Thread() {
				@Override
				public void run() {
					loadHeaderRemoteImage(s);
				}
			}.run();
		}
		// The listener is set again on each call and replaces the previous one, so only one is
		// ever active.
		headerImage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					headerImageAlpha = headerImage.getAlpha();
					// Dims the header on press: the new alpha is the smaller of 0.5 and the saved
					// alpha minus 0.2. For example, 1.0 gives min(0.5, 0.8) = 0.5, and 0.6 gives
					// 0.4.
					headerImage.setAlpha(Math.min(0.5f, headerImageAlpha - 0.2f));
					// Returning true for DOWN is what lets this view receive the later UP and
					// CANCEL events of the same gesture.
					ret = true;
					break;
				case MotionEvent.ACTION_CANCEL:
					headerImage.setAlpha(headerImageAlpha);
					ret = true;
					break;
				// Only a completed tap (UP) opens the user center; CANCEL just restores the alpha.
				case MotionEvent.ACTION_UP:
					headerImage.setAlpha(headerImageAlpha);
					openUserCenter();
					ret = true;
					break;
				}
				return ret;
			}
		});

		// No stored profile: nothing more to display
		if (profile == null) {
			return;
		}

		// The value is read as epoch milliseconds. A missing reg_time yields 0, so the epoch start
		// is shown as the registration date.
		long registerTimeMillis = profile.optLong("reg_time", 0);

		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		calendar.setTimeInMillis(registerTimeMillis);

		// Four-digit year, two-digit month and two-digit day joined by hyphens, formatted in the
		// default time zone through the Calendar above.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		nameText.setText(profile.optString("name", ""));
		// A fixed suffix is appended to the age; a missing age prints as 0.
		ageText.setText(profile.optInt("age", 0) + "岁");
		registerTimeText.setText(dateFormat.format(calendar.getTime()));
		int score = profile.optInt("score", 0);
		scoreText.setText(String.valueOf(score));

		boolean vip = profile.optBoolean("vip", false);
		// An absent vip flag defaults to false, which shows the non-VIP badge.
		if (vip) {
			vipTagImage.setImageResource(R.drawable.ic_vip_true);
		} else {
			vipTagImage.setImageResource(R.drawable.ic_vip_false);
		}
	}

	private void openUserCenter() {
		// Passes this fragment and ACTION_OPEN_USER_CENTER as the request code.
		toolbox.startActivityForResult(TabSelfFragment.this, UserCenterActivity.class, ACTION_OPEN_USER_CENTER, null);
	}

	private void onCommandItemClicked(int position) {
		// Maps the row back to its label id. Positions come from the adapter built in init, so
		// they stay within FUNCTION_NAMES. Every case opens its screen with the same pair of enter
		// and exit animations.
		int nameId = FUNCTION_NAMES[position];

		switch (nameId) {
		case R.string.function_family:
			toolbox.startActivity(getActivity(), FamilyActivity.class, null, R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.string.function_help_card:
			toolbox.startActivity(getActivity(), HelpCardActivity.class, null, R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.string.function_medical_record_assist:
			toolbox.startActivity(getActivity(), MedicalRecordAssistActivity.class, null, R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.string.function_medicine_assist:
			toolbox.startActivity(getActivity(), MedicineAssistActivity.class, null, R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.string.function_target_index:
			toolbox.startActivity(getActivity(), TargetIndexActivity.class, null, R.anim.in_from_right, R.anim.out_to_left);
			break;
		}
	}

	/**
	 * 获取图片加载配置
	 */
	private ImageLoaderConfiguration getImageLoaderConfiguration() {
		// A new configuration is built on every header load; it is not cached.
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getActivity());

		// Memory-cached bitmaps are limited to 340 by 320 pixels.
		builder.memoryCacheExtraOptions(340, 320);
		builder.threadPoolSize(3); // 线程池内加载的数量
		// NORM_PRIORITY (5) minus 2 gives priority 3, below that of normal threads.
		builder.threadPriority(Thread.NORM_PRIORITY - 2);
		// 2 * 1024 * 1024 = 2,097,152 bytes for the frequency-limited memory cache.
		// denyCacheImageMultipleSizesInMemory keeps only one size per image URI in that cache.
		builder.denyCacheImageMultipleSizesInMemory().memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024)).memoryCacheSize(2 * 1024 * 1024);
		// LIFO serves the newest queued request first. The downloader uses a 5000 ms connect
		// timeout and a 30000 ms read timeout.
		builder.tasksProcessingOrder(QueueProcessingType.LIFO).imageDownloader(new BaseImageDownloader(getActivity(), 5000, 30000));

		return builder.build();
	}

	/**
	 * 获取图片加载参数
	 */
	private DisplayImageOptions getDisplayImageOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageOnLoading(R.drawable.ic_local_image_loading);
		builder.showImageOnFail(R.drawable.ic_local_image_load_failed);
		builder.resetViewBeforeLoading(true);
		builder.cacheOnDisk(true);
		builder.considerExifParams(true);
		// EXACTLY_STRETCHED scales the image to the target view size, up or down.
		builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
		builder.cacheInMemory(false);
		// RGB_565 stores 2 bytes per pixel with no alpha, half the memory of ARGB_8888.
		builder.bitmapConfig(Bitmap.Config.RGB_565);

		return builder.build();
	}

}
