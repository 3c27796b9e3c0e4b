/*
 * Lets the user record one kind of health measurement by scrolling up to three HorizontalRuler
 * views, posts it to the app service, and then returns to the caller. An intent extra picks the
 * kind. init wires the visible rulers, their plus and minus buttons, and the date and time pickers
 * for the chosen ExaminationTarget. Each ruler's scroll callback copies its value into a
 * settedTargetValue field and writes a rounded copy into a TextView. addRecord submits those
 * TextView texts, not the BigDecimal fields, saves them as the user's last values in UserSpec, and
 * sends the time held in targetValueGetTimeMillis. After a confirmed save it refreshes the stored
 * profile, closes, and reports through the "updated" result extra.
 */
package com.talrerio.health.patient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.constant.CommonValues;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.obj.BMI;
import com.talrerio.health.patient.obj.BO;
import com.talrerio.health.patient.obj.BP;
import com.talrerio.health.patient.obj.BS;
import com.talrerio.health.patient.obj.HR;
import com.talrerio.health.patient.rpc.HttpRPC;
import com.talrerio.health.patient.view.HorizontalRuler;
import com.talrerio.health.patient.view.MeasuredHorizontalScrollView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on LocalTopBarActivity, whose toolbox and top-bar accessors (getTitleText, getLeftBtn,
 * isTopBarAwared) this class uses for preferences, URLs, dialogs and logging.
 */
public class AddHealthIndexRecordActivity extends LocalTopBarActivity {
	/**
	 * Both HttpRPC calls carry this tag, so onDestroy can cancel whatever is still pending for
	 * this activity.
	 */
	private static final String REQUEST_TAG = AddHealthIndexRecordActivity.class.getName();

