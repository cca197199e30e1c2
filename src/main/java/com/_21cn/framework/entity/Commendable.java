package com._21cn.framework.entity;

import java.util.Date;

/**
 * 对象被推荐状态的属性定义, 表示可
 * 设置被某管理员推荐为首页推荐对象(通过 commendFlag等信息)，同时设置群共享对象(通过群发送实现)
 * 
 */
public interface Commendable {
	/**
	 * 获取推荐状态(2为高级推荐,1为普通推荐,0为不推荐)
	 * 
	 * @return
	 */
	public Integer getCommendFlag();

	/**
	 * 设置推荐状态(1为普通推荐,0为不推荐)
	 * 
	 * @param commendFlag
	 */
	public void setCommendFlag(Integer commendFlag);

	/**
	 * 获取推荐操作时间
	 * 
	 * @return
	 */
	public Date getCommendTime();

	/**
	 * 设置推荐操作时间
	 * 
	 * @param commendTime
	 */
	public void setCommendTime(Date commendTime);

}
