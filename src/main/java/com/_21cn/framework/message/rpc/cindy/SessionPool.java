/*
 * Hands out pooled sessions from a set of SessionFactory groups and runs a background thread that
 * keeps each group at its minimum size and closes idle or overlong sessions. init must run first:
 * it rekeys the factories by their own ids, links them back to this pool, fills the ordered
 * factory set that getSession scans and starts the keep-alive thread. getSession first asks each
 * factory directly, then falls back to a shared priority queue of idle sessions guarded by a lock,
 * waiting up to waitSessionTime. destroy stops the thread, then destroys every factory and empties
 * the queue.
 */
package com._21cn.framework.message.rpc.cindy;

import com._21cn.framework.message.rpc.AsyncPendingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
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

import net.sf.cindy.PacketDecoder;
import net.sf.cindy.PacketEncoder;
import net.sf.cindy.SessionFilter;
import net.sf.cindy.SessionHandler;
import net.sf.cindy.decoder.SerialDecoder;
import net.sf.cindy.encoder.SerialEncoder;

import org.apache.log4j.Logger;

@SuppressWarnings("unused")
public class SessionPool implements Runnable {

	private Logger log = Logger.getLogger(this.getClass());

	/**
	 * Bitmask of statistic levels, read by isStatisticLevel; it only has effect when set before
	 * init.
	 */
	volatile int statisticLevel = 0;
	
	/**
	 * session序列
	 */
	AtomicInteger sessionIdMaker = new AtomicInteger(0);
	
	/**
	 * 解码器
	 */
	PacketDecoder packetDecoder = new SerialDecoder();
	/**
	 * 编码器
	 */
	PacketEncoder packetEncoder = new SerialEncoder();
	/**
	 * 消息处理器
	 */
	SessionHandler sessionHandler = new SessionHandlerAdaptor();
	/**
	 * session过滤(拦截)器
	 */
	List<SessionFilter> sessionFilterList = new ArrayList<SessionFilter>();
	/**
	 * 统计数据过滤器，
	 */
	PooledSessionStatisticFilter statisticFilter = null;
	
	/**
	 * Kept for the pool's sessions; it is null unless setAsyncPendingManager is called.
	 */
	AsyncPendingManager asyncPendingManager = null;
	
	/**
	 * 空闲Session列表
	 */
	BlockingQueue<PooledSession> idleSessions = new PriorityBlockingQueue<PooledSession>();
	
	/**
	 * Keyed by factory id after init; before init the keys are whatever setFactoryMap supplied.
	 */
	private Map<String,SessionFactory> factoryMap = new HashMap<String,SessionFactory>();
	/**
	 * Filled only in init, and its iteration order, taken from SessionFactory's ordering, decides
	 * which factory getSession asks first.
	 */
	private Set<SessionFactory> factorySet = new TreeSet<SessionFactory>();
	
	
	/**
	 * 等待空闲session时间
	 */
	long waitSessionTime = 10*1000L;//10s
	
	/**
	 * 最大空闲时间,时间过后该session将关闭连接，然后移除session
	 */
	long maxIdleTime = 2*60*1000;// 2min 
	/**
	 * 最大活动时间,时间过后该session将关闭连接，然后移除session
	 */
	long maxActiveTime = 2*60*1000;//2min   
	/**
	 * 检查session时间间隔，如清除空闲session
	 */
	long checkIntervalTime = 10*1000;// 10s  
	private volatile boolean inited = false;
	
	private volatile boolean keepAliveRun = true;
	private Thread keepAliveThread = null;
	
	String poolName = null;
	
	/**
	 * Guards the timed wait in getSession.
	 */
	final Lock lock = new ReentrantLock();
	final Condition waitIdleSession  = lock.newCondition(); 
	
