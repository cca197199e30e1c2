/*
 * Pools MINA sessions drawn from several SessionFactory instances and runs a keep-alive thread
 * over them. Setters fill factoryMap. init then rekeys each factory by its own id, links it to
 * this pool, copies it into the sorted factorySet and starts the loop. Every checkIntervalTime,
 * that loop calls each factory's keepMinSessions, clearIdleSessions and
 * closeTimeoutActiveSessions. getSession first asks the factories for a session without blocking,
 * then waits on the shared idleSessions queue under lock, and reports a timeout as
 * NullPointerException. destroy stops and joins the thread, destroys each factory and empties the
 * idle queue.
 */
package com._21cn.framework.message.rpc.mina;

import com._21cn.framework.message.rpc.AsyncPendingManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;

/**
 * pool for {@link PooledSession Connection}
 */
public class SessionPool implements Runnable {
	private Logger log = Logger.getLogger(getClass());
	/**
	 * This is the bit mask tested by isStatisticLevel; volatile lets other threads see a change
	 * without locking.
	 */
	volatile int statisticLevel = 0;

	AtomicInteger sessionIdMaker = new AtomicInteger(0);

	ProtocolCodecFactory protocolCodecFactory = new ObjectSerializationCodecFactory();
	Map<String, IoFilter> filterMap = new HashMap<String, IoFilter>();
	IoHandler sessionHandler = new SessionHandlerAdaptor();

	AsyncPendingManager asyncPendingManager = null;

	/**
	 * This is the shared idle queue polled by getSession. With no comparator,
	 * PriorityBlockingQueue orders sessions by their natural ordering, so queued PooledSession
	 * objects must be Comparable.
	 */
	BlockingQueue<PooledSession> idleSessions = new PriorityBlockingQueue<PooledSession>();
	private Map<String, SessionFactory> factoryMap = new HashMap<String, SessionFactory>();
	/**
	 * Only init fills this set. As a TreeSet without a comparator it orders factories naturally,
	 * and that order decides which factory getSession asks first.
	 */
	private Set<SessionFactory> factorySet=new TreeSet<SessionFactory>();

	/**
	 * All four times are milliseconds. The second-based setters multiply by 1000, so
	 * setWaitSessionSecond(5) gives 5000.
	 */
	long waitSessionTime = 10 * 1000;
	long maxIdleTime = 2 * 60 * 1000;
	long maxActiveTime = 2 * 60 * 1000;
	long checkIntervalTime = 10 * 1000;
	
	/**
	 * A second call to init returns at once, so no second keep-alive thread is started.
	 */
	private volatile boolean inited = false;

	private volatile boolean keepAliveRun = true;
	private Thread keepAliveThread = null;

	String poolName = null;

   /**
    * getSession waits on waitIdleSession with a timeout, so it re-polls the queue even if nothing
    * signals.
    */
   final Lock lock = new ReentrantLock();
    final Condition waitIdleSession = lock.newCondition();
    	
	@Override
	public String toString() {
		return poolName + " pool (size:"+ getSize() + ")";
	}

