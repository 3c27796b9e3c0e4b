/*
 * Checks the refusals and edge cases of the health screens with the static helpers imported from
 * HealthJobsTest. The tests cover a rejected manual entry, an auto-collect save without a reading
 * or a period, deleting a blood-pressure record that another device already removed, and the score
 * and report of a user without records. Each one ends by comparing what the screen shows with the
 * server's stored rows, fetched through the local serverRecords.
 */
package com.talrerio.health.patient;

import static com.talrerio.health.patient.HealthJobsTest.addOnServer;
import static com.talrerio.health.patient.HealthJobsTest.api;
import static com.talrerio.health.patient.HealthJobsTest.apiLogin;
import static com.talrerio.health.patient.HealthJobsTest.charts;
import static com.talrerio.health.patient.HealthJobsTest.chartValues;
import static com.talrerio.health.patient.HealthJobsTest.clickRow;
import static com.talrerio.health.patient.HealthJobsTest.lastToast;
import static com.talrerio.health.patient.HealthJobsTest.list;
import static com.talrerio.health.patient.HealthJobsTest.openFromTargetIndex;
import static com.talrerio.health.patient.HealthJobsTest.rowTexts;
import static com.talrerio.health.patient.HealthJobsTest.ruler;
import static com.talrerio.health.patient.HealthJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioGroup;

import cn.trinea.android.common.view.DropDownListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import healthmeter.HealthMeter;
import stubserver.Store;
import stubserver.User;

/** The rules and error paths under the health jobs. */
public class HealthRulesTest extends AppTestCase {

	/**
	 * Submits twice and expects a refusal each time: first without a period, then with a period
	 * but tomorrow's date. After both, the screen is still open and nothing is stored.
	 */
	@Test
	public void manualEntryNeedsABloodSugarPeriodAndAPastTime() throws Exception {
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		HealthIndexActivity bs = openFromTargetIndex(main, "血糖");
		clickRow(list(bs, R.id.commands_list), "手工录入");
		AddHealthIndexRecordActivity add = AppDriver.follow(AddHealthIndexRecordActivity.class, WAIT);
		ruler(add, R.id.target_ruler_0).navi2Value(5.6, false);

		click(add, R.id.submit_record_btn);
		assertTrue(AppDriver.idleUntil(() -> "请指定血糖采集时间段".equals(lastToast()), WAIT));

		((RadioGroup) add.findViewById(R.id.extra_option)).getChildAt(1).performClick();
		click(add, R.id.date_btn);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
				tomorrow.get(Calendar.DAY_OF_MONTH));
		dialog.findViewById(R.id.confirm_btn).performClick();
		// %tF formats the calendar as yyyy-MM-dd, the text the date view must show.
		assertEquals(String.format("%tF", tomorrow), text(add, R.id.date));
		click(add, R.id.submit_record_btn);
		assertTrue(AppDriver.idleUntil(() -> "数据采集时间不能晚于现在时间".equals(lastToast()), WAIT));

