/*
 * Keeps a pool of client socket sessions to one remote host and port and hands them out to
 * callers. Every started session sits in sessionList, and idle ones also wait in idleSessions.
 * getPooledSession takes one from the idle queue, first opening a connection when none is idle,
 * and putPool returns a session and wakes one waiter. keepMinSessions, closeTimeoutActiveSessions
 * and clearIdleSessions grow the pool to minSession, drop dead or timed-out sessions and trim idle
 * ones. Once setSessionPool links a SessionPool, the factory shares its lock, id counter, codec
 * and handler, and keeps the pool's idle queue in step with its own.
 */
package com._21cn.framework.message.rpc.cindy;

import com._21cn.framework.message.rpc.AsyncPendingManager;
import com._21cn.framework.message.rpc.RPCException;
import com._21cn.framework.message.rpc.RequestMessage;
import com._21cn.framework.message.rpc.StatusCheckRequestMessage;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.sf.cindy.PacketDecoder;
import net.sf.cindy.PacketEncoder;
import net.sf.cindy.Session;
import net.sf.cindy.SessionFilter;
import net.sf.cindy.SessionHandler;
import net.sf.cindy.session.nio.SocketChannelSession;

import org.apache.log4j.Logger;

/**
 * 
 * <p>
 * 创建sessionFactory，由SessionFactory负责根据参数创建相同类型的Session。
 * 并且SessionFactory负责Session的缓存和连接Server地址等。
 * <p>
 */
public class SessionFactory implements Comparable<SessionFactory> {
	
	private Logger log = Logger.getLogger(this.getClass());

	/**
	 * Held in milliseconds: setTickIntervalSecond multiplies by 1000 and getTickIntervalSecond
	 * divides back.
	 */
	int tickIntervalSecond = 0;

	/**
	 * Only used for ordering in compareTo, where a lower priority sorts first.
	 */
	int priority = 0;

	/**
	 * The setters keep 0 <= minSession <= maxSession, and maxSession above zero.
	 */
	int minSession = 0;

	int maxSession = 5;

	private int remotePort = 2100;
	
	private String remoteAddress = null; 

	/**
	 * Milliseconds getPooledSession waits for an idle session; setSessionPool overwrites it with
	 * the pool's value.
	 */
	long waitSessionTime = 10000;

	// multithread
	Lock lock = new ReentrantLock();
	/**
	 * Awaited in getPooledSession and signalled in putPool; setSessionPool re-creates it on the
	 * pool's lock together with replacing lock.
	 */
	Condition waitIdleSession = lock.newCondition();

	/**
	 * Gives each started session its id; setSessionPool swaps in the pool's counter so ids do not
	 * repeat across the pool's factories.
	 */
	AtomicInteger sessionIdMaker = new AtomicInteger(0);

	PacketDecoder packetDecoder = null;

	PacketEncoder packetEncoder = null;

	SessionHandler sessionHandler = null;

	List<SessionFilter> sessionFilterList = null;
	
	AsyncPendingManager asyncPendingManager = null;

	PooledSessionStatisticFilter statisticFilter = null;

	/**
	 * Null for a standalone factory; when set, a session taken from idleSessions must also be
	 * claimed from sessionPool.idleSessions or getPooledSession throws.
	 */
	SessionPool sessionPool = null;
	
	String factoryId = null;

	// idle Session PriorityQueue
	BlockingQueue<PooledSession> idleSessions = new PriorityBlockingQueue<PooledSession>();

	// all Session List
	List<PooledSession> sessionList = new CopyOnWriteArrayList<PooledSession>();

	/**
	 * 从SessionFactory获取一个Session.没有空闲连接时等待，超时后抛出NullPointerException
	 * <p>
	 * @return
	 */
	public PooledSession getSession() {
		// Passes wait=true, so the call blocks up to waitSessionTime and throws
		// NullPointerException when no session turns up.
		PooledSession psession = getPooledSession(true);
		if(psession == null){
			log.error(getName()+" factory no idle Session. idleSize:"+getIdleSize());
			throw new NullPointerException(getName()+" factory no idle Session.");
		}
		return psession;
	}
	
