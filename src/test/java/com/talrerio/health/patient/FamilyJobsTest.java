/*
 * Robolectric tests for the family-member features: adding a member, renaming and removing one,
 * viewing a member's health, and the cases where adding is refused. Each test drives the app's
 * activities through AppDriver against a stub HTTP server. It checks both what the screens show
 * (grid names, toasts, charts) and what the server holds, read back through family(). Setup that
 * needs no UI goes straight to the server: login, following a member and adding health records are
 * form POSTs. The @Before hook puts a second user in the server's store before every test.
 */
package com.talrerio.health.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.talrerio.health.patient.fragment.TabSelfFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;
import stubserver.Store;

/** Family members: add, rename, remove, and a member's health. */
public class FamilyJobsTest extends AppTestCase {

	/** A second registered user: the family member. */
	private static final String MEMBER_PHONE = "13800000002";
	/**
	 * Kept in plain form; every place that stores it or sends it as a login password passes it
	 * through Store.wrap first.
	 */
	private static final String MEMBER_PASSWORD = "member123";

	/**
	 * Runs before each test, so every test starts with the member account present but not yet
	 * followed by anyone.
	 */
	@Before
	public void registerMember() throws Exception {
		// The profile name differs from the nicknames the owner gives, so the grids below show the
		// owner's nickname for the member.
		server.store.createUser(MEMBER_PHONE, "110101196001011236", Store.wrap(MEMBER_PASSWORD)).profile.put("name", "李四");
	}

	@Test
	public void addMemberShowsInFamilyScreenAndMenu() throws Exception {
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		FamilyActivity family = openFamily(main);
		// With no members followed, the empty-state view is visible and offers the
		// add-first-member button.
		assertEquals(View.VISIBLE, family.findViewById(R.id.without_family_members).getVisibility());
		click(family, R.id.btn_add_first_member);
		FamilyMemberAddActivity add = AppDriver.follow(FamilyMemberAddActivity.class, WAIT);
		type(add, R.id.mobile, MEMBER_PHONE);
		type(add, R.id.password, "wrong123");
		type(add, R.id.nickname, "爸爸");
		click(add, R.id.add_family_member_btn);
		assertTrue(AppDriver.idleUntil(() -> "手机号或密码错误".equals(toastText()), WAIT));
		// The failed attempt leaves the server list at one entry, the owner's own.
		assertEquals(1, family().length());

		type(add, R.id.password, MEMBER_PASSWORD);
		click(add, R.id.add_family_member_btn);
		// On success the add screen finishes itself. Robolectric does not pass its result back, so
		// returnResult does that next.
		assertTrue(AppDriver.idleUntil(add::isFinishing, WAIT));
		returnResult(family, add);
		GridView grid = (GridView) family.findViewById(R.id.list_members);
		// The grid lists members followed by a trailing "添加成员" cell, so one member gives two
		// cells.
		assertTrue(AppDriver.idleUntil(() -> names(grid).equals(List.of("爸爸", "添加成员")), WAIT));
		// Index 1 because the owner's own entry comes first.
		JSONObject entry = family().getJSONObject(1);
		assertEquals(MEMBER_PHONE, entry.getString("fphone"));
		assertEquals("爸爸", entry.getString("nickName"));

		// back on the main screen (resumed), the family menu lists the member
		resume(main);
		GridView menu = openFamilyMenu(main);
		assertTrue(AppDriver.idleUntil(() -> names(menu).equals(List.of("爸爸", "添加成员")), WAIT));
	}

	@Test
	public void renameAndRemoveMember() throws Exception {
		followMember(SEED_PHONE, SEED_PASSWORD, "爸爸");
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		FamilyActivity family = openFamily(main);
		GridView grid = (GridView) family.findViewById(R.id.list_members);
		assertTrue(AppDriver.idleUntil(() -> names(grid).equals(List.of("爸爸", "添加成员")), WAIT));

		// Long-press the first member and pick rename (operation 0) in the dialog.
		memberOperation(grid, 0, 0);
		FamilyMemberChangeNicknameActivity rename = AppDriver.follow(FamilyMemberChangeNicknameActivity.class, WAIT);
		assertEquals("爸爸", ((TextView) rename.findViewById(R.id.nickname)).getText().toString());
		type(rename, R.id.nickname, "老爸");
		click(rename, R.id.change_family_member_nickname_btn);
		assertTrue(AppDriver.idleUntil(rename::isFinishing, WAIT));
		returnResult(family, rename);
		assertTrue(AppDriver.idleUntil(() -> names(grid).equals(List.of("老爸", "添加成员")), WAIT));
		assertEquals("老爸", family().getJSONObject(1).getString("nickName"));

		// Operation 1 removes the only member, so the empty-state view returns and the server list
		// shrinks back to the owner alone.
		memberOperation(grid, 0, 1);
		assertTrue(AppDriver.idleUntil(() -> family.findViewById(R.id.without_family_members).getVisibility() == View.VISIBLE, WAIT));
		assertTrue(AppDriver.idleUntil(() -> "删除成员成功".equals(toastText()), WAIT));
		assertEquals(1, family().length());
	}