	// date time format
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
			Locale.getDefault()); 
	/**
	 * Both formats use the default locale and are only used by displayDatetime. HH gives a 24-hour
	 * clock, which matches the 24-hour TimePicker.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", 
			Locale.getDefault());

	// ruler precision
	private static final double hrDegreeStep = 1.0; // 1/min
	/**
	 * Each precision is the number of decimals displayTargetRealtime keeps, where 0 renders an
	 * integer. Each step is the step size passed last to installSettings.
	 */
	private static final int hrDegreePrecision = 0;
	private static final double bpHighDegreeStep = 1.0; // mmHg
	private static final int bpHighDegreePrecision = 0;
	private static final double bpLowDegreeStep = 1.0; // mmHg
	private static final int bpLowDegreePrecision = 0;
	private static final double mbDegreeStep = 1.0; // /min
	private static final int mbDegreePrecision = 0;
	/**
	 * Blood sugar, oxygen, height and weight step by a tenth and render one decimal, so a
	 * tenth-sized change is visible in the shown text.
	 */
	private static final double bsDegreeStep = 0.1; // mmol/L
	private static final int bsDegreePrecision = 1; // single dot
	private static final double boDegreeStep = 0.1; // %
	private static final int boDegreePrecision = 1;
	private static final double heightDegreeStep = 0.1; // cm
	private static final int heightDegreePrecision = 1;
	private static final double weightDegreeStep = 0.1; // kg
	private static final int weightDegreePrecision = 1;

	// ruler image id
	private static final int[] hrDegreeImages = new int[] { R.drawable.ic_ruler_hr_a,
		R.drawable.ic_ruler_hr_b, R.drawable.ic_ruler_hr_c, R.drawable.ic_ruler_hr_d }; // 10/min, 210/min
	/**
	 * Each image array holds four drawables that fillRulerImages lays out left to right as the
	 * ruler's printed scale. The trailing notes on some arrays give the scale's end values, and
	 * these match the degree ranges below.
	 */
	private static final int[] bpHighDegreeImages = new int[] { R.drawable.ic_ruler_bp_high_a,
		R.drawable.ic_ruler_bp_high_b, R.drawable.ic_ruler_bp_high_c, R.drawable.ic_ruler_bp_high_d };
	private static final int[] bpLowDegreeImages = new int[] { R.drawable.ic_ruler_bp_low_a,
		R.drawable.ic_ruler_bp_low_b, R.drawable.ic_ruler_bp_low_c, R.drawable.ic_ruler_bp_low_d };
	private static final int[] mbDegreeImages = new int[] { R.drawable.ic_ruler_mb_a,
		R.drawable.ic_ruler_mb_b, R.drawable.ic_ruler_mb_c, R.drawable.ic_ruler_mb_d };
	private static final int[] bsDegreeImages = new int[] { R.drawable.ic_ruler_bs_a,
		R.drawable.ic_ruler_bs_b, R.drawable.ic_ruler_bs_c, R.drawable.ic_ruler_bs_d }; // -1/L, 36/L
	private static final int[] boDegreeImages = new int[] { R.drawable.ic_ruler_bo_a,
		R.drawable.ic_ruler_bo_b, R.drawable.ic_ruler_bo_c, R.drawable.ic_ruler_bo_d }; // 82%, 103%
	private static final int[] heightDegreeImages = new int[] { R.drawable.ic_ruler_height_a,
		R.drawable.ic_ruler_height_b, R.drawable.ic_ruler_height_c, R.drawable.ic_ruler_height_d }; // 70CM, 250CM
	private static final int[] weightDegreeImages = new int[] { R.drawable.ic_ruler_weight_a,
		R.drawable.ic_ruler_weight_b, R.drawable.ic_ruler_weight_c, R.drawable.ic_ruler_weight_d }; // 0KG, 230KG

	// degree range
	private static final double[] hrDegreeRange = new double[] { 10.0, 210.0 };
	/**
	 * The degree ranges are the first two arguments to installSettings and equal the printed scale
	 * ends. For example, heart rate runs 10 to 210, as the 10/min, 210/min note says.
	 */
	private static final double[] bpHighDegreeRange = new double[] { 30.0, 290.0 };
	private static final double[] bpLowDegreeRange = new double[] { 10.0, 230.0 };
	private static final double[] mbDegreeRange = new double[] { 10.0, 210.0 };
	private static final double[] bsDegreeRange = new double[] { -1.0, 36.0 };
	private static final double[] boDegreeRange = new double[] { 82.0, 103.0 };
	private static final double[] heightDegreeRange = new double[] { 70.0, 250.0 };
	private static final double[] weightDegreeRange = new double[] { 0.0, 230.0 };
	
	// value range
	private static final double[] hrValueRange = new double[] { 40.0, 180.0 }; // 40~180/min
	/**
	 * The value ranges are the next two installSettings arguments, and each lies inside its degree
	 * range. The midpoint of a value range is the fallback start position when no positive stored
	 * value exists, e.g. heart rate (40 + 180) / 2 = 110.
	 */
	private static final double[] bpHighValueRange = new double[] { 60.0, 260.0 };
	private static final double[] bpLowValueRange = new double[] { 40.0, 200.0 };
	private static final double[] mbValueRange = new double[] { 40.0, 180.0 }; // 40~180/min
	private static final double[] bsValueRange = new double[] { 1.1, 33.3 }; // 1.1~33.3mmol/L
	private static final double[] boValueRange = new double[] { 85.0, 100.0 };
	private static final double[] heightValueRange = new double[] { 100.0, 220.0 }; // 100~220CM
	private static final double[] weightValueRange = new double[] { 35.0, 200.0 }; // 35~200KG

	// BS
	static final String[] bsTypeIds = new String[] { "XT1", "XT2", "XT3", "XT4", "XT5", "XT6" };
	/**
	 * This array runs parallel to bsTypeIds, so index i pairs an item code with its radio label.
	 * The radio button built for index i gets view id i, which is how the change listener maps
	 * back to bsTypeIds.
	 */
	static final String[] bsTypeNames = new String[] { "早餐前", "早餐后", "午餐前", "午餐后", "晚餐前", "晚餐后" };
	
	// CONTROLLERs
	private ImageButton dateBtn;
	private ImageButton timeBtn;
	private ImageButton submitBtn;
	private ImageButton addValueBtn0;
	private ImageButton addValueBtn1;
	private ImageButton addValueBtn2;
	private ImageButton minusValueBtn0;
	private ImageButton minusValueBtn1;
	private ImageButton minusValueBtn2;
	
	// INTERNALs
	private VolleyTool volleyTool = null;
	/**
	 * Only addRecordDone sets this, after the server accepts a record. closeSelf hands it back to
	 * the caller as the "updated" extra.
	 */
	private boolean updated = false;

	// parameter
	private CommonValues.ExaminationTarget currentExamTarget = null;

	// layout
	private LinearLayout extra;
	private LinearLayout target0;
	private LinearLayout target1;
	private LinearLayout target2;
	private LinearLayout targetRulerContainer0;
	private LinearLayout targetRulerContainer1;
	private LinearLayout targetRulerContainer2;
	private TextView extraTitle;
	private TextView extraValue;
	private TextView targetName0;
	private TextView targetValue0;
	private TextView targetUnit0;
	private TextView targetName1;
	private TextView targetValue1;
	private TextView targetUnit1;
	private TextView targetName2;
	private TextView targetValue2;
	private TextView targetUnit2;
	private EditText dateEditText;
	private EditText timeEditText;
	private RadioGroup extraOption;

	private AlertDialog dateDialog;
	private HorizontalRuler targetRuler0;
	private HorizontalRuler targetRuler1;
	private HorizontalRuler targetRuler2;
	private AlertDialog timeDialog;
	
	/**
	 * Holds the item code of the checked blood-sugar slot, which is sent as the record's item
	 * code. It stays null until it is preselected from the last stored record or picked by the
	 * user, and addRecord will not send while it is empty.
	 */
	private String settedBSTypeId;
	/**
	 * The scroll callbacks write the latest ruler values here. They start at zero, so the BMI
	 * formula waits until both weight and height have reported. Likewise, the blood-pressure
	 * coupling sees diastolic as 0 until ruler 1 reports.
	 */
	private BigDecimal settedTargetValue0 = BigDecimal.valueOf(0);
	private BigDecimal settedTargetValue1 = BigDecimal.valueOf(0);
	private BigDecimal settedTargetValue2 = BigDecimal.valueOf(0);
	/**
	 * The measurement time sent with the record starts at the moment this activity object is
	 * created. Only the confirm buttons of the date and time dialogs change it.
	 */
	private long targetValueGetTimeMillis = System.currentTimeMillis();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initTopBar and init, because both look up its views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_health_index_record);
		// The VolleyTool is created here, before any button exists that could start a request
		// through it.
		this.volleyTool = new VolleyTool(this);
		initTopBar();
		init();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Request processing is paused while the activity is in the background and restarted in
		// onResume.
		this.volleyTool.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This is the counterpart of the stop in onPause.
		this.volleyTool.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending requests tagged by this activity are cancelled before the tool stops, so no
		// response callback reaches a destroyed activity.
		this.volleyTool.cancelAll(AddHealthIndexRecordActivity.REQUEST_TAG);
		this.volleyTool.stop();
	}

	@Override
	public void onBackPressed() {
		// Back goes through closeSelf, so the result extra is set before finishing.
		closeSelf();
	}

	// ==== methods ====
	private void initTopBar() {
		// The top bar is configured only when the base class reports one. Its back arrow closes
		// through the toolbox with a slide-out animation.
		if (isTopBarAwared()) {
			TextView title = getTitleText();
			title.setText(R.string.add_record);
			title.setVisibility(View.VISIBLE);
			ImageButton leftBtn = getLeftBtn();
			leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			leftBtn.setVisibility(View.VISIBLE);
			leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toolbox.closeSelf(AddHealthIndexRecordActivity.this,
							R.anim.in_from_left, R.anim.out_to_right);
				}
			});
		}
	}

	private void init() {
		Bundle bundle = getIntent().getExtras();
		// The caller must pass an ExaminationTarget constant name under "currentTargetExam".
		// valueOf throws IllegalArgumentException for any other name, and NullPointerException
		// when the key is missing.
		String s = bundle.getString("currentTargetExam");
		this.currentExamTarget = CommonValues.ExaminationTarget.valueOf(s);
		this.extra = (LinearLayout)findViewById(R.id.extra);
		this.extraTitle = (TextView)findViewById(R.id.extra_title);
		this.extraValue = (TextView)findViewById(R.id.extra_value);
		this.target0 = (LinearLayout)findViewById(R.id.target_0);
		this.target1 = (LinearLayout)findViewById(R.id.target_1);
		this.target2 = (LinearLayout)findViewById(R.id.target_2);
		this.targetName0 = (TextView)findViewById(R.id.target_name_0);
		this.targetName1 = (TextView)findViewById(R.id.target_name_1);
		this.targetName2 = (TextView)findViewById(R.id.target_name_2);
		this.targetValue0 = (TextView)findViewById(R.id.target_value_0);
		this.targetValue1 = (TextView)findViewById(R.id.target_value_1);
		this.targetValue2 = (TextView)findViewById(R.id.target_value_2);
		this.targetUnit0 = (TextView)findViewById(R.id.target_unit_0);
		this.targetUnit1 = (TextView)findViewById(R.id.target_unit_1);
		this.targetUnit2 = (TextView)findViewById(R.id.target_unit_2);
		this.addValueBtn0 = (ImageButton)findViewById(R.id.add_button_0);
		this.addValueBtn1 = (ImageButton)findViewById(R.id.add_button_1);
		this.addValueBtn2 = (ImageButton)findViewById(R.id.add_button_2);
		this.minusValueBtn0 = (ImageButton)findViewById(R.id.minus_button_0);
		this.minusValueBtn1 = (ImageButton)findViewById(R.id.minus_button_1);
		this.minusValueBtn2 = (ImageButton)findViewById(R.id.minus_button_2);
		this.targetRuler0 = (HorizontalRuler)findViewById(R.id.target_ruler_0);
		this.targetRuler1 = (HorizontalRuler)findViewById(R.id.target_ruler_1);
		this.targetRuler2 = (HorizontalRuler)findViewById(R.id.target_ruler_2);
		this.targetRulerContainer0 = (LinearLayout)findViewById(R.id.target_ruler_container_0);
		this.targetRulerContainer1 = (LinearLayout)findViewById(R.id.target_ruler_container_1);
		this.targetRulerContainer2 = (LinearLayout)findViewById(R.id.target_ruler_container_2);
		this.extraOption = (RadioGroup)findViewById(R.id.extra_option);
		this.dateEditText = (EditText)findViewById(R.id.date);
		this.timeEditText = (EditText)findViewById(R.id.time);
		this.dateBtn = (ImageButton)findViewById(R.id.date_btn);
		this.timeBtn = (ImageButton)findViewById(R.id.time_btn);
		this.submitBtn = (ImageButton)findViewById(R.id.submit_record_btn);

		// hide all targets
		hideAllTargets();

		// user id
		final int userId;
		// The stored user id is parsed once and kept final, so the onMeasured listeners can
		// capture it. An empty preference yields 0, and a non-numeric one would throw
		// NumberFormatException.
		String userIdString = this.toolbox.getSharedPreference(this, "userId");
		if ( ! this.toolbox.isEmptyString(userIdString))
			userId = Integer.parseInt(userIdString);
		else
			userId = 0;

		// display valid embedded examination
		if (CommonValues.ExaminationTarget.HR == this.currentExamTarget) {
			// Heart rate uses a single ruler. Its labels are cleared here and filled by the scroll
			// callback, and the extra row, which only BMI uses, is hidden.
			hideExtra();
			this.target0.setVisibility(View.VISIBLE);
			this.targetName0.setText("");
			this.targetValue0.setText("");
			this.targetUnit0.setText("");
			fillRulerImages(this.targetRulerContainer0, hrDegreeImages);
			this.targetRuler0.installSettings(hrDegreeRange[0], hrDegreeRange[1], hrValueRange[0],
					hrValueRange[1], hrDegreeStep);
			this.targetRuler0.setOnScrollingListener(new MeasuredHorizontalScrollView.OnScrollingListener() {
				@Override
				public void onScrolling(int widthCountPixels, int viewportWidthPixels, int scrollX) {
					String targetName = "心率";
					String targetUnit = "次/分钟";
					// Each scroll reads the ruler into settedTargetValue0 and re-renders it at
					// zero decimals, so 72.6 shows as 73. addRecord later parses and sends that
					// text.
					settedTargetValue0 = targetRuler0.getCurrentValue();
					displayTargetRealtime(hrDegreePrecision, targetName, settedTargetValue0, targetUnit,
							targetName0, targetValue0, targetUnit0);
				}
			});
			this.targetRuler0.setOnMeasuredListener(new MeasuredHorizontalScrollView.OnMeasuredListener() {
				@Override
				public void onMeasured(int widthCountPixels, int viewportWidthPixels) {
					// This runs when the ruler reports its pixel widths and positions it without
					// animation. It uses the last stored heart rate if that is positive, and
					// otherwise the midpoint 110. A JSONException while reading the stored record
					// is ignored and also leads to the midpoint.
					HR hr = null;
					try {
						hr = (HR)UserSpec.getUserLastHealthIndex(AddHealthIndexRecordActivity.this, userId, HR.class);
					} catch (JSONException e) {}
					if (null != hr && hr.getRate() > 0) {
						targetRuler0.navi2Value(hr.getRate(), false/* no animation */);
					} else {
						double defaultValue = (hrValueRange[0] + hrValueRange[1])/2;
						targetRuler0.navi2Value(defaultValue, false/* no animation */);
					}
				}
			});
			this.addValueBtn0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Plus and minus step the ruler with animation instead of editing
					// settedTargetValue0 directly, so the value still comes only from
					// getCurrentValue.
					targetRuler0.stepForward(true/* with animation */);
				}
			});
			this.minusValueBtn0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					targetRuler0.stepBackward(true/* with animation */);
				}
			});
		} else if (CommonValues.ExaminationTarget.BP == this.currentExamTarget) {
			// Blood pressure shows three rulers: systolic (SSY) on ruler 0, diastolic (SZY) on
			// ruler 1 and pulse (MB) on ruler 2. Each starts from the matching field of the stored
			// BP record.
			hideExtra();
			this.target0.setVisibility(View.VISIBLE);
			this.targetName0.setText("");
			this.targetValue0.setText("");
			this.targetUnit0.setText("");
			fillRulerImages(this.targetRulerContainer0, bpHighDegreeImages);
			this.targetRuler0.installSettings(bpHighDegreeRange[0], bpHighDegreeRange[1], bpHighValueRange[0],
					bpHighValueRange[1], bpHighDegreeStep);
			this.targetRuler0.setOnScrollingListener(new MeasuredHorizontalScrollView.OnScrollingListener() {
				@Override
				public void onScrolling(int widthCountPixels, int viewportWidthPixels, int scrollX) {
					String targetName = "高压";
					String targetUnit = "mmHg";
					settedTargetValue0 = targetRuler0.getCurrentValue();
					displayTargetRealtime(0, targetName, settedTargetValue0, targetUnit, targetName0,
							targetValue0, targetUnit0);
					// This keeps systolic above diastolic. When the new systolic value is not
					// above the last diastolic value, ruler 1 is animated to systolic minus 10,
					// e.g. systolic 80 against diastolic 85 moves diastolic to 70.
					if (settedTargetValue0.compareTo(settedTargetValue1) <= 0)
						targetRuler1.navi2Value((targetRuler0.getCurrentValue()).subtract(BigDecimal.valueOf(10)), true
								/* with animation */);
				}
			});
			this.targetRuler0.setOnMeasuredListener(new MeasuredHorizontalScrollView.OnMeasuredListener() {
				@Override
				public void onMeasured(int widthCountPixels, int viewportWidthPixels) {
					// The systolic start uses the stored Ssy field when it is positive.
					BP bp = null;
					try {
						bp = (BP)UserSpec.getUserLastHealthIndex(AddHealthIndexRecordActivity.this, userId, BP.class);
					} catch (JSONException e) {}
					if (null != bp && bp.getSsy() > 0) {
						targetRuler0.navi2Value(bp.getSsy(), false/* no animation */);
					} else {
						// The fallback start is (60 + 260) / 2 = 160.
						double defaultValue = (bpHighValueRange[0] + bpHighValueRange[1])/2;
						targetRuler0.navi2Value(defaultValue, false/* no animation */);
					}
				}
			});
			this.addValueBtn0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					targetRuler0.stepForward(true/* with animation */);
				}
			});
			this.minusValueBtn0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					targetRuler0.stepBackward(true/* with animation */);
				}
			});
			this.target1.setVisibility(View.VISIBLE);
			this.targetName1.setText("");
			this.targetValue1.setText("");
			this.targetUnit1.setText("");
			fillRulerImages(this.targetRulerContainer1, bpLowDegreeImages);
			this.targetRuler1.installSettings(bpLowDegreeRange[0], bpLowDegreeRange[1], bpLowValueRange[0],
					bpLowValueRange[1], bpLowDegreeStep);
			this.targetRuler1.setOnScrollingListener(new MeasuredHorizontalScrollView.OnScrollingListener() {
				@Override
				public void onScrolling(int widthCountPixels, int viewportWidthPixels, int scrollX) {
					String targetName = "低压";
					String targetUnit = "mmHg";
					settedTargetValue1 = targetRuler1.getCurrentValue();
					displayTargetRealtime(0, targetName, settedTargetValue1, targetUnit, targetName1,
							targetValue1, targetUnit1);
					// This mirrors the systolic rule. A diastolic value at or above systolic
					// pushes ruler 0 to diastolic plus 10, e.g. diastolic 120 against systolic 115
					// moves systolic to 130.
					if (settedTargetValue0.compareTo(settedTargetValue1) <= 0)
						targetRuler0.navi2Value((targetRuler1.getCurrentValue()).add(BigDecimal.valueOf(10)), true
								/* with animation */);
				}
			});
			this.targetRuler1.setOnMeasuredListener(new MeasuredHorizontalScrollView.OnMeasuredListener() {
				@Override
				public void onMeasured(int widthCountPixels, int viewportWidthPixels) {
					// The same stored BP record is read again here, this time for its Szy field.
					BP bp = null;
					try {
						bp = (BP)UserSpec.getUserLastHealthIndex(AddHealthIndexRecordActivity.this, userId, BP.class);
					} catch (JSONException e) {}
					if (null != bp && bp.getSzy() > 0) {
						targetRuler1.navi2Value(bp.getSzy(), false/* no animation */);
					} else {
						// The fallback start is (40 + 200) / 2 = 120.
						double defaultValue = (bpLowValueRange[0] + bpLowValueRange[1])/2;
						targetRuler1.navi2Value(defaultValue, false/* no animation */);
					}
				}
			});
			this.addValueBtn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					targetRuler1.stepForward(true/* with animation */);
				}
			});
			this.minusValueBtn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					targetRuler1.stepBackward(true/* with animation */);
				}
			});
			this.target2.setVisibility(View.VISIBLE);
			this.targetName2.setText("");
			this.targetValue2.setText("");
			this.targetUnit2.setText("");
			fillRulerImages(this.targetRulerContainer2, mbDegreeImages);
			this.targetRuler2.installSettings(mbDegreeRange[0], mbDegreeRange[1], mbValueRange[0],
					mbValueRange[1], mbDegreeStep);
			this.targetRuler2.setOnScrollingListener(new MeasuredHorizontalScrollView.OnScrollingListener() {
				@Override
				public void onScrolling(int widthCountPixels, int viewportWidthPixels, int scrollX) {
					String targetName = "脉搏";
					String targetUnit = "次/分钟";
					// Pulse is not coupled to the other two rulers. Like them, it is rendered at
					// zero decimals.
					settedTargetValue2 = targetRuler2.getCurrentValue();
					displayTargetRealtime(0, targetName, settedTargetValue2, targetUnit, targetName2,
							targetValue2, targetUnit2);
				}
			});
			this.targetRuler2.setOnMeasuredListener(new MeasuredHorizontalScrollView.OnMeasuredListener() {
				@Override
				public void onMeasured(int widthCountPixels, int viewportWidthPixels) {
					// The pulse start reads the stored BP record's Mb field, with (40 + 180) / 2 =
					// 110 as fallback.
					BP bp = null;
					try {
						bp = (BP)UserSpec.getUserLastHealthIndex(AddHealthIndexRecordActivity.this, userId, BP.class);
					} catch (JSONException e) {}
					if (null != bp && bp.getMb() > 0) {
						targetRuler2.navi2Value(bp.getMb(), false/* no animation */);
					} else {
						double defaultValue = (mbValueRange[0] + mbValueRange[1])/2;
						targetRuler2.navi2Value(defaultValue, false/* no animation */);
					}
				}
			});
			this.addValueBtn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					targetRuler2.stepForward(true/* with animation */);
				}
			});
			this.minusValueBtn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					targetRuler2.stepBackward(true/* with animation */);
				}
			});
		} else if (CommonValues.ExaminationTarget.BS == this.currentExamTarget) {
			// Blood sugar uses one ruler at one decimal plus a radio group of measurement slots,
			// and the extra row is hidden.
			hideExtra();
			this.target0.setVisibility(View.VISIBLE);
			this.targetName0.setText("");
			this.targetValue0.setText("");
			this.targetUnit0.setText("");
			fillRulerImages(this.targetRulerContainer0, bsDegreeImages);
			this.targetRuler0.installSettings(bsDegreeRange[0], bsDegreeRange[1], bsValueRange[0],
					bsValueRange[1], bsDegreeStep);
			this.targetRuler0.setOnScrollingListener(new MeasuredHorizontalScrollView.OnScrollingListener() {
				@Override
				public void onScrolling(int widthCountPixels, int viewportWidthPixels, int scrollX) {
					String targetName = "血糖";
					String targetUnit = "mmol/L";
					settedTargetValue0 = targetRuler0.getCurrentValue();
					// Values are rounded half-up to one decimal, so a ruler value of 5.45 shows as
					// 5.5.
					displayTargetRealtime(bsDegreePrecision, targetName, settedTargetValue0, targetUnit,
							targetName0, targetValue0, targetUnit0);
				}
			});
			this.targetRuler0.setOnMeasuredListener(new MeasuredHorizontalScrollView.OnMeasuredListener() {
				@Override
				public void onMeasured(int widthCountPixels, int viewportWidthPixels) {
					BS bs = null;
					try {
						bs = (BS)UserSpec.getUserLastHealthIndex(AddHealthIndexRecordActivity.this, userId, BS.class);
					} catch (JSONException e) {}
					if (null != bs && bs.getSugar() > 0) {
						targetRuler0.navi2Value(bs.getSugar(), false/* no animation */);
					} else {
						// The fallback is the value-range midpoint, about 17.2.
						double defaultValue = (bsValueRange[0] + bsValueRange[1])/2;
						targetRuler0.navi2Value(defaultValue, false/* no animation */);
					}
				}
			});
			this.addValueBtn0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					targetRuler0.stepForward(true/* with animation */);
				}
			});
			this.minusValueBtn0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					targetRuler0.stepBackward(true/* with animation */);
				}
			});
			// retrieve last blood sugar time interval id
			BS bs = null;
			// The stored BS record is read once more outside the listeners to preselect its slot.
			// A read failure leaves it null, and then no slot is checked.
			try {
				bs = (BS)UserSpec.getUserLastHealthIndex(AddHealthIndexRecordActivity.this, userId, BS.class);
			} catch (JSONException e) {}
			// fill blood sugar time interval options
			this.extraOption.setVisibility(View.VISIBLE);
			int size = bsTypeIds.length;
			// The selection is reset and the group emptied before rebuilding, so the loop below
			// adds exactly one button per bsTypeIds entry.
			this.settedBSTypeId = null;
			this.extraOption.removeAllViews();
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (int i=0; i < size; ++i) {
				RadioButton button = (RadioButton)inflater.inflate(R.layout.inflate_radio_button, null);
				// The view id equals the array index, so checkedId in the change listener maps
				// straight back to bsTypeIds. A stored item code that matches no entry leaves
				// every button unchecked.
				button.setId(i);
				button.setText(bsTypeNames[i]);
				if (null != bs && bsTypeIds[i].equals(bs.getItemCode())) {
					// The group listener is attached only after this loop, so a preselected slot
					// must assign settedBSTypeId here itself.
					button.setChecked(true);
					this.settedBSTypeId = bsTypeIds[i];
				}
				button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				this.extraOption.addView(button);
			}
			// add on-changed listener
			this.extraOption.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// This relies on checkedId being one of the indices assigned as view ids
					// above.
					settedBSTypeId = bsTypeIds[checkedId];
				}
			});
		} else if (CommonValues.ExaminationTarget.BO == this.currentExamTarget) {
			// Blood oxygen follows the heart-rate pattern with one ruler at one decimal. It starts
			// from the stored oxygen value, or from (85 + 100) / 2 = 92.5.
			hideExtra();
			this.target0.setVisibility(View.VISIBLE);
			this.targetName0.setText("");
			this.targetValue0.setText("");
			this.targetUnit0.setText("");
			fillRulerImages(this.targetRulerContainer0, boDegreeImages);
			this.targetRuler0.installSettings(boDegreeRange[0], boDegreeRange[1], boValueRange[0],
					boValueRange[1], boDegreeStep);
			this.targetRuler0.setOnScrollingListener(new MeasuredHorizontalScrollView.OnScrollingListener() {
				@Override
				public void onScrolling(int widthCountPixels, int viewportWidthPixels, int scrollX) {
					String targetName = "血氧";
					String targetUnit = "%";
					settedTargetValue0 = targetRuler0.getCurrentValue();
					displayTargetRealtime(boDegreePrecision, targetName, settedTargetValue0, targetUnit, targetName0,
							targetValue0, targetUnit0);
				}
			});
			this.targetRuler0.setOnMeasuredListener(new MeasuredHorizontalScrollView.OnMeasuredListener() {
				@Override
				public void onMeasured(int widthCountPixels, int viewportWidthPixels) {
					BO bo = null;
					try {
						bo = (BO)UserSpec.getUserLastHealthIndex(AddHealthIndexRecordActivity.this, userId, BO.class);
					} catch (JSONException e) {}
					if (null != bo && bo.getOxgen() > 0) {
						targetRuler0.navi2Value(bo.getOxgen(), false/* no animation */);
					} else {
						double defaultValue = (boValueRange[0] + boValueRange[1])/2;
						targetRuler0.navi2Value(defaultValue, false/* no animation */);
					}
				}
			});
			this.addValueBtn0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					targetRuler0.stepForward(true/* with animation */);
				}
			});
			this.minusValueBtn0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					targetRuler0.stepBackward(true/* with animation */);
				}
			});
		} else if (CommonValues.ExaminationTarget.BMI == this.currentExamTarget) {
			// BMI shows weight on ruler 0 and height on ruler 1, and keeps the extra row for the
			// computed index, so hideExtra is not called in this branch.
			this.target0.setVisibility(View.VISIBLE);
			this.targetName0.setText("");
			this.targetValue0.setText("");
			this.targetUnit0.setText("");
			fillRulerImages(this.targetRulerContainer0, weightDegreeImages);
			this.targetRuler0.installSettings(weightDegreeRange[0], weightDegreeRange[1], weightValueRange[0],
					weightValueRange[1], weightDegreeStep);
			this.targetRuler0.setOnScrollingListener(new MeasuredHorizontalScrollView.OnScrollingListener() {
				@Override
				public void onScrolling(int widthCountPixels, int viewportWidthPixels, int scrollX) {
					String targetName = "体重";
					String targetUnit = "公斤";
					settedTargetValue0 = targetRuler0.getCurrentValue();
					displayTargetRealtime(weightDegreePrecision, targetName, settedTargetValue0, targetUnit, targetName0,
							targetValue0, targetUnit0);
					// check BMI
					if (settedTargetValue0.compareTo(BigDecimal.ZERO) > 0
							&& settedTargetValue1.compareTo(BigDecimal.ZERO) > 0) {
						// This runs on every weight scroll once both values are positive. Height
						// in cm is divided by 100, and weight is divided by its square. Division
						// needs an explicit scale because BigDecimal otherwise throws
						// ArithmeticException on results such as 70 / 3.0625 = 22.857..., which
						// shows as 22.86.
						int precision = 128; // high precision
						BigDecimal height = ((settedTargetValue1.divide(BigDecimal.valueOf(100.0), precision, RoundingMode.HALF_UP)));
						BigDecimal bmi = (settedTargetValue0.divide(height.multiply(height), precision, RoundingMode.HALF_UP));
						displayExtra("BMI", String.valueOf(bmi.setScale(2, RoundingMode.HALF_UP).doubleValue()));
					}
				}
			});
			this.targetRuler0.setOnMeasuredListener(new MeasuredHorizontalScrollView.OnMeasuredListener() {
				@Override
				public void onMeasured(int widthCountPixels, int viewportWidthPixels) {
					BMI bmi = null;
					try {
						bmi = (BMI)UserSpec.getUserLastHealthIndex(AddHealthIndexRecordActivity.this, userId, BMI.class);
					} catch (JSONException e) {}
					if (null != bmi && bmi.getWeight() > 0) {
						targetRuler0.navi2Value(bmi.getWeight(), false/* no animation */);
					} else {
						// The fallback start is (35 + 200) / 2 = 117.5 kg.
						double defaultValue = (weightValueRange[0] + weightValueRange[1])/2;
						targetRuler0.navi2Value(defaultValue, false/* no animation */);
					}
				}
			});
			this.addValueBtn0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					targetRuler0.stepForward(true/* with animation */);
				}
			});
			this.minusValueBtn0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					targetRuler0.stepBackward(true/* with animation */);
				}
			});
			this.target1.setVisibility(View.VISIBLE);
			this.targetName1.setText("");
			this.targetValue1.setText("");
			this.targetUnit1.setText("");
			fillRulerImages(this.targetRulerContainer1, heightDegreeImages);
			this.targetRuler1.installSettings(heightDegreeRange[0], heightDegreeRange[1], heightValueRange[0],
					heightValueRange[1], heightDegreeStep);
			this.targetRuler1.setOnScrollingListener(new MeasuredHorizontalScrollView.OnScrollingListener() {
				@Override
				public void onScrolling(int widthCountPixels, int viewportWidthPixels, int scrollX) {
					String targetName = "身高";
					String targetUnit = "CM";
					// Height goes into settedTargetValue1 and is shown at one decimal. The BMI
					// block below matches the one in the weight callback, so the index follows
					// whichever ruler moves.
					settedTargetValue1 = targetRuler1.getCurrentValue();
					displayTargetRealtime(weightDegreePrecision, targetName, settedTargetValue1, targetUnit, targetName1,
							targetValue1, targetUnit1);
					// check BMI
					if (settedTargetValue0.compareTo(BigDecimal.ZERO) > 0
							&& settedTargetValue1.compareTo(BigDecimal.ZERO) > 0) {
						int precision = 128; // high precision
						BigDecimal height = ((settedTargetValue1.divide(BigDecimal.valueOf(100.0), precision, RoundingMode.HALF_UP)));
						BigDecimal bmi = (settedTargetValue0.divide(height.multiply(height), precision, RoundingMode.HALF_UP));
						displayExtra("BMI", String.valueOf(bmi.setScale(2, RoundingMode.HALF_UP).doubleValue()));
					}
				}
			});
			this.targetRuler1.setOnMeasuredListener(new MeasuredHorizontalScrollView.OnMeasuredListener() {
				@Override
				public void onMeasured(int widthCountPixels, int viewportWidthPixels) {
					BMI bmi = null;
					try {
						bmi = (BMI)UserSpec.getUserLastHealthIndex(AddHealthIndexRecordActivity.this, userId, BMI.class);
					} catch (JSONException e) {}
					// The height start uses the stored height when it is positive.
					if (null != bmi && bmi.getHeight() > 0) {
						targetRuler1.navi2Value(bmi.getHeight(), false/* no animation */);
					} else {
						// The fallback start is (100 + 220) / 2 = 160 cm.
						double defaultValue = (heightValueRange[0] + heightValueRange[1])/2;
						targetRuler1.navi2Value(defaultValue, false/* no animation */);
					}
				}
			});
			this.addValueBtn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					targetRuler1.stepForward(true/* with animation */);
				}
			});
			this.minusValueBtn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					targetRuler1.stepBackward(true/* with animation */);
				}
			});
			// initial BMI
			double height = ((heightDegreeRange[0] + heightDegreeRange[1])/2/100.0);
			// Before the scroll callbacks run, the row is seeded from the degree-range midpoints.
			// Height (70 + 250) / 2 / 100 = 1.6 m and weight (0 + 230) / 2 = 115 kg give 115 /
			// 2.56 = 44.921875, which shows as 44.92.
			double weight = (weightDegreeRange[0] + weightDegreeRange[1])/2;
			displayExtra("BMI", String.valueOf(BigDecimal.valueOf(weight/(height*height)).setScale(2, RoundingMode.HALF_UP).doubleValue()));
		}

		// display the datetime
		displayDatetime();

		// add listeners
		this.dateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDateDialog();
			}
		});
		this.timeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTimeDialog();
			}
		});
		// The submit button is the only path to addRecord.
		this.submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addRecord();
			}
		});
	}

	private void hideExtra() {
		this.extra.setVisibility(View.GONE);
	}

	/**
	 * Only BMI uses this row, showing for example the title "BMI" with the value "22.86".
	 */
	private void displayExtra(String title, String value) {
		this.extra.setVisibility(View.VISIBLE);
		this.extraTitle.setText(title);
		this.extraValue.setText(value);
	}

	/**
	 * Renders a ruler value into the three labels. Precision 0 rounds half-up to an integer. A
	 * positive precision keeps that many decimals through doubleValue, so 5.46 at one decimal
	 * becomes "5.5" and 5 becomes "5.0". A negative precision rounds to a multiple of ten to the
	 * power of its magnitude. addRecord sends the resulting text as the record value.
	 */
	private void displayTargetRealtime(int targetPrecision, String targetName, BigDecimal targetValue, String targetUnit,
			TextView targetNameText, TextView targetValueText, TextView targetUnitText) {
		targetNameText.setText(targetName);
		targetUnitText.setText(targetUnit);
		String decidedValue;
		if (0 == targetPrecision) {
			BigDecimal temp = (targetValue.setScale(0, RoundingMode.HALF_UP));
			decidedValue = String.valueOf(temp.intValue());
		} else if (targetPrecision < 0) {
			// For precision -2 the divider becomes 100, so 1234 / 100 = 12.34 rounds to 12 and
			// multiplies back to 1200.
			int digits = Math.abs(targetPrecision);
			int divider = 1;
			for (int i=0; i < digits; ++i)
				divider *= 10;
			BigDecimal temp = (targetValue.divide(BigDecimal.valueOf(divider), 0, RoundingMode.HALF_UP));
			temp = temp.multiply(BigDecimal.valueOf(divider));
			decidedValue = String.valueOf(temp.intValue());
		} else {
			// ROUND_HALF_UP is the legacy int constant for the same rule as RoundingMode.HALF_UP
			// used elsewhere.
			BigDecimal temp = targetValue.setScale(targetPrecision, BigDecimal.ROUND_HALF_UP);
			decidedValue = String.valueOf(temp.doubleValue());
		}
		targetValueText.setText(decidedValue);
	}

	/**
	 * Builds parallel itemCodes and values arrays for the current target from the rendered value
	 * texts. It copies them into UserSpec's last-value store when a user id is known, then
	 * validates and posts them.
	 */
	private void addRecord() {
		// user id
		int userId = 0;
		String userIdString = this.toolbox.getSharedPreference(this, "userId");
		if ( ! this.toolbox.isEmptyString(userIdString))
			userId = Integer.parseInt(userIdString);
		String[] itemCodes = null;
		String[] values = null;
		// Heart rate sends one value under item code XL. Its text was rendered at zero decimals,
		// which is the form Integer.parseInt accepts.
		if (CommonValues.ExaminationTarget.HR == this.currentExamTarget) {
			itemCodes = new String[1];
			values = new String[1];
			itemCodes[0] = "XL";
			values[0] = this.targetValue0.getText().toString();
			// update local records
			if (userId > 0) {
				HR hr = new HR(null);
				hr.setRate(Integer.parseInt(values[0]));
				try {
					UserSpec.setUserLastHealthIndex(AddHealthIndexRecordActivity.this, userId, hr);
				} catch (JSONException e) {}
			}
		} else if (CommonValues.ExaminationTarget.BP == this.currentExamTarget) {
			// There are three parallel entries, SSY, SZY and MB, in ruler order 0, 1 and 2. Index
			// i of itemCodes pairs with index i of values.
			itemCodes = new String[3];
			values = new String[3];
			itemCodes[0] = "SSY";
			values[0] = this.targetValue0.getText().toString();
			itemCodes[1] = "SZY";
			values[1] = this.targetValue1.getText().toString();
			itemCodes[2] = "MB";
			values[2] = this.targetValue2.getText().toString();
			// update local records
			if (userId > 0) {
				BP bp = new BP(null);
				bp.setSsy(Integer.parseInt(values[0]));
				bp.setSzy(Integer.parseInt(values[1]));
				bp.setMb(Integer.parseInt(values[2]));
				try {
					UserSpec.setUserLastHealthIndex(AddHealthIndexRecordActivity.this, userId, bp);
				} catch (JSONException e) {}
			}
		} else if (CommonValues.ExaminationTarget.BS == this.currentExamTarget) {
			itemCodes = new String[1];
			values = new String[1];
			// For blood sugar the item code is the chosen slot, not a fixed code.
			itemCodes[0] = this.settedBSTypeId;
			values[0] = this.targetValue0.getText().toString();
			// update local records
			if (userId > 0) {
				BS bs = new BS(null);
				bs.setItemCode(this.settedBSTypeId);
				// Blood sugar is parsed as a double because it was rendered with one decimal.
				bs.setSugar(Double.parseDouble(values[0]));
				try {
					UserSpec.setUserLastHealthIndex(AddHealthIndexRecordActivity.this, userId, bs);
				} catch (JSONException e) {}
			}
		} else if (CommonValues.ExaminationTarget.BO == this.currentExamTarget) {
			itemCodes = new String[1];
			values = new String[1];
			itemCodes[0] = "XY";
			values[0] = this.targetValue0.getText().toString();
			// update local records
			if (userId > 0) {
				BO bo = new BO(null);
				bo.setOxgen(Double.parseDouble(values[0]));
				try {
					UserSpec.setUserLastHealthIndex(AddHealthIndexRecordActivity.this, userId, bo);
				} catch (JSONException e) {}
			}
		} else if (CommonValues.ExaminationTarget.BMI == this.currentExamTarget) {
			// Only weight (TZ) and height (SG) are sent. BMI is recomputed in double arithmetic
			// from the same texts, rounded to two decimals, and kept only in the local record,
			// e.g. "70.0" and "175.0" give 1.75 m and 22.86.
			String weightString = this.targetValue0.getText().toString();
			String heightString = this.targetValue1.getText().toString();
			double height = (Double.parseDouble(heightString)/100.0);
			double bmi = (BigDecimal.valueOf((Double.parseDouble(weightString))/(height*height))
					.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
			itemCodes = new String[2];
			values = new String[2];
			itemCodes[0] = "TZ";
			values[0] = weightString;
			itemCodes[1] = "SG";
			values[1] = heightString;
			double lastWeight = Double.parseDouble(weightString);
			double lastHeight = Double.parseDouble(heightString);
			// update local records
			if (userId > 0) {
				BMI bmiToStore = new BMI(null);
				bmiToStore.setHeight(lastHeight);
				bmiToStore.setWeight(lastWeight);
				bmiToStore.setBmi(bmi);
				try {
					UserSpec.setUserLastHealthIndex(AddHealthIndexRecordActivity.this, userId, bmiToStore);
				} catch (JSONException e) {}
			}
		}

		// verify data time
		if (this.targetValueGetTimeMillis > System.currentTimeMillis()) {
			// A measurement time later than now, which the date or time dialog can set, stops the
			// submit with a toast.
			displayToast("数据采集时间不能晚于现在时间", Toast.LENGTH_SHORT);
			return; // *** EXIT ***
		}

		// verify blood sugar time interval
		if (CommonValues.ExaminationTarget.BS == this.currentExamTarget) {
			// A blood-sugar record also needs a chosen slot before anything is sent.
			if (this.toolbox.isEmptyString(this.settedBSTypeId)) {
				displayToast("请指定血糖采集时间段", Toast.LENGTH_SHORT);
				return; // *** EXIT ***
			}
		}

		// url
		String appServiceUrl = this.toolbox.getAppServiceUrl(this);
		String token = this.toolbox.getSharedPreference(this, "token");
		// The button is disabled while this request is pending so a second tap cannot submit
		// again. Both response callbacks re-enable it.
		this.submitBtn.setEnabled(false);
		// submit
		HttpRPC.requestAddExaminationRecord(this.volleyTool, appServiceUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						submitBtn.setEnabled(true);
						boolean success = false;
						String error = null;
						if ( ! toolbox.isEmptyString(response)) {
							try {
								JSONObject json = toolbox.buildJSONObject(response);
								// Success requires status 1 in the JSON reply. Any other status
								// shows the server's error text if there is one. An empty or
								// unparsable reply falls back to the generic failure toast.
								if (1 == json.optInt("status", 0)) {
									success = true;
								} else {
									error = json.optString("error", "");
								}
							} catch (JSONException e) {}
						}
						if ( ! success) {
							if ( ! toolbox.isEmptyString(error)) {
								displayToast(error, Toast.LENGTH_SHORT);
							} else {
								displayToast("记录保存失败", Toast.LENGTH_SHORT);
							}
						} else {
							addRecordDone();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// When the toolbox reports debug mode the whole VolleyError is logged,
						// otherwise only its message. Either way the button is re-enabled and an
						// error toast is shown.
						if (toolbox.isDebugMode(AddHealthIndexRecordActivity.this)) {
							toolbox.debug(AddHealthIndexRecordActivity.this, "", error);
						} else {
							toolbox.debug(AddHealthIndexRecordActivity.this, error.getMessage());
						}
						submitBtn.setEnabled(true);
						displayToast("发送数据出错", Toast.LENGTH_SHORT);
					}
				}, 
				token,
				this.currentExamTarget,
				itemCodes,
				values,
				"", // extra
				this.targetValueGetTimeMillis,
				REQUEST_TAG
				);
	}

	/**
	 * This runs only after a confirmed save: it marks the result as updated and refreshes the
	 * stored profile, whose callbacks close the activity.
	 */
	private void addRecordDone() {
		displayToast("记录保存成功", Toast.LENGTH_SHORT);
		// set flag
		this.updated = true;
		// load new profile
		reloadProfile();
	}
	
	/**
	 * Fetches the profile with the saved token and stores it under the userId the reply carries. A
	 * reply with a positive userId, or any network error, closes the activity. An empty,
	 * unparsable or id-less reply leaves it open.
	 */
	private void reloadProfile() {
		String token = this.toolbox.getSharedPreference(this, "token");
		String appServiceUrl = this.toolbox.getAppServiceUrl(this);
		// The anonymous listeners capture this as the Context for UserSpec and the toolbox.
		final Context activity = this;
		HttpRPC.requestProfileQuery(this.volleyTool, appServiceUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if ( ! toolbox.isEmptyString(response)) {
							try {
								JSONObject json = toolbox.buildJSONObject(response);
								int userId = json.optInt("userId", 0);
								if (userId > 0) {
									UserSpec.setUserProfile(activity, userId, json);
									// close self
									closeSelf();
								}
							} catch (JSONException e) {}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (toolbox.isDebugMode(activity)) {
							toolbox.debug(activity, "", error);
						} else {
							toolbox.debug(activity, error.getMessage());
						}
						// close self
						closeSelf();
					}
				},
				token, REQUEST_TAG);
	}

	/**
	 * Replaces the container's children with one ImageView per drawable, in array order, so index
	 * 0 is the leftmost segment of the scale. Each image wraps its width and fills the container's
	 * height.
	 */
	private void fillRulerImages(LinearLayout container, int[] imageResIds) {
		container.removeAllViews();
		int size = imageResIds.length;
		for (int i=0; i < size; ++i) {
			ImageView image = new ImageView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL | Gravity.LEFT;
			image.setLayoutParams(lp);
			image.setBackgroundResource(imageResIds[i]);
			container.addView(image);
		}
	}

	/**
	 * Shows a bottom-anchored date picker that edits a private Calendar copy of
	 * targetValueGetTimeMillis. Only confirm writes that copy back and refreshes the date and time
	 * fields, so close and cancel discard the edit.
	 */
	private void openDateDialog() {
		// remove previous
		if (null != this.dateDialog && this.dateDialog.isShowing())
			this.dateDialog.dismiss();
		// create alert dialog
		this.dateDialog = new AlertDialog.Builder(this).create();
		// set position
		Window window = this.dateDialog.getWindow();
		// The window sits at the bottom and, once shown, is stretched to the display width given
		// by the toolbox.
		window.setGravity(Gravity.BOTTOM);
		this.dateDialog.show();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = this.toolbox.getDisplayWidth(this);
		window.setAttributes(lp);
		// build dialog view
		View view = this.toolbox.buildAlertDialog(this, this.dateDialog, R.layout.dialog_datepicker, null);
		ImageButton closeBtn = (ImageButton)view.findViewById(R.id.close_btn);
		DatePicker datePicker = (DatePicker)view.findViewById(R.id.date_picker);
		ImageButton confirmBtn = (ImageButton)view.findViewById(R.id.confirm_btn);
		ImageButton cancelBtn = (ImageButton)view.findViewById(R.id.cancel_btn);
		// init date time
		final Calendar calendar = Calendar.getInstance(Locale.getDefault());
		// Seeding from the current measurement time keeps its hour and minute, so changing only
		// the date leaves the time of day unchanged.
		calendar.setTimeInMillis(this.targetValueGetTimeMillis);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		// add listeners
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddHealthIndexRecordActivity.this.dateDialog.dismiss();
				AddHealthIndexRecordActivity.this.dateDialog = null;
			}
		});
		// Calendar and DatePicker both use zero-based months, so the month passes through
		// unchanged in both directions.
		datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, monthOfYear);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			}
		});
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog reference is cleared after dismissal, so the next open builds a fresh
				// dialog.
				AddHealthIndexRecordActivity.this.targetValueGetTimeMillis = calendar.getTimeInMillis();
				AddHealthIndexRecordActivity.this.displayDatetime();
				AddHealthIndexRecordActivity.this.dateDialog.dismiss();
				AddHealthIndexRecordActivity.this.dateDialog = null;
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddHealthIndexRecordActivity.this.dateDialog.dismiss();
				AddHealthIndexRecordActivity.this.dateDialog = null;
			}
		});
	}

	/**
	 * Works like openDateDialog, but for hour and minute. The local Calendar is seeded with the
	 * current measurement time, so the date part is kept, and only confirm commits the change.
	 */
	private void openTimeDialog() {
		// remove previous
		if (null != this.timeDialog && this.timeDialog.isShowing())
			this.timeDialog.dismiss();
		// create alert dialog
		this.timeDialog = new AlertDialog.Builder(this).create();
		// set position
		Window window = this.timeDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		this.timeDialog.show();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = this.toolbox.getDisplayWidth(this);
		window.setAttributes(lp);
		// build dialog view
		View view = this.toolbox.buildAlertDialog(this, this.timeDialog, R.layout.dialog_timepicker, null);
		ImageButton closeBtn = (ImageButton)view.findViewById(R.id.close_btn);
		TimePicker timePicker = (TimePicker)view.findViewById(R.id.time_picker);
		ImageButton confirmBtn = (ImageButton)view.findViewById(R.id.confirm_btn);
		ImageButton cancelBtn = (ImageButton)view.findViewById(R.id.cancel_btn);
		// init date time
		final Calendar calendar = Calendar.getInstance(Locale.getDefault());
		calendar.setTimeInMillis(this.targetValueGetTimeMillis);
		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		// add listeners
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddHealthIndexRecordActivity.this.timeDialog.dismiss();
				AddHealthIndexRecordActivity.this.timeDialog = null;
			}
		});
		// 24-hour mode matches the HH pattern that displayDatetime uses.
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(hourOfDay);
		timePicker.setCurrentMinute(minute);
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker timePicker,
					int hourOfDay, int minute) {
				// Seconds and milliseconds keep their values from the seed time. Only the hour and
				// minute change.
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
			}
		});
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddHealthIndexRecordActivity.this.targetValueGetTimeMillis = calendar.getTimeInMillis();
				AddHealthIndexRecordActivity.this.displayDatetime();
				AddHealthIndexRecordActivity.this.timeDialog.dismiss();
				AddHealthIndexRecordActivity.this.timeDialog = null;
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddHealthIndexRecordActivity.this.timeDialog.dismiss();
				AddHealthIndexRecordActivity.this.timeDialog = null;
			}
		});
	}

	/**
	 * Writes the measurement time into the two text fields as yyyy-MM-dd and HH:mm, so 2:05 pm
	 * shows as 14:05.
	 */
	private void displayDatetime() {
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		calendar.setTimeInMillis(this.targetValueGetTimeMillis);
		String date = dateFormat.format(calendar.getTime());
		String time = timeFormat.format(calendar.getTime());
		this.dateEditText.setText(date);
		this.timeEditText.setText(time);
	}

	/**
	 * This is the starting state; init then shows only the sections the chosen target needs. The
	 * extra row is handled separately by hideExtra or displayExtra.
	 */
	private void hideAllTargets() {
		this.target0.setVisibility(View.GONE);
		this.target1.setVisibility(View.GONE);
		this.target2.setVisibility(View.GONE);
		this.extraOption.setVisibility(View.GONE);
	}

	/**
	 * The result code is always RESULT_OK. The "updated" boolean extra is what tells the caller
	 * whether a record was saved.
	 */
	private void closeSelf() {
		Intent data = new Intent();
		data.putExtra("updated", this.updated);
		setResult(RESULT_OK, data);
		finish();
	}

}
