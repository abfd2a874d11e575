/*
 * Offers two static logging helpers. One builds a tag that fits Android's length limit. The other
 * records a crash: it always writes to the system log and, when external storage is writable, also
 * appends a timestamped entry to a file in the IM log directory.
 */
package com.evnorex.smartbaby.im.push;

import android.content.Context;
import android.util.Log;

import com.evnorex.smartbaby.im.contact.util.ImUtils;
import com.evnorex.smartbaby.util.IOUtils;
import com.evnorex.smartbaby.util.TimeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 日志工具类。
 */
public class LogUtil {

	private static final String TAG = "LogUtil";

	/** Android日志标签最长23个字符 */
	private static final int MAX_LOG_TAG_LENGTH = 23;

	/** 异常日志文件名，放在 ImUtils.getLogPathInSDCard() 下 */
	private static final String CRASH_FILE_NAME = "crash.log";

	/**
	 * 用类名做日志标签。
	 */
	public static String makeLogTag(Class<?> cls) {
		String tag = cls.getSimpleName();
		// A 30-character class name keeps its first 23 characters; shorter names are returned
		// whole.
		if (tag.length() > MAX_LOG_TAG_LENGTH) {
			tag = tag.substring(0, MAX_LOG_TAG_LENGTH);
		}
		return tag;
	}

	/**
	 * 记录异常信息：写入系统日志，并追加到SD卡上的异常日志文件（SD卡不可用时只写系统日志）。
	 *
	 * @param msg 异常信息，如 Log.getStackTraceString(e)
	 */
	public static void crash(Context context, String msg) {
		Log.e(TAG, msg);
		// 不用 ImUtils.createLogPath：它在SD卡不可用时会弹Toast，而这里可能在后台线程
		if (!IOUtils.isWriteableSDCard()) {
			return;
		}
		File logDir = new File(ImUtils.getLogPathInSDCard());
		logDir.mkdirs();
		Writer writer = null;
		try {
			// Append mode keeps earlier entries, and each entry is a time line followed by the
			// message.
			writer = new OutputStreamWriter(new FileOutputStream(new File(logDir, CRASH_FILE_NAME), true), "UTF-8");
			writer.write(TimeUtils.toString(System.currentTimeMillis()) + "\n" + msg + "\n");
		} catch (IOException e) {
			Log.e(TAG, "write crash log failed", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