	@Test
	public void memberHealthShowsScoreAndChartsFromMemberRecords() throws Exception {
		// the member's own records: a normal heart rate and a high blood pressure (score (100 + 30) / 2)
		String memberToken = login(MEMBER_PHONE, MEMBER_PASSWORD);
		// Both records share one timestamp, so each is the member's latest value of its type.
		String now = String.valueOf(System.currentTimeMillis());
		// A status of 1 means the server accepted the record.
		assertEquals(1, post("/open/data/manage.htm", "token", memberToken, "method", "add", "dataType", "hr", "itemCodes", "XL",
				"values", "72", "time", now).getInt("status"));
		assertEquals(1, post("/open/data/manage.htm", "token", memberToken, "method", "add", "dataType", "bp", "itemCodes", "SSY,SZY,MB",
				"values", "150,95,80", "time", now).getInt("status"));
		followMember(SEED_PHONE, SEED_PASSWORD, "爸爸");
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		GridView menu = openFamilyMenu(main);
		assertTrue(AppDriver.idleUntil(() -> names(menu).equals(List.of("爸爸", "添加成员")), WAIT));

		cell(menu, 0).performClick();
		// Choosing a member closes the sliding menu before the health screen opens.
		assertEquals(View.GONE, main.findViewById(R.id.sliding_menu).getVisibility());
		FamilyMemberHealthActivity health = AppDriver.follow(FamilyMemberHealthActivity.class, WAIT);
		TextView score = (TextView) health.findViewById(R.id.health_score_value);
		// Waits for the score, 65 = (100 + 30) / 2, and for both latest readings as formatted
		// text.
		assertTrue(AppDriver.idleUntil(() -> "65".equals(score.getText().toString())
				&& AppDriver.visibleTexts(health).containsAll(List.of("72次/分钟", "150/95mmHg")), WAIT));
		assertEquals("爸爸", ((TextView) health.findViewById(R.id.top_bar_title)).getText().toString());
		// Collects the y values of the heart-rate chart's first data set; the single record gives
		// exactly [72].
		List<Float> heartRates = new ArrayList<Float>();
		for (Entry point : chartAfter(health, "心率").getData().getDataSets().get(0).getYVals()) {
			heartRates.add(point.getVal());
		}
		assertEquals(List.of(72f), heartRates);
	}

	@Test
	public void addingOneselfAFollowedMemberOrNoPasswordIsRefused() throws Exception {
		// The member is already followed, so three refusals can be tried in turn: adding oneself,
		// adding the followed member again, and an empty password.
		followMember(SEED_PHONE, SEED_PASSWORD, "爸爸");
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		FamilyActivity family = openFamily(main);
		GridView grid = (GridView) family.findViewById(R.id.list_members);
		assertTrue(AppDriver.idleUntil(() -> names(grid).size() == 2, WAIT));
		// Cell 1 is the add cell, since cell 0 holds the followed member.
		cell(grid, 1).performClick();
		FamilyMemberAddActivity add = AppDriver.follow(FamilyMemberAddActivity.class, WAIT);
		// The nickname stays filled in for all three attempts below.
		type(add, R.id.nickname, "又一个");

		type(add, R.id.mobile, SEED_PHONE);
		type(add, R.id.password, SEED_PASSWORD);
		click(add, R.id.add_family_member_btn);
		assertTrue(AppDriver.idleUntil(() -> "不能添加自己".equals(toastText()), WAIT));

		type(add, R.id.mobile, MEMBER_PHONE);
		type(add, R.id.password, MEMBER_PASSWORD);
		click(add, R.id.add_family_member_btn);
		assertTrue(AppDriver.idleUntil(() -> "该成员已添加".equals(toastText()), WAIT));

		type(add, R.id.password, "");
		click(add, R.id.add_family_member_btn);
		assertTrue(AppDriver.idleUntil(() -> "请输入密码".equals(toastText()), WAIT));
		// After the refusals the add screen is still open, and the server list still holds only
		// owner and member.
		assertFalse(add.isFinishing());
		assertEquals(2, family().length());
	}

	/** The "me" tab's tool "家人". */
	private static FamilyActivity openFamily(MainActivity main) throws Exception {
		click(main, R.id.tab_self);
		// Finds the tools-list row whose name resource is the family function. If several match,
		// the last one wins; if none match, -1 remains.
		int row = -1;
		for (int i = 0; i < TabSelfFragment.FUNCTION_NAMES.length; i++) {
			row = TabSelfFragment.FUNCTION_NAMES[i] == R.string.function_family ? i : row;
		}
		((ListView) main.findViewById(R.id.tools_list)).performItemClick(null, row, row);
		return AppDriver.follow(FamilyActivity.class, WAIT);
	}

