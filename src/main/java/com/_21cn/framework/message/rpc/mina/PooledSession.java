/*
 * Wraps a MINA IoSession as a pool entry that tracks a lifecycle status and the time it was last
 * taken into use. Status and stamp are atomics, and the methods that read or change status are
 * synchronized on the entry. Idle time is measured from that stamp, and isActiveTimeout and tick
 * compare it against limits held by the owning factory and its pool. close hands the entry back
 * through the factory and marks it idle, while destroy removes it from the pool and closes the
 * connection. Equality rests on factory and id; ordering uses factory priority, then id.
 */
package com._21cn.framework.message.rpc.mina;

import com._21cn.framework.message.rpc.TickMessage;
import com._21cn.framework.util.DateUtil;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.core.session.IoSession;

public class PooledSession implements Comparable<PooledSession>{
	IoSession session=null;
	SessionFactory factory=null;
	int id=0;
	// status codes: -3 destroyed, -2 invalid, 0 idle, 2 ready, 3 and 4 active
	private AtomicInteger status=new AtomicInteger(Constants.STATUS_INIT);
	private AtomicLong useStamp=new AtomicLong(System.currentTimeMillis());
	/**
	 * Invalid once destroyed or closed, or when the session is missing, disconnected or closing,
	 * or no factory is set.
	 */
	public boolean isValid(){
		if(isStatus(Constants.STATUS_DESTROIED)||isStatus(Constants.STATUS_CLOSED))
			return false;
		if(session==null||!session.isConnected()||session.isClosing()||factory==null)
			return false;
		else
			return true;
	}
	public boolean isActive(){ 
		if(isStatus(Constants.STATUS_BUSY)||isStatus(Constants.STATUS_WAITFORRESPONSE))
			return true;
		else 
			return false;
		
	}
	public String toString(){
		StringBuffer ret=new StringBuffer("{name:");
		ret.append(this.getName()).append(",status:").append(status.get());
		// Throughput and count details are added only when the factory's statistics level covers
		// sessions.
		if(factory.isStatisticLevel(Constants.STAT_LEVEL_SESSION))
			ret.append(",").append(this.getStatisticsInfo());
		ret.append("}");
		return ret.toString();
	}
	public String getStatisticsInfo(){
		StringBuffer sb=new StringBuffer();
		String end="\n";
		// Forces MINA to recompute the throughput rates so the speeds read below are current.
		session.updateThroughput(System.currentTimeMillis()+1, true);
		sb.append("createTime:").append(DateUtil.formatDate(new Date(session.getCreationTime()), "yyyy-MM-dd hh:mm:ss"))
		.append(",idleTime :").append(DateUtil.formatDate(new Date(session.getLastIoTime()), "yyyy-MM-dd hh:mm:ss"))
		.append(",").append(end);
		sb.append("read:{speed:{curBps:").append(SessionFactory.nf.format(session.getReadBytesThroughput()))
		.append(",curMps:").append(SessionFactory.nf.format(session.getReadMessagesThroughput()))
		.append("},");
		sb.append("count:{bytes:").append(session.getReadBytes())
		.append(",msgs:").append(session.getReadMessages())
		.append("}},").append(end);
		sb.append("write:{speed:curBps:").append(SessionFactory.nf.format(session.getWrittenBytesThroughput()))
		.append(",curMps:").append(SessionFactory.nf.format(session.getWrittenMessagesThroughput())).append("},");
		sb.append("count:{bytes:").append(session.getWrittenBytes())
		.append(",msgs:").append(session.getWrittenMessages()).append("}");
		sb.append(",schedule:{bytes:").append(session.getScheduledWriteBytes())
		.append(",msgs:").append(session.getScheduledWriteMessages())
		.append("}}").append(end);
		return sb.toString();
	}
	public boolean isActiveTimeout(){
		if(isActive()){
			// Only busy or waiting entries can time out; for example, with a 10000 ms limit, an
			// entry stamped 12 seconds ago returns true.
			if(this.getIdleTime()>factory.sessionPool.maxActiveTime)
				return true;
			else
				return false;
		}
		else
			return false;
	}
	public long getMaxActiveTime(){ 
		return factory.sessionPool.maxActiveTime;
	}
	public SessionPool getSessionPool(){
		return factory.sessionPool;
	}
	public String getName(){
		return new StringBuilder(String.valueOf(factory.getName())).append("-").append(id).toString();
	}
	public long getIdleTime(){
		return System.currentTimeMillis()-useStamp.get();
	}
	public int hashCode(){
		return getName().hashCode();
	}
	public boolean equals(Object obj){
		if (this == obj)
	            return true;
	        if ((obj == null) || (getClass() != obj.getClass()))
	            return false;
		PooledSession other=(PooledSession)obj;
		if(factory==other.factory&&id==other.id)
			return true;
		else
			return false;
	}
	public void tick(){
		// Ticks go only to idle entries whose idle time exceeds the factory's tick interval; an
		// interval of zero or less turns ticking off.
		if(factory.tickIntervalSecond>0&&getIdleTime()>factory.tickIntervalSecond&&isStatus(Constants.STATUS_IDLE)){
			session.write(new TickMessage());
		}
	}
	synchronized boolean isStatus(int status){ 
		if(this.status.get()==status)
			return true;
		else
			return false;
	}
	synchronized void setStatus(int status){
		this.status.set(status);
		// Only the busy status refreshes the stamp, so time spent waiting for a response still
		// counts from when the entry became busy.
		if(status==Constants.STATUS_BUSY){
			useStamp.set(System.currentTimeMillis());
		}
	}
	public synchronized void close(){
		// The entry is handed to the factory on every call; status and stamp change only when it
		// was neither idle nor newly created.
		factory.putPool(this);
		if(isStatus(Constants.STATUS_IDLE)||isStatus(Constants.STATUS_INIT))
			return ;
		else{
			useStamp.set(System.currentTimeMillis());
			status.set(Constants.STATUS_IDLE);
		}
	}
	public synchronized void destroy(){
		// A second destroy does nothing; otherwise close(false) lets queued writes flush, and the
		// call blocks until the close finishes.
		if(isStatus(Constants.STATUS_DESTROIED))
			return;
		factory.removeFromPool(this);
		status.set(Constants.STATUS_DESTROIED);
		if(session.isConnected())
			session.close(false).awaitUninterruptibly();
	}
	@Override
	public int compareTo(PooledSession s)
	{
		if(s==null)
			return 1;
		if(factory.priority>s.factory.priority)
			return 1;
		else if(factory.priority<s.factory.priority)
			return -1;
		else{
			
			// Equal priorities fall back to id order; for example, ids 3 and 7 give -4, so the
			// lower id sorts first.
			return this.id-s.id;
		}
		
	}
}
