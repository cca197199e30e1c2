/*
 * A heartbeat reply: a plain message with the fixed topic TICK and no body.
 */
package com._21cn.framework.message.rpc;

import com._21cn.framework.message.Message;

/** 
 * 心跳响应消息
 */
public class TickMessage extends Message {

	private static final long serialVersionUID = -2185305896037360194L;

	public TickMessage() {
		super("TICK", null);
	}
}
