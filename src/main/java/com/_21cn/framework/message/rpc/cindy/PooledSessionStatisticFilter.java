/*
 * A cindy session filter that counts bytes and messages in both directions and derives per-second
 * throughput. Built with a session, it counts only that session; built without one, it counts
 * every session passing through it. In single-session mode start and stop time each use with an
 * ElapsedTime stopwatch and add it to usedTime, with used counting the stops. In aggregate mode
 * PooledSession.close feeds elapsed units in through stop(long), and sessionStarted and
 * sessionClosed keep current, largest and cumulative session counts. getStatisticsInfo refreshes
 * throughput and renders all figures into one brace-delimited text block.
 */
package com._21cn.framework.message.rpc.cindy;

import com._21cn.framework.util.DateUtil;

import java.text.NumberFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.cindy.Packet;
import net.sf.cindy.Session;
import net.sf.cindy.SessionFilterAdapter;
import net.sf.cindy.SessionFilterChain;
import net.sf.cindy.util.ElapsedTime;

public class PooledSessionStatisticFilter extends SessionFilterAdapter
{
	/**
	 * Null selects aggregate mode; otherwise each callback compares the filter chain's session
	 * with this one by identity.
	 */
	private final Session session;

	/**
	 * usedTime holds ElapsedTime units, not milliseconds; used counts stop calls, whether or not
	 * time was measured.
	 */
	private AtomicLong usedTime = new AtomicLong(0);
	private AtomicInteger used = new AtomicInteger(0);
	
	/**
	 * Created only by the single-session constructor, so in aggregate mode start does nothing and
	 * the no-argument stop adds no time.
	 */
	private ElapsedTime elapsedTime = null;
	
	/**
	 * Construction time; base for getUpMinutes and the activeTime shown in the report.
	 */
	private long startStamp = System.currentTimeMillis();

	// First all counters should be 0.
	private double readBytesThroughput;

	private double writtenBytesThroughput;

	private double readMessagesThroughput;

	private double writtenMessagesThroughput;

	/**
	 * The largest values only ever rise; they keep the peak over all recalculations.
	 */
	private double largestReadBytesThroughput;

	private double largestWrittenBytesThroughput;

	private double largestReadMessagesThroughput;

	private double largestWrittenMessagesThroughput;

	private final AtomicLong readBytes = new AtomicLong(0);

	private final AtomicLong writtenBytes = new AtomicLong(0);

	private final AtomicLong readMessages = new AtomicLong(0);

	private final AtomicLong writtenMessages = new AtomicLong(0);

	/**
	 * Zero until the first packet in each direction; written by the packet callbacks without
	 * locking.
	 */
	private long lastReadTime;

	private long lastWriteTime;

	/**
	 * Counter snapshots from the last recalculation; throughput is the growth since them.
	 */
	private long lastReadBytes = 0;

	private long lastWrittenBytes = 0;

	private long lastReadMessages = 0;

	private long lastWrittenMessages = 0;

	private long lastThroughputCalculationTime = System.currentTimeMillis();

	/**
	 * Seconds; 0 turns recalculation off.
	 */
	private int throughputCalculationInterval = 3;

	private final Object throughputCalculationLock = new Object();

	/**
	 * Plain long, raised only inside throughputCalculationLock in sessionStarted.
	 */
	long largestManagedSessionCount = 0;

	final AtomicLong managedSessionCount = new AtomicLong(0);

	final AtomicLong cumulativeManagedSessionCount = new AtomicLong(0);
	
	
	/**
	 * Shared by all instances; one fraction digit, default locale.
	 */
	private static NumberFormat nf = NumberFormat.getInstance();
	
	static
	{
		nf.setMaximumFractionDigits(1);
	}
	
	public PooledSessionStatisticFilter()
	{
		this.session=null;
	}
	
	public PooledSessionStatisticFilter(Session session)
	{
		this.session=session;
		elapsedTime=new ElapsedTime();
	}

	public long getUpMinutes()
	{
		// Integer division: 150000 ms since start reports 2 minutes.
		return (System.currentTimeMillis()-startStamp)/(1000L*60);
	}
	
	public long getStartStamp()
	{
		return startStamp;
	}
	
