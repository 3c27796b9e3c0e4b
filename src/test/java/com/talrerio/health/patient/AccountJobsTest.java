/*
 * Runs the app's account screens end to end under Robolectric: registering, logging in, password
 * reset, favourite indexes and the main tabs. The stub server, the launch/type/click helpers, the
 * wait time WAIT and the seeded user are inherited from AppTestCase. Each test moves between
 * screens with AppDriver, types and taps, and waits with idleUntil for a toast or a view state. It
 * then checks the server's store and the locally saved preferences and profile. The helpers at the
 * end reset ShadowToast before a wait, so a toast left from an earlier step cannot satisfy it.
 */
package com.talrerio.health.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.InMemoryChatService;
import com.talrerio.health.patient.local.UserSpec;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.User;

/** Register, log in, reset a lost password, choose favourite indexes, and the main screen. */
public class AccountJobsTest extends AppTestCase {

	/**
	 * A number the store does not hold when a test starts; several tests assert it is unregistered
	 * before their own steps.
	 */
	private static final String NEW_PHONE = "13900000002";
	/**
	 * Passes the register screen's identity check; registerRefusesWrongSmsCodeAndTakenIdentity
	 * gives it to another phone first.
	 */
	private static final String IDENTITY = "11010519491231002X";
	/**
	 * Mixes letters and digits; registerChecksIdentityAndPasswordsOnTheScreen shows that an
	 * all-digit password is refused.
	 */
	private static final String PASSWORD = "abc12345";

	@Test
	public void registerFromLoginScreen() throws Exception {
		launch();
		LoginActivity login = AppDriver.follow(LoginActivity.class, WAIT);
		touch(login.findViewById(R.id.register));
		// Keeps the intent that started the register screen, so its result can be handed back to
		// the login screen further on.
		Intent started = AppDriver.nextStarted(WAIT);
		RegisterActivity register = AppDriver.open(started);

		type(register, R.id.mobile, NEW_PHONE);
		click(register, R.id.send_verify_code_btn);
		// The code exists in the store only after the request reaches the server, so the test
		// waits before reading it.
		assertTrue(AppDriver.idleUntil(() -> server.store.smsCode(NEW_PHONE, "Register") != null, WAIT));
		type(register, R.id.verify_code, server.store.smsCode(NEW_PHONE, "Register"));
		type(register, R.id.identity, IDENTITY);
		type(register, R.id.body_height, "170");
		click(register, R.id.step_one_btn);
		// Step two appears only after the server accepts step one.
		assertTrue(AppDriver.idleUntil(() -> register.findViewById(R.id.step_two).isShown(), WAIT));
		assertFalse(register.findViewById(R.id.step_one).isShown());

		type(register, R.id.password, PASSWORD);
		type(register, R.id.password_again, PASSWORD);
		click(register, R.id.step_two_btn);
		assertTrue(AppDriver.idleUntil(register::isFinishing, WAIT));
		assertTrue(AppDriver.idleUntil(() -> "注册账号成功，请登录".equals(toast()), WAIT));

		User user = server.store.userByPhone(NEW_PHONE);
		assertNotNull(user);
		assertEquals(IDENTITY, user.identity);
		assertEquals("170", user.profile.getString("stature"));
		// A successful registration uses up the register code.
		assertNull(server.store.smsCode(NEW_PHONE, "Register"));

		// Delivers the register screen's result to the login screen by hand. The check below shows
		// the login screen fills in the new number from it.
		shadowOf(login).receiveResult(started, Activity.RESULT_OK, shadowOf(register).getResultIntent());
		assertEquals(NEW_PHONE, text(login, R.id.mobile));
	}