	/**
	 * 先尝试各 factory 直接获取,否则等待空闲 Session,最长 waitSessionTime
	 * @return
	 */
	public PooledSession getSession() {
		PooledSession session = null;
		// Factories are asked directly only when the shared queue is empty. The first non-null
		// session is returned as is, without the busy status set further down.
		if (idleSessions.isEmpty()) {
			Iterator<SessionFactory> iter=factorySet.iterator();
			while(iter.hasNext()){
				SessionFactory factory=iter.next();
				session = factory.getPooledSession(false);
				if(session!=null){
					if (log.isDebugEnabled()) {
						log.debug("getSession:" + session);
					}
					return session;
				}			
			}
		}

		lock.lock();
		try{
			session = idleSessions.poll();
			
			long stamp = System.currentTimeMillis();
			while (session == null) {
				// The wait runs in slices of one hundredth of waitSessionTime. With the default
				// 10000 ms, each slice lasts up to 100 ms, and the loop stops once more than 10000
				// ms have passed since the first poll.
				waitIdleSession.await(waitSessionTime / 100, TimeUnit.MILLISECONDS);
				session = idleSessions.poll();
				if ((System.currentTimeMillis() - stamp) > waitSessionTime) {
					break;
				}
			}
			// A session taken from the shared queue may also sit in its factory's idle queue.
			// Removing it there keeps the factory from handing it out again.
			if(session!=null && session.factory.idleSessions.contains(session)){
				boolean ret=session.factory.idleSessions.remove(session);
				if(!ret){
					log.warn(session.factory.getName()+" factory no idle Session:"+session.id);
					throw new IllegalStateException(session.factory.getName()
						+" factory no idle Session:"+session.id);					
				}
			}
 
		} catch (InterruptedException e) {
			log.debug(e);
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
		if (session != null) {
			// A session its factory no longer lists is destroyed and the whole lookup is repeated,
			// so callers only get sessions that a factory still tracks.
			if(!session.factory.sessionList.contains(session)){
				//重新获取,没有失败的
				session.destroy();
				return getSession();
			}
			session.setStatus(Constants.STATUS_BUSY);		
			if (log.isDebugEnabled()) {
				log.debug("getSession:" + session);
			}
		} else {
			// A null here means the wait timed out; it is reported by throwing rather than by
			// returning null.
			log.error(poolName + " timeout, no idle Session. idleSize:"+getIdleSize());
			throw new NullPointerException(poolName + " timeout, no idle Session.");
		}
		return session;

	}

	/**
	 * 阻塞等待一段时间
	 * @param factoryId
	 * @return
	 */
	public PooledSession getSession(String factoryId) {
		// A null or blank id falls back to the pool-wide lookup, and an unknown id throws
		// NullPointerException.
		if (factoryId == null || factoryId.trim().length() == 0) {
			return getSession();
		}
		SessionFactory factory = factoryMap.get(factoryId);
		if (factory == null) {
			throw new NullPointerException(poolName + " pool no factory:"
					+ factoryId);
		}
		// Unlike the fast path in getSession(), this passes true. A null result is turned into an
		// exception.
		PooledSession session = factory.getPooledSession(true);
		if (session == null) {
			log.error(factory.getName() + " factory no idle Session. idleSize:"+factory.getIdleSize());
			throw new NullPointerException(factory.getName()
					+ " factory no idle Session.");
		}
		return session;
	}

	public void destroy() {
		// The flag is cleared before the interrupt, so run sees keepAliveRun false after the
		// interrupted sleep and leaves the loop, letting join return.
		stopAliveThread();
		if(keepAliveThread!=null){
			keepAliveThread.interrupt();
			try {
				keepAliveThread.join();
			} catch (InterruptedException e) {
			}
		}
		Iterator<SessionFactory> iter = factoryMap.values().iterator();
		while (iter.hasNext()) {
			SessionFactory factory = iter.next();
			factory.destroy();
		}
		idleSessions.clear();
		log.info(poolName+" pool destroied.");
	}

    public void init() { 
       if(inited){
    	   return;
       }       
		// Iterates a copy, so a factory with an id of its own can move to that key.
		Iterator<Map.Entry<String, SessionFactory>> iter = new HashMap<String, SessionFactory>(factoryMap)
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, SessionFactory> entry = iter.next();
			SessionFactory factory = entry.getValue();
			if (factory.factoryId == null) {
				factory.factoryId = entry.getKey();
			}
			if (factory.sessionPool == null) {
				factory.setSessionPool(this);
			}
			// Removing and re-putting moves each factory from its configuration key to its
			// factoryId. For example, key "a" with factoryId "b" ends up under "b" only.
			factoryMap.remove(entry.getKey());
			factoryMap.put(factory.factoryId, factory);
		}
		// The set is built after rekeying, so it holds exactly the factories left in the map;
		// factories merged in by setFactoryMap after init are not added to it.
		factorySet.addAll(factoryMap.values());
			
         // One keep-alive thread per pool runs run() on this object.
         keepAliveThread = new Thread(this);
         keepAliveThread.start();	     
		 inited=true;
	   log.info(poolName+" pool inited. poolSize:"+getSize());
    }

	/**
	 * Called by keepalive thread, To maintain the pool size
	 */
	private void keepMinSessions(){		 
		Iterator<SessionFactory> iter = factoryMap.values().iterator();
		while (iter.hasNext()) {
			SessionFactory factory = iter.next();
			factory.keepMinSessions();
		}
		if (log.isDebugEnabled()) {
			log.debug(this.toString() + " keepMinSessions.");
		}
		 
	}

