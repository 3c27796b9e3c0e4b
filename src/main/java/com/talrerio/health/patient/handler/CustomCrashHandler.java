/*
 * Installs itself as the process-wide default uncaught-exception handler. When a thread dies with
 * an exception, it logs the stack trace, writes a JSON crash report to external storage, and then
 * passes the exception on to the handler that was installed before it. initial must be called once
 * with a Context first, because building the report reads that context for package info and for
 * writing files. Each report gets a file name built from its timestamp, and that name is also
 * appended as a line to an index file in the same error directory.
 */
package com.talrerio.health.patient.handler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.talrerio.health.patient.base.toolbox.Toolbox;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomCrashHandler implements Thread.UncaughtExceptionHandler {

	public static final String TAG = "CustomCrashHandler";

	public static final String CRASH_REPORT_INDEX_FILE_NAME = "crash_index.cr";

	public static final String CRASH_REPORT_EXTENSION = "cr";

	/**
	 * Created eagerly; the private constructor makes getInstance the only way to obtain it.
	 */
	private static CustomCrashHandler singleton = new CustomCrashHandler();

	private Context context = null;

	private Toolbox toolbox = new Toolbox();

	/**
	 * The default handler found at installation time; uncaughtException forwards to it after the
	 * report is written.
	 */
	private Thread.UncaughtExceptionHandler handler = null;

	private CustomCrashHandler() {
	}

	public static CustomCrashHandler getInstance() {
		return singleton;
	}

	public void initial(Context context) {
		this.context = context;

		// 获取系统默认的UncaughtException处理器
		handler = Thread.getDefaultUncaughtExceptionHandler();
		// 设置该CustomCrashHandler为程序的默认处理器
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The report is written first, then the previous handler always runs so the process
		// terminates as usual.
		handleException(ex);
		if (handler != null) {
			handler.uncaughtException(thread, ex);
		}
	}

	public void uploadCrashReports() {

	}

	/**
	 * Returns false if writing the report throws, and true otherwise, including for a null
	 * throwable. The stack trace is logged before any file work, so it appears even when writing
	 * fails.
	 */
	private boolean handleException(Throwable ex) {
		boolean ret = true;

		if (ex != null) {
			String throwableMsg = messageOfThrowable(ex);
			Log.e(TAG, throwableMsg);

			try {
				buildCrashReport(ex);

				uploadCrashReports();
			} catch (Exception e) {
				ret = false;
			}
		}

		return ret;
	}

	private boolean buildCrashReport(Throwable ex) throws JSONException {
		boolean ret = false;

		if (ex != null) {
			String dirName = "error";

			Date timeDate = new Date();
			long time = timeDate.getTime();

			String filaName = getCrashReportFileName(time);

			// The index gets one CRLF-terminated line per report. This call passes true and the
			// report write below passes false.
			String indexLine = filaName + "\r\n";
			byte[] indexLineData = indexLine.getBytes();
			toolbox.writeFile2ExternalStorage(context, dirName, CRASH_REPORT_INDEX_FILE_NAME, indexLineData, true);

			JSONObject json = new JSONObject();

			json.put("os", "Android");

			json.put("time", time);
			json.put("timeStr", timeDate.toString());

			PackageManager pm = context.getPackageManager();
			String packageName = context.getPackageName();
			// If package info cannot be read, versionCode and versionName are simply left out of
			// the report.
			try {
				PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
				json.put("versionCode", packageInfo.versionCode);
				json.put("versionName", packageInfo.versionName);
			} catch (Exception e) {
			}

			// Copies each declared String field of Build under its own field name. Fields that are
			// not Strings fail the cast, and null values are skipped; both cases are silent.
			Field[] fields = Build.class.getDeclaredFields();
			for (Field field : fields) {
				try {
					field.setAccessible(true);
					String key = field.getName();
					String value = (String) field.get(null);
					if (key != null && value != null) {
						json.put(key, value);
					}
				} catch (Exception e) {
				}
			}

			json.put("throwable", messageOfThrowable(ex));

			String data = json.toString();
			byte[] data2 = data.getBytes();
			toolbox.writeFile2ExternalStorage(context, dirName, filaName, data2, false);

			ret = true;
		}

		return ret;
	}

	/**
	 * For a time of 1000 this gives crash_1000.cr.
	 */
	private String getCrashReportFileName(long time) {
		StringBuilder sb = new StringBuilder("");
		sb.append("crash_").append(time).append(".").append(CRASH_REPORT_EXTENSION);
		return sb.toString();
	}

	private String messageOfThrowable(Throwable ex) {
		Writer writer = new StringWriter();
		PrintWriter pWriter = new PrintWriter(writer);
		ex.printStackTrace(pWriter);

		// printStackTrace already appends each cause's trace as "Caused by" sections.
		pWriter.flush();

		return writer.toString();
	}
}
