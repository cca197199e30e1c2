/*
 * RequestMessage subtype that adds no fields; each constructor passes straight to the superclass,
 * so only its type sets it apart from a plain RequestMessage.
 */
package com._21cn.framework.message.rpc;

/**
 * 耗时操作的请求指令。
 */
public class HardTaskRequestMessage extends RequestMessage {

	private static final long serialVersionUID = 7874304371881568954L;

	public HardTaskRequestMessage() {
	}

	public HardTaskRequestMessage(String topic, Object body) {
		super(topic, body);
	}

	public HardTaskRequestMessage(String topic, Object body, int pendingTTL) {
		super(topic, body, pendingTTL);
	}

	public HardTaskRequestMessage(String topic, Object body, boolean addToPendingListWhenFail) {
		super(topic, body, addToPendingListWhenFail);
	}

}
