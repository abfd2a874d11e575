/*
 * Reports Home presses by listening for the system's ACTION_CLOSE_SYSTEM_DIALOGS broadcast and
 * reading its reason extra. startWatch registers an inner receiver with the given Context and
 * stopWatch unregisters it, so the calls must come in pairs; Android throws when a receiver that
 * isn't registered is unregistered. The listener is read on each broadcast, so it can be swapped
 * or cleared while watching.
 */
package com.evnorex.smartbaby.im.contact.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * 监听 Home 键：系统在关闭系统对话框时发出的广播带有 "reason"，
 * 值为 "homekey" 表示按下 Home 键，"recentapps" 表示长按 Home 键（最近任务）。
 */
public class HomeWatcher {

	/**
	 * Compared with equals, so a missing or different reason calls nothing.
	 */
	private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
	private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

	private Context mContext;
	private IntentFilter mFilter;
	private OnHomePressedListener mListener;
	private InnerReceiver mReceiver;

	public interface OnHomePressedListener {
		void onHomePressed();

		void onHomeLongPressed();
	}

	public HomeWatcher(Context context) {
		// Registration and unregistration both go through this same Context.
		mContext = context;
		mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// One receiver object is reused, so stopWatch unregisters exactly what startWatch
		// registered.
		mReceiver = new InnerReceiver();
	}

	/**
	 * 设置监听；传 null 时不再回调（之后收到的广播被忽略）。
	 */
	public void setOnHomePressedListener(OnHomePressedListener listener) {
		mListener = listener;
	}

	/**
	 * 开始监听：注册广播接收器。
	 */
	public void startWatch() {
		// From Android 13 (API 33) a runtime receiver states whether other apps may reach it;
		// the broadcast comes from the system, which reaches a not-exported receiver too.
		if (Build.VERSION.SDK_INT >= 33) {
			mContext.registerReceiver(mReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mReceiver, mFilter);
		}
	}

	/**
	 * 停止监听：注销广播接收器。
	 */
	public void stopWatch() {
		mContext.unregisterReceiver(mReceiver);
	}

	class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter already limits the action; this check keeps any other intent that reaches
			// onReceive from calling the listener.
			if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				if (mListener != null) {
					if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
						mListener.onHomePressed();
					} else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
						mListener.onHomeLongPressed();
					}
				}
			}
		}
	}
}
