/*
 * Models a time range from a start Date to an end Date. Static factories build fixed-length day
 * and week ranges and calendar month, season and year ranges; the getClean variants first pass the
 * date through a DateUtil helper. A plain Period keeps its length in msPeriod and moves by
 * multiples of it. MonthPeriod, SeasonPeriod and YearPeriod override addPeriod to move by calendar
 * units. getPrevPeriod and getNextPeriod are addPeriod(-1) and addPeriod(1), and each step returns
 * a new object.
 */
package com._21cn.framework.entity;

import com._21cn.framework.util.DateUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * 时间段控制
 * 
 * 对时间精度范围为毫秒
 * 
 */
public class Period implements Serializable, Cloneable {
 
	private static final long serialVersionUID = 1434057059143480604L;

	public final static int ONE_YEAR_MONTH = 12;

	protected Date start = null;

	protected Date end = null;

	/**
	 * Span used by the base addPeriod; the month, season and year subclasses leave it at 1 and
	 * step in their own addPeriod.
	 */
	protected long msPeriod = 1l;

	public static Period getInstance(Date start, Date end) {
		return new Period(start, end);
	}

	public static Period getInstance(Date date, long msPeriod) {
		return new Period(date, msPeriod);
	}

	public static Period getInstance(long msPeriod) {
		return new Period(new Date(), msPeriod);
	}

	public static Period getCleanInstance(long msPeriod) {
		return new Period(DateUtil.getCleanDay(new Date()), msPeriod);
	}

	public static Period getCleanDayPeriod() {
		return getDayPeriod(DateUtil.getCleanDay(new Date()));
	}

	public static Period getCleanDayPeriod(Date date) {
		return getDayPeriod(DateUtil.getCleanDay(date));
	}

	public static Period getDayPeriod() {
		return getDayPeriod(new Date());
	}

	public static Period getDayPeriod(Date date) {
		// 86,400,000 ms is 24 hours, so the span is one fixed day counted from the given instant.
		return new Period(date, 86400000L);
	}

	public static Period getCleanWeekPeriod() {
		return getWeekPeriod(DateUtil.getFirstDayOfWeek());
	}

	public static Period getCleanWeekPeriod(Date date) {
		return getWeekPeriod(DateUtil.getFirstDayOfWeek(date));
	}

	public static Period getWeekPeriod() {
		return getWeekPeriod(new Date());
	}

	public static Period getWeekPeriod(Date date) {
		// 604,800,000 ms is 7 × 86,400,000, one week.
		return new Period(date, 604800000L);
	}

	public static Period getCleanMonthPeriod() {
		return getMonthPeriod(DateUtil.getFirstDayOfMonth());
	}

	public static Period getCleanMonthPeriod(Date date) {
		return getMonthPeriod(DateUtil.getFirstDayOfMonth(date));
	}

	public static Period getMonthPeriod() {
		return getMonthPeriod(new Date());
	}

	public static Period getMonthPeriod(Date date) {
		// Months, seasons and years vary in length, so they come from subclasses rather than from
		// a fixed millisecond span.
		return new MonthPeriod(date);
	}

	public static Period getCleanSeasonPeriod() {
		return getSeasonPeriod(DateUtil.getFirstDayOfSeason());
	}

	public static Period getCleanSeasonPeriod(Date date) {
		return getSeasonPeriod(DateUtil.getFirstDayOfSeason(date));
	}

	public static Period getSeasonPeriod() {
		return getSeasonPeriod(new Date());
	}

	public static Period getSeasonPeriod(Date date) {
		return new SeasonPeriod(date);
	}

	public static Period getCleanYearPeriod() {
		return getYearPeriod(DateUtil.getFirstDayOfYear());
	}

	public static Period getCleanYearPeriod(Date date) {
		return getYearPeriod(DateUtil.getFirstDayOfYear(date));
	}

	public static Period getYearPeriod() {
		return getYearPeriod(new Date());
	}

	public static Period getYearPeriod(Date date) {
		return new YearPeriod(date);
	}

	/**
	 * for xml/json/xstream/oracle
	 */
	protected Period() {
	}

