package com._21cn.framework.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {

	public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static final String DATE_PATTERN = "yyyy-MM-dd";

	/**
	 * 按缺省格式 yyyy-MM-dd HH:mm:ss 格式化
	 */
	public static String formatDate(Date date) {
		return formatDate(date, DEFAULT_PATTERN);
	}

	/**
	 * A null pattern falls back to yyyy-MM-dd HH:mm:ss.
	 */
	public static String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern == null ? DEFAULT_PATTERN : pattern).format(date);
	}

	public static String getCurrentTime(String pattern) {
		return formatDate(new Date(), pattern);
	}

	/**
	 * 按 yyyy-MM-dd 解析
	 */
	public static Date parseDate(String s) {
		return parseDate(s, DATE_PATTERN);
	}

	/**
	 * The whole text must match the pattern; otherwise null, never an exception.
	 */
	public static Date parseDate(String s, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date d = format.parse(s, pos);
		return pos.getIndex() == s.length() ? d : null;
	}

	/**
	 * The day of the date at 00:00:00.000.
	 */
	public static Date getCleanDay(Date date) {
		return cleanDay(date).getTime();
	}

	private static Calendar cleanDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	public static Date getFirstDayOfWeek() {
		return getFirstDayOfWeek(new Date());
	}

	/**
	 * Monday of the date's week, 00:00.
	 */
	public static Date getFirstDayOfWeek(Date date) {
		Calendar c = cleanDay(date);
		c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		return c.getTime();
	}

	public static Date getFirstDayOfMonth() {
		return getFirstDayOfMonth(new Date());
	}

	public static Date getFirstDayOfMonth(Date date) {
		Calendar c = cleanDay(date);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getTime();
	}

	public static Date getFirstDayOfSeason() {
		return getFirstDayOfSeason(new Date());
	}

	/**
	 * The first day of the quarter: January, April, July or October 1st.
	 */
	public static Date getFirstDayOfSeason(Date date) {
		Calendar c = cleanDay(date);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3);
		return c.getTime();
	}

	public static Date getFirstDayOfYear() {
		return getFirstDayOfYear(new Date());
	}

	public static Date getFirstDayOfYear(Date date) {
		Calendar c = cleanDay(date);
		c.set(Calendar.DAY_OF_YEAR, 1);
		return c.getTime();
	}

	public static long getIntervalMs(Date start, Date end) {
		return end.getTime() - start.getTime();
	}

	public static Date getDateAfterMs(Date date, long ms) {
		return new Date(date.getTime() + ms);
	}

	public static Date getDateAfterMonths(Date date, int months) {
		return add(date, Calendar.MONTH, months);
	}

	public static Date getDateAfterYears(Date date, int years) {
		return add(date, Calendar.YEAR, years);
	}

	private static Date add(Date date, int field, int amount) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(field, amount);
		return c.getTime();
	}

	/**
	 * True when date comes before start.
	 */
	public static boolean before(Date start, Date date) {
		return date.before(start);
	}

	/**
	 * True when date is at or after end, where the next period starts.
	 */
	public static boolean after(Date end, Date date) {
		return !date.before(end);
	}

	/**
	 * start &lt;= date &lt; end.
	 */
	public static boolean inPeriod(Date start, Date end, Date date) {
		return !before(start, date) && !after(end, date);
	}
}
