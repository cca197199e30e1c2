/*
 * Keeps a pool of MINA socket connections to one remote host and port, opening them lazily up to a
 * maximum and handing idle ones to callers. A caller goes through getSession or getPooledSession,
 * which first tries to open a connection when none is idle, then polls the idle queue and waits on
 * a condition until putPool returns a session or the wait time runs out. putPool and
 * removeFromPool keep idleSessions, sessionList and, once a SessionPool is attached, the pool's
 * own idle queue in step under one lock. keepMinSessions, closeTimeoutActiveSessions and
 * clearIdleSessions hold the count near minSession, re-queue idle sessions and drop dead or
 * long-idle ones. setSessionPool makes the factory share the pool's lock, id counter and handler,
 * and its codec and filters only take effect before the connector is active.
 */
package com._21cn.framework.message.rpc.mina;

import com._21cn.framework.message.rpc.AsyncPendingManager;
import com._21cn.framework.message.rpc.RPCException;
import com._21cn.framework.message.rpc.RequestMessage;
import com._21cn.framework.message.rpc.StatusCheckRequestMessage;
import com._21cn.framework.util.DateUtil;

import java.net.InetSocketAddress;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoServiceStatistics;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * Factories order by priority, then factoryId, and are equal and hashed by getName.
 */
public class SessionFactory implements Comparable<SessionFactory> {
	private Logger log = Logger.getLogger(this.getClass());

	/**
	 * Bit mask tested by isStatisticLevel; volatile so a change made by one thread is seen by
	 * threads building status output.
	 */
	volatile int statisticLevel = 0;

	/**
	 * keep minimal count connections
	 */
	int minSession = 0;
	/**
	 * max connection count
	 */
	int maxSession = 5;	

	/**
	 * the port of remote server
	 */
	private int remotePort = 2100;

	/**
	 * the host of remote server
	 */
	private String remoteAddress = null;

	/**
	 * wait session available timeout
	 */
	long waitSessionTime = 10000l;

	/**
	 * Replaced by the pool's lock in setSessionPool, so this factory's queue and the pool's queue
	 * are changed under the same lock.
	 */
	Lock lock = new ReentrantLock();
	Condition waitIdleSession = lock.newCondition();

	/**
	 * Replaced by the pool's counter in setSessionPool, so session ids stay distinct across every
	 * factory of one pool.
	 */
	AtomicInteger sessionIdMaker = new AtomicInteger(0);

	private ProtocolCodecFactory protocolCodecFactory = new ObjectSerializationCodecFactory();

	/**
	 * Records the filters that setFilterMap appended to the connector's chain.
	 */
	private Map<String, IoFilter> filterMap = new HashMap<String, IoFilter>();

	/**
	 * used for sending async requests . the connections's response will handled
	 * on process message
	 */
	AsyncPendingManager asyncPendingManager = null;

	/**
	 * Null for a standalone factory; when set, every add to or removal from idleSessions is
	 * mirrored into the pool's idle queue.
	 */
	SessionPool sessionPool = null;

	/**
	 * Feeds getName, and through it equals, hashCode and compareTo.
	 */
	String factoryId = null;

	/**
	 * 忙闲队列
	 * 
	 * <pre>
	 * 注意只有空闲会话加入忙闲队列
	 * 激活的会话不加会忙闲队列；
	 * 
	 * 取出部分会话，变为非激活状态，加入忙闲队列；
	 * 无论是否取出（由超时条件指定），空闲状态会话最后保证加入忙闲队列。
	 * </pre>
	 */
	BlockingQueue<PooledSession> idleSessions = new PriorityBlockingQueue<PooledSession>();
	/**
	 * Every live session, idle or busy; copy-on-write lets the maintenance loops iterate while
	 * other threads add or remove sessions.
	 */
	List<PooledSession> sessionList = new CopyOnWriteArrayList<PooledSession>();

	/**
	 * One connector per factory, so the statistics it reports cover this factory's connections
	 * only.
	 */
	NioSocketConnector connector = new NioSocketConnector();

	/**
	 * Shared formatter that limits throughput figures to one fractional digit.
	 */
	static NumberFormat nf = NumberFormat.getInstance();
	static {
		nf.setMaximumFractionDigits(1);
	}

