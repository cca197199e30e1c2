package com._21cn.framework.entity;

import java.util.Date;

/**
 * 对象审核属性定义
 * 
 */
public interface Auditable {
	/**
	 * 获取管理员审核状态(-1:正在审核, 0:未审核 1:已审核  2:审核不通过 3.仅自己可见)
	 * 
	 * @return
	 */
	public Integer getAuditFlag();

	/**
	 * 设置管理员审核状态(-1:正在审核, 0:未审核 1:已审核  2:审核不通过 3.仅自己可见)
	 * 
	 * @param auditFlag
	 */
	public void setAuditFlag(Integer auditFlag);

	/**
	 * 获取审核时间
	 * 
	 * @return
	 */
	public Date getAuditTime();

	/**
	 * 设置审核时间
	 * 
	 * @param auditTime
	 */
	public void setAuditTime(Date auditTime);

	/**
	 * 获取审核人
	 * 
	 * @return
	 */
	public String getAuditor();

	/**
	 * 设置审核人
	 * 
	 * @param auditor
	 */
	public void setAuditor(String auditor);
}
