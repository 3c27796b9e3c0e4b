/*
 * Drives the app end to end under Robolectric. Each test logs in through loginToMain, walks the
 * screens by clicking list rows and views, and compares what charts, record lists and dialogs show
 * with the stub server's stored rows, read back over its HTTP form API. Records that must exist
 * before the app starts are posted with apiLogin and addOnServer, and device readings are queued
 * with HealthMeter.putReading before the read button is clicked. A child screen's result reaches
 * its parent only when the test captures the starting intent and hands the result back with
 * receiveResult. The static helpers are shared with HealthRulesTest through static imports.
 */
package com.talrerio.health.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.talrerio.health.patient.adapter.SimpleCommandListAdapter;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.obj.ECG;
import com.talrerio.health.patient.obj.TimeUnit;
import com.talrerio.health.patient.view.HorizontalRuler;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.BaseShareContent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import healthmeter.HealthMeter;
import stubserver.Store;

/** Health indexes, charts, measurements and the health report, each job from the app's start. */
public class HealthJobsTest extends AppTestCase {

	/**
	 * Runs after every test and calls read() once on the HealthMeter connection of each of the
	 * five index names that the tests also pass to putReading.
	 */
	@After
	public void emptyMeter() {
		for (String index : new String[] {"HR", "BP", "BO", "BS", "BMI"}) {
			HealthMeter.connect(index).read();
		}
	}

	/**
	 * Adds one measurement per index through 手工录入, then checks three places: the index chart, the
	 * single 全部数据 row and one server item code. For blood pressure the server is checked for SZY,
	 * which holds the second ruler's 82.
	 */
	@Test
	public void measurementsAddedByHandShowInListChartAndServer() throws Exception {
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);

		HealthIndexActivity hr = openFromTargetIndex(main, "心率");
		addByHand(hr, add -> ruler(add, R.id.target_ruler_0).navi2Value(72, false));
		assertShown(hr, "心率: 72次/分钟", 72f);
		assertEquals(72.0, serverValue("hr", "XL"), 0);

		HealthIndexActivity bp = openFromTargetIndex(main, "血压");
		addByHand(bp, add -> {
			ruler(add, R.id.target_ruler_0).navi2Value(128, false);
			ruler(add, R.id.target_ruler_1).navi2Value(82, false);
			ruler(add, R.id.target_ruler_2).navi2Value(70, false);
		});
		assertShown(bp, "高压: 128mmHg", 128f, 82f, 70f);
		assertEquals(82.0, serverValue("bp", "SZY"), 0);

		HealthIndexActivity bo = openFromTargetIndex(main, "血氧");
		addByHand(bo, add -> ruler(add, R.id.target_ruler_0).navi2Value(97.5, false));
		assertShown(bo, "血氧: 97.5%", 97.5f);
		assertEquals(97.5, serverValue("ox", "XY"), 0);

		HealthIndexActivity bs = openFromTargetIndex(main, "血糖");
		addByHand(bs, add -> {
			ruler(add, R.id.target_ruler_0).navi2Value(5.6, false);
			RadioGroup periods = (RadioGroup) add.findViewById(R.id.extra_option);
			// The first child of extra_option is the period whose row label and XT1 item code are
			// asserted below.
			periods.getChildAt(0).performClick();
		});
		assertShown(bs, "血糖（早餐前）: 5.6mmol/L", 5.6f);
		assertEquals(5.6, serverValue("bs", "XT1"), 0);

