/*
 * Robolectric tests that drive the app's profile, header picture, score, password, mobile number
 * and logout screens through clicks and taps, then check both what the screens show and what the
 * stub server holds. Each test logs in with loginToMain and walks from the main screen's "me" tab
 * to the user center and on to one screen, using openUserCenter, openProfile or
 * openChangePassword. It then acts through type, click, pick, tick and tap, idling the main looper
 * so queued UI work runs before anything is checked. Steps that skip the screens, such as
 * registering a second account, go straight to the stub server through post. Device pictures come
 * from devicePicture, which writes a file to the shadowed external storage and adds its media
 * store row.
 */
package com.talrerio.health.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talrerio.health.patient.local.PasswordUtil;
import com.talrerio.health.patient.local.UserSpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.StubServer;
import stubserver.User;

/** Profile, score, security and log out, from the "me" tab's header and the user center. */
public class ProfileJobsTest extends AppTestCase {

	/** A second account, or the number the seed user moves to. */
	private static final String OTHER_PHONE = "13900000002";
	/**
	 * Sent as the userId field when the second account registers.
	 */
	private static final String OTHER_IDENTITY = "110101198505052345";
	private static final String OTHER_PASSWORD = "Other2468";
	/** 20 characters, the longest password that the rule allows. */
	private static final String NEW_PASSWORD = "Newpass1357924680abc";

	/** The device's pictures: an SD card mounted, and the media store. */
	@Before
	public void installDevicePictures() {
		// devicePicture writes its files under the external storage directory, which is reported
		// as mounted here.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Media store URIs now reach DevicePicturesProvider, so devicePicture's insert and the
		// app's picture queries both go through it.
		Robolectric.setupContentProvider(DevicePicturesProvider.class, MediaStore.AUTHORITY);
	}

	@After
	public void releasePools() {
		// Releases the scheduled thread pools the toolbox created during the test, so their
		// threads do not run on into the next test.
		toolbox.releaseAllLocalScheduledThreadPool();
	}

