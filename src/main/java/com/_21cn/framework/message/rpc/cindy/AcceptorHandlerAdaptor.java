/*
 * Sets up each session the Cindy acceptor accepts by installing the decoder, encoder, session
 * handler, a per-session sender and the configured filters. It then starts the session and tracks
 * it in sessionList until sessionClosed or destroy removes it. Statistics are optional:
 * setStatisticLevel with the pool bit adds one shared statistic filter to the filter list, and any
 * non-zero level also gives each new session its own statistic filter. Encoder, decoder, handler,
 * filters and level are read at accept time, so they should be set before sessions arrive.
 */
package com._21cn.framework.message.rpc.cindy;

import com._21cn.framework.message.rpc.MessageSender;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.cindy.PacketDecoder;
import net.sf.cindy.PacketEncoder;
import net.sf.cindy.Session;
import net.sf.cindy.SessionAcceptor;
import net.sf.cindy.SessionAcceptorHandler;
import net.sf.cindy.SessionFilter;
import net.sf.cindy.SessionHandler;
import net.sf.cindy.decoder.SerialDecoder;
import net.sf.cindy.encoder.SerialEncoder;

import org.apache.log4j.Logger;

/** 
 *
 * 用于管理同一SessionAcceptor内的session会话
 */
//TODO 对于多个Service监听同一端口的支持，可以由SessionAcceptorHandler 分发到不同的SessionHandler
public class AcceptorHandlerAdaptor implements SessionAcceptorHandler {
	protected Logger log = Logger.getLogger(this.getClass());
	protected PacketDecoder packetDecoder = new SerialDecoder();
	protected PacketEncoder packetEncoder = new SerialEncoder();
	volatile int statisticLevel = Constants.STAT_LEVEL_NONE;
	protected ArrayList<SessionFilter> sessionFilterList = new ArrayList<SessionFilter>();
	PooledSessionStatisticFilter statisticFilter = null;
	/**
	 * Copy-on-write, so getStatusInfo and destroy can iterate while sessions are added or removed
	 * on other threads.
	 */
	List<Session> sessionList = new CopyOnWriteArrayList<Session>();
	protected SessionHandler sessionHandler = null;

	/**
	 * Reuses the sender stored on the session and creates and stores a MessageSenderAdaptor only
	 * on first use, so one session keeps one sender.
	 */
	protected MessageSender getSender(Session session) {
		MessageSender sender = (MessageSender) session.getAttribute(Constants.ATTR_SENDER);
		if (sender == null) {
			sender = new MessageSenderAdaptor(session);
			session.setAttribute(Constants.ATTR_SENDER, sender);
		}
		return sender;
	}

	public void sessionAccepted(SessionAcceptor acceptor, Session session) throws Exception {
		session.setPacketDecoder(packetDecoder);
		session.setPacketEncoder(packetEncoder);
		session.setSessionHandler(sessionHandler);
		session.setAttribute(Constants.ATTR_SENDER, getSender(session));
		session.setAttribute(Constants.ATTR_ACCEPTOR_HANDLER, this);

		if (statisticLevel != Constants.STAT_LEVEL_NONE) {
			PooledSessionStatisticFilter filter = new PooledSessionStatisticFilter(session);
			session.setAttribute(Constants.ATTR_STATISTIC_FILTER, filter);
			session.addSessionFilter(filter);
		}
		// Shared filters go in after the per-session statistic filter, in list order.
		Iterator<SessionFilter> iter = sessionFilterList.iterator();
		while (iter.hasNext()) {
			session.addSessionFilter((iter.next()));
		}

		// Tracked before start(), so the running session is already reachable by getStatusInfo and
		// destroy.
		sessionList.add(session);
		session.start();
		log.debug(new StringBuilder().append("session from ").append(session.getRemoteAddress().toString()).append(
				" started. ").toString());
	}

	public String getStatusInfo() {
		StringBuffer sb = new StringBuffer();
		String end = "\n";
		sb.append("summary:").append(getStatisticsInfo()).append(end).append("sessionList:");
		for (Session session : sessionList) {
			PooledSessionStatisticFilter filter = (PooledSessionStatisticFilter) session
					.getAttribute(Constants.ATTR_STATISTIC_FILTER);
			sb.append(session.getLocalAddress()).append("-").append(session.getRemoteAddress());
			// Sessions accepted with statistics off have no filter, so only their addresses are
			// printed.
			if (filter != null)
				sb.append(":").append(filter.getStatisticsInfo());
			sb.append(end);
		}
		return sb.toString();
	}

	public String getStatisticsInfo() {
		if (statisticFilter != null)
			return statisticFilter.getStatisticsInfo();
		return "no statisticsInfo";
	}

	public void sessionClosed(Session session) {
		sessionList.remove(session);
	}

	public void destroy() {
		for (Session session : sessionList) {
			// The sender and handler attributes are dropped before each session is closed.
			session.removeAttribute(Constants.ATTR_SENDER);
			session.removeAttribute(Constants.ATTR_ACCEPTOR_HANDLER);
			session.close().complete();
		}
		sessionList.clear();
	}

	public void setPacketDecoder(PacketDecoder packetDecoder) {
		this.packetDecoder = packetDecoder;
	}

	public void setPacketEncoder(PacketEncoder packetEncoder) {
		this.packetEncoder = packetEncoder;
	}

	public void setSessionHandler(SessionHandler sessionHandler) {
		this.sessionHandler = sessionHandler;
	}

	public void setSessionFilterList(List<SessionFilter> filterList) {
		this.sessionFilterList.addAll(filterList);
	}

	public void addSessionFilter(SessionFilter filter) {
		this.sessionFilterList.add(filter);
	}

	public void addSessionFilter(int index, SessionFilter filter) {
		this.sessionFilterList.add(index, filter);
	}

	public void exceptionCaught(SessionAcceptor sessionAcceptor, Throwable cause) {
		cause.printStackTrace();
		log.debug(cause);
	}

	public boolean isStatisticLevel(int level) {
		// Bitmask test: with level 5 (session|pool), isStatisticLevel(4) gives 5&4=4, true, and
		// isStatisticLevel(2) gives 0, false; a query of 0 is always true.
		if ((statisticLevel & level) == level)
			return true;
		return false;
	}

	public void setStatisticLevel(int statisticLevel) {
		this.statisticLevel = statisticLevel;
		// Each call with the pool bit adds another shared filter, and sessions already accepted
		// keep the filters they got, so set the level before sessions are accepted.
		if (isStatisticLevel(Constants.STAT_LEVEL_POOL)) {
			statisticFilter = new PooledSessionStatisticFilter();
			addSessionFilter(statisticFilter);
			log.debug(new StringBuilder().append("statisticFilter UsedTimeUnit:").append(
					PooledSessionStatisticFilter.getUsedTimeUnit()).toString());
		}
	}

	public List<Session> getSessionList() {
		return sessionList;
	}
}