		HealthIndexActivity bmi = openFromTargetIndex(main, "BMI");
		addByHand(bmi, add -> {
			ruler(add, R.id.target_ruler_0).navi2Value(70, false);
			ruler(add, R.id.target_ruler_1).navi2Value(175, false);
		});
		// 22.86 matches 70 / 1.75² = 22.857… rounded to two places, and the chart also plots the
		// 70 from the first ruler.
		assertShown(bmi, "BMI: 22.86", 22.86f, 70f);
		assertEquals(22.86, serverValue("bmi", "BMI"), 0);
		assertEquals(175.0, serverValue("bmi", "SG"), 0);
	}

	/**
	 * The meter reading 131, 84.4, 66 is shown with the low value as 84, and 84 is what the server
	 * stores. The reading is put before read_btn is clicked so that the click finds it.
	 */
	@Test
	public void autoCollectSavesTheDeviceReading() throws Exception {
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		ViewGroup tabCharts = (ViewGroup) main.findViewById(R.id.charts_container);
		charts(tabCharts).get(2).performClick();
		HealthIndexActivity bp = AppDriver.follow(HealthIndexActivity.class, WAIT);
		clickRow(list(bp, R.id.commands_list), "自动采集");
		// Peeked before follow so that the same request intent can be handed back with the result
		// at the end.
		Intent started = shadowOf(bp).peekNextStartedActivityForResult().intent;
		AutoCollectActivity collect = AppDriver.follow(AutoCollectActivity.class, WAIT);

		HealthMeter.putReading("BP", 131, 84.4, 66);
		click(collect, R.id.read_btn);
		assertEquals("高压 131 mmHg\n低压 84 mmHg\n脉搏 66 次/分钟", text(collect, R.id.reading_text));
		click(collect, R.id.save_btn);
		assertTrue(AppDriver.idleUntil(collect::isFinishing, WAIT));
		Intent result = shadowOf(collect).getResultIntent();
		assertTrue(result.getBooleanExtra("updated", false));
		assertEquals(131.0, serverValue("bp", "SSY"), 0);
		assertEquals(84.0, serverValue("bp", "SZY"), 0);

		// The result must be delivered by hand before the index screen's chart shows 131, 84 and
		// 66.
		shadowOf(bp).receiveResult(started, Activity.RESULT_OK, result);
		assertTrue(AppDriver.idleUntil(() -> chartValues(bp.findViewById(R.id.charts_container)).containsAll(Arrays.asList(131f, 84f, 66f)), WAIT));

		// back on the health tab, its blood pressure chart follows
		bp.onBackPressed();
		// bp's own starting intent is the request main receives the result for; that result is
		// what bp set when back was pressed.
		shadowOf(main).receiveResult(bp.getIntent(), Activity.RESULT_OK, shadowOf(bp).getResultIntent());
		// The health tab keeps six charts, and the third of them (index 2) must pick up 131.
		assertTrue(AppDriver.idleUntil(() -> charts(tabCharts).size() == 6 && chartValues(charts(tabCharts).get(2)).contains(131f), WAIT));
	}

	/**
	 * Twelve heart-rate records with values 60 to 71, each i+1 hours old, so 60 is the newest and
	 * 71 the oldest. The first page shows ten rows, onBottom brings all twelve, and a long click
	 * on row 0 deletes the 60.
	 */
	@Test
	public void recordsArePagedAndOneIsDeleted() throws Exception {
		String token = apiLogin(SEED_PHONE, SEED_PASSWORD);
		for (int i = 0; i < 12; i++) {
			addOnServer(token, "hr", "XL", String.valueOf(60 + i), System.currentTimeMillis() - (i + 1) * 3600000L);
		}
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		HealthIndexActivity hr = openFromTargetIndex(main, "心率");
		clickRow(list(hr, R.id.commands_list), "全部数据");
		HealthIndexDataListActivity records = AppDriver.follow(HealthIndexDataListActivity.class, WAIT);
		ListView data = list(records, R.id.data_list);
		assertTrue(AppDriver.idleUntil(() -> rowTexts(data).size() == 10, WAIT));
		assertEquals("心率: 60次/分钟", rowTexts(data).get(0));

		((cn.trinea.android.common.view.DropDownListView) data).onBottom();
		assertTrue(AppDriver.idleUntil(() -> rowTexts(data).size() == 12, WAIT));
		assertEquals("心率: 71次/分钟", rowTexts(data).get(11));

		// Position 0 is the newest row, the 60; the listener is called with a null view.
		data.getOnItemLongClickListener().onItemLongClick(data, null, 0, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定删除记录？", ((TextView) confirm.findViewById(R.id.message)).getText().toString());
		confirm.findViewById(R.id.confirm_btn).performClick();
		assertTrue(AppDriver.idleUntil(() -> rowTexts(data).size() == 11, WAIT));
		assertFalse(rowTexts(data).contains("心率: 60次/分钟"));

		// The deletion must reach the server: eleven rows remain and none of them holds 60.
		JSONArray stored = serverRecords("hr");
		assertEquals(11, stored.length());
		for (int i = 0; i < stored.length(); i++) {
			assertTrue(stored.getJSONObject(i).getDouble("data") != 60);
		}
		records.onBackPressed();
		// The updated flag is set because a record was deleted.
		assertTrue(shadowOf(records).getResultIntent().getBooleanExtra("updated", false));
	}

	/**
	 * Two XT1 records today: 5.6 ten minutes (600000 ms) after midnight and 6.1 twenty-two hours
	 * after. The 血糖（早餐前） chart's about text must show the later 6.1.
	 */
	@Test
	public void bloodSugarTitleShowsTheLatestReadingOfItsMeal() throws Exception {
		String token = apiLogin(SEED_PHONE, SEED_PASSWORD);
		long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		addOnServer(token, "bs", "XT1", "5.6", today + 600000L);
		addOnServer(token, "bs", "XT1", "6.1", today + 22 * 3600000L);
		HealthIndexActivity bs = openFromTargetIndex(loginToMain(SEED_PHONE, SEED_PASSWORD), "血糖");
		ViewGroup charts = (ViewGroup) bs.findViewById(R.id.charts_container);
		assertTrue(AppDriver.idleUntil(() -> chartValues(charts).containsAll(Arrays.asList(5.6f, 6.1f)), WAIT));
		// Stays null when no chart has that title, and the final assert then fails with a
		// NullPointerException.
		TextView about = null;
		for (int i = 0; i < charts.getChildCount(); i++) {
			TextView title = (TextView) charts.getChildAt(i).findViewById(R.id.text_chart_title);
			if (title != null && "血糖（早餐前）".equals(title.getText().toString())) {
				about = (TextView) charts.getChildAt(i).findViewById(R.id.text_chart_about);
			}
		}
		assertEquals("6.1mmol/L", about.getText().toString());
	}

	/**
	 * Turning HR off removes it from the server's favoriteIndexes, and the tab drops that chart.
	 * Turning it on again appends HR at the end, so its chart then comes last.
	 */
	@Test
	public void favouriteIndexOffAndOnAgainDecidesTheHealthTabCharts() throws Exception {
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		ViewGroup tabCharts = (ViewGroup) main.findViewById(R.id.charts_container);
		assertEquals(Arrays.asList("心电结果", "心率", "血压", "血氧", "血糖", "BMI"), chartTitles(tabCharts));

		// off from the heart-rate chart of the health tab
		charts(tabCharts).get(1).performClick();
		HealthIndexActivity hr = AppDriver.follow(HealthIndexActivity.class, WAIT);
		ToggleButton favourite = (ToggleButton) hr.findViewById(R.id.btn_switch);
		assertTrue(favourite.isChecked());
		favourite.performClick();
		assertTrue(AppDriver.idleUntil(() -> favouritesOnServer().equals("[\"ED\",\"BP\",\"OX\",\"BS\",\"BMI\"]"), WAIT));
		// the answer rebuilds the switch row from the stored profile
		assertTrue(AppDriver.idleUntil(() -> hr.findViewById(R.id.btn_switch) != favourite, WAIT));
		assertFalse(((ToggleButton) hr.findViewById(R.id.btn_switch)).isChecked());
		hr.onBackPressed();
		shadowOf(main).receiveResult(hr.getIntent(), Activity.RESULT_OK, shadowOf(hr).getResultIntent());
		assertTrue(AppDriver.idleUntil(() -> chartTitles(tabCharts).equals(Arrays.asList("心电结果", "血压", "血氧", "血糖", "BMI")), WAIT));

		// on again from the target indexes of the "me" tab
		HealthIndexActivity again = openFromTargetIndex(main, "心率");
		ToggleButton favouriteAgain = (ToggleButton) again.findViewById(R.id.btn_switch);
		assertFalse(favouriteAgain.isChecked());
		favouriteAgain.performClick();
		assertTrue(AppDriver.idleUntil(() -> favouritesOnServer().equals("[\"ED\",\"BP\",\"OX\",\"BS\",\"BMI\",\"HR\"]"), WAIT));
		assertTrue(AppDriver.idleUntil(() -> again.findViewById(R.id.btn_switch) != favouriteAgain, WAIT));
		assertTrue(((ToggleButton) again.findViewById(R.id.btn_switch)).isChecked());
		again.onBackPressed();
		// No result is handed to main after this back press; the test clicks tab_health, then
		// tab_week, and waits for the new chart order.
		click(main, R.id.tab_health);
		click(main, R.id.tab_week);
		assertTrue(AppDriver.idleUntil(() -> chartTitles(tabCharts).equals(Arrays.asList("心电结果", "血压", "血氧", "血糖", "BMI", "心率")), WAIT));
	}

	/**
	 * A heart rate of 130 is posted first, and the shown score must equal the server's hScore.
	 * Then every period tab is clicked in turn.
	 */
	@Test
	public void healthTabShowsTheServerScoreAndAChartPerFavouriteForEachPeriod() throws Exception {
		String token = apiLogin(SEED_PHONE, SEED_PASSWORD);
		addOnServer(token, "hr", "XL", "130", System.currentTimeMillis());
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);

		// latest ECG normal (100) and heart rate 130 off (30)
		assertTrue(AppDriver.idleUntil(() -> "65".equals(text(main, R.id.health_score_value)), WAIT));
		assertEquals(65, callServer("/open/user/oneCheck.htm").getInt("hScore"));

		ViewGroup tabCharts = (ViewGroup) main.findViewById(R.id.charts_container);
		int[] tabs = {R.id.tab_week, R.id.tab_month, R.id.tab_year, R.id.tab_day};
		// Expected x-label counts in the order of tabs: week 9, month its length + 2 (32 for a
		// 30-day month), year 14, day 27.
		int[] labels = {7 + 2, YearMonth.now().lengthOfMonth() + 2, 12 + 2, 24 + 3};
		for (int i = 0; i < tabs.length; i++) {
			click(main, tabs[i]);
			int expected = labels[i];
			// Both conditions are polled together because the charts are rebuilt some time after
			// the tab click.
			assertTrue(AppDriver.idleUntil(() -> chartValues(charts(tabCharts).get(1)).contains(130f)
					&& charts(tabCharts).stream().allMatch(chart -> chart.getData() != null && chart.getData().getXVals().size() == expected), WAIT));
			assertEquals(6, charts(tabCharts).size());
			// getChildAt counts every child of the container, charts and other views alike.
			assertEquals("130次/分钟", ((TextView) tabCharts.getChildAt(4).findViewById(R.id.text_chart_about)).getText().toString());
			for (LineChart chart : charts(tabCharts)) {
				assertEquals(expected, chart.getData().getXVals().size());
			}
		}
	}

	/**
	 * Opens the ECG chart, fills the month cache, then opens the records list, one analysis and
	 * its image.
	 */
	@Test
	public void ecgRecordsAndAnalysisWithItsImage() throws Exception {
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		charts((ViewGroup) main.findViewById(R.id.charts_container)).get(0).performClick();
		HealthIndexECGActivity ecg = AppDriver.follow(HealthIndexECGActivity.class, WAIT);
		// 月 asks the server for the month's results (the health tab cached only its day; an answer
		// for the day that arrives late is kept under the period shown, so the period is checked)
		int userId = Integer.parseInt(toolbox.getSharedPreference(context(), "userId"));
		assertNull(UserSpec.getHealthIndexTimeRangeData(context(), userId, ECG.class, TimeUnit.Month));
		click(ecg, R.id.tab_month);
		assertTrue(AppDriver.idleUntil(() -> {
			JSONObject month = UserSpec.getHealthIndexTimeRangeData(context(), userId, ECG.class, TimeUnit.Month);
			return month != null && "Month".equals(month.optString("timeCategory"));
		}, WAIT));
		clickRow(list(ecg, R.id.commands_list), "全部数据");
		HealthIndexECGDataListActivity records = AppDriver.follow(HealthIndexECGDataListActivity.class, WAIT);
		ListView data = list(records, R.id.data_list);
		assertTrue(AppDriver.idleUntil(() -> commandNames(data).size() == 4, WAIT));
		// Row 1's text begins with its three counts and percentages, lines split by CRLF.
		assertTrue(commandNames(data).get(1).startsWith("房颤:0（0.0%）\r\n房早:2（2.6%）\r\n室早:0（0.0%）"));

		// Opens the analysis of the second record row.
		data.performItemClick(null, 1, 1);
		ECGDataAnalysisActivity analysis = AppDriver.follow(ECGDataAnalysisActivity.class, WAIT);
		assertTrue(AppDriver.idleUntil(() -> text(analysis, R.id.tv_diagnose).length() > 0, WAIT));
		assertEquals("窦性心律\r\n偶发房性早搏", text(analysis, R.id.tv_diagnose));
		assertEquals("平均心率 76 次/分\r\n窦性心律\r\n记录到 2 次房性早搏", text(analysis, R.id.tv_analysis));
		assertTrue(analysis.findViewById(R.id.btn_view_ecg).isEnabled());

		click(analysis, R.id.btn_view_ecg);
		ImageViewActivity image = AppDriver.follow(ImageViewActivity.class, WAIT);
		// The image URL must point at the stub server's port.
		assertTrue(image.getIntent().getStringExtra("imageUrl").startsWith("http://127.0.0.1:" + stubserver.StubServer.PORT + "/"));
		ImageView view = (ImageView) image.findViewById(R.id.image);
		assertTrue(AppDriver.idleUntil(() -> {
			Drawable drawable = view.getDrawable();
			// the server's 600x200 strip, stretched to the view
			return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == 3 * ((BitmapDrawable) drawable).getBitmap().getHeight();
		}, WAIT));
	}

	/**
	 * A bp record of 150/95/80 is posted as three item codes. The report then names the high
	 * reading, the score is 65, and sharing to WEIXIN carries the score text.
	 */
	@Test
	public void healthReportFromTheScoreIsSuggestedAndShared() throws Exception {
		String token = apiLogin(SEED_PHONE, SEED_PASSWORD);
		addOnServer(token, "bp", "SSY,SZY,MB", "150,95,80", System.currentTimeMillis());
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		assertTrue(AppDriver.idleUntil(() -> "65".equals(text(main, R.id.health_score_value)), WAIT));

		click(main, R.id.btn_health_status);
		HealthReportActivity report = AppDriver.follow(HealthReportActivity.class, WAIT);
		assertTrue(AppDriver.idleUntil(() -> report.findViewById(R.id.layout_report).getVisibility() == View.VISIBLE
				&& text(report, R.id.tv_suggestion).length() > 0, WAIT));
		assertEquals("您的健康得分", text(report, R.id.tv_title));
		assertEquals("65", text(report, R.id.health_score_value));
		assertEquals("心电 房颤0次 房早0次 室早0次：正常\r\n血压 150/95mmHg：血压偏高\r\n血压偏高，请每天定时测量，遵医嘱用药",
				text(report, R.id.tv_suggestion));
		assertEquals("每天食盐不超过5克，多吃蔬菜水果", text(report, R.id.tv_food));
		assertEquals("快走、太极拳等中低强度运动，避免憋气用力", text(report, R.id.tv_sport));

		click(report, R.id.right_btn);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.share_weixin).performClick();
		UMSocialService.ShareRecord share = UMSocialService.getLastShare();
		assertEquals(SHARE_MEDIA.WEIXIN, share.getPlatform());
		// (int) (0.5 + x) rounds a non-negative upUser to the nearest whole: 41.5 gives 42, 41.4
		// gives 41.
		int upUser = (int) (0.5 + callServer("/open/user/oneCheck.htm").getDouble("upUser"));
		assertEquals("我的健康综合得分是65分，击败了" + upUser + "%的用户，赶快加入挑战一下吧！", ((BaseShareContent) share.getMedia()).getShareContent());
	}

	// ==== helpers ====

	interface Fill {
		/**
		 * Sets values on the add screen before addByHand submits; declared to throw so a lambda
		 * may make checked calls.
		 */
		void into(AddHealthIndexRecordActivity add) throws Exception;
	}

	/** "Me" tab → 目标指标 → the index's row. */
	static HealthIndexActivity openFromTargetIndex(MainActivity main, String name) throws Exception {
		click(main, R.id.tab_self);
		clickRow((ListView) main.findViewById(R.id.tools_list), "目标指标");
		TargetIndexActivity target = AppDriver.follow(TargetIndexActivity.class, WAIT);
		clickRow(list(target, R.id.commands_list), name);
		return AppDriver.follow(HealthIndexActivity.class, WAIT);
	}

	/** 手工录入: fills the rulers, saves, and hands the result back to the index screen. */
	private void addByHand(HealthIndexActivity index, Fill fill) throws Exception {
		clickRow(list(index, R.id.commands_list), "手工录入");
		// Captured before follow so that the result can be handed back for this same request.
		Intent started = shadowOf(index).peekNextStartedActivityForResult().intent;
		AddHealthIndexRecordActivity add = AppDriver.follow(AddHealthIndexRecordActivity.class, WAIT);
		fill.into(add);
		click(add, R.id.submit_record_btn);
		// The result intent is read only after the add screen finishes, once it has set the
		// result.
		assertTrue(AppDriver.idleUntil(add::isFinishing, WAIT));
		Intent result = shadowOf(add).getResultIntent();
		assertTrue(result.getBooleanExtra("updated", false));
		shadowOf(index).receiveResult(started, Activity.RESULT_OK, result);
	}

	/** The index screen's charts hold the values and 全部数据 lists the record first. */
	private void assertShown(HealthIndexActivity index, String row, Float... values) throws Exception {
		assertTrue(AppDriver.idleUntil(() -> chartValues(index.findViewById(R.id.charts_container)).containsAll(Arrays.asList(values)), WAIT));
		clickRow(list(index, R.id.commands_list), "全部数据");
		HealthIndexDataListActivity records = AppDriver.follow(HealthIndexDataListActivity.class, WAIT);
		// Exactly one row is expected, so the index must hold no earlier records for this user.
		assertTrue(AppDriver.idleUntil(() -> rowTexts(list(records, R.id.data_list)).size() == 1, WAIT));
		assertEquals(row, rowTexts(list(records, R.id.data_list)).get(0));
	}

	static HorizontalRuler ruler(Activity activity, int id) {
		return (HorizontalRuler) activity.findViewById(id);
	}

	static ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Adapter rows(ListView list) {
		Adapter adapter = list.getAdapter();
		// Unwrapping the HeaderViewListAdapter makes counts and positions cover only the wrapped
		// adapter's items.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	static List<String> commandNames(ListView list) {
		List<String> names = new ArrayList<String>();
		Adapter adapter = rows(list);
		// A null adapter gives an empty list. Each item is cast to SimpleCommandItem, so any other
		// item type throws ClassCastException.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			names.add(((SimpleCommandListAdapter.SimpleCommandItem) adapter.getItem(i)).getCommandName());
		}
		return names;
	}

	static void clickRow(ListView list, String name) {
		// indexOf finds the first row with that name; -1 fails the assert and names the missing
		// row.
		int position = commandNames(list).indexOf(name);
		assertTrue("no row " + name, position >= 0);
		list.performItemClick(null, position, position);
	}

	/** The first text line of each record row. */
	static List<String> rowTexts(ListView list) {
		List<String> texts = new ArrayList<String>();
		Adapter adapter = rows(list);
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Builds a fresh row view with a null convertView and reads only its text0 view.
			View row = adapter.getView(i, null, list);
			texts.add(((TextView) row.findViewById(R.id.text0)).getText().toString());
		}
		return texts;
	}

	static List<LineChart> charts(ViewGroup container) {
		List<LineChart> charts = new ArrayList<LineChart>();
		for (int i = 0; i < container.getChildCount(); i++) {
			// Children that are not LineChart are skipped, so list positions differ from child
			// positions.
			if (container.getChildAt(i) instanceof LineChart) {
				charts.add((LineChart) container.getChildAt(i));
			}
		}
		return charts;
	}

	static List<String> chartTitles(ViewGroup container) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < container.getChildCount(); i++) {
			// Children without a text_chart_title view add no entry.
			TextView title = (TextView) container.getChildAt(i).findViewById(R.id.text_chart_title);
			if (title != null) {
				titles.add(title.getText().toString());
			}
		}
		return titles;
	}

	/** Every value plotted in a chart, or in all charts of a container. */
	static List<Float> chartValues(View view) {
		List<Float> values = new ArrayList<Float>();
		// A LineChart is taken alone. Any other view must be a ViewGroup, or the cast throws.
		List<LineChart> charts = view instanceof LineChart ? Arrays.asList((LineChart) view) : charts((ViewGroup) view);
		for (LineChart chart : charts) {
			// A chart whose data is not yet set adds no values, so polling callers keep waiting.
			if (chart.getData() != null) {
				for (LineDataSet set : chart.getData().getDataSets()) {
					for (Entry entry : set.getYVals()) {
						values.add(entry.getVal());
					}
				}
			}
		}
		return values;
	}

	private String favouritesOnServer() {
		// Read directly from the stub server's store, not over its API.
		return server.store.userByPhone(SEED_PHONE).profile.optJSONArray("favoriteIndexes").toString();
	}

	/** The stored rows of a dataType, as the server answers its query. */
	private JSONArray serverRecords(String dataType) throws Exception {
		// Only page 1 with at most 100 rows is fetched.
		return callServer("/open/data/query.htm", "method", "queryPage", "dataType", dataType, "page", "1", "count", "100").getJSONArray("data");
	}

	/** The value of the server's newest stored row of an item. */
	private double serverValue(String dataType, String itemCode) throws Exception {
		JSONArray rows = serverRecords(dataType);
		// Returns the first row in the answer with a matching itemCode. For bp each measurement is
		// stored as several rows, one per item code.
		for (int i = 0; i < rows.length(); i++) {
			if (itemCode.equals(rows.getJSONObject(i).getString("itemCode"))) {
				return rows.getJSONObject(i).getDouble("data");
			}
		}
		throw new AssertionError("no " + itemCode + " on the server");
	}

	/** Logs a user in over the server's API (a second device), for records made before the app starts. */
	static String apiLogin(String phone, String password) throws Exception {
		// The password goes through Store.wrap, as it does when users are created in the store.
		String token = api("/open/user/login.htm", "phone", phone, "password", Store.wrap(password)).getString("token");
		assertNotNull(token);
		return token;
	}

	/** Records a measurement over the server's API, as another device of the user would. */
	static void addOnServer(String token, String dataType, String itemCodes, String values, long time) throws Exception {
		// A status of 1 counts as accepted. The time is sent as epoch milliseconds in text, with
		// an empty remark.
		assertEquals(1, api("/open/data/manage.htm", "token", token, "method", "add", "dataType", dataType, "itemCodes", itemCodes,
				"values", values, "remark", "", "time", String.valueOf(time)).getInt("status"));
	}

	/** Posts a form to the stub server's app service and returns its JSON answer. */
	static JSONObject api(String path, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		// The form is read as name/value pairs: ("method","add","id","7") becomes method=add&id=7.
		// Only values are URL-encoded, and an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + stubserver.StubServer.PORT + "/HealthMonitor" + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// Writing a body with setDoOutput(true) sends the request as a POST.
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// For an HTTP error status getInputStream throws an IOException, so the caller fails.
		try (InputStream in = connection.getInputStream()) {
			in.transferTo(answer);
		}
		return new JSONObject(answer.toString("UTF-8"));
	}

	static String lastToast() {
		// Reads the R.id.text view of the latest toast; when no toast has been shown,
		// getLatestToast gives null and this throws.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}
}
