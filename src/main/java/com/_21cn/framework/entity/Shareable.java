/*
 * Holds a share mode, one of the SHARE_ codes from 0 to 6 and starting at SHARE_PRIVATE, and a
 * share key string that starts empty.
 */
package com._21cn.framework.entity;

import java.io.Serializable;

public class Shareable implements Serializable {

	private static final long serialVersionUID = 3481855498712851668L;

	/**
	 * 私有/公开/好友/登陆用户/密码
	 */
	public static final int SHARE_PRIVATE = 0;
	public static final int SHARE_PUBLIC = 1;
	public static final int SHARE_FRIEND = 2;
	public static final int SHARE_LOGIN = 3;
	public static final int SHARE_PASSWORD = 4;
	public static final int SHARE_GRADE = 5;
	public static final int SHARE_PAYSCORE = 6;
	
	/**
	 * 角色限制模式
	 */
	protected Integer shareMode = new Integer(SHARE_PRIVATE);

	/**
	 * 共享访问键值(一般用于好友/密码/积分等权限控制)
	 */
	protected String shareKey = "";

	public String getShareKey() {
		return shareKey;
	}

	public void setShareKey(String shareKey) {
		this.shareKey = shareKey;
	}

	public Integer getShareMode() {
		return shareMode;
	}

	/**
	 * Accepts any Integer; nothing here checks that the value is one of the listed codes.
	 */
	public void setShareMode(Integer shareMode) {
		this.shareMode = shareMode;
	}

}
