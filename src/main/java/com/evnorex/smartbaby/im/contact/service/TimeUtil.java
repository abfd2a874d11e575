/*
 * Formats a chat message time by passing it straight to TimeUtils.getViewTimeStr, so chats and the
 * conversation list show times the same way.
 */
package com.evnorex.smartbaby.im.contact.service;

import com.evnorex.smartbaby.util.TimeUtils;

/**
 * 聊天界面的时间显示。
 */
public class TimeUtil {

	/**
	 * 聊天消息上显示的时间，规则同会话列表（见 TimeUtils.getViewTimeStr）。
	 *
	 * @param timesamp 消息时间（毫秒）
	 */
	public static String getChatTime(long timesamp) {
		return TimeUtils.getViewTimeStr(timesamp);
	}
}
