/*
 * Gathers helpers shared by the app's screens: flags and service addresses from resources, one
 * preferences file, logging tagged with the caller's class, activity launching with animations,
 * input checks, MD5, date formatting and external-storage files. The registered-activity set and
 * the named scheduled thread pools are static, so every instance shares them. A pool must be
 * created with initialLocalScheduledThreadPool before tasks go to it. Each instance keeps the
 * futures it submitted, and the last instance to create or use a pool becomes its holder, which
 * decides whose releaseAllLocalScheduledThreadPool shuts it down.
 */
package com.talrerio.health.patient.base.toolbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talrerio.health.patient.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * 通用工具箱：配置、偏好设置、日志、界面、线程池、校验及文件等
 */
@SuppressWarnings("deprecation")
public class Toolbox {

	/**
	 * Eleven digits: 1, then 3 to 9, then nine more; ten digits, or 2 as the second digit, fails.
	 */
	private static final Pattern MOBILE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");
	/**
	 * An optional area code (0 plus two or three digits, optional hyphen), a seven- or eight-digit
	 * number not starting with 0, and an optional extension of one to six digits after a hyphen.
	 * So 010-12345678-88 and 1234567 match, while 01234567 does not.
	 */
	private static final Pattern TELEPHONE_PATTERN = Pattern.compile("^(0\\d{2,3}-?)?[1-9]\\d{6,7}(-\\d{1,6})?$");
	/**
	 * The local part allows word characters, dots, plus and hyphen, and the domain needs at least
	 * one dot, so a@b fails while a.b+c@x-y.com matches.
	 */
	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");
	/**
	 * Checks shape only: a six-digit region not starting with 0, birth year 1800 to 2099, month 01
	 * to 12, day 01 to 31 (so 0231 passes), three more digits, then a digit or X/x. isIdentityId
	 * adds the checksum.
	 */
	private static final Pattern IDENTITY_PATTERN = Pattern.compile("^[1-9]\\d{5}(18|19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}[0-9Xx]$");
	/**
	 * One weight per digit of the first 17; the weighted sum modulo 11 indexes
	 * IDENTITY_CHECK_CODES to give the required last character.
	 */
	private static final int[] IDENTITY_WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final char[] IDENTITY_CHECK_CODES = { '1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2' };
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	// 已登记的Activity（各界面各有一个Toolbox，所以是静态的；弱引用，已回收的自动移除）
	private static final Set<Activity> ACTIVITIES = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

	// 按ID保存的线程池，各实例共享
	private static final Map<String, ScheduledExecutorService> THREAD_POOLS = new HashMap<String, ScheduledExecutorService>();

	// 各线程池当前的持有者（最近一次创建或提交任务的实例）
	private static final Map<String, Toolbox> THREAD_POOL_HOLDERS = new HashMap<String, Toolbox>();

	// 本实例提交的任务
	private final List<ScheduledFuture<?>> scheduledTasks = new ArrayList<ScheduledFuture<?>>();

	public Toolbox() {
	}

	/**
	 * 是否调试模式
	 */
	public boolean isDebugMode(Context context) {
		return context.getResources().getBoolean(R.bool.debug_mode);
	}

	/**
	 * 是否开发模式
	 */
	public boolean isDevelopMode(Context context) {
		return context.getResources().getBoolean(R.bool.develop_mode);
	}

	/**
	 * 是否使用测试数据
	 */
	public boolean isTestDataMode(Context context) {
		return context.getResources().getBoolean(R.bool.test_data_mode);
	}

	/**
	 * 是否启用HTTPS
	 */
	public boolean isHTTPSEnabled(Context context) {
		return context.getResources().getBoolean(R.bool.https_enabled);
	}

	/**
	 * 是否启用图片缓存
	 */
	public boolean isImageCacheEnabled(Context context) {
		return context.getResources().getBoolean(R.bool.image_cache_enabled);
	}

	/**
	 * 应用服务地址（末尾无斜杠）
	 */
	public String getAppServiceUrl(Context context) {
		return context.getString(R.string.app_service_url);
	}

	/**
	 * 应用服务的SSL地址（末尾无斜杠）
	 */
	public String getAppServiceSSLUrl(Context context) {
		return context.getString(R.string.app_service_ssl_url);
	}

