/*
 * Response message whose body holds an error, either as a text message or as the Throwable itself,
 * together with the sequence and topic of the request it answers.
 */
package com._21cn.framework.message.rpc;

import java.io.Serializable;

public class ExceptionMessage extends ResponseMessage implements Serializable {

	/**
	 * A fixed version id keeps serialized instances compatible as long as it is unchanged.
	 */
	private static final long serialVersionUID = 3556287271787919229L;

	public ExceptionMessage() {
	}
	
	public ExceptionMessage(int sequence, String topic, String message) {
		super();
		this.sequence = sequence;
		this.topic = topic;
		this.body = message;
	}

	public ExceptionMessage(int sequence, String topic, Throwable e) {
		super();
		this.sequence = sequence;
		this.topic = topic;
		this.body = e;
	}
	
}