	@Test
	public void loginNeedsImageCodeAfterWrongPasswords() throws Exception {
		launch();
		LoginActivity login = AppDriver.follow(LoginActivity.class, WAIT);
		type(login, R.id.mobile, SEED_PHONE);
		// The first two failures show only the wrong-password toast and keep the code row hidden;
		// the third asks for the image code.
		for (int failures = 1; failures < 3; failures++) {
			loginWith(login, "wrong123");
			assertTrue(AppDriver.idleUntil(() -> "密码错误".equals(toast()), WAIT));
			assertFalse(login.findViewById(R.id.verify_code_row).isShown());
		}
		loginWith(login, "wrong123");
		assertTrue(AppDriver.idleUntil(() -> "密码错误，请输入验证码".equals(toast()), WAIT));
		assertTrue(login.findViewById(R.id.verify_code_row).isShown());

		// The code a person reads off the image that the server rendered for the pulled key.
		ImageView image = (ImageView) login.findViewById(R.id.verify_code_image);
		// The image arrives asynchronously, so the key is read only once a drawable is set.
		assertTrue(AppDriver.idleUntil(() -> image.getDrawable() != null, WAIT));
		// The store gives the code it holds for the key the screen pulled.
		type(login, R.id.verify_code, server.store.captchaCode(captchaKey(login)));
		type(login, R.id.password, SEED_PASSWORD);
		click(login, R.id.login_btn);
		AppDriver.follow(MainActivity.class, WAIT);

		// A successful login stores the user id and token in shared preferences and keeps the
		// profile locally.
		String userId = toolbox.getSharedPreference(context(), "userId");
		assertEquals(String.valueOf(server.store.userByPhone(SEED_PHONE).id), userId);
		assertFalse(toolbox.isEmptyString(toolbox.getSharedPreference(context(), "token")));
		assertEquals("张三", UserSpec.getUserProfile(context(), Integer.parseInt(userId)).getString("name"));
		// After this login, the number no longer needs an image code.
		assertFalse(UserSpec.isMobileIdentityRequired(context(), SEED_PHONE));
	}

	@Test
	public void resetLostPasswordBySmsCode() throws Exception {
		launch();
		LoginActivity login = AppDriver.follow(LoginActivity.class, WAIT);
		// The reset entry acts on raw touch events, so it is touched rather than clicked.
		touch(login.findViewById(R.id.password_lost));
		PasswordLostActivity lost = AppDriver.follow(PasswordLostActivity.class, WAIT);

		type(lost, R.id.mobile, SEED_PHONE);
		click(lost, R.id.send_verify_code_btn);
		assertTrue(AppDriver.idleUntil(() -> server.store.smsCode(SEED_PHONE, "Reset") != null, WAIT));
		type(lost, R.id.verify_code, server.store.smsCode(SEED_PHONE, "Reset"));
		click(lost, R.id.step_one_btn);
		assertTrue(AppDriver.idleUntil(() -> lost.findViewById(R.id.step_two).isShown(), WAIT));
		type(lost, R.id.password, PASSWORD);
		type(lost, R.id.password_again, PASSWORD);
		click(lost, R.id.step_two_btn);
		assertTrue(AppDriver.idleUntil(lost::isFinishing, WAIT));
		assertTrue(AppDriver.idleUntil(() -> "重设密码成功，请登录".equals(toast()), WAIT));
		// A successful reset uses up the reset code.
		assertNull(server.store.smsCode(SEED_PHONE, "Reset"));

		type(login, R.id.mobile, SEED_PHONE);
		// The old password is now refused.
		loginWith(login, SEED_PASSWORD);
		assertTrue(AppDriver.idleUntil(() -> "密码错误".equals(toast()), WAIT));
		type(login, R.id.password, PASSWORD);
		click(login, R.id.login_btn);
		AppDriver.follow(MainActivity.class, WAIT);
	}

	@Test
	public void firstRunChoosesFavouriteIndex() throws Exception {
		// A user created straight in the store has no favourite indexes. After logging in, the
		// next launch opens the favourite choice instead of the main screen.
		User user = server.store.createUser(NEW_PHONE, IDENTITY, Store.wrap(PASSWORD));
		loginToMain(NEW_PHONE, PASSWORD);

		launch();
		FavoriteIndexActivity favorites = AppDriver.follow(FavoriteIndexActivity.class, WAIT);
		ListView list = (ListView) favorites.findViewById(R.id.indexes_list);
		// Lays out the list's rows so that getChildAt returns them.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(2), 2, 2);
		touch(shownText(favorites, "确定"));
		AppDriver.follow(MainActivity.class, WAIT);

		// The row at position 2 stands for BP. The choice reaches both the server's profile and
		// the copy stored on the device.
		assertEquals("[\"BP\"]", user.profile.getJSONArray("favoriteIndexes").toString());
		JSONObject profile = UserSpec.getUserProfile(context(), user.id);
		assertEquals("[\"BP\"]", profile.getJSONArray("favoriteIndexes").toString());
	}