	/**
	 * 
	 * @param start
	 * @param end
	 */
	protected Period(Date start, Date end) {
		// msPeriod is taken from the two dates, so a period built from a start and an end steps by
		// its own length.
		this.msPeriod = DateUtil.getIntervalMs(start, end);
		init(start, end);
	}

	protected Period(Date date, long msPeriod) {
		// The end is date plus msPeriod, which is fed through the two-date constructor; that
		// constructor derives msPeriod again from the dates.
		this(date, DateUtil.getDateAfterMs(date, msPeriod));
	}

	protected void init(Date start, Date end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * Object.clone makes a shallow copy, so the clone shares its start and end Date objects with
	 * this one.
	 */
	public synchronized Object clone() {
		// keeps the subclass, so a cloned month still steps by months
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean before(Date date) {
		return DateUtil.before(this.start, date);
	}

	public boolean after(Date date) {
		return DateUtil.after(this.end, date);
	}

	public boolean inPeriod(Date date) {
		return DateUtil.inPeriod(this.start, this.end, date);
	}

	/**
	 * 将Period当作一个周期单位
	 * @param delta
	 * @return
	 */
	public Period addPeriod(long delta) {
		// Example: a one-day period starting at 10:00 with delta -2 starts two days earlier at
		// 10:00 and still spans one day.
		return new Period(DateUtil.getDateAfterMs(start, msPeriod * delta), msPeriod);
	}

	public Period getPrevPeriod() {
		return addPeriod(-1);
	}

	public Period getNextPeriod() {
		return addPeriod(1);
	}

	/**
	 * Requires the exact same class, so a Period never equals a MonthPeriod with the same dates;
	 * msPeriod is not compared.
	 */
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		else if (obj.getClass() != this.getClass())
			return false;
		else {
			Period p = (Period) obj;
			if ((end == null ? p.end == null : end.equals(p.end))
					&& (start == null ? p.start == null : start.equals(p.start)))
				return true;
			else
				return false;
		}
	}

	public int hashCode() {
		int result;
		result = (start != null ? start.hashCode() : 0);
		result = 31 * result + (end != null ? end.hashCode() : 0);
		return result;
	}

	public String toString() {
		return toString("yyyy-MM-dd HH:mm:ss");
	}

	public String toString(String datePattern) {
		return toString(datePattern, datePattern);
	}

	public String toString(String startPattern, String endPattern) {
		return DateUtil.formatDate(start, startPattern) + " ~ "
				+ DateUtil.formatDate(end, endPattern);
	}

	public Date getEnd() {
		return end;
	}

	public Date getStart() {
		return start;
	}

	/**
	 * Prints sample week periods and their neighbours to standard output.
	 */
	public static void main(String[] args) {

		Date date = DateUtil.parseDate("2005-05-03");
		Date d1 = DateUtil.parseDate("2005-04-01");
		Date d2 = DateUtil.parseDate("2005-06-01");

		System.out.println(date);
		Period p = getCleanWeekPeriod();

		System.out.println("getCleanWeekPeriod:" + p);
		// Two steps forward and one back land on the period right after p.
		System.out.println(p.getNextPeriod().getNextPeriod().getPrevPeriod());

		System.out.println(p.getPrevPeriod());
		// Prints the runtime class; week periods are plain Period, so steps stay Period.
		System.out.println(p.getPrevPeriod().getClass());
		System.out.println("");

		p = getCleanWeekPeriod(date);
		System.out.println("getCleanWeekPeriod date:" + p);

		System.out.println("inPeriod:" + p.inPeriod(date) + ",before:" + p.before(d1)
				+ ",after:" + p.after(d2));

		System.out.println("");

		p = getWeekPeriod();
		System.out.println("getWeekPeriod:" + p);
		System.out.println(p.getNextPeriod().getNextPeriod().getPrevPeriod());

		System.out.println("");

		p = getWeekPeriod(date);
		System.out.println("getWeekPeriod date:" + p);
		System.out.println(p.getNextPeriod().getNextPeriod().getPrevPeriod());
	}

}
