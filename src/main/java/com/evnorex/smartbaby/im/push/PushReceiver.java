/*
 * Handles Baidu push callbacks. A successful bind stores the push user and channel ids in shared
 * preferences and registers them with the server, along with the remembered login name and
 * nickname. Each pushed message is parsed into a notify record and handed to Notifier with the
 * receiving id, the api_key meta-data value and the sender id. The other callbacks do nothing.
 */
package com.evnorex.smartbaby.im.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.evnorex.smartbaby.im.contact.model.PushIMNotify;
import com.evnorex.smartbaby.im.contact.model.parser.ParserIM;
import com.evnorex.smartbaby.util.PreferenceUtils;

import java.util.List;

/**
 * 百度推送的接收器（在AndroidManifest.xml中注册）。
 * onBind: 把推送的userId、channelId存起来（PushLoginOutAction读它们）并登记到服务器（PushLoginAction）；
 * onMessage: 服务器的新消息通知（fromid、toid、unread、isgroup），交给Notifier去取消息、保存、提醒。
 */
public class PushReceiver extends PushMessageReceiver {

	private static final String TAG = LogUtil.makeLogTag(PushReceiver.class);

	// 百度推送的设备类型：3 为 Android
	private static final String DEVICE_TYPE = "3";
	private static final String PLATFORM = "android";

	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId,
			String requestId) {
		// A non-zero error code means the bind failed, so nothing is stored or registered and any
		// earlier ids stay in place.
		if (errorCode != 0) {
			Log.e(TAG, "bind failed: " + errorCode);
			return;
		}
		SharedPreferences sharedPrefs = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		sharedPrefs.edit().putString("USER_ID", userId).putString("channel_Id", channelId).commit();
		new PushLoginAction().login(context, userId, channelId, "", appid, DEVICE_TYPE,
				PreferenceUtils.getRememberUsername(context), PreferenceUtils.getRememberUserNickname(context), "",
				PLATFORM);
	}

	@Override
	public void onMessage(Context context, String message, String customContentString) {
		try {
			// Any exception from parsing or from Notifier is caught below, so a malformed message
			// is only logged with its text and the callback returns normally.
			PushIMNotify notify = ParserIM.getInstance().parsePushIMNotify(message);
			// 群消息时 fromid 是群的id
			new Notifier(context, "1", notify.isGroup() ? "1" : "0").notify(notify.getToID(),
					Utils.getMetaValue(context, "api_key"), "", notify.getFromID(), "");
		} catch (Exception e) {
			Log.e(TAG, "bad push message: " + message);
		}
	}

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
	}

	@Override
	public void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags,
			String requestId) {
	}

	@Override
	public void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags,
			String requestId) {
	}

	@Override
	public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
	}

	@Override
	public void onNotificationClicked(Context context, String title, String description,
			String customContentString) {
	}
}
