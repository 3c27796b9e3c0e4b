/*
 * Reads one measurement from a HealthMeter opened for the examination target named in the
 * "currentTargetExam" extra, shows it, and submits it as an examination record through HttpRPC.
 * Control runs from init, to readMeter on the read button, to addRecord on the save button, to the
 * Volley listeners, which on success set updated and call closeSelf. readMeter fills the parallel
 * itemCodes and values arrays and readTimeMillis, and addRecord sends them as they are. For blood
 * sugar, addRecord first puts the chosen time-interval id in the first item code. The VolleyTool
 * starts in onResume, stops in onPause, and has its tagged requests cancelled in onDestroy.
 */
package com.talrerio.health.patient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.constant.CommonValues;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

import healthmeter.HealthMeter;

/**
 * 自动采集：从测量设备读取当前指标的读数并显示，保存时与手工录入发送同一检查记录请求
 */
public class AutoCollectActivity extends LocalTopBarActivity {
	/**
	 * Every request this screen sends carries this tag, so onDestroy cancels exactly the ones
	 * still pending.
	 */
	private static final String REQUEST_TAG = AutoCollectActivity.class.getName();

	// CONTROLLERs
	private Button readBtn;
	private Button saveBtn;

	// INTERNALs
	private VolleyTool volleyTool = null;
	/** 保存成功后置位，经"updated"返回调用者 */
	private boolean updated = false;

	// parameter
	private CommonValues.ExaminationTarget currentExamTarget = null;

	// layout
	private TextView readingText;
	/**
	 * Visible only for BS, and then filled in init with one radio button per entry of
	 * AddHealthIndexRecordActivity.bsTypeIds.
	 */
	private RadioGroup bsTypeOption;

