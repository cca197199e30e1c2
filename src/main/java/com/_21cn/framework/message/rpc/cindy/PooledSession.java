/*
 * Wraps one cindy Session as a pool member, tracking its lifecycle in an atomic status and its
 * last use in a time stamp. The owning SessionFactory supplies the pool, tick interval, priority
 * and name prefix, while id tells members of one factory apart; equals, hashCode and compareTo all
 * rest on factory and id. setStatus(STATUS_ACTIVE) refreshes the stamp and starts per-session
 * statistics. close stops statistics at session, factory and pool level, hands the member back via
 * putPool and marks it READY unless it was READY or INITING already. destroy removes it from the
 * pool and closes the underlying session.
 */
package com._21cn.framework.message.rpc.cindy;

import com._21cn.framework.message.rpc.TickMessage;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.cindy.Session;

/**
 * 基于Session的通信池：PooledSession<br/>
 * 基于cindy的Session实现，支持通信的心跳检查。
 * 
 */
public class PooledSession implements Comparable<PooledSession>
{
	/**
	 * Both negative states make isValid false; ACTIVE and WAITRESPONSE both count as in use for
	 * isActive and isActiveTimeout.
	 */
	public static final int STATUS_CLOSED = -3;
	public static final int STATUS_FREED = -2;

	public static final int STATUS_INITING = 0;
	public static final int STATUS_READY = 2;

	public static final int STATUS_ACTIVE = 3;
	public static final int STATUS_WAITRESPONSE = 4;

	Session session = null;

	SessionFactory factory = null;

	int id = 0;

	/**
	 * Atomic, yet the package-level accessors isStatus and setStatus are also synchronized on this
	 * object.
	 */
	private AtomicInteger status = new AtomicInteger(STATUS_INITING);
	private AtomicLong useStamp = new AtomicLong(System.currentTimeMillis());

	PooledSessionStatisticFilter statisticFilter = null;

	/**
	 * Requires a usable status, a started session and a factory; a member with no session or
	 * factory is never valid.
	 */
	public boolean isValid()
	{
		if (isStatus(STATUS_CLOSED) || isStatus(STATUS_FREED))
			return false;
		if (session != null && session.isStarted() && factory != null)
			return true;

		return false;
	}

	public boolean isActive()
	{
		if (!isStatus(STATUS_ACTIVE) && !isStatus(STATUS_WAITRESPONSE))
			return false;

		return true;
	}

	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		ret.append("{").append(getName()).append(",status:").append(status.get());

		if (statisticFilter != null)
			ret.append(",").append(statisticFilter.getStatisticsInfo());

		ret.append("}");

		return ret.toString();
	}

	/**
	 * Only in-use members can time out. Example: with maxActiveTime 10000 and the stamp set 12000
	 * ms ago while in WAITRESPONSE, this returns true; a READY member returns false however long
	 * it idles.
	 */
	public boolean isActiveTimeout()
	{
		if (isActive())
		{
			if (getIdleTime() > factory.sessionPool.maxActiveTime)
				return true;
			else
				return false;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Needs factory set; with a null factory this and the other factory-based getters throw.
	 */
	public long getMaxActiveTime()
	{
		return factory.sessionPool.maxActiveTime;
	}

	public SessionPool getSessionPool()
	{
		return factory.sessionPool;
	}

	/**
	 * Example: id 3 gives the factory name followed by "-3".
	 */
	public String getName()
	{
		return factory.getName() + "-" + id;
	}

	public long getIdleTime()
	{
		return System.currentTimeMillis() - useStamp.get();
	}

	public int hashCode()
	{
		return getName().hashCode();
	}

	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if ((obj == null) || (getClass() != obj.getClass()))
			return false;

		PooledSession other = (PooledSession) obj;
		if (factory != other.factory || id != other.id)
			return false;

		return true;
	}

	/**
	 * Heartbeat: a TickMessage goes out only on a READY member whose idle time exceeds
	 * factory.tickIntervalSecond, and a value of 0 or less turns ticks off.
	 */
	public void tick()
	{
		if (factory.tickIntervalSecond > 0 && getIdleTime() > factory.tickIntervalSecond && isStatus(STATUS_READY))
		{
			session.send(new TickMessage());
		}
	}

	synchronized boolean isStatus(int status)
	{
		if (this.status.get() == status)
			return true;
		else
			return false;

	}

	/**
	 * Only the switch to ACTIVE restamps and restarts the stopwatch; every other status is set
	 * without touching them.
	 */
	synchronized void setStatus(int status)
	{
		this.status.set(status);

		if (status == STATUS_ACTIVE)
		{
			useStamp.set(System.currentTimeMillis());
			if (statisticFilter != null)
			{
				statisticFilter.start();
			}
		}
	}

	/**
	 * The per-session stopwatch is stopped first so its elapsed units can be added to the factory
	 * and pool filters. putPool runs before the status change.
	 */
	public synchronized void close()
	{
		long elapsedTimeUnits = 0;

		if (statisticFilter != null)
		{
			elapsedTimeUnits = statisticFilter.stop();
		}

		if (factory.statisticFilter != null)
		{
			factory.statisticFilter.stop(elapsedTimeUnits);
		}

		if (factory.sessionPool != null && factory.sessionPool.statisticFilter != null)
		{
			factory.sessionPool.statisticFilter.stop(elapsedTimeUnits);
		}

		factory.putPool(this);

		// A member already READY or INITING keeps its status and stamp.
		if (isStatus(STATUS_READY) || isStatus(STATUS_INITING))
		{
			return;
		}

		useStamp.set(System.currentTimeMillis());
		status.set(STATUS_READY);
	}

	public synchronized void destroy()
	{
		// A second call returns at once, so destroy runs its removal and close only once per
		// member.
		if (isStatus(STATUS_CLOSED))
		{
			return;
		}

		factory.removeFromPool(this);
		status.set(STATUS_CLOSED);
		if (session.isStarted())
			session.close().complete();
	}

	/**
	 * Lower factory priority sorts first, then lower id; example: equal priorities with ids 2 and
	 * 5 give 2 - 5 = -3; a null other sorts before this.
	 */
	public int compareTo(PooledSession other)
	{
		if (other == null)
			return 1;

		if (this.factory.priority > other.factory.priority)
			return 1;
		else if (this.factory.priority < other.factory.priority)
			return -1;
		else
			return this.id - other.id;
	}
}