		// Idles for 300 ms with a condition that never holds, giving a late submit time to finish
		// before the checks below.
		AppDriver.idleUntil(() -> false, 300);
		assertFalse(add.isFinishing());
		assertEquals(0, serverRecords("bs").length());
	}

	/**
	 * A read with nothing queued shows a toast and leaves save disabled. The queued 6.26 is shown
	 * and stored as 6.3, and only after choosing the fifth period does the save go through, stored
	 * as XT5.
	 */
	@Test
	public void autoCollectSavesOnlyARealReadingWithItsPeriod() throws Exception {
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		HealthIndexActivity bs = openFromTargetIndex(main, "血糖");
		clickRow(list(bs, R.id.commands_list), "自动采集");
		AutoCollectActivity collect = AppDriver.follow(AutoCollectActivity.class, WAIT);

		click(collect, R.id.read_btn);
		assertTrue(AppDriver.idleUntil(() -> "未读取到测量数据".equals(lastToast()), WAIT));
		assertFalse(collect.findViewById(R.id.save_btn).isEnabled());

		HealthMeter.putReading("BS", 6.26);
		click(collect, R.id.read_btn);
		assertEquals("血糖 6.3 mmol/L", text(collect, R.id.reading_text));
		click(collect, R.id.save_btn);
		assertTrue(AppDriver.idleUntil(() -> "请指定血糖采集时间段".equals(lastToast()), WAIT));
		assertEquals(0, serverRecords("bs").length());

		((RadioGroup) collect.findViewById(R.id.bs_type_option)).getChildAt(4).performClick();
		click(collect, R.id.save_btn);
		assertTrue(AppDriver.idleUntil(collect::isFinishing, WAIT));
		JSONArray stored = serverRecords("bs");
		assertEquals(1, stored.length());
		assertEquals("XT5", stored.getJSONObject(0).getString("itemCode"));
		assertEquals(6.3, stored.getJSONObject(0).getDouble("data"), 0);
	}

	/**
	 * Eleven bp measurements: high values 110 to 120, each i+1 minutes old, so 110 is the newest.
	 * The list pages by measurement, so row 10 is 120.
	 */
	@Test
	public void bloodPressurePagesByMeasurementAndARecordGoneElsewhereCannotBeDeleted() throws Exception {
		String token = apiLogin(SEED_PHONE, SEED_PASSWORD);
		for (int i = 0; i < 11; i++) {
			addOnServer(token, "bp", "SSY,SZY,MB", (110 + i) + ",75,68", System.currentTimeMillis() - (i + 1) * 60000L);
		}
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		HealthIndexActivity bp = openFromTargetIndex(main, "血压");
		clickRow(list(bp, R.id.commands_list), "全部数据");
		HealthIndexDataListActivity records = AppDriver.follow(HealthIndexDataListActivity.class, WAIT);
		ListView data = list(records, R.id.data_list);
		// ten measurements a page, each row with its three values
		assertTrue(AppDriver.idleUntil(() -> rowTexts(data).size() == 10, WAIT));
		((DropDownListView) data).onBottom();
		assertTrue(AppDriver.idleUntil(() -> rowTexts(data).size() == 11, WAIT));
		assertEquals("高压: 120mmHg", rowTexts(data).get(10));

		// the newest is deleted from another device first
		int runningNumber = serverRecords("bp").getJSONObject(0).getInt("runningNumber");
		assertEquals(1, api("/open/data/manage.htm", "token", token, "method", "del", "id", String.valueOf(runningNumber), "dataType", "bp")
				.getInt("status"));
		data.getOnItemLongClickListener().onItemLongClick(data, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirm_btn).performClick();
		// The wrapper is needed because lastToast throws while no toast has been shown.
		assertTrue(AppDriver.idleUntil(() -> "记录不存在".equals(lastToastOrNull()), WAIT));
		assertEquals(11, rowTexts(data).size());
		// Eleven measurements at three rows each were 33 rows; the single API delete left 30, and
		// the app's attempt removed nothing more.
		assertEquals(10 * 3, serverRecords("bp").length());
	}

	/**
	 * A new user whose favourites are ED and HR gets two empty charts, a score of 0 and the
	 * no-report layout.
	 */
	@Test
	public void aUserWithoutRecordsScoresZeroAndHasNoReport() throws Exception {
		User user = server.store.createUser("13800000077", "110101199202023456", Store.wrap("pass778899"));
		user.profile.put("name", "李四").put("favoriteIndexes", new JSONArray("[\"ED\",\"HR\"]"));
		MainActivity main = loginToMain("13800000077", "pass778899");
		ViewGroup tabCharts = (ViewGroup) main.findViewById(R.id.charts_container);
		assertTrue(AppDriver.idleUntil(() -> charts(tabCharts).size() == 2 && chartValues(tabCharts).isEmpty()
				&& charts(tabCharts).get(1).getData().getXVals().size() == 27, WAIT));
		assertEquals(0, callServer("/open/user/oneCheck.htm").getInt("hScore"));
		assertEquals("0", text(main, R.id.health_score_value));

		click(main, R.id.btn_health_status);
		HealthReportActivity report = AppDriver.follow(HealthReportActivity.class, WAIT);
		assertTrue(AppDriver.idleUntil(() -> report.findViewById(R.id.layout_no_report).getVisibility() == View.VISIBLE, WAIT));
		assertEquals(View.GONE, report.findViewById(R.id.layout_report).getVisibility());
	}

	/**
	 * Heart rate 130 two hours ago, then 72 one hour ago: the score is 100, and the report names
	 * 72 but never 130.
	 */
	@Test
	public void onlyTheLatestReadingOfAnIndexCountsInTheScore() throws Exception {
		String token = apiLogin(SEED_PHONE, SEED_PASSWORD);
		long now = System.currentTimeMillis();
		addOnServer(token, "hr", "XL", "130", now - 7200000L);
		addOnServer(token, "hr", "XL", "72", now - 3600000L);
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		assertTrue(AppDriver.idleUntil(() -> "100".equals(text(main, R.id.health_score_value)), WAIT));

		// the report names the latest reading only
		click(main, R.id.btn_health_status);
		HealthReportActivity report = AppDriver.follow(HealthReportActivity.class, WAIT);
		assertTrue(AppDriver.idleUntil(() -> text(report, R.id.tv_suggestion).length() > 0, WAIT));
		assertTrue(text(report, R.id.tv_suggestion).contains("心率 72次/分钟：正常"));
		assertFalse(text(report, R.id.tv_suggestion).contains("130"));
	}

	/** The stored rows of a dataType, as the server answers its query. */
	private JSONArray serverRecords(String dataType) throws Exception {
		// Only page 1 with at most 100 rows is fetched, and the tests here expect no more than 33.
		return callServer("/open/data/query.htm", "method", "queryPage", "dataType", dataType, "page", "1", "count", "100").getJSONArray("data");
	}

	/**
	 * Turns the exception thrown when no toast exists into null, so it can be polled in idleUntil.
	 */
	private static String lastToastOrNull() {
		try {
			return lastToast();
		} catch (RuntimeException e) {
			return null;
		}
	}
}
