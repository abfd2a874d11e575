/*
 * Hashes a file's bytes with MD5 and returns the digest as lowercase hex.
 */
package com.evnorex.smartbaby.im.contact.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件的MD5，用作上传文件的文件名。
 */
public class MD5FileUtil {

	/**
	 * 计算文件内容的MD5。
	 *
	 * @return 32位小写十六进制
	 */
	public static String getFileMD5String(File file) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this case is wrapped rather than declared,
			// and callers catch only IOException.
			throw new IOException(e);
		}
		InputStream in = new FileInputStream(file);
		try {
			// Read in 8 KB chunks so a large file is hashed without being loaded whole.
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				md.update(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : md.digest()) {
			// & 0xff turns the signed byte into 0–255, so each of the 16 bytes gives two digits,
			// e.g. byte −1 gives "ff", 32 characters in all.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
