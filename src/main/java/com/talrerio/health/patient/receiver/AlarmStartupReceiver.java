/*
 * Relays any broadcast it receives to AlarmScheduleReceiver as an explicit intent with no extras,
 * starting a scheduling tick and its self-rearming loop.
 */
package com.talrerio.health.patient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmStartupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context,AlarmScheduleReceiver.class);
		context.sendBroadcast(i);
		System.out.println("开始监听定时提醒与服药提醒");
	}

}