	/**
	 * Always waits for a session; a null result is turned into a NullPointerException that names
	 * the factory.
	 */
	public PooledSession getSession() {
		PooledSession psession = this.getPooledSession(true);

		if (psession == null) {
			log.error(getName() + " factory no idle Session." + " idleSize:"
					+ this.getIdleSize());
			throw new NullPointerException(getName()
					+ " factory no idle Session.");// 连接池没有空闲的连接
		}

		return psession;

	}

	/**
	 * With wait false this returns null at once when nothing is idle; with wait true it polls in
	 * slices of waitSessionTime/100, so the default 10000 ms gives 100 ms waits and gives up once
	 * more than 10000 ms have passed.
	 */
	PooledSession getPooledSession(boolean wait) {
		PooledSession session = null;

		try {
			// Opens a connection only when the size and idle checks in createPooledSession allow
			// it; a failure is only logged, so the caller can still take an idle session or wait
			// for one.
			this.createPooledSession(false);
		} catch (RPCException e) {
			log.error(e);
			e.printStackTrace();
		}

		lock.lock();
		try {
			session = idleSessions.poll();

			long stamp = System.currentTimeMillis();

			while (session == null && wait) {
				// Woken early by putPool's signal; a timed wait means a missed signal costs at
				// most one slice before the queue is polled again.
				waitIdleSession.await(waitSessionTime / 100, TimeUnit.MILLISECONDS);
				session = idleSessions.poll();

				// 获取会话失败
				if (System.currentTimeMillis() - stamp > waitSessionTime) {
					break;
				}
			}

			if (session != null) {

				if (sessionPool != null) {
					{
						// A session taken here must also leave the pool's queue so the pool cannot
						// hand it out a second time; if it is missing there, the queues disagree
						// and the call fails, with the finally still releasing the lock.
						if (!sessionPool.idleSessions.remove(session)) {
							log.error(sessionPool.poolName + " pool no idle Session:"
									+ session.getName());
							throw new IllegalStateException(sessionPool.poolName + " pool no idle Session:"+session.getName());							
						}
					}
				}

			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}

		if (session != null) {
			
			// A session already dropped from sessionList is stale: it is destroyed and the lookup
			// is repeated, outside the lock.
			if (!sessionList.contains(session)) {
				session.destroy();
				return getPooledSession(wait);
			}
					
			// Marking it busy makes closeTimeoutActiveSessions treat it as active instead of
			// putting it back in the queue.
			session.setStatus(Constants.STATUS_BUSY);
			if(log.isDebugEnabled())log.debug("getSession:"+session);
			return session;
			
		} else if (wait) {
			log.error(getName() + " timeout, no idle Session." + " idleSize:"
					+ this.getIdleSize());
			throw new NullPointerException(getName()
					+ " timeout, no idle Session.");// 连接池没有空闲的连接
		}

		return session;
	}

	/**
	 * Closes every session and empties both local collections; the pool's queue is not touched
	 * here.
	 */
	public void destroy() {
		Iterator<PooledSession> iter = sessionList.iterator();
		while (iter.hasNext()) {
			PooledSession element = iter.next();
			element.destroy();
		}

		sessionList.clear();
		idleSessions.clear();

		log.info(getName() + " destroied.");		
	}

	/**
	 * Returns a session to the idle queue; a closed or disconnected one is instead removed from
	 * all three collections. The contains checks make a repeated return harmless, and the pool
	 * queue's put is the call that can be interrupted.
	 */
	void putPool(PooledSession pooledSession) {
		if(pooledSession == null){
			log.warn("putpool invalid session : null");
			return;
		}
		lock.lock();
		try {
			if (pooledSession.session.isClosing() || !pooledSession.session.isConnected()) {// 连接关闭
				log.warn("remove invalid session from pool:"
						+ pooledSession.getName());
				idleSessions.remove(pooledSession);
				sessionList.remove(pooledSession);
				if (sessionPool != null) {
					sessionPool.idleSessions.remove(pooledSession);
				}
				return;
			}


			if (!idleSessions.contains(pooledSession)) {
				idleSessions.add(pooledSession);
				waitIdleSession.signal();
			}
			
			if (sessionPool != null && !sessionPool.idleSessions.contains(pooledSession)) {
				sessionPool.idleSessions.put(pooledSession);
				// Waiters on the pool use the pool's own condition, so both conditions are
				// signalled.
				sessionPool.waitIdleSession.signal();
			}
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}

	}

	/**
	 * Only unlinks the session from the collections; callers destroy it themselves afterwards.
	 */
	void removeFromPool(PooledSession pooledSession) {

		if (log.isDebugEnabled()) {
			log.debug("removeFromPool:" + pooledSession);
		}

		lock.lock();
		try {
			idleSessions.remove(pooledSession);
			sessionList.remove(pooledSession);
			if (sessionPool != null) {
				sessionPool.idleSessions.remove(pooledSession);
			}
		} finally {
			lock.unlock();
		}

	}

	/**
	 * Creates sessions until the count reaches minSession, e.g. size 1 and minSession 3 gives two
	 * attempts; the first failure ends the loop because the catch is outside it.
	 */
	void keepMinSessions() {

		try {
			for (int i = getSize(); i < minSession; i++) {
				createPooledSession(true);
			}
		} catch (RPCException e) {
			log.error(e);
			e.printStackTrace();
		}

		if (log.isDebugEnabled()) {
			log.debug(getName() + ": maintain. size:" + this.getSize());
		}
	}

	/**
	 * Idle or newly created sessions are offered back to the queue, which puts back any that were
	 * missing from it; invalid ones are unlinked and destroyed; active ones past their timeout are
	 * closed but left in the list.
	 */
	void closeTimeoutActiveSessions() {

		Iterator<PooledSession> iter = sessionList.iterator();
		while (iter.hasNext()) {
			PooledSession session = iter.next();
			
			if (session.isStatus(Constants.STATUS_IDLE)
					||session.isStatus(Constants.STATUS_INIT)
					) {
				this.putPool(session);
				continue;
			}
			
			if (!session.isValid()) {
				log.debug("destroy invalid session:"+session);
				removeFromPool(session);
				session.destroy();
				continue;
			}
			
			if (session.isActiveTimeout()) {
				
				log.debug("close timeouted active session:"+session);
				session.close();
			}
			
		}

		if (log.isDebugEnabled()) {
			log.debug(getName() + ": closeTimeoutActiveSessions."
					+ " size:" + this.getSize() + ",idleSize:"
					+ this.getIdleSize());
		}
	}

	/**
	 * Does nothing when the factory is at or below minSession or has no idle session.
	 */
	void clearIdleSessions() {
		if(getSize() <= minSession ||getIdleSize()<=0){
			return;
		}
		
		ArrayList<PooledSession> list = new ArrayList<PooledSession>();		

		if (sessionPool == null) {
			// Works on a copy of the idle queue so sessions can be removed from it during the
			// loop.
			synchronized (this) {				
					list.addAll(idleSessions);
			}
		} else {

			synchronized (sessionPool) {
					list.addAll(idleSessions);
			}
		}
		
		// Caps removals at three per pass and never goes below minSession: size 7 with minimum 2
		// gives 3, size 4 with minimum 2 gives 2.
		int kill = getSize()-minSession >3?3:getSize()-minSession; //只杀少数

		Iterator<PooledSession> iter = list.iterator();
		while (iter.hasNext()) {
			PooledSession session = iter.next();

			if (session == null) {
				log.error("clear invalid session: null, removed.");
				idleSessions.remove(session);				
				continue;
			}

			// An idle session no longer in sessionList is destroyed and counts toward the cap.
			if (!sessionList.contains(session)) {
				log.error("clear invalid session:"+session+" removed.");
				removeFromPool(session);
				session.destroy();
				kill--;
				continue;
			}
 
			// Only sessions idle longer than the pool's maxIdleTime are destroyed, while the cap
			// lasts; the rest are ticked.
			if (kill > 0 && session.getIdleTime() > sessionPool.maxIdleTime) {
				log.debug("idle session:" + session + " destroied.");

				removeFromPool(session);
				session.destroy();
				kill--;
				continue;
			}

			session.tick();
		}

		if (log.isDebugEnabled()) {
			log.debug(getName() + ": clearIdleSessions."
					+ " size:" + this.getSize() + ",idleSize:"
					+ this.getIdleSize());
		}
	}

	public String getName() {
		// Gives "poolName-factoryId" inside a pool, "factory-factoryId" otherwise; since equality
		// and hashing use it, changing either part changes the factory's identity in hashed
		// collections.
		return sessionPool != null ? (sessionPool.poolName + "-" + this.factoryId) : ("factory-" + this.factoryId);
	}

	/**
	 * Builds an HTML fragment; with checkStatus true it sends a live status request, which can
	 * block for a session up to waitSessionTime.
	 */
	public String getStatusInfo(boolean checkStatus) {

		StringBuffer sb = new StringBuffer();
		sb.append("<table width=\"100%\" border=0 cellpadding=0 cellspacing=0 class='conListV'>");
		sb.append("<tr><td valign='top' >config</td><td>");

		sb.append(" <table width=\"100%\" border=0 cellpadding=0 cellspacing=0 class='conListV'>");
		sb.append(" <tr><td width=\"25%\" nowrap=\"nowrap\">Remote Server Address</td><td>"
				+ this.remoteAddress + "</td></tr>");
		sb.append(" <tr><td>Remote Server port</td><td>" + this.remotePort
				+ "</td></tr>");
		sb.append(" <tr><td>min connections</td><td>" + this.minSession
				+ "</td></tr>");
		sb.append(" <tr><td>max connections</td><td>" + this.maxSession
				+ "</td></tr>");
		sb.append(" <tr><td>priority</td><td>" + this.priority + "</td></tr>");
		sb.append(" <tr><td>wait Session Second</td><td>" + this.waitSessionTime
				/ 1000 + "s</td></tr>");
		sb.append(" <tr><td>tickIntervalSecond</td><td>" + this.getTickIntervalSecond()
				+ "s</td></tr>");

		sb.append("</table>");

		sb.append("</td></tr>");

		sb.append("<tr><td valign='top' >status</td><td>");

		sb.append(" <table width=\"100%\" border=0 cellpadding=0 cellspacing=0 class='conListV'>");
		
		if(checkStatus){
			sb.append(" <tr><td>active status</td><td>"
				+ getCheckStatusString() + "</td></tr>");			
		}

		// Connector statistics are shown only when all bits of STAT_LEVEL_FACTORY are set.
		if(this.isStatisticLevel(Constants.STAT_LEVEL_FACTORY)){
			sb.append(" <tr><td valign='top' nowrap=\"nowrap\">statistic info</td><td>");
			sb.append(getStatisticsInfo());
			sb.append("</td></tr>");
		}

		sb.append("<tr><td width=\"25%\" nowrap=\"nowrap\">total connections</td><td>"
				+ getSize() + " :: " + sessionList.toString() + "</td></tr>");
		sb.append(" <tr><td>idle connections</td><td>" + getIdleSize()
				+ " :: " + idleSessions.toString() + "</td></tr>");
		sb.append("</table>");

		sb.append("</td></tr>");

		sb.append("</table>");
		return sb.toString();
	}

	public String getAllStatisticsInfo() {
		StringBuffer sb = new StringBuffer();
		String end = "\n";
		sb.append("summary:").append(this.getStatisticsInfo()).append(end);
		// Per-session figures need an attached pool whose level includes STAT_LEVEL_SESSION.
		if(sessionPool != null && sessionPool.isStatisticLevel(Constants.STAT_LEVEL_SESSION)){
			sb.append("sessionList:");
			for(PooledSession session : this.sessionList){
				sb.append(session.getName()).append(":").append(session.getStatisticsInfo()).append(end);
			}
		}
		
		return sb.toString();
	}
	
	public String getStatisticsInfo() {
		IoServiceStatistics stat = connector.getStatistics();
		// Throughput figures are recomputed for the current time before they are read.
		stat.updateThroughput(System.currentTimeMillis());
		StringBuffer sb = new StringBuffer();
		String end = "\n";
		sb.append("{sessionCount:{max:").append(stat.getLargestManagedSessionCount())
				.append(",cur:").append(connector.getManagedSessionCount())
				.append(",total:").append(stat.getCumulativeManagedSessionCount())
				.append("},").append("activeTime:")
				.append(DateUtil.formatDate(new Date(connector.getActivationTime()),"yyyy-MM-dd hh:mm:ss"))
				.append(",").append(end);
		
		sb.append("read:{speed:{maxBps:").append(nf.format(stat.getLargestReadBytesThroughput()))
				.append(",maxMps:").append(nf.format(stat.getLargestReadMessagesThroughput()));
				sb.append(",curBps:").append(nf.format(stat.getReadBytesThroughput()))
				.append(",curMps:").append(nf.format(stat.getReadMessagesThroughput()))
				.append("},");
				sb.append("count:{bytes:").append(stat.getReadBytes()).append(",msgs:")
				.append(stat.getReadMessages()).append("}},").append(end);
		sb.append("write:{speed:{maxBps:").append(nf.format(stat.getLargestWrittenBytesThroughput()))
				.append(",maxMps:").append(nf.format(stat.getLargestWrittenMessagesThroughput()));
				sb.append(",curBps:").append(nf.format(stat.getWrittenBytesThroughput()))
				.append(",curMps:").append(nf.format(stat.getWrittenMessagesThroughput()))
				.append("},");
				sb.append("count:{bytes:").append(stat.getWrittenBytes()).append(",msgs:")
						.append(stat.getWrittenMessages()).append("}");
				sb.append(",schedule:{bytes:").append(stat.getScheduledWriteBytes()).append(",msgs:")
				.append(stat.getScheduledWriteMessages()).append("}},").append(end);
		return sb.toString();
	}

	/**
	 * A failure is shown as its text so the status page still renders.
	 */
	private String getCheckStatusString() {
		try {
			return String.valueOf(checkStatus());
		} catch (Exception e) {
			e.printStackTrace();
			return e.toString();
		}
	}

	// The whole creation holds the factory's lock, so callers at the same time cannot all pass
	// the size check.
	private synchronized PooledSession createPooledSession(boolean keepMin)
			throws RPCException {

		synchronized(this){
			// Refuses when size exceeds maxSession, when keeping the minimum but size already
			// exceeds minSession, or when an ordinary request finds an idle session; e.g. size 3,
			// one idle, keepMin false returns null.
			if(this.getSize()>this.maxSession
					||(keepMin&&this.getSize()>this.minSession)
					||(this.getIdleSize()>0&&!keepMin)
				){
				return null;
			}
			
			// The codec is added once, after any filters from setFilterMap, so it is the last
			// filter in the chain.
			if (connector.getFilterChain().get("codec") == null) {
				connector.getFilterChain().addLast(
						"codec",
						new ProtocolCodecFilter(this.protocolCodecFactory));
			}
		}

		ConnectFuture future1 = connector.connect(new InetSocketAddress(
				remoteAddress, remotePort));
		// Blocks while still holding the monitor, so other creators wait for this connect;
		// interrupts are ignored.
		future1.awaitUninterruptibly();

		if (!future1.isConnected()) {
			String error = "session with host " + remoteAddress + ":"
					+ remotePort + " start failed. ";
			log.error(error);

			// The failure is thrown to the caller; getPooledSession and keepMinSessions only log
			// it.
			throw new RPCException((byte) 2, error);

		}

		IoSession session = future1.getSession();
		PooledSession pooledSession = new PooledSession();
		pooledSession.session = session;
		pooledSession.id = sessionIdMaker.getAndIncrement();
		pooledSession.setStatus(Constants.STATUS_INIT);
		pooledSession.factory = this;

		// Stored on the IoSession so code holding only the MINA session can reach its wrapper.
		session.setAttribute("pooledSession", pooledSession);

		// Added to sessionList before putPool, because getPooledSession destroys any polled
		// session not found in sessionList.
		sessionList.add(pooledSession);
		this.putPool(pooledSession);

		if (log.isInfoEnabled()) {
			log.info("Session created:" + pooledSession + ","
					+ remoteAddress + ":" + remotePort);
		}

		return pooledSession;
	}

	/**
	 * Borrows a session, sends a status-check request synchronously and returns its reply as a
	 * Boolean; the sender is closed in every case.
	 */
	public boolean checkStatus() throws Exception {
		MessageSenderAdaptor sender = null;
		try {
			PooledSession pSession = this.getPooledSession(true);

			sender = new MessageSenderAdaptor(pSession);
			RequestMessage request = new StatusCheckRequestMessage();
			return (Boolean) sender.syncSendRequest(request);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sender != null) {
				sender.close();
			}
		}
	}

