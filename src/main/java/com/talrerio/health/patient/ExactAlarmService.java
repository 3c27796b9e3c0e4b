/*
 * A service whose onBind returns null, so clients cannot bind to it; it defines no other
 * behaviour.
 */
package com.talrerio.health.patient;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class ExactAlarmService extends Service {
	public ExactAlarmService() {
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
