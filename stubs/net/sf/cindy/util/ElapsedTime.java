/*
 * Stand-in for the cindy networking library (net.sf.cindy), which no registry serves: only the
 * members the project calls, written from its callers, over plain java.net sockets.
 */
package net.sf.cindy.util;

/** Time since creation or the last reset, in nanoseconds. */
public class ElapsedTime {
	private long start = System.nanoTime();

	public void reset() {
		start = System.nanoTime();
	}

	public long getElapsedTimeUnits() {
		return System.nanoTime() - start;
	}

	/** units in one millisecond */
	public static long getTimeUnit() {
		return 1000000L;
	}
}