	public String toString(){
		return poolName+" pool (size:"+getSize()+")";
	}
	
	
	/**
	 * Tries the factories directly only when the shared idle queue is empty, returning the first
	 * session any of them gives; otherwise, or if none gives one, it waits on the queue.
	 */
	public PooledSession getSession() {
		PooledSession session = null;


		if(idleSessions.isEmpty()){
			Iterator<SessionFactory> iter = factorySet.iterator();
			for (; iter.hasNext();) {
				SessionFactory factory = iter.next();
				session = factory.getPooledSession(false);
				if(session!=null) {
					if(log.isDebugEnabled())
						log.debug("getSession:"+session);
					return session;
				}
			}
		}

		lock.lock();
		try{
			session = idleSessions.poll();
			long stamp =System.currentTimeMillis();
			// Waits in slices of one hundredth of waitSessionTime, so with the default 10000 ms it
			// rechecks the queue every 100 ms and gives up after about 100 slices.
			while(session==null){//防止虚假唤醒
				waitIdleSession.await(this.waitSessionTime/100, TimeUnit.MILLISECONDS);
				session = idleSessions.poll();
				if(System.currentTimeMillis()-stamp> this.waitSessionTime){
					break;//timeout => error exception
				}
			}
			// The session also sits in its own factory's idle list, so it is taken out there too,
			// keeping the two lists in step.
			if(session!=null && (session!=null&&session.factory.idleSessions.contains(session))){
				boolean ret = session.factory.idleSessions.remove(session);
				if (!ret) {
					log.warn(session.factory.getName()+" factory no idle Session:"+session.id);

					throw new IllegalStateException(session.factory.getName()+" factory no idle Session:"+session.id);
				}
			}

		}catch (InterruptedException e) { 
			log.debug(e);
			e.printStackTrace();
		}finally{
			lock.unlock();
		}

		if (session != null) {    
			// A session no longer in its factory's session list is being retired: it is destroyed
			// and the whole lookup starts again.
			if(!session.factory.sessionList.contains(session)) { // 准备销毁
				session.destroy(); 
				return this.getSession();
			}
			session.setStatus(PooledSession.STATUS_ACTIVE);
			if(log.isDebugEnabled())
				log.debug("getSession:"+session);
			return session;
		}


		log.error(poolName+" timeout, no idle Session. idleSize:"+this.getIdleSize());
		// Running out of time is reported as a NullPointerException, which callers see instead of
		// a null return.
		throw new NullPointerException(poolName+" timeout, no idle Session.");//timeout =>error
	}
	
	/**
	 * A null or blank id falls back to the pool-wide lookup; an unknown id, or a factory that
	 * returns no session, ends in a NullPointerException.
	 */
	public PooledSession getSession(String factoryId) {
		if(factoryId==null || factoryId.trim().length()==0) return getSession();
		
		SessionFactory factory = factoryMap.get(factoryId);
		
		if (factory == null)
			throw new NullPointerException(poolName+" pool no factory:"+factoryId);
		  
		PooledSession session = factory.getPooledSession(true);
		
		if (session == null) {
			log.error(factory.getName()+" factory no idle Session. idleSize:"+factory.getIdleSize());
			throw new NullPointerException(factory.getName()+" factory no idle Session.");//timeout =>error
		} 
		
		return session;
	}

	  
	/**
	 *  关闭连接池
	 */
	public void destroy() {
		// The flag is cleared before the interrupt so that run sees it and leaves its loop instead
		// of sleeping again.
		this.stopAliveThread();
		if(keepAliveThread!=null){
			keepAliveThread.interrupt();
			try {
				keepAliveThread.join();
			} catch (InterruptedException ie) {
			}
		}
		Iterator<SessionFactory> iter = this.factoryMap.values().iterator();
		for (; iter.hasNext();) {
			SessionFactory factory = iter.next();
			factory.destroy();
		}
		idleSessions.clear();
		log.info(poolName+" pool destroied.");		
	}

	
	/**
	 * Repeated calls return at once once inited is set.
	 */
	public void init() {
		if (inited)
			return;
		// The statistic filter is appended after any filters already added, so it comes last in
		// the filter list.
		if(isStatisticLevel(Constants.STAT_LEVEL_POOL)){ 
			statisticFilter = new PooledSessionStatisticFilter();
			log.debug("statisticFilter UsedTimeUnit:"+PooledSessionStatisticFilter.getUsedTimeUnit());
			addSessionFilter(statisticFilter);
		} 
			
		
		// Iterates a copy, so a factory with an id of its own can move to that key.
		Iterator<Map.Entry<String,SessionFactory>> iter = new HashMap<String,SessionFactory>(this.factoryMap).entrySet().iterator();
		for (; iter.hasNext();) {
			Map.Entry<String,SessionFactory> entry = iter.next();
			SessionFactory factory = entry.getValue();
			// A factory without an id takes its map key; one with an id of its own is moved to
			// that key, so two entries whose factories share an id collapse into one.
			if (factory.factoryId == null)
				factory.factoryId = entry.getKey();
			if (factory.sessionPool == null) {
				factory.setSessionPool(this);		
			}
			factoryMap.remove(entry.getKey());
			factoryMap.put(factory.factoryId, factory);
		}
		factorySet.addAll(factoryMap.values());
		
		keepAliveThread = new Thread(this);
		keepAliveThread.start();
		inited = true;
		log.info(poolName+" pool inited. poolSize:"+this.getSize());
	}

