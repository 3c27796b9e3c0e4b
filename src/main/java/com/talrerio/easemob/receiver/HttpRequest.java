package com.talrerio.easemob.receiver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 同步HTTP请求工具。
 */
public final class HttpRequest {

	private HttpRequest() {
	}

	/**
	 * Sends a blocking GET of url + "?" + params and returns the body read as UTF-8. Any failure,
	 * including an HTTP error status, gives null. Must not run on the main thread.
	 */
	public static String sendGet(String url, String params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url + "?" + params).openConnection();
			connection.setRequestMethod("GET");
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				return new String(out.toByteArray(), "UTF-8");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
