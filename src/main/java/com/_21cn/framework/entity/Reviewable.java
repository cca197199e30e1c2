/*
 * Contract exposing a key, a review count, a review time and a canReview flag, all settable except
 * the key.
 */
package com._21cn.framework.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 支持标准评论的对象属性定义
 * 
 */
public interface Reviewable {

	public Serializable getKey();
	
	public Integer getReviewNum();

	public void setReviewNum(Integer reviewNum);

	public Date getReviewTime();

	public void setReviewTime(Date reviewTime);

	public Integer getCanReview();

	public void setCanReview(Integer canReview);
}
