/*
 * Sends chat messages through the EMChat SDK and records each send in a local ORMLite table so
 * that failed sends can be retried. A send builds an EMMessage of the matching type and stores an
 * IMMessageSendTask row holding the SDK message id and the message as JSON. It then hands the
 * message to the SDK, whose callback marks the row Created on success, or Failed with its failure
 * count raised. While the service runs, a scheduled task logs in to the SDK when needed and
 * otherwise resends one Failed row per run. The static timestamps and query methods let other code
 * read send state without binding.
 */
package com.talrerio.health.patient;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;
import com.talrerio.health.patient.base.toolbox.Toolbox;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.obj.IMMessage;
import com.talrerio.health.patient.obj.IMUser;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageSendOptimizedService extends Service {

	/**
	 * Upper bound on failedTimes for a row that is still retried. The check is <=, so with 5 a
	 * message gets its first send plus five retries: it is retried at counts 1 through 5 and
	 * stopped once a failure brings the count to 6.
	 */
	public static final int MAX_FAIL_TIMES = 5;

	/**
	 * Both ids are prefixed with the class name so they differ from pool ids built from other
	 * names.
	 */
	private final static String LOCAL_SEND_THREAD_POOL_ID = ChatMessageSendOptimizedService.class.getName() + ".Send";
	private final static String LOCAL_BACKUP_THREAD_POOL_ID = ChatMessageSendOptimizedService.class.getName() + ".Backup";

	private final IBinder binder = new LocalBinder();

	/**
	 * Shared by the static send and query methods and by the instance lifecycle, for logging,
	 * preferences and pool scheduling.
	 */
	private static Toolbox toolbox = new Toolbox();

	/**
	 * Wall-clock milliseconds, static so callers can read them through the getters without a
	 * service instance. lastPostMillis is set each time a send method finishes, even when storing
	 * the task failed. lastSentMillis is set only when the SDK reports success. Both stay 0 until
	 * their first event.
	 */
	private static long lastPostMillis = 0;
	private static long lastSentMillis = 0;

	/**
	 * running makes start() schedule the pools once per instance. logining keeps awareIMEnviroment
	 * from starting a second login while one is pending.
	 */
	private boolean running = false;
	private boolean logining = false;
	private boolean sending = false;

	/**
	 * Reports whether the SDK has a logged-in session. A missing SDK instance, or an exception
	 * from the check, yields false instead of propagating.
	 */
	public static boolean isImInited() {
		boolean loggedIn = false;
		EMChat emChat = EMChat.getInstance();
		if(emChat != null) {
			try {
				loggedIn = emChat.isLoggedIn();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return loggedIn;
	}

	public static long getLastSentMillis() {
		return lastSentMillis;
	}

	public static long getLastPostMillis() {
		return lastPostMillis;
	}

	@Override
	public IBinder onBind(Intent intent) {
		toolbox.info(ChatMessageSendOptimizedService.this, "IM消息发送服务绑定");

		return binder;
	}

	/**
	 * Work starts on creation, not on bind, so the retry loop runs whether or not a client is
	 * bound.
	 */
	@Override
	public void onCreate() {
		toolbox.info(ChatMessageSendOptimizedService.this, "IM消息发送服务创建");

		start();
	}

	@Override
	public void onDestroy() {
		toolbox.info(ChatMessageSendOptimizedService.this, "IM消息发送服务关闭");

		if(running) {
			toolbox.releaseAllLocalScheduledThreadPool();
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		toolbox.info(ChatMessageSendOptimizedService.this, "IM消息发送服务解除绑定");

		return super.onUnbind(intent);
	}

	/**
	 * Scheduled retry loop: each run either drives login or resends at most one failed message. A
	 * send that fails before login is resent only on a later run, after login has succeeded.
	 */
	private class IMMessageSendRunningTask implements Runnable {

		@Override
		public void run() {
			Context context = ChatMessageSendOptimizedService.this;

			if(!EMChat.getInstance().isLoggedIn()) {
				awareIMEnviroment(context);
			}else {
				try {
					int count = 0;
					List<IMMessageSendTask> imMessageSendTasks = getIMMessageSendTasks(context, IMMessage.Status.Failed);
					if(imMessageSendTasks != null) {
						count = imMessageSendTasks.size();
					}
					if(count > 0) {
						// retry one randomly chosen failed task per run
						double random = Math.random();
						// Math.random() is in [0,1), so the truncated product is already in
						// 0..count-1. For example, count 3 and random 0.7 give (int)2.1 = 2, and %
						// count leaves it at 2. Picking at random gives every failed row a chance
						// instead of always trying the same one first.
						int current = (int)(count * random) % count;

						IMMessageSendTask imMessageSendTask = imMessageSendTasks.get(current);
						// Rows over the limit stay Failed and are never resent. They still belong
						// to the list drawn from, so a run that picks one sends nothing.
						if(imMessageSendTask.getFailedTimes() <= MAX_FAIL_TIMES) {
							EMChatManager emChatManager = EMChatManager.getInstance();

							// The SDK's own copy is looked up by the stored id. If the SDK no
							// longer has it, the row is skipped and stays Failed.
							EMMessage emMessage = emChatManager.getMessage(imMessageSendTask.getMessageId());

							if(emMessage != null) {
								try {
									// Marking the row InProgress takes it out of the Failed query,
									// so later runs cannot pick it again while this resend is
									// pending. The send callback then sets Created or Failed. If
									// the update throws, the run stops without sending.
									setIMMessageSendTaskInProgress(context, imMessageSendTask.getId());
								} catch (Exception e) {
									toolbox.error(context, "", e);
									return;
								}
								executeIMMessageSendTaskNow(context, imMessageSendTask, emMessage);
							}
						}
					}
				} catch (SQLException e) {
					toolbox.error(context, "", e);
				}
			}
		}

		/**
		 * Initialises the SDK, sets the chat options and starts a login with the id and password
		 * found under the "mapping" object of the current user's profile. The result arrives on
		 * the callback, so the run that calls this ends without sending anything.
		 */
		private void awareIMEnviroment(final Context context) {
			JSONObject interoperability = null;

			EMChat emChat = EMChat.getInstance();

			// The logining flag stops init and login from being repeated on every run while a
			// login is in flight. Both callbacks clear it, as does a run that finds no credentials.
			if(!emChat.isLoggedIn() && !logining) {
				logining = true;

				emChat.init(context);

				EMChatManager emChatManager = EMChatManager.getInstance();
				EMChatOptions emChatOptions = emChatManager.getChatOptions();

				emChatOptions.setAcceptInvitationAlways(true);

				emChatOptions.setNotificationEnable(true);

				emChatOptions.setNoticeBySound(true);
				emChatOptions.setNoticedByVibrate(false);
				emChatOptions.setUseSpeaker(false);

				emChatOptions.setNumberOfMessagesLoaded(20);

				String userId = toolbox.getSharedPreference(context, "userId");

				// If userId is empty or the profile has no "mapping" object, logining is cleared,
				// so a later run of this service instance tries to log in again.
				if(!toolbox.isEmptyString(userId)) {
					JSONObject symptomrUser = UserSpec.getUserProfile(context, Integer.parseInt(userId));

					String nickname = null;
					if(symptomrUser != null) {
						// A missing name gives an empty nickname, which the success callback skips
						// instead of setting an empty nick.
						nickname = symptomrUser.optString("name", "");
					}

					if(symptomrUser != null) {
						interoperability = symptomrUser.optJSONObject("mapping");
					}

					if(interoperability != null) {
						// A missing id or passwd becomes an empty string and is still passed to
						// login.
						String eid = interoperability.optString("id", "");
						String passwd = interoperability.optString("passwd", "");

						final String currentNickname = nickname;
						emChatManager.login(eid, passwd, new EMCallBack() {

							@Override
							public void onSuccess() {
								logining = false;

								toolbox.info(context, "登录环信聊天服务器成功");

								EMChatManager.getInstance().loadAllConversations();

								if(!toolbox.isEmptyString(currentNickname)) {
									EMChatManager.getInstance().updateCurrentUserNick(currentNickname);
								}
							}

							@Override
							public void onProgress(int progress, String status) {
							}

							@Override
							public void onError(int code, String message) {
								logining = false;

								toolbox.error(context, "登录环信聊天服务器出错（" +code+ " / " +message+ "）");
							}
						});
					}else{
						logining = false;
					}
				}else{
					logining = false;
				}
			}
		}
	}

	private class IMMessageBackupRunningTask implements Runnable {

		@Override
		public void run() {
			//do nothing
		}
	}

	/**
	 * Called from onCreate; the running flag turns a second call into a no-op. Each pool is
	 * created only if Toolbox has none under that id, and then the task is scheduled to repeat in
	 * it.
	 */
	private void start() {
		if(!running) {
			running = true;

			toolbox.info(this, "IM消息发送服务开始工作");

			IMMessageSendRunningTask imMessageSendRunningTask = new IMMessageSendRunningTask();
			if (!toolbox.isLocalScheduledThreadPoolExist(LOCAL_SEND_THREAD_POOL_ID)) {
				toolbox.initialLocalScheduledThreadPool(LOCAL_SEND_THREAD_POOL_ID, 1);
			}
			toolbox.executeRepeatedInThreadPool(LOCAL_SEND_THREAD_POOL_ID, imMessageSendRunningTask, 0, 1000);

			IMMessageBackupRunningTask imMessageBackupRunningTask = new IMMessageBackupRunningTask();
			if (!toolbox.isLocalScheduledThreadPoolExist(LOCAL_BACKUP_THREAD_POOL_ID)) {
				toolbox.initialLocalScheduledThreadPool(LOCAL_BACKUP_THREAD_POOL_ID, 1);
			}
			toolbox.executeRepeatedInThreadPool(LOCAL_BACKUP_THREAD_POOL_ID, imMessageBackupRunningTask, 0, 1000);
		}
	}

	/**
	 * Returned from onBind, so a client in the same process can cast the binder and reach the
	 * service instance directly.
	 */
	public class LocalBinder extends Binder {

		public ChatMessageSendOptimizedService getService() {
			return ChatMessageSendOptimizedService.this;
		}
	}

	/**
	 * Dispatches on the message type to the matching builder. Each builder stores a send task and
	 * hands the message to the SDK before returning, unless storing the task failed. Any other
	 * type throws IllegalArgumentException.
	 */
	public static EMMessage sendIMMessage(Context context, IMMessage imMessage) {
		EMMessage emMessage = null;

		if(IMMessage.Type.Text == imMessage.getType()) {
			emMessage = sendTextMessage(context, imMessage);
		}else if(IMMessage.Type.Image == imMessage.getType()) {
			emMessage = sendImageMessage(context, imMessage);
		}else if(IMMessage.Type.Voice == imMessage.getType()) {
			emMessage = sendVoiceMessage(context, imMessage);
		}else{
			throw new IllegalArgumentException("无效的IM消息类型");
		}

		return emMessage;
	}

	/**
	 * Finds the row by sender and SDK message id. The stored status string is turned back into the
	 * enum with valueOf, so it must be a name this class wrote. A matching row must exist, because
	 * the result is dereferenced directly.
	 */
	public static IMMessage.Status getIMMessageStatus(Context context, String sender, String emMessageId) throws SQLException {
		IMMessageSendTask imMessageSendTask = getIMMessageSendTask(context, sender, emMessageId);
		return IMMessage.Status.valueOf(imMessageSendTask.getStatus());
	}

	/**
	 * The count rises by one on every SDK error, including the first send's.
	 */
	public static int getIMMessageFailedTimes(Context context, String sender, String emMessageId) throws SQLException {
		IMMessageSendTask imMessageSendTask = getIMMessageSendTask(context, sender, emMessageId);
		return imMessageSendTask.getFailedTimes();
	}

	/**
	 * Rebuilds the message from the JSON stored when the task was created, so the result reflects
	 * the message as it was first sent.
	 */
	public static IMMessage getIMMessage(Context context, String sender, String emMessageId) throws SQLException, JSONException {
		IMMessageSendTask imMessageSendTask = getIMMessageSendTask(context, sender, emMessageId);
		String messageData = imMessageSendTask.getMessageData();
		JSONObject data = toolbox.buildJSONObject(messageData);
		return IMMessage.fromJSONObject(data);
	}

	/**
	 * Each database call opens its own helper and closes it in finally, so no connection is held
	 * between calls. queryForFirst returns the first matching row, or null when none matches.
	 */
	private static IMMessageSendTask getIMMessageSendTask(Context context, String sender, String emMessageId) throws SQLException {
		IMMessageSendTaskHelper helper = new IMMessageSendTaskHelper(context);
		try {
			Dao<IMMessageSendTask, Integer> dao = helper.getDao(IMMessageSendTask.class);
			QueryBuilder<IMMessageSendTask, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq("sender_id", sender).and().eq("message_id", emMessageId);
			return queryBuilder.queryForFirst();
		}finally{
			helper.close();
		}
	}

	/**
	 * The SDK message is built first so that its generated id can be stored in the task row. That
	 * id links the row to the SDK copy the retry loop later fetches.
	 */
	private static EMMessage sendTextMessage(Context context, IMMessage imMessage) {
		EMMessage emMessage = EMMessage.createSendMessage(EMMessage.Type.TXT);
		TextMessageBody txtBody = new TextMessageBody(imMessage.getText());
		emMessage.addBody(txtBody);
		// The receiver id is the recipient in both cases. Group receivers get GroupChat and all
		// others get Chat.
		emMessage.setReceipt(imMessage.getRoute().getReceiver().getId());

		if(imMessage.getRoute().getReceiver().getType() == IMUser.Type.Group) {
			emMessage.setChatType(EMMessage.ChatType.GroupChat);
		}else{
			emMessage.setChatType(EMMessage.ChatType.Chat);
		}

		// A failure to store the row is only logged. The message is then not sent, yet it is still
		// returned and lastPostMillis is still updated.
		try {
			IMMessageSendTask imMessageSendTask = startIMMessageSendTask(context, imMessage, emMessage.getMsgId());
			executeIMMessageSendTaskNow(context, imMessageSendTask, emMessage);
		} catch (SQLException e) {
			toolbox.error(context, "", e);
		}

		lastPostMillis = System.currentTimeMillis();

		return emMessage;
	}

	private static EMMessage sendImageMessage(Context context, IMMessage imMessage) {
		EMMessage emMessage = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
		
		ImageMessageBody imageBody = new ImageMessageBody(new File(imMessage.getFilePath()));
		imageBody.setSendOriginalImage(false);

		emMessage.addBody(imageBody);
		emMessage.setReceipt(imMessage.getRoute().getReceiver().getId());

		if(imMessage.getRoute().getReceiver().getType() == IMUser.Type.Group) {
			emMessage.setChatType(EMMessage.ChatType.GroupChat);
		}else{
			emMessage.setChatType(EMMessage.ChatType.Chat);
		}

		try {
			IMMessageSendTask imMessageSendTask = startIMMessageSendTask(context, imMessage, emMessage.getMsgId());
			executeIMMessageSendTaskNow(context, imMessageSendTask, emMessage);
		} catch (SQLException e) {
			toolbox.error(context, "", e);
		}

		lastPostMillis = System.currentTimeMillis();

		return emMessage;
	}

	private static EMMessage sendVoiceMessage(Context context, IMMessage imMessage) {
		EMMessage emMessage = EMMessage.createSendMessage(EMMessage.Type.VOICE);
		// Taking the length as milliseconds, adding 500 before the integer division rounds to the
		// nearest second. For example, 2499 gives 2999/1000 = 2, and 2500 gives 3000/1000 = 3.
		int seconds = (imMessage.getVoiceLength()+500) / 1000;

		VoiceMessageBody voiceBody = new VoiceMessageBody(new File(imMessage.getFilePath()), seconds);

		emMessage.addBody(voiceBody);
		emMessage.setReceipt(imMessage.getRoute().getReceiver().getId());

		if(imMessage.getRoute().getReceiver().getType() == IMUser.Type.Group) {
			emMessage.setChatType(EMMessage.ChatType.GroupChat);
		}else{
			emMessage.setChatType(EMMessage.ChatType.Chat);
		}

		try {
			IMMessageSendTask imMessageSendTask = startIMMessageSendTask(context, imMessage, emMessage.getMsgId());
			executeIMMessageSendTaskNow(context, imMessageSendTask, emMessage);
		} catch (SQLException e) {
			toolbox.error(context, "", e);
		}

		lastPostMillis = System.currentTimeMillis();

		return emMessage;
	}

	/**
	 * Inserts a new row as Inited with zero failures and zero progress. dao.create fills in the
	 * generated id, which the send callback later uses to update this row. A create count of 0 or
	 * less makes the method return null.
	 */
	private static IMMessageSendTask startIMMessageSendTask(Context context, IMMessage imMessage, String emMessageId) throws SQLException {
		IMMessageSendTask imMessageSendTask = null;

		IMMessageSendTaskHelper helper = new IMMessageSendTaskHelper(context);
		try {
			Dao<IMMessageSendTask, Integer> dao = helper.getDao(IMMessageSendTask.class);

			imMessageSendTask = new IMMessageSendTask();

			imMessageSendTask.setSenderId(imMessage.getRoute().getSender().getId());
			imMessageSendTask.setMessageData(imMessage.toJSONObject().toString());
			imMessageSendTask.setMessageId(emMessageId);
			imMessageSendTask.setStatus(IMMessage.Status.Inited.toString());
			imMessageSendTask.setFailedTimes(0);
			imMessageSendTask.setProgress(0);
			imMessageSendTask.setBackupDone(false);

			int success = dao.create(imMessageSendTask);
			if(success <= 0) {
				imMessageSendTask = null;
			}
		}finally{
			helper.close();
		}

		return imMessageSendTask;
	}

	/**
	 * The callback moves the row to Created on success, or to Failed with one more failure. Errors
	 * while updating the row are logged and kept inside the callback. lastSentMillis is set on
	 * success even if the row update failed.
	 */
	private static void executeIMMessageSendTaskNow(final Context context, final IMMessageSendTask imMessageSendTask, EMMessage imMessage) {
		EMChatManager emChatManager = EMChatManager.getInstance();
		emChatManager.sendMessage(imMessage, new EMCallBack() {

			@Override
			public void onSuccess() {
				try {
					setIMMessageSendTaskSuccess(context, imMessageSendTask.getId());
				} catch (Exception e) {
					toolbox.error(context, "", e);
				}

				lastSentMillis = System.currentTimeMillis();
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, String message) {
				try {
					setIMMessageSendTaskFailed(context, imMessageSendTask.getId());
				} catch (Exception e) {
					toolbox.error(context, "", e);
				}
			}
		});
	}

	private static List<IMMessageSendTask> getIMMessageSendTasks(Context context, IMMessage.Status status, boolean backupDone) throws SQLException {
		List<IMMessageSendTask> result = null;

		IMMessageSendTaskHelper helper = new IMMessageSendTaskHelper(context);
		try {
			Dao<IMMessageSendTask, Integer> dao = helper.getDao(IMMessageSendTask.class);
			QueryBuilder<IMMessageSendTask, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq("status", status.toString()).and().eq("backup_done", backupDone);
			result = queryBuilder.query();
		}finally{
			helper.close();
		}

		return result;
	}

	/**
	 * Returns every row with the given status, whatever its backup flag. The retry loop calls it
	 * with Failed.
	 */
	private static List<IMMessageSendTask> getIMMessageSendTasks(Context context, IMMessage.Status status) throws SQLException {
		List<IMMessageSendTask> result = null;

		IMMessageSendTaskHelper helper = new IMMessageSendTaskHelper(context);
		try {
			Dao<IMMessageSendTask, Integer> dao = helper.getDao(IMMessageSendTask.class);
			QueryBuilder<IMMessageSendTask, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq("status", status.toString());
			result = queryBuilder.query();
		}finally{
			helper.close();
		}

		return result;
	}

	/**
	 * Reads the row fresh by id and raises its count by one, so each onError adds exactly one
	 * failure. Returns true when the update touched a row.
	 */
	private static boolean setIMMessageSendTaskFailed(Context context, int id) throws Exception {
		boolean success = false;

		IMMessageSendTaskHelper helper = new IMMessageSendTaskHelper(context);
		try {
			Dao<IMMessageSendTask, Integer> dao = helper.getDao(IMMessageSendTask.class);
			IMMessageSendTask imMessageSendTask = dao.queryForId(id);
			imMessageSendTask.setStatus(IMMessage.Status.Failed.toString());
			imMessageSendTask.setFailedTimes(imMessageSendTask.getFailedTimes()+1);
			success = (dao.update(imMessageSendTask) > 0);
		}finally{
			helper.close();
		}

		return success;
	}

	/**
	 * Success is stored as Created, and the failure count is left as it was.
	 */
	private static boolean setIMMessageSendTaskSuccess(Context context, int id) throws Exception {
		boolean success = false;

		IMMessageSendTaskHelper helper = new IMMessageSendTaskHelper(context);
		try {
			Dao<IMMessageSendTask, Integer> dao = helper.getDao(IMMessageSendTask.class);
			IMMessageSendTask imMessageSendTask = dao.queryForId(id);
			imMessageSendTask.setStatus(IMMessage.Status.Created.toString());
			success = (dao.update(imMessageSendTask) > 0);
		}finally{
			helper.close();
		}

		return success;
	}

	/**
	 * Only the status changes. failedTimes is kept, so the limit check still counts earlier
	 * failures after this resend.
	 */
	private static boolean setIMMessageSendTaskInProgress(Context context, int id) throws Exception {
		boolean success = false;

		IMMessageSendTaskHelper helper = new IMMessageSendTaskHelper(context);
		try {
			Dao<IMMessageSendTask, Integer> dao = helper.getDao(IMMessageSendTask.class);
			IMMessageSendTask imMessageSendTask = dao.queryForId(id);
			imMessageSendTask.setStatus(IMMessage.Status.InProgress.toString());
			success = (dao.update(imMessageSendTask) > 0);
		}finally{
			helper.close();
		}

		return success;
	}

	@SuppressWarnings("unused")
	private static boolean restartIMMessageSendTask(Context context, int id) throws Exception {
		boolean success = false;

		IMMessageSendTaskHelper helper = new IMMessageSendTaskHelper(context);
		try {
			Dao<IMMessageSendTask, Integer> dao = helper.getDao(IMMessageSendTask.class);
			IMMessageSendTask imMessageSendTask = dao.queryForId(id);
			imMessageSendTask.setStatus(IMMessage.Status.Inited.toString());
			imMessageSendTask.setFailedTimes(0);
			success = (dao.update(imMessageSendTask) > 0);
		}finally{
			helper.close();
		}

		return success;
	}

	/**
	 * One row per sent message, with a generated id, and found by sender_id plus message_id.
	 * status holds an IMMessage.Status name and message_data holds the message as JSON. useGetSet
	 * makes ORMLite read and write through the accessors instead of the fields.
	 */
	@DatabaseTable(tableName = "sino_health_doctor_im_send")
	public static class IMMessageSendTask {

		@DatabaseField(columnName = "id", useGetSet = true, generatedId = true)
		private int id;
		@DatabaseField(columnName = "sender_id", useGetSet = true)
		private String senderId;
		@DatabaseField(columnName = "message_data", useGetSet = true)
		private String messageData;
		@DatabaseField(columnName = "message_id", useGetSet = true)
		private String messageId;
		@DatabaseField(columnName = "status", useGetSet = true)
		private String status;
		@DatabaseField(columnName = "failed_times", useGetSet = true)
		private int failedTimes = 0;
		@DatabaseField(columnName = "progress", useGetSet = true)
		private int progress = 0;
		@DatabaseField(columnName = "backup_done", useGetSet = true)
		private boolean backupDone = false;

		public IMMessageSendTask() {
			super();
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getSenderId() {
			return senderId;
		}

		public void setSenderId(String senderId) {
			this.senderId = senderId;
		}

		public String getMessageData() {
			return messageData;
		}

		public void setMessageData(String messageData) {
			this.messageData = messageData;
		}

		public String getMessageId() {
			return messageId;
		}

		public void setMessageId(String messageId) {
			this.messageId = messageId;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public int getFailedTimes() {
			return failedTimes;
		}

		public void setFailedTimes(int failedTimes) {
			this.failedTimes = failedTimes;
		}

		public int getProgress() {
			return progress;
		}

		public void setProgress(int progress) {
			this.progress = progress;
		}

		public boolean isBackupDone() {
			return backupDone;
		}

		public boolean getBackupDone() {
			return backupDone;
		}

		public void setBackupDone(boolean backupDone) {
			this.backupDone = backupDone;
		}
	}

	/**
	 * A fresh helper is opened and closed around each database call in this class. onUpgrade drops
	 * the table and creates it again, so raising DATABASE_VERSION discards every stored send task.
	 */
	private static class IMMessageSendTaskHelper extends OrmLiteSqliteOpenHelper {

		private static final String DATABASE_NAME = "SICHP.db";
		private static final int DATABASE_VERSION = 2;

		public IMMessageSendTaskHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public ConnectionSource getConnectionSource() {
			return super.getConnectionSource();
		}

		@Override
		public void close() {
			super.close();
		}

		@Override
		public boolean isOpen() {
			return super.isOpen();
		}

		@Override
		public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz)
				throws SQLException {
			return super.getDao(clazz);
		}

		@Override
		public <D extends RuntimeExceptionDao<T, ?>, T> D getRuntimeExceptionDao(
				Class<T> clazz) {
			return super.getRuntimeExceptionDao(clazz);
		}

		@Override
		public String toString() {
			return super.toString();
		}

		/**
		 * Creation errors are printed and not rethrown.
		 */
		@Override
		public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
			try {
				TableUtils.createTable(connectionSource, IMMessageSendTask.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
				int oldVersion, int newVersion) {
			try {
				TableUtils.dropTable(connectionSource, IMMessageSendTask.class, true);

				onCreate(database, connectionSource);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
