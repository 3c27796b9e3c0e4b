/*
 * Tests the chat plug-in's login, logout and outgoing video-call actions by calling execute as a
 * Cordova host would. It also checks that an incoming call opens the call screen only when the
 * user is logged in and the call is a video call. Before each test the chat client is logged out
 * and any call is ended. The seed user's chat id and password are read from the stub server's
 * profile mapping and registered with the in-memory chat service. The call helper gives each
 * action its own CallbackContext, and its result is read from that context after waitForResult.
 * Toasts and started activities are polled through AppDriver, up to the WAIT limit.
 */
package com.talrerio.health.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.easemob.chat.InMemoryChatService;
import com.hyphenate.chat.EMCallManager;
import com.hyphenate.chat.EMClient;
import com.talrerio.easemob.activity.VideoCallActivity;
import com.talrerio.easemob.cordova.EasemobPlugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The chat plug-in, driven as its Cordova host would, and incoming video calls. */
public class ChatPluginJobsTest extends AppTestCase {

	/** The caller of the incoming calls: a doctor of the stub server's directory, and its name there. */
	private static final String DOCTOR_CHAT_ID = "doctor1003";
	/**
	 * The outgoing test passes this name with the call. The incoming test passes only the chat id
	 * and expects the screen to show this name, so the app must resolve the name from the id.
	 */
	private static final String DOCTOR_NAME = "张伟";

	/** The seed user's chat account, as the app server maps it. */
	private String chatId;
	/**
	 * Registered with the in-memory chat service in setUp, so a login with exactly this password
	 * succeeds and any other password fails.
	 */
	private String chatPassword;

	/**
	 * A refused video call is checked through shadowOf(host), which must show that no activity was
	 * started.
	 */
	private Activity host;
	/**
	 * Kept so the test can hand the call screen's result back through onActivityResult, as the
	 * real host would.
	 */
	private CordovaInterfaceImpl cordova;
	/**
	 * One plug-in instance per test; every action goes straight to it through call().
	 */
	private EasemobPlugin plugin;

	@Before
	public void loadPlugin() throws Exception {
		// EMClient is a singleton, so without this logout and endCall, login and call state from
		// an earlier test would carry over and break the logged-out checks.
		EMClient.getInstance().logout(false, null);
		EMClient.getInstance().callManager().endCall();
		// The mapping object in the seed user's profile carries the chat account the app server
		// assigns, so the test logs in with the same credentials the app would use.
		JSONObject mapping = server.store.userByPhone(SEED_PHONE).profile.getJSONObject("mapping");
		chatId = mapping.getString("id");
		chatPassword = mapping.getString("passwd");
		// Without this registration the in-memory chat service knows no account, and even the
		// correct password would fail.
		InMemoryChatService.registerAccount(chatId, chatPassword);

		// the host: an activity, the Cordova interface around it, and the plug-in it loads
		host = Robolectric.buildActivity(Activity.class).setup().get();
		cordova = new CordovaInterfaceImpl(host);
		plugin = new EasemobPlugin();
		// initialize must run before any execute, because the plug-in reaches the host only
		// through this Cordova interface.
		plugin.initialize(cordova);
	}

	@Test
	public void loginAnswersTrueAndEmptyPasswordIsRefused() throws Exception {
		// An empty password is refused before any login attempt: a toast is shown and the callback
		// fails with the message "false".
		CallbackContext empty = call("login", chatId, "");
		assertTrue(AppDriver.idleUntil(() -> "账号或密码不能为空！".equals(ShadowToast.getTextOfLatestToast()), WAIT));
		assertTrue(empty.waitForResult(WAIT));
		assertFalse(empty.isSuccess());
		assertEquals("false", empty.getMessage());
		assertFalse(EMClient.getInstance().isLoggedInBefore());

		// A wrong but non-empty password gets the same failing "false" answer, and the client
		// stays logged out.
		CallbackContext wrong = call("login", chatId, "wrong");
		assertTrue(wrong.waitForResult(WAIT));
		assertFalse(wrong.isSuccess());
		assertEquals("false", wrong.getMessage());
		assertFalse(EMClient.getInstance().isLoggedInBefore());

		// Only the registered password logs in; the result is a success whose message is the
		// string "true".
		CallbackContext login = call("login", chatId, chatPassword);
		assertTrue(login.waitForResult(WAIT));
		assertTrue(login.isSuccess());
		assertEquals("true", login.getMessage());
		assertTrue(EMClient.getInstance().isLoggedInBefore());
	}

