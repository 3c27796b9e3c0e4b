/*
 * Runs the app's consultation and chat flows end to end under Robolectric, against the stub server
 * that the base class starts and the in-memory chat service. Each test logs in through
 * loginWithChat, which also creates the chat send service that the main screen starts and waits
 * for the chat login. Most tests then open a conversation from the consult tab through openChat.
 * Assertions check both what the screen shows and what is stored. The screen side is read from
 * rows rebuilt through the adapters. The stored side is the chat library's conversations and the
 * send service's recorded status and failure count. Helpers run the main looper before reading
 * views so that queued UI work has been applied. Finished child screens hand their results back
 * through returnResult. The chatService field is set by loginWithChat and destroyed by stopChat
 * after each test.
 */
package com.talrerio.health.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.InMemoryChatService;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.talrerio.health.patient.constant.Actions;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.obj.IMMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

/** 咨询与聊天：咨询页的医生、聊天的发送与接收、消息操作和发送失败后的重发。 */
public class ChatJobsTest extends AppTestCase {

	/** 种子用户聘请的医生 1003（张伟）和 1005（陈明）的聊天账号。 */
	private static final String ZHANG_WEI = "doctor1003";
	/**
	 * The chat accounts of the two doctors that the seed user has hired; tests find a conversation
	 * in the chat manager by account, not by the name shown on screen.
	 */
	private static final String CHEN_MING = "doctor1005";

	/**
	 * Created in loginWithChat; it stays null in a test that never logs in, which is why stopChat
	 * checks it first.
	 */
	private ServiceController<ChatMessageSendOptimizedService> chatService;

	@After
	public void stopChat() {
		if (chatService != null) {
			chatService.destroy();
		}
		// 聊天页的刷新任务在按类名共用的线程池里，测试结束时随之停下
		toolbox.releaseLocalScheduledThreadPool(ChatActivity.class.getName());
	}

	/**
	 * The list fills only after the server answers, so the test waits for exactly two rows, then
	 * checks their order and that the server and the locally stored related doctors both count
	 * two. It then opens the first doctor's chat and checks the title, the intent's targetId, and
	 * the chat account carried in chatTarget. The conversation must start empty.
	 */
	@Test
	public void consultTabListsHiredDoctorsAndOpensChat() throws Exception {
		MainActivity main = loginWithChat();
		click(main, R.id.tab_consult);
		ListView doctors = main.findViewById(R.id.doctors_list);
		assertTrue(AppDriver.idleUntil(() -> rowTexts(doctors).size() == 2, WAIT));
		assertEquals(List.of("张伟", "陈明"), rowTexts(doctors));
		JSONArray employed = callServer("/patient/doctor/employed.htm").getJSONArray("doctors");
		assertEquals(2, employed.length());
		assertEquals(2, UserSpec.getRelatedDoctors(main, userId()).length());

		clickRow(doctors, "张伟");
		ChatActivity chat = AppDriver.follow(ChatActivity.class, WAIT);
		assertEquals("张伟", ((TextView) chat.findViewById(R.id.top_bar_title)).getText().toString());
		assertEquals("1003", chat.getIntent().getStringExtra("targetId"));
		assertEquals(ZHANG_WEI, new JSONObject(chat.getIntent().getStringExtra("chatTarget")).getString("id"));
		assertTrue(chat.findViewById(R.id.chat_bar).isShown());
		assertEquals(0, messages(chat).getCount());
	}

