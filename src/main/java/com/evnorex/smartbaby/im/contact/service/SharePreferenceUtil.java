/*
 * Reads chat settings from a private SharedPreferences file named by the caller, returning a fixed
 * default for any key that has never been written. There are only getters here; whatever writes
 * these values must use the same file name and the key strings below.
 */
package com.evnorex.smartbaby.im.contact.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 聊天相关的个人设置（SharedPreferences）：昵称、头像、表情翻页效果、是否显示自己的头像。
 */
public class SharePreferenceUtil {

	/**
	 * If a key here differs from the one the writer uses, the getter always falls back to its
	 * default.
	 */
	private static final String KEY_NICK = "nick";
	private static final String KEY_HEAD_ICON = "headIcon";
	private static final String KEY_FACE_EFFECT = "faceEffect";
	private static final String KEY_SHOW_HEAD = "showHead";

	private SharedPreferences sp;

	/**
	 * @param fileName SharedPreferences文件名
	 */
	public SharePreferenceUtil(Context context, String fileName) {
		// MODE_PRIVATE keeps the file readable only by this app.
		sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	//昵称，未设置时为""
	public String getNick() {
		return sp.getString(KEY_NICK, "");
	}

	//头像序号，未设置时为0
	public int getHeadIcon() {
		return sp.getInt(KEY_HEAD_ICON, 0);
	}

	//表情翻页效果序号（JazzyViewPager.TransitionEffect 的下标 0-11），未设置时为0（Standard）
	public int getFaceEffect() {
		return sp.getInt(KEY_FACE_EFFECT, 0);
	}

	//聊天时是否显示自己的头像，未设置时显示
	public boolean getShowHead() {
		return sp.getBoolean(KEY_SHOW_HEAD, true);
	}
}
