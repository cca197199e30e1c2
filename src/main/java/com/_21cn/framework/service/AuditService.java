package com._21cn.framework.service;

import com._21cn.framework.util.PageList;

/**
 * 内容审核服务，由使用者实现。审核标记见entity.Auditable。
 */
public interface AuditService {
	/**
	 * 按审核标记分页列出内容，页码从1开始
	 */
	public PageList<?> getAudited(int auditFlag, int pageNo, int pageSize);

	/**
	 * 设置这些内容的审核标记
	 */
	public void audit(String[] ids, int auditFlag);
}