	/** The health tab's top-bar text "家人" opens the sliding family menu. */
	private static GridView openFamilyMenu(MainActivity main) {
		click(main, R.id.tab_health);
		// The health tab's view is the first child of the content container.
		View healthTab = ((ViewGroup) main.findViewById(R.id.content_container)).getChildAt(0);
		TextView familyText = (TextView) healthTab.findViewById(R.id.right_btn_text);
		assertEquals("家人", familyText.getText().toString());
		// Sends a press then a release as raw touch events to the text, rather than calling
		// performClick.
		familyText.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		familyText.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(View.VISIBLE, main.findViewById(R.id.sliding_menu).getVisibility());
		return (GridView) main.findViewById(R.id.family_members);
	}

	/** Long-presses a member and picks an operation of the dialog (0 rename, 1 remove). */
	private static void memberOperation(GridView grid, int member, int operation) {
		cell(grid, member).performLongClick();
		// The dialog opened by the long-press is the latest one Robolectric recorded.
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView operations = (ListView) dialog.findViewById(R.id.operation_list);
		operations.performItemClick(null, operation, operation);
	}

	/** Finishing child gives its result to the parent, as the system would; the parent is resumed. */
	private static void returnResult(Activity parent, Activity child) {
		// Takes the intent the parent started for a result and hands the child's result code and
		// data back to it.
		Intent started = shadowOf(parent).getNextStartedActivityForResult().intent;
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** The system pauses an activity under another screen and resumes it when that screen closes. */
	private static void resume(Activity activity) {
		// Pausing then resuming makes the activity run its resume handling again.
		new Instrumentation().callActivityOnPause(activity);
		new Instrumentation().callActivityOnResume(activity);
	}

	private static View cell(GridView grid, int position) {
		// Builds a fresh cell view from the adapter (no view to reuse) and returns its R.id.grid
		// view, the part tests click.
		return grid.getAdapter().getView(position, null, grid).findViewById(R.id.grid);
	}

	/**
	 * Reads each cell's name text in adapter order, add cell included.
	 */
	private static List<String> names(GridView grid) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			names.add(((TextView) cell(grid, i).findViewById(R.id.name)).getText().toString());
		}
		return names;
	}

	/** The chart below the chart title with the given text. */
	private static LineChart chartAfter(Activity activity, String title) {
		ViewGroup charts = (ViewGroup) activity.findViewById(R.id.charts_container);
		// Stops one short of the end, because a title at child i needs its chart at child i + 1.
		for (int i = 0; i + 1 < charts.getChildCount(); i++) {
			TextView text = (TextView) charts.getChildAt(i).findViewById(R.id.text_chart_title);
			if (text != null && title.equals(text.getText().toString())) {
				return (LineChart) charts.getChildAt(i + 1);
			}
		}
		// Fails the test when no title matches.
		throw new AssertionError("no chart " + title);
	}

	/**
	 * Returns null before any toast, so the equals checks in idleUntil simply keep waiting.
	 */
	private static String toastText() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		// A toast with a custom view carries its message in R.id.text. Otherwise the text comes
		// from the shadow.
		TextView text = toast.getView() == null ? null : (TextView) toast.getView().findViewById(R.id.text);
		return text != null ? text.getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/** What the server holds: the logged-in user's family list (own entry first). */
	private JSONArray family() throws Exception {
		// Sent through the base class's callServer, as whichever user that call uses.
		return callServer("/open/family/queryAttention.htm").getJSONArray("data");
	}

	/** The owner follows the member (the member's phone and password), as another phone of the owner would. */
	private void followMember(String phone, String password, String nickname) throws Exception {
		// Logs in as the owner, then follows the member with the member's wrapped password and
		// sort "0".
		JSONObject answer = post("/open/family/addAttention.htm", "token", login(phone, password), "fphone", MEMBER_PHONE,
				"fpassword", Store.wrap(MEMBER_PASSWORD), "nickName", nickname, "sort", "0");
		// The full response goes into the failure message.
		assertEquals(answer.toString(), 1, answer.getInt("status"));
	}

	private String login(String phone, String password) throws Exception {
		// The server answers a login with a token that later requests carry.
		return post("/open/user/login.htm", "phone", phone, "password", Store.wrap(password)).getString("token");
	}

	/** A form POST to the stub server, as the app sends them. */
	private static JSONObject post(String path, String... fields) throws Exception {
		// Fields come as name, value pairs: "token","abc","method","add" becomes
		// token=abc&method=add. An odd count throws at fields[i + 1].
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		}
		// Local stub server on its fixed port, with every path under /HealthMonitor.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.PORT + "/HealthMonitor" + path).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		// The response body is read whole as UTF-8 and parsed as a JSON object. An HTTP error
		// status makes getInputStream throw.
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