	/**
	 * Called by keepalive thread, To maintain the pool size
	 */
	private void clearSessions() {
		Iterator<SessionFactory> iter = factoryMap.values().iterator();
		while (iter.hasNext()) {
			SessionFactory factory = iter.next();
			factory.clearIdleSessions();
			factory.closeTimeoutActiveSessions();
			if (log.isDebugEnabled()) {
				log.debug("factory:"+factory.factoryId+",statistics:"+factory.getStatisticsInfo());
			}
		} 
		if (log.isDebugEnabled()) {
			log.debug(this.toString() + " clearIdleSessions.");
		}		 
	}

	/**
	 * Checking stops at the first factory that reports false, and an exception from any factory
	 * propagates to the caller.
	 */
	public boolean checkStatus() throws Exception{
		Iterator<SessionFactory> iter = factoryMap.values().iterator();
		while (iter.hasNext()) {
			SessionFactory factory = iter.next();
			if(!factory.checkStatus()){
				return false;
			}
		} 		
		return true;
	}
	
	public String getStatusInfo() {
		return getStatusInfo(false);
	}
	
	/**
	 * The flag is passed to each factory's getStatusInfo. Total, minimum and maximum counts are
	 * sums over the factories, while the idle count comes from the shared queue.
	 */
	public String getStatusInfo(boolean checkStatus) {
		StringBuffer sb = new StringBuffer();
		sb
				.append("<table width=\"100%\"   border=0 cellpadding=0 cellspacing=0 class='conListV' ><tr><td colspan=2 bgcolor='#CCCCCC'>")
				.append(this.poolName).append("</td></tr>");
		// config table start
		sb.append("<tr><td valign='top' >config</td><td>");
		sb
				.append(" <table width=\"100%\"  border=0 cellpadding=0 cellspacing=0 class='conListV'>")
				.append("<tr><td width=\"25%\" nowrap=\"nowrap\">service name")
				.append("</td><td>").append(this.poolName).append("</td></tr>");
		sb
				.append(" <tr><td width=\"25%\" nowrap=\"nowrap\">max Active Time")
				.append("</td><td>").append(maxActiveTime/1000).append("s</td></tr>");
		sb
				.append(" <tr><td width=\"25%\" nowrap=\"nowrap\">max Idle Time")
				.append("</td><td>").append(maxIdleTime/1000).append("s</td></tr>");
		sb
				.append(" <tr><td width=\"25%\" nowrap=\"nowrap\">max wait Session Time")
				.append("</td><td>").append(waitSessionTime/1000).append("s</td></tr>");
		sb
				.append(" <tr><td width=\"25%\" nowrap=\"nowrap\">check Interval Time")
				.append("</td><td>").append(checkIntervalTime/1000).append("s</td></tr>");
		sb
				.append(" <tr><td>min connections").append("</td><td>").append(this.getMinSession())
				.append("</td></tr>");
		sb.append(" <tr><td>max connections").append("</td><td>").append(this.getMaxSession())
				.append("</td></tr></table>");
		sb.append("</td></tr>");

		// status
		sb.append("<tr><td valign='top' >status</td><td>");
		sb
				.append(" <table width=\"100%\"  border=0 cellpadding=0 cellspacing=0 class='conListV'>");
		sb.append(" <tr><td>total connections").append("</td><td>")
				.append(getSize()).append("</td></tr>");
		sb.append(" <tr><td>idle connections").append("</td><td>")
				.append(getIdleSize()).append(" :: ").append(idleSessions.toString())
				.append("</td></tr></table>");
		sb.append("</td></tr>");

		// 工作组连接状态
		sb.append("<tr><td valign='top' nowrap=\"nowrap\" >groups info</td><td>");
		for (String key : factoryMap.keySet()) {
			SessionFactory f = factoryMap.get(key);
			sb.append("<h5> ").append(key).append(" </h5>");
			sb.append(f.getStatusInfo(checkStatus));
		}
		sb.append("</td></tr>");

		sb.append("</table>");
		return sb.toString();
	}

	public String getAllStatisticsInfo() {
		StringBuffer sb = new StringBuffer();
		String end = "\n";
		for (SessionFactory factory : factorySet) {
			sb.append(factory.getName()).append(":").append(
					factory.getAllStatisticsInfo()).append(end);
		}
		return sb.toString();
	}
	