	@Test
	public void sendTextMessageShowsInChatAndIsDelivered() throws Exception {
		ChatActivity chat = openChat(loginWithChat(), "张伟");
		type(chat, R.id.message_text, "医生您好，最近血压偏高");
		assertTrue(chat.findViewById(R.id.send_now).isShown());
		click(chat, R.id.send_btn);
		// Sending completes off the main thread in the chat service; waiting here makes the checks
		// below see its final state.
		InMemoryChatService.awaitIdle();

		assertEquals("", ((TextView) chat.findViewById(R.id.message_text)).getText().toString());
		// An empty status text on the sent row is how these tests recognise a message that shows
		// neither sending nor failed.
		assertTrue(AppDriver.idleUntil(() -> messages(chat).getCount() == 1 && "".equals(sentStatus(chat, 0)), WAIT));
		View row = messageRow(chat, 0);
		assertEquals("医生您好，最近血压偏高", ((TextView) row.findViewById(R.id.send_text_view)).getText().toString());

		List<EMMessage> held = EMChatManager.getInstance().getConversation(ZHANG_WEI).getAllMessages();
		assertEquals(1, held.size());
		EMMessage message = held.get(0);
		assertEquals(EMMessage.Status.SUCCESS, message.status);
		assertEquals("医生您好，最近血压偏高", ((TextMessageBody) message.getBody()).getMessage());
		// Besides the chat library's SUCCESS, the send service's own record for the message must
		// read Created.
		assertEquals(IMMessage.Status.Created, ChatMessageSendOptimizedService.getIMMessageStatus(chat, message.getFrom(), message.getMsgId()));
		// The delivery acknowledgement is a broadcast that carries the message id under the extra
		// msgid.
		assertTrue(broadcastFor(EMChatManager.getInstance().getDeliveryAckMessageBroadcastAction(), message.getMsgId()));
	}