	/**
	 * get Session from pool
	 * @param wait
	 * @return
	 */
	PooledSession getPooledSession(boolean wait){
		PooledSession session = null;
		try {
			// Opens a new connection only when no session is idle and the size limit allows it; a
			// connection failure is just logged, so the caller falls back to waiting.
			createPooledSession(false);
		} catch (RPCException e) {
			log.error(e);
			e.printStackTrace();
		}
		lock.lock();
		try {
			// 得到一个空闲Session
			session = idleSessions.poll();

			// Start of the wait budget: each await lasts waitSessionTime/100 ms, so with the
			// default 10000 ms the queue is polled again every 100 ms and the loop gives up after
			// just over 10 s.
			long stamp = System.currentTimeMillis();
			while(session == null && wait){
				waitIdleSession.await(waitSessionTime/100, TimeUnit.MILLISECONDS);
				session = idleSessions.poll();
				
				// Checked after the poll, so a session that arrives in the last slice is still
				// taken.
				if (System.currentTimeMillis()-stamp > waitSessionTime) {
					break;
				}
			}
			// Both queues are guarded by the same lock after setSessionPool, so the session is
			// claimed from the pool's queue too; if it is not there the call fails with
			// IllegalStateException.
			if (session != null && sessionPool != null && !sessionPool.idleSessions.remove(session)){
				log.error(sessionPool.poolName+" pool no idle Session:"+session.getName());
				throw new IllegalStateException(sessionPool.poolName+" pool no idle Session:"+session.getName());
			}
		} catch (InterruptedException e) {
			// Interruption ends the wait; with wait=true the method then throws
			// NullPointerException below.
			e.printStackTrace();
			
		} finally {
			lock.unlock();
		}

		if (session != null) {
			// A session that was queued as idle but has since left sessionList is stale, so it is
			// destroyed and the lookup starts over, including another creation attempt.
			if (!sessionList.contains(session)) {
				session.destroy();
				return getPooledSession(wait);
			}
			// Marked active so closeTimeoutActiveSessions treats it as borrowed instead of putting
			// it back as READY or INITING.
			session.setStatus(PooledSession.STATUS_ACTIVE);
			if (log.isDebugEnabled()) {
				log.debug("getSession:" + session);
			}
			return session;
		}
		
		// Reached only with no session: waiting callers get an exception, non-waiting ones get
		// null.
		if (wait) {
			log.error(getName()+" timeout, no idle Session. idleSize:"+getIdleSize());
			throw new NullPointerException(getName()+" timeout, no idle Session.");
		}
		
		return session;
	}

	public void destroy() {
		
		// The copy-on-write iterator works on a snapshot, so sessions leaving sessionList while
		// being destroyed do not upset the loop.
		for (Iterator<PooledSession> iter = sessionList.iterator();iter.hasNext();) {
			iter.next().destroy();
		}
		sessionList.clear();
		idleSessions.clear();
		
		log.info(getName()+" destroied.");
	}

