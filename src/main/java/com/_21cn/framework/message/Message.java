/*
 * Base message carrying a topic, an arbitrary body and untyped source and destination addresses,
 * stamped at creation with a sequence number and a time. The sequence comes from a static counter
 * shared by every Message and subclass, and AsyncMessageReceiver uses it to find the pending
 * request a response belongs to.
 */
package com._21cn.framework.message;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 消息：主题和内容，以及发送和接收地址。
 * 序号在创建时分配，同一JVM内唯一，响应按序号与请求对应。
 */
public class Message implements Serializable {

	private static final long serialVersionUID = 4120307185328377052L;
	/**
	 * Static, so numbering spans all instances; incrementAndGet gives concurrent creations
	 * distinct values, starting at 1.
	 */
	private static final AtomicInteger SEQUENCE = new AtomicInteger();

	/**
	 * Set in the field initializer, so every constructor, the no-argument one included, takes a
	 * number.
	 */
	protected int sequence = SEQUENCE.incrementAndGet();
	/**
	 * Creation time in ms, the base of getLiveTime.
	 */
	protected long stamp = System.currentTimeMillis();
	protected String topic = null;
	protected Object body = null;
	protected Object srcAddress = null;
	protected Object destAddress = null;

	public Message() {
	}

	public Message(String topic, Object body) {
		this.topic = topic;
		this.body = body;
	}

	public int getSequence() {
		return sequence;
	}

	/**
	 * 创建以来的毫秒数
	 */
	public long getLiveTime() {
		return System.currentTimeMillis() - stamp;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public Object getBody() {
		return body;
	}

	public void setBody(Object body) {
		this.body = body;
	}

	public Object getSrcAddress() {
		return srcAddress;
	}

	public void setSrcAddress(Object srcAddress) {
		this.srcAddress = srcAddress;
	}

	public Object getDestAddress() {
		return destAddress;
	}

	public void setDestAddress(Object destAddress) {
		this.destAddress = destAddress;
	}

	@Override
	public String toString() {
		// Format sequence:topic:body:src->dest with nulls printed as "null", e.g.
		// 7:sayHello:bob:null->null.
		return new StringBuilder().append(sequence).append(":").append(topic).append(":").append(body)
				.append(":").append(srcAddress).append("->").append(destAddress).toString();
	}
}
