/*
 * Hashes the string's UTF-8 bytes with MD5 and returns lowercase hex: all 32 characters, or the
 * middle 16 when bit is 16.
 */
package com.evnorex.smartbaby.util;

import java.security.MessageDigest;

/**
 * MD5加密。
 */
public class MD5Security {

	/**
	 * 对字符串（UTF-8）做MD5，返回小写十六进制。
	 *
	 * @param str 明文
	 * @param bit 16 取32位结果的中间16位（第8到24位）；其他值返回完整的32位
	 */
	public static String code(String str, int bit) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] digest = md.digest(str.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// Masking with 0xff maps each byte to 0-255, so every byte prints as exactly two hex
			// digits.
			hex.append(String.format("%02x", b & 0xff));
		}
		String result = hex.toString();
		if (bit == 16) {
			return result.substring(8, 24);
		}
		return result;
	}
}
