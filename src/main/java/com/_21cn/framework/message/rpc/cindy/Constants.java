/*
 * Shared session attribute keys, session status codes and statistics level flags for the Cindy
 * transport.
 */
package com._21cn.framework.message.rpc.cindy;

/** 
 * cindy 版本的一些相关定义
 */
public class Constants {
	//FIXME 集中管理session的相关attribute
	public static final String ATTR_ACCEPTOR_HANDLER = "AcceptorHandler";
	/**
	 * Keys under which a session stores its sender, statistic filter and other per-session
	 * objects.
	 */
	public static final String ATTR_SENDER = "sender";
	public static final String ATTR_STATISTIC_FILTER = "statisticFilter";
	public static final String ATTR_LAST_MESSAGE = "message";
	public static final String ATTR_RESPONSE_MESSAGE = "responseMessage";
	public static final String ATTR_POOLED_SESSION = "pooledSession";

	//TODO MessageSuit 可以创建在这里生成 statusChecker

	public static final int STATUS_INIT = 0;
	public static final int STATUS_UNKOWN = 1;
	public static final int STATUS_IDLE = 2;
	public static final int STATUS_BUSY = 3;
	public static final int STATUS_WAITFORRESPONSE = 4;
	/**
	 * Failure and end states are negative; the others run from 0 upward.
	 */
	public static final int STATUS_FAILED = -1;
	public static final int STATUS_CLOSED = -2;
	public static final int STATUS_DESTROIED = -3;

	/**
	 * Levels are bit flags tested with a mask, so they combine: 1|4 = 5 asks for both session and
	 * pool statistics.
	 */
	public static final int STAT_LEVEL_NONE = 0;
	public static final int STAT_LEVEL_SESSION = 1;
	public static final int STAT_LEVEL_FACTORY = 2;
	public static final int STAT_LEVEL_POOL = 4;
}