	/**
	 * 图片验证码服务地址（末尾无斜杠）
	 */
	public String getVerifyCodeServiceUrl(Context context) {
		return context.getString(R.string.verify_code_service_url);
	}

	/**
	 * 字符串是否为null或空串（不去除空白）
	 */
	public boolean isEmptyString(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * 读取输入框文字（不去除空白）
	 */
	public String readText(EditText editText) {
		return editText.getText().toString();
	}

	/**
	 * 读取偏好设置，不存在时返回null
	 */
	public String getSharedPreference(Context context, String key) {
		return getPreferences(context).getString(key, null);
	}

	/**
	 * 保存偏好设置
	 */
	public void setSharedPreference(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).apply();
	}

	/**
	 * 删除偏好设置
	 */
	public void removeSharedPreference(Context context, String key) {
		getPreferences(context).edit().remove(key).apply();
	}

	// 全应用共用一个偏好设置文件（即默认偏好设置文件）
	private SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	/**
	 * 由字符串构建JSONObject
	 */
	public JSONObject buildJSONObject(String json) throws JSONException {
		// Throws JSONException for text that is not a JSON object, including the empty string;
		// callers that catch it treat the response as failed.
		return new JSONObject(json);
	}

	/**
	 * 由字符串构建JSONArray
	 */
	public JSONArray buildJSONArray(String json) throws JSONException {
		return new JSONArray(json);
	}

	/**
	 * 输出调试日志
	 */
	public void debug(Context context, String message) {
		Log.d(getLogTag(context), message);
	}

	/**
	 * 输出调试日志及异常
	 */
	public void debug(Context context, String message, Throwable throwable) {
		Log.d(getLogTag(context), message, throwable);
	}

	/**
	 * 输出信息日志
	 */
	public void info(Context context, String message) {
		Log.i(getLogTag(context), message);
	}

	/**
	 * 输出信息日志及异常
	 */
	public void info(Context context, String message, Throwable throwable) {
		Log.i(getLogTag(context), message, throwable);
	}

	/**
	 * 输出错误日志
	 */
	public void error(Context context, String message) {
		Log.e(getLogTag(context), message);
	}

	/**
	 * 输出错误日志及异常
	 */
	public void error(Context context, String message, Throwable throwable) {
		Log.e(getLogTag(context), message, throwable);
	}

	private String getLogTag(Context context) {
		// Tags use the simple class name of the context, such as "MainActivity", so one Toolbox
		// logs under each caller's own tag.
		return context.getClass().getSimpleName();
	}

