/*
 * Shared names and codes: session attribute keys, the codec filter name, session status codes and
 * statistics levels. Live session states are zero or above, while failed, closed and destroyed are
 * negative.
 */
package com._21cn.framework.message.rpc.mina;

public class Constants {
	public static final String ATTR_ACCEPTOR_HANDLER = "AcceptorHandler";
	public static final String ATTR_SENDER = "sender";
	public static final String ATTR_LAST_MESSAGE = "message";// 最后处理的消息，主要用于监控
	public static final String ATTR_RESPONSE_MESSAGE = "responseMessage";
	public static final String ATTR_POOLED_SESSION = "pooledSession";
	public static final String FILTER_CODEC = "codec";
	public static final int STATUS_INIT = 0;
	public static final int STATUS_UNKOWN = 1;
	public static final int STATUS_IDLE = 2;
	public static final int STATUS_BUSY = 3;
	public static final int STATUS_WAITFORRESPONSE = 4;
	public static final int STATUS_FAILED = -1;
	public static final int STATUS_CLOSED = -2;
	public static final int STATUS_DESTROIED = -3;
	/**
	 * The levels are separate bits 1, 2 and 4, so they can be combined; for example, SESSION |
	 * POOL = 5.
	 */
	public static final int STAT_LEVEL_NONE = 0;
	public static final int STAT_LEVEL_SESSION = 1;
	public static final int STAT_LEVEL_FACTORY = 1<<1;
	public static final int STAT_LEVEL_POOL = 1<<2;
}
