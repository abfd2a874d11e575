/*
 * Formats and parses millisecond timestamps as date and time strings, and computes hour,
 * half-hour, minute and day boundaries. The formatting methods and fromString share one static
 * Calendar and Date. setTime shifts the input by the adjustable timeZoneOffset and loads it into
 * the Calendar, and the caller then reads fields back, so every method that touches these objects
 * is synchronized to stop another caller overwriting them between steps. The boundary methods work
 * on raw epoch arithmetic instead. getViewTimeStr and the SimpleDateFormat methods build fresh
 * objects and apply no offset.
 */
package com.evnorex.smartbaby.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 时间工具类。
 */
public class TimeUtils {

	public static final String TIMEZONE_OFFSET = "TIMEZONE_OFFSET";
	/**
	 * Created in the JVM default time zone at class load and reused by every synchronized
	 * formatter, so it is only read or written under the class lock.
	 */
	private static Calendar calendar = Calendar.getInstance();
	private static Date date = new Date();
    /** The time zone offset. */
    private static int timeZoneOffset = 0;
    private static int defaultTimeZoneOffset = 0;
	
    static {
        // getRawOffset excludes daylight saving, so this is the zone's standard offset, read once
        // at class load.
        defaultTimeZoneOffset = TimeZone.getDefault().getRawOffset();        
    }
    
	/**
	 * Don't allow to create instance.
	 */
	protected TimeUtils() {
		super();
	}
	
    /**
     * Method setTimeZoneOffset.
     * @param offset Set time zone offset in milliseconds. 
     */
    public static void setTimeZoneOffset(int offset) {
        // Added to every timestamp that passes through setTime and to the day-boundary math in
        // getZeroHourOfDay; fromString and getViewTimeStr do not apply it.
        timeZoneOffset = offset;
    }
    
    /**
     * Method getTimeZoneOffset.
     * @return int time zone offset in milliseconds.
     */
    public static int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    

    /**
     * Method setTime.
     * @param time
     */
    private static void setTime(long time) {
        // The shift happens before the Calendar converts with its own zone: with a UTC default
        // zone, time 0 and offset 3600000 read as 01:00:00 on the epoch day. Callers must hold the
        // class lock because both objects are shared.
        date.setTime(timeZoneOffset + time);
        calendar.setTime(date);
    }
    /**
     * 个位/十位不足补零 如(12:1:1-->12:01:01)
     * Method formatTimeInteger.
     * @param n int
     * @return String
     */
    public static String formatTimeInteger(int n) {
    	// Pads to at least two digits: 5 gives "05", while 12 and 123 pass through unchanged.
    	return (n < 10) ? ("0" + n) : String.valueOf(n);
    }
    
