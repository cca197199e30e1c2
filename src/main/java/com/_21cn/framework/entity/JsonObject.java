/*
 * Single-method contract: implementers return their JSON text from toJsonString.
 */
package com._21cn.framework.entity;

/**
 * 可将实现对象数据转成json(toString()备份方案)
 */
public interface JsonObject {
	public String toJsonString();
}