	/**
	 * 网络是否已连接
	 */
	public boolean isConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, hence the check before
		// isConnected.
		return info != null && info.isConnected();
	}

	/**
	 * 应用版本号
	 */
	public int getVersionCode(Context context) {
		return getPackageInfo(context).versionCode;
	}

	/**
	 * 应用版本名称
	 */
	public String getVersionName(Context context) {
		return getPackageInfo(context).versionName;
	}

	private PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// 本应用的包总是存在
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 系统SDK版本
	 */
	public int getSdk() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * 屏幕宽度（像素）
	 */
	public int getDisplayWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 屏幕高度（像素）
	 */
	public int getDisplayHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * 加载布局
	 */
	public View inflate(Context context, int layoutId, ViewGroup root) {
		// The two-argument inflate attaches the layout to root when root is non-null and then
		// returns root itself. With a null root it returns the new layout, without layout
		// parameters from a parent.
		return LayoutInflater.from(context).inflate(layoutId, root);
	}

	/**
	 * 为已显示的对话框设置布局，返回加载的布局
	 * @param dialog   已调用show()的对话框
	 * @param layoutId 布局ID
	 */
	public View buildAlertDialog(Context context, AlertDialog dialog, int layoutId, ViewGroup root) {
		View view = inflate(context, layoutId, root);
		dialog.getWindow().setContentView(view);
		return view;
	}

	/**
	 * 显示自定义视图的Toast
	 */
	public void toast(Context context, View view, int duration, int gravity, int xOffset, int yOffset) {
		// A Toast built with its constructor must be given a view before show(); gravity and the
		// offsets place it on screen.
		Toast toast = new Toast(context);
		toast.setView(view);
		toast.setDuration(duration);
		toast.setGravity(gravity, xOffset, yOffset);
		toast.show();
	}

	/**
	 * 用布局显示文字Toast
	 * @param layoutId   Toast布局ID
	 * @param textViewId 布局中显示文字的TextView的ID
	 */
	public void toast(Context context, int layoutId, int textViewId, String text, int duration, int gravity, int xOffset, int yOffset) {
		// Inflated with no parent, so the returned view is the layout's own root and findViewById
		// searches only the toast layout.
		View view = inflate(context, layoutId, null);
		((TextView) view.findViewById(textViewId)).setText(text);
		toast(context, view, duration, gravity, xOffset, yOffset);
	}

	/**
	 * 用布局显示文字Toast（文字资源ID）
	 * @param layoutId   Toast布局ID
	 * @param textViewId 布局中显示文字的TextView的ID
	 */
	public void toast(Context context, int layoutId, int textViewId, int textResId, int duration, int gravity, int xOffset, int yOffset) {
		View view = inflate(context, layoutId, null);
		((TextView) view.findViewById(textViewId)).setText(textResId);
		toast(context, view, duration, gravity, xOffset, yOffset);
	}

	/**
	 * 显示普通文字Toast
	 */
	public void toast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	/**
	 * 启动Activity
	 */
	public void startActivity(Activity activity, Class<?> target, Bundle extras) {
		activity.startActivity(buildIntent(activity, target, extras));
	}

	/**
	 * 启动Activity，带切换动画
	 */
	public void startActivity(Activity activity, Class<?> target, Bundle extras, int enterAnim, int exitAnim) {
		startActivity(activity, target, extras);
		// overridePendingTransition takes effect only when called right after startActivity or
		// finish, so it must stay after the launch.
		activity.overridePendingTransition(enterAnim, exitAnim);
	}

	/**
	 * 启动Activity并等待结果
	 */
	public void startActivityForResult(Activity activity, Class<?> target, int requestCode, Bundle extras) {
		activity.startActivityForResult(buildIntent(activity, target, extras), requestCode);
	}

	/**
	 * 启动Activity并等待结果，带切换动画
	 */
	public void startActivityForResult(Activity activity, Class<?> target, int requestCode, Bundle extras, int enterAnim, int exitAnim) {
		startActivityForResult(activity, target, requestCode, extras);
		// Same order rule: the animation call follows the launch it applies to.
		activity.overridePendingTransition(enterAnim, exitAnim);
	}

	/**
	 * 从Fragment启动Activity并等待结果（结果返回该Fragment）
	 */
	public void startActivityForResult(Fragment fragment, Class<?> target, int requestCode, Bundle extras) {
		// The fragment must be attached, because getActivity() supplies the context for the
		// intent.
		fragment.startActivityForResult(buildIntent(fragment.getActivity(), target, extras), requestCode);
	}

	/**
	 * 从Fragment启动Activity并等待结果，带切换动画
	 */
	public void startActivityForResult(Fragment fragment, Class<?> target, int requestCode, Bundle extras, int enterAnim, int exitAnim) {
		startActivityForResult(fragment, target, requestCode, extras);
		// getActivity() is called again here, so the fragment must still be attached after the
		// launch.
		fragment.getActivity().overridePendingTransition(enterAnim, exitAnim);
	}

	private Intent buildIntent(Context context, Class<?> target, Bundle extras) {
		Intent intent = new Intent(context, target);
		// Null extras give a plain intent with no extras.
		if (extras != null) {
			intent.putExtras(extras);
		}
		return intent;
	}

	/**
	 * 关闭Activity，带切换动画
	 */
	public void closeSelf(Activity activity, int enterAnim, int exitAnim) {
		activity.finish();
		// finish comes first so the animation applies to this closing transition.
		activity.overridePendingTransition(enterAnim, exitAnim);
	}

	/**
	 * 登记Activity，供destroyAllActivities关闭
	 */
	public void registerActivity(Activity activity) {
		// The weak set is not synchronized by itself, so every access locks on it.
		synchronized (ACTIVITIES) {
			ACTIVITIES.add(activity);
		}
	}

	/**
	 * 关闭所有已登记的Activity
	 */
	public void destroyAllActivities() {
		List<Activity> activities;
		synchronized (ACTIVITIES) {
			// Copying and clearing under the lock keeps it held briefly; finish() then runs on the
			// copy, after the set is already empty.
			activities = new ArrayList<Activity>(ACTIVITIES);
			ACTIVITIES.clear();
		}
		for (Activity activity : activities) {
			// Activities that are already finishing are skipped.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * 指定ID的线程池是否存在
	 */
	public boolean isLocalScheduledThreadPoolExist(String id) {
		synchronized (THREAD_POOLS) {
			return THREAD_POOLS.containsKey(id);
		}
	}

	/**
	 * 创建指定ID的线程池
	 * @param size 线程数
	 */
	public void initialLocalScheduledThreadPool(String id, int size) {
		synchronized (THREAD_POOLS) {
			// Creating a pool under an existing id replaces it. The old pool is shut down with
			// shutdownNow, which interrupts its running tasks and drops queued ones.
			ScheduledExecutorService old = THREAD_POOLS.put(id, Executors.newScheduledThreadPool(size));
			if (old != null) {
				old.shutdownNow();
			}
			// The creator becomes holder, so its releaseAllLocalScheduledThreadPool shuts this
			// pool down unless another instance uses the pool afterwards.
			THREAD_POOL_HOLDERS.put(id, this);
		}
	}

	/**
	 * 在线程池中延时执行一次任务
	 * @param delay 延时（毫秒）
	 */
	public void executeOneTimeInThreadPool(String id, Runnable task, long delay) {
		synchronized (THREAD_POOLS) {
			// The pool for id must exist; for an unknown id get returns null and this throws
			// NullPointerException. The future is kept so releaseAllLocalScheduledThreadPool can
			// cancel it.
			scheduledTasks.add(THREAD_POOLS.get(id).schedule(task, delay, TimeUnit.MILLISECONDS));
			// Submitting moves holdership here. If A created pool x and B then schedules on it,
			// A's releaseAll no longer shuts x down, but B's does.
			THREAD_POOL_HOLDERS.put(id, this);
		}
	}

	/**
	 * 在线程池中重复执行任务
	 * @param initialDelay 首次延时（毫秒）
	 * @param period       间隔（毫秒）
	 */
	public void executeRepeatedInThreadPool(String id, Runnable task, long initialDelay, long period) {
		synchronized (THREAD_POOLS) {
			// At fixed rate, runs start every period ms after initialDelay; if one run throws, the
			// later runs do not happen.
			scheduledTasks.add(THREAD_POOLS.get(id).scheduleAtFixedRate(task, initialDelay, period, TimeUnit.MILLISECONDS));
			THREAD_POOL_HOLDERS.put(id, this);
		}
	}

	/**
	 * 释放指定ID的线程池，其中的任务随之停止
	 */
	public void releaseLocalScheduledThreadPool(String id) {
		synchronized (THREAD_POOLS) {
			// An unknown id is ignored; the pool and its holder entry are removed together.
			ScheduledExecutorService pool = THREAD_POOLS.remove(id);
			THREAD_POOL_HOLDERS.remove(id);
			if (pool != null) {
				pool.shutdownNow();
			}
		}
	}

	/**
	 * 停止本实例提交的任务，并释放本实例持有的线程池
	 */
	public void releaseAllLocalScheduledThreadPool() {
		synchronized (THREAD_POOLS) {
			for (ScheduledFuture<?> task : scheduledTasks) {
				// cancel(true) interrupts a task that is running; for a future that has already
				// finished it does nothing.
				task.cancel(true);
			}
			scheduledTasks.clear();
			List<String> ids = new ArrayList<String>();
			// Ids are collected first because releaseLocalScheduledThreadPool removes entries from
			// THREAD_POOL_HOLDERS, and removing from a HashMap while iterating its entry set
			// throws ConcurrentModificationException. The nested call takes the same lock again,
			// which Java monitors allow.
			for (Map.Entry<String, Toolbox> entry : THREAD_POOL_HOLDERS.entrySet()) {
				if (entry.getValue() == this) {
					ids.add(entry.getKey());
				}
			}
			for (String id : ids) {
				releaseLocalScheduledThreadPool(id);
			}
		}
	}

	/**
	 * 是否为手机号码（11位，1开头）
	 */
	public boolean isMobile(String text) {
		return text != null && MOBILE_PATTERN.matcher(text).matches();
	}

	/**
	 * 是否为固定电话号码（可带区号及分机号）
	 */
	public boolean isTelephone(String text) {
		return text != null && TELEPHONE_PATTERN.matcher(text).matches();
	}

	/**
	 * 是否为邮件地址
	 */
	public boolean isEmail(String text) {
		return text != null && EMAIL_PATTERN.matcher(text).matches();
	}

	/**
	 * 是否为18位居民身份证号码（含校验码检查）
	 */
	public boolean isIdentityId(String text) {
		if (text == null || !IDENTITY_PATTERN.matcher(text).matches()) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			// Worked case: if the weighted sum is 189, then 189 % 11 = 2 and the last character
			// must be X; a lowercase x passes because of toUpperCase.
			sum += (text.charAt(i) - '0') * IDENTITY_WEIGHTS[i];
		}
		return Character.toUpperCase(text.charAt(17)) == IDENTITY_CHECK_CODES[sum % 11];
	}

	/**
	 * 是否为整数（int范围内）
	 */
	public boolean isInteger(String text) {
		try {
			// null and the empty string both throw NumberFormatException and give false, as does
			// 2147483648, which is outside int; a leading + or - is accepted.
			Integer.parseInt(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 是否为汉字
	 */
	public boolean isChinese(char c) {
		// Covers U+4E00 to U+9FA5 only, so Chinese punctuation such as the full-width comma gives
		// false.
		return c >= '\u4e00' && c <= '\u9fa5';
	}

	/**
	 * 是否为英文字母
	 */
	public boolean isEnglishCharacter(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	/**
	 * 计算MD5，返回32位十六进制字符串
	 * @param upperCase 是否使用大写字母
	 */
	public String md5(byte[] data, boolean upperCase) {
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		StringBuilder hex = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			// The & 0x0f masks undo sign extension of negative bytes: byte 0xAB (-85) gives high
			// nibble 10 and low nibble 11, written "ab".
			hex.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
		}
		// Locale.US keeps uppercasing the same whatever the device's locale.
		return upperCase ? hex.toString().toUpperCase(Locale.US) : hex.toString();
	}

	/**
	 * 格式化时间
	 * @param timeMillis 毫秒时间
	 * @param pattern    格式，如yyyy-MM-dd
	 */
	public String formatDate(long timeMillis, String pattern) {
		// A new SimpleDateFormat is made on each call because the class is not thread-safe; the
		// device's default locale and time zone apply.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMillis));
	}

	/**
	 * 外部存储是否可用
	 */
	public boolean isSDCardAvaiable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 外部存储上本应用的目录路径（不存在时创建）
	 */
	public String getDirPathOnSdCard(Context context, String dirName) {
		File dir = getDirOnSdCard(context, dirName);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * 外部存储上本应用目录中的文件路径（目录不存在时创建）
	 */
	public String getFilePathOnSdCard(Context context, String dirName, String fileName) throws IOException {
		File dir = getDirOnSdCard(context, dirName);
		// mkdirs returns false when the directory already exists, so isDirectory is checked first;
		// the IOException only follows when the directory is absent and cannot be created.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("无法创建目录：" + dir.getAbsolutePath());
		}
		return new File(dir, fileName).getAbsolutePath();
	}

	/**
	 * 写文件到外部存储，路径同getFilePathOnSdCard；出错时只记录日志
	 * @param append 是否追加
	 */
	public void writeFile2ExternalStorage(Context context, String dirName, String fileName, byte[] data, boolean append) {
		try {
			// With append false an existing file is truncated; with true the data goes after its
			// end.
			FileOutputStream out = new FileOutputStream(getFilePathOnSdCard(context, dirName, fileName), append);
			try {
				out.write(data);
			} finally {
				// Closing in finally releases the file even when write throws; if the constructor
				// throws, there is no stream to close.
				out.close();
			}
		} catch (IOException e) {
			error(context, "写文件失败：" + dirName + "/" + fileName, e);
		}
	}

	// 外部存储根目录下以包名命名的应用目录中的子目录
	private File getDirOnSdCard(Context context, String dirName) {
		// The path is the external storage root, then a directory named after the package, then
		// dirName.
		return new File(new File(Environment.getExternalStorageDirectory(), context.getPackageName()), dirName);
	}
}
