// Stand-in for trinea android-common: written from this app's calls, not the vendor's code.
package cn.trinea.android.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件读写
 */
public class FileUtils {

	private FileUtils() {
	}

	/**
	 * 把流的全部内容写入文件(自动建目录), append为true时追加; 成功返回true, 写失败返回false
	 */
	public static boolean writeFile(String filePath, InputStream stream, boolean append) {
		File file = new File(filePath);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file, append)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = stream.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.flush();
			return true;
		} catch (IOException e) {
			// A failed write returns false in this stub, unlike trinea android-common, which
			// throws a RuntimeException.
			return false;
		}
	}

	/**
	 * 文件字节数; 路径为空或不是文件时返回-1
	 */
	public static long getFileSize(String path) {
		if (path == null || path.trim().length() == 0) {
			return -1;
		}
		File file = new File(path);
		return file.exists() && file.isFile() ? file.length() : -1;
	}
}
