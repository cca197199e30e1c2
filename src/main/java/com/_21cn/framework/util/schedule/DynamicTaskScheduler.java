/*
 * Groups objects of type T by their trimmed schedule expression, so that all objects sharing an
 * expression are served by one DynamicTaskSetRunnable, which a Spring TaskScheduler runs either at
 * a fixed rate or on a cron trigger. schedule() validates the expression and detaches the object
 * from any task that held it. It then either adds the object to the live task for that expression
 * or builds a new task through the subclass's createTask and starts it. removeSchedule cancels and
 * drops a task once its object set is empty, and watchSchedule, when called repeatedly, restarts
 * any task whose idle time exceeds its estimated rate by more than a minute. The scheduler must be
 * set before the first schedule call, and taskMap is a plain HashMap shared by all these methods.
 */
package com._21cn.framework.util.schedule;

import com._21cn.framework.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronSequenceGenerator;
import org.springframework.scheduling.support.CronTrigger;

/**
 * 基于任务归类的任务调度器
 */
public abstract class DynamicTaskScheduler<T> {

    protected Logger                                      log             = Logger.getLogger(this.getClass());
                                                                           
    /**
     * Keyed by the trimmed expression; removal looks entries up by task.scheduleExpress, so that
     * value must match the key the task was stored under.
     */
    private Map<String, DynamicTaskSetRunnable<T>>        taskMap         = new HashMap<String, DynamicTaskSetRunnable<T>>();

    private TaskScheduler                                 scheduler;

    protected static final long                           ONE_MINUTE      = 60 * 1000L;

    public TaskScheduler getScheduler() {
        return scheduler;
    }

