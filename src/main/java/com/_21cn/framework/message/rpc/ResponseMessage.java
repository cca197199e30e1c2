/*
 * A response message whose body holds the result, tied to its request by copying the request's
 * topic and sequence.
 */
package com._21cn.framework.message.rpc;

import com._21cn.framework.message.Message;

import java.io.Serializable;

/** 
 * 响应消息
 */
public class ResponseMessage extends Message implements Serializable {

	private static final long serialVersionUID = -3421293547777420902L;
	private Object requestBody = null;

	public ResponseMessage() {
		super();
	}

	/**
	 * requestBody is not filled here; it stays null until setRequestBody is called.
	 */
	public ResponseMessage(Object result, RequestMessage request) {
		this.body = result;
		this.topic = request.getTopic();
		this.sequence = request.getSequence();
	}

	public Object getResult() {
		return body;
	}

	public Object getRequestBody() {
		return requestBody;
	}

	public void setRequestBody(Object requestBody) {
		this.requestBody = requestBody;
	}

	@Override
	public String toString() {
		// Formatted as sequence:topic:body.
		return new StringBuilder().append(sequence).append(":").append(topic).append(":").append(body).toString();
	}
}