    /**
     * 格式化4位整数。不足补零（如(12-->0012)
     * Method formatYearInteger.
     * @param n int
     * @return String
     */
    private static String formatYearInteger(int n) {
        // Pads to four digits, e.g. 7 gives "0007" and 987 gives "0987"; five-digit years pass
        // through unchanged.
        return (n < 10) ? "000" + n
                : (n < 100) ? "00" + n : (n < 1000) ? "0" + n : String.valueOf(n);
    }

    
    /**
     * Parse a "yyyy-MM-dd HH:mm:ss" string into milliseconds.
     *
     * @param s the s
     * @return the time in milliseconds, or 0 if the string is empty or too short
     */
    public synchronized static long fromString(String s) {
		long dt = 0;
        // Reads fixed character positions of yyyy-MM-dd HH:mm:ss, so separators are never checked,
        // anything after index 19 (such as ".123") is ignored, and a non-digit in a field throws
        // NumberFormatException.
        if (!StringUtils.isEmpty(s) && s.length() >= 19) {
            Calendar c = calendar;
            c.set(Calendar.YEAR, Integer.parseInt(s.substring(0, 4)));
            c.set(Calendar.MONTH, Integer.parseInt(s.substring(5, 7)) - 1);
            c.set(Calendar.DATE, Integer.parseInt(s.substring(8, 10)));
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(11, 13)));
            c.set(Calendar.MINUTE, Integer.parseInt(s.substring(14, 16)));
            c.set(Calendar.SECOND, Integer.parseInt(s.substring(17, 19)));
            // Clears the millisecond value left over from an earlier use of the shared Calendar;
            // without this the result would carry a stale sub-second part.
            c.set(Calendar.MILLISECOND, 0);
            // The fields are interpreted in the Calendar's zone, with no timeZoneOffset
            // adjustment.
            dt = c.getTime().getTime();
        }
        return dt;
    }
    
    /**
     * 将time转换成文件名称规则的字串:YYYYMMDDHHMMSS
     * Method toFilename.
     * @param time long
     * @return String
     */
    public synchronized static String toFilename(long time) {
        // Gives the 14-digit yyyyMMddHHmmss form with no separators.
        return toString(time, false, true);
    }
    public synchronized static String toString(long time) {
        // Produces yyyy-MM-dd HH:mm:ss, the layout fromString reads back.
        return toString(time, true, true);
    }
    /**
     * Format a time milliseconds to yyyyMMdd or yyyyMMddHHmmss format string.
     *
     * @param time time in milliseconds
     * @param hasDelimitors if true, use '-', ' ' and ':' delimiters, otherwise none
     * @param hasTime if specify true then return date and time format string.
     * @return the string date time
     */
    public synchronized static String toString(long time, boolean hasDelimitors, boolean hasTime) {
        Calendar c = calendar;
        setTime(time);
        StringBuffer s = new StringBuffer();
        // Each separator is added only when requested, and the space before the time only when
        // both delimiters and time are on, so date-only output has no trailing space; MONTH is
        // zero-based in Calendar, hence the +1 below.
        s.append(formatYearInteger(c.get(Calendar.YEAR))).append(hasDelimitors ? "-" : "");
        s.append(formatTimeInteger(c.get(Calendar.MONTH) + 1)).append(hasDelimitors ? "-" : "");
        s.append(formatTimeInteger(c.get(Calendar.DATE))).append(hasDelimitors && hasTime ? " " : "");
        if (hasTime) {
            s.append(formatTimeInteger(c.get(Calendar.HOUR_OF_DAY))).append(hasDelimitors ? ":" : "");
            s.append(formatTimeInteger(c.get(Calendar.MINUTE))).append(hasDelimitors ? ":" : "");
            s.append(formatTimeInteger(c.get(Calendar.SECOND)));
        }
        
        return s.toString();
    }
    public synchronized static String getTimeString(long timestamp) {
    	Calendar c = calendar;
        setTime(timestamp);
        StringBuffer s = new StringBuffer();
        // Uses the 24-hour field, so 21:05 gives "21:05" and 9:05 gives "09:05".
        s.append(formatTimeInteger(c.get(Calendar.HOUR_OF_DAY)));
        s.append(":");
        s.append(formatTimeInteger(c.get(Calendar.MINUTE)));
        
        return s.toString();
    }
    /**
     * 判断两个时间是否是同一天
     *
     * @param  t1
     * @param  t2
     * @return t1和t2是否是同一天
     */
    public static boolean areSameDay(long t1, long t2) {
            // Compares the midnights from getZeroHourOfDay, so both times are judged in the
            // default raw offset plus timeZoneOffset.
            return (getZeroHourOfDay(t1) == getZeroHourOfDay(t2));
    }

    /**
     * 日期格式化成字符串
     * @param timestamp
     * @param showYear
     * @return 日期字符串
     */
    public synchronized static String dateToString(long timestamp, boolean showYear) {
		Calendar c = calendar;
        setTime(timestamp);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		// Without the year the result is MM-dd; with it, yyyy-MM-dd.
		return (showYear ? formatYearInteger(year) + "-" : "") + formatTimeInteger(month + 1) + "-" + formatTimeInteger(day);
		
	}
    
    /**
     * 日期格式化成字符串
     *
     * @param  timestamp 
     */
    public static String dateToString(long timestamp) {
		return dateToString(timestamp, false);
	}
    
    /**
     * 时间格式化成字符串
     *
     * @param  timestamp 
     * @return 时间字符串
     */
    public synchronized static String timeToString(long timestamp, boolean showSecond) {
		Calendar c = calendar;
        setTime(timestamp);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		int sec = c.get(Calendar.SECOND);
		return formatTimeInteger(hour) + ":" + formatTimeInteger(min) + (showSecond ? ":" + formatTimeInteger(sec) : "");

	}
    
    public synchronized static String getDayOfWeek(long timestamp){
    	Calendar c = calendar;
    	setTime(timestamp);
    	// Returns Calendar's weekday number as text, "1" for Sunday through "7" for Saturday, not
    	// a name.
    	int day = c.get(Calendar.DAY_OF_WEEK);
    	return String.valueOf(day);
    }
    
    
    public static String dateTimeToString(long timestamp, boolean showDayOfWeek,boolean showYear){
    	// Output is HH:mm, then the optional weekday number, then the date; the two fixed " "
    	// pieces put two spaces before the date, e.g. "HH:mm  MM-dd" or "HH:mm 7  MM-dd".
    	return timeToString(timestamp, false) + " " + 
    	(showDayOfWeek ? getDayOfWeek(timestamp) + " " : "") + " " + 
    	dateToString(timestamp,showYear);
    }
    
    public static String dateTimeToString(long timestamp){
    	return dateTimeToString(timestamp, false,false);
    }
    
    public static String dateTimeToString(long timestamp, boolean showDayOfWeek){
    	return dateTimeToString(timestamp, showDayOfWeek,false);
    }
    
    /**
     * 获取向前的最近的整点钟（如输入16:33，返回16:00；如输入17:15，返回17:00）
     * @param time
     * @return
     */
    public static long getNearestPreviousHour(long time) {
    	// The modulo works on raw epoch milliseconds, so 5,400,000 gives 3,600,000; the result is
    	// a local whole hour only when the zone offset is a whole number of hours.
    	return time - time%(3600*1000);
    }

    /**
     * 获取向后的最近的半点钟（如输入16:33，返回17:00；如输入17:15，返回17:30）
     * @param time
     * @return
     */
    public static long getNextHalfHour(long time) {
    	// Always moves forward: an exact half hour such as 1,800,000 returns 3,600,000, not
    	// itself.
    	return time - time%(1800*1000) + 1800*1000;
    }
    
    /**
     * 获取00:00:00的时间戳
     * @param time
     * @return 当天00:00:00的时间戳
     */
    public static long getZeroHourOfDay(long time) {
    	// Moves into local wall-clock milliseconds, truncates to a multiple of 86,400,000, then
    	// moves back. With a raw offset of 28,800,000 and timeZoneOffset 0, time 0 becomes
    	// 28,800,000, truncates to 0, and returns -28,800,000, local midnight of that day.
    	long tempTime = time + (defaultTimeZoneOffset+timeZoneOffset);
    	
    	return tempTime - (tempTime%(24*3600*1000)) - (defaultTimeZoneOffset+timeZoneOffset);
    }
    
    /**
     * 判断两个时间是否同一分钟
     *
     * @param t1, t2
     * @return true if same minute else false
     */
    public static boolean areSameMinute(long t1, long t2) {
    	// Integer division gives whole minutes since the epoch, so 59,999 and 60,000 differ while
    	// 60,000 and 119,999 match.
    	return (t1/(60*1000)==t2/(60*1000)) ? true : false;
    }
    
    /**
     * 获取会话列表和会话界面显示的时间
     * @param time
     * @return 显示的时间字符串
     */
    public static String getViewTimeStr(long time) {
    	
    	// Uses its own Calendar in the default zone and ignores timeZoneOffset, so this method
    	// needs no lock.
    	Calendar c = Calendar.getInstance();
    	c.setTimeInMillis(time);
    	int timeYear = c.get(Calendar.YEAR);
    	int timeMonth = c.get(Calendar.MONTH)+1;
    	int timeDay = c.get(Calendar.DAY_OF_MONTH);
    	int timeHour = c.get(Calendar.HOUR_OF_DAY);// 小时
        int timeMinute = c.get(Calendar.MINUTE);// 分
        int timeSecond = c.get(Calendar.SECOND);;// 秒
        
        String viewString = "";
        
        c = Calendar.getInstance();  
        c.setTime(new Date()); 
        
        int currentYear = c.get(Calendar.YEAR);
        int currentMonth = c.get(Calendar.MONTH)+1;
        int currentDay = c.get(Calendar.DAY_OF_MONTH);
        int currentHour = c.get(Calendar.HOUR_OF_DAY);// 小时
        int currentMinute = c.get(Calendar.MINUTE);// 分
        int currentSecond = c.get(Calendar.SECOND);;// 秒
      
           // Only the first field that differs decides the label, and the count is a plain
           // difference of that field: 10:59 against a current 11:01 on the same day yields
           // "1hours before". Other months of this year show month.day, other years show the year
           // followed by "year".
           if (timeYear == currentYear) {
        	   if (timeMonth == currentMonth) {
        		   if (timeDay == currentDay) {
        			   if (timeHour == currentHour) {
        				   if (timeMinute == currentMinute) {
        					   viewString = (currentSecond - timeSecond) + "secs before";
        				   } else {
        					   viewString = (currentMinute - timeMinute) + "mins before";            				   
        				   }
        			   } else {
        				   viewString = (currentHour - timeHour) + "hours before";
        			   }
        		   } else {
        			   viewString = (currentDay - timeDay) + "days before";
        		   }
        	   } else {
        		   viewString = timeMonth + "." + timeDay;
        	   }
           } else {
        	   viewString = timeYear + "year";
           }
    	
    	return viewString;
    }
    
    public static String getCurrentTimeMethod() {
    	// hh is the 12-hour clock, and no AM/PM marker is in the pattern; the default zone and
    	// locale are used.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");  
    	Date now = new Date(System.currentTimeMillis());
    	String sendTime = sdf.format(now);
		return sendTime;
	}
    
    public static String getSendTimeMethod(long sendTimeMillis) {
    	// Same pattern as getCurrentTimeMethod, applied to a given epoch time.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");  
    	Date now = new Date(sendTimeMillis);
    	String sendTime = sdf.format(now);
		return sendTime;
	}
    
  
}