	/**
	 * 把Session放入缓存池
	 * 
	 * @param pooledSession
	 */
	void putPool(PooledSession pooledSession) {
		if (pooledSession == null) {
			log.warn("putpool invalid session : null");
			return ;
		}

		lock.lock();
		try {
			// A session whose transport is not started cannot be reused, so it is dropped from
			// both queues and sessionList instead of being pooled.
			if (!pooledSession.session.isStarted()) {
				log.warn("remove invalid session from pool:"+pooledSession.getName());
				idleSessions.remove(pooledSession);
				sessionList.remove(pooledSession);

				if (sessionPool != null) {
					sessionPool.idleSessions.remove(pooledSession);
				}
				return ;
			}
			// The contains checks stop a session from being queued twice when putPool runs again
			// for it, as closeTimeoutActiveSessions does for READY or INITING sessions.
			if (!idleSessions.contains(pooledSession)) {
				idleSessions.add(pooledSession);
				waitIdleSession.signal();
			}
			if (sessionPool != null && !sessionPool.idleSessions.contains(pooledSession)) {
				// After setSessionPool, lock is the pool's lock, so the pool's queue is updated
				// and its waiters signalled under the lock this thread already holds; put's
				// InterruptedException is only printed.
				sessionPool.idleSessions.put(pooledSession);
				sessionPool.waitIdleSession.signal();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 由于Session已经或者主动关闭，从缓存池中删除此Session
	 * 
	 * @param pooledSession
	 */
	void removeFromPool(PooledSession pooledSession) {

		if (log.isDebugEnabled()) {
			log.debug("removeFromPool:" + pooledSession);
		}
		lock.lock();
		try {
			// Only unlinks the session; callers such as closeTimeoutActiveSessions and
			// clearIdleSessions destroy it themselves.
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
	 * 维护 最少有MinSession个Session
	 */
	void keepMinSessions(){
		try {
			// Counts from the size at entry, e.g. minSession 3 with one session gives two creation
			// calls; the first RPCException ends the loop and is only logged.
			for (int i = getSize(); i < minSession; i++) {
				createPooledSession(true);
			}
		} catch (RPCException e) {
			log.error(e);
			e.printStackTrace();
		}
		
		if (log.isDebugEnabled()) {
			log.debug(getName()+": maintain. size:"+getSize());
		}
	}
		
	/**
	 * 关闭已经过期的Session
	 */
	void closeTimeoutActiveSessions() {
		// The iterator is a snapshot of sessionList, so sessions removed inside the loop are still
		// visited once in this pass.
		for (Iterator<PooledSession> iter = sessionList.iterator(); iter
				.hasNext();) {
			PooledSession session = iter.next();
			
			// READY or INITING sessions are not borrowed, so they are handed back to the pool;
			// putPool ignores any already queued.
			if(session.isStatus(PooledSession.STATUS_READY) || session.isStatus(PooledSession.STATUS_INITING))
				putPool(session);
			else if (!session.isValid()) {
				log.debug("destroy invalid session:" + session);
				removeFromPool(session);
				session.destroy();
			} else if (session.isActiveTimeout()) {
				log.debug("close timeouted active session:" + session);
				session.close();
			}
		}
		
		if (log.isDebugEnabled()) {
			log.debug(getName()+": closeTimeoutActiveSessions. size:"+getSize()+",idleSize:"+getIdleSize());
		}
	}

	/**
	 * 清除超过空闲时间的Session
	 */
	void clearIdleSessions() {
		// Nothing to trim when the pool is at or below minSession or no session is idle.
		if (getSize() <= minSession
				|| getIdleSize() <= 0) {
			return;
		}
		
		// Works on a copy of the idle queue so sessions can be removed from the real one while
		// looping.
		List<PooledSession> list = new ArrayList<PooledSession>();
		if (sessionPool == null) {
			synchronized (this) {
				list.addAll(idleSessions);
			}
		} else {
			synchronized (sessionPool) {
				list.addAll(idleSessions);
			}
		}

		// Removal budget of at most three per call and no more than the surplus over minSession:
		// size 7 with minSession 2 gives 3, size 4 with minSession 2 gives 2.
		int kill = (getSize() - minSession) > 3 ? 3 : (getSize() - minSession);
		for (Iterator<PooledSession> iter = list.iterator(); iter.hasNext();) {
			PooledSession session = iter.next();
			if (session == null) {
				// TODO: session 不应该为null, 应该是条bug
				log.error("clear invalid idle session: null, removed.");
				idleSessions.remove(session);
			} else if (!sessionList.contains(session)) {
				// An idle session missing from sessionList is destroyed whatever the budget, and
				// still counts against it.
				log.error("clear invalid session:" + session + " removed.");
				removeFromPool(session);
				session.destroy();

				kill--;
			} else if (kill > 0
					&& session.getIdleTime() > sessionPool.maxIdleTime) {
				// Idle longer than the pool's maxIdleTime while budget remains: unlinked and
				// destroyed.
				log.debug("idle session:" + session + " destroied.");
				removeFromPool(session);
				session.destroy();

				kill--;
			} else {
				// 对每个Session的某个方法进行定时调用。
				session.tick();
			}
		}
		
		if (log.isDebugEnabled()) {
			log.debug(getName()+": clearIdleSessions. size:"+getSize()+",idleSize:"+getIdleSize());
		}

	}
	
	/**
	 * The name also drives equals and hashCode, so changing factoryId or attaching a pool changes
	 * the factory's identity in hashed collections.
	 */
	public String getName(){
		if (sessionPool != null) {
			return sessionPool.poolName + "-" + factoryId;
		}
		return "factory-" + factoryId;
	}
	
	/**
	 * Builds an HTML fragment of settings and live counts; with checkStatus true it also sends a
	 * status request over a borrowed session, which can block up to waitSessionTime.
	 */
	public String getStatusInfo(boolean checkStatus){

		StringBuffer sb = new StringBuffer();
		
		sb.append("<table width=\"100%\" border=0 cellpadding=0 cellspacing=0 class='conListV'>");
		sb.append("<tr><td valign='top' >config</td><td>");
		{
			sb.append(" <table width=\"100%\" border=0 cellpadding=0 cellspacing=0 class='conListV'>");
			sb.append(" <tr><td width=\"25%\" nowrap=\"nowrap\">Remote Server Address</td><td>").append(remoteAddress).append("</td></tr>");
			sb.append(" <tr><td>Remote Server port</td><td>").append(remotePort).append("</td></tr>");
			sb.append(" <tr><td>min connections</td><td>").append(minSession).append("</td></tr>");
			sb.append(" <tr><td>max connections</td><td>").append(maxSession).append("</td></tr>");
			
			sb.append(" <tr><td>priority</td><td>").append(priority).append("</td></tr>");
			// Integer division drops the fraction: 10000 ms shows as 10s, 1500 ms as 1s.
			sb.append(" <tr><td>wait Session Second</td><td>").append(waitSessionTime / 1000).append("s</td></tr>");
			sb.append(" <tr><td>tickIntervalSecond</td><td>").append(getTickIntervalSecond()).append("s</td></tr>");
			sb.append("</table>");
		}
		sb.append("</td></tr>");
		
		sb.append("<tr><td valign='top' >status</td><td>");
		{
			sb.append(" <table width=\"100%\" border=0 cellpadding=0 cellspacing=0 class='conListV'>");
			if (checkStatus) {
				sb.append(" <tr><td>active status</td><td>").append(getCheckStatusString()).append("</td></tr>");
			}
			if (statisticFilter != null) {
				sb.append(" <tr><td valign='top' nowrap=\"nowrap\">statistic info</td><td>");
				sb.append(statisticFilter.getStatisticsInfo());
				sb.append("</td></tr>");				
			}
			sb.append("<tr><td width=\"25%\" nowrap=\"nowrap\">total connections</td><td>").append(getSize()).append(" :: ").append(sessionList.toString()).append("</td></tr>");
			sb.append(" <tr><td>idle connections</td><td>").append(getIdleSize()).append(" :: ").append(idleSessions.toString()).append("</td></tr>");
			sb.append("</table>");
		}
		sb.append("</td></tr></table>");

		return sb.toString();
	}
	
	
	public String getAllStatisticsInfo(){
		
		StringBuffer sb = new StringBuffer();
		
		String end = "\n";
		
		sb.append("summary:").append(getStatisticsInfo()).append(end);

		// Per-session lines appear only at the session statistic level, the only level at which
		// createPooledSession gives each session its own statisticFilter.
		if (sessionPool != null && sessionPool.isStatisticLevel(Constants.STAT_LEVEL_SESSION)) {
			
			sb.append("sessionList:");
			for (PooledSession session : sessionList) {
				sb.append(session.getName()).append(":").append(session.statisticFilter.getStatisticsInfo()).append(end);
			}
		}
		
		return sb.toString();
	}
	
	public String getStatisticsInfo(){
		if (statisticFilter != null) {
			return statisticFilter.getStatisticsInfo();
		}
		return "no statisticsInfo";
	}
	
	private String getCheckStatusString(){
		try {
			// Any failure, including no free session, is shown as the exception text so the status
			// page still renders.
			return String.valueOf(checkStatus());
		} catch (Exception e) {
			e.printStackTrace();
			return e.toString();
		}
	}

	/**
	 * Refuses once the size exceeds maxSession. keepMin calls also stop once the size exceeds
	 * minSession, and ordinary calls stop whenever a session is idle. The whole creation holds the
	 * factory's lock, so callers at the same time cannot all pass the size check.
	 */
	private synchronized PooledSession createPooledSession(boolean keepMin) throws RPCException {
		
		synchronized (this) {
			// Worked cases: with minSession 2 and size 2 a keepMin call still creates, since only
			// size > minSession stops it; an ordinary call with one idle session creates nothing.
			if (getSize() > maxSession
					|| (keepMin && getSize() > minSession)
					|| (getIdleSize() > 0 && !keepMin)) {
				return null;
			}
		}
		
		Session session = new SocketChannelSession();

		session.setPacketDecoder(packetDecoder);
		session.setPacketEncoder(packetEncoder);
		session.setSessionHandler(sessionHandler);

		PooledSession pooledSession = new PooledSession();
		pooledSession.session = session;

		// The per-session statistics filter is added before the configured filters.
		if (sessionPool != null && sessionPool.isStatisticLevel(Constants.STAT_LEVEL_SESSION)) {
			pooledSession.statisticFilter = new PooledSessionStatisticFilter(session);
			session.addSessionFilter(pooledSession.statisticFilter); 
		}
		
		if (this.sessionFilterList != null) {
			for(
					Iterator<SessionFilter> iter = sessionFilterList.iterator();iter.hasNext();){
				SessionFilter filter = iter.next();
				session.addSessionFilter(filter); 
			}
		}
		
		// remoteAddress is null until set, and InetSocketAddress rejects a null host with
		// IllegalArgumentException.
		session.setRemoteAddress(new InetSocketAddress(remoteAddress,
				remotePort));

		// Only a session whose start completes gets an id, joins sessionList and is pooled; the
		// pooledSession attribute lets SessionHandlerAdaptor.sessionClosed find the wrapper later.
		if (session.start().complete()) {
			pooledSession.id = sessionIdMaker.getAndIncrement();
			pooledSession.setStatus(PooledSession.STATUS_INITING);

			pooledSession.factory = this;
			session.setAttribute("pooledSession", pooledSession);
			sessionList.add(pooledSession);

			// Makes the new session idle and wakes one thread waiting in getPooledSession.
			putPool(pooledSession);

			if(log.isInfoEnabled())
				log.info("Session created:" + pooledSession + "," + remoteAddress + ":" + remotePort);
		} else {
			String error = "session with host " + remoteAddress + ":" + remotePort + " start failed. ";
			
			log.error(error);
			throw new RPCException((byte) 2, error);
		}

		return pooledSession;
	}

	/**
	 * check MessageReceiver's Status
	 * 
	 */
	public boolean checkStatus() throws Exception {
		MessageSenderAdaptor sender = null;
		try {

			// Borrows with waiting, so this blocks up to waitSessionTime and throws
			// NullPointerException if no session frees up.
			sender = new MessageSenderAdaptor(
					getPooledSession(true));

			RequestMessage request = new StatusCheckRequestMessage();

			// The reply is cast to Boolean; SessionHandlerAdaptor answers status checks with
			// Boolean true.
			Boolean ret = (Boolean) sender
					.syncSendRequest(request);

			return ret.booleanValue();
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
	 * Synchronized on this, the same monitor createPooledSession holds during its size check.
	 */
	public synchronized int getIdleSize(){
		return idleSessions.size();
	}
	
	public int getSize(){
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
		// Ignored when not positive or below minSession, so to raise both limits past the current
		// maxSession set the maximum first: with 0 and 5, calling setMinSession(8) before
		// setMaxSession(10) leaves minSession at 0.
		if (maxSession <= 0
				|| minSession > maxSession) {
			return;
		}
		this.maxSession = maxSession;
	}

	public int getMinSession() {
		return minSession;
	}

	public void setMinSession(int minSession) {
		// Ignored when negative or above maxSession.
		if (minSession < 0
				|| minSession > maxSession) {
			return;
		}
		this.minSession = minSession;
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
		// Converts the stored milliseconds back, e.g. 30000 becomes 30.
		return tickIntervalSecond/1000;
	}

	public void setTickIntervalSecond(int tickIntervalSecond) {
		this.tickIntervalSecond = tickIntervalSecond*1000;
	}

	public void setAsyncPendingManager(AsyncPendingManager asyncPendingManager) {
		this.asyncPendingManager = asyncPendingManager;
	}

	public void setPacketDecoder(PacketDecoder packetDecoder) {
		this.packetDecoder = packetDecoder;
	}

	public void setPacketEncoder(PacketEncoder packetEncoder) {
		this.packetEncoder = packetEncoder;
	}

	public synchronized void setSessionFilterList(List<SessionFilter> sessionFilterList) {
		if (this.sessionFilterList == null) {
			this.sessionFilterList = new ArrayList<SessionFilter>();
		}
		// Appends rather than replaces; a null or empty argument only makes sure the internal list
		// exists.
		if (sessionFilterList != null && sessionFilterList.size() > 0) {
			this.sessionFilterList.addAll(sessionFilterList);
		}
	}
	
	public synchronized void addSessionFilter(SessionFilter filter){
		if (sessionFilterList == null) {
			sessionFilterList = new ArrayList<SessionFilter>();
		}
		sessionFilterList.add(filter);
	}
	
	public synchronized void addSessionFilter(int index, SessionFilter filter){
		if (sessionFilterList == null) {
			sessionFilterList = new ArrayList<SessionFilter>();
		}
		// index follows ArrayList.add, so it must lie between 0 and the current size.
		sessionFilterList.add(index, filter);
	}

	public void setSessionHandler(SessionHandler sessionHandler) {
		this.sessionHandler = sessionHandler;
	}

	public synchronized void setSessionPool(SessionPool sessionPool) {
		// Null is ignored. createPooledSession reads the codec, handler and filter fields copied
		// below, so sessions created before this call keep the old ones.
		if (sessionPool == null) {
			return ;
		}
		this.sessionPool = sessionPool;

		// Sharing the pool's lock lets putPool and getPooledSession change this factory's queue
		// and the pool's queue under one lock; the condition is re-created on that lock so waiters
		// here can still be signalled.
		this.lock				= sessionPool.lock;
		this.waitIdleSession	= sessionPool.lock.newCondition();
		this.sessionHandler		= sessionPool.sessionHandler;
		this.packetEncoder		= sessionPool.packetEncoder;
		this.packetDecoder		= sessionPool.packetDecoder;
		this.asyncPendingManager= sessionPool.asyncPendingManager;
		this.sessionIdMaker		= sessionPool.sessionIdMaker;
		this.waitSessionTime	= sessionPool.waitSessionTime;

		// The factory-level statistics filter is added first and the pool's filters are appended
		// after it.
		if( sessionPool.isStatisticLevel(Constants.STAT_LEVEL_FACTORY)){
			statisticFilter = new PooledSessionStatisticFilter();
			addSessionFilter(statisticFilter);
		}
		setSessionFilterList(sessionPool.sessionFilterList);
	}

	@Override
	public int compareTo(SessionFactory f) {

		// A null argument sorts before this factory.
		if (f == null) {
			return 1;
		}
		
		// Lower priority sorts first; equal priorities fall back to factoryId order, with a null
		// factoryId on this side sorting first.
		if (priority > f.priority) {
			return 1;
		} else if (priority < f.priority) {
			return -1;
		}
		
		if (factoryId == null) {
			return -1;
		}
		return factoryId.compareTo(f.factoryId);
	}

	@Override
	public boolean equals(Object obj) {
		 if (this == obj) 
			  return true;
		  
		 if (obj == null) 
			  return false;
			 
		 if (obj.getClass() != this.getClass())
			 return false;
			
		 // Equality compares getName case-insensitively.
		 return ((SessionFactory)obj).getName().equalsIgnoreCase(getName());
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}
	
}
