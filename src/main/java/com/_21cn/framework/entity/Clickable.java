/*
 * Contract exposing a key, an access time and an access count, each settable except the key.
 */
package com._21cn.framework.entity;

import java.io.Serializable;
import java.util.Date;

public interface Clickable {
	public Serializable getKey();
	
	public Date getAccessTime();
	public void setAccessTime(Date accessTime);

	/**
	 * 获取点击人数统计
	 * @return
	 */
	public Integer getAccessNum();
	/**
	 * 设置点击人数统计
	 * @param accessNum
	 */
	public void setAccessNum(Integer accessNum);
}
