/*
 * Contract exposing a key, a rate count, a rate score, a rate time and a canRate flag;
 * CustomRateable builds on it.
 */
package com._21cn.framework.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 支持标准评分的对象属性定义
 * 
 */
public interface Rateable {

	public Serializable getKey();

	public Integer getRateNum();

	public void setRateNum(Integer rateNum);

	public Integer getRateScore();

	public void setRateScore(Integer rateScore);

	public Date getRateTime();

	public void setRateTime(Date rateTime);

	public Integer getCanRate();

	public void setCanRate(Integer canRate);

}
