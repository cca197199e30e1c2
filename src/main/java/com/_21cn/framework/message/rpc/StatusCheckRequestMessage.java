/*
 * A heartbeat request: a non-pending request with the fixed topic StatusCheck and no body.
 */
package com._21cn.framework.message.rpc;

/** 
 * 心跳请求消息
 */
public class StatusCheckRequestMessage extends RequestMessage {

	private static final long serialVersionUID = -2185305896037360194L;

	public StatusCheckRequestMessage() {
		super("StatusCheck", null);
	}
}
