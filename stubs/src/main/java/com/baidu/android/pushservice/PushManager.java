/*
 * Stand-in for the Baidu push SDK's com.baidu.android.pushservice.PushManager, which no registry
 * serves. It is not the vendor's service: there is no push server connection. startWork binds at
 * once, giving ids derived from the api key and a random device id kept on the device, and
 * deliverMessage lets a test (or a client of the stand-in server) hand the app a pushed message.
 * Both reach the app's PushMessageReceiver as broadcasts limited to the app's own package.
 * pushToChannel stands in for the push cloud: a server (the stand-in server, in the same JVM)
 * sends a message to the channel id the app registered with it, and it reaches the device that
 * bound that channel last, on its main thread.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

/**
 * Starts the stand-in push service and delivers its messages.
 */
public class PushManager {

	/** Error code of a bind without an api key. */
	private static final int ERROR_NO_API_KEY = 10001;

	private static final String PREFS_NAME = "com.baidu.android.pushservice";
	private static final String KEY_DEVICE_ID = "device_id";

	// the channel the last successful bind gave, and the app that holds it
	private static String boundChannelId;
	private static Context boundContext;

	/**
	 * Binds the app to the push service. The answer comes as onBind on the app's receiver: the
	 * app id depends on the api key only, the user and channel ids on the api key and this
	 * device, so they stay the same from one start to the next.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		Intent intent = new Intent(PushConstants.ACTION_RECEIVE);
		intent.putExtra(PushConstants.EXTRA_METHOD, PushConstants.METHOD_BIND);
		intent.putExtra(PushConstants.EXTRA_REQUEST_ID, String.valueOf(System.currentTimeMillis()));
		if (apiKey == null || apiKey.length() == 0) {
			intent.putExtra(PushConstants.EXTRA_ERROR_CODE, ERROR_NO_API_KEY);
		} else {
			// Unlike the SDK, where the push cloud assigns the ids, these are computed on the
			// device. The app id is the first 4 bytes of the api key's SHA-1, read unsigned, so at
			// most 10 digits. The user id is bytes 0 to 7 of the device digest, and the channel id
			// is bytes 8 to 15, each up to 20 digits.
			byte[] app = sha1(apiKey);
			byte[] device = sha1(apiKey + "/" + getDeviceId(context));
			intent.putExtra(PushConstants.EXTRA_ERROR_CODE, 0);
			intent.putExtra(PushConstants.EXTRA_APP_ID, toDecimal(app, 0, 4));
			intent.putExtra(PushConstants.EXTRA_USER_ID, toDecimal(device, 0, 8));
			intent.putExtra(PushConstants.EXTRA_CHANNEL_ID, toDecimal(device, 8, 16));
			synchronized (PushManager.class) {
				boundChannelId = toDecimal(device, 8, 16);
				boundContext = context.getApplicationContext();
			}
		}
		send(context, intent);
	}

	/**
	 * Delivers a pushed message to the app, as onMessage(context, message, customContent) on its
	 * receiver. The app itself never calls this.
	 */
	public static void deliverMessage(Context context, String message, String customContent) {
		// The Baidu SDK's PushManager has no deliverMessage or pushToChannel. There, messages come
		// from the push cloud; here they reach the receiver only through these two calls.
		Intent intent = new Intent(PushConstants.ACTION_MESSAGE);
		intent.putExtra(PushConstants.EXTRA_PUSH_MESSAGE_STRING, message);
		intent.putExtra(PushConstants.EXTRA_CUSTOM_CONTENT, customContent);
		send(context, intent);
	}

	/**
	 * What the push cloud does for a server: delivers the message to the app bound to the channel,
	 * as deliverMessage on the main thread. False when no app holds that channel. Any thread may
	 * call it.
	 */
	public static boolean pushToChannel(String channelId, final String message) {
		final Context context;
		synchronized (PushManager.class) {
			if (channelId == null || !channelId.equals(boundChannelId)) {
				return false;
			}
			context = boundContext;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				deliverMessage(context, message, null);
			}
		});
		return true;
	}

	private static void send(Context context, Intent intent) {
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/** A random id made on first use and kept in this service's own preferences. */
	private static String getDeviceId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_DEVICE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_DEVICE_ID, id).commit();
		}
		return id;
	}

	private static byte[] sha1(String text) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Bytes from..to of the digest read as an unsigned number. */
	private static String toDecimal(byte[] digest, int from, int to) {
		return new BigInteger(1, Arrays.copyOfRange(digest, from, to)).toString();
	}
}
