/*
 * Renders a help card passed as JSON in the intent, captures the rendered window as a bitmap, and
 * then either saves it as a JPEG in the gallery or sets it as the wallpaper. It reports the
 * outcome in a toast and finishes. onCreate parses the "helpCard" and "action" extras. init fills
 * the header image, the name, six property rows and the first emergency contact, then
 * executeAction schedules ActionTask once on a single-thread pool. ActionTask takes the snapshot
 * on the UI thread, does the file or wallpaper work on the pool thread, and posts a result Bundle
 * through actionHandler, which closes the dialog and the activity.
 */
package com.talrerio.health.patient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.obj.HelpCard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

public class HelpCardPreviewActivity extends LocalBaseActivity {
	/**
	 * Shared by all instances, but it is only used in displayHelpCard, which runs on the main
	 * thread from init.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Sets the row order of the preview. Each id is both the label shown and the switch key in
	 * displayHelpCard, so an id added here without a matching case gets a label beside an empty
	 * disabled field.
	 */
	private static final int[] MAIN_PROPERTIES = {R.string.birthday, R.string.blood_type, R.string.disease_history, 
		R.string.drug_allergy, R.string.first_aid_kit, R.string.first_aid_method};
	/**
	 * Tag passed to volleyTool.cancelAll in onDestroy to drop pending requests of this screen.
	 */
	private static final String REQUEST_TAG = HelpCardPreviewActivity.class.getName();
	/**
	 * Key under which executeAction creates the one-thread pool and later finds it again.
	 */
	private static final String LOCAL_THREAD_POOL_ID = HelpCardPreviewActivity.class.getName() + ".localThreadPool";
	
	private ListView friendsList;
	private TextView nameText;
	private TextView nameValueText;
	private LinearLayout itemsContainerLayout;
	private ImageView pictureImage;
	
	private Action action;
	private HelpCard helpCard;	
	private FriendAdapter adapter;
	private VolleyTool volleyTool = null;
	