	/** 测量设备 */
	private HealthMeter meter;
	/** 读数的检查项目代码（血糖为所选时间段ID，保存时填入），与values按下标对应 */
	private String[] itemCodes;
	/** 读数的各值，读取前为null */
	private String[] values;
	/** 读数的采集时间 */
	private long readTimeMillis;
	/** 所选血糖采集时间段ID */
	private String settedBSTypeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_collect);
		this.volleyTool = new VolleyTool(this);
		initTopBar();
		init();
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.volleyTool.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.volleyTool.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.volleyTool.cancelAll(AutoCollectActivity.REQUEST_TAG);
		this.volleyTool.stop();
	}

	@Override
	public void onBackPressed() {
		closeSelf();
	}

	// ==== methods ====
	private void initTopBar() {
		if (isTopBarAwared()) {
			TextView title = getTitleText();
			title.setText("自动采集");
			title.setVisibility(View.VISIBLE);
			ImageButton leftBtn = getLeftBtn();
			leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			leftBtn.setVisibility(View.VISIBLE);
			leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toolbox.closeSelf(AutoCollectActivity.this,
							R.anim.in_from_left, R.anim.out_to_right);
				}
			});
		}
	}

	private void init() {
		Bundle bundle = getIntent().getExtras();
		String s = bundle.getString("currentTargetExam");
		// valueOf throws IllegalArgumentException when the extra is not the name of an
		// ExaminationTarget constant, and NullPointerException when it is absent, so the caller
		// must always pass it.
		this.currentExamTarget = CommonValues.ExaminationTarget.valueOf(s);
		this.meter = HealthMeter.connect(this.currentExamTarget.name());
		this.readingText = (TextView)findViewById(R.id.reading_text);
		this.bsTypeOption = (RadioGroup)findViewById(R.id.bs_type_option);
		this.readBtn = (Button)findViewById(R.id.read_btn);
		this.saveBtn = (Button)findViewById(R.id.save_btn);

		// blood sugar time interval options
		if (CommonValues.ExaminationTarget.BS == this.currentExamTarget) {
			this.bsTypeOption.setVisibility(View.VISIBLE);
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (int i=0; i < AddHealthIndexRecordActivity.bsTypeIds.length; ++i) {
				RadioButton button = (RadioButton)inflater.inflate(R.layout.inflate_radio_button, null);
				// Each button's id is its index into bsTypeIds, which lets the listener map
				// checkedId straight back to a type id; checking the third button gives checkedId
				// 2 and so bsTypeIds[2].
				button.setId(i);
				button.setText(AddHealthIndexRecordActivity.bsTypeNames[i]);
				button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				this.bsTypeOption.addView(button);
			}
			this.bsTypeOption.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					settedBSTypeId = AddHealthIndexRecordActivity.bsTypeIds[checkedId];
				}
			});
		}

		// add listeners
		this.readBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				readMeter();
			}
		});
		this.saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addRecord();
			}
		});
	}

	/**
	 * 从设备读取读数：按手工录入的精度格式化各值（心率、血压取整，其余保留一位小数）并显示
	 */
	private void readMeter() {
		// A null reading means nothing was read: the earlier values, text and save button state
		// stay as they were.
		double[] reading = this.meter.read();
		if (null == reading) {
			displayToast("未读取到测量数据", Toast.LENGTH_SHORT);
			return; // *** EXIT ***
		}
		String[] names = null;
		String[] units = null;
		int[] precisions = null;
		// Each branch sets four arrays of equal length, one slot per value. The reading must hold
		// at least that many numbers in the same order; for BP that is high pressure, low
		// pressure, then pulse.
		if (CommonValues.ExaminationTarget.HR == this.currentExamTarget) {
			this.itemCodes = new String[] { "XL" };
			names = new String[] { "心率" };
			units = new String[] { "次/分钟" };
			precisions = new int[] { 0 };
		} else if (CommonValues.ExaminationTarget.BP == this.currentExamTarget) {
			this.itemCodes = new String[] { "SSY", "SZY", "MB" };
			names = new String[] { "高压", "低压", "脉搏" };
			units = new String[] { "mmHg", "mmHg", "次/分钟" };
			precisions = new int[] { 0, 0, 0 };
		} else if (CommonValues.ExaminationTarget.BS == this.currentExamTarget) {
			// Left null here because the blood-sugar item code is the chosen time-interval id,
			// which addRecord fills in just before sending.
			this.itemCodes = new String[] { null };
			names = new String[] { "血糖" };
			units = new String[] { "mmol/L" };
			precisions = new int[] { 1 };
		} else if (CommonValues.ExaminationTarget.BO == this.currentExamTarget) {
			this.itemCodes = new String[] { "XY" };
			names = new String[] { "血氧" };
			units = new String[] { "%" };
			precisions = new int[] { 1 };
		} else if (CommonValues.ExaminationTarget.BMI == this.currentExamTarget) {
			this.itemCodes = new String[] { "TZ", "SG" };
			names = new String[] { "体重", "身高" };
			units = new String[] { "公斤", "CM" };
			precisions = new int[] { 1, 1 };
		}
		this.values = new String[this.itemCodes.length];
		StringBuilder text = new StringBuilder("");
		for (int i=0; i < this.values.length; ++i) {
			// BigDecimal.valueOf starts from the double's shortest decimal text, so HALF_UP rounds
			// what a person would read: 5.25 with precision 1 gives "5.3", 72.5 with precision 0
			// gives "73", and toPlainString never uses exponent notation.
			this.values[i] = BigDecimal.valueOf(reading[i]).setScale(precisions[i], RoundingMode.HALF_UP).toPlainString();
			if (i > 0)
				text.append("\n");
			text.append(names[i]).append(" ").append(this.values[i]).append(" ").append(units[i]);
		}
		// The time is taken when the reading is shown, not when it is saved, so a record saved
		// later keeps the time of measuring.
		this.readTimeMillis = System.currentTimeMillis();
		this.readingText.setText(text.toString());
		// Saving is enabled only after values exist.
		this.saveBtn.setEnabled(true);
	}

	private void addRecord() {
		// verify blood sugar time interval
		if (CommonValues.ExaminationTarget.BS == this.currentExamTarget) {
			if (this.toolbox.isEmptyString(this.settedBSTypeId)) {
				displayToast("请指定血糖采集时间段", Toast.LENGTH_SHORT);
				return; // *** EXIT ***
			}
			// Overwrites the null slot set by readMeter; picking another interval and saving again
			// replaces it.
			this.itemCodes[0] = this.settedBSTypeId;
		}

		// url
		String appServiceUrl = this.toolbox.getAppServiceUrl(this);
		String token = this.toolbox.getSharedPreference(this, "token");
		// Disabled while the request is in flight so a second tap cannot send a duplicate record;
		// both listeners enable it again.
		this.saveBtn.setEnabled(false);
		// submit
		HttpRPC.requestAddExaminationRecord(this.volleyTool, appServiceUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						saveBtn.setEnabled(true);
						boolean success = false;
						String error = null;
						if ( ! toolbox.isEmptyString(response)) {
							try {
								JSONObject json = toolbox.buildJSONObject(response);
								// Only status 1 counts as success, and a missing status defaults
								// to 0. A body that is not JSON leaves success false and error
								// null, so the generic failure toast appears.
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
							displayToast("记录保存成功", Toast.LENGTH_SHORT);
							updated = true;
							closeSelf();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Debug mode logs the whole VolleyError with its stack trace; otherwise
						// only its message is logged.
						if (toolbox.isDebugMode(AutoCollectActivity.this)) {
							toolbox.debug(AutoCollectActivity.this, "", error);
						} else {
							toolbox.debug(AutoCollectActivity.this, error.getMessage());
						}
						saveBtn.setEnabled(true);
						displayToast("发送数据出错", Toast.LENGTH_SHORT);
					}
				},
				token,
				this.currentExamTarget,
				this.itemCodes,
				this.values,
				"", // extra
				this.readTimeMillis,
				REQUEST_TAG
				);
	}

	/**
	 * 总是返回RESULT_OK，是否保存了记录由"updated"告知调用者
	 */
	private void closeSelf() {
		// Back and a successful save both end here, so the caller gets the updated flag. The
		// top-bar arrow finishes through toolbox.closeSelf instead and sets no result.
		Intent data = new Intent();
		data.putExtra("updated", this.updated);
		setResult(RESULT_OK, data);
		finish();
	}

}