	@Test
	public void editMyProfile() throws Exception {
		MyProfileActivity profile = openProfile(loginToMain(SEED_PHONE, SEED_PASSWORD));
		type(profile, R.id.name_text, "李四");
		type(profile, R.id.email_text, "lisi@example.com");
		type(profile, R.id.telephone_text, "010-62345678");
		type(profile, R.id.address_text, "北京市东城区东长安街1号");
		clickText(profile.findViewById(R.id.gender_choice), "女");
		click(profile, R.id.row_height);
		pick(choices(), "180CM");
		click(profile, R.id.row_weight);
		pick(choices(), "65KG");
		click(profile, R.id.row_sports);
		// The saved value below, "慢跑,游泳,篮球", shows that the seed's earlier sports stay ticked and
		// 篮球 is added after them.
		tick(choices(), "篮球");
		click(dialog(), R.id.confirm_btn);
		click(profile, R.id.row_diseases);
		tick(choices(), "糖尿病");
		click(dialog(), R.id.confirm_btn);
		click(profile, R.id.row_job);
		pick(choices(), "公务员");
		click(profile, R.id.row_income);
		pick(choices(), "5000-9999");
		click(profile, R.id.right_btn);
		// The save is a request to the stub server, so the test polls with idleUntil for up to
		// WAIT instead of idling once.
		assertTrue(AppDriver.idleUntil(profile::isFinishing, WAIT));
		assertTrue(AppDriver.idleUntil(() -> "资料修改成功".equals(lastToast()), WAIT));

		// This is the server's own copy of the profile, not the app's cache, so it shows what the
		// form actually sent; keys such as "telphone" are the server's names as they stand.
		JSONObject held = server.store.userByPhone(SEED_PHONE).profile;
		assertEquals("李四", held.getString("name"));
		assertEquals("lisi@example.com", held.getString("email"));
		assertEquals("010-62345678", held.getString("telphone"));
		assertEquals("北京市东城区东长安街1号", held.getString("addr"));
		// The radio choice 女 is stored as gender code "0".
		assertEquals("0", held.getString("gender"));
		// The picker rows 180CM and 65KG are stored without their units.
		assertEquals("180", held.getString("stature"));
		assertEquals("65", held.getString("weight"));
		assertEquals("慢跑,游泳,篮球", held.getString("favoriteSpCode"));
		assertEquals("高血压,糖尿病", held.getString("focusDiCode"));
		// 公务员 and the 5000-9999 band both happen to be code "4".
		assertEquals("4", held.getString("jobCode"));
		assertEquals("4", held.getString("income"));

		// a new login queries the profile again, the device's cached copy dropped first
		toolbox.removeSharedPreference(context(), "token");
		// The cache key is UserSpec's class name followed by ".profiles"; once it is cleared, the
		// second screen can only be filled from the server's answer.
		toolbox.removeSharedPreference(context(), UserSpec.class.getName() + ".profiles");
		MyProfileActivity again = openProfile(loginToMain(SEED_PHONE, SEED_PASSWORD));
		List<String> texts = AppDriver.visibleTexts(again);
		// The screen joins multi-choice values with ", " while the server stores them with ",", so
		// "慢跑,游泳,篮球" is shown as "慢跑, 游泳, 篮球".
		for (String shown : new String[] {"李四", "lisi@example.com", "010-62345678", "北京市东城区东长安街1号", "180CM", "65KG", "慢跑, 游泳, 篮球", "高血压, 糖尿病", "公务员", "5000-9999"}) {
			assertTrue(shown + " in " + texts, texts.contains(shown));
		}
		RadioGroup gender = (RadioGroup) again.findViewById(R.id.gender_choice);
		// Reads the label of the checked radio button, so the check does not depend on the
		// button's id.
		assertEquals("女", ((TextView) gender.findViewById(gender.getCheckedRadioButtonId())).getText().toString());
	}

