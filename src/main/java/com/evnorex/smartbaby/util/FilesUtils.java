/*
 * Builds file paths under external storage and turns server paths into full URLs.
 */
package com.evnorex.smartbaby.util;

import android.os.Environment;

import java.io.File;

/**
 * 文件与地址工具类。
 */
public class FilesUtils {

	/** 服务器地址，相对地址以它为根 */
	private static final String SERVER_ROOT = "http://203.0.113.10";

	/**
	 * 取SD卡上dir目录（如"/smt/files/images/"）下名为fileName的文件，目录不存在时先建好。
	 * 文件本身不创建，由写入它的一方创建。
	 */
	public static File createFileInSDCard(String dir, String fileName) {
		File folder = new File(Environment.getExternalStorageDirectory(), dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return new File(folder, fileName);
	}

	/**
	 * 取完整的服务器地址：已是http(s)地址时原样返回，否则是相对服务器根的路径。
	 */
	public static String getRemoteURL(String uri) {
		if (uri.startsWith("http://") || uri.startsWith("https://")) {
			return uri;
		}
		// A missing leading slash is added, so "img/a.png" and "/img/a.png" both become the server
		// root followed by "/img/a.png".
		return SERVER_ROOT + (uri.startsWith("/") ? uri : "/" + uri);
	}
}
