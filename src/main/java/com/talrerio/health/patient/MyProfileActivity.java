/*
 * Shows the signed-in user's profile for editing, keeps every edit in one JSONObject, and sends
 * that object to the server when the top bar's confirm button is pressed. The profile is loaded
 * from UserSpec in onCreate, then drawn into the views by displayProfile, which onResume and each
 * picker or result handler call again after changing the object. Text watchers, the gender radio
 * group and the list dialogs write straight into the same object under the server's key names. The
 * avatar is handled separately: it is picked in another activity, Base64-encoded here and uploaded
 * on its own. On upload success the new URL is written into both the working object and the stored
 * profile. All network calls go through one VolleyTool under one request tag, which is started,
 * stopped and cancelled by the lifecycle callbacks.
 */
package com.talrerio.health.patient;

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
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.talrerio.health.patient.adapter.SimpleCheckboxAdapter;
import com.talrerio.health.patient.adapter.SimpleTextAdapter;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.rpc.HttpRPC;
import com.talrerio.health.patient.view.FlowRadioGroup;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class MyProfileActivity extends LocalTopBarActivity {

	/**
	 * Request codes that onActivityResult uses to tell the mobile-number screen's result from the
	 * image picker's result.
	 */
	private static final int REQUEST_CODE_CHANGE_MOBILE      = 1;
	private static final int REQUEST_CODE_CHANGE_HEADER_IMAGE = 2;

	/**
	 * Tag attached to every request sent from this screen, so onDestroy can cancel all of them
	 * with one cancelAll call.
	 */
	private static final String REQUEST_TAG = MyProfileActivity.class.getName();


	private VolleyTool volleyTool = null;

	private LinearLayout rowBirthday;
	private LinearLayout rowHeight;
	private LinearLayout rowWeight;
	private LinearLayout rowSports;
	private LinearLayout rowDiseases;
	private LinearLayout rowJob;
	private LinearLayout rowIncome;
	private LinearLayout rowMobile;

	private TextView birthdayText;
	private TextView heightText;
	private TextView weightText;
	private TextView jobText;
	private TextView sportsText;
	private TextView diseasesText;
	private TextView incomeText;
	private TextView mobileText;

	private ImageView headerImage;
	private EditText  nameText;
	private EditText  emailText;
	private EditText  telephoneText;
	private EditText  addressText;
	private FlowRadioGroup genderChoice;

	/**
	 * Working profile that every listener edits and that updateProfile sends. It stays null when
	 * no userId preference exists or loading throws, and then displayProfile draws nothing and
	 * updateProfile returns at once.
	 */
	private JSONObject displayedProfile = null;

	/**
	 * Alpha of the avatar captured on finger-down, so it can be restored on finger-up.
	 */
	private float    headerImageAlpha;

	private AlertDialog birthdayDialog;
	private AlertDialog singleChoiceDialog;
	private AlertDialog multiChoicesDialog;

	/**
	 * Id and label arrays are parallel: the id at index i is what gets stored in the profile, the
	 * label at the same index is what the user sees. Multi-choice values are stored as ids joined
	 * by commas.
	 */
	private static final String[] sportIds = {"羽毛球", "乒乓球", "篮球", "足球", "慢跑", "骑行", "登山", "徒步", "游泳"};
	private static final String[] sports   = {"羽毛球", "乒乓球", "篮球", "足球", "慢跑", "骑行", "登山", "徒步", "游泳"};

	private static final String[] diseaseIds = {"高血压", "高血脂", "糖尿病", "脑血栓", "心脏病", "流感", "白血病", "皮肤病"};
	private static final String[] diseases   = {"高血压", "高血脂", "糖尿病", "脑血栓", "心脏病", "流感", "白血病", "皮肤病"};

	/**
	 * Job codes "1" to "8" map by index to the eight labels below; the code, not the label, is
	 * saved under "jobCode".
	 */
	private static final String[] jobIds = {"1", "2", "3", "4", "5", "6", "7", "8"};
	private static final String[] jobs   = {"销售/零售/采购等业务人员",
												  "餐饮/旅游/美容/家政/教育等服务人员",
												  "IT/教育/律师/化工/机械/设计等技术人员",
												  "公务员",
												  "行政/后勤人员",
												  "生产/运输工人",
												  "退休人员/无业人员/下岗人员",
												  "其他(包括学生等)"};

	/**
	 * Income codes "1" to "7" map by index to the seven range labels below and are saved under
	 * "income".
	 */
	private static final String[] incomeIds = {"1", "2", "3", "4", "5", "6", "7"};
	private static final String[] incomes   = {"1000以下",
												   "1000-1999",
												   "2000-4999",
												   "5000-9999",
												   "10000-14999",
												   "15000-19999",
												   "20000以上"};

	/**
	 * Set when an avatar upload starts and cleared by both the success and error listeners, so a
	 * second upload cannot start while one is in flight.
	 */
	private boolean  uploading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_profile);

		this.volleyTool = new VolleyTool(this);

		initTopBar();
		init();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Requests stop while the screen is hidden; onResume starts them again.
		volleyTool.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		volleyTool.start();
		// Redraws on every resume, so values changed while another activity was on top appear when
		// the user returns.
		displayProfile();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels every outstanding request carrying this screen's tag before the tool stops, so
		// no listener runs against a destroyed activity.
		volleyTool.cancelAll(REQUEST_TAG);
		volleyTool.stop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		//收到更换手机号码的返回数据
		if (REQUEST_CODE_CHANGE_MOBILE == requestCode) {
			switch (resultCode) {
				case RESULT_OK:
					// Only a non-empty number replaces "phone"; an empty or missing extra leaves
					// the profile unchanged.
					String mobile = data.getStringExtra("mobile");
					if (!toolbox.isEmptyString(mobile)) {
						try {
							displayedProfile.put("phone", mobile);
							displayProfile();
						} catch (JSONException e) {}
					}
					break;
			}
		}

		//收到更换头像图片返回的数据
		else if (REQUEST_CODE_CHANGE_HEADER_IMAGE == requestCode) {
			switch (resultCode) {
				case RESULT_OK:
					// The picker returns the path of the cropped local image file, which is
					// decoded and uploaded at once.
					String filePath = data.getStringExtra("filePath");
					try {
						updateHeaderImageNow(filePath); //开始上传头像
					} catch (IOException e) {
						// A read or encode failure of the picked file is reported through the
						// toolbox instead of crashing the screen.
						toolbox.error(this, "", e);
					}
					break;
			}
		}

	}

	private void initTopBar() {
		// When the top bar is not available, neither back nor confirm is wired, so the profile
		// cannot be submitted from this screen.
		if (isTopBarAwared()) {
			TextView title = getTitleText();
			title.setText(R.string.setting_func_my_profile);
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
			rightBtn.setBackgroundResource(R.drawable.ic_confirm);
			rightBtn.setVisibility(View.VISIBLE);
			rightBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Confirm validates the edited fields and, if they pass, sends the whole
					// working profile.
					updateProfile();
				}
			});
		}
	}

	/**
	 * Looks up all views, attaches listeners that copy edits into displayedProfile, and loads that
	 * profile last. The listeners only run on user action, after the load has finished.
	 */
	private void init() {
		this.rowBirthday = (LinearLayout) findViewById(R.id.row_birthday);
		this.rowHeight   = (LinearLayout) findViewById(R.id.row_height);
		this.rowWeight   = (LinearLayout) findViewById(R.id.row_weight);
		this.rowSports   = (LinearLayout) findViewById(R.id.row_sports);
		this.rowDiseases = (LinearLayout) findViewById(R.id.row_diseases);
		this.rowJob      = (LinearLayout) findViewById(R.id.row_job);
		this.rowIncome   = (LinearLayout) findViewById(R.id.row_income);
		this.rowMobile   = (LinearLayout) findViewById(R.id.row_mobile);

		this.birthdayText  = (TextView) findViewById(R.id.birthday_text);
		this.heightText    = (TextView) findViewById(R.id.height_text);
		this.weightText    = (TextView) findViewById(R.id.weight_text);
		this.sportsText    = (TextView) findViewById(R.id.sports_text);
		this.diseasesText  = (TextView) findViewById(R.id.diseases_text);
		this.jobText       = (TextView) findViewById(R.id.job_text);
		this.incomeText    = (TextView) findViewById(R.id.income_text);

		this.headerImage    = (ImageView) findViewById(R.id.header_image);
		this.nameText       = (EditText) findViewById(R.id.name_text);
		this.emailText      = (EditText) findViewById(R.id.email_text);
		this.telephoneText  = (EditText) findViewById(R.id.telephone_text);
		this.addressText    = (EditText) findViewById(R.id.address_text);
		this.mobileText     = (TextView) findViewById(R.id.mobile_text);
		this.genderChoice   = (FlowRadioGroup) findViewById(R.id.gender_choice);


		this.headerImage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						headerImageAlpha = headerImage.getAlpha();
						// Dims the avatar while it is pressed. For example, an alpha of 1.0
						// becomes min(0.5, 0.8) = 0.5, and an alpha of 0.6 becomes 0.4.
						headerImage.setAlpha(Math.min(0.5f, headerImageAlpha - 0.2f));
						return true;

					case MotionEvent.ACTION_UP:
						headerImage.setAlpha(headerImageAlpha);
						// The picker opens on finger-up rather than finger-down, so the pressed
						// look is seen first; returning true keeps the gesture owned by this view.
						startUpdateHeaderImage();           //开始更换头像图片
						return true;
				}
				return false;
			}
		});

		this.genderChoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				try {
					// The checked radio button's id is saved as the gender value. displayProfile
					// gives the two buttons ids 0 and 1, so "0" or "1" is stored.
					displayedProfile.put("gender", String.valueOf(checkedId));
				} catch (JSONException e) {}
			}
		});

		this.nameText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence c, int start, int count, int after) {
				try {
					// Each keystroke stores the full current text, so the profile always holds
					// what the field shows.
					displayedProfile.put("name", c.toString());
				} catch (JSONException e) {}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		this.emailText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence c, int start, int count, int after) {
				try {
					displayedProfile.put("email", c.toString());
				} catch (JSONException e) {}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		this.telephoneText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence c, int start, int count, int after) {
				try {
					// Fixed-line phone is saved under the key "telphone", spelled as the server
					// and updateProfile read it.
					displayedProfile.put("telphone", c.toString());
				} catch (JSONException e) {}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		this.addressText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence c, int start, int count, int after) {
				try {
					displayedProfile.put("addr", c.toString());
				} catch (JSONException e) {}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		//处理选择出生日期的点击事件
		this.rowBirthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settingBirthday();
			}
		});

		//处理选择身高的点击事件
		this.rowHeight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds 121 options from 100 to 220. For example, index 0 has id "100" and label
				// "100CM", and index 120 has id "220". The bare number is what gets stored under
				// "stature".
				String[] heightIds = new String[121];
				String[] heights   = new String[121];
				for (int i = 0; i < heightIds.length; i++) {
					heightIds[i] = String.valueOf(i + 100);
					heights[i]   = heightIds[i] + "CM";
				}
				settingSingleChoice(heightIds, heights, "stature");
			}
		});

		//处理选择体重的点击事件
		this.rowWeight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds 166 options from 35 to 200 KG; index i has id String.valueOf(i + 35), so
				// index 165 is "200".
				String[] weightIds = new String[166];
				String[] weights   = new String[166];
				for (int i = 0; i < weightIds.length; i++) {
					weightIds[i] = String.valueOf(i + 35);
					weights[i]   = weightIds[i] + "KG";
				}
				settingSingleChoice(weightIds, weights, "weight");
			}
		});

		//处理选择运动项目的点击事件
		this.rowSports.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pre-checks the dialog from the stored comma list. For example, a stored value of
				// "a,c" checks exactly the entries whose ids equal "a" or "c". An empty value
				// splits to one empty string, which matches no id, so nothing is checked.
				String[] temp = displayedProfile.optString("favoriteSpCode", "").split(",");
				boolean[] checked = new boolean[sports.length];
				for (int i = 0; i < sports.length; i++) {
					boolean c = false;
					for (String t : temp) {
						if (sportIds[i].equals(t)) {
							c = true;
							break;
						}
					}
					checked[i] = c;
				}
				settingMultiChoices(sportIds, sports, checked, "favoriteSpCode");
			}
		});

		//处理选择关注疾病的点击事件
		this.rowDiseases.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] temp = displayedProfile.optString("focusDiCode", "").split(",");
				boolean[] checked = new boolean[diseases.length];
				for (int i = 0; i < diseases.length; i++) {
					boolean c = false;
					for (String t : temp) {
						if (diseaseIds[i].equals(t)) {
							c = true;
							break;
						}
					}
					checked[i] = c;
				}
				settingMultiChoices(diseaseIds, diseases, checked, "focusDiCode");
			}
		});

		//处理选择工作的点击事件
		this.rowJob.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settingSingleChoice(jobIds, jobs, "jobCode");
			}
		});

		//处理选择收入的点击事件
		this.rowIncome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settingSingleChoice(incomeIds, incomes, "income");
			}
		});

		//处理更改联系电话的点击事件
		this.rowMobile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No bundle is passed; the new number comes back through onActivityResult under
				// REQUEST_CODE_CHANGE_MOBILE.
				toolbox.startActivityForResult(MyProfileActivity.this, ChangeMobileActivity.class, REQUEST_CODE_CHANGE_MOBILE, null, R.anim.in_from_right, R.anim.out_to_left);
			}
		});

		//获取用户资料
		String userIdString = toolbox.getSharedPreference(this, "userId");
		// A missing userId preference leaves displayedProfile null. A non-numeric value throws
		// here, and the empty catch also leaves it null.
		int userId = 0;
		try {
			if (!toolbox.isEmptyString(userIdString)) {
				userId = Integer.parseInt(userIdString);
				this.displayedProfile = UserSpec.getUserProfile(this, userId);
			}
		} catch (Exception e) {}
	}

	/*
		显示用户的个人资料
	 */
	private void displayProfile() {
		// All drawing is skipped while no profile is loaded.
		if (this.displayedProfile != null) {
			String headImgUrl;
			String userIdString = toolbox.getSharedPreference(this, "userId");
			int userId = 0;
			if (!toolbox.isEmptyString(userIdString)) {
				userId = Integer.parseInt(userIdString);
			}
			// The avatar URL is read from the stored profile, not from displayedProfile. After an
			// upload both hold the new URL, because the upload handler writes it into each.
			JSONObject profile = UserSpec.getUserProfile(this, userId);
			if (profile != null) {
				headImgUrl = profile.optString("headImg", "");
			} else {
				headImgUrl = "";
			}

			// The default picture is set only while the view has no tag. Once a URL has been set
			// as the tag, later redraws leave the current image in place.
			if (this.headerImage.getTag() == null) {
				this.headerImage.setImageResource(R.drawable.ic_header_default);
			}

			// With an empty URL, nothing is loaded and whatever the view already shows stays.
			if (!toolbox.isEmptyString(headImgUrl)) {
				this.headerImage.setTag(headImgUrl);
				displayImage(headImgUrl, headerImage, getImageLoaderConfiguration(), getDisplayImageOptions(), null, null);
			}

			String name = this.displayedProfile.optString("name", "");
			if (!toolbox.isEmptyString(name)) {
				this.nameText.setText(name);
			}
			this.nameText.setHint("请填写姓名");

			String genderString = this.displayedProfile.optString("gender", "");
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Rebuilds the two gender buttons on every redraw, so the checked state always follows
			// the stored "gender" value. A value other than "0" or "1" leaves both unchecked.
			this.genderChoice.removeAllViews();
			for (int i = 0; i < 2; i++) {
				RadioButton button = (RadioButton) inflater.inflate(R.layout.inflate_radio_button, null);
				// Button ids double as the stored gender codes and are read back by the group's
				// change listener.
				button.setId(i);
				button.setText(i == 0 ? "女" : "男");
				if (String.valueOf(i).equals(genderString)) {
					button.setChecked(true);
				} else {
					button.setChecked(false);
				}
				this.genderChoice.addView(button);
			}

			// The birthday is stored as epoch milliseconds in string form and formatted as
			// yyyy-MM-dd. A non-numeric value would make parseLong throw.
			String dateString = this.displayedProfile.optString("date", "");
			if (!toolbox.isEmptyString(dateString)) {
				long timeMillis = Long.parseLong(dateString);
				this.birthdayText.setText(toolbox.formatDate(timeMillis, "yyyy-MM-dd"));
				this.birthdayText.setTextColor(getResources().getColor(R.color.light_gray));
			} else {
				this.birthdayText.setText("出生日期未设置");
				this.birthdayText.setTextColor(getResources().getColor(R.color.light_gray));
			}

			String heightString = this.displayedProfile.optString("stature", "");
			if (!toolbox.isEmptyString(heightString)) {
				this.heightText.setText(heightString + "CM");
				this.heightText.setTextColor(getResources().getColor(R.color.common_font_color));
			} else {
				this.heightText.setText("点此修改身高");
				this.heightText.setTextColor(getResources().getColor(R.color.light_gray));
			}

			String weightString = this.displayedProfile.optString("weight", "");
			if (!toolbox.isEmptyString(weightString)) {
				this.weightText.setText(weightString + "KG");
				this.weightText.setTextColor(getResources().getColor(R.color.common_font_color));
			} else {
				this.weightText.setText("点此修改体重");
				this.weightText.setTextColor(getResources().getColor(R.color.light_gray));
			}

			// Turns the stored id list back into labels joined by ", ". Ids not found in sportIds
			// are silently dropped; if none match, the text ends up empty.
			String favoriteSportIds = this.displayedProfile.optString("favoriteSpCode", "");
			if (!toolbox.isEmptyString(favoriteSportIds)) {
				StringBuilder sportsString = new StringBuilder("");
				String[] temp = favoriteSportIds.split(",");
				for (int i = 0; i < temp.length; i++) {
					for (int k = 0; k < sportIds.length; k++) {
						if (temp[i].equals(sportIds[k])) {
							if (sportsString.length() > 0) {
								sportsString.append(", ");
							}
							sportsString.append(sports[k]);
						}
					}
				}
				// Text longer than 10 characters is cut to its first 10 characters and "..." is
				// added, so a 14-character list shows as 10 characters plus the ellipsis.
				if (sportsString.length() > 10) {
					this.sportsText.setText(sportsString.substring(0, 10) + "...");
				} else {
					this.sportsText.setText(sportsString.toString());
				}
				this.sportsText.setTextColor(getResources().getColor(R.color.common_font_color));
			} else {
				this.sportsText.setText("点此设置喜爱运动");
				this.sportsText.setTextColor(getResources().getColor(R.color.light_gray));
			}

			String focusedDiseaseIds = this.displayedProfile.optString("focusDiCode", "");
			if (!toolbox.isEmptyString(focusedDiseaseIds)) {
				StringBuilder diseasesString = new StringBuilder("");
				String[] temp = focusedDiseaseIds.split(",");
				for (int i = 0; i < temp.length; i++) {
					for (int k = 0; k < diseaseIds.length; k++) {
						if (temp[i].equals(diseaseIds[k])) {
							if (diseasesString.length() > 0) {
								diseasesString.append(", ");
							}
							diseasesString.append(diseases[k]);
						}
					}
				}
				if (diseasesString.length() > 10) {
					this.diseasesText.setText(diseasesString.substring(0, 10) + "...");
				} else {
					this.diseasesText.setText(diseasesString.toString());
				}
				this.diseasesText.setTextColor(getResources().getColor(R.color.common_font_color));
			} else {
				this.diseasesText.setText("点此设置关注疾病");
				this.diseasesText.setTextColor(getResources().getColor(R.color.light_gray));
			}

			// Finds the label whose id equals the stored job code. An unknown code leaves the
			// label empty, so the row shows blank text in the normal colour instead of the prompt.
			String jobId = this.displayedProfile.optString("jobCode", "");
			if (!toolbox.isEmptyString(jobId)) {
				String job   = "";
				for (int i = 0; i < jobIds.length; i++) {
					if (jobIds[i].equals(jobId)) {
						job = jobs[i];
					}
				}
				// Same 10-character cut as the multi-choice rows; income labels are short and are
				// not cut.
				if (job.length() > 10) {
					this.jobText.setText(job.substring(0, 10) + "...");
				} else {
					this.jobText.setText(job);
				}
				this.jobText.setTextColor(getResources().getColor(R.color.common_font_color));
			} else {
				this.jobText.setText("点此设置职业");
				this.jobText.setTextColor(getResources().getColor(R.color.light_gray));
			}

			String incomeId = this.displayedProfile.optString("income", "");
			if (!toolbox.isEmptyString(incomeId)) {
				String income   = "";
				for (int i = 0; i < incomeIds.length; i++) {
					if (incomeIds[i].equals(incomeId)) {
						income = incomes[i];
					}
				}
				this.incomeText.setText(income);
				this.incomeText.setTextColor(getResources().getColor(R.color.common_font_color));
			} else {
				this.incomeText.setText("点此设置收入");
				this.incomeText.setTextColor(getResources().getColor(R.color.light_gray));
			}

			String email = this.displayedProfile.optString("email", "");
			if (!toolbox.isEmptyString(email)) {
				this.emailText.setText(email);
			}
			this.emailText.setHint("请填写邮箱");
			// Once the server marks the email as verified, the field is locked and greyed, so the
			// address can only change through other flows.
			if (this.displayedProfile.optBoolean("emailVerify", false)) {
				this.emailText.setEnabled(false);
				this.emailText.setTextColor(getResources().getColor(R.color.light_gray));
			} else {
				this.emailText.setEnabled(true);
			}

			String mobile = this.displayedProfile.optString("phone", "");
			// The mobile number is shown with a suffix inviting a change; an empty value still
			// shows the suffix.
			this.mobileText.setText(mobile + "，点此修改");

			String telephone = this.displayedProfile.optString("telphone", "");
			if (!toolbox.isEmptyString(telephone)) {
				this.telephoneText.setText(telephone);
			}
			this.telephoneText.setHint("请填写固定电话");

			String address = this.displayedProfile.optString("addr", "");
			if (!toolbox.isEmptyString(address)) {
				this.addressText.setText(address);
			}
			this.addressText.setHint("请填写通信地址");
		}
	}

	/*
		开始更换个人头像的流程，主要是要加载选择图片的Activity, 再换后续操作
	 */
	private void startUpdateHeaderImage() {
		// Asks the picker for a cropped 240 by 240 image; the result comes back through
		// onActivityResult under REQUEST_CODE_CHANGE_HEADER_IMAGE.
		Bundle bundle = new Bundle();
		bundle.putBoolean("cropRequired",  true);
		bundle.putInt("requiredWidth",  240);
		bundle.putInt("requiredHeight", 240);
		toolbox.startActivityForResult(this, ChooseImageActivity.class, REQUEST_CODE_CHANGE_HEADER_IMAGE, bundle, R.anim.in_from_right, R.anim.out_to_left);
	}

	/*
		更换个人头像
	 */
	private void updateHeaderImageNow(final String localFilePath) throws IOException {
		// Decodes the picked file, compresses it to PNG in memory and Base64-encodes it, then
		// sends it with the saved token unless an upload is already running.
		Bitmap           bitmap = BitmapFactory.decodeFile(localFilePath);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(baos);
		String           base64 = null;

		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
			bos.flush();
			// Base64.DEFAULT adds line breaks inside the output; the server receives that text
			// with "png" as the format.
			base64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		} finally {
			// Closing the buffered stream in finally also closes the byte stream beneath it, even
			// if compression throws; the bytes were already copied out before the close.
			bos.close();
		}

		if (!toolbox.isEmptyString(base64)) {
			Response.Listener<String> installListener = new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// The uploading flag and the progress dialog are cleared before parsing, so
					// any reply, even an unreadable one, unlocks the next upload.
					uploading = false;
					dismissMessageDialog();
					JSONObject data = null;
					int    status = 0;
					String url    = null;
					String error  = null;

					if (!toolbox.isEmptyString(response)) {
						try {
							data = toolbox.buildJSONObject(response);
							status = data.optInt("status", 0);
							url    = data.optString("headImg", "");
							error  = data.optString("error", "");
						} catch (JSONException e) {}
					}

					// Success needs both status 1 and a non-empty "headImg" URL; status 1 without
					// a URL still reports failure.
					if (status == 1) {
						String userIdString = toolbox.getSharedPreference(MyProfileActivity.this, "userId");
						int userId = 0;
						if (!toolbox.isEmptyString(userIdString)) {
							userId = Integer.parseInt(userIdString);
						}

						if (displayedProfile != null && !toolbox.isEmptyString(url)) {
							displayToast("头像上传成功", 0);
							try {
								displayedProfile.put("headImg", url);
								// The URL is also written into the stored profile, because
								// displayProfile takes the avatar URL from UserSpec rather than
								// from displayedProfile.
								JSONObject storedProfile = UserSpec.getUserProfile(MyProfileActivity.this, userId);
								if (storedProfile != null) {
									storedProfile.put("headImg", url);
									UserSpec.setUserProfile(MyProfileActivity.this, userId, storedProfile);
								}
							} catch (JSONException e) {}
							displayProfile();
						} else {
							displayToast("头像上传失败", 0);
						}

					} else {
						// Any status other than 1, including a reply that could not be parsed
						// (status stays 0), shows the server's error text or a generic message.
						if (toolbox.isEmptyString(error)) {
							displayToast("头像上传出错", 0);
						} else {
							displayToast(error, 0);
						}
					}

				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// On a network error the flag and dialog are reset so the user can retry; the
					// error is only logged and no toast is shown.
					uploading = false;
					dismissMessageDialog();
					if (toolbox.isDebugMode(MyProfileActivity.this)) {
						toolbox.debug(MyProfileActivity.this, "", error);
					} else {
						toolbox.info(MyProfileActivity.this, "", error);
					}
				}
			};

			String token = toolbox.getSharedPreference(this, "token");
			// No request is sent without a token or while another upload is running; the listeners
			// are built first but go unused in that case.
			if (null != token && null != base64 && !uploading) {
				this.uploading = true;
				displayMessageDialog("正在上传图片，请稍候");
				String appServiceUrl = toolbox.getAppServiceUrl(this);
				HttpRPC.requestUploadHeaderImage(this.volleyTool, appServiceUrl, installListener, errorListener, token, base64, "png", REQUEST_TAG);
			}
		}
	}

	/*
		个人资料中选择出生日期
	 */
	private void settingBirthday() {
		// The date-picker flow below runs only when this local flag is true.
		boolean birthdayEditable = false;

		if (birthdayEditable) {

			if (this.birthdayDialog != null && this.birthdayDialog.isShowing()) {
				this.birthdayDialog.dismiss();
			}

			//底部弹出，全屏宽度
			this.birthdayDialog = new AlertDialog.Builder(this).create();
			Window window = birthdayDialog.getWindow();
			window.setGravity(Gravity.BOTTOM);
			this.birthdayDialog.show();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = toolbox.getDisplayWidth(this);
			window.setAttributes(lp);

			View view = toolbox.buildAlertDialog(this, this.birthdayDialog, R.layout.dialog_datepicker, null);
			DatePicker   datePicker = (DatePicker) view.findViewById(R.id.date_picker);
			ImageButton  confirmBtn = (ImageButton) view.findViewById(R.id.confirm_btn);
			ImageButton  cancelBtn  = (ImageButton) view.findViewById(R.id.cancel_btn);

			// One Calendar holds the picked date. The change listener updates it and confirm
			// stores its milliseconds, so the time of day comes from the starting value.
			final Calendar calendar = Calendar.getInstance(Locale.getDefault());

			String dateString = this.displayedProfile.optString("date", "");
			if (!toolbox.isEmptyString(dateString)) {
				// Opens on the saved birthday when there is one, otherwise on today.
				calendar.setTimeInMillis(Long.parseLong(dateString));    //默认显示之前设置的日期
			} else {
				calendar.setTimeInMillis(System.currentTimeMillis());    //默认显示当前日期
			}
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, monthOfYear);
					calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				}
			});

			confirmBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The birthday is saved as a millisecond string, the same form
						// displayProfile parses.
						displayedProfile.put("date", String.valueOf(calendar.getTimeInMillis()));
					} catch (JSONException e) {}
					displayProfile();
					birthdayDialog.dismiss();
					birthdayDialog = null;
				}
			});

			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					birthdayDialog.dismiss();
					birthdayDialog = null;
				}
			});

		}
	}

	/*
		显示个人资料中需要单选的项目的弹出选择项目,譬如: 身高，体重，职业，收入
	 */
	private void settingSingleChoice(final String[] choiceIds, String[] choices, final String targetPropertyName) {
		// Any dialog of this kind that is still showing is closed first, so only one is open and
		// the field always points at the live one.
		if (this.singleChoiceDialog != null && this.singleChoiceDialog.isShowing()) {
			this.singleChoiceDialog.dismiss();
		}

		//弹出对话框, 宽度为全屏的85%
		this.singleChoiceDialog = new AlertDialog.Builder(this).create();
		Window window = this.singleChoiceDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		this.singleChoiceDialog.show();
		WindowManager.LayoutParams lp = window.getAttributes();
		// show() runs before the width is set, since the window's layout attributes are changed
		// after the dialog is displayed; the width is 85% of the screen, for example 918 px on a
		// 1080 px display.
		lp.width = (int) (toolbox.getDisplayWidth(this) * 0.85);
		window.setAttributes(lp);

		View view = toolbox.buildAlertDialog(this, this.singleChoiceDialog, R.layout.dialog_single_choice, null);
		ListView choicesList = (ListView) view.findViewById(R.id.choices_list);
		SimpleTextAdapter adapter = new SimpleTextAdapter(this, R.layout.row_center_text_list);
		adapter.setTexts(choices);
		choicesList.setAdapter(adapter);

		// Lists with more than five entries get a fixed height showing five rows, so long lists
		// such as height and weight scroll inside the dialog.
		int limit = 5;        //最多显示5项
		int choicesCount = 0;
		if (choices != null) {
			choicesCount = choices.length;
		}
		if (choicesCount > limit) {
			// Five row heights plus one pixel per row. For a row height of 96 px this gives 96 * 5
			// + 5 = 485 px.
			int viewPortHeight = getResources().getDimensionPixelSize(R.dimen.row_min_height) * limit + limit;
			choicesList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, viewPortHeight));
		} else {
			choicesList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		choicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				try {
					// Stores the id at the tapped position, not the label, then redraws and
					// closes. This relies on choiceIds and choices having the same order and
					// length.
					displayedProfile.put(targetPropertyName, choiceIds[position]);
				} catch (JSONException e) {}
				displayProfile();
				singleChoiceDialog.dismiss();
				singleChoiceDialog = null;
			}
		});

	}

	/*
		显示个人资料中需要多选的项目的弹出选择项目,譬如: 运动，关注疾病
	 */
	private void settingMultiChoices(final String[] choiceIds, String[] choices, boolean[] checked, final String targetPropertyName) {
		if (this.multiChoicesDialog != null && this.multiChoicesDialog.isShowing()) {
			this.multiChoicesDialog.dismiss();
		}

		//弹出对话框, 宽度为全屏的85%
		this.multiChoicesDialog = new AlertDialog.Builder(this).create();
		Window window = this.multiChoicesDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		this.multiChoicesDialog.show();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = (int) (toolbox.getDisplayWidth(this) * 0.85);
		window.setAttributes(lp);

		View view = toolbox.buildAlertDialog(this, this.multiChoicesDialog, R.layout.dialog_multi_choice, null);
		ListView choicesList = (ListView) view.findViewById(R.id.choices_list);
		ImageButton confirmBtn = (ImageButton) view.findViewById(R.id.confirm_btn);
		ImageButton cancelBtn  = (ImageButton) view.findViewById(R.id.cancel_btn);

		// The adapter starts from the passed checked flags and keeps the user's ticks until
		// confirm reads them.
		final SimpleCheckboxAdapter adapter = new SimpleCheckboxAdapter(this, R.layout.row_checkbox_list);
		adapter.setTexts(choices, checked);
		choicesList.setAdapter(adapter);

		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Joins the ids at the checked positions with commas and no spaces. For
					// example, positions 1 and 3 give "id1,id3". With nothing checked an empty
					// string is stored, and the row then shows its prompt.
					List<Integer> checkedIds = adapter.getAllCheckedIds();
					StringBuilder s = new StringBuilder("");
					for (Integer id : checkedIds) {
						if (s.length() > 0) {
							s.append(",");
						}
						s.append(choiceIds[id]);
					}
					try {
						displayedProfile.put(targetPropertyName, s.toString());
					} catch (JSONException e) {}
					displayProfile();
					multiChoicesDialog.dismiss();
					multiChoicesDialog = null;
			}
		});

		// Cancel throws away the ticks; the profile keeps its earlier value.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				multiChoicesDialog.dismiss();
				multiChoicesDialog = null;
			}
		});
	}

	/*
		向后台服务发出更新个人资料的请求
	 */
	private void updateProfile() {
		// Checks run in a fixed order and only the first failure is shown: name up to 10
		// characters, address up to 50, fixed phone format, phone up to 20, email format, email up
		// to 40. An empty phone or email skips its format check.
		if (this.displayedProfile == null) {
			return;
		}
		String name      = this.displayedProfile.optString("name", "");
		String email     = this.displayedProfile.optString("email", "");
		String telphone  = this.displayedProfile.optString("telphone", "");
		String address   = this.displayedProfile.optString("addr", "");

		if (name.length() > 10) {
			displayToast("姓名不可超过10个字", 0);
		} else if (address.length() > 50) {
			displayToast("地址不可超过50个字", 0);
		} else if (!toolbox.isTelephone(telphone) && !toolbox.isEmptyString(telphone)) {
			displayToast("固定电话格式错误", 0);
		} else if (telphone.length() > 20) {
			displayToast("电话号码过长", 0);
		} else if (!toolbox.isEmail(email) && !toolbox.isEmptyString(email)) {
			displayToast("邮件地址格式错误", 0);
		} else if (email.length() > 40) {
			displayToast("邮件地址过长", 0);
		} else {
			//修改个人资料监听器
			Response.Listener<String> profileListener = new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					JSONObject  data    = null;
					boolean     success = false;
					String      error   = null;

					if (!toolbox.isEmptyString(response)) {
						try {
							data = toolbox.buildJSONObject(response);
							int status = data.optInt("status", 0);
							if (1 == status) {
								success = true;
							} else {
								error = data.optString("error", "");
							}
						} catch (JSONException e) {}
					}

					if (!success) {
						if (!toolbox.isEmptyString(error)) {
							toolbox.toast(MyProfileActivity.this, error, 0);
						} else {
							toolbox.toast(MyProfileActivity.this, "修改失败", 0);
						}
					} else {
						// The saved profile is stored under the profile's own "userId" field,
						// which is 0 if that field is missing, rather than under the userId
						// preference used when loading.
						int userId = displayedProfile.optInt("userId", 0);
						UserSpec.setUserProfile(MyProfileActivity.this, userId, displayedProfile);
						toolbox.toast(MyProfileActivity.this, "资料修改成功", 0);
						Intent data2 = new Intent();
						// RESULT_OK with an empty intent tells the caller the profile changed; the
						// screen then closes.
						setResult(RESULT_OK, data2);
						finish();
					}
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Network failures are only logged in both branches; the user gets no toast
					// and the screen stays open.
					if (toolbox.isDebugMode(MyProfileActivity.this)) {
						toolbox.debug(MyProfileActivity.this, "", error);
					} else {
						toolbox.debug(MyProfileActivity.this, error.getMessage());
					}
				}
			};

			String appServiceUrl = toolbox.getAppServiceUrl(this);
			String token = toolbox.getSharedPreference(this, "token");
			// The entire working profile is sent, including keys this screen never edits, together
			// with the saved token.
			HttpRPC.requestProfileUpdate(this.volleyTool, appServiceUrl, profileListener, errorListener, token, this.displayedProfile, REQUEST_TAG);
		}
	}

	/*
		显示头像的ImageLoader的配置项
	 */
	private ImageLoaderConfiguration getImageLoaderConfiguration() {
		// Builds a fresh loader setup on each call, used only for the avatar. It allows three
		// download threads below normal priority, newest task first, and a 5 s connect and 30 s
		// read timeout.
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);

		// Decoded images kept in memory are limited to 340 by 320 pixels, and only one size of
		// each image is kept.
		builder.memoryCacheExtraOptions(340, 320);
		builder.threadPoolSize(3);
		builder.threadPriority(Thread.NORM_PRIORITY - 2);
		builder.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new UsingFreqLimitedMemoryCache(2))
				.memoryCacheSize(2 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000));

		return builder.build();
	}

	/**
	 * Shows placeholder images while loading and after a failure, and clears the view before each
	 * load. Files are cached on disk but not in memory, and EXIF data is honoured when decoding.
	 */
	private DisplayImageOptions getDisplayImageOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

		builder.showImageOnLoading(R.drawable.ic_local_image_loading);
		builder.showImageOnFail(R.drawable.ic_local_image_load_failed);
		builder.resetViewBeforeLoading(true).cacheOnDisk(true).considerExifParams(true);
		// EXACTLY_STRETCHED scales the decoded image to the target size even when that means
		// enlarging it.
		builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);

		builder.cacheInMemory(false);
		// RGB_565 uses two bytes per pixel and no alpha channel, so a 240 by 240 avatar takes
		// 115,200 bytes.
		builder.bitmapConfig(Bitmap.Config.RGB_565);

		return builder.build();
	}

}
