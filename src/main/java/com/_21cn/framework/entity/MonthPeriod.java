/*
 * A Period spanning one calendar month from its start, stepped by calendar months instead of
 * milliseconds.
 */
package com._21cn.framework.entity;

import com._21cn.framework.util.DateUtil;

import java.io.Serializable;
import java.util.Date;

public class MonthPeriod extends Period implements Serializable {
 
	private static final long serialVersionUID = -6505731697021574086L;

	MonthPeriod(Date start) {
		init(start, DateUtil.getDateAfterMonths(start, 1));
	}

	@Override
	public Period addPeriod(long delta) {
		// Example: delta 14 moves one year and then two months; delta -1 gives year 0 and month
		// -1.
		int year = (int) (delta / ONE_YEAR_MONTH);
		Date s = start;
		if (year != 0) {
			s = DateUtil.getDateAfterYears(s, year);
		}

		int month = (int) (delta % ONE_YEAR_MONTH);
		if (month != 0) {
			s = DateUtil.getDateAfterMonths(s, month);
		}

		return new MonthPeriod(s);
	}

}
