/*
 * At each process start, prepares the crash handler singleton with this application, has it upload
 * crash reports, and makes Java networking prefer IPv4 over IPv6.
 */
package com.talrerio.health.patient;

import android.app.Application;

import com.talrerio.health.patient.handler.CustomCrashHandler;

public class CustomApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();

		// 异常处理
		CustomCrashHandler customCrashHandler = CustomCrashHandler.getInstance();
		customCrashHandler.initial(this);

		customCrashHandler.uploadCrashReports();

		// 取消ipv6
		System.setProperty("java.net.preferIPv6Addresses", "false");
	}
}
