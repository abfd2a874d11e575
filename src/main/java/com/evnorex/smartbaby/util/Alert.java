/*
 * Shows simple messages and confirm dialogs. The two show methods fall back to a short Toast when
 * the context is not an Activity, while the confirm methods always build an AlertDialog and so
 * need an Activity.
 */
package com.evnorex.smartbaby.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.evnorex.smartbaby.R;

/**
 * 提示框工具类。
 * <p>
 * 有些调用处传入的是Application，没有窗口可以挂对话框（AlertDialog会抛BadTokenException），
 * 所以context不是Activity时改用Toast显示。
 */
public class Alert {

	/**
	 * 显示一条提示。
	 */
	public static void show(Context context, String msg) {
		if (!(context instanceof Activity)) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			return;
		}
		// A null listener on the confirm button still closes the dialog, because AlertDialog
		// dismisses on any button click.
		new AlertDialog.Builder(context)
				.setMessage(msg)
				.setPositiveButton(R.string.alert_dialog_confim, null)
				.show();
	}

	/**
	 * 显示带标题的提示；msg可以为空。
	 */
	public static void show(Context context, String title, String msg) {
		if (!(context instanceof Activity)) {
			// The Toast puts title and message on two lines: title "Saved" with message "done"
			// shows both, and an empty message shows only "Saved".
			String text = StringUtils.isEmpty(msg) ? title : title + "\n" + msg;
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(R.string.alert_dialog_confim, null)
				.show();
	}

	/**
	 * 确认框：确定、取消两个按钮各有自己的监听。context须为Activity。
	 */
	public static void showConfirm(Context context, String msg,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener) {
		// Either listener may be null, in which case its button only closes the dialog.
		new AlertDialog.Builder(context)
				.setMessage(msg)
				.setPositiveButton(R.string.alert_dialog_confim, okListener)
				.setNegativeButton(R.string.alert_dialog_cancel, cancelListener)
				.show();
	}

	/**
	 * 带标题的确认框：确定时调用okListener，取消只关闭。context须为Activity。
	 */
	public static void showConfirm(Context context, String title, String msg,
			DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(R.string.alert_dialog_confim, okListener)
				.setNegativeButton(R.string.alert_dialog_cancel, null)
				.show();
	}
}
