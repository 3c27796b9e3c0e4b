// Stand-in for Apache Cordova (no WebView; a host calls the plugin directly): written from this app's calls, not the vendor's code.
package org.apache.cordova;

import org.json.JSONArray;

/**
 * 一次插件调用的结果回传: 记下第一个结果(成功或失败及其内容), 供宿主读取
 */
public class CallbackContext {

	private final String callbackId;

	private boolean finished = false;

	private boolean success = false;

	private Object message;

	public CallbackContext(String callbackId) {
		this.callbackId = callbackId;
	}

	public String getCallbackId() {
		return callbackId;
	}

	public void success() {
		finish(true, null);
	}

	public void success(String message) {
		finish(true, message);
	}

	public void success(JSONArray message) {
		finish(true, message);
	}

	public void error(String message) {
		finish(false, message);
	}

	/**
	 * 只记第一个结果, 之后的忽略
	 */
	private synchronized void finish(boolean success, Object message) {
		if (finished) {
			return;
		}
		this.finished = true;
		this.success = success;
		this.message = message;
		notifyAll();
	}

	public synchronized boolean isFinished() {
		return finished;
	}

	public synchronized boolean isSuccess() {
		return success;
	}

	/**
	 * 结果内容(String或JSONArray), 未有结果时为null
	 */
	public synchronized Object getMessage() {
		return message;
	}

	/**
	 * 等待结果最多timeoutMillis毫秒, 已有结果时返回true
	 */
	public synchronized boolean waitForResult(long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!finished) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				break;
			}
			wait(left);
		}
		return finished;
	}
}