    public void setScheduler(TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * 监控schedule空闲时间，如果超过fixedRate，报警及重新调度
     */
    public void watchSchedule() {
        log.info("watchTask...");
        for (DynamicTaskSetRunnable<T> task : taskMap.values()) {
            log.debug("task:" + task + ",fixedRate:" + task.fixedRate + ",idleTime:" + task.getIdleTime());
            // Only tasks with an estimated rate between 1 ms and 31 days are watched; a cron task
            // whose rate could not be estimated keeps 0 and is skipped. Example: with
            // fixedRate=300000 the task is restarted once idle time exceeds 360000 ms.
            if (task.fixedRate > 0 && task.fixedRate <= 31 * 24 * 60 * 60 * 1000L && task.getIdleTime() > task.fixedRate
                    + ONE_MINUTE) {
                log.warn("restart schedule:" + task + ",fixedRate:" + task.fixedRate + ",idleTime:"
                        + task.getIdleTime());
                // A failed restart has already removed the task from taskMap inside startSchedule,
                // so iteration over values() stops at once rather than advancing an iterator over
                // a modified HashMap.
                if (!startSchedule(task)) {
                    break;
                }
            }
        }
    }

    /**
     * 根据调度表达式开始调度
     */
    private boolean startSchedule(final DynamicTaskSetRunnable<T> task) {
        if (task == null) {
            log.debug("no task:" + task);
            return false;
        }
        try {
            // Each run refreshes the idle clock; a restart replaces the old schedule.
            Runnable run = new Runnable() {
                public void run() {
                    task.lastRunStamp = System.currentTimeMillis();
                    task.run();
                }
            };
            if (task.future != null) {
                // false lets a run already in progress finish instead of interrupting it.
                task.future.cancel(false);
            }
            // The same prefix test as parseFixedRate decides the mode; CronTrigger throws on a
            // malformed expression, which lands in the catch below.
            if (task.scheduleExpress.startsWith("fixedRate=")) {
                // 使用fixedRate调度
                task.future = scheduler.scheduleAtFixedRate(run, task.fixedRate);
            } else {
                // 使用cron调度
                task.future = scheduler.schedule(run, new CronTrigger(task.scheduleExpress));
            }
            // Reset here so the next watch does not see the old idle time and restart the task
            // again straight away.
            task.lastRunStamp = System.currentTimeMillis();
            log.debug("task:" + task + ",fixedRate:" + task.fixedRate + ",idleTime:" + task.getIdleTime()
                    + ",isCancelled:" + task.future.isCancelled() + ",isDone:" + task.future.isDone());
            return true;
        } catch (Exception e) {
            log.warn("start scheule error:" + e);
            // Dropping the entry lets a later schedule call for this expression build a fresh
            // task.
            taskMap.remove(task.scheduleExpress);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 开始调度
     * 
     * @param obj
     *            调度任务
     * @param scheduleExpress
     *            调度表达式
     */
    public void schedule(T obj, String scheduleExpress) {
        // An invalid expression is only logged, and because removal comes after this check, the
        // object keeps whatever schedule it already had.
        if (!validateScheduleExpression(scheduleExpress)) {
            log.error("error cronExpression:" + scheduleExpress);
            return;
        }

        // 先清除obj对应的schedule
        this.removeSchedule(obj);

        // The key uses the trimmed form, so "0 * * * * *" with or without surrounding spaces
        // shares one task.
        scheduleExpress = scheduleExpress.trim();

        DynamicTaskSetRunnable<T> task = taskMap.get(scheduleExpress);
        if (task != null) {
            log.debug("task:" + task + ",idleTime:" + task.getIdleTime());
            if (task.future != null) {
                log.debug("task.future isCancelled:" + task.future.isCancelled() + ",isDone:" + task.future.isDone());
                // A future that is neither cancelled nor done means the task is still scheduled,
                // so the object joins its set and is picked up on a later run; objSet is
                // copy-on-write, so adding during a run is allowed.
                if (!task.future.isCancelled() && !task.future.isDone()) {
                    // 任务没有结束
                    task.objSet.add(obj);
                    log.debug("add obj:" + obj);
                    return;
                }
            }
        }
        // 如果没有对应的任务或已经调度结束
        task = createTask(obj, scheduleExpress);
        // If starting fails the new task is not stored, and obj is left with no schedule.
        if (startSchedule(task)) {
            // 启动schedule成功
            taskMap.put(scheduleExpress, task);
        }
    }

    /**
     * 根据obj删除schedule
     * 
     * @param obj
     * @return 对应的schedule因无其它obj而被取消时返回false，否则返回true
     */
    public boolean removeSchedule(T obj) {
        log.debug("remove:" + obj);

        // 检查是否属于Schedule，并根据obj删除(如果无其它obj)
        for (DynamicTaskSetRunnable<T> task : taskMap.values()) {
            // Every task is checked; the loop ends early only when a removal empties a task's set.
            boolean ret = task.objSet.remove(obj);
            if (ret) {
                log.debug("removed:" + obj);
                if (task.objSet.isEmpty()) {
                    // 如果没有obj对应，删除schedule
                    log.warn("no obj,will be canceled: " + task.scheduleExpress);
                    if (task.future != null) {
                        // true may interrupt a run in progress, unlike the restart path, which
                        // lets it finish.
                        task.future.cancel(true);
                    }
                    taskMap.remove(task.scheduleExpress);
                    // Returning right after the map removal keeps the loop from advancing its
                    // iterator over the modified map.
                    return false;
                }
            }
        }
        return true;
    }

    protected abstract DynamicTaskSetRunnable<T> createTask(T obj, String scheduleExpress);

    /**
     * 验证调度表达式，支持cron表达式如"0 * * * * *"（格式：s m h d M w），
     * 也支持"fixedRate=300000"这类计划（millisecond）
     */
    public static boolean validateScheduleExpression(String scheduleExpression) {
        if (StringUtil.isEmpty(scheduleExpression)) {
            return false;
        }
        // Only cron expressions are checked here, by building a CronSequenceGenerator, which
        // throws on a malformed six-field expression; the number after "fixedRate=" is parsed only
        // when the task is built.
        if (!scheduleExpression.startsWith("fixedRate=")) {
            try {
                new CronSequenceGenerator(scheduleExpression, TimeZone.getDefault());
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    public DynamicTaskSetRunnable<T> getTask(String scheduleExpress) {
        // Trimmed to match the keys used by schedule; a null argument throws NullPointerException.
        return taskMap.get(scheduleExpress.trim());
    }

    @PreDestroy
    public void destroy() {
        log.info("destory...");
        for (DynamicTaskSetRunnable<T> task : taskMap.values()) {
            // Called by the container through @PreDestroy; each future is cancelled with
            // interruption before the map is cleared.
            task.future.cancel(true);
        }
        taskMap.clear();
    }
}