	@Test
	public void changeHeaderImageThroughThePicker() throws Exception {
		// One 480 x 480 PNG in the camera folder, so the grid holds the camera tile and this
		// picture only.
		File picture = devicePicture("DCIM/Camera", "IMG_20250101_120000.png", "image/png", 1000);
		MyProfileActivity profile = openProfile(loginToMain(SEED_PHONE, SEED_PASSWORD));
		tap(profile.findViewById(R.id.header_image));
		// The intent is kept because the chooser's result has to be handed back to the profile
		// under this same request later on.
		Intent choose = AppDriver.nextStarted(WAIT);
		ChooseImageActivity chooser = AppDriver.open(choose);
		GridView grid = (GridView) chooser.findViewById(R.id.images_container);
		// the camera tile, then the device's picture
		assertTrue(AppDriver.idleUntil(() -> grid.getChildCount() == 2, WAIT));
		grid.getChildAt(1).findViewById(R.id.target_image).performClick();

		// the device's crop screen answers with the cropped bitmap, as asked
		Intent crop = AppDriver.nextStarted(WAIT);
		// The chooser asks the device's crop action to work on the picked file's own path.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picture.getPath(), crop.getData().getPath());
		// Plays the crop app: it decodes the 480 x 480 file and scales it to the outputX by
		// outputY size the intent asked for, then returns it in the "data" extra the way such an
		// app would.
		Bitmap cropped = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(crop.getData().getPath()), crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0), true);
		// Robolectric does not chain results between activities, so the test hands the crop reply
		// to the chooser, and then the chooser's reply to the profile, by hand.
		shadowOf(chooser).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertTrue(chooser.isFinishing());
		shadowOf(profile).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertTrue(AppDriver.idleUntil(() -> "头像上传成功".equals(lastToast()), WAIT));

		User seed = server.store.userByPhone(SEED_PHONE);
		String url = seed.profile.getString("headImg");
		// The server's stored URL must match both the app's cached profile and the tag on the
		// header view.
		assertEquals(url, UserSpec.getUserProfile(context(), seed.id).getString("headImg"));
		assertEquals(url, profile.findViewById(R.id.header_image).getTag());
		// Fetches the uploaded picture back from the stub server.
		BufferedImage served = ImageIO.read(new URL(url));
		assertEquals(240, served.getWidth());
		assertEquals(240, served.getHeight());
		// devicePicture painted red, green, blue and yellow quadrants. At 240 x 240 each quadrant
		// is 120 pixels wide, so points such as (60, 60) sit at quadrant centres, away from any
		// blending at the edges; the mask drops the alpha byte.
		assertEquals(0xFF0000, served.getRGB(60, 60) & 0xFFFFFF);
		assertEquals(0x00FF00, served.getRGB(180, 60) & 0xFFFFFF);
		assertEquals(0x0000FF, served.getRGB(60, 180) & 0xFFFFFF);
		assertEquals(0xFFFF00, served.getRGB(180, 180) & 0xFFFFFF);
	}

	@Test
	public void viewMyScoreHistory() throws Exception {
		String token = register(OTHER_PHONE, OTHER_IDENTITY, OTHER_PASSWORD);
		// Adds a heart-rate record through the data endpoint with the new account's token; status
		// 1 means it was accepted.
		assertEquals(1, post("/open/data/manage.htm", "token", token, "method", "add", "dataType", "hr", "itemCodes", "XL", "values", "72",
				"remark", "", "time", String.valueOf(System.currentTimeMillis())).getInt("status"));
		MainActivity main = loginToMain(OTHER_PHONE, OTHER_PASSWORD);
		UserCenterActivity center = openUserCenter(main);
		// 12 is the sum of the two entries checked below: 10 for registering and 2 for the
		// heart-rate record.
		assertEquals("12", ((TextView) shownTab(main).findViewById(R.id.score)).getText().toString());
		pick((ListView) center.findViewById(R.id.user_actions_list), context().getString(R.string.setting_func_my_score));
		MyScoreActivity scores = AppDriver.follow(MyScoreActivity.class, WAIT);
		assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(scores).contains("来源：注册"), WAIT));
		List<String> texts = AppDriver.visibleTexts(scores);
		// newest first
		int measured = texts.indexOf("来源：记录心率");
		int registered = texts.indexOf("来源：注册");
		assertTrue(texts.toString(), measured >= 0 && measured < registered);
		// Each entry's score label comes just before its source label in texts' breadth-first
		// order.
		assertEquals("积分：2", texts.get(measured - 1));
		assertEquals("积分：10", texts.get(registered - 1));
		assertEquals(2, server.store.userByPhone(OTHER_PHONE).scores.size());
	}

	@Test
	public void changePassword() throws Exception {
		ChangePasswordActivity change = openChangePassword(openUserCenter(loginToMain(SEED_PHONE, SEED_PASSWORD)));
		type(change, R.id.password, SEED_PASSWORD);
		type(change, R.id.new_password, NEW_PASSWORD);
		type(change, R.id.new_password_again, NEW_PASSWORD);
		click(change, R.id.change_password_btn);
		assertTrue(AppDriver.idleUntil(change::isFinishing, WAIT));
		assertTrue(AppDriver.idleUntil(() -> "密码修改成功".equals(lastToast()), WAIT));
		// Status 0 is a refused login; the old password no longer works.
		assertEquals(0, login(SEED_PHONE, SEED_PASSWORD).getInt("status"));

		// With the stored token dropped, the next check depends only on the token this
		// new-password login writes.
		toolbox.removeSharedPreference(context(), "token");
		loginToMain(SEED_PHONE, NEW_PASSWORD);
		assertFalse(toolbox.isEmptyString(toolbox.getSharedPreference(context(), "token")));
	}

	@Test
	public void changeMobileBySmsCode() throws Exception {
		MyProfileActivity profile = openProfile(loginToMain(SEED_PHONE, SEED_PASSWORD));
		click(profile, R.id.row_mobile);
		Intent intent = AppDriver.nextStarted(WAIT);
		ChangeMobileActivity change = AppDriver.open(intent);
		// The screen shows the number the account holds now.
		assertTrue(AppDriver.visibleTexts(change).contains("当前手机号码：" + SEED_PHONE));
		type(change, R.id.new_mobile, OTHER_PHONE);
		click(change, R.id.send_verify_code_btn);
		assertTrue(AppDriver.idleUntil(() -> "验证码已发送，请稍候".equals(lastToast()), WAIT));
		// Reads the code the stub server issued to the new number for "ChangeMobile", as the user
		// would read it from the SMS.
		type(change, R.id.verify_code, server.store.smsCode(OTHER_PHONE, "ChangeMobile"));
		click(change, R.id.change_mobile_btn);
		assertTrue(AppDriver.idleUntil(change::isFinishing, WAIT));
		// Forwards the change screen's result to the profile by hand, as in the header picture
		// test.
		shadowOf(profile).receiveResult(intent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
		assertTrue(AppDriver.visibleTexts(profile).contains(OTHER_PHONE + "，点此修改"));

		// The same account, found by its new number, so its id can be compared with the app's
		// cache and the later login.
		User seed = server.store.userByPhone(OTHER_PHONE);
		assertNotNull(seed);
		assertEquals(OTHER_PHONE, seed.profile.getString("phone"));
		// The old number no longer maps to any account.
		assertNull(server.store.userByPhone(SEED_PHONE));
		assertEquals(OTHER_PHONE, UserSpec.getUserProfile(context(), seed.id).getString("phone"));

		toolbox.removeSharedPreference(context(), "token");
		loginToMain(OTHER_PHONE, SEED_PASSWORD);
		// Logging in with the new number and the unchanged password reaches the same user id, so
		// the number moved and no new account was made.
		assertEquals(String.valueOf(seed.id), toolbox.getSharedPreference(context(), "userId"));
	}

	@Test
	public void logOutFromUserCenter() throws Exception {
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		UserCenterActivity center = openUserCenter(main);
		click(center, R.id.logout_btn);
		Dialog confirm = dialog();
		assertTrue(texts(confirm.getWindow().getDecorView()).contains("确定退出登录？"));
		click(confirm, R.id.confirm_btn);
		// Checked without waiting: the token is gone as soon as the confirm click has been
		// handled.
		assertTrue(toolbox.isEmptyString(toolbox.getSharedPreference(context(), "token")));
		assertTrue(main.isFinishing());
		assertTrue(center.isFinishing());
		// The login screen is started once main and the user center have finished.
		LoginActivity login = AppDriver.follow(LoginActivity.class, WAIT);
		assertTrue(login.findViewById(R.id.login_btn).isShown());
	}

	@Test
	public void heightOutside100To220IsRefused() throws Exception {
		MyProfileActivity profile = openProfile(loginToMain(SEED_PHONE, SEED_PASSWORD));
		// the screen offers 100CM to 220CM only
		click(profile, R.id.row_height);
		ListView heights = choices();
		// 121 rows match one per centimetre from 100 to 220 inclusive (220 - 100 + 1), with
		// position 0 showing 100CM and position 120 showing 220CM.
		assertEquals(121, heights.getAdapter().getCount());
		// getView with a null convert view builds a fresh row, so rows that are not laid out can
		// be read too.
		assertEquals("100CM", texts(heights.getAdapter().getView(0, null, heights)).get(0));
		assertEquals("220CM", texts(heights.getAdapter().getView(120, null, heights)).get(0));
		// and the server refuses any other height sent with the app's token
		JSONObject held = server.store.userByPhone(SEED_PHONE).profile;
		for (String height : new String[] {"99", "221"}) {
			// Sends the whole edit form straight to the server with the app's own token, so the
			// server's rule is tested apart from the screen's picker.
			JSONObject answer = post("/open/user/profileEdit.htm", "token", toolbox.getSharedPreference(context(), "token"), "name", "张三", "gender", "1",
					"date", held.getString("date"), "stature", height, "weight", "70", "favoriteSpCode", "", "focusDiCode", "", "jobCode", "",
					"income", "", "email", "", "telphone", "", "addr", "");
			// Status 0 together with a non-empty error is how the server refuses the edit.
			assertEquals(0, answer.getInt("status"));
			assertFalse(answer.getString("error").isEmpty());
		}
		// 175 is the seed's height, still unchanged after both refused edits.
		assertEquals("175", held.getString("stature"));
	}

	@Test
	public void invalidProfileFieldsAreNotSent() throws Exception {
		MyProfileActivity profile = openProfile(loginToMain(SEED_PHONE, SEED_PASSWORD));
		int[] fields = {R.id.name_text, R.id.telephone_text, R.id.email_text};
		// Each case pairs a bad input with its expected toast; the name has 11 characters, one
		// over the limit of 10.
		String[][] cases = {{"一二三四五六七八九十一", "姓名不可超过10个字"}, {"12-34", "固定电话格式错误"}, {"lisi.example.com", "邮件地址格式错误"}};
		for (int i = 0; i < fields.length; i++) {
			type(profile, fields[i], cases[i][0]);
			click(profile, R.id.right_btn);
			// The test expects the toast without polling, so the check has to finish on the main
			// looper within one idle.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(cases[i][1], lastToast());
			assertFalse(profile.isFinishing());
			// Clears the field, so the next case fails only on its own field.
			type(profile, fields[i], "");
		}
		JSONObject held = server.store.userByPhone(SEED_PHONE).profile;
		assertEquals("张三", held.getString("name"));
		assertEquals("", held.getString("telphone"));
		assertEquals("", held.getString("email"));
	}

	@Test
	public void wrongOrUnfitPasswordsAreRefused() throws Exception {
		ChangePasswordActivity change = openChangePassword(openUserCenter(loginToMain(SEED_PHONE, SEED_PASSWORD)));
		// The cases are a wrong current password, a repeat that differs from the new password, and
		// "abcdefgh", which is letters only and fails the format rule.
		String[][] cases = {{"wrong123456", NEW_PASSWORD, NEW_PASSWORD, "原密码错误"}, {SEED_PASSWORD, NEW_PASSWORD, "Other9876", "两次输入的新密码不一致"},
				{SEED_PASSWORD, "abcdefgh", "abcdefgh", "密码为6-20位数字,字母,符号的组合"}};
		for (String[] each : cases) {
			type(change, R.id.password, each[0]);
			type(change, R.id.new_password, each[1]);
			type(change, R.id.new_password_again, each[2]);
			click(change, R.id.change_password_btn);
			// The lambda can use each because the enhanced for loop makes it effectively final on
			// every pass.
			assertTrue(each[3], AppDriver.idleUntil(() -> each[3].equals(lastToast()), WAIT));
			assertFalse(change.isFinishing());
		}
		// Status 1: the seed's old password still logs in, so none of the three attempts changed
		// it.
		assertEquals(1, login(SEED_PHONE, SEED_PASSWORD).getInt("status"));
	}

	@Test
	public void changeMobileRefusals() throws Exception {
		// Registering the second account makes OTHER_PHONE a taken number for the refusal below.
		register(OTHER_PHONE, OTHER_IDENTITY, OTHER_PASSWORD);
		UserCenterActivity center = openUserCenter(loginToMain(SEED_PHONE, SEED_PASSWORD));
		// Reaches the change screen through the security center, not through the profile row used
		// in changeMobileBySmsCode.
		pick((ListView) center.findViewById(R.id.user_actions_list), context().getString(R.string.setting_func_security_center));
		SecurityCenterActivity security = AppDriver.follow(SecurityCenterActivity.class, WAIT);
		click(security, R.id.change_mobile_btn);
		ChangeMobileActivity change = AppDriver.follow(ChangeMobileActivity.class, WAIT);
		// the same number, and a number another account holds
		type(change, R.id.new_mobile, SEED_PHONE);
		click(change, R.id.send_verify_code_btn);
		assertTrue(AppDriver.idleUntil(() -> "输入的手机号与当前手机号相同".equals(lastToast()), WAIT));
		type(change, R.id.new_mobile, OTHER_PHONE);
		click(change, R.id.send_verify_code_btn);
		assertTrue(AppDriver.idleUntil(() -> "该手机号已注册".equals(lastToast()), WAIT));
		assertTrue(change.findViewById(R.id.send_verify_code_btn).isEnabled());
		// a code that was not sent to the new number
		String free = "13700000003";
		type(change, R.id.new_mobile, free);
		click(change, R.id.send_verify_code_btn);
		assertTrue(AppDriver.idleUntil(() -> "验证码已发送，请稍候".equals(lastToast()), WAIT));
		// Chooses whichever of two fixed codes differs from the one actually issued, so the code
		// is sure to be wrong.
		String wrong = server.store.smsCode(free, "ChangeMobile").equals("000000") ? "111111" : "000000";
		type(change, R.id.verify_code, wrong);
		click(change, R.id.change_mobile_btn);
		assertTrue(AppDriver.idleUntil(() -> "验证码与手机号不匹配".equals(lastToast()), WAIT));
		assertFalse(change.isFinishing());
		// The seed keeps its number and the free number still has no account.
		assertNotNull(server.store.userByPhone(SEED_PHONE));
		assertNull(server.store.userByPhone(free));
	}

	@Test
	public void pickerOffersTheDevicePicturesByFolder() throws Exception {
		// The modified times 1000, 2000 and 3000 set the order; the GIF is the newest but is not
		// offered.
		File older = devicePicture("DCIM/Camera", "IMG_1.jpg", "image/jpeg", 1000);
		File newer = devicePicture("Pictures/Screenshots", "Screenshot_2.png", "image/png", 2000);
		devicePicture("Download", "anim.gif", "image/gif", 3000);
		MyProfileActivity profile = openProfile(loginToMain(SEED_PHONE, SEED_PASSWORD));
		tap(profile.findViewById(R.id.header_image));
		ChooseImageActivity chooser = AppDriver.follow(ChooseImageActivity.class, WAIT);
		GridView grid = (GridView) chooser.findViewById(R.id.images_container);
		// the camera tile, then the JPEG and PNG pictures, newest first
		assertTrue(AppDriver.idleUntil(() -> grid.getChildCount() == 3, WAIT));
		assertEquals("file://" + newer.getPath(), grid.getChildAt(1).findViewById(R.id.target_image).getTag());
		assertEquals("file://" + older.getPath(), grid.getChildAt(2).findViewById(R.id.target_image).getTag());
		// all pictures, or one folder's
		tap(chooser.findViewById(R.id.filter));
		ListView categories = (ListView) dialog().findViewById(R.id.categories_list);
		// With the entry for all pictures, three rows leave room only for the two folders that
		// hold JPEG or PNG pictures.
		assertEquals(3, categories.getAdapter().getCount());
		// A folder is listed by the last segment of its path, so DCIM/Camera shows as "Camera".
		pick(categories, "Camera");
		assertEquals("Camera", ((TextView) chooser.findViewById(R.id.filter)).getText().toString());
		// After filtering, the grid holds the camera tile plus the one camera picture.
		assertTrue(AppDriver.idleUntil(() -> grid.getChildCount() == 2, WAIT));
		assertEquals("file://" + older.getPath(), grid.getChildAt(1).findViewById(R.id.target_image).getTag());
	}

	@Test
	public void cancelledLogoutKeepsTheSession() throws Exception {
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		UserCenterActivity center = openUserCenter(main);
		click(center, R.id.logout_btn);
		Dialog confirm = dialog();
		click(confirm, R.id.cancel_btn);
		assertFalse(confirm.isShowing());
		assertFalse(toolbox.isEmptyString(toolbox.getSharedPreference(context(), "token")));
		assertFalse(center.isFinishing());
		assertFalse(main.isFinishing());
		// No activity is started within 100 ms of the cancel.
		assertNull(AppDriver.nextStarted(100));
	}

	/** Registers an account through the server's register endpoints, as the register screen does; returns a login token. */
	private String register(String phone, String identity, String password) throws Exception {
		// Requests an SMS code for the "Register" usage; the stub server keeps it, and the next
		// call reads it back.
		assertEquals(1, post("/open/user/getCheckVal.htm", "phone", phone, "usage", "Register").getInt("status"));
		// The password is wrapped with PasswordUtil the same way login does it, so the account can
		// log in afterwards.
		assertEquals(1, post("/open/user/reg.htm", "phone", phone, "checkNum", server.store.smsCode(phone, "Register"), "userId", identity,
				"stature", "170", "password", PasswordUtil.wrap(password)).getInt("status"));
		return login(phone, password).getString("token");
	}

	private JSONObject login(String phone, String password) throws Exception {
		// Returns the server's raw answer; in these tests status 1 means success and 0 means
		// refusal.
		return post("/open/user/login.htm", "phone", phone, "password", PasswordUtil.wrap(password));
	}

	/** A form POST to the app service, as the app sends them. */
	private static JSONObject post(String path, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		// fields alternate between name and value, so an odd count fails with an index error at
		// fields[i + 1]. For example, "phone", "13900000002", "usage", "Register" becomes
		// phone=13900000002&usage=Register.
		for (int i = 0; i < fields.length; i += 2) {
			body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		// The stub server listens on the loopback address at StubServer.PORT, and every path sits
		// under /HealthMonitor.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.PORT + "/HealthMonitor" + path).openConnection();
		// Allowing output makes the connection send a POST rather than a GET.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws for an HTTP error status, so a failing endpoint fails the test
		// here instead of being parsed.
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * Puts a picture on the device as its camera or screenshot app would: a file in external storage (four colour
	 * quadrants, 480 x 480) and its row in the media store.
	 */
	private File devicePicture(String folder, String name, String mimeType, long modified) throws Exception {
		BufferedImage image = new BufferedImage(480, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		Color[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
		for (int i = 0; i < 4; i++) {
			g.setColor(colours[i]);
			// Index i picks column i % 2 and row i / 2: red at (0, 0), green at (240, 0), blue at
			// (0, 240) and yellow at (240, 240).
			g.fillRect(i % 2 * 240, i / 2 * 240, 240, 240);
		}
		g.dispose();
		File file = new File(new File(Environment.getExternalStorageDirectory(), folder), name);
		file.getParentFile().mkdirs();
		// The file format follows the MIME type; any type other than JPEG or GIF is written as
		// PNG.
		ImageIO.write(image, mimeType.equals("image/jpeg") ? "jpg" : mimeType.equals("image/gif") ? "gif" : "png", file);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
		values.put(MediaStore.Images.Media.WIDTH, 480);
		values.put(MediaStore.Images.Media.HEIGHT, 480);
		// DATE_MODIFIED gives the order that the picker test checks as newest first.
		values.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
		// insert gives null when no row is added, so a failed insert stops the test here.
		assertNotNull(context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
		return file;
	}

	private ChangePasswordActivity openChangePassword(UserCenterActivity center) throws Exception {
		pick((ListView) center.findViewById(R.id.user_actions_list), context().getString(R.string.setting_func_security_center));
		SecurityCenterActivity security = AppDriver.follow(SecurityCenterActivity.class, WAIT);
		click(security, R.id.change_password_btn);
		return AppDriver.follow(ChangePasswordActivity.class, WAIT);
	}

	/** Finds the user center through the "me" tab's header, as a person would. */
	private UserCenterActivity openUserCenter(MainActivity main) throws Exception {
		click(main, R.id.tab_self);
		// Lets the tab switch finish before shownTab looks for the visible page.
		shadowOf(Looper.getMainLooper()).idle();
		tap(shownTab(main).findViewById(R.id.header));
		return AppDriver.follow(UserCenterActivity.class, WAIT);
	}

	private MyProfileActivity openProfile(MainActivity main) throws Exception {
		UserCenterActivity center = openUserCenter(main);
		pick((ListView) center.findViewById(R.id.user_actions_list), context().getString(R.string.setting_func_my_profile));
		return AppDriver.follow(MyProfileActivity.class, WAIT);
	}

	/** The page of the main screen's tab now shown. */
	private static View shownTab(MainActivity main) {
		// The tab pages sit side by side in this container with only one visible, so the first
		// visible child is the page now shown.
		ViewGroup container = (ViewGroup) main.findViewById(R.id.content_container);
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i).getVisibility() == View.VISIBLE) {
				return container.getChildAt(i);
			}
		}
		throw new AssertionError("no tab shown");
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// A real down and up pair at (1, 1), 50 ms apart, instead of performClick, so views that
		// react to touch events receive them.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Dialog dialog() {
		// This is the most recently created dialog, which may already be closed; choices checks
		// that it is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		return dialog;
	}

	/** The list of the choice dialog now shown. */
	private static ListView choices() {
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = dialog();
		assertTrue(dialog.isShowing());
		return (ListView) dialog.findViewById(R.id.choices_list);
	}

	/** The position of the row that shows the text. */
	private static int rowOf(ListView list, String text) {
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Builds a fresh row for every position, so rows that are not laid out are searched
			// too; the first match wins.
			View row = adapter.getView(i, null, list);
			if (texts(row).contains(text)) {
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Taps the list row that shows the text. */
	private static void pick(ListView list, String text) {
		int position = rowOf(list, text);
		// A ListView's children are only the rows laid out, so the child index is the position
		// minus the first visible position.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Ticks the check box of the row that shows the text. */
	private static void tick(ListView list, String text) {
		int position = rowOf(list, text);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// If the row is not laid out, a freshly built row is used in its place.
		if (row == null) {
			row = list.getAdapter().getView(position, null, list);
		}
		// the adapter gives each check box its row position as id
		for (View view : descendants(row)) {
			if (view instanceof CheckBox) {
				// Clicks the first check box found, in breadth-first order.
				view.performClick();
				return;
			}
		}
		throw new AssertionError("no check box in " + text);
	}

	/** Clicks the child view that shows the text. */
	private static void clickText(View parent, String text) {
		ViewGroup group = (ViewGroup) parent;
		// Looks only at direct children and matches the text exactly.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) {
				child.performClick();
				return;
			}
		}
		throw new AssertionError("no " + text);
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// Texts come in breadth-first order, and the score test relies on that order when it reads
		// the label just before a source.
		for (View each : descendants(view)) {
			if (each instanceof TextView) {
				texts.add(((TextView) each).getText().toString());
			}
		}
		return texts;
	}

	private static List<View> descendants(View view) {
		List<View> views = new ArrayList<View>();
		views.add(view);
		// The list grows while it is walked, so every child added is visited in turn; the result
		// starts with the view itself.
		for (int i = 0; i < views.size(); i++) {
			if (views.get(i) instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) views.get(i);
				for (int k = 0; k < group.getChildCount(); k++) {
					views.add(group.getChildAt(k));
				}
			}
		}
		return views;
	}

	/** The text of the last toast, plain or in the app's toast layout. */
	private static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		// A toast built from the app's own layout carries its text in the R.id.text view; a plain
		// toast's text comes from the shadow.
		if (toast.getView() != null) {
			return ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}
}