	/**
	 * 获取空闲连接数
	 * 
	 * @return size
	 */
	public synchronized int getIdleSize() {
		return idleSessions.size();
	}

	/**
	 * @return 获取连接数
	 */
	public int getSize() {
		return sessionList.size();
	}

	public String getFactoryId() {
		return factoryId;
	}

	public void setFactoryId(String factoryId) {
		this.factoryId = factoryId;
	}

	public int getMaxSession() {
		return maxSession;
	}

	public void setMaxSession(int maxSession) {
		// Values of zero or below, or below minSession, are ignored; to go from 0..5 to 8..10, set
		// the maximum to 10 before the minimum to 8.
		if(maxSession>0 && this.minSession<=maxSession){
			this.maxSession = maxSession;
		}
	}

	public int getMinSession() {
		return minSession;
	}

	public void setMinSession(int minSession) {
		// Values below zero or above maxSession are ignored.
		if(minSession>=0 && minSession <=this.maxSession){
			this.minSession = minSession;
		}
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public int getTickIntervalSecond() {
		// The field holds milliseconds: setting 30 stores 30000 and reading returns 30.
		return tickIntervalSecond/1000;
	}

	public void setTickIntervalSecond(int tickIntervalSecond) {
		this.tickIntervalSecond = tickIntervalSecond*1000;
	}
	
	int tickIntervalSecond = 0;
	int priority = 0;
	
	public void setAsyncPendingManager(AsyncPendingManager asyncPendingManager) {
		this.asyncPendingManager = asyncPendingManager;
	}

	public ProtocolCodecFactory getProtocolCodecFactory() {
		return protocolCodecFactory;
	}

	public void setProtocolCodecFactory(
			ProtocolCodecFactory protocolCodecFactory) {
		
		// Ignored once the connector is active.
		if (connector.isActive()) {
			return;
		}

		this.protocolCodecFactory = protocolCodecFactory;
	}

	public void setFilterMap(Map<String, IoFilter> filterMap) {

		// Ignored once the connector is active; otherwise the filters are appended in the map's
		// iteration order.
		if (connector.isActive()) {
			return;
		}

		this.filterMap.putAll(filterMap);

		DefaultIoFilterChainBuilder chain = connector.getFilterChain();

		for (Map.Entry<String, IoFilter> entry : filterMap.entrySet()) {
			chain.addLast(entry.getKey(), entry.getValue());
		}
	}

	public void setSessionHandler(IoHandler sessionHandler) {
		connector.setHandler(sessionHandler);
	}
	
	public IoHandler getSessionHandler() {
		return connector.getHandler() ;
	}

	/**
	 * A null pool is ignored. The factory takes the pool's lock with a fresh condition on it, plus
	 * the pool's handler, pending manager, id counter, wait time and statistic level; codec and
	 * filters apply only while the connector is inactive.
	 */
	public synchronized void setSessionPool(SessionPool sessionPool) {
		if(sessionPool == null){
			return;
		}
		
		this.sessionPool = sessionPool;
		
		this.lock = sessionPool.lock;
		this.waitIdleSession = sessionPool.lock.newCondition();

		this.connector.setHandler(sessionPool.sessionHandler);

		this.asyncPendingManager = sessionPool.asyncPendingManager;

		this.sessionIdMaker = sessionPool.sessionIdMaker;

		this.waitSessionTime = sessionPool.waitSessionTime;

		this.statisticLevel = sessionPool.statisticLevel;
		
		this.setProtocolCodecFactory(sessionPool.protocolCodecFactory);
		this.setFilterMap(sessionPool.filterMap);
	}

	@Override
	public int compareTo(SessionFactory f) {
		// A null argument sorts before this; otherwise lower priority comes first, and a factory
		// without an id sorts first among equal priorities.
		if(f==null){
			return 1;
		}
		
		if(this.priority > f.priority){
			return 1;
		}else if( this.priority < f.priority){
			return -1;
		}

		if(this.factoryId==null){
			return -1;
		}
		
		return this.factoryId.compareTo(f.factoryId);
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (obj.getClass() != this.getClass()) {
			return false;
		}

		SessionFactory that = (SessionFactory) obj;
		// Names are compared ignoring case.
		return that.getName().equalsIgnoreCase(this.getName());
	}

	public int hashCode() {
		return (this.getName()).hashCode();
	}

	public boolean isStatisticLevel(int level){
		// True only when every bit of level is set: statisticLevel 3 with level 2 gives true, with
		// level 4 gives false, and level 0 always gives true.
		if((statisticLevel&level)==level){
			return true;
		}else{
			return false;
		}
	}

	public void setStatisticLevel(int statisticLevel) {
		this.statisticLevel = statisticLevel;
	}
}
