/*
 * Stand-in for the Baidu push SDK's com.baidu.android.pushservice.PushMessageReceiver, which no
 * registry serves. Written for this app from its callers: it turns the broadcasts of the
 * stand-in PushManager into the callbacks below.
 */
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Base of the app's push receiver. The subclass is registered in the manifest for
 * PushConstants.ACTION_RECEIVE, ACTION_MESSAGE and ACTION_RECEIVER_NOTIFICATION_CLICK.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (PushConstants.ACTION_MESSAGE.equals(action)) {
			onMessage(context, intent.getStringExtra(PushConstants.EXTRA_PUSH_MESSAGE_STRING),
					intent.getStringExtra(PushConstants.EXTRA_CUSTOM_CONTENT));
		} else if (PushConstants.ACTION_RECEIVER_NOTIFICATION_CLICK.equals(action)) {
			onNotificationClicked(context,
					intent.getStringExtra(PushConstants.EXTRA_NOTIFICATION_TITLE),
					intent.getStringExtra(PushConstants.EXTRA_NOTIFICATION_CONTENT),
					intent.getStringExtra(PushConstants.EXTRA_CUSTOM_CONTENT));
		} else if (PushConstants.ACTION_RECEIVE.equals(action)) {
			String method = intent.getStringExtra(PushConstants.EXTRA_METHOD);
			int errorCode = intent.getIntExtra(PushConstants.EXTRA_ERROR_CODE, 0);
			String requestId = intent.getStringExtra(PushConstants.EXTRA_REQUEST_ID);
			if (PushConstants.METHOD_BIND.equals(method)) {
				onBind(context, errorCode, intent.getStringExtra(PushConstants.EXTRA_APP_ID),
						intent.getStringExtra(PushConstants.EXTRA_USER_ID),
						intent.getStringExtra(PushConstants.EXTRA_CHANNEL_ID), requestId);
			} else if (PushConstants.METHOD_UNBIND.equals(method)) {
				onUnbind(context, errorCode, requestId);
			} else if (PushConstants.METHOD_SET_TAGS.equals(method)) {
				onSetTags(context, errorCode,
						intent.getStringArrayListExtra(PushConstants.EXTRA_SUCCESS_TAGS),
						intent.getStringArrayListExtra(PushConstants.EXTRA_FAIL_TAGS), requestId);
			} else if (PushConstants.METHOD_DEL_TAGS.equals(method)) {
				onDelTags(context, errorCode,
						intent.getStringArrayListExtra(PushConstants.EXTRA_SUCCESS_TAGS),
						intent.getStringArrayListExtra(PushConstants.EXTRA_FAIL_TAGS), requestId);
			} else if (PushConstants.METHOD_LIST_TAGS.equals(method)) {
				onListTags(context, errorCode,
						intent.getStringArrayListExtra(PushConstants.EXTRA_TAGS), requestId);
			}
		}
	}

	/** Answer to PushManager.startWork; errorCode 0 means the ids are valid. */
	public abstract void onBind(Context context, int errorCode, String appid, String userId,
			String channelId, String requestId);

	public abstract void onUnbind(Context context, int errorCode, String requestId);

	public abstract void onSetTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId);

	public abstract void onDelTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId);

	public abstract void onListTags(Context context, int errorCode, List<String> tags,
			String requestId);

	/** A pushed message; customContentString may be null. */
	public abstract void onMessage(Context context, String message, String customContentString);

	public abstract void onNotificationClicked(Context context, String title, String description,
			String customContentString);
}
