package com._21cn.framework.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 简单线程池: an unbounded queue in front of the threads, and a count of the tasks that were
 * handed in and have not finished yet.
 */
public class SimpleThreadPool extends ThreadPoolExecutor {

	private int taskBalance = 0;

	/**
	 * @param keepAlive seconds an idle thread above corePoolSize is kept
	 */
	public SimpleThreadPool(int corePoolSize, int maximumPoolSize, long keepAlive) {
		super(corePoolSize, maximumPoolSize, keepAlive, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
	}

	public static SimpleThreadPool createSingleThread() {
		return new SimpleThreadPool(1, 1, 10L);
	}

	@Override
	public void execute(Runnable command) {
		synchronized (this) {
			taskBalance++;
		}
		try {
			super.execute(command);
		} catch (RuntimeException e) {
			finished();
			throw e;
		}
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		finished();
	}

	private synchronized void finished() {
		taskBalance--;
		notifyAll();
	}

	/**
	 * Tasks handed in and not finished yet, queued or running.
	 */
	public synchronized int getTaskBalance() {
		return taskBalance;
	}

	/**
	 * Blocks until every task handed in so far has finished.
	 */
	public synchronized void waitCompleted() {
		while (taskBalance > 0) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
