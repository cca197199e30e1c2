/*
 * Adds five numbered Integer score properties, each with a getter and a setter, on top of the
 * single score in Rateable.
 */
package com._21cn.framework.entity;

public interface CustomRateable extends Rateable {

	public Integer getRateScore1();

	public void setRateScore1(Integer rateScore1);

	public Integer getRateScore2();

	public void setRateScore2(Integer rateScore2);

	public Integer getRateScore3();

	public void setRateScore3(Integer rateScore3);

	public Integer getRateScore4();

	public void setRateScore4(Integer rateScore4);

	public Integer getRateScore5();

	public void setRateScore5(Integer rateScore5);

}
