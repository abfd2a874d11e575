/*
 * The constructor works out the page's year, month, first weekday and length, then fills one
 * "day.month" string per cell. Cells run from the previous month's tail through the month to the
 * next month's head, in whole weeks. getView and the position methods read only these fields, so a
 * different month needs a new adapter.
 */
package com.evnorex.smartbaby.view.adapter;

import java.util.Calendar;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnorex.smartbaby.R;

/**
 * 日历适配器：轨迹日历的GridView（7列），每格一天。
 * 显示的月份 = year/month 再偏移 jumpMonth 个月、jumpYear 年。首周前面和末周后面
 * 用上月、下月的日期补齐（灰色）。星期名一行（日 一 … 六）在GridView的上方，不在格子里，
 * 所以 getStartPositon/getEndPosition 把这一行的7格也算进去：
 * GridView位置 = 返回值 - 7（PositionFragment 点击时就是这样比较的）。
 */
public class CalendarAdapter extends BaseAdapter {

	private static final int WEEK_ROW = 7; // 星期名一行的格数

	private Context context;
	private Resources res;

	private int showYear; // 显示的年
	private int showMonth; // 显示的月（1-12）
	private int dayOfWeek; // 本月1号是星期几（0=星期日）
	private int daysOfMonth; // 本月天数

	private String[] dayNumber; // 每格 "日.月"
	private int todayPosition = -1; // 今天所在的格，不在本页为-1

	/**
	 * @param jumpMonth 相对 month 偏移的月数
	 * @param jumpYear 相对 year 偏移的年数
	 * @param year 当前年
	 * @param month 当前月（1-12）
	 * @param day 当前日
	 */
	public CalendarAdapter(Context context, Resources res, int jumpMonth, int jumpYear,
			int year, int month, int day) {
		this.context = context;
		this.res = res;

		Calendar calendar = Calendar.getInstance();
		// clear() drops the current time fields, so only the year, month and day 1 set next decide
		// the date.
		calendar.clear();
		calendar.set(year + jumpYear, month - 1 + jumpMonth, 1); // 超出1-12的月份由Calendar进位
		showYear = calendar.get(Calendar.YEAR);
		showMonth = calendar.get(Calendar.MONTH) + 1;
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting SUNDAY gives 0-6. That value is
		// also the number of padding cells before day 1.
		dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		daysOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

		// Stepping one month back from day 1 gives the previous month, with the year carried as
		// well, e.g. January goes back to December.
		calendar.add(Calendar.MONTH, -1);
		int lastDaysOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		int lastMonth = calendar.get(Calendar.MONTH) + 1;
		// 12 % 12 + 1 = 1, so December is followed by January; every other month just adds one.
		int nextMonth = showMonth % 12 + 1;

		// 只补齐首周和末周
		int weeks = (dayOfWeek + daysOfMonth + 6) / 7;
		// The used cells are rounded up to whole weeks. A 31-day month starting on Friday (5)
		// gives (5+31+6)/7 = 6 weeks, which is 42 cells.
		dayNumber = new String[weeks * 7];
		for (int i = 0; i < dayNumber.length; i++) {
			if (i < dayOfWeek) {
				// Padding cells count backwards from the previous month's end. With 5 padding
				// cells after a 30-day month, cell 0 is 30-5+1 = 26 and cell 4 is 30.
				dayNumber[i] = (lastDaysOfMonth - dayOfWeek + 1 + i) + "." + lastMonth;
			} else if (i < dayOfWeek + daysOfMonth) {
				dayNumber[i] = (i - dayOfWeek + 1) + "." + showMonth;
			} else {
				// Cells after the last day number the next month from 1.
				dayNumber[i] = (i - dayOfWeek - daysOfMonth + 1) + "." + nextMonth;
			}
		}

		if (showYear == year && showMonth == month) {
			// Today is marked only when the page shows the current month. This position does not
			// include the weekday row, unlike getStartPositon.
			todayPosition = dayOfWeek + day - 1;
		}
	}

	@Override
	public int getCount() {
		return dayNumber.length;
	}

	@Override
	public Object getItem(int position) {
		return dayNumber[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.calendar_item, parent, false);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.tvtext);
		// Only the day part before the dot is shown.
		textView.setText(dayNumber[position].split("\\.")[0]);

		// Colour and background are set on every call because a recycled view keeps the ones it
		// had last.
		boolean inMonth = position >= dayOfWeek && position < dayOfWeek + daysOfMonth;
		if (position == todayPosition) {
			// 今天
			textView.setTextColor(res.getColor(R.color.white));
			textView.setBackgroundColor(res.getColor(R.color.header));
		} else {
			textView.setTextColor(res.getColor(inMonth ? R.color.black : R.color.darker_gray));
			textView.setBackgroundColor(res.getColor(R.color.transparent));
		}
		return convertView;
	}

	/**
	 * 点击的格的日期 "日.月"，如 "5.3"
	 */
	public String getDateByClickItem(int position) {
		return dayNumber[position];
	}

	/**
	 * 本月1号的位置（含星期名一行的7格）
	 */
	public int getStartPositon() {
		return dayOfWeek + WEEK_ROW;
	}

	/**
	 * 本月最后一天的位置（含星期名一行的7格）
	 */
	public int getEndPosition() {
		// For example, 5 padding cells and 31 days give 5+31+7-1 = 42.
		return dayOfWeek + daysOfMonth + WEEK_ROW - 1;
	}

	public String getShowYear() {
		return String.valueOf(showYear);
	}

	public String getShowMonth() {
		return String.valueOf(showMonth);
	}
}