	@Test
	public void videoCallOpensCallScreenWhenLoggedInAndLogoutLogsOut() throws Exception {
		// Before login a video call is refused with a toast and a failed callback, and no activity
		// is started on the host.
		CallbackContext loggedOut = call("videoCall", DOCTOR_CHAT_ID, DOCTOR_NAME);
		assertTrue(AppDriver.idleUntil(() -> "服务器未连接上".equals(ShadowToast.getTextOfLatestToast()), WAIT));
		assertTrue(loggedOut.waitForResult(WAIT));
		assertFalse(loggedOut.isSuccess());
		assertNull(shadowOf(host).getNextStartedActivity());

		assertTrue(call("login", chatId, chatPassword).waitForResult(WAIT));
		// After login an empty callee id is refused by a toast; only the toast is checked for this
		// call, not its callback.
		call("videoCall", "", DOCTOR_NAME);
		assertTrue(AppDriver.idleUntil(() -> "请填写接受方账号".equals(ShadowToast.getTextOfLatestToast()), WAIT));

		// With a callee id the call screen opens as an outgoing call. isComingCall is false, the
		// answer button is hidden, and the call manager is CALLING with the doctor as peer.
		CallbackContext videoCall = call("videoCall", DOCTOR_CHAT_ID, DOCTOR_NAME);
		Intent started = AppDriver.nextStarted(WAIT);
		assertFalse(started.getBooleanExtra("isComingCall", true));
		VideoCallActivity callScreen = AppDriver.open(started);
		assertEquals(DOCTOR_NAME, text(callScreen, R.id.call_user));
		assertEquals(View.GONE, callScreen.findViewById(R.id.answer_call_btn).getVisibility());
		assertEquals(EMCallManager.CallState.CALLING, EMClient.getInstance().callManager().getCallState());
		assertEquals(DOCTOR_CHAT_ID, EMClient.getInstance().callManager().getCallPeer());

		// Ending the call finishes the screen and returns the call manager to IDLE.
		click(callScreen, R.id.end_call_btn);
		assertTrue(callScreen.isFinishing());
		assertEquals(EMCallManager.CallState.IDLE, EMClient.getInstance().callManager().getCallState());
		// the host hands the screen's result to the plug-in that started it: a call reports nothing
		assertTrue(cordova.onActivityResult(0, shadowOf(callScreen).getResultCode(), shadowOf(callScreen).getResultIntent()));
		// onActivityResult returns true because the plug-in accepts the result, yet the videoCall
		// callback stays unfinished: a finished call sends nothing back.
		assertFalse(videoCall.isFinished());

		// Logout succeeds and isLoggedInBefore turns false, which is what makes a later video call
		// refused again.
		CallbackContext logout = call("logout");
		assertTrue(logout.waitForResult(WAIT));
		assertTrue(logout.isSuccess());
		assertFalse(EMClient.getInstance().isLoggedInBefore());
	}

	@Test
	public void incomingVideoCallOpensCallScreenWithCallerNickname() throws Exception {
		assertTrue(call("login", chatId, chatPassword).waitForResult(WAIT));
		// receiveCall makes the chat service deliver a call from the doctor's chat id. The app
		// opens VideoCallActivity with isComingCall true and toUserId set to the caller.
		EMClient.getInstance().callManager().receiveCall(context(), DOCTOR_CHAT_ID, "video");
		Intent started = AppDriver.nextStarted(WAIT);
		assertEquals(VideoCallActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("isComingCall", false));
		assertEquals(DOCTOR_CHAT_ID, started.getStringExtra("toUserId"));
		VideoCallActivity callScreen = AppDriver.open(started);
		// The screen shows the caller's name, not the raw chat id that arrived with the call.
		assertEquals(DOCTOR_NAME, text(callScreen, R.id.call_user));
		assertEquals("视频来电", text(callScreen, R.id.call_state));

		// Answering switches the state text and moves the call manager to ANSWERED; ending it then
		// brings IDLE.
		click(callScreen, R.id.answer_call_btn);
		assertEquals("通话中", text(callScreen, R.id.call_state));
		assertEquals(EMCallManager.CallState.ANSWERED, EMClient.getInstance().callManager().getCallState());
		click(callScreen, R.id.end_call_btn);
		assertTrue(callScreen.isFinishing());
		assertEquals(EMCallManager.CallState.IDLE, EMClient.getInstance().callManager().getCallState());

		// the back key on a call screen ends the call too
		EMClient.getInstance().callManager().receiveCall(context(), DOCTOR_CHAT_ID, "video");
		VideoCallActivity again = AppDriver.open(AppDriver.nextStarted(WAIT));
		// The call is answered first, so the back key ends a running call rather than a ringing
		// one.
		click(again, R.id.answer_call_btn);
		again.onBackPressed();
		assertTrue(again.isFinishing());
		assertEquals(EMCallManager.CallState.IDLE, EMClient.getInstance().callManager().getCallState());
	}

	@Test
	public void incomingCallOpensNoScreenWhenLoggedOutOrNotVideo() throws Exception {
		// Not logged in: the incoming video call opens nothing within a second.
		EMClient.getInstance().callManager().receiveCall(context(), DOCTOR_CHAT_ID, "video");
		assertNull(AppDriver.nextStarted(1000));

		assertTrue(call("login", chatId, chatPassword).waitForResult(WAIT));
		// Logged in, but a call of type "voice" still opens no screen, so only video calls open
		// one.
		EMClient.getInstance().callManager().receiveCall(context(), DOCTOR_CHAT_ID, "voice");
		assertNull(AppDriver.nextStarted(1000));
	}

	/** Calls a plug-in action as the host does. */
	private CallbackContext call(String action, String... args) throws Exception {
		// The arguments go into a JSONArray in order. The assertion requires execute to return
		// true, meaning the plug-in took the action; the outcome arrives later on the returned
		// context.
		CallbackContext callback = new CallbackContext(action);
		assertTrue(plugin.execute(action, new JSONArray(Arrays.asList(args)), callback));
		return callback;
	}

	private static String text(Activity activity, int id) {
		// Assumes the id names a TextView on that screen; any other view fails with a
		// ClassCastException.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
