/*
 * Base for tasks that run one job over a changing set of objects, holding the state
 * DynamicTaskScheduler reads and writes: the object set, the future of the current schedule, the
 * last run time and an estimated period. The constructor adds the first object and derives
 * fixedRate from the expression, reading it directly from "fixedRate=N" or estimating it from the
 * cron fields. The scheduler compares that estimate with the idle time to decide whether a task
 * has stalled, and subclasses supply run(), usually iterating objSet.
 */
package com._21cn.framework.util.schedule;

import com._21cn.framework.util.StringUtil;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;

import org.apache.log4j.Logger;

/**
 * 可动态加入执行对象的Runnable，抽象类，子类形如：public void run(){ for(T obj:objSet){执行obj方法...} }
 */
public abstract class DynamicTaskSetRunnable<T> implements Runnable {

    protected static Logger               log            = Logger.getLogger(DynamicTaskSetRunnable.class);

    /**
     * Copy-on-write, so the scheduler can add and remove objects while run() iterates on a
     * scheduler thread; duplicate objects are kept once.
     */
    protected final Set<T>                objSet         = new CopyOnWriteArraySet<T>();

    protected ScheduledFuture<?>          future         = null;

    /**
     * Starts at construction; startSchedule resets it when the task is scheduled, and each run
     * refreshes it.
     */
    protected volatile long               lastRunStamp   = System.currentTimeMillis();

    /**
     * 0 means no estimate, and watchSchedule then skips the task.
     */
    protected long                        fixedRate      = 0;

    protected String                      scheduleExpress = "";

    protected DynamicTaskSetRunnable(T obj, String scheduleExpress) {
        if (!objSet.add(obj)) {
            log.warn("add failed:" + obj);
        }
        parseFixedRate(scheduleExpress);
    }

    /**
     * 解析调度表达式，得出fixedRate（millisecond）：
     * "fixedRate=300000"这类计划直接取设定值；
     * cron表达式（格式：s m h d M w）按秒、分、时、日字段中第一个含'/'或为'*'、'?'的字段估算；
     * 其后的字段（含月、周）只要有一个不是'*'或'?'，间隔就不均匀，无法估算
     * 
     * @param schedule
     */
    private void parseFixedRate(String schedule) {
        if (StringUtil.isEmpty(schedule)) {
            return;
        }
        scheduleExpress = schedule.trim();
        if (scheduleExpress.startsWith("fixedRate=")) {
            // 使用fixedRate调度
            fixedRate = Long.parseLong(scheduleExpress.substring("fixedRate=".length()));
        } else {
            // 使用cron调度
            String[] t = scheduleExpress.split(" ");
            // base steps through 1 s for seconds, 60 s for minutes, 3600 s for hours and 86400 s
            // for days as the field index grows.
            long base = 1000L;
            for (int i = 0; i < t.length; i++) {
                if (i == 1) {
                    base = base * 60;
                }
                if (i == 2) {
                    base = base * 60;
                }
                if (i == 3) {
                    base = base * 24;
                }
                if (i == 4) {// 月、周无法换算为fixedRate
                    return;
                }

                if (t[i].indexOf('/') > 0) {
                    fixedRate = restrictedAfter(t, i) ? 0 : Integer.parseInt(t[i].substring(t[i].indexOf("/") + 1)) * base;
                    return;
                } else if ("*".equals(t[i]) || "?".equals(t[i])) {
                    // Example: "0 0 * * * MON" reaches '*' in field 2, but "MON" follows, so
                    // fixedRate stays 0.
                    fixedRate = restrictedAfter(t, i) ? 0 : base;
                    return;
                }
            }
        }
    }

    /**
     * Whether a field after index i is anything but '*' or '?', e.g. the hours "9-17" or the
     * weekday "MON".
     */
    private static boolean restrictedAfter(String[] t, int i) {
        for (int j = i + 1; j < t.length; j++) {
            if (!"*".equals(t[j]) && !"?".equals(t[j])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public abstract void run();

    public long getLastRunStamp() {
        return lastRunStamp;
    }

    public long getIdleTime() {
        // Measured from construction until the scheduler resets lastRunStamp at start, then from
        // the latest run.
        return System.currentTimeMillis() - lastRunStamp;
    }

    @Override
    public String toString() {
        return "DynamicTaskSetRunnable[" + scheduleExpress + "]" + objSet;
    }
}