	/**
	 * Sends three messages in a fixed order: a gallery picture, a medical-record image, then a
	 * voice clip. The later checks depend on that order, reading the list and the conversation by
	 * position 0, 1 and 2.
	 */
	@Test
	public void sendPictureMedicalRecordImageAndVoice() throws Exception {
		// Voice and photo both need mounted storage; the test with removed storage shows that they
		// are refused otherwise.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = loginWithChat();
		String picturePath = putDevicePicture("ecg.jpg");
		addRecordImageOnServer("血常规", "化验单");
		ChatActivity chat = openChat(main, "张伟");

		// 相册里的照片
		click(chat, R.id.attachment_switcher);
		assertTrue(chat.findViewById(R.id.attachment_selector).isShown());
		click(chat, R.id.btn_choose_image);
		ChooseImageActivity choose = AppDriver.follow(ChooseImageActivity.class, WAIT);
		GridView pictures = choose.findViewById(R.id.images_container);
		// The picture grid is filled asynchronously, so the test waits for both an adapter and
		// laid-out children before searching it.
		assertTrue(AppDriver.idleUntil(() -> pictures.getAdapter() != null && pictures.getChildCount() > 0, WAIT));
		ImageView picture = pickable(pictures, "ecg.jpg");
		picture.performClick();
		// The chooser finished itself on the pick; its result must be handed to the chat screen
		// explicitly.
		returnResult(chat, choose);

		// 病历库里的病历图片
		click(chat, R.id.attachment_switcher);
		click(chat, R.id.btn_medical_library);
		MedicalLibraryActivity library = AppDriver.follow(MedicalLibraryActivity.class, WAIT);
		ListView records = library.findViewById(R.id.list_records);
		assertTrue(AppDriver.idleUntil(() -> rowTexts(records).contains("血常规"), WAIT));
		// the record's cover and the folder's picture are the same image: let the cover load first, as a person would
		assertTrue(AppDriver.idleUntil(() -> {
			// Rows are rebound on each poll, so a cover image that finished loading after its row
			// was bound gets a chance to show.
			AppDriver.rebind(records);
			return records.getChildCount() > 0 && ((ImageView) records.getChildAt(0).findViewById(R.id.image_cover)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) records.getChildAt(0).findViewById(R.id.image_cover)).getDrawable()).getBitmap().getWidth() == 240;
		}, WAIT));
		clickRow(records, "血常规");
		MedicalLibraryRecordActivity record = AppDriver.follow(MedicalLibraryRecordActivity.class, WAIT);
		clickRow(record.findViewById(R.id.list_actions), "化验单");
		MedicalLibraryRecordDirectoryActivity directory = AppDriver.follow(MedicalLibraryRecordDirectoryActivity.class, WAIT);
		GridView images = directory.findViewById(R.id.grid_images);
		// the 300x200 picture is shown scaled to 240 wide once it has loaded
		assertTrue(AppDriver.idleUntil(() -> {
			// Same rebind as for the record list: the grid cell only shows the loaded bitmap after
			// a rebind.
			AppDriver.rebind(images);
			return gridCell(images, 0) != null && ((ImageView) gridCell(images, 0).findViewById(R.id.image_content)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) gridCell(images, 0).findViewById(R.id.image_content)).getDrawable()).getBitmap().getWidth() == 240;
		}, WAIT));
		// The grid cell reacts only to touch events, so a click would not select it.
		touch(gridCell(images, 0));
		// The screens finished innermost first, so each result is handed one level up: directory
		// to record, record to library, library to chat.
		returnResult(record, directory);
		returnResult(library, record);
		returnResult(chat, library);

		// 按住说话：录音机录下 3.2 秒，松开发送
		click(chat, R.id.chat_mode_switcher);
		View voiceButton = chat.findViewById(R.id.voice_btn);
		assertTrue(voiceButton.isShown());
		voiceButton.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, 10));
		// The recorder is read from the screen's private field audioRecorder so that its shadow
		// can report the state and output path.
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(chat, "audioRecorder"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertTrue(chat.findViewById(R.id.recording_container).isShown());
		File voice = new File(recorder.getOutputPath());
		// Registers 3200 ms as the duration that the media player will read for the recorder's
		// output file.
		record(chat, voice, 3200);
		voiceButton.dispatchTouchEvent(motion(MotionEvent.ACTION_UP, 10));
		InMemoryChatService.awaitIdle();

		// Three rows appear and the last, the voice clip, shows no status text.
		assertTrue(AppDriver.idleUntil(() -> messages(chat).getCount() == 3 && "".equals(sentStatus(chat, 2)), WAIT));
		assertTrue(shows(messageRow(chat, 0), R.id.send_image));
		assertTrue(shows(messageRow(chat, 1), R.id.send_image));
		View voiceRow = messageRow(chat, 2);
		// The 3200 ms clip is shown in whole seconds, as 3, and the stored length below is 3 as
		// well.
		assertEquals("3''", ((TextView) voiceRow.findViewById(R.id.send_extra_status)).getText().toString());
		// Tapping the voice bubble starts playback, which shows as a running animation on the
		// voice icon.
		voiceRow.findViewById(R.id.send_chat).performClick();
		Drawable playing = ((ImageView) voiceRow.findViewById(R.id.send_voice)).getDrawable();
		assertTrue(playing instanceof AnimationDrawable && ((AnimationDrawable) playing).isRunning());

		List<EMMessage> held = EMChatManager.getInstance().getConversation(ZHANG_WEI).getAllMessages();
		assertEquals(3, held.size());
		for (EMMessage message : held) {
			assertEquals(EMMessage.Status.SUCCESS, message.status);
		}
		// The gallery message keeps the picture's own path. The record image is a separate local
		// file that must begin with the two bytes that jpeg() output starts with.
		assertEquals(picturePath, ((ImageMessageBody) held.get(0).getBody()).getLocalUrl());
		byte[] recordImage = Files.readAllBytes(new File(((ImageMessageBody) held.get(1).getBody()).getLocalUrl()).toPath());
		assertTrue(recordImage.length > 2 && recordImage[0] == (byte) 0xFF && recordImage[1] == (byte) 0xD8);
		// The voice message points at the very file that the recorder wrote.
		assertEquals(voice.getAbsolutePath(), ((VoiceMessageBody) held.get(2).getBody()).getLocalUrl());
		assertEquals(3, ((VoiceMessageBody) held.get(2).getBody()).getLength());
	}

	/**
	 * A message that arrives while the chat is open appears as a received row, not a sent one, and
	 * leaves the conversation with no unread messages.
	 */
	@Test
	public void doctorsMessageShowsInOpenChat() throws Exception {
		ChatActivity chat = openChat(loginWithChat(), "张伟");
		EMMessage message = InMemoryChatService.receiveMessage(ZHANG_WEI, "请每天早晚各量一次血压");

		assertTrue(AppDriver.idleUntil(() -> messages(chat).getCount() == 1, WAIT));
		View row = messageRow(chat, 0);
		assertTrue(shows(row, R.id.receive_text_view));
		assertFalse(shows(row, R.id.send));
		assertEquals("请每天早晚各量一次血压", ((TextView) row.findViewById(R.id.receive_text_view)).getText().toString());
		assertEquals(0, EMChatManager.getInstance().getConversation(ZHANG_WEI).getUnreadMsgCount());
		assertEquals(message.getMsgId(), EMChatManager.getInstance().getConversation(ZHANG_WEI).getMessage(0).getMsgId());
	}

	/**
	 * Sends two messages, then works only on the first: copy puts its text on the clipboard,
	 * forward sends a copy to the second doctor, and delete removes it from both the list and the
	 * stored conversation.
	 */
	@Test
	public void copyForwardAndDeleteMessage() throws Exception {
		ChatActivity chat = openChat(loginWithChat(), "张伟");
		sendText(chat, "空腹血糖 6.1");
		sendText(chat, "餐后血糖 8.3");

		// A sent message offers three operations, while a received one offers only two, as
		// receivedMessageOffersCopyAndDeleteButNoForward checks.
		assertEquals(List.of("复制", "转发", "删除"), openOperations(chat, 0));
		chooseOperation("复制");
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("空腹血糖 6.1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertTrue(AppDriver.idleUntil(() -> "已复制".equals(toastText()), WAIT));

		openOperations(chat, 0);
		chooseOperation("转发");
		ChatForwardActivity forward = AppDriver.follow(ChatForwardActivity.class, WAIT);
		ListView doctors = forward.findViewById(R.id.list_doctors);
		assertTrue(rowTexts(doctors).contains("陈明"));
		clickRow(doctors, "陈明");
		InMemoryChatService.awaitIdle();
		assertTrue(AppDriver.idleUntil(() -> "已转发".equals(toastText()), WAIT));
		// The forward screen finishes after the forward; its result goes back to the chat before
		// the next long press.
		returnResult(chat, forward);
		// The second doctor's conversation holds exactly one message, the forwarded copy, already
		// sent successfully.
		List<EMMessage> forwarded = EMChatManager.getInstance().getConversation(CHEN_MING).getAllMessages();
		assertEquals(1, forwarded.size());
		assertEquals("空腹血糖 6.1", ((TextMessageBody) forwarded.get(0).getBody()).getMessage());
		assertEquals(EMMessage.Status.SUCCESS, forwarded.get(0).status);

		openOperations(chat, 0);
		chooseOperation("删除");
		// Only the second message is left, now at position 0.
		assertEquals(1, messages(chat).getCount());
		assertEquals("餐后血糖 8.3", ((TextView) messageRow(chat, 0).findViewById(R.id.send_text_view)).getText().toString());
		List<EMMessage> held = EMChatManager.getInstance().getConversation(ZHANG_WEI).getAllMessages();
		assertEquals(1, held.size());
		assertEquals("餐后血糖 8.3", ((TextMessageBody) held.get(0).getBody()).getMessage());
	}

	/**
	 * With the chat service offline, the send is stored as Failed with at least one failure, while
	 * the row still shows the in-progress status text. Once the service is back, the send
	 * service's retry must turn the status into Created.
	 */
	@Test
	public void failedMessageIsStoredAndSentAgainWhenServiceIsBack() throws Exception {
		ChatActivity chat = openChat(loginWithChat(), "张伟");
		InMemoryChatService.setOnline(false);
		sendText(chat, "今天头晕");
		EMMessage message = EMChatManager.getInstance().getConversation(ZHANG_WEI).getMessage(0);
		assertEquals(IMMessage.Status.Failed, sendStatus(chat, message));
		assertTrue(failedTimes(chat, message) >= 1);
		assertEquals("发送中", sentStatus(chat, 0));

		InMemoryChatService.setOnline(true);
		assertTrue(AppDriver.idleUntil(() -> sendStatus(chat, message) == IMMessage.Status.Created, WAIT));
		assertEquals(EMMessage.Status.SUCCESS, message.status);
		// The retry resends the same message: the conversation still holds one message.
		assertEquals(1, EMChatManager.getInstance().getConversation(ZHANG_WEI).getMsgCount());
		assertTrue(AppDriver.idleUntil(() -> "".equals(sentStatus(chat, 0)), WAIT));
	}

	// ------------------------------------------------------------------ 规则与出错路径

	@Test
	public void consultTopBarOpensNoticesAndAddExpertAndFollowsNewHires() throws Exception {
		// The consult page's top-bar buttons open the notices category and the add-expert screen.
		// Hiring a third doctor on the server then makes the list grow to three rows once the
		// employed broadcast is sent.
		MainActivity main = loginWithChat();
		click(main, R.id.tab_consult);
		ListView doctors = main.findViewById(R.id.doctors_list);
		assertTrue(AppDriver.idleUntil(() -> rowTexts(doctors).size() == 2, WAIT));
		// The top-bar ids are searched within the list's parent, so they resolve inside the
		// consult page.
		View consult = (View) doctors.getParent();

		consult.findViewById(R.id.left_btn_text).performClick();
		Intent notices = AppDriver.nextStarted(WAIT);
		assertEquals("notice", notices.getStringExtra("category"));
		// nextStarted with open is used instead of follow so the intent's category extra can be
		// checked before the screen is built.
		ChatCategoryActivity category = AppDriver.open(notices);
		assertEquals("通知", ((TextView) category.findViewById(R.id.top_bar_title)).getText().toString());
		consult.findViewById(R.id.right_btn_text).performClick();
		AppDriver.follow(AddExpertActivity.class, WAIT);

		// Orders doctor 1001 with a cost id and marks the order paid on the stub server, so the
		// employed list includes the new doctor.
		String orderId = callServer("/patient/doctor/employ.htm", "doctorId", "1001", "costId", "10011").getString("orderId");
		server.markOrderPaid(orderId);
		// The broadcast makes the main screen reload its doctor list, which the wait below
		// observes.
		main.sendBroadcast(new Intent(Actions.CHANGE_EXPERT_DOCTOR_EMPLOYED));
		assertTrue(AppDriver.idleUntil(() -> rowTexts(doctors).contains("李建国"), WAIT));
		assertEquals(3, rowTexts(doctors).size());
	}

	/**
	 * A message of only spaces is refused with a toast; nothing reaches the list or the
	 * conversation.
	 */
	@Test
	public void emptyMessageIsNotSent() throws Exception {
		ChatActivity chat = openChat(loginWithChat(), "张伟");
		type(chat, R.id.message_text, "   ");
		click(chat, R.id.send_btn);
		assertTrue(AppDriver.idleUntil(() -> "不可发送空消息".equals(toastText()), WAIT));
		assertEquals(0, messages(chat).getCount());
		assertEquals(0, EMChatManager.getInstance().getConversation(ZHANG_WEI).getAllMessages().size());
	}

	/**
	 * Two refused recordings. The first lasts 60 ms and is too short. The second lasts 3000 ms,
	 * but the finger moves to y = -40 above the button, the hint switches to release-to-cancel,
	 * and releasing there cancels it. No message is left in either place.
	 */
	@Test
	public void shortOrCancelledRecordingIsNotSent() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ChatActivity chat = openChat(loginWithChat(), "张伟");
		click(chat, R.id.chat_mode_switcher);
		View voiceButton = chat.findViewById(R.id.voice_btn);

		voiceButton.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, 10));
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(chat, "audioRecorder"));
		record(chat, new File(recorder.getOutputPath()), 60);
		voiceButton.dispatchTouchEvent(motion(MotionEvent.ACTION_UP, 10));
		assertTrue(AppDriver.idleUntil(() -> "录音时间过短".equals(toastText()), WAIT));

		voiceButton.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, 10));
		record(chat, new File(recorder.getOutputPath()), 3000);
		voiceButton.dispatchTouchEvent(motion(MotionEvent.ACTION_MOVE, -40));
		assertEquals(chat.getString(R.string.release_to_cancel), ((TextView) chat.findViewById(R.id.recording_hint)).getText().toString());
		voiceButton.dispatchTouchEvent(motion(MotionEvent.ACTION_UP, -40));
		assertFalse(chat.findViewById(R.id.recording_container).isShown());

		assertEquals(0, messages(chat).getCount());
		assertEquals(0, EMChatManager.getInstance().getConversation(ZHANG_WEI).getAllMessages().size());
	}

	@Test
	public void withoutExternalStorageVoiceAndPhotoAreRefused() throws Exception {
		// With storage removed, pressing the voice button shows a toast and no recording panel,
		// and taking a photo shows a toast and starts no camera screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ChatActivity chat = openChat(loginWithChat(), "张伟");
		click(chat, R.id.chat_mode_switcher);
		chat.findViewById(R.id.voice_btn).dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, 10));
		assertTrue(AppDriver.idleUntil(() -> "找不到SD卡，无法录制语音".equals(toastText()), WAIT));
		assertFalse(chat.findViewById(R.id.recording_container).isShown());

		click(chat, R.id.attachment_switcher);
		click(chat, R.id.btn_take_photo);
		assertTrue(AppDriver.idleUntil(() -> "没有找到SD卡，无法使用拍照功能".equals(toastText()), WAIT));
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/**
	 * A received message's operations leave out forwarding.
	 */
	@Test
	public void receivedMessageOffersCopyAndDeleteButNoForward() throws Exception {
		ChatActivity chat = openChat(loginWithChat(), "张伟");
		InMemoryChatService.receiveMessage(ZHANG_WEI, "明天复查");
		assertTrue(AppDriver.idleUntil(() -> messages(chat).getCount() == 1, WAIT));
		assertEquals(List.of("复制", "删除"), openOperations(chat, 0));
	}

	/**
	 * While offline, the send service keeps retrying until the failure count passes
	 * MAX_FAIL_TIMES. The count must then be exactly one more than that, and the row shows the
	 * failed status text. The wait uses its own 15 s limit rather than WAIT.
	 */
	@Test
	public void messageFailingFiveRetriesShowsAsFailed() throws Exception {
		ChatActivity chat = openChat(loginWithChat(), "张伟");
		InMemoryChatService.setOnline(false);
		sendText(chat, "今天头晕");
		EMMessage message = EMChatManager.getInstance().getConversation(ZHANG_WEI).getMessage(0);

		assertTrue(AppDriver.idleUntil(() -> failedTimes(chat, message) > ChatMessageSendOptimizedService.MAX_FAIL_TIMES, 15000));
		assertEquals(ChatMessageSendOptimizedService.MAX_FAIL_TIMES + 1, failedTimes(chat, message));
		assertEquals("发送失败", sentStatus(chat, 0));
		assertEquals(IMMessage.Status.Failed, sendStatus(chat, message));
	}

	// ------------------------------------------------------------------ 帮助方法

	/** 登录进主界面，像系统一样创建主界面启动的聊天发送服务，等它登录聊天服务。 */
	private MainActivity loginWithChat() throws Exception {
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		// The main screen asked for the chat send service; Robolectric only records that request,
		// so the test builds the service itself from the same intent.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(started);
		assertEquals(ChatMessageSendOptimizedService.class.getName(), started.getComponent().getClassName());
		// create and then startCommand with flags 0 and start id 1, the order the system would use
		// for a first start.
		chatService = Robolectric.buildService(ChatMessageSendOptimizedService.class, started).create().startCommand(0, 1);
		// Chat sending only works after the service has logged in to the chat service, so every
		// caller waits for that here.
		assertTrue(AppDriver.idleUntil(() -> EMChat.getInstance().isLoggedIn(), WAIT));
		return main;
	}

	/** 在咨询页点这位医生，打开与他的聊天。 */
	private ChatActivity openChat(MainActivity main, String doctorName) throws Exception {
		click(main, R.id.tab_consult);
		ListView doctors = main.findViewById(R.id.doctors_list);
		assertTrue(AppDriver.idleUntil(() -> rowTexts(doctors).contains(doctorName), WAIT));
		clickRow(doctors, doctorName);
		return AppDriver.follow(ChatActivity.class, WAIT);
	}

	private void sendText(ChatActivity chat, String text) {
		type(chat, R.id.message_text, text);
		click(chat, R.id.send_btn);
		InMemoryChatService.awaitIdle();
		// Results that the chat service posted back to the main thread are run before the caller
		// reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 长按第 position 条消息，返回操作对话框列出的操作。 */
	private static List<String> openOperations(ChatActivity chat, int position) {
		View row = messageRow(chat, position);
		// A row holds both a sent and a received part; the bubble of whichever part is visible is
		// long-pressed.
		View bubble = row.findViewById(R.id.send).getVisibility() == View.VISIBLE ? row.findViewById(R.id.send_chat) : row.findViewById(R.id.receive_chat);
		bubble.performLongClick();
		// The long press opens a dialog; its choice list's texts are the operations offered.
		return rowTexts((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.choices_list));
	}

	private static void chooseOperation(String operation) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		clickRow((ListView) dialog.findViewById(R.id.choices_list), operation);
		// Choosing an operation must also close the dialog.
		assertFalse(dialog.isShowing());
	}

	/** 消息列表的适配器（不含下拉头）。 */
	private static ListAdapter messages(ChatActivity chat) {
		// Runs the looper first so that pending adapter changes are applied before counting.
		shadowOf(Looper.getMainLooper()).idle();
		ListAdapter adapter = ((ListView) chat.findViewById(R.id.details_list)).getAdapter();
		// Without unwrapping, position 0 would be the list's header, not the first message.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	private static View messageRow(ChatActivity chat, int position) {
		// Builds a fresh row with no view to reuse, so it shows the adapter's current data even if
		// nothing is laid out. The row is not attached to a window, which is why shows() walks the
		// parents itself.
		return messages(chat).getView(position, null, (ViewGroup) chat.findViewById(R.id.details_list));
	}

	/** 消息行里这个控件是否显示（它和它所在的各层都可见）。 */
	private static boolean shows(View row, int id) {
		// Walks from the control up to, but not including, the row, and fails on the first layer
		// that is not VISIBLE. The id must name a view inside the row.
		for (View view = row.findViewById(id); view != row; view = (View) view.getParent()) {
			if (view.getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		return true;
	}

	/** 第 position 条发出的消息显示的发送状态。 */
	private static String sentStatus(ChatActivity chat, int position) {
		return ((TextView) messageRow(chat, position).findViewById(R.id.send_status)).getText().toString();
	}

	/**
	 * Wraps checked exceptions in AssertionError so the call fits in the lambdas given to
	 * idleUntil.
	 */
	private static IMMessage.Status sendStatus(Context context, EMMessage message) {
		try {
			return ChatMessageSendOptimizedService.getIMMessageStatus(context, message.getFrom(), message.getMsgId());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Same wrapping as sendStatus, for the send service's count of failed attempts.
	 */
	private static int failedTimes(Context context, EMMessage message) {
		try {
			return ChatMessageSendOptimizedService.getIMMessageFailedTimes(context, message.getFrom(), message.getMsgId());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** 麦克风录下 durationMs 毫秒：录音机的输出文件，以及媒体播放器读到的时长。 */
	private static void record(Context context, File file, int durationMs) throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			// The content only needs to be present; the duration the app reads comes from the
			// media info registered below.
			out.write(new byte[] { '#', '!', 'A', 'M', 'R', '\n', 0, 0, 0, 0 });
		}
		// A preparation delay of 0 means the player is prepared immediately.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	private static MotionEvent motion(int action, float y) {
		long now = SystemClock.uptimeMillis();
		// x is fixed at 10 and y is given by the caller; down time and event time are the same,
		// and no meta keys are pressed.
		return MotionEvent.obtain(now, now, action, 10, y, 0);
	}

	private boolean broadcastFor(String action, String msgId) {
		// Scans every broadcast the application has sent so far in the test, not only recent ones.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction()) && msgId.equals(intent.getStringExtra("msgid"))) {
				return true;
			}
		}
		return false;
	}

	private int userId() {
		// Throws NumberFormatException if no user id is stored, so it must be called after login.
		return Integer.parseInt(toolbox.getSharedPreference(context(), "userId"));
	}

	/** 在设备的图片目录放一张照片，并登记到媒体库（如同系统扫描到它）。 */
	private String putDevicePicture(String name) throws Exception {
		// Registers the test's media provider under the media store authority, so the picture
		// chooser's query finds the row inserted below.
		Robolectric.setupContentProvider(DevicePicturesProvider.class, MediaStore.AUTHORITY);
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Camera");
		dir.mkdirs();
		File file = new File(dir, name);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(jpeg(300, 200));
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DATE_MODIFIED, 1L);
		// The inserted row points at the file written above as a JPEG, as the system's media scan
		// would.
		context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return file.getAbsolutePath();
	}

	/** 选择图片页里显示这张照片的格子。 */
	private static ImageView pickable(GridView pictures, String name) {
		// Looks at each adapter position's laid-out cell and matches the image's tag by its ending
		// in a slash and the file name.
		for (int i = 0; i < pictures.getAdapter().getCount(); i++) {
			ImageView picture = gridCell(pictures, i).findViewById(R.id.target_image);
			if (picture.isShown() && String.valueOf(picture.getTag()).endsWith("/" + name)) {
				return picture;
			}
		}
		throw new AssertionError("no picture " + name);
	}

	/** 经服务器的病历接口为本用户存一份病历，其文件夹里有一张上传的图片。 */
	private void addRecordImageOnServer(String title, String directory) throws Exception {
		// Uploads the picture as MIME-style Base64, which may wrap its lines, and uses the
		// returned fileId to add a record with one directory holding that image.
		String fileId = callServer("/patient/assist/medicalrecordupload.htm", "content", Base64.getMimeEncoder().encodeToString(jpeg(300, 200)), "suffix", "jpg").getString("fileId");
		JSONArray images = new JSONArray().put(new JSONObject().put("fileId", fileId));
		JSONArray directories = new JSONArray().put(new JSONObject().put("name", directory).put("images", images));
		JSONObject body = new JSONObject().put("title", title).put("directories", directories).put("time", 0);
		assertTrue(callServer("/patient/assist/medicalrecord.htm", "mode", "add", "body", body.toString()).getBoolean("status"));
	}

	private static byte[] jpeg(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// The modulo keeps each colour component within 0 to 255, which Color requires.
				// For example, x = 300 gives 44, so the image is a gradient rather than a single
				// colour.
				image.setRGB(x, y, new Color(x % 256, y % 256, 128).getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** 子页已结束：像系统一样把它的结果交给启动它的页面。 */
	private static void returnResult(Activity parent, Activity child) {
		// The child must have finished itself; its request intent, result code and result data are
		// then handed to the parent, and the looper runs the parent's handling.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 按下并抬起（只听触摸事件的控件）。 */
	private static void touch(View view) {
		// A down and an up at the same point, then the looper runs whatever the view posted.
		view.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, 1));
		view.dispatchTouchEvent(motion(MotionEvent.ACTION_UP, 1));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View gridCell(GridView grid, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		// Converts an adapter position into a child index. For example, position 5 with the first
		// visible position at 3 is child 2; a position that is not laid out gives null.
		return grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

	/** 列表各行显示的文字，按行依次排列。 */
	private static List<String> rowTexts(ListView list) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> texts = new ArrayList<String>();
		// Gives an empty list while the list has no adapter, so polls can call it before the
		// server has answered.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			texts.addAll(rowTexts(list, i));
		}
		return texts;
	}

	private static List<String> rowTexts(ListView list, int position) {
		List<String> texts = new ArrayList<String>();
		// Each row is rebuilt from the adapter, as in messageRow, rather than read from the
		// laid-out children.
		collectTexts(list.getAdapter().getView(position, null, list), texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		// A hidden or gone layer skips its whole subtree. Texts are trimmed, and empty ones are
		// dropped.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim();
			if (!text.isEmpty()) {
				texts.add(text);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private static void clickRow(ListView list, String text) {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (rowTexts(list, i).contains(text)) {
				// Clicks the first row whose texts contain the given text; no row view is passed,
				// only the position and its id.
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// When nothing matches, the error lists every row's texts so the failure shows what the
		// list held.
		throw new AssertionError("no row shows " + text + ": " + rowTexts(list));
	}

	private static String toastText() {
		shadowOf(Looper.getMainLooper()).idle();
		Toast toast = ShadowToast.getLatestToast();
		// Null until a toast has been shown; otherwise the text of the view with id text inside
		// the latest toast.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
	}
}