	public String getStatisticsInfo() {
		return getAllStatisticsInfo();
	}

	public int getSize() {
		int result = 0;
		Iterator<SessionFactory> iter = factoryMap.values().iterator();
		while (iter.hasNext()) {
			result += iter.next().getSize();
		}
		return result;
	}
	
	/**
	 * Configured minimums are summed across factories; two factories with minSession 2 and 3 give
	 * 5.
	 */
	public int getMinSession() {
		int result=0;
		Iterator<SessionFactory> iter = factoryMap.values().iterator();
		while (iter.hasNext()) {
			result =result+ iter.next().minSession;
		}
		return result;
	}
	public int getMaxSession() {
		int result=0;
		Iterator<SessionFactory> iter = factoryMap.values().iterator();
		while (iter.hasNext()) {
			result =result+ iter.next().maxSession;
		}
		return result;
	}

	public int getIdleSize() {
		return idleSessions.size();
	}

	/**
	 * keepalive loop: maintains and clears sessions every checkIntervalTime.
	 */
	@Override
	public void run() {
		// An exception in one maintenance pass is logged, and the loop goes on to the next
		// interval.
		while (keepAliveRun) {
			try {
				keepMinSessions();
				clearSessions();
			} catch (Exception e) {
				log.error("keepAlive error:" + e);
				e.printStackTrace();
			}
			try {
				Thread.sleep(checkIntervalTime);
			} catch (InterruptedException ie) {
				// An interrupt while the flag is still set only starts the next pass early; after
				// stopAliveThread it ends the loop.
				if (keepAliveRun)
					continue;
				else
					break;
			}
		}
	}

	private synchronized void stopAliveThread() {
		keepAliveRun = false;
	}

	public ProtocolCodecFactory getProtocolCodecFactory() {
		return protocolCodecFactory;
	}

	public void setProtocolCodecFactory(
			ProtocolCodecFactory protocolCodecFactory) {
		this.protocolCodecFactory = protocolCodecFactory;
	}

	public void setFilterMap(Map<String, IoFilter> filterMap) {
		this.filterMap.putAll(filterMap);
	}

	public void setSessionHandler(IoHandler sessionHandler) {
		this.sessionHandler = sessionHandler;
	}

	public Map<String, SessionFactory> getFactoryMap() {
		return Collections.unmodifiableMap(factoryMap);
	}
	
	public Set<String> getFactoryIdSet(){
		return Collections.unmodifiableSet(factoryMap.keySet());
	}

	/**
	 * Null or empty input is ignored. Other entries are merged into the existing map, and they are
	 * rekeyed and registered only when init runs.
	 */
	public void setFactoryMap(Map<String, SessionFactory> factoryMap) {
		if (factoryMap == null || factoryMap.size()==0) {
			return;
		}		
		this.factoryMap.putAll(factoryMap);
		 
	}

	public void setMaxActiveSecond(long maxActiveSecond) {
		this.maxActiveTime = maxActiveSecond * 1000;
	}

	public void setMaxIdleSecond(long maxIdleSecond) {
		this.maxIdleTime = maxIdleSecond * 1000;
	}

	public void setCheckIntervalSecond(long seconds) {
		this.checkIntervalTime = seconds * 1000;
	}

	@Deprecated
	public void setCheckIntervaSecond(long seconds) {
		this.checkIntervalTime = seconds * 1000;
	}

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}
 

	public void setWaitSessionSecond(long waitSessionSecond) {
		this.waitSessionTime = waitSessionSecond*1000;
	}

	public void setAsyncPendingManager(AsyncPendingManager asyncPendingManager) {
		this.asyncPendingManager = asyncPendingManager;
	}

	/**
	 * 是否包含给定的全部监控输出级别位
	 */
	public boolean isStatisticLevel(int level) {
		 // The result is true only when every bit of level is set: with statisticLevel 5 (binary
		 // 101), level 4 passes and level 6 fails.
		 if ((statisticLevel & level) == level) {
	            return true;
	        } else {
	            return false;
	        }
	}
	
	public void setStatisticLevel(int statisticLevel) {
		this.statisticLevel = statisticLevel;
	}	
   
}