	/**
	 * Built during construction on the main thread, so handleMessage runs there and may touch
	 * views, while ActionTask sends to it from the pool thread.
	 */
	private Handler actionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			handleExecuteActionDone(msg.getData());
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_card_preview);	
		
		// Any parse failure is swallowed and leaves helpCard null. displayHelpCard then draws
		// nothing, but executeAction still runs.
		String helpCardString = getIntent().getStringExtra("helpCard");
		if (!toolbox.isEmptyString(helpCardString)) {
			try {
				JSONObject json = toolbox.buildJSONObject(helpCardString);
				helpCard = HelpCard.fromJSONObject(json);				
			} catch (Exception e) {
			}
		}
		
		// valueOf needs the exact constant name, "Capture" or "SetWallpaper". Any other text
		// leaves action null, so no progress dialog appears, the task's message carries no data,
		// and the handler skips both branches and only finishes.
		String actionString = getIntent().getStringExtra("action");
		if (!toolbox.isEmptyString(actionString)) {
			try {
				action = Action.valueOf(actionString);
			} catch (Exception e) {
			}
		}
		
		volleyTool = new VolleyTool(this);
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

	private void init() {
		pictureImage = (ImageView)findViewById(R.id.image_picture);		
		nameText = (TextView)findViewById(R.id.text_name);
		itemsContainerLayout = (LinearLayout)findViewById(R.id.layout_items_container);
		friendsList = (ListView)findViewById(R.id.list_friends);
		
		// The order matters because displayHelpCard fills the views that the delayed ActionTask
		// later copies from the window.
		displayHelpCard();						
		executeAction();
	}
	
	private void displayHelpCard() {
		if (helpCard != null && action != null) {
			// When the card has no header image, the current user's profile head image is used
			// instead. An empty "userId" preference falls back to id 0.
			if (toolbox.isEmptyString(helpCard.getHeaderImageUrl())) {
				String userIdString = toolbox.getSharedPreference(this, "userId");
				int userId = 0;
				if (!toolbox.isEmptyString(userIdString)) {
					userId = Integer.parseInt(userIdString);
				}
				
				JSONObject profile = UserSpec.getUserProfile(this, userId);
				// A missing profile or "headImg" key leaves the URL empty, which selects the
				// default drawable below.
				String headImageUrl = (profile != null) ? profile.optString("headImg", "") : "";
				helpCard.setHeaderImageUrl(headImageUrl);
			}
						
			if (!toolbox.isEmptyString(helpCard.getHeaderImageUrl())) {							
				displayImage(helpCard.getHeaderImageUrl(), pictureImage, 
						getImageLoaderConfiguration(), getDisplayImageOptions(), null, null);							
			} else {
				pictureImage.setImageResource(R.drawable.ic_header_default);
			}
			nameText.setText(helpCard.getName());
			
			// Clears earlier rows so a repeated call does not add the six rows twice.
			itemsContainerLayout.removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(this);
			for (int i = 0, length = MAIN_PROPERTIES.length; i < length; i++) {
				int propertyId = MAIN_PROPERTIES[i];
				
				View row = inflater.inflate(R.layout.inflate_help_card_preview_item, null);
				TextView itemNameText = (TextView)row.findViewById(R.id.text_item_name);
				EditText itemValueEdit = (EditText)row.findViewById(R.id.edit_item_value);
				// Every value field is disabled, so the preview is read-only even though the rows
				// hold EditTexts.
				itemValueEdit.setEnabled(false);
				
				itemNameText.setText(MAIN_PROPERTIES[i]);
				switch (propertyId) {
				case R.string.birthday:
					// The birthday is stored as epoch milliseconds (negative before 1970), and 0 or
					// Long.MIN_VALUE shows as empty.
					// For example, 86400000 formats as 1970-01-02 in UTC, but the shared
					// dateFormat uses the default time zone.
					if (helpCard.getBirthday() != 0 && helpCard.getBirthday() != Long.MIN_VALUE) {
						Calendar calendar = Calendar.getInstance(Locale.getDefault());
						calendar.setTimeInMillis(helpCard.getBirthday());
						itemValueEdit.setText(dateFormat.format(calendar.getTime()));
					} else {
						itemValueEdit.setText("");
					}
					itemValueEdit.setHint(R.string.notice_pls_choose);
					itemValueEdit.setSingleLine(true);
					itemValueEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					break;
				case R.string.blood_type:
					// A null blood type shows empty text with the "please choose" hint.
					if (helpCard.getBloodType() != null) {
						itemValueEdit.setText(helpCard.getBloodType().toString());
					} else {
						itemValueEdit.setText("");
					}
					itemValueEdit.setHint(R.string.notice_pls_choose);
					itemValueEdit.setSingleLine(true);
					itemValueEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					break;
				case R.string.disease_history:
					itemValueEdit.setText(helpCard.getDiseaseHistory());
					itemValueEdit.setHint(R.string.notice_pls_input);
					itemValueEdit.setSingleLine(true);
					itemValueEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					break;
				case R.string.drug_allergy:
					itemValueEdit.setText(helpCard.getDrugAllergy());
					itemValueEdit.setHint(R.string.notice_pls_input);
					itemValueEdit.setSingleLine(true);
					itemValueEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					break;
				case R.string.first_aid_kit:
					itemValueEdit.setText(helpCard.getFirstAidKit());
					itemValueEdit.setHint(R.string.notice_pls_input);
					itemValueEdit.setSingleLine(true);
					itemValueEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					break;
				case R.string.first_aid_method:
					itemValueEdit.setText(helpCard.getFirstAidMethod());
					itemValueEdit.setHint(R.string.notice_pls_input);
					// Only the first-aid method may wrap, and it shows a fixed three lines.
					itemValueEdit.setSingleLine(false);
					itemValueEdit.setLines(3);
					itemValueEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					break;
				default:
					break;
				}
				
				itemsContainerLayout.addView(row);
			}
			
			// Reached only inside the helpCard != null check, which displayFriends relies on
			// because it reads helpCard directly.
			displayFriends();
		}		
	}
	
	private void executeAction() {
		// With a null action no dialog is shown, yet dismissMessageDialog is still called when the
		// result arrives.
		if (action == Action.Capture) {
			displayMessageDialog("正在保存图片");
		} else if (action == Action.SetWallpaper) {
			displayMessageDialog("正在设置壁纸");
		}
		
		ActionTask task = new ActionTask();
		// The existence check creates the pool once, with one thread, and lets later instances of
		// this screen reuse it under the same fixed id.
		if (!toolbox.isLocalScheduledThreadPoolExist(LOCAL_THREAD_POOL_ID)) {
			toolbox.initialLocalScheduledThreadPool(LOCAL_THREAD_POOL_ID, 1);
		}
		
		// Runs the task a single time after a delay of 1000 and off the main thread. By then init
		// has already filled the views.
		toolbox.executeOneTimeInThreadPool(LOCAL_THREAD_POOL_ID, task, 1000);
	}
	
	private void displayFriends() {
		// The adapter is created and attached once; later calls only replace its data.
		if (adapter == null) {
			adapter = new FriendAdapter(this);
			friendsList.setAdapter(adapter);
		}
		
		List<FriendWrapper> friendWrappers = new ArrayList<FriendWrapper>();
		List<HelpCard.Friend> friends = helpCard.getFriends();
		if (friends != null) {
			for (HelpCard.Friend friend : friends) {
				FriendWrapper friendWrapper = new FriendWrapper();
				// Preview rows are always in the non-create mode, so getView fills in relationship
				// and name.
				friendWrapper.setActionCreate(false);
				friendWrapper.setFriend(friend);
				
				friendWrappers.add(friendWrapper);
				
				// only the first friend is shown
				if (!friendWrappers.isEmpty()) {
					break;
				}
			}
		}				
					
		adapter.setFriends(friendWrappers);
		adapter.notifyDataSetChanged();
		friendsList.requestFocus();
	}
	
	/**
	 * Images are decoded into a stretched RGB_565 bitmap, which uses 2 bytes per pixel instead of
	 * 4 for ARGB_8888. They are cached on disk but not in memory, with loading and failure
	 * placeholders.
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
	    
	    // Bitmaps decoded for the memory cache are capped at 340 by 320 pixels. Three loader
	    // threads run at priority NORM_PRIORITY - 2 = 3.
	    builder.memoryCacheExtraOptions(340, 320);
	    builder.threadPoolSize(3);
	    builder.threadPriority(Thread.NORM_PRIORITY - 2);
        builder.denyCacheImageMultipleSizesInMemory()
               .memoryCache(new UsingFreqLimitedMemoryCache(4))
               .memoryCacheSize(2 * 1024 * 1024)
               .tasksProcessingOrder(QueueProcessingType.LIFO)
               .imageDownloader(new BaseImageDownloader(this, 5000, 30000));
        
        return builder.build();
	}
	
	/**
	 * A message without data yields status false and an empty "message", so the default failure
	 * text is shown. For example, a failed snapshot under Capture toasts the capture-failed text.
	 */
	private void handleExecuteActionDone(Bundle data) {
		boolean status = data.getBoolean("status", false);
		if (action == Action.Capture) {
			if (status) {
				String filePath = data.getString("filePath", "");
				displayToast("截图保存到 " + filePath, Toast.LENGTH_LONG);
			} else {
				String message = data.getString("message", "");
				if (toolbox.isEmptyString(message)) {
					message = "截图保存失败";
				}
				displayToast(message, Toast.LENGTH_SHORT);
			}
		} else if (action == Action.SetWallpaper) {
			if (status) {
				displayToast("壁纸设置成功", Toast.LENGTH_SHORT);
			} else {
				String message = data.getString("message", "");
				if (toolbox.isEmptyString(message)) {
					message = "壁纸设置失败";
				}				
				displayToast(message, Toast.LENGTH_SHORT);
			}
		}
		
		// Both branches and a null action all end here, so the screen lives for exactly one
		// action.
		dismissMessageDialog();		
		finish();
	}

	/**
	 * The "action" extra must spell one of these names exactly for valueOf in onCreate.
	 */
	public static enum Action {
		Capture,
		SetWallpaper
	}
	
	/**
	 * Every row reports itself as disabled, so rows cannot be clicked or selected.
	 */
	private class FriendAdapter extends BaseAdapter {
		private int layoutId = R.layout.row_help_card_friend_preview;
		private List<FriendWrapper> friendWrappers = new ArrayList<FriendWrapper>();
		private LayoutInflater inflater;
		
		public FriendAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		public void setFriends(List<FriendWrapper> friendWrappers) {
			// Copies into the adapter's own list, so later changes to the caller's list are not
			// seen. Passing null clears the rows, and the caller must then call
			// notifyDataSetChanged, as displayFriends does.
			this.friendWrappers.clear();
			if (friendWrappers != null) {
				this.friendWrappers.addAll(friendWrappers);
			}
		}
		
		@Override
		public boolean areAllItemsEnabled () {
			return false;
		}
		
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final FriendWrapper friendWrapper = friendWrappers.get(position);
			HelpCard.Friend friend = friendWrapper.getFriend();
			final ViewHolder viewHolder;
			// A view is inflated only when no recycled one is offered, and its child views are
			// cached in a ViewHolder stored as the tag.
			if (convertView == null) {
				convertView = inflater.inflate(layoutId, null);
				
				viewHolder = new ViewHolder();
				viewHolder.mainLayout = (LinearLayout)convertView.findViewById(R.id.layout_main);
				viewHolder.actionImage = (ImageView)convertView.findViewById(R.id.image_action);
				viewHolder.callImage = (ImageView)convertView.findViewById(R.id.image_call);
				viewHolder.relationshipEdit = (EditText)convertView.findViewById(R.id.edit_relationship);
				viewHolder.nameText = (TextView)convertView.findViewById(R.id.text_name);
				viewHolder.mobileText = (TextView)convertView.findViewById(R.id.text_mobile);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			// background
			viewHolder.mainLayout.setBackgroundColor(getResources().getColor(R.color.light_red));
			
			// action image
			viewHolder.actionImage.setVisibility(View.GONE);
			// The icon is chosen by mode even though the action image stays hidden in this
			// preview.
			if (friendWrapper.isActionCreate()) {
				viewHolder.actionImage.setImageResource(R.drawable.ic_item_add_large);
			} else {
				viewHolder.actionImage.setImageResource(R.drawable.ic_item_remove_large);
			}			
			
			// relationship or name			
			viewHolder.nameText.setVisibility(View.VISIBLE);
			// Relationship and name are filled only for existing friends, which is the only mode
			// displayFriends creates.
			if (!friendWrapper.isActionCreate()) {
				viewHolder.relationshipEdit.setText(friend.getRelationship());
				viewHolder.relationshipEdit.setVisibility(View.VISIBLE);
				viewHolder.nameText.setText(friend.getName());
			}
						
			viewHolder.mobileText.setVisibility(View.VISIBLE);
			viewHolder.mobileText.setText(friend.getMobile());			
			
			return convertView;
		}
		
		private class ViewHolder {
			private LinearLayout mainLayout;
			private ImageView actionImage;
			private ImageView callImage;
			private EditText relationshipEdit;
			private TextView nameText;
			private TextView mobileText;
		}
	}
	
	/**
	 * Pairs a friend with the create flag that the adapter uses to choose the icon and the fields.
	 */
	private class FriendWrapper {
		private boolean actionCreate = false;
		private HelpCard.Friend friend;
		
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
	 * Job run on the pool thread that builds the result Message. Both the snapshot-failure path
	 * and the normal path end by sending it to actionHandler.
	 */
	private class ActionTask implements Runnable {
		/**
		 * Subdirectory name used both for the path lookup and for the write, so the path returned
		 * matches the written file.
		 */
		private static final String DEFAULT_DIR_NAME = "Capture";
		
		@Override
		public void run() {	
			Activity context = HelpCardPreviewActivity.this;
			Message message = new Message();
			// The window is drawn on the main thread alone, so the snapshot is taken there.
			FutureTask<Bitmap> capture = new FutureTask<Bitmap>(new Callable<Bitmap>() {
				@Override
				public Bitmap call() {
					return captureScreenShot();
				}
			});
			// Posting the FutureTask to the UI thread and blocking on get() holds the pool thread
			// until the snapshot exists. get() rethrows any failure inside captureScreenShot.
			runOnUiThread(capture);
			Bitmap snapshot;
			try {
				snapshot = capture.get();
			} catch (Exception e) {
				// A failed snapshot still sends the message, which reports the failure.
				actionHandler.sendMessage(message);
				return;
			}
			
			if (action == Action.Capture) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();						
				
				// Compresses to JPEG at quality 80 in memory, then writes the file as one byte
				// array.
				snapshot.compress(Bitmap.CompressFormat.JPEG, 80, baos);

				try {
					// A random UUID name gives each capture its own file, so earlier captures are
					// not overwritten.
					String fileName = UUID.randomUUID().toString() + ".jpg";
					String filePath = toolbox.getFilePathOnSdCard(context, DEFAULT_DIR_NAME, fileName);
					toolbox.writeFile2ExternalStorage(HelpCardPreviewActivity.this, DEFAULT_DIR_NAME, fileName, baos.toByteArray(), false);
					
					// insertImage adds a gallery entry for the file. The scanner broadcast asks
					// the media scanner to index the written path as well.
					MediaStore.Images.Media.insertImage(context.getContentResolver(), filePath, fileName, null);	
                    Uri uri = Uri.EMPTY;  
                    Uri fileUri = Uri.parse("file://" + filePath);    
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
					
					Bundle bundle = new Bundle();
					bundle.putString("filePath", filePath);
					bundle.putBoolean("status", true);
					
					message.setData(bundle);			
				} catch (IOException e) {
					Bundle bundle = new Bundle();
					bundle.putString("message", "保存图片出错");
					bundle.putBoolean("status", false);
					
					message.setData(bundle);
				} finally {
					snapshot.recycle();
				}
			} else if (action == Action.SetWallpaper) {
				try {
					// Context.setWallpaper replaces the home wallpaper with the snapshot and may
					// throw IOException.
					setWallpaper(snapshot);
					snapshot.recycle();
					
					Bundle bundle = new Bundle();
					bundle.putBoolean("status", true);
					
					message.setData(bundle);					
				} catch (IOException e) {
					Bundle bundle = new Bundle();
					bundle.putString("message", "设置壁纸出错");
					bundle.putBoolean("status", false);
					
					message.setData(bundle);
				} finally {
					snapshot.recycle();
				}
			}
			
			actionHandler.sendMessage(message);	
		}
			
		/**
		 * Copies the decor view's drawing cache and crops off the status bar. On a 1080 x 1920
		 * screen with frame.top = 63, the result is 1080 x 1857 starting at y = 63.
		 */
		private Bitmap captureScreenShot() {
			// 获取当前activity的视图
		    View view = getWindow().getDecorView();
		    
		    view.setDrawingCacheEnabled(true);
		    view.buildDrawingCache();		    
		    Bitmap drawingCache = view.getDrawingCache();
		    
		    // 获取状态栏高度
		    Rect frame = new Rect();
		    view.getWindowVisibleDisplayFrame(frame);
		    // The top of the visible frame is taken as the status bar height.
		    int statusBarHeight = frame.top;		    
		    
		    // 获取屏幕长和高
		    Display display = getWindowManager().getDefaultDisplay(); 
		    DisplayMetrics metrics = new DisplayMetrics();
		    display.getMetrics(metrics);
		    int screenWidth = metrics.widthPixels;
		    int screenHeight = metrics.heightPixels;
		    
		    // 根据坐标点和坐标的长宽获取需要的Bitmap
		    Bitmap bitmap = Bitmap.createBitmap(drawingCache, 0, statusBarHeight, 
		    	screenWidth, screenHeight - statusBarHeight);
		    
		    // The cropped bitmap has already been made, so releasing the cache here leaves the
		    // returned result intact.
		    view.destroyDrawingCache();
		    
		    return bitmap;
		}
	}
	
}
