/*
 * A Period spanning three months from its start, stepped in whole quarters.
 */
package com._21cn.framework.entity;

import com._21cn.framework.util.DateUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * 季度区间类的实现
 * 
 */
public class SeasonPeriod extends Period implements Serializable {
 
	private static final long serialVersionUID = -6505731697021574086L;

	SeasonPeriod(Date start) {
		init(start, DateUtil.getDateAfterMonths(start, 3));
	}

	@Override
	public Period addPeriod(long delta) {
		// delta becomes delta × 3 months, split into years and leftover months; for example, delta
		// 5 gives 15 months, which is one year and then three months.
		int year = (int) (delta * 3 / ONE_YEAR_MONTH);
		Date s = start;
		if (year != 0) {
			s = DateUtil.getDateAfterYears(s, year);
		}

		int month = (int) (delta * 3 % ONE_YEAR_MONTH);
		if (month != 0) {
			s = DateUtil.getDateAfterMonths(s, month);
		}

		return new SeasonPeriod(s);
	}

}
