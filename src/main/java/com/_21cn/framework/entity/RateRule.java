/*
 * Contract exposing a key, an Integer rate limit, a Long rate interval and a canRate flag, all
 * settable except the key.
 */
package com._21cn.framework.entity;

import java.io.Serializable;

public interface RateRule {
	public Serializable getKey();

	public Integer getRateLimit();

	public void setRateLimit(Integer rateLimit);

	public Long getRateInterval();

	public void setRateInterval(Long rateInterval);

	public Integer getCanRate();

	public void setCanRate(Integer canRate);
}
