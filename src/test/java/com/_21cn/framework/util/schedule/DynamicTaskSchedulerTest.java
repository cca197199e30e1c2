/*
 * Checks DynamicTaskScheduler on a two-thread Spring pool, with createTask overridden so that each
 * run appends its object set to runs. The tests cover grouping objects under one task, removal and
 * cancellation, deriving a fixed rate from cron, rejecting bad expressions, and watchSchedule
 * restarting idle tasks. The instance block wires and starts the pool before any test runs, and
 * stop shuts down the scheduler before the pool.
 */
package com._21cn.framework.util.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;

import org.junit.After;
import org.junit.Test;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

public class DynamicTaskSchedulerTest {

	private final List<String> runs = new CopyOnWriteArrayList<String>();

	private final ThreadPoolTaskScheduler pool = new ThreadPoolTaskScheduler();

	private final DynamicTaskScheduler<String> scheduler = new DynamicTaskScheduler<String>() {
		@Override
		protected DynamicTaskSetRunnable<String> createTask(String obj, String expr) {
			return new DynamicTaskSetRunnable<String>(obj, expr) {
				@Override
				public void run() {
					runs.addAll(objSet);
				}
			};
		}
	};

	{
		pool.setPoolSize(2);
		pool.initialize();
		scheduler.setScheduler(pool);
	}

	@After
	public void stop() {
		scheduler.destroy();
		pool.shutdown();
	}

	@Test
	public void groupsObjectsUnderOneTaskAndRemovesThem() throws Exception {
		scheduler.schedule("a", "fixedRate=50");
		scheduler.schedule("b", "fixedRate=50 ");
		// The expression "fixedRate=50" gives the task a 50 ms fixed rate.
		DynamicTaskSetRunnable<String> task = scheduler.getTask("fixedRate=50");
		assertEquals(50, task.fixedRate);
		Thread.sleep(300);
		assertTrue(runs.contains("a") && runs.contains("b"));

		assertTrue(scheduler.removeSchedule("a"));
		assertFalse(scheduler.removeSchedule("b"));
		assertNull(scheduler.getTask("fixedRate=50"));
		// Once both objects are removed, the task is gone and its future cancelled, so the run
		// count stays the same over the next 200 ms.
		assertTrue(task.future.isCancelled());
		int count = runs.size();
		Thread.sleep(200);
		assertEquals(count, runs.size());

		// a rate comes only from a cron whose later fields are all * or ?
		scheduler.schedule("d", "0 */5 * * * *");
		// Every 5 minutes is 5 * 60000 = 300000 ms.
		assertEquals(300000, scheduler.getTask("0 */5 * * * *").fixedRate);
		scheduler.schedule("e", "0 0 9 * * MON");
		assertEquals(0, scheduler.getTask("0 0 9 * * MON").fixedRate);
		scheduler.schedule("f", "0 0/30 9-17 * * *");
		assertEquals(0, scheduler.getTask("0 0/30 9-17 * * *").fixedRate);

		assertTrue(DynamicTaskScheduler.validateScheduleExpression("0 */5 * * * *"));
		assertFalse(DynamicTaskScheduler.validateScheduleExpression("0 * *"));
		scheduler.schedule("c", "bad cron");
		// An invalid expression schedules nothing.
		assertNull(scheduler.getTask("bad cron"));
	}

	@Test
	public void watchRestartsOnlyIdleTasks() throws Exception {
		scheduler.schedule("busy", "fixedRate=50");
		scheduler.schedule("hourly", "fixedRate=3600000");
		scheduler.schedule("monthly", "0 0 0 1 * *");
		DynamicTaskSetRunnable<String> busy = scheduler.getTask("fixedRate=50");
		DynamicTaskSetRunnable<String> hourly = scheduler.getTask("fixedRate=3600000");
		Thread.sleep(300);
		ScheduledFuture<?> busyFuture = busy.future;
		ScheduledFuture<?> hourlyFuture = hourly.future;
		ScheduledFuture<?> monthlyFuture = scheduler.getTask("0 0 0 1 * *").future;

		// This puts the last run 3661000 ms back, 61 seconds beyond the hourly period.
		hourly.lastRunStamp = System.currentTimeMillis() - 3600000 - 61000;
		scheduler.watchSchedule();
		// The busy task and the monthly cron task keep their futures. Only the overdue hourly task
		// is cancelled and rescheduled, and its idle time starts again.
		assertSame(busyFuture, busy.future);
		assertSame(monthlyFuture, scheduler.getTask("0 0 0 1 * *").future);
		assertNotSame(hourlyFuture, hourly.future);
		assertTrue(hourlyFuture.isCancelled());
		assertTrue(hourly.getIdleTime() < 60000);
	}
}