	/**
	 * The last time at which at least one I/O occurred.
	 */
	public final long getLastIoTime()
	{
		return Math.max(lastReadTime, lastWriteTime);
	}

	/**
	 * The last time at which read occurred.
	 */
	public final long getLastReadTime()
	{
		return lastReadTime;
	}

	/**
	 * The last time at which write occurred.
	 */
	public final long getLastWriteTime()
	{
		return lastWriteTime;
	}

	/**
	 * Return the largest number of connections managed by this service
	 * statistics.
	 */
	public long getLargestManagedSessionCount()
	{
		return largestManagedSessionCount;
	}

	/**
	 * Return the number of connections managed by this service statistics.
	 */
	public long getManagedSessionCount()
	{
		return managedSessionCount.get();
	}

	/**
	 * Return the cumulative number of connections managed by this service
	 * statistics since it was activated.
	 */
	public long getCumulativeManagedSessionCount()
	{
		return cumulativeManagedSessionCount.get();
	}

	/**
	 * Return the number of bytes read.
	 */
	public final long getReadBytes()
	{
		return readBytes.get();
	}

	/**
	 * Return the number of bytes written.
	 */
	public final long getWrittenBytes()
	{
		return writtenBytes.get();
	}

	/**
	 * Return the number of message read.
	 */
	public final long getReadMessages()
	{
		return readMessages.get();
	}

	/**
	 * Return the number of message written.
	 */
	public final long getWrittenMessages()
	{
		return writtenMessages.get();
	}

	/**
	 * Return the number of bytes read by seconds.
	 */
	public final double getReadBytesThroughput()
	{
		return readBytesThroughput;
	}

	/**
	 * Return the number of bytes written by seconds.
	 */
	public final double getWrittenBytesThroughput()
	{
		return writtenBytesThroughput;
	}

	/**
	 * Return the number of messages read by seconds.
	 */
	public final double getReadMessagesThroughput()
	{
		return readMessagesThroughput;
	}

	/**
	 * Return the number of messages written by seconds.
	 */
	public final double getWrittenMessagesThroughput()
	{
		return writtenMessagesThroughput;
	}

	/**
	 * Return the largest number of bytes read by seconds.
	 */
	public final double getLargestReadBytesThroughput()
	{
		return largestReadBytesThroughput;
	}

	/**
	 * Return the largest number of bytes written by seconds.
	 */
	public final double getLargestWrittenBytesThroughput()
	{
		return largestWrittenBytesThroughput;
	}

	/**
	 * Return the largest number of messages read by seconds.
	 */
	public final double getLargestReadMessagesThroughput()
	{
		return largestReadMessagesThroughput;
	}

	/**
	 * Return the largest number of messages written by seconds.
	 */
	public final double getLargestWrittenMessagesThroughput()
	{
		return largestWrittenMessagesThroughput;
	}

	/**
	 * Return the interval (seconds) between each throughput calculation. The
	 * default value is <tt>3</tt> seconds.
	 */
	public final int getThroughputCalculationInterval()
	{
		return throughputCalculationInterval;
	}

	/**
	 * Return the interval (ms) between each throughput calculation. The default
	 * value is <tt>3</tt> seconds.
	 */
	public final long getThroughputCalculationIntervalInMillis()
	{
		return throughputCalculationInterval * 1000L;
	}

	/**
	 * Sets the interval (seconds) between each throughput calculation. The
	 * default value is <tt>3</tt> seconds.
	 */
	public final void setThroughputCalculationInterval(int throughputCalculationInterval)
	{
		// Zero is accepted and disables updateThroughput; only negative values are rejected.
		if (throughputCalculationInterval < 0)
		{
			throw new IllegalArgumentException("throughputCalculationInterval: " + throughputCalculationInterval);
		}

		this.throughputCalculationInterval = throughputCalculationInterval;
	}

