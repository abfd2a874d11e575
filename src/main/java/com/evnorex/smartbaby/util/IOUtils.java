/*
 * Checks external storage state; a card that is mounted read-only or is full, with zero usable
 * bytes, gives false.
 */
package com.evnorex.smartbaby.util;

import android.os.Environment;

import java.io.File;

/**
 * SD卡相关的IO工具类。
 */
public class IOUtils {

	/**
	 * SD卡是否已挂载、可写并且还有可用空间。
	 */
	public static boolean isWriteableSDCard() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return false;
		}
		File sdcard = Environment.getExternalStorageDirectory();
		return sdcard.canWrite() && sdcard.getUsableSpace() > 0;
	}
}
