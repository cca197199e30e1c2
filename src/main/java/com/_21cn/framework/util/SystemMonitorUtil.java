/*
 * Collects a snapshot of JVM and operating-system metrics from the platform management beans and
 * returns it as a two-level map keyed by section name, then metric name. The beans are fetched
 * once into static fields, and getSystemStatus reads load, memory, thread and class-loading
 * figures from them; Unix-only figures are added only when the OS bean is the Unix variant. Sizes
 * become truncated megabyte or kilobyte strings and times become strings with units. The highest
 * load average and when it was seen persist in static state across calls until resetMonitorStaus
 * clears them along with the thread bean's peak count.
 */
package com._21cn.framework.util;

import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import sun.management.HotspotClassLoadingMBean;
import sun.management.ManagementFactoryHelper;

/**
 * 类功能描述：捕获系统信息的工具类.
 */
public class SystemMonitorUtil {
	private static MemoryMXBean mbean = ManagementFactoryHelper.getMemoryMXBean();
	private static OperatingSystemMXBean osBean = ManagementFactory
			.getOperatingSystemMXBean();
	/**
	 * Stays null when the OS bean is not the Unix variant; getSystemStatus then skips every
	 * Unix-only entry.
	 */
	private static UnixOperatingSystemMXBean uosBean = null;
	private static ClassLoadingMXBean clBean = ManagementFactoryHelper
			.getClassLoadingMXBean();
	private static HotspotClassLoadingMBean hclBean = ManagementFactoryHelper
			.getHotspotClassLoadingMBean();
	private static ThreadMXBean tbean = ManagementFactoryHelper.getThreadMXBean();
	/**
	 * A Long, so long values divided by it use integer division and truncate, e.g. 1,572,864 bytes
	 * gives "1m".
	 */
	private static final Long oneMega = 1024l * 1024;
	/**
	 * Nanoseconds per second as a float, so CPU times keep fractions, e.g. 2,500,000,000 ns gives
	 * "2.5s".
	 */
	private static final float oneSecond = 1000f * 1000 * 1000;
	private static final float oneMillisSecond = 1000f * 1000;

	/**
	 * Highest load average seen by getSystemStatus since class loading or the last reset;
	 * maxLoadStamp records when it was reached.
	 */
	private static double maxLoad = 0;
	private static long maxLoadStamp = System.currentTimeMillis();

	static {
		if (osBean instanceof UnixOperatingSystemMXBean) {
			uosBean = (UnixOperatingSystemMXBean) osBean;
		}
	}

	/**
	 * Starts a new observation window, so any positive load on the next getSystemStatus call
	 * becomes the new maximum.
	 */
	public static void resetMonitorStaus() {
		maxLoad = 0;
		maxLoadStamp = System.currentTimeMillis();
		tbean.resetPeakThreadCount();
	}

	public static MapValueMap<String, String, Object> getSystemStatus() {
		// Uses the calling thread's id, so only that thread's details are included.
		return getSystemStatus(Thread.currentThread().getId());
	}