	@Test
	public void startWithTokenShowsMainTabsAndFamilyMenu() throws Exception {
		loginToMain(SEED_PHONE, SEED_PASSWORD);
		// Clears the chat service's state, so the current chat user checked below comes from this
		// launch.
		InMemoryChatService.reset();

		launch();
		MainActivity main = AppDriver.follow(MainActivity.class, WAIT);
		JSONObject mapping = server.store.userByPhone(SEED_PHONE).profile.getJSONObject("mapping");
		// The chat login uses the id from the profile's mapping object.
		assertEquals(mapping.getString("id"), EMChatManager.getInstance().getCurrentUser());

		assertTrue(shows(main, R.id.health_score_value));
		// The family entry is found while shown on the health tab. It hides on the self tab and
		// shows again back on the health tab.
		View family = shownText(main, "家人");
		click(main, R.id.tab_consult);
		assertTrue(shows(main, R.id.doctors_list));
		assertFalse(main.findViewById(R.id.health_score_value).isShown());
		click(main, R.id.tab_action_now);
		assertTrue(shows(main, R.id.action_sports));
		click(main, R.id.tab_self);
		assertTrue(shows(main, R.id.tools_list));
		assertFalse(family.isShown());
		click(main, R.id.tab_health);
		assertTrue(shows(main, R.id.health_score_value));

		assertTrue(family.isShown());
		// The first touch opens the sliding menu with the family members; the second touch closes
		// it.
		touch(family);
		assertTrue(main.findViewById(R.id.family_members).isShown());
		touch(family);
		assertFalse(main.findViewById(R.id.sliding_menu).isShown());
	}

	@Test
	public void registerRefusesWrongSmsCodeAndTakenIdentity() throws Exception {
		// Another number already holds IDENTITY, so once the code is right the server refuses the
		// identity.
		server.store.createUser("13900000003", IDENTITY, Store.wrap(PASSWORD));
		RegisterActivity register = openRegister();
		type(register, R.id.mobile, NEW_PHONE);
		click(register, R.id.send_verify_code_btn);
		assertTrue(AppDriver.idleUntil(() -> server.store.smsCode(NEW_PHONE, "Register") != null, WAIT));
		String code = server.store.smsCode(NEW_PHONE, "Register");
		// Picks a code that is sure to differ from the one the server sent.
		type(register, R.id.verify_code, code.equals("000000") ? "111111" : "000000");
		type(register, R.id.identity, IDENTITY);
		nextStepAndWait(register);
		assertTrue(AppDriver.idleUntil(() -> "验证码与手机号不匹配".equals(toast()), WAIT));
		// After each refusal the screen stays on step one.
		assertTrue(register.findViewById(R.id.step_one).isShown());

		type(register, R.id.verify_code, code);
		nextStepAndWait(register);
		assertTrue(AppDriver.idleUntil(() -> "身份证号码已被注册".equals(toast()), WAIT));
		assertTrue(register.findViewById(R.id.step_one).isShown());
		// Neither refusal creates a user.
		assertNull(server.store.userByPhone(NEW_PHONE));
	}

	@Test
	public void smsCodeGoesOnlyToNewPhonesForRegisterAndKnownPhonesForReset() throws Exception {
		launch();
		LoginActivity login = AppDriver.follow(LoginActivity.class, WAIT);
		touch(login.findViewById(R.id.register));
		RegisterActivity register = AppDriver.follow(RegisterActivity.class, WAIT);
		type(register, R.id.mobile, SEED_PHONE);
		// A refused request leaves no code in the store, so the test waits for any toast instead.
		sendCodeAndWait(register);
		assertTrue(AppDriver.idleUntil(() -> "该手机号已注册".equals(toast()), WAIT));
		assertNull(server.store.smsCode(SEED_PHONE, "Register"));

		// Uses the same login screen object to reach password reset.
		touch(login.findViewById(R.id.password_lost));
		PasswordLostActivity lost = AppDriver.follow(PasswordLostActivity.class, WAIT);
		type(lost, R.id.mobile, NEW_PHONE);
		sendCodeAndWait(lost);
		assertTrue(AppDriver.idleUntil(() -> "该手机号未注册".equals(toast()), WAIT));
		assertNull(server.store.smsCode(NEW_PHONE, "Reset"));
	}

