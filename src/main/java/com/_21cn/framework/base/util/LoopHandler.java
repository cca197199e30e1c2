/*
 * Works through the half-open range [startLoop, endLoop) with several threads that all run this
 * one object. Each thread repeatedly claims a chunk from the synchronized loopGetRange and passes
 * it to loopDoRange until null comes back; loopProcess starts numThreads such threads and joins
 * them all. The default loopGetRange hands out the whole remainder at once, so only one thread
 * gets work unless a subclass returns smaller chunks.
 */
package com._21cn.framework.base.util;

/**
 * 多线程分段处理一个整数区间[startLoop, endLoop)：每个线程反复取一段(loopGetRange)交给loopDoRange处理，
 * 直到区间处理完。
 */
public abstract class LoopHandler implements Runnable {
	protected int startLoop;
	protected int endLoop;
	/**
	 * Next unclaimed value; read and advanced only under the object's lock in loopGetRange.
	 */
	protected int curLoop;
	protected int numThreads;
	private boolean daemon;

	public LoopHandler(int start, int end, int threads, boolean daemon) {
		this.startLoop = start;
		this.curLoop = start;
		this.endLoop = end;
		this.numThreads = threads;
		this.daemon = daemon;
	}

	/**
	 * 下一段，处理完时返回null。默认剩下的整段一次取完，子类可改写分段方式。
	 */
	protected synchronized LoopRange loopGetRange() {
		if (curLoop >= endLoop) {
			return null;
		}
		LoopRange range = new LoopRange();
		range.start = curLoop;
		range.end = endLoop;
		// Claiming the rest makes later calls return null; for [0, 100) the first caller gets 0 to
		// 100.
		curLoop = endLoop;
		return range;
	}

	/**
	 * 处理一段：从start(含)到end(不含)
	 */
	public abstract void loopDoRange(int start, int end);

	public void run() {
		LoopRange range;
		// loopDoRange runs concurrently in every thread, so it must guard any shared state itself.
		while ((range = loopGetRange()) != null) {
			loopDoRange(range.start, range.end);
		}
	}

	/**
	 * 用numThreads个线程处理整个区间，全部完成后返回
	 */
	public void loopProcess() throws InterruptedException {
		Thread[] threads = new Thread[numThreads];
		for (int i = 0; i < numThreads; i++) {
			threads[i] = new Thread(this);
			threads[i].setDaemon(daemon);
			threads[i].start();
		}
		for (Thread thread : threads) {
			// Waits for every thread in start order; an interrupt here throws before the remaining
			// joins.
			thread.join();
		}
	}
}
