/*
 * Keeps the remembered login, nickname, head-picture path and per-watch step goals in one private
 * SharedPreferences file. Every write goes through commit(), which writes synchronously, so the
 * value is stored before the method returns. Every string read falls back to "" when its key was
 * never written.
 */
package com.evnorex.smartbaby.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户信息的本地保存（SharedPreferences）。取不到的字符串返回""，不返回null。
 */
public class PreferenceUtils {

	private static final String PREFS_NAME = "user_preferences";

	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_NICKNAME = "nickname";
	private static final String KEY_FILE_PATH = "user_file_path";
	private static final String KEY_STEPS_PREFIX = "steps_";

	/** 没有保存过目标步数时的默认值 */
	private static final int DEFAULT_STEPS_NUM = 100;

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	//记住登录的用户名（手机号）和密码
	public static void rememberUserInfo(Context context, String username, String pwd) {
		// Both keys go through one editor and one commit, so they are saved together. The password
		// is stored exactly as given.
		getPrefs(context).edit()
				.putString(KEY_USERNAME, username)
				.putString(KEY_PASSWORD, pwd)
				.commit();
	}

	public static String getRememberUsername(Context context) {
		return getPrefs(context).getString(KEY_USERNAME, "");
	}

	public static String getRememberPwd(Context context) {
		return getPrefs(context).getString(KEY_PASSWORD, "");
	}

	//记住用户昵称
	public static void rememberUserNickname(Context context, String nickname) {
		getPrefs(context).edit().putString(KEY_NICKNAME, nickname).commit();
	}

	public static String getRememberUserNickname(Context context) {
		return getPrefs(context).getString(KEY_NICKNAME, "");
	}

	//记住用户头像的本地文件路径
	public static void rememberUserFilePath(Context context, String filePath) {
		getPrefs(context).edit().putString(KEY_FILE_PATH, filePath).commit();
	}

	public static String getRememberUserFilePath(Context context) {
		return getPrefs(context).getString(KEY_FILE_PATH, "");
	}

	//保存宝贝手表的目标步数，按手表号码区分
	public static void saveStepsNum(Context context, String phone, int stepsNum) {
		// The key is the prefix plus the watch phone, so each watch keeps its own goal, e.g.
		// steps_13900000009; a null phone gives steps_null.
		getPrefs(context).edit().putInt(KEY_STEPS_PREFIX + phone, stepsNum).commit();
	}

	/**
	 * 取宝贝手表的目标步数；没有保存过时为默认的100步。
	 */
	public static int getStepsNum(Context context, String phone) {
		// The 100 default applies only when nothing was saved for this phone; a saved 0 comes back
		// as 0.
		return getPrefs(context).getInt(KEY_STEPS_PREFIX + phone, DEFAULT_STEPS_NUM);
	}
}