	@Test
	public void registerChecksIdentityAndPasswordsOnTheScreen() throws Exception {
		RegisterActivity register = openRegister();
		type(register, R.id.mobile, NEW_PHONE);
		// Any code will do: the refusals below come from the screen's own checks.
		type(register, R.id.verify_code, "123456");
		// Wrong check digit: the last character of 11010519491231002X changed.
		type(register, R.id.identity, "110105194912310021");
		click(register, R.id.step_one_btn);
		assertTrue(AppDriver.idleUntil(() -> "请输入有效的身份证号".equals(toast()), WAIT));

		type(register, R.id.identity, IDENTITY);
		// A negative height is refused.
		type(register, R.id.body_height, "-5");
		click(register, R.id.step_one_btn);
		assertTrue(AppDriver.idleUntil(() -> "请输入有效的身高".equals(toast()), WAIT));
		type(register, R.id.body_height, "170");
		type(register, R.id.password, PASSWORD);
		// Two passwords that do not match are refused before the format is checked.
		type(register, R.id.password_again, PASSWORD + "x");
		click(register, R.id.step_two_btn);
		assertTrue(AppDriver.idleUntil(() -> "两次输入的密码不一致".equals(toast()), WAIT));
		// Eight digits alone are refused by the format rule.
		type(register, R.id.password, "12345678");
		type(register, R.id.password_again, "12345678");
		click(register, R.id.step_two_btn);
		assertTrue(AppDriver.idleUntil(() -> "密码为6-20位数字,字母,符号的组合".equals(toast()), WAIT));
		// The screen never reached step two: step one is still shown after the password checks.
		assertTrue(register.findViewById(R.id.step_one).isShown());
	}

	@Test
	public void imageCodeStaysRequiredForThePhoneAndAWrongCodeIsRefused() throws Exception {
		launch();
		LoginActivity login = AppDriver.follow(LoginActivity.class, WAIT);
		type(login, R.id.mobile, SEED_PHONE);
		// Three wrong passwords flag the number as needing an image code.
		for (int failures = 0; failures < 3; failures++) {
			loginWith(login, "wrong123");
		}

		// A new start: the number is filled in again and its code row shows with a fresh image.
		launch();
		LoginActivity again = AppDriver.follow(LoginActivity.class, WAIT);
		// The last number tried is filled in again after a new launch.
		assertEquals(SEED_PHONE, text(again, R.id.mobile));
		assertTrue(again.findViewById(R.id.verify_code_row).isShown());
		assertTrue(AppDriver.idleUntil(() -> ((ImageView) again.findViewById(R.id.verify_code_image)).getDrawable() != null, WAIT));
		String code = server.store.captchaCode(captchaKey(again));
		// A code that is sure to differ from the real one.
		type(again, R.id.verify_code, code.equals("AAAA") ? "BBBB" : "AAAA");
		loginWith(again, SEED_PASSWORD);
		assertTrue(AppDriver.idleUntil(() -> "验证码错误".equals(toast()), WAIT));
		// Nothing is started: a wrong image code stops the login even with the right password.
		assertNull(AppDriver.nextStarted(0));

		// Started with another number, the row is hidden until the flagged number is typed and sent.
		type(again, R.id.mobile, NEW_PHONE);
		// A failed try with NEW_PHONE makes it the number the next launch fills in, so that screen
		// starts with the row hidden.
		loginWith(again, "wrong123");
		launch();
		LoginActivity other = AppDriver.follow(LoginActivity.class, WAIT);
		assertFalse(other.findViewById(R.id.verify_code_row).isShown());
		type(other, R.id.mobile, SEED_PHONE);
		loginWith(other, SEED_PASSWORD);
		// loginWith has already waited for the toast, so it is read directly here.
		assertEquals("请输入验证码", toast());
		assertTrue(other.findViewById(R.id.verify_code_row).isShown());
		assertTrue(AppDriver.idleUntil(() -> ((ImageView) other.findViewById(R.id.verify_code_image)).getDrawable() != null, WAIT));
	}

	@Test
	public void favouriteIndexNeedsAChoiceAndKeepsOnlyTheLastTapped() throws Exception {
		User user = server.store.createUser(NEW_PHONE, IDENTITY, Store.wrap(PASSWORD));
		loginToMain(NEW_PHONE, PASSWORD);
		launch();
		FavoriteIndexActivity favorites = AppDriver.follow(FavoriteIndexActivity.class, WAIT);
		// Kept for reuse after a row is chosen.
		View confirm = shownText(favorites, "确定");
		touch(confirm);
		// Confirming with nothing chosen shows a toast.
		assertTrue(AppDriver.idleUntil(() -> "请指定关注指标".equals(toast()), WAIT));
		// Waits 300 ms to make sure no screen opens.
		assertNull(AppDriver.nextStarted(300));

		ListView list = (ListView) favorites.findViewById(R.id.indexes_list);
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Rows 0 and then 4 are tapped; only the last one, BS, is kept.
		list.performItemClick(list.getChildAt(4), 4, 4);
		touch(confirm);
		AppDriver.follow(MainActivity.class, WAIT);
		assertEquals("[\"BS\"]", user.profile.getJSONArray("favoriteIndexes").toString());
	}

