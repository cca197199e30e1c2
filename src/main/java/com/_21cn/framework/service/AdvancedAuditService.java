/*
 * Audit service that can also remove rejected items and blacklist them by id.
 */
package com._21cn.framework.service;

/**
 * 可删除未通过审核的内容、加入黑名单的审核服务
 */
public interface AdvancedAuditService extends AuditService {
	public void removeNotPassed(String[] ids);

	public void addBlackList(String[] ids);
}
