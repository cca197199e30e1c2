/*
 * Data access contract offering the database's current time and a release hook.
 */
package com._21cn.framework.base.db;

import java.util.Date;

/**
 * 数据访问对象
 */
public interface BaseDao<T> {
	/**
	 * 数据库的当前时间
	 */
	public Date getCurrentTime();

	public void destroy();
}
