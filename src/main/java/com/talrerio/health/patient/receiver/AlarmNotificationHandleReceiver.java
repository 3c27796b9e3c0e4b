package com.talrerio.health.patient.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talrerio.health.patient.SplashActivity;

/**
 * 处理提醒通知上的按钮：关闭该通知；“马上测量”时（startup 为 true）打开应用。
 */
public class AlarmNotificationHandleReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// notificationId and tag are the ones AlarmScheduleReceiver used to post the notification.
		int notificationId = intent.getIntExtra("notificationId", 0);
		String tag = intent.getStringExtra("tag");
		NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyManager.cancel(tag, notificationId);

		if (intent.getBooleanExtra("startup", false)) {
			// The app is opened from its launcher screen; the intent carries no index type.
			Intent startup = new Intent(context, SplashActivity.class);
			startup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(startup);
		}
	}

}
