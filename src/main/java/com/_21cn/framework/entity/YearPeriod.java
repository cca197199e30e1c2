/*
 * A Period spanning one year from its start, stepped in whole years.
 */
package com._21cn.framework.entity;

import com._21cn.framework.util.DateUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * 年度区间类的实现
 * 
 */
public class YearPeriod extends Period implements Serializable {
 
	private static final long serialVersionUID = -6505731697021574086L;

	YearPeriod(Date start) {
		init(start, DateUtil.getDateAfterYears(start, 1));
	}

	@Override
	public Period addPeriod(long delta) {
		Date s = start;
		// delta 0 skips the date shift and returns a new YearPeriod with the same start.
		if (delta != 0) {
			s = DateUtil.getDateAfterYears(s, (int) delta);
		}

		return new YearPeriod(s);
	}

}
