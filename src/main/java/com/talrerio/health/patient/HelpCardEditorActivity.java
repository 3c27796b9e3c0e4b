/*
 * Edits a help card held in helpCard, either creating a new one or changing an existing one as the
 * mode extra chooses. onCreate reads the card from the intent, and displayHelpCard redraws the
 * header picture, name, six property rows and emergency-contact list from it, while text watchers
 * and choosers write each change straight back into that same object. The header picture and
 * contact details come back from other activities through onActivityResult, and a picked picture
 * is uploaded at once. Saving sends the whole card to the server, and every exit ends in
 * handleEditDone, which returns RESULT_OK with an updated flag.
 */
package com.talrerio.health.patient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.talrerio.health.patient.adapter.SimpleTextAdapter;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.obj.HelpCard;
import com.talrerio.health.patient.obj.HelpCard.BloodType;
import com.talrerio.health.patient.obj.HelpCard.Friend;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpCardEditorActivity extends LocalTopBarActivity
{
	/**
	 * Request codes that onActivityResult uses to tell a returning contact pick from a returning
	 * header-image pick.
	 */
	private final static int REQUEST_ADD_FRIEND = 0x00000001;
	private final static int REQUEST_CODE_CHANGE_HEADER_IMAGE = 0x00000000;
	/**
	 * Shared formatter for the birthday row; a birthday on 7 March 1985 is shown as "1985-03-07".
	 */
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * String resource ids that serve three roles: the label of each property row, the switch key
	 * in displayHelpCard, and the key in itemEdits. Rows appear in this order.
	 */
	private final static int[] MAIN_PROPERTIES = new int[]
	{
		R.string.birthday,
		R.string.blood_type,
		R.string.disease_history,
		R.string.drug_allergy,
		R.string.first_aid_kit,
		R.string.first_aid_method
	};
	/**
	 * Relationship labels offered by selectRelationship; the tapped list position indexes straight
	 * into this array, so list and array must keep the same order.
	 */
	private final static String[] RELATIONSHIPS = new String[]
	{
		"父亲",
		"母亲",
		"子女",
		"配偶",
		"兄弟姐妹",
		"私人医生",
		"其他"
	};
	/**
	 * Blood types in the order the chooser lists them; selectBloodType maps the tapped position
	 * back through this array.
	 */
	private final static BloodType[] BLOOD_TYPES = new BloodType[]
	{
		BloodType.A,
		BloodType.B,
		BloodType.AB,
		BloodType.O
	};
	/**
	 * Tag given to every request sent from here, so onDestroy can cancel all of them together.
	 */
	private final static String REQUEST_TAG = HelpCardEditorActivity.class.getName();
	
	private VolleyTool volleyTool = null;
	
	/**
	 * Set from the intent in onCreate; picks the title and which server call a save makes.
	 */
	private Mode mode = Mode.Create;
	
	private ImageView pictureImage;
	private ImageView pictureMaskImage;
	private TextView pictureText;
	private EditText nameEdit;
	private LinearLayout itemsContainerLayout;
	private ListView friendsList;
	
	/**
	 * Value field of each property row, keyed by the row's string id; each redraw overwrites the
	 * same six keys.
	 */
	private Map<Integer, EditText> itemEdits = new HashMap<Integer, EditText>();
	
	private FriendAdapter adapter;
	
	/**
	 * Each chooser dialog is kept in a field so a second tap can dismiss the one already showing
	 * before a new one is built.
	 */
	private AlertDialog exitConfirmDialog = null;
	private AlertDialog dateDialog;
	private AlertDialog bloodTypeDialog;
	private AlertDialog relationshipDialog;
	
	private boolean exitConfirmRequired = true;
	/**
	 * The single card object that all rows, watchers and choosers read and write; it is sent to
	 * the server as it stands.
	 */
	private HelpCard helpCard;
	
	/**
	 * Set once the server has accepted an upload or a save, and returned to the caller in the
	 * "updated" extra.
	 */
	private boolean updated = false;
	/**
	 * Set only when an image or contact result comes back with RESULT_OK; text edits do not set
	 * it. It decides whether leaving asks for confirmation.
	 */
	private boolean edited = false;
	/**
	 * Blocks a second save while one request is in flight; both response listeners clear it.
	 */
	private boolean networking = false;
	/**
	 * Blocks a second header upload while one is in flight.
	 */
	private boolean uploading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_card_editor);
		
		volleyTool = new VolleyTool(this);
		
		// The caller must pass a "mode" extra naming Create or Edit; Enum.valueOf throws on a null
		// or unknown name.
		mode = Mode.valueOf(getIntent().getStringExtra("mode"));
		String helpCardString = getIntent().getStringExtra("helpCard");
		
		// With no card in the intent, editing starts from an empty HelpCard.
		if(!toolbox.isEmptyString(helpCardString))
		{
			try
			{
				JSONObject json = toolbox.buildJSONObject(helpCardString);
				helpCard = HelpCard.fromJSONObject(json);
			} catch(JSONException e)
			{
				//do nothing
			}
		} else
		{
			helpCard = new HelpCard();
		}
		
		// Both the title and the rows depend on mode and helpCard, so they are set up only after
		// both are read.
		initTopBar();
		init();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		volleyTool.stop();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		volleyTool.start();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Cancels outstanding requests by tag so their listeners do not touch this finished
		// activity's views.
		volleyTool.cancelAll(REQUEST_TAG);
		volleyTool.stop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The default branch returns, so the shared contact block below runs only for the two
		// known request codes.
		switch(requestCode)
		{
		case REQUEST_CODE_CHANGE_HEADER_IMAGE:
		{
			if(resultCode == RESULT_OK)
			{
				edited = true;
				
				// The chooser returns the cropped file's path, which is decoded and uploaded right
				// away.
				String filePath = data.getStringExtra("filePath");
				
				try
				{
					// If the file cannot be decoded, decodeFile returns null and compress throws,
					// which lands in the catch below and shows the upload-failed toast.
					updateHeaderImageNow(filePath);
				} catch(Exception e)
				{
					displayToast("上传失败", Toast.LENGTH_SHORT);
				}
			}
		} break;
		// No work here; the contact result is handled by the shared block after the switch.
		case REQUEST_ADD_FRIEND:
		{
		} break;
		default:
			return;
		}
		
		// Runs for both request codes. An image result carries no "position" extra, so position
		// defaults to -1 and the bounds check leaves the friends untouched.
		if(resultCode == RESULT_OK)
		{
			edited = true;
			
			String contactString = data.getStringExtra("contact");
			// Position is the friends index sent out by setFriendName; with three friends and
			// position 2, the last friend gets the picked name and mobile.
			int position = data.getIntExtra("position", -1);
			List<Friend> friends = helpCard.getFriends();
			
			if((friends != null) && (position >= 0) && (position < friends.size()))
			{
				Friend targetFriend = friends.get(position);
				
				try
				{
					JSONObject contact = toolbox.buildJSONObject(contactString);
					String name = contact.optString("name", "");
					String mobile = contact.optString("mobile", "");
					
					targetFriend.setName(name);
					targetFriend.setMobile(mobile);
					
					// Redraws so the friend row shows the new name.
					displayHelpCard();
				} catch(Exception e)
				{
					//do nothing
				}
			}
		}
	}
	
	/**
	 * Routes the system back key through the same confirmation as the top-bar arrow.
	 */
	@Override
	public void onBackPressed()
	{
		closeSelf();
	}

	private void initTopBar()
	{
		if(isTopBarAwared())
		{
			TextView title = getTitleText();
			
			// The title depends on mode: a create title for Create and an edit title for Edit.
			if(Mode.Create == mode)
			{
				title.setText("创建救助卡");
			} else if(Mode.Edit == mode)
			{
				title.setText("编辑救助卡");
			}
			
			title.setVisibility(View.VISIBLE);
			
			ImageButton leftBtn = getLeftBtn();
			leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			leftBtn.setVisibility(View.VISIBLE);
			leftBtn.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						closeSelf();
					}
				}
			);
			
			// The save text is driven by raw touch events: it turns black on press and back to
			// green on release, and only the release saves.
			final TextView rightText = getRightBtnText();
			rightText.setVisibility(View.VISIBLE);
			rightText.setText("保存");
			rightText.setTextColor(getResources().getColor(R.color.light_green));
			rightText.setOnTouchListener(
				new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						boolean consumed = false;
						
						switch(event.getAction())
						{
						case MotionEvent.ACTION_DOWN:
						{
							consumed = true;
							rightText.setTextColor(getResources().getColor(R.color.black));
						} break;
						case MotionEvent.ACTION_UP:
						{
							consumed = true;
							rightText.setTextColor(getResources().getColor(R.color.light_green));
							handleSaveTextClicked();
						} break;
						}
						
						return consumed;
					}
				}
			);
		}
	}
	
	private void init()
	{
		pictureText = (TextView) findViewById(R.id.text_picture);
		pictureImage = (ImageView) findViewById(R.id.image_picture);
		pictureMaskImage = (ImageView) findViewById(R.id.image_picture_mask);
		nameEdit = (EditText) findViewById(R.id.edit_name);
		itemsContainerLayout = (LinearLayout) findViewById(R.id.layout_items_container);
		friendsList = (ListView) findViewById(R.id.list_friends);
		
		// Both the caption and the picture open the image chooser on release; the caption changes
		// colour while it is pressed.
		pictureText.setOnTouchListener(
			new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					boolean consumed = false;
					
					switch(event.getAction())
					{
					case MotionEvent.ACTION_DOWN:
					{
						consumed = true;
						pictureText.setTextColor(getResources().getColor(R.color.light_green));
					} break;
					case MotionEvent.ACTION_UP:
					{
						consumed = true;
						pictureText.setTextColor(getResources().getColor(R.color.light_gray));
						setHeaderImage();
					} break;
					}
					
					return consumed;
				}
			}
		);
		// The picture dims to 0.8 alpha while pressed; a cancelled gesture restores full alpha
		// without opening the chooser.
		pictureImage.setOnTouchListener(
			new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					boolean consumed = false;
					
					switch(event.getAction())
					{
					case MotionEvent.ACTION_DOWN:
					{
						consumed = true;
						pictureImage.setAlpha(0.8f);
					} break;
					case MotionEvent.ACTION_UP:
					{
						consumed = true;
						pictureImage.setAlpha(1.0f);
						setHeaderImage();
					} break;
					case MotionEvent.ACTION_CANCEL:
					{
						pictureImage.setAlpha(1.0f);
					} break;
					}
					
					return consumed;
				}
			}
		);
		
		// Runs only after every view field is bound, because displayHelpCard writes into all of
		// them.
		displayHelpCard();
	}
	
	/**
	 * Rebuilds the whole form from helpCard and is called again after each chooser result, upload
	 * or friend change. It must run after init has bound the views.
	 */
	private void displayHelpCard()
	{
		//if image url is empty, load image url from user profile
		if(toolbox.isEmptyString(helpCard.getHeaderImageUrl()))
		{
			// The user id comes from shared preferences as text; with none stored, 0 is used for
			// the profile lookup.
			String userIdString = toolbox.getSharedPreference(this, "userId");
			int userId = 0;
			
			if(!toolbox.isEmptyString(userIdString))
			{
				userId = Integer.parseInt(userIdString);
			}
			
			JSONObject profile = UserSpec.getUserProfile(this, userId);
			String headImageUrl = (profile != null) ? profile.optString("headImg", "") : "";
			
			// Stores the profile picture URL on the card, so later redraws skip the lookup once it
			// is non-empty; an empty result repeats the lookup on the next redraw.
			helpCard.setHeaderImageUrl(headImageUrl);
		}
		
		if(!toolbox.isEmptyString(helpCard.getHeaderImageUrl()))
		{
			displayImage(helpCard.getHeaderImageUrl(), pictureImage, getImageLoaderConfiguration(), getDisplayImageOptions(), null, null);
		} else
		{
			pictureImage.setImageResource(R.drawable.ic_header_default);
		}
		
		// setText comes before addTextChangedListener, so loading the stored name does not pass
		// through this call's watcher.
		nameEdit.setText(helpCard.getName());
		nameEdit.addTextChangedListener(
			new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// Copies each change into the card at once; nothing is read back from the
					// field at save time.
					helpCard.setName(s.toString());
				}

				@Override
				public void afterTextChanged(Editable s)
				{
				}
			}
		);
		// Clears the old rows first, because each redraw inflates all six again.
		itemsContainerLayout.removeAllViews();
		
		LayoutInflater inflater = LayoutInflater.from(this);
		int length = MAIN_PROPERTIES.length;
		
		for(int i = 0; i < length; i++)
		{
			final int propertyId = MAIN_PROPERTIES[i];
			// Inflated with a null parent and added to the container at the end of each pass.
			View row = inflater.inflate(R.layout.inflate_help_card_editor_item, null);
			TextView itemNameText = (TextView) row.findViewById(R.id.text_item_name);
			final EditText itemValueEdit = (EditText) row.findViewById(R.id.edit_item_value);
			
			// The same resource id is both the label and the switch key below.
			itemNameText.setText(MAIN_PROPERTIES[i]);
			
			switch(propertyId)
			{
			case R.string.disease_history:
			{
				itemValueEdit.setText(helpCard.getDiseaseHistory());
				itemValueEdit.setHint(R.string.notice_pls_input);
				itemValueEdit.setSingleLine(true);
				itemValueEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				// Each plain text row copies every change straight into the matching card field.
				itemValueEdit.addTextChangedListener(
					new TextWatcher()
					{
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after)
						{
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count)
						{
							helpCard.setDiseaseHistory(s.toString());
						}

						@Override
						public void afterTextChanged(Editable s)
						{
						}
					}
				);
			} break;
			case R.string.drug_allergy:
			{
				itemValueEdit.setText(helpCard.getDrugAllergy());
				itemValueEdit.setHint(R.string.notice_pls_input);
				itemValueEdit.setSingleLine(true);
				itemValueEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				itemValueEdit.addTextChangedListener(
					new TextWatcher()
					{
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after)
						{
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count)
						{
							helpCard.setDrugAllergy(s.toString());
						}

						@Override
						public void afterTextChanged(Editable s)
						{
						}
					}
				);
			} break;
			// Blood type is shown through its toString; a null type shows an empty field with the
			// choose hint.
			case R.string.blood_type:
			{
				if(helpCard.getBloodType() != null)
				{
					itemValueEdit.setText(helpCard.getBloodType().toString());
				} else
				{
					itemValueEdit.setText("");
				}
				
				itemValueEdit.setHint(R.string.notice_pls_choose);
				itemValueEdit.setSingleLine(true);
				itemValueEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				// Returning true for press and release keeps the EditText's own touch handling
				// from running, so a tap opens the chooser instead of placing a cursor.
				itemValueEdit.setOnTouchListener(
					new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							boolean consumed = false;
							
							switch(event.getAction())
							{
							case MotionEvent.ACTION_DOWN:
							{
								consumed = true;
							} break;
							case MotionEvent.ACTION_UP:
							{
								consumed = true;
								selectBloodType();
							} break;
							}
							
							return consumed;
						}
					}
				);
			} break;
			case R.string.first_aid_kit:
			{
				itemValueEdit.setText(helpCard.getFirstAidKit());
				itemValueEdit.setHint(R.string.notice_pls_input);
				itemValueEdit.setSingleLine(true);
				itemValueEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				itemValueEdit.addTextChangedListener(
					new TextWatcher()
					{
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after)
						{
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count)
						{
							helpCard.setFirstAidKit(s.toString());
						}

						@Override
						public void afterTextChanged(Editable s)
						{
						}
					}
				);
			} break;
			case R.string.first_aid_method:
			{
				itemValueEdit.setText(helpCard.getFirstAidMethod());
				itemValueEdit.setHint(R.string.notice_pls_input);
				itemValueEdit.setSingleLine(false);
				// First-aid method is the only multi-line row, three lines tall.
				itemValueEdit.setLines(3);
				itemValueEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				itemValueEdit.addTextChangedListener(
					new TextWatcher()
					{
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after)
						{
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count)
						{
							helpCard.setFirstAidMethod(s.toString());
						}

						@Override
						public void afterTextChanged(Editable s)
						{
						}
					}
				);
			} break;
			case R.string.birthday:
			{
				// 0 or Long.MIN_VALUE counts as an unset birthday and shows an empty field with
				// the "choose" hint; a birthday before 1970 is negative.
				if(helpCard.getBirthday() != 0 && helpCard.getBirthday() != Long.MIN_VALUE)
				{
					// Converted in the default time zone, so the date shown is the local calendar
					// day of the stored instant.
					Calendar calendar = Calendar.getInstance(Locale.getDefault());
					calendar.setTimeInMillis(helpCard.getBirthday());
					itemValueEdit.setText(dateFormat.format(calendar.getTime()));
				} else
				{
					itemValueEdit.setText("");
				}
				
				itemValueEdit.setHint(R.string.notice_pls_choose);
				itemValueEdit.setSingleLine(true);
				itemValueEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				// Like the blood-type row, the field only opens the date chooser and takes no
				// typing.
				itemValueEdit.setOnTouchListener(
					new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							boolean consumed = false;
							
							switch(event.getAction())
							{
							case MotionEvent.ACTION_DOWN:
							{
								consumed = true;
							} break;
							case MotionEvent.ACTION_UP:
							{
								consumed = true;
								selectBirthday();
							} break;
							}
							
							return consumed;
						}
					}
				);
			} break;
			}
			
			itemsContainerLayout.addView(row);
			itemEdits.put(propertyId, itemValueEdit);
		}
		
		displayFriends();
	}
	
	private void setHeaderImage()
	{
		// Asks the chooser for a 240 by 240 crop; the result returns to onActivityResult under
		// REQUEST_CODE_CHANGE_HEADER_IMAGE.
		Bundle bundle = new Bundle();
		bundle.putBoolean("cropRequired", true);
		bundle.putInt("requiredWidth", 240);
		bundle.putInt("requiredHeight", 240);
		
		toolbox.startActivityForResult(this, ChooseImageActivity.class, REQUEST_CODE_CHANGE_HEADER_IMAGE, bundle, R.anim.in_from_right, R.anim.out_to_left);
	}
	
	/**
	 * Encodes the picked file and uploads it. The card changes only after the server reports
	 * success, and then it keeps both the returned file id and a local URL for display.
	 */
	private void updateHeaderImageNow(final String localFilePath) throws IOException
	{
		Bitmap bitmap = BitmapFactory.decodeFile(localFilePath);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(baos);
		String base64;
		
		try
		{
			// PNG is lossless, so the quality argument of 80 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
			bos.flush();
			
			// Base64.DEFAULT wraps the text with line breaks; the server receives it in that form.
			base64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		} finally
		{
			bos.close();
		}
		
		if(!toolbox.isEmptyString(base64))
		{
			
			final Activity activity = this;
			String appServiceUrl = toolbox.getAppServiceUrl(this);
			String token = toolbox.getSharedPreference(this, "token");
			
			// Without a stored token, or while an earlier upload is still running, the picture is
			// dropped silently.
			if ((token == null) || (base64 == null) || uploading)
			{
				return;
			}
			
			// The flag and message dialog are cleared again in both the success and error
			// listeners.
			uploading = true;
			displayMessageDialog("上传中，请稍候...");
			
			HttpRPC.requestHelpCardFileUpload(volleyTool, appServiceUrl, 
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response)
					{
						dismissMessageDialog();
						uploading = false;
						
						try
						{
							JSONObject json = toolbox.buildJSONObject(response);
							
							// A missing or false "status" counts as failure, which shows the
							// server's "message" or a fixed upload-failed text.
							if(json.optBoolean("status", false))
							{
								updated = true;
								
								String fileId = json.optString("fileId", "");
								
								helpCard.setHeaderImageFileId(fileId);
								// The local file is shown instead of downloading the uploaded
								// copy; the file id is what identifies the upload on the server
								// side.
								helpCard.setHeaderImageUrl("file://" + localFilePath);
								
								// updated is already set at this point, so the result reports true
								// even if the card is never saved afterwards.
								displayHelpCard();
							} else
							{
								String error = json.optString("message", "");
								
								if(!toolbox.isEmptyString(error))
								{
									displayToast(error, Toast.LENGTH_SHORT);
								} else
								{
									displayToast("上传失败", Toast.LENGTH_SHORT);
								}
							}
						} catch(Exception e)
						{
							toolbox.error(activity, e.getMessage(), e);
						}
					}
				},
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						dismissMessageDialog();
						uploading = false;
						toolbox.error(activity, error.getMessage(), error);
					}
				}, 
				token, 
				base64, "png", 
				REQUEST_TAG);
		}
	}
	
	/**
	 * Opens a full-width date dialog at the bottom of the screen. Only the confirm button writes
	 * the date; close and cancel discard it.
	 */
	private void selectBirthday()
	{
		if((dateDialog != null) && dateDialog.isShowing())
		{
			dateDialog.dismiss();
		}
		
		// A new dialog is built on every call, and the field always refers to the latest one.
		dateDialog = new AlertDialog.Builder(this).create();
		
		Window window = dateDialog.getWindow();
		
		window.setGravity(Gravity.BOTTOM);
		
		// Shown before the width is set, and the width is then written into the showing window's
		// attributes.
		dateDialog.show();
		
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = toolbox.getDisplayWidth(this);
		window.setAttributes(lp);
		
		View view = toolbox.buildAlertDialog(this, dateDialog, R.layout.dialog_datepicker, null);
		
		ImageButton closeBtn = (ImageButton) view.findViewById(R.id.close_btn);
		DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
		ImageButton confirmBtn = (ImageButton) view.findViewById(R.id.confirm_btn);
		ImageButton cancelBtn = (ImageButton) view.findViewById(R.id.cancel_btn);
		// Holds the date being picked; the picker listener edits it and confirm reads it.
		final Calendar calendar = Calendar.getInstance(Locale.getDefault());
		
		// Starts from the stored birthday, or from now when none is set.
		if(helpCard.getBirthday() != 0 && helpCard.getBirthday() != Long.MIN_VALUE)
		{
			calendar.setTimeInMillis(helpCard.getBirthday());
		} else
		{
			calendar.setTimeInMillis(System.currentTimeMillis());
		}
		
		// Calendar months are zero-based, as DatePicker.init expects, so March is 2.
		final int year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH);
		final int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		closeBtn.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dateDialog.dismiss();
					dateDialog = null;
				}
			}
		);
		datePicker.init(year, month, day, 
			new DatePicker.OnDateChangedListener()
			{
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
				{
					// Only year, month and day change, so the seed's time of day is kept; picking
					// 7 March 1985 at 14:30 stores that day at 14:30 local time.
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, monthOfYear);
					calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				}
			}
		);
		confirmBtn.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Stored as epoch milliseconds, which the birthday row formats back on redraw.
					helpCard.setBirthday(calendar.getTimeInMillis());
					
					displayHelpCard();
					
					dateDialog.dismiss();
					dateDialog = null;
				}
			}
		);
		cancelBtn.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dateDialog.dismiss();
					dateDialog = null;
				}
			}
		);
	}
	
	/**
	 * Shows the blood-type list in a centred dialog 85% of the screen wide; a 1080-pixel display
	 * gives 918 pixels.
	 */
	private void selectBloodType()
	{
		if((bloodTypeDialog != null) && bloodTypeDialog.isShowing())
		{
			bloodTypeDialog.dismiss();
		}
		
		bloodTypeDialog = new AlertDialog.Builder(this).create();
		
		Window window = bloodTypeDialog.getWindow();
		
		window.setGravity(Gravity.CENTER);
		
		bloodTypeDialog.show();
		
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = (int)(toolbox.getDisplayWidth(this) * 0.85);
		window.setAttributes(lp);
		
		// The labels are built from BLOOD_TYPES, so list position i stands for BLOOD_TYPES[i].
		String[] choices = new String[BLOOD_TYPES.length];
		
		for(int i = 0; i < BLOOD_TYPES.length; i++)
		{
			choices[i] = BLOOD_TYPES[i].toString();
		}
		
		View view = toolbox.buildAlertDialog(this, bloodTypeDialog, R.layout.dialog_single_choice, null);
		ListView choicesList = (ListView) view.findViewById(R.id.choices_list);
		SimpleTextAdapter adapter = new SimpleTextAdapter(this, R.layout.row_center_text_list);
		
		adapter.setTexts(choices);
		choicesList.setAdapter(adapter);
		choicesList.setOnItemClickListener(
			new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					// Redraws the rows so the blood-type field shows the new value, then closes
					// the dialog.
					helpCard.setBloodType(BLOOD_TYPES[position]);
					
					displayHelpCard();
					
					bloodTypeDialog.dismiss();
					bloodTypeDialog = null;
				}
			}
		);
	}
	
	/**
	 * Rebuilds the contact list from helpCard's friends and adds one trailing add row, so n
	 * friends give n+1 rows.
	 */
	private void displayFriends()
	{
		// The adapter is created once and refilled on every redraw.
		if(adapter == null)
		{
			adapter = new FriendAdapter(this);
			friendsList.setAdapter(adapter);
		}
		
		// Row i wraps friend i, which lets removeFriend and setFriendName use the row position as
		// a friends index.
		List<FriendWrapper> friendWrappers = new ArrayList<FriendWrapper>();
		List<Friend> friends = helpCard.getFriends();
		
		if(friends != null)
		{
			for(Friend friend : friends)
			{
				FriendWrapper friendWrapper = new FriendWrapper();
				
				friendWrapper.setActionCreate(false);
				friendWrapper.setFriend(friend);
				
				friendWrappers.add(friendWrapper);
			}
		}
		
		// The add row carries no friend; getView uses friend only for rows that are not add rows.
		FriendWrapper lastFriendWrapper = new FriendWrapper();
		lastFriendWrapper.setActionCreate(true);
		
		friendWrappers.add(lastFriendWrapper);
		
		adapter.setFriends(friendWrappers);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Appends an empty friend and redraws, so a new row appears just above the add row.
	 */
	private void addFriend()
	{
		Friend friend = new Friend();
		
		helpCard.addFriend(friend);
		
		displayHelpCard();
	}
	
	/**
	 * Opens the contact chooser, passing the row position, which comes back with the contact in
	 * onActivityResult.
	 */
	private void setFriendName(int position)
	{
		Bundle bundle = new Bundle();
		
		bundle.putInt("position", position);
		
		toolbox.startActivityForResult(this, ChooseContactActivity.class, HelpCardEditorActivity.REQUEST_ADD_FRIEND, bundle);
	}
	
	/**
	 * Sets one friend's relationship after a bounds check; it does not redraw.
	 */
	private void setRelationship(int position, String relationship)
	{
		List<Friend> friends = helpCard.getFriends();
		
		if((friends != null) && (position >= 0) && (position < friends.size()))
		{
			Friend targetFriend = friends.get(position);
			
			targetFriend.setRelationship(relationship);
		}
	}
	
	private void removeFriend(int position)
	{
		List<Friend> friends = helpCard.getFriends();
		// -1 stands for no list, so the range check below fails for every position.
		int friendCount = (friends != null) ? friends.size() : -1;
		
		if((position >= 0) && (position < friendCount))
		{
			friends.remove(position);
		}
		
		// Redraws even when nothing was removed.
		displayHelpCard();
	}
	
	private void handleSaveTextClicked()
	{
		// Refuses while a save is in flight, then refuses an incomplete card, and only then sends
		// the request.
		if(networking)
		{
			displayToast("正在执行前一个操作", Toast.LENGTH_SHORT);
		} else if(!helpCard.isCompleted())
		{
			displayToast("请完整填写救助卡信息", Toast.LENGTH_SHORT);
		} else
		{
			// Set, with the dialog shown, before the mode branch, so both requests share the
			// guard.
			networking = true;
			
			displayMessageDialog("正在上传...");
			
			final Activity activity = this;
			String appServiceUrl = toolbox.getAppServiceUrl(this);
			String token = toolbox.getSharedPreference(this, "token");
			
			// Create posts the card as new. Edit sends it with its id, which must parse as an
			// integer.
			if(Mode.Create == mode)
			{
				HttpRPC.requestHelpCardAdd(volleyTool, appServiceUrl, 
					new Response.Listener<String>()
					{
						@Override
						public void onResponse(String response)
						{
							dismissMessageDialog();
							networking = false;
							
							// A response that is not JSON leaves status false and error null, so
							// the fixed save-failed text is shown.
							String error = null;
							boolean status = false;
							
							try
							{
								JSONObject json = toolbox.buildJSONObject(response);
								
								status = json.optBoolean("status", false);
								error = json.optString("message", "");
							} catch(Exception e)
							{
								//do nothing
							}
							
							// On success the activity finishes at once and reports updated as
							// true.
							if(status)
							{
								updated = true;
								handleEditDone();
							} else
							{
								String message = toolbox.isEmptyString(error) ? "保存失败" : error;
								
								displayToast(message, Toast.LENGTH_SHORT);
							}
						}
					}, 
					new Response.ErrorListener()
					{
						@Override
						public void onErrorResponse(VolleyError error)
						{
							dismissMessageDialog();
							networking = false;
							
							toolbox.error(activity, error.getMessage(), error);
							
							displayToast("保存出错", Toast.LENGTH_SHORT);
						}
					}, 
					token, helpCard.toJSONObject(true).toString(), 
					REQUEST_TAG);
			} else if(Mode.Edit == mode)
			{
				// Same handling as the create request, with edit-specific failure texts.
				HttpRPC.requestHelpCardChange(volleyTool, appServiceUrl, 
					new Response.Listener<String>()
					{
						@Override
						public void onResponse(String response)
						{
							dismissMessageDialog();
							networking = false;
							
							String error = null;
							boolean status = false;
							
							try
							{
								JSONObject json = toolbox.buildJSONObject(response);
								
								status = json.optBoolean("status", false);
								error = json.optString("message", "");
							} catch(Exception e)
							{
								//do nothing
							}
							
							if(status)
							{
								updated = true;
								handleEditDone();
							} else
							{
								String message = toolbox.isEmptyString(error) ? "修改失败" : error;
								
								displayToast(message, Toast.LENGTH_SHORT);
							}
						}
					}, 
					new Response.ErrorListener()
					{
						@Override
						public void onErrorResponse(VolleyError error)
						{
							dismissMessageDialog();
							networking = false;
							
							toolbox.error(activity, error.getMessage(), error);
							displayToast("修改出错", Toast.LENGTH_SHORT);
						}
					}, 
					token, 
					helpCard.toJSONObject(true).toString(), 
					Integer.parseInt(helpCard.getId()), 
					REQUEST_TAG);
			}
		}
	}
	
	/**
	 * Leaves at once unless a picked image or contact made the form edited, in which case it asks
	 * for confirmation first.
	 */
	private void closeSelf()
	{
		if(edited && exitConfirmRequired)
		{
			if((exitConfirmDialog != null) && exitConfirmDialog.isShowing())
			{
				exitConfirmDialog.dismiss();
			}
			
			// Any older confirmation dialog was dismissed just above, before this one replaces it.
			exitConfirmDialog = new AlertDialog.Builder(this).create();
			
			Window window = exitConfirmDialog.getWindow();
			
			window.setGravity(Gravity.CENTER);
			
			exitConfirmDialog.show();
			
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = (int)(toolbox.getDisplayWidth(this) * 0.85);
			window.setAttributes(lp);
			
			View view = toolbox.buildAlertDialog(this, exitConfirmDialog, R.layout.dialog_confirm, null);
			
			TextView messageText = (TextView) view.findViewById(R.id.message);
			ImageButton confirmBtn = (ImageButton) view.findViewById(R.id.confirm_btn);
			ImageButton cancelBtn = (ImageButton) view.findViewById(R.id.cancel_btn);
			
			messageText.setText("确定放弃编辑？");
			confirmBtn.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						exitConfirmDialog.dismiss();
						exitConfirmDialog = null;
						// Confirming leaves without saving; the result still reports any upload
						// that already succeeded.
						handleEditDone();
					}
				}
			);
			cancelBtn.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						exitConfirmDialog.dismiss();
						exitConfirmDialog = null;
					}
				}
			);
		} else
		{
			handleEditDone();
		}
	}
	
	/**
	 * Every exit returns RESULT_OK, so the caller must read the "updated" extra to know whether
	 * anything changed on the server.
	 */
	private void handleEditDone()
	{
		Intent data = new Intent();
		data.putExtra("updated", updated);
		
		setResult(RESULT_OK, data);
		finish();
	}
	
	/**
	 * Pairs a friend with a flag saying whether the row is the trailing add row, whose friend
	 * stays null.
	 */
	private class FriendWrapper
	{
		private boolean actionCreate = false;
		private Friend friend;
		
		public boolean isActionCreate()
		{
			return actionCreate;
		}
		
		public void setActionCreate(boolean actionCreate)
		{
			this.actionCreate = actionCreate;
		}
		
		public Friend getFriend()
		{
			return friend;
		}
		
		public void setFriend(Friend friend)
		{
			this.friend = friend;
		}
	}
	
	/**
	 * Draws each friend row and the add row. All row state comes from the wrappers passed to
	 * setFriends.
	 */
	private class FriendAdapter extends BaseAdapter
	{
		private class ViewHolder
		{
			private ImageView actionImage;
			private ImageView callImage;
			private EditText relationshipEdit;
			private TextView nameText;
			private TextView mobileText;
		}
		
		private LayoutInflater inflater;
		private int layoutId = R.layout.row_help_card_friend;
		/**
		 * A private copy filled by setFriends, so later changes to the caller's list do not reach
		 * the adapter.
		 */
		private List<FriendWrapper> friendWrappers = new ArrayList<FriendWrapper>();

		public FriendAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}
		
		public void setFriends(List<FriendWrapper> friendWrappers)
		{
			// Clears before copying; a null list leaves the adapter empty.
			this.friendWrappers.clear();
			
			if(friendWrappers != null)
			{
				this.friendWrappers.addAll(friendWrappers);
			}
		}
		
		/**
		 * Every row reports itself disabled, so the list does not handle row clicks or highlight
		 * rows; all interaction goes through touch listeners on the row's children.
		 */
		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}
		
		@Override
		public boolean isEnabled(int position)
		{
			return false;
		}
		
		@Override
		public int getCount()
		{
			return friendWrappers.size();
		}

		@Override
		public Object getItem(int position)
		{
			return friendWrappers.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Binds one row. Recycled views carry the previous row's listeners and visibility, so each
		 * one is set again on every call.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final FriendWrapper friendWrapper = friendWrappers.get(position);
			final Friend friend = friendWrapper.getFriend();
			
			ViewHolder viewHolder;
			
			// Child views are looked up once per inflated row and kept in its tag.
			if(convertView == null)
			{
				convertView = inflater.inflate(layoutId, null);
				
				viewHolder = new ViewHolder();
				viewHolder.actionImage = (ImageView) convertView.findViewById(R.id.image_action);
				viewHolder.callImage = (ImageView) convertView.findViewById(R.id.image_call);
				viewHolder.relationshipEdit = (EditText) convertView.findViewById(R.id.edit_relationship);
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.text_name);
				viewHolder.mobileText = (TextView) convertView.findViewById(R.id.text_mobile);
				
				convertView.setTag(viewHolder);
			} else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			viewHolder.actionImage.setVisibility(View.VISIBLE);
			
			// The action icon adds a friend on the add row and removes this row's friend on the
			// other rows.
			if(friendWrapper.isActionCreate())
			{
				viewHolder.actionImage.setImageResource(R.drawable.ic_item_add_large);
			} else
			{
				viewHolder.actionImage.setImageResource(R.drawable.ic_item_remove_large);
			}
			
			// Each listener captures this call's position and wrapper, so a recycled view acts on
			// the row it currently shows.
			final ImageView targetImageView = viewHolder.actionImage;
			
			targetImageView.setOnTouchListener(
				new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						boolean consumed = false;
						
						switch(event.getAction())
						{
						case MotionEvent.ACTION_DOWN:
						{
							consumed = true;
							targetImageView.setAlpha(0.8f);
						} break;
						case MotionEvent.ACTION_UP:
						{
							consumed = true;
							targetImageView.setAlpha(1.0f);
							
							if(friendWrapper.isActionCreate())
							{
								addFriend();
							} else
							{
								removeFriend(position);
							}
						} break;
						case MotionEvent.ACTION_CANCEL:
						{
							targetImageView.setAlpha(1.0f);
						} break;
						}
						
						return consumed;
					}
				}
			);
			
			final TextView nameText = viewHolder.nameText;
			
			nameText.setVisibility(View.VISIBLE);
			
			// The add row hides the relationship field, and its caption adds a friend on release.
			if(friendWrapper.isActionCreate())
			{
				nameText.setText("添加紧急联系人");
				viewHolder.relationshipEdit.setVisibility(View.GONE);
				nameText.setTextColor(getResources().getColor(R.color.light_green));
				nameText.setOnTouchListener(
					new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							boolean consumed = false;
							
							switch(event.getAction())
							{
							case MotionEvent.ACTION_DOWN:
							{
								consumed = true;
								nameText.setTextColor(getResources().getColor(R.color.black));
							} break;
							case MotionEvent.ACTION_UP:
							{
								consumed = true;
								nameText.setTextColor(getResources().getColor(R.color.light_green));
								addFriend();
							} break;
							}
							
							return consumed;
						}
					}
				);
			} else
			{
				// A friend row shows its relationship; tapping opens the relationship chooser
				// instead of the keyboard.
				final EditText targetRelationshipEdit = viewHolder.relationshipEdit;
				
				viewHolder.relationshipEdit.setText(friend.getRelationship());
				viewHolder.relationshipEdit.setVisibility(View.VISIBLE);
				targetRelationshipEdit.setOnTouchListener(
					new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							boolean consumed = false;
							
							switch(event.getAction())
							{
							case MotionEvent.ACTION_DOWN:
							{
								consumed = true;
							} break;
							case MotionEvent.ACTION_UP:
							{
								consumed = true;
								selectRelationship(targetRelationshipEdit, friend);
							} break;
							}
							
							return consumed;
						}
					}
				);
				
				nameText.setText(friend.getName());
				nameText.setTextColor(getResources().getColor(R.color.common_font_color));
				// Tapping the name saves the relationship field into the friend before opening the
				// contact chooser, so it is kept through the redraw that follows the contact
				// result.
				nameText.setOnTouchListener(
					new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							boolean consumed = false;
							
							switch(event.getAction())
							{
							case MotionEvent.ACTION_DOWN:
							{
								consumed = true;
								int color = getResources().getColor(R.color.light_green);
								nameText.setTextColor(color);
								nameText.setHintTextColor(color);
							} break;
							case MotionEvent.ACTION_UP:
							{
								consumed = true;
								nameText.setTextColor(getResources().getColor(R.color.common_font_color));
								nameText.setHintTextColor(getResources().getColor(R.color.light_gray));
								
								String relationship = toolbox.readText(targetRelationshipEdit);
								
								friend.setRelationship(relationship);
								
								setFriendName(position);
							} break;
							}
							
							return consumed;
						}
					}
				);
			}
			
			// Mobile and call views are hidden in every row of this editor.
			viewHolder.mobileText.setVisibility(View.GONE);
			viewHolder.callImage.setVisibility(View.GONE);
			
			return convertView;
		}
		
		/**
		 * Shows the relationship list in a centred dialog 85% of the screen wide. A pick writes
		 * both the row's field and the friend at once, without a redraw.
		 */
		private void selectRelationship(final EditText target, final Friend targetFriend)
		{
			Activity context = HelpCardEditorActivity.this;
			
			// Like the other choosers, a dialog already showing is dismissed before a new one is
			// built.
			if((relationshipDialog != null) && relationshipDialog.isShowing())
			{
				relationshipDialog.dismiss();
			}
			
			relationshipDialog = new AlertDialog.Builder(HelpCardEditorActivity.this).create();
			
			Window window = relationshipDialog.getWindow();
			
			window.setGravity(Gravity.CENTER);
			
			relationshipDialog.show();
			
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = (int)(toolbox.getDisplayWidth(context) * 0.85);
			window.setAttributes(lp);
			
			// The labels come from RELATIONSHIPS, so list position i stands for RELATIONSHIPS[i].
			String[] choices = new String[RELATIONSHIPS.length];
			
			for(int i = 0; i < RELATIONSHIPS.length; i++)
			{
				choices[i] = RELATIONSHIPS[i].toString();
			}
			
			View view = toolbox.buildAlertDialog(context, relationshipDialog, R.layout.dialog_single_choice, null);
			ListView choicesList = (ListView) view.findViewById(R.id.choices_list);
			SimpleTextAdapter adapter = new SimpleTextAdapter(HelpCardEditorActivity.this, R.layout.row_center_text_list);
			
			adapter.setTexts(choices);
			choicesList.setAdapter(adapter);
			choicesList.setOnItemClickListener(
				new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id)
					{
						target.setText(RELATIONSHIPS[position]);
						targetFriend.setRelationship(RELATIONSHIPS[position]);
						
						relationshipDialog.dismiss();
						relationshipDialog = null;
					}
				}
			);
		}
	}
	
	/**
	 * Create sends the card as a new one; Edit changes an existing card and needs its id.
	 */
	public static enum Mode
	{
		Create,
		Edit
	}
	
	/**
	 * Built again on every header redraw.
	 */
	@SuppressWarnings("deprecation")
	private DisplayImageOptions getDisplayImageOptions()
	{
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		
		builder.showImageOnLoading(R.drawable.ic_local_image_loading);
		builder.showImageOnFail(R.drawable.ic_local_image_load_failed);
		
		// The picture is cached on disk only, never in memory, and EXIF orientation is applied.
		builder.resetViewBeforeLoading(true).cacheOnDisk(true).considerExifParams(true);
		builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
		builder.cacheInMemory(false);
		// RGB_565 takes two bytes per pixel instead of four, so a 240 by 240 picture needs 115,200
		// bytes rather than 230,400.
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		
		return builder.build();
	}
	
	/**
	 * Built again on every header redraw.
	 */
	private ImageLoaderConfiguration getImageLoaderConfiguration()
	{
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);
		
		// Caps the size of images decoded for the memory cache at 340 by 320.
		builder.memoryCacheExtraOptions(340, 320);
		builder.threadPoolSize(3);
		// Thread.NORM_PRIORITY is 5, so the three loader threads run at priority 3.
		builder.threadPriority(Thread.NORM_PRIORITY - 2);
		
		builder.denyCacheImageMultipleSizesInMemory().memoryCache(new UsingFreqLimitedMemoryCache(4));
		// 2 * 1024 * 1024 is 2,097,152 bytes. LIFO loads the most recently requested image first.
		builder.memoryCacheSize(2 * 1024 * 1024).tasksProcessingOrder(QueueProcessingType.LIFO);
		
		// Connect and read timeouts in milliseconds: 5 seconds and 30 seconds.
		builder.imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000));
		
		return builder.build();
	}
}
