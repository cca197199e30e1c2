package com._21cn.framework.entity;

/**
 * 对象访问属性定义的接口
 * @see Clickable
 * 
 */
public interface Accessable extends Clickable{
	/**
	 * 获取授权访问标记
	 * @return
	 */
	public Integer getAccessType();
	/**
	 * 设置授权访问分类
	 * @param accessType
	 */
	public void setAccessType(Integer accessType);
}
