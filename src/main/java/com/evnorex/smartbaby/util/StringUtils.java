/*
 * Compares and checks strings, and cuts the text of a watch's QR code into IMEI, Bluetooth MAC and
 * firmware parts at fixed offsets through section. Both validate methods return true for an
 * invalid value, so callers go on only when they get false.
 */
package com.evnorex.smartbaby.util;

import java.util.regex.Pattern;

/**
 * 字符串工具类。
 */
public class StringUtils {

	/** 手机号：1开头的11位数字 */
	private static final Pattern MOBILE_PATTERN = Pattern.compile("^1\\d{10}$");

	/** 电话号码：只含数字 */
	private static final Pattern NUMBER_PATTERN = Pattern.compile("^\\d+$");

	/** 二维码内容中各段的位置：IMEI 15位，IMSI 15位，蓝牙MAC 12位，其后为固件版本 */
	private static final int IMEI_END = 15;
	/**
	 * These are exclusive end offsets into the QR text: the IMEI is [0,15), the IMSI [15,30) and
	 * the MAC [30,42).
	 */
	private static final int IMSI_END = 30;
	private static final int MAC_END = 42;

	//判断字符串是否为空（null或""）
	public static boolean isEmpty(String str) {
		return Utilities.isEmpty(str);
	}

	//比较字符串，两个null视为相同
	public static boolean isSame(String str1, String str2) {
		if (str1 == null) {
			return str2 == null;
		}
		return str1.equals(str2);
	}

	//比较字符串，忽略大小写
	public static boolean isSameIgnoreCase(String str1, String str2) {
		return Utilities.isSameIgnoreCase(str1, str2);
	}

	/**
	 * 字符串转整数。
	 *
	 * @throws NumberFormatException 不是整数时（含null）
	 */
	public static int stringToint(String str) {
		return Utilities.stringToint(str);
	}

	/**
	 * 检查手机号（1开头的11位数字）。
	 * <p>
	 * 注意：返回 true 表示手机号<b>无效</b>。所有调用处（登录、注册、重置密码、搜索）
	 * 都在返回 true 时提示"请输入有效的手机号"。
	 *
	 * @return true 无效（null、空或格式不对）；false 有效
	 */
	public static boolean validatePhone(String phone) {
		return phone == null || !MOBILE_PATTERN.matcher(phone).matches();
	}

	/**
	 * 检查电话号码（只含数字，如亲情号码、白名单号码）。
	 * <p>
	 * 注意：返回 true 表示号码<b>无效</b>。调用处在返回 false 时才继续保存。
	 *
	 * @return true 无效（null、空或含非数字字符）；false 有效
	 */
	public static boolean validateNumber(String number) {
		return number == null || !NUMBER_PATTERN.matcher(number).matches();
	}

	/**
	 * 从二维码内容取IMEI（第0-15位）。
	 * 二维码内容依次为：IMEI(15) + IMSI(15) [+ 蓝牙MAC(12位十六进制) + 固件版本]。
	 *
	 * @return IMEI，内容不足时为""
	 */
	public static String getImeiByQrCode(String qrCode) {
		return section(qrCode, 0, IMEI_END);
	}

	/**
	 * 从二维码内容取蓝牙MAC（第30-42位），转成"AA:BB:CC:DD:EE:FF"形式。
	 *
	 * @return MAC，二维码中没有时为""
	 */
	public static String getMacByQrCode(String qrCode) {
		String mac = section(qrCode, IMSI_END, MAC_END);
		// Fewer than 12 characters gives "" rather than a partial address; this happens when the
		// text ends inside the MAC or when trim removed spaces.
		if (mac.length() < MAC_END - IMSI_END) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// A colon goes before every pair except the first, so aabbccddeeff becomes
		// AA:BB:CC:DD:EE:FF after toUpperCase.
		for (int i = 0; i < mac.length(); i += 2) {
			if (i > 0) {
				sb.append(':');
			}
			sb.append(mac.substring(i, i + 2));
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * 从二维码内容取固件版本（第42位以后）。
	 *
	 * @return 固件版本，二维码中没有时为""
	 */
	public static String getFW(String qrCode) {
		if (qrCode == null) {
			return "";
		}
		// This takes everything from offset 42 on; text of 42 characters or fewer gives "".
		return section(qrCode, MAC_END, qrCode.length());
	}

	//取[start, end)段，超出长度的部分不取
	private static String section(String str, int start, int end) {
		// A start at or past the end gives "". An end past the length is cut to the length, so a
		// 20-character code yields the five characters from offset 15, trimmed.
		if (str == null || str.length() <= start) {
			return "";
		}
		return str.substring(start, Math.min(end, str.length())).trim();
	}
}
