/*
 * Decodes a local image file into a smaller, lower-colour Bitmap to save memory.
 */
package com.evnorex.smartbaby.im.contact.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * 图片工具类。
 */
public class ImageUtils {

	/**
	 * 按缩小倍数读取本地图片（RGB_565，省内存）。
	 *
	 * @param path   图片文件路径
	 * @param sample 缩小倍数（inSampleSize），小于1按1处理
	 * @return 图片；文件不存在或无法解码时为null
	 */
	public static Bitmap readBitMap(String path, int sample) {
		// Checked first, so a null path, a missing file or a directory returns null without
		// calling the decoder.
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 takes 2 bytes per pixel instead of 4 and drops transparency.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		// Example: a sample of 4 decodes a 2000×1600 photo to about 500×400; 0 or a negative value
		// becomes 1, the full size.
		opt.inSampleSize = sample < 1 ? 1 : sample;
		// decodeFile 解不开时返回null，不抛异常
		return BitmapFactory.decodeFile(path, opt);
	}
}
