/*
 * Shows the signed-in user's help card and its emergency contacts, and opens the editor and
 * preview screens for it. displayHelpCard first renders whatever UserSpec has cached for the user
 * id in shared preferences, or an empty-state layout when nothing is cached. It then queries the
 * server, overwrites the cache with the reply and renders again without a second query. The top
 * bar's more button opens a bottom dialog that starts the editor for a result or the preview
 * screen. An editor result flagged "updated" repeats the cached render and the query. The volley
 * queue follows resume and pause, and tagged requests are cancelled on destroy.
 */
package com.talrerio.health.patient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.talrerio.health.patient.HelpCardEditorActivity.Mode;
import com.talrerio.health.patient.HelpCardPreviewActivity.Action;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.obj.HelpCard;
import com.talrerio.health.patient.obj.HelpCard.Friend;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpCardActivity extends LocalTopBarActivity {
	
	/**
	 * Request codes for the editor. onActivityResult treats both the same way: it reloads and
	 * re-queries only when the editor returns RESULT_OK with "updated" set to true.
	 */
	private static final int ACTION_ADD_HELP_CARD = 0;
	private static final int ACTION_EDIT_HELP_CARD = 1;
	
	/**
	 * Ordered label ids. Each id yields one read-only row, in this order, and is also the switch
	 * key in displayHelpCardContent. An id added here without a matching case gets a labelled row
	 * whose value is never set.
	 */
	private static final int[] MAIN_PROPERTIES = {
		R.string.birthday,
		R.string.blood_type,
		R.string.disease_history,
		R.string.drug_allergy,
		R.string.first_aid_kit,
		R.string.first_aid_method
	};
	

	/**
	 * Every help card query carries this tag, so onDestroy can cancel the ones still pending.
	 */
	private static final String REQUEST_TAG = HelpCardActivity.class.getName();
	/**
	 * Shared by every birthday row and formats dates as year-month-day.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	
	/**
	 * Created in onCreate, then started in onResume and stopped in onPause.
	 */
	private VolleyTool volleyTool = null;
	
	private RelativeLayout withoutRecordsLayout;
	private ScrollView recordsLayout;
	
	private TextView useHelpCardText;
	private ImageView pictureImage;
	private ImageView pictureMaskImage;
	private TextView nameText;
	private LinearLayout itemsContainerLayout;
	private ListView friendsList;
	
	/**
	 * The dialog currently open from the more button. Every button handler dismisses it and sets
	 * this field back to null.
	 */
	private AlertDialog operationsDialog;
	
	/**
	 * Created on the first call to displayFriends and reused on later refreshes.
	 */
	private FriendAdapter adapter;
	
	/**
	 * Parsed from the first cached card. It stays null until a card has been displayed, and the
	 * dialog buttons check for that.
	 */
	private HelpCard helpCard;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_card);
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
		// Cancelling before stopping keeps a pending query from delivering its response to a
		// destroyed activity.
		volleyTool.cancelAll(REQUEST_TAG);
		volleyTool.stop();
	}
	
	/**
	 * 活动结果捕捉
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case ACTION_ADD_HELP_CARD:
			if(RESULT_OK == resultCode) {
				// Only an explicit "updated" flag triggers a reload. An unchanged edit or a
				// cancelled editor leaves the screen as it is.
				boolean updated = data.getBooleanExtra("updated", false);
				if(updated) {
					displayHelpCard(true);
				}
			}
			break;
		case ACTION_EDIT_HELP_CARD:
			if(RESULT_OK == resultCode) {
				boolean updated = data.getBooleanExtra("updated", false);
				if(updated) {
					displayHelpCard(true);
				}
			}
			break;
		}
	}
	
	/**
	 * 生成上方的导航条
	 */
	private void initTopBar() {
		// The bar is configured only when the base activity reports that it has one.
		if(isTopBarAwared()) {
			TextView title = getTitleText();
			title.setText(R.string.function_help_card);
			title.setVisibility(View.VISIBLE);
			
			ImageButton leftBtn = getLeftBtn();
			leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			leftBtn.setVisibility(View.VISIBLE);
			leftBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			ImageButton rightBtn = getRightBtn();
			rightBtn.setVisibility(View.VISIBLE);
			rightBtn.setBackgroundResource(R.drawable.ic_more);
			rightBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					displayMoreOperations();
				}
			});
		}
	}
	
	/**
	 * 初始化界面
	 */
	private void init() {
		withoutRecordsLayout = (RelativeLayout) findViewById(R.id.layout_without_records);
		recordsLayout = (ScrollView) findViewById(R.id.layout_records);
		
		useHelpCardText = (TextView) findViewById(R.id.text_use_help_record);
		pictureImage = (ImageView) findViewById(R.id.image_picture);
		pictureMaskImage = (ImageView) findViewById(R.id.image_picture_mask);
		nameText = (TextView) findViewById(R.id.text_name);
		itemsContainerLayout = (LinearLayout) findViewById(R.id.layout_items_container);
		friendsList = (ListView) findViewById(R.id.list_friends);
		
		// ACTION_DOWN darkens the text and ACTION_UP restores the green and opens the editor.
		// Returning true for ACTION_DOWN is what lets this view receive the later ACTION_UP.
		useHelpCardText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					useHelpCardText.setTextColor(getResources().getColor(R.color.black));
					break;
				case MotionEvent.ACTION_UP:
					useHelpCardText.setTextColor(getResources().getColor(R.color.light_green));
					addHelpCard();
					break;
				default:
					result = false;
					break;
				}
				return result;
			}
		});
		
		// Renders from cache at once and starts the server refresh.
		displayHelpCard(true);
	}
	
	/**
	 * 显示急救卡内容
	 * @param forceQuery 是否强制查询
	 */
	private void displayHelpCard(boolean forceQuery) {
		// The cache is keyed by user id. A missing or empty preference falls back to id 0.
		String strUserId = toolbox.getSharedPreference(this, "userId");
		int userId = 0;
		if(!toolbox.isEmptyString(strUserId)) {
			userId = Integer.parseInt(strUserId);
		}
		JSONArray helpCards = UserSpec.getHelpCards(this, userId);
		// A null or empty array shows the empty-state layout. Otherwise only the card at index 0
		// is rendered and any later cards are ignored.
		if((null == helpCards) || (0 == helpCards.length())) {
			withoutRecordsLayout.setVisibility(View.VISIBLE);
			recordsLayout.setVisibility(View.GONE);
		} else {
			withoutRecordsLayout.setVisibility(View.GONE);
			recordsLayout.setVisibility(View.VISIBLE);
			JSONObject helpCard = helpCards.optJSONObject(0);
			displayHelpCardContent(helpCard);
		}
		// The success handler calls this method again with false, so each refresh makes exactly
		// one request instead of looping.
		if(forceQuery) {
			String uri = toolbox.getAppServiceUrl(this);
			String token = toolbox.getSharedPreference(this, "token");
			// Final copies, because the anonymous listeners below can only capture final locals.
			final int targetUserId = userId;
			final HelpCardActivity activity = this;
			HttpRPC.requesHelpCardsQuery(volleyTool, uri, new Listener<String>() {
				@Override
				public void onResponse(String response) {
					// An empty response leaves both the cache and the screen unchanged.
					if(!toolbox.isEmptyString(response)) {
						try {
							JSONObject respDoc = toolbox.buildJSONObject(response);
							// optJSONArray yields null when "content" is absent or not an array,
							// and that null goes to setHelpCards as it is.
							JSONArray helpCards = respDoc.optJSONArray("content");
							UserSpec.setHelpCards(activity, targetUserId, helpCards);
							displayHelpCard(false);
						} catch(JSONException e) {
							
						}
					}
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// On failure the cached rendering stays on screen. The user sees a toast and
					// the error is logged.
					displayToast("查询救助卡出错", Toast.LENGTH_SHORT);
					toolbox.error(activity, error.getMessage(), error);
				}
			}, token, REQUEST_TAG);
		}
	}
	
	/**
	 * 新增急救卡
	 */
	private void addHelpCard() {
		// Create mode passes no card. The result comes back under ACTION_ADD_HELP_CARD.
		Bundle bundle = new Bundle();
		bundle.putString("mode", Mode.Create.toString());
		toolbox.startActivityForResult(this, HelpCardEditorActivity.class, ACTION_ADD_HELP_CARD, bundle);
	}
	
	/**
	 * 显示急救卡的内容
	 * @param card 急救卡json对象
	 */
	private void displayHelpCardContent(JSONObject card) {
		// A null card changes nothing, so the previous contents remain.
		if(null != card) {
			helpCard = HelpCard.fromJSONObject(card);
			// A card without its own header image takes "headImg" from the cached user profile.
			// The fallback is an empty string when there is no profile or the field is missing.
			if(toolbox.isEmptyString(helpCard.getHeaderImageUrl())) {
				String strUserId = toolbox.getSharedPreference(this, "userId");
				int userId = 0;
				if(!toolbox.isEmptyString(strUserId)) {
					userId = Integer.parseInt(strUserId);
				}
				JSONObject userProfile = UserSpec.getUserProfile(this, userId);
				String headerImageUrl = "";
				if(null != userProfile) {
					headerImageUrl = userProfile.optString("headImg", "");
				}
				helpCard.setHeaderImageUrl(headerImageUrl);
			}
			
			// Reaching this branch with an empty URL, after the profile fallback, means the
			// default header drawable is used.
			if(!toolbox.isEmptyString(helpCard.getHeaderImageUrl())) {
				displayImage(helpCard.getHeaderImageUrl(), pictureImage, getImageLoaderConfiguration(), getDisplayImageOptions(), null, null);
			} else {
				pictureImage.setImageResource(R.drawable.ic_header_default);
			}
			nameText.setText(helpCard.getName());
			// This method runs again on every refresh. Clearing first keeps rows from piling up.
			itemsContainerLayout.removeAllViews();
			
			LayoutInflater inflater = LayoutInflater.from(this);
			for(int i = 0, len = MAIN_PROPERTIES.length; i < len; i++) {
				int which = MAIN_PROPERTIES[i];
				// Each row comes from the editor's item layout, and disabling the EditText turns
				// it into a read-only display.
				View row = inflater.inflate(R.layout.inflate_help_card_editor_item, null);
				TextView itemNameText = (TextView) row.findViewById(R.id.text_item_name);
				EditText itemValueEdit = (EditText) row.findViewById(R.id.edit_item_value);
				itemValueEdit.setEnabled(false);
				itemNameText.setText(MAIN_PROPERTIES[i]);
				switch(which) {
				case R.string.birthday:
					// Birthday is epoch milliseconds (negative before 1970); 0 or Long.MIN_VALUE
					// counts as unset and shows blank. It is formatted as yyyy-MM-dd, e.g. 1990-05-01.
					if(helpCard.getBirthday() != 0 && helpCard.getBirthday() != Long.MIN_VALUE) {
						Calendar calendar = Calendar.getInstance(Locale.getDefault());
						calendar.setTimeInMillis(helpCard.getBirthday());
						itemValueEdit.setText(dateFormat.format(calendar.getTime()));
					} else {
						itemValueEdit.setText("");
					}
					itemValueEdit.setHint(R.string.notice_pls_choose);
					itemValueEdit.setSingleLine(true);
					itemValueEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					break;
				case R.string.blood_type:
					// Blood type is an object shown through its toString. A null value shows a
					// blank.
					if(null != helpCard.getBloodType()) {
						itemValueEdit.setText(helpCard.getBloodType().toString());
					} else {
						itemValueEdit.setText("");
					}
					itemValueEdit.setHint(R.string.notice_pls_choose);
					itemValueEdit.setSingleLine(true);
					itemValueEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					break;
				case R.string.disease_history:
					// These text fields are passed to setText directly, with no null check here.
					itemValueEdit.setText(helpCard.getDiseaseHistory());
					itemValueEdit.setHint(R.string.notice_pls_input);	
					itemValueEdit.setSingleLine(true);
					itemValueEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					break;
				case R.string.drug_allergy:
					itemValueEdit.setText(helpCard.getDrugAllergy());
					itemValueEdit.setHint(R.string.notice_pls_input);
					itemValueEdit.setSingleLine(true);
					itemValueEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					break;
				case R.string.first_aid_kit:
					itemValueEdit.setText(helpCard.getFirstAidKit());
					itemValueEdit.setHint(R.string.notice_pls_input);
					itemValueEdit.setSingleLine(true);
					itemValueEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					break;
				case R.string.first_aid_method:
					itemValueEdit.setText(helpCard.getFirstAidMethod());
					itemValueEdit.setHint(R.string.notice_pls_input);
					// Only the first aid method is multi-line, with a fixed height of three lines.
					itemValueEdit.setSingleLine(false);
					itemValueEdit.setLines(3);
					itemValueEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					break;
				}
				itemsContainerLayout.addView(row);
			}
			// Contacts are refreshed whenever the card rows are rebuilt.
			displayFriends();
		}
	}
	
	/**
	 * 显示紧急联系人
	 */
	private void displayFriends() {
		if(null == adapter) {
			adapter = new FriendAdapter(this);
			friendsList.setAdapter(adapter);
		}
		// Each friend is wrapped with actionCreate set to false, so every row takes the contact
		// branch in getView. A null friend list gives an empty list.
		List<FriendWrapper> wrappers = new ArrayList<FriendWrapper>();
		List<Friend> friends = helpCard.getFriends();
		if(null != friends) {
			for(Friend friend: friends) {
				FriendWrapper wrapper = new FriendWrapper();
				wrapper.setActionCreate(false);
				wrapper.setFriend(friend);
				wrappers.add(wrapper);
			}
		}
		// setFriends replaces the adapter's copy of the list, and the notify call makes the
		// ListView redraw it.
		adapter.setFriends(wrappers);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 打电话
	 * @param mobile 手机号
	 */
	private void callMobile(String mobile) {
		// ACTION_CALL places the call directly with the mobile number, rather than opening the
		// dialer first.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
		startActivity(intent);
	}
	
	/**
	 * 显示更多操作界面
	 */
	private void displayMoreOperations() {
		// A dialog that is still showing is dismissed before a new one replaces it in the field.
		if((null != operationsDialog) && operationsDialog.isShowing()) {
			operationsDialog.dismiss();
		}
		// The window sits at the bottom of the screen. Its width is applied after show() so that
		// it spans the full display width.
		operationsDialog = new AlertDialog.Builder(this).create();
		Window window = operationsDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		operationsDialog.show();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = toolbox.getDisplayWidth(this);
		window.setAttributes(lp);
		
		// The dialog's content view comes from toolbox and supplies the four buttons below.
		View view = toolbox.buildAlertDialog(this, operationsDialog, R.layout.dialog_help_card_operations, null);
		ImageButton editBtn = (ImageButton) view.findViewById(R.id.btn_action_edit);
		ImageButton saveAsImageBtn = (ImageButton) view.findViewById(R.id.btn_action_save_as_image);
		ImageButton setAsWallpaperBtn = (ImageButton) view.findViewById(R.id.btn_action_set_as_wallpaper);
		ImageButton cancelBtn = (ImageButton) view.findViewById(R.id.btn_action_cancel);
		
		final HelpCardActivity activity = this;
		// Edit mode sends the current card as JSON and expects a result under
		// ACTION_EDIT_HELP_CARD, which can trigger a reload.
		editBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(null != helpCard) {
					Bundle bundle = new Bundle();
					bundle.putString("mode", Mode.Edit.toString());
					bundle.putString("helpCard", helpCard.toJSONObject().toString());
					toolbox.startActivityForResult(activity, HelpCardEditorActivity.class, ACTION_EDIT_HELP_CARD, bundle);
				} else {
					displayToast("救助卡数据为空", Toast.LENGTH_SHORT);
				}
				// Nulling the field makes the next press of the more button build a fresh dialog.
				operationsDialog.dismiss();
				operationsDialog = null;
			}
		});
		// The preview screen is started without a result in Capture mode, so returning from it
		// triggers no reload.
		saveAsImageBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(null != helpCard) {
					Bundle bundle = new Bundle();
					bundle.putString("action", Action.Capture.toString());
					bundle.putString("helpCard", helpCard.toJSONObject().toString());
					toolbox.startActivity(activity, HelpCardPreviewActivity.class, bundle);
				} else {
					displayToast("救助卡数据为空", Toast.LENGTH_SHORT);
				}
				operationsDialog.dismiss();
				operationsDialog = null;
			}
		});
		// Same as the image action, but asks the preview screen for SetWallpaper.
		setAsWallpaperBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(null != helpCard) {
					Bundle bundle = new Bundle();
					bundle.putString("action", Action.SetWallpaper.toString());
					bundle.putString("helpCard", helpCard.toJSONObject().toString());
					toolbox.startActivity(activity, HelpCardPreviewActivity.class, bundle);
				} else {
					displayToast("救助卡数据为空", Toast.LENGTH_SHORT);
				}
				operationsDialog.dismiss();
				operationsDialog = null;
			}
		});
		// Cancel only closes the dialog and clears the field.
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				operationsDialog.dismiss();
				operationsDialog = null;
			}
		});
	}
	
	/**
	 * 获取ImageLoader的显示参数
	 */
	private DisplayImageOptions getDisplayImageOptions() {
		// Placeholders are shown while loading and on failure. Images are cached on disk but not
		// in memory. RGB_565 stores 2 bytes per pixel, where ARGB_8888 uses 4.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageOnLoading(R.drawable.ic_local_image_loading);
		builder.showImageOnFail(R.drawable.ic_local_image_load_failed);
		builder.resetViewBeforeLoading(true)
			.cacheOnDisk(true)
			.considerExifParams(true);
		builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
		builder.cacheInMemory(false);
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		return builder.build();
	}
	
	/**
	 * 获取图片加载器的配置
	 */
	private ImageLoaderConfiguration getImageLoaderConfiguration() {
		// A new configuration is built on every call and passed with the options to displayImage.
		// It runs three loader threads at priority NORM_PRIORITY minus 2, which is 3. Memory
		// caching is capped at 2 * 1024 * 1024 = 2,097,152 bytes. LIFO order loads the newest
		// request first. Downloads use a 5 s connect timeout and a 30 s read timeout.
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);
		builder.memoryCacheExtraOptions(340, 320);
		builder.threadPoolSize(3);
		builder.threadPriority(Thread.NORM_PRIORITY - 2);
		builder.denyCacheImageMultipleSizesInMemory()
			.memoryCache(new UsingFreqLimitedMemoryCache(4))
			.memoryCacheSize(2 * 1024 * 1024)
			.tasksProcessingOrder(QueueProcessingType.LIFO)
			.imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000));
		return builder.build();
	}
	
	/**
	 * 打包紧急联系人
	 */
	private class FriendWrapper {
		private boolean actionCreate;
		private HelpCard.Friend friend;
		
		public FriendWrapper() {
			actionCreate = false;
		}
		
		public boolean isActionCreate() {
			return actionCreate;
		}

		public void setActionCreate(boolean actionCreate) {
			this.actionCreate = actionCreate;
		}



		public HelpCard.Friend getFriend() {
			return friend;
		}


		public void setFriend(HelpCard.Friend friend) {
			this.friend = friend;
		}


	}

	/**
	 * Feeds the wrapped contacts to the friends ListView. Each row is bound through a ViewHolder,
	 * and the call icon is the only part that reacts to touch.
	 */
	private class FriendAdapter extends BaseAdapter {
		
		private int layoutId;
		private List<FriendWrapper> friendWrappers;
		private LayoutInflater inflater;
		
		public FriendAdapter(Context context) {
			layoutId = R.layout.row_help_card_friend;
			friendWrappers = new ArrayList<FriendWrapper>();
			inflater = LayoutInflater.from(context);
		}
		
		/**
		 * Copies the given entries into the adapter's own list. Passing null leaves the adapter
		 * empty.
		 */
		public void setFriends(List<FriendWrapper> friendWrappers) {
			this.friendWrappers.clear();
			if(null != friendWrappers) {
				this.friendWrappers.addAll(friendWrappers);
			}
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		/**
		 * Every row is disabled, so list selection and clicks never fire. Calls start from the
		 * icon's touch listener instead.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public int getCount() {
			return friendWrappers.size();
		}

		@Override
		public Object getItem(int position) {
			return friendWrappers.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so they carry no identity across refreshes.
			return (long) position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FriendWrapper friendWrapper = friendWrappers.get(position);
			final Friend friend = friendWrapper.getFriend();
			ViewHolder viewHolder = null;
			// New rows are inflated and their children are cached in a tagged ViewHolder. Recycled
			// rows reuse that holder instead of looking the children up again.
			if(null == convertView) {
				convertView = inflater.inflate(layoutId, null);
				viewHolder = new ViewHolder();
				viewHolder.actionImage = (ImageView) convertView.findViewById(R.id.image_action);
				viewHolder.callImage = (ImageView) convertView.findViewById(R.id.image_call);
				viewHolder.relationshipEdit = (EditText) convertView.findViewById(R.id.edit_relationship);
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.text_name);
				viewHolder.mobileText = (TextView) convertView.findViewById(R.id.text_mobile);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// The action icon is hidden for every row. Its image is still chosen by the flag.
			viewHolder.actionImage.setVisibility(View.GONE);
			if(friendWrapper.isActionCreate()) {
				viewHolder.actionImage.setImageResource(R.drawable.ic_item_add_large);
				
			} else {
				viewHolder.actionImage.setImageResource(R.drawable.ic_item_remove_large);
			}
			
			viewHolder.nameText.setVisibility(View.VISIBLE);
			// Contact rows show the relationship in a disabled field together with the name.
			// Add-style rows leave both untouched.
			if(!friendWrapper.isActionCreate()) {
				viewHolder.relationshipEdit.setText(friend.getRelationship());
				viewHolder.relationshipEdit.setVisibility(View.VISIBLE);
				viewHolder.relationshipEdit.setEnabled(false);
				viewHolder.nameText.setText(friend.getName());
				viewHolder.nameText.setTextColor(getResources().getColor(R.color.common_font_color));
			}
			
			// The mobile number is never displayed. It is used only by the call icon.
			viewHolder.mobileText.setVisibility(View.GONE);
			
			if(!friendWrapper.isActionCreate()) {
				viewHolder.callImage.setVisibility(View.VISIBLE);
				final ImageView targetCallImage = viewHolder.callImage;
				// The listener is set again on every bind, so a recycled row always dials the
				// contact it currently shows.
				targetCallImage.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean result = true;
						switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Pressing dims the icon. Release restores it and calls, while
							// ACTION_CANCEL restores it without calling.
							targetCallImage.setAlpha(0.8f);
							break;
						case MotionEvent.ACTION_UP:
							targetCallImage.setAlpha(1.0f);
							callMobile(friend.getMobile());
							break;
						case MotionEvent.ACTION_CANCEL:
							targetCallImage.setAlpha(1.0f);
							break;
						default:
							result = false;
							break;
						}
						return result;
					}
				});
			}
			
			return convertView;
		}
		
		/**
		 * Holds a row's child views so that rebinding skips findViewById.
		 */
		private class ViewHolder {
			private ImageView actionImage;
			private ImageView callImage;
			private EditText relationshipEdit;
			private TextView nameText;
			private TextView mobileText;
		}
	}
}