	@Test
	public void splashGoesOnWhenTheChatLoginFailsOrHasNoAccount() throws Exception {
		loginToMain(SEED_PHONE, SEED_PASSWORD);
		InMemoryChatService.reset();
		// Chat login fails, yet the launch still reaches the main screen with no chat user set.
		InMemoryChatService.setOnline(false);

		launch();
		AppDriver.follow(MainActivity.class, WAIT);
		assertNull(EMChatManager.getInstance().getCurrentUser());

		// a stored profile without a chat account goes on too
		int userId = Integer.parseInt(toolbox.getSharedPreference(context(), "userId"));
		JSONObject profile = UserSpec.getUserProfile(context(), userId);
		// Drops the chat account from the profile stored on the device only.
		profile.remove("mapping");
		UserSpec.setUserProfile(context(), userId, profile);
		launch();
		AppDriver.follow(MainActivity.class, WAIT);
	}

	@Test
	public void loginGoesOnWhenTheChatLoginFailsOrHasNoAccount() throws Exception {
		// Offline before logging in, so the chat login after the app login fails.
		InMemoryChatService.setOnline(false);
		loginToMain(SEED_PHONE, SEED_PASSWORD);
		assertNull(EMChatManager.getInstance().getCurrentUser());

		// a profile without a chat account goes on too
		InMemoryChatService.setOnline(true);
		server.store.userByPhone(SEED_PHONE).profile.remove("mapping");
		// An empty token makes the launch ask for a login again instead of going straight to the
		// main screen.
		toolbox.setSharedPreference(context(), "token", "");
		loginToMain(SEED_PHONE, SEED_PASSWORD);
		assertNull(EMChatManager.getInstance().getCurrentUser());
	}

	/** The register screen, started from the login screen's register entry. */
	private RegisterActivity openRegister() throws Exception {
		launch();
		LoginActivity login = AppDriver.follow(LoginActivity.class, WAIT);
		touch(login.findViewById(R.id.register));
		return AppDriver.follow(RegisterActivity.class, WAIT);
	}

	/** Taps the send-code button and waits for the server's answer (a toast). */
	private static void sendCodeAndWait(Activity activity) {
		// Cleared first, so an older toast cannot end the wait.
		ShadowToast.reset();
		click(activity, R.id.send_verify_code_btn);
		assertTrue(AppDriver.idleUntil(() -> ShadowToast.getLatestToast() != null, WAIT));
	}

	/** Taps the first step's button and waits for the server's answer (a toast). */
	private static void nextStepAndWait(Activity activity) {
		ShadowToast.reset();
		click(activity, R.id.step_one_btn);
		assertTrue(AppDriver.idleUntil(() -> ShadowToast.getLatestToast() != null, WAIT));
	}

	/** Types the password, taps login and waits for the answer (the button comes back). */
	private static void loginWith(LoginActivity login, String password) {
		ShadowToast.reset();
		type(login, R.id.password, password);
		click(login, R.id.login_btn);
		// Waits for the toast and for the login button to be enabled again, so the request has
		// finished before the next step.
		assertTrue(AppDriver.idleUntil(() -> ShadowToast.getLatestToast() != null && login.findViewById(R.id.login_btn).isEnabled(), WAIT));
	}

	/** The key of the image code that the login screen pulled. */
	private static String captchaKey(LoginActivity login) throws Exception {
		// The screen does not expose the key, so the private field is read through reflection.
		java.lang.reflect.Field field = LoginActivity.class.getDeclaredField("currentVerifyCodeKey");
		field.setAccessible(true);
		return (String) field.get(login);
	}

	/** The text of the last toast (the app's toasts have their own view). */
	private static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		// The app's toasts use a custom view with a text view whose id is R.id.text. Returns null
		// when no toast has been shown since the last reset.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	/** A press and release on a view that acts on touch. */
	private static void touch(View view) {
		// Down and up share one time and position (0, 0) and go straight to the view's
		// dispatchTouchEvent. Both events are recycled afterwards.
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0);
		MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	/** Waits until the view is shown (fragment transactions run on the main looper). */
	private static boolean shows(Activity activity, int id) {
		// findViewById can return null until the fragment transaction has run, hence the null
		// check inside the wait.
		return AppDriver.idleUntil(() -> activity.findViewById(id) != null && activity.findViewById(id).isShown(), WAIT);
	}

	/** The shown TextView with the given text, or null. */
	private static View shownText(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	/**
	 * Depth-first search that skips hidden subtrees and returns the first match in child order.
	 */
	private static View find(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