	/**
	 * Updates all statistic properties related with throughput. Invoked by
	 * {@link #getStatisticsInfo()}.
	 */
	public void updateThroughput(long currentTime)
	{
		synchronized (throughputCalculationLock)
		{
			// Milliseconds since the last recalculation, narrowed to int.
			int interval = (int) (currentTime - lastThroughputCalculationTime);

			long minInterval = getThroughputCalculationIntervalInMillis();
			// Example: with the default 3 s interval, a call 2000 ms after the last one changes
			// nothing and keeps the old baseline, so the next accepted call averages over the
			// whole span.
			if (minInterval == 0L || interval < minInterval)
			{
				return;
			}

			if (interval == 0)
			{
				return;
			}

			long readBytes = this.readBytes.get();
			long writtenBytes = this.writtenBytes.get();
			long readMessages = this.readMessages.get();
			long writtenMessages = this.writtenMessages.get();

			// Example: 6000 more bytes read over an interval of 3000 ms gives 6000 * 1000.0 / 3000
			// = 2000.0 bytes per second.
			readBytesThroughput = (readBytes - lastReadBytes) * 1000.0 / interval;
			writtenBytesThroughput = (writtenBytes - lastWrittenBytes) * 1000.0 / interval;
			readMessagesThroughput = (readMessages - lastReadMessages) * 1000.0 / interval;
			writtenMessagesThroughput = (writtenMessages - lastWrittenMessages) * 1000.0 / interval;

			if (readBytesThroughput > largestReadBytesThroughput)
			{
				largestReadBytesThroughput = readBytesThroughput;
			}

			if (writtenBytesThroughput > largestWrittenBytesThroughput)
			{
				largestWrittenBytesThroughput = writtenBytesThroughput;
			}

			if (readMessagesThroughput > largestReadMessagesThroughput)
			{
				largestReadMessagesThroughput = readMessagesThroughput;
			}

			if (writtenMessagesThroughput > largestWrittenMessagesThroughput)
			{
				largestWrittenMessagesThroughput = writtenMessagesThroughput;
			}

			// The snapshot and time are taken together under the lock, so the next rate starts
			// where this one ended.
			lastReadBytes = readBytes;
			lastWrittenBytes = writtenBytes;
			lastReadMessages = readMessages;
			lastWrittenMessages = writtenMessages;

			lastThroughputCalculationTime = currentTime;
		}
	}

	public double getAvgReceiveSpeed()
	{
		// No measured time yields 0.0 rather than a division by zero; the three average speeds
		// share this guard.
		if(usedTime.get()==0)
			return 0.0;
		
		return readBytes.doubleValue()/getUsedTime();
	}

	public double getAvgSendSpeed()
	{
		if(usedTime.get()==0)
			return 0.0;
		
		return writtenBytes.doubleValue()/getUsedTime();
	}
	
	public double getAvgTotalSpeed()
	{
		if(usedTime.get()==0)
			return 0.0;
		
		return (readBytes.doubleValue()+writtenBytes.doubleValue())/getUsedTime();
	}

	public double getUsedTime()
	{
		// Turns accumulated ElapsedTime units into the seconds shown as elapsedSeconds, dividing
		// by ElapsedTime.getTimeUnit() and then by 1000.
		return usedTime.doubleValue()/ElapsedTime.getTimeUnit()/1000.0;
	}
	
	public static long getUsedTimeUnit()
	{
		return ElapsedTime.getTimeUnit();
	}
	
	public String getStatisticsInfo()
	{
		// Throughput is refreshed first, but only when the interval has passed; otherwise the
		// report shows the previous rates.
		updateThroughput(System.currentTimeMillis());
		
		StringBuffer sb=new StringBuffer();
		String end="\n";
		
		// Header: number of stops, accumulated seconds, minutes since construction and
		// construction time.
		sb.append("{used:").append(used.get()).append(",elapsedSeconds:").append(nf.format(getUsedTime()))
			.append(",upMinutes:").append(getUpMinutes())
			.append(",activeTime:").append(DateUtil.formatDate(new Date(getStartStamp()),"yyyy-MM-dd hh:mm:ss")).append(",")
			.append(end);
		
		// Session counts are kept only in aggregate mode, so only that mode reports them.
		if(session==null)
		{
			sb.append("{sessionCount:{max:")
				.append(getLargestManagedSessionCount()).append(",cur:")
				.append(getManagedSessionCount()).append(",total:")
				.append(getCumulativeManagedSessionCount()).append("},")
				.append(end);
		}
			
		sb.append("read:{speed:{maxBps:")
			.append(nf.format(getLargestReadBytesThroughput())).append(",maxMps:")
			.append(nf.format(getLargestReadMessagesThroughput()));
		
		sb.append(",curBps:")
			.append(nf.format(getReadBytesThroughput())).append(",curMps:")
			.append(nf.format(getReadMessagesThroughput())).append("},");
		
		sb.append("count:{bytes:")
			.append(getReadBytes()).append(",msgs:")
			.append(getReadMessages()).append("}},")
			.append(end);
		
		
		sb.append("write:{speed:{maxBps:")
			.append(nf.format(getLargestWrittenBytesThroughput())).append(",maxMps:")
			.append(nf.format(getLargestWrittenMessagesThroughput()));
		
		sb.append(",curBps:")
			.append(nf.format(getWrittenBytesThroughput())).append(",curMps:")
			.append(nf.format(getWrittenMessagesThroughput())).append("},");
		
		sb.append("count:{bytes:")
			.append(getWrittenBytes()).append(",msgs:")
			.append(getWrittenMessages()).append("}}");
		
		return sb.toString();
	}
	