	public static MapValueMap<String, String, Object> getSystemStatus(
			long threadId) {
		MapValueMap<String, String, Object> result = MapValueMap
				.newTreeMapValueTreeMap();
		MemoryUsage heap = mbean.getHeapMemoryUsage();
		MemoryUsage nonHeap = mbean.getNonHeapMemoryUsage();

		// The load average is negative when the platform cannot report it, so the maximum and its
		// timestamp are then left unchanged.
		double load = osBean.getSystemLoadAverage();
		if (maxLoad < load) {
			maxLoad = load;
			maxLoadStamp = System.currentTimeMillis();
		}
		result.put("operatingSystem", "arch", osBean.getArch());
		result.put("operatingSystem", "availableProcessors",
				osBean.getAvailableProcessors());
		result.put("operatingSystem", "name", osBean.getName());
		result.put("operatingSystem", "version", osBean.getVersion());
		result.put("operatingSystem", "systemLoadAverage", load);
		result.put("operatingSystem", "maxLoad", maxLoad);
		result.put("operatingSystem", "maxLoadStamp", new Date(maxLoadStamp));

		if (uosBean != null) {
			result.put("operatingSystem", "committedVirtualMemorySize",
					uosBean.getCommittedVirtualMemorySize() / oneMega
							+ "m");
			result.put("operatingSystem", "freePhysicalMemorySize",
					uosBean.getFreePhysicalMemorySize() / oneMega
							+ "m");
			result.put("operatingSystem", "freeSwapSpaceSize",
					uosBean.getFreeSwapSpaceSize() / oneMega + "m");
			result.put("operatingSystem", "maxFileDescriptorCount",
					uosBean.getMaxFileDescriptorCount());
			result.put("operatingSystem", "openFileDescriptorCount",
					uosBean.getOpenFileDescriptorCount());
			// Process CPU time is in nanoseconds and is converted to fractional seconds.
			result.put("operatingSystem", "processCpuTime",
					(uosBean.getProcessCpuTime()) / oneSecond + "s");
			result.put("operatingSystem", "totalPhysicalMemorySize",
					uosBean.getTotalPhysicalMemorySize() / oneMega
							+ "m");
			result.put("operatingSystem", "totalSwapSpaceSize",
					uosBean.getTotalSwapSpaceSize() / oneMega + "m");
		}

		result.put("thread", "daemonThreadCount", tbean.getDaemonThreadCount());
		result.put("thread", "peakThreadCount", tbean.getPeakThreadCount());
		result.put("thread", "threadCount", tbean.getThreadCount());
		result.put("thread", "totalStartedThreadCount",
				tbean.getTotalStartedThreadCount());

		// 0 means all threads, a negative id means no thread details
		if (threadId == 0) {
			// Each live thread gets its own sub-entry; a thread that ends before it is read gets
			// only its CPU and user times.
			for (long id : tbean.getAllThreadIds()) {
				getThreadInfo(id, result);
			}
		} else if (threadId > 0) {
			getThreadInfo(threadId, result);
		}

		result.put("memory", "ObjectPendingFinalizationCount",
				mbean.getObjectPendingFinalizationCount());

		result.put("heapMemoryUsage", "init", (heap.getInit() / oneMega
				+ "m"));
		result.put("heapMemoryUsage", "commited", (heap.getCommitted()
				/ oneMega + "m"));
		result.put("heapMemoryUsage", "used", (heap.getUsed() / oneMega + "m"));
		// getMax is -1 when no maximum is defined, and -1 / oneMega truncates to 0, giving "0m".
		result.put("heapMemoryUsage", "max", (heap.getMax() / oneMega + "m"));

		result.put("nonHeapMemoryUsage", "init", (nonHeap.getInit()
				/ oneMega + "m"));
		result.put("nonHeapMemoryUsage", "commited", (nonHeap.getCommitted()
				/ oneMega + "m"));
		result.put("nonHeapMemoryUsage", "used", (nonHeap.getUsed() / oneMega
				+ "m"));
		result.put("nonHeapMemoryUsage", "max", (nonHeap.getMax() / oneMega
				+ "m"));

		result.put("classLoading", "loadedClassCount",
				clBean.getLoadedClassCount());
		result.put("classLoading", "totalLoadedClassCount",
				clBean.getTotalLoadedClassCount());
		result.put("classLoading", "unloadedClassCount",
				clBean.getUnloadedClassCount());

		result.put("classLoading", "classInitializationTime",
				hclBean.getClassInitializationTime() + "ms");
		result.put("classLoading", "classLoadingTime",
				hclBean.getClassLoadingTime() + "ms");
		result.put("classLoading", "classVerificationTime",
				hclBean.getClassVerificationTime() + "ms");
		result.put("classLoading", "initializedClassCount",
				hclBean.getInitializedClassCount());
		// Divides by 1024 to give truncated kilobytes.
		result.put("classLoading", "loadedClassSize",
				(hclBean.getLoadedClassSize() / 1024) + "k");
		result.put("classLoading", "methodDataSize",
				(hclBean.getMethodDataSize() / 1024) + "k");
		result.put("classLoading", "unloadedClassSize",
				(hclBean.getUnloadedClassSize() / 1024) + "k");

		return result;
	}

	/**
	 * Adds one thread's CPU and contention figures as a sorted sub-map under the "thread" section,
	 * keyed by "thread_" plus the id passed through leftPadString with '0' and 10.
	 */
	private static void getThreadInfo(long threadId,
			MapValueMap<String, String, Object> result) {
		Map<String, Object> map = new TreeMap<String, Object>();
		result.put("thread", "thread_"
				+ StringUtil.leftPadString(threadId + "", '0', 10), map);
		// getThreadCpuTime returns -1 when CPU-time measurement is disabled or the thread has
		// ended, which shows as "-1.0E-6ms".
		map.put("cpuTime", tbean.getThreadCpuTime(threadId) / oneMillisSecond
				+ "ms");
		map.put("userTime",
				tbean.getThreadUserTime(threadId) / oneMillisSecond + "ms");

		// getThreadInfo returns null for a thread that is no longer alive, so only the two time
		// entries remain.
		ThreadInfo tInfo = tbean.getThreadInfo(threadId);
		if (tInfo != null) {
			map.put("blockedCount", tInfo.getBlockedCount());
			// The blocked and waited times are -1 unless thread contention monitoring is enabled
			// on the thread bean.
			map.put("blockedTime", tInfo.getBlockedTime() + "ms");
			map.put("waitedCount", tInfo.getWaitedCount());
			map.put("waitedTime", tInfo.getWaitedTime() + "ms");
			map.put("zInfo", tInfo.toString());
		}
	}

	/**
	 * Passing 0 includes every live thread, and dates such as maxLoadStamp are formatted with the
	 * given pattern.
	 */
	public static void main(String[] args) {
		System.out.println(JsonEncoder.encode(getSystemStatus(0),
				"yyyy-MM-dd HH:mm:ss"));
	}
}
