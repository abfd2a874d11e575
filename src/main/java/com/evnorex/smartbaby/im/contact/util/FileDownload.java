/*
 * Downloads a URL to a local file with HttpURLConnection in one blocking call, leaving either a
 * complete file or none.
 */
package com.evnorex.smartbaby.im.contact.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载（如聊天语音）。用HttpURLConnection，遵从 http.proxyHost 等代理设置。
 */
public class FileDownload {

	/**
	 * 把url下载到本地localPath，下载完才返回，须在后台线程调用。
	 * 服务器没有返回200时不留下文件。
	 *
	 * @throws IOException 连接、读写失败或服务器没有返回200
	 */
	public static void downloadFile(Context context, String url, String localPath) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// The status is checked before any file is created, so a failed request leaves
			// anything already at localPath untouched.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("download " + url + " failed: HTTP " + code);
			}
			File file = new File(localPath);
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				// Missing folders on the path are created so the file can be written into a folder
				// that doesn't exist yet.
				parent.mkdirs();
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			// Set only after the last read, so an exception while copying leaves it false and the
			// partial file is deleted.
			boolean done = false;
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				done = true;
			} finally {
				out.close();
				in.close();
				// 下载不完整的文件删掉，下次再下
				if (!done) {
					file.delete();
				}
			}
		} finally {
			// Disconnected in the outer finally, so the connection is released on every path,
			// including a non-200 response.
			conn.disconnect();
		}
	}
}
