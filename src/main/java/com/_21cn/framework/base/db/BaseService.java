/*
 * Declares the generic persistence contract of a service for one entity type T: insert, update,
 * delete and lookup by id or by a parameter map, counting and paged listing into a PageList,
 * batched writes, and access to a ServiceEventHandler.
 */
package com._21cn.framework.base.db;

import com._21cn.framework.service.event.ServiceEventHandler;
import com._21cn.framework.util.PageList;

import java.util.Collection;
import java.util.Map;

public interface BaseService<T> {
	public ServiceEventHandler getEventHandler();
	
	public void insert(T entity);
	
	public int update(T entity);
	
	public int update(Map<String,Object> params);
	
	public int delete(Map<String,Object> params);
	
	public int delete(Object id);
	
	public T getById(Object id);
	
	public int getCount(Map<String,Object> params);
	
	public PageList<T> getList(Map<String,Object> params,int pageNo,int pageSize,boolean totalFlag);
	
	public PageList<T> getList(Map<String,Object> params,int pageNo,int pageSize);
	
	/**
	 * Each batch operation takes a batch size first and comes in both a Collection form and a
	 * varargs form.
	 */
	public int batchDelete(int batchSize,Collection<?> ids);
	
	public int batchDelete(int batchSize,Object... ids);
	
	public int batchUpdate(int batchSize,Collection<T> entitys);
	
	public int batchUpdate(int batchSize,T... entitys);
	
	public int batchInsert(int batchSize,Collection<T> entitys);
	
	public int batchInsert(int batchSize,T... entitys);
	
}
