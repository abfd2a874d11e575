/*
 * Stand-in for the Baidu push SDK's com.baidu.android.pushservice.PushConstants, which no
 * registry serves. Written for this app: only the login type it passes and the action and
 * extra names that PushManager and PushMessageReceiver (both stand-ins too) share.
 */
package com.baidu.android.pushservice;

/**
 * Names shared by the stand-in push service (PushManager) and the receiver base
 * (PushMessageReceiver).
 */
public class PushConstants {

	/** Login with the api key from the manifest; the only login type the app uses. */
	public static final int LOGIN_TYPE_API_KEY = 0;

	/** Answer to a request (bind, unbind, tags); EXTRA_METHOD tells which. */
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	/** A pushed message for the app. */
	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	/** The user tapped a pushed notification. */
	public static final String ACTION_RECEIVER_NOTIFICATION_CLICK =
			"com.baidu.android.pushservice.action.notification.CLICK";

	/** Which request an ACTION_RECEIVE answers: one of the METHOD_* values. */
	public static final String EXTRA_METHOD = "method";
	public static final String METHOD_BIND = "method_bind";
	public static final String METHOD_UNBIND = "method_unbind";
	public static final String METHOD_SET_TAGS = "method_set_tags";
	public static final String METHOD_DEL_TAGS = "method_del_tags";
	public static final String METHOD_LIST_TAGS = "method_list_tags";

	/** int, 0 when the request succeeded. */
	public static final String EXTRA_ERROR_CODE = "error_code";
	public static final String EXTRA_APP_ID = "app_id";
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_CHANNEL_ID = "channel_id";
	public static final String EXTRA_REQUEST_ID = "request_id";
	/** ArrayList of String: tags set or deleted. */
	public static final String EXTRA_SUCCESS_TAGS = "success_tags";
	/** ArrayList of String: tags that could not be set or deleted. */
	public static final String EXTRA_FAIL_TAGS = "fail_tags";
	/** ArrayList of String: the tags listed. */
	public static final String EXTRA_TAGS = "tags";

	/** The text of a pushed message. */
	public static final String EXTRA_PUSH_MESSAGE_STRING = "message_string";
	/** The custom content (JSON text or null) of a message or notification. */
	public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
	public static final String EXTRA_NOTIFICATION_TITLE = "notification_title";
	public static final String EXTRA_NOTIFICATION_CONTENT = "notification_content";
}
