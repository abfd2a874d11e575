/*
 * Builds an alarm-time dialog from a layout holding a date picker and a 24-hour time picker, both
 * set to the current time when the dialog is built. The confirm button reads the pickers and
 * passes their values, with the id given at construction, to the listener; cancel only closes.
 * Each call inflates a new layout and returns a Dialog that is not shown, so the caller must show
 * it.
 */
package com.evnorex.smartbaby.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.evnorex.smartbaby.R;

import java.util.Calendar;

/**
 * 日期时间选择对话框（布局 common_datetime：DatePicker datepicker + TimePicker timepicker），
 * 初始为当前时间。按确定后把选中的时间连同构造时给的id交给 OnDateTimeChanged。
 */
public class DateTimePickDialogUtil {

	/**
	 * 日期时间选定的回调。
	 */
	public interface OnDateTimeChanged {
		/**
		 * @param id     构造时传入的id（如宝贝手表号码）
		 * @param month  月份，从0开始
		 * @param hour   小时，24小时制
		 */
		void onChanged(String id, int year, int month, int day, int hour, int minute);
	}

	private Activity activity;
	private String id;
	private OnDateTimeChanged dateTimeChangedListener;

	public DateTimePickDialogUtil(Activity activity, String id) {
		this.activity = activity;
		this.id = id;
	}

	/**
	 * The listener is read when confirm is clicked, not when the dialog is built, so it may be set
	 * or replaced after dateTimePicKDialog.
	 */
	public void setDateTimeChangedListener(OnDateTimeChanged listener) {
		this.dateTimeChangedListener = listener;
	}

	/**
	 * 生成对话框（未显示，由调用方show）。
	 */
	public Dialog dateTimePicKDialog() {
		View layout = activity.getLayoutInflater().inflate(R.layout.common_datetime, null);
		final DatePicker datePicker = (DatePicker) layout.findViewById(R.id.datepicker);
		final TimePicker timePicker = (TimePicker) layout.findViewById(R.id.timepicker);

		Calendar now = Calendar.getInstance();
		// No change listener is given to init, so moving the date reports nothing until confirm.
		datePicker.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH), null);
		timePicker.setIs24HourView(true);
		// minSdk 14：setHour/getHour 要API 23，这里用旧的 CurrentHour/CurrentMinute
		timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(now.get(Calendar.MINUTE));

		return new AlertDialog.Builder(activity)
				.setTitle("闹钟设置")
				.setView(layout)
				.setPositiveButton(R.string.alert_dialog_confim,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// 让输入框里手动输入的数字生效
								datePicker.clearFocus();
								timePicker.clearFocus();
								// Without a listener, confirm just closes the dialog and the
								// picked time is dropped.
								if (dateTimeChangedListener != null) {
									dateTimeChangedListener.onChanged(id, datePicker.getYear(),
											datePicker.getMonth(), datePicker.getDayOfMonth(),
											timePicker.getCurrentHour(), timePicker.getCurrentMinute());
								}
							}
						})
				.setNegativeButton(R.string.alert_dialog_cancel, null)
				.create();
	}
}