	/**
	 * Resets the stopwatch; PooledSession.setStatus(ACTIVE) calls it, and so does sessionStarted
	 * for the filter's own session.
	 */
	public void start()
	{
		if(elapsedTime!=null)
			elapsedTime.reset();
	}
	
	/**
	 * Returns the measured units so PooledSession.close can pass the same figure to the factory
	 * and pool filters; used grows even when there is no stopwatch and 0 is returned.
	 */
	public long stop()
	{
		long elapsedTimeUnits=0;
		
		if(elapsedTime!=null)
		{
			elapsedTimeUnits=elapsedTime.getElapsedTimeUnits();
			usedTime.addAndGet(elapsedTimeUnits);
		}
		
		used.incrementAndGet();
		
		return elapsedTimeUnits;
	}
	
	/**
	 * Only positive units are added, but each call still counts one use.
	 */
	public void stop(long elapsedTimeUnits)
	{
		if(elapsedTimeUnits>0)
		{
			usedTime.addAndGet(elapsedTimeUnits);
		}
		
		used.incrementAndGet();
	}
	
	public void sessionStarted(SessionFilterChain filterChain) throws Exception
	{
		if (session == filterChain.getSession())
		{
			this.start();
		}
		
		if (session == null)
		{
			// Cumulative grows on every start; current and largest are updated together under the
			// lock so the peak comparison sees a consistent count.
			cumulativeManagedSessionCount.incrementAndGet();

			synchronized (throughputCalculationLock)
			{
				managedSessionCount.incrementAndGet();

				if (managedSessionCount.get() > largestManagedSessionCount)
				{
					largestManagedSessionCount = managedSessionCount.get();
				}
			}
		}

		super.sessionStarted(filterChain);
	}

	public void objectReceived(SessionFilterChain filterChain, Object obj) throws Exception
	{
		if (session == null || session == filterChain.getSession())
		{
			readMessages.incrementAndGet();
		}

		super.objectReceived(filterChain, obj);
	}

	public void objectSent(SessionFilterChain filterChain, Object obj) throws Exception
	{
		if (session == null || session == filterChain.getSession())
		{
			writtenMessages.incrementAndGet();
		}

		super.objectSent(filterChain, obj);
	}

	public void sessionClosed(SessionFilterChain filterChain) throws Exception
	{
		if (session == filterChain.getSession())
		{
			this.stop();
		}
		
		if (session == null)
		{
			// Only the current count drops; largest and cumulative keep their values.
			managedSessionCount.decrementAndGet();
		}

		super.sessionClosed(filterChain);
	}

	public void packetReceived(SessionFilterChain filterChain, Packet packet) throws Exception
	{
		if (session == null || session == filterChain.getSession())
		{
			// Bytes are the packet content's remaining() at the moment this filter sees it, and
			// the read time is stamped with it.
			readBytes.addAndGet(packet.getContent().remaining());
			lastReadTime = System.currentTimeMillis();
		}

		super.packetReceived(filterChain, packet);
	}

	public void packetSent(SessionFilterChain filterChain, Packet packet) throws Exception
	{
		if (session == null || session == filterChain.getSession())
		{
			// Same accounting for outgoing packets, stamping lastWriteTime.
			writtenBytes.addAndGet(packet.getContent().remaining());
			lastWriteTime = System.currentTimeMillis();
		}

		super.packetSent(filterChain, packet);
	}
}