	/**
	 * Run by the keep-alive thread on each pass, before clearSessions.
	 */
	private void keepMinSessions() {
		Iterator<SessionFactory> iter = this.factoryMap.values().iterator();
		for (; iter.hasNext();) {
			SessionFactory factory = iter.next();
			factory.keepMinSessions();
		}
		if(log.isDebugEnabled())
			log.debug(this.toString()+" keepMinSessions.");
	}

	/**
	 * Each factory first drops idle sessions and then closes active ones that ran too long, using
	 * the limits the factories read from their pool.
	 */
	private  void clearSessions() {
		Iterator<SessionFactory> iter = this.factoryMap.values().iterator();
		for (; iter.hasNext();) {
			SessionFactory factory = iter.next();
			factory.clearIdleSessions(); 
			factory.closeTimeoutActiveSessions();
		}
		if(log.isDebugEnabled())
			log.debug(this.toString()+" clearIdleSessions.");
	}

	/**
	 * Stops at the first factory that reports false; an exception from a factory is passed to the
	 * caller.
	 */
	public boolean checkStatus() throws Exception {
			Iterator<SessionFactory> iter = factoryMap.values().iterator();
			for (; iter.hasNext();) {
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
	 * Builds one HTML table with the pool's settings, its totals and idle queue, then each
	 * factory's own status table under its key; checkStatus is passed on to every factory.
	 */
	public String getStatusInfo(boolean checkStatus) {
		StringBuffer sb = new StringBuffer();
		sb.append("<table width=\"100%\"   border=0 cellpadding=0 cellspacing=0 class='conListV' >");
		sb.append("<tr><td colspan=2 bgcolor='#CCCCCC'>"+poolName+"</td></tr>");

		sb.append("<tr><td valign='top' >config</td><td>");
		sb.append(" <table width=\"100%\"  border=0 cellpadding=0 cellspacing=0 class='conListV'>");
		sb.append(" <tr><td width=\"25%\" nowrap=\"nowrap\">service name</td><td>"+poolName+"</td></tr>");
		sb.append(" <tr><td width=\"25%\" nowrap=\"nowrap\">max Active Time</td><td>"+maxActiveTime/1000+"s</td></tr>");
		sb.append(" <tr><td width=\"25%\" nowrap=\"nowrap\">max Idle Time</td><td>"+maxIdleTime/1000+"s</td></tr>");
		sb.append(" <tr><td width=\"25%\" nowrap=\"nowrap\">max wait Session Time</td><td>"+waitSessionTime/1000+"s</td></tr>");
		sb.append(" <tr><td width=\"25%\" nowrap=\"nowrap\">check Interval Time</td><td>"+checkIntervalTime/1000+"s</td></tr>");
		sb.append(" <tr><td>min connections</td><td>" + this.getMinSession() + "</td></tr>");
		sb.append(" <tr><td>max connections</td><td>" + this.getMaxSession() + "</td></tr>");
		sb.append("</table>");
		sb.append("</td></tr>");
		sb.append("<tr><td valign='top' >status</td><td>");
		sb.append(" <table width=\"100%\"  border=0 cellpadding=0 cellspacing=0 class='conListV'>");
		if(this.statisticFilter!=null){ 
			sb.append(" <tr><td valign='top' nowrap=\"nowrap\">statistic info</td><td>" ); 
			sb.append(statisticFilter.getStatisticsInfo());
			sb.append("</td></tr>");
		}
		sb.append(" <tr><td>total connections</td><td>" + this.getSize() + "</td></tr>");
		sb.append(" <tr><td>idle connections</td><td>" + this.getIdleSize() + " :: "+idleSessions.toString()+"</td></tr>");
		sb.append("</table>");
		sb.append("</td></tr>");
		sb.append("<tr><td valign='top' nowrap=\"nowrap\" >groups info</td><td>");
		Iterator<String> iter = this.factoryMap.keySet().iterator();
		for (; iter.hasNext();) {
			String key = iter.next();
			SessionFactory f = factoryMap.get(key);
			sb.append("<h5> "+key+" </h5>");
			sb.append(f.getStatusInfo(checkStatus));
		}
		sb.append("</td></tr>");
		sb.append("</table>");
		return sb.toString();
	}
	
	/**
	 * The summary comes first, then each factory's statistics on its own line in factorySet order.
	 */
	public String getAllStatisticsInfo(){
		StringBuffer sb = new StringBuffer();
		String end = "\n";
		sb.append( "summary:"+getStatisticsInfo() )
		.append(end) 
		.append("factorySet:");
		
		for (SessionFactory factory : factorySet) {
			sb.append(factory.getAllStatisticsInfo()).append(end);
		}
		
		return sb.toString();
	}
	
	public String getStatisticsInfo() { 
		if(statisticFilter!=null)
			return statisticFilter.getStatisticsInfo();
		
		return "no statisticsInfo";
	}


	/**
	 * 连接池总大小
	 * 
	 * @return 连接池总大小
	 */
	public int getSize() {
		// Sums over factoryMap rather than factorySet, so it also counts factories added after
		// init.
		int result = 0;
		Iterator<SessionFactory> iter = this.factoryMap.values().iterator();
		for (; iter.hasNext();) {
			result += iter.next().getSize();
		}
		return result;
	}

	public int getMinSession() {
		int result = 0;
		Iterator<SessionFactory> iter = this.factoryMap.values().iterator();
		for (; iter.hasNext();) {
			// Sums each factory's configured minimum, e.g. groups with minimums 2 and 3 give 5.
			result += iter.next().minSession;
		}
		return result;
	}
	

	public int getMaxSession() {
		int result = 0;
		Iterator<SessionFactory> iter = this.factoryMap.values().iterator();
		for (; iter.hasNext();) {
			result += iter.next().maxSession;
		}
		return result;
	}

	/**
	 * 空闲连接数
	 * 
	 * @return 空闲连接数
	 */
	public int getIdleSize() {
		// Counts only the pool's shared queue, not the factories' own idle lists.
		return this.idleSessions.size();
	}
 
	/**
	 * 连接池保活和检查线程
	 */ 
	public void run() { 
		 
		// Each pass keeps minimum sizes, clears sessions, then sleeps checkIntervalTime; an error
		// is logged so the loop goes on.
		while(keepAliveRun) {
			try {
				keepMinSessions();
				clearSessions();
			} catch (Exception e) {
				log.error("keepAlive error:"+e);
				e.printStackTrace();
			}
			try {
				Thread.sleep(checkIntervalTime);
			} catch (InterruptedException ie) {
				// An interrupt while still running only cuts the sleep short and starts the next
				// pass early.
				if(!keepAliveRun) break;
			}
		}
	
	}
	
	private synchronized void stopAliveThread(){
		this.keepAliveRun = false;
	}
	
	/**
	 * Appends to the current filters instead of replacing them.
	 */
	public void setSessionFilterList(List<SessionFilter> filterList) {
		this.sessionFilterList.addAll(filterList);
	}

	public void addSessionFilter(SessionFilter filter) {
		this.sessionFilterList.add(filter);
	}

	public void addSessionFilter(int index, SessionFilter filter) {
		this.sessionFilterList.add(index, filter);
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

	public Map<String, SessionFactory> getFactoryMap() {
		// A read-only view: later changes to the pool's map show through it, but it cannot be
		// edited.
		return Collections.unmodifiableMap(factoryMap);
	}
	
	public Set<String> getFactoryIdSet() {
		return Collections.unmodifiableSet(this.factoryMap.keySet());
	}

	/**
	 * Merges into the current map; null or empty input is ignored, and entries with the same key
	 * replace earlier ones.
	 */
	public void setFactoryMap(Map<String, SessionFactory> factoryMap) {
		if(factoryMap==null || factoryMap.size()==0) return;
		this.factoryMap.putAll(factoryMap);
	}

	/**
	 * Seconds are turned into milliseconds, e.g. 30 becomes 30000.
	 */
	public void setMaxActiveSeconds(long maxActiveSecond) {
		this.maxActiveTime = maxActiveSecond*1000;
	}

	public void setMaxIdleSeconds(long maxIdleSecond) {
		this.maxIdleTime = maxIdleSecond*1000;
	}

	public void setCheckIntervalSeconds(long seconds) {
		this.checkIntervalTime = seconds*1000L;
	}

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public void setWaitSessionSecond(long waitSessionSecond) {
		this.waitSessionTime = waitSessionSecond*1000L;
	}

	public void setAsyncPendingManager(AsyncPendingManager asyncPendingManager) {
		this.asyncPendingManager = asyncPendingManager;
	}
	
	/**
	 * True only when every bit of level is set: with statisticLevel 3, level 2 gives 3&2=2, true,
	 * and level 4 gives 0, false.
	 */
	public boolean isStatisticLevel(int level){

		if((statisticLevel&level)==level)
			return true;
		else
			return false;
	}	
	
	public void setStatisticLevel(int statisticLevel){
		// init reads the level to decide on the statistic filter, so changing it afterwards would
		// have no effect and is refused.
		if(this.inited)
			throw new IllegalStateException("pool is inited. can not reset it.");
		this.statisticLevel = statisticLevel;
	}
}
