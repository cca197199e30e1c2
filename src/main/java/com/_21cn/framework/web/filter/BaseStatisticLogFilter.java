/*
 * Counts requests per key in memory and passes the totals to a subclass in batches. For each
 * request, doCount asks the subclass, through logRequest, for that request's ObjectCount, normally
 * via addCount so equal keys share one entry. When the entry's count, the number of entries or the
 * time since the last refresh passes its limit, it queues this filter as a Runnable on a
 * single-thread pool. run then calls doRefresh, which removes each due entry from the manager and
 * hands its object and count to the abstract doRefresh; destroy drains the pool and flushes
 * whatever is left.
 */
package com._21cn.framework.web.filter;

import com._21cn.framework.util.ObjectCountManager;
import com._21cn.framework.util.SimpleThreadPool;
import com._21cn.framework.web.HttpRequestInfo;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * <h2>HTTP请求日志过滤器基类</h2>
 * 
 * <i><h3>说明：</h3></i>
 * <ol>
 * <li>适用于大量日志记录和刷新保存处理</li>
 * <li>适用于需要记录请求相关信息的HTTP应用，如访问源报表等</li>
 * <li>数据刷新条件包括：到一定数量或到最长时间，在单线程线程池中处理刷新操作。</li>
 * <li>支持HTTP请求参数统计过滤处理.</li>
 * <li>支持的初始化参数包括：refreshSecond, refreshSize, refreshCount, needClickSum，参数说明如下:
 * <ul>
 * <li>refreshSecond: 刷新间隔秒数</li>
 * <li>refreshCount: 刷新条数设置</li>
 * <li>refreshSize: 容器内最大刷新数，如果大于此次，则立即刷新</li>
 * <li>needClickSum: 是否需要记录参数请求数</li>
 * </ul>
 * </li>
 * </ol>
 * 
 * <i><h3>定义日志信息Object</h3></i>
 * <ol>
 * <li>定义logRequest(HttpRequestInfo requestInfo)实现，返回日志类型标识对象</li>
 * <li>类型标识对象为HashMap时，必须重写equels和hashcode方法</li>
 * <li>类型标识对象建议实现Clone方法，返回自己的深拷贝</li>
 * <li>实现doRefresh(Object object, int count)中的object类型必须与logRequest返回的对象相同</li>
 * <li>如果实现类中需要使用this.addCount(Object logInfo)，需要提前实现equels和hashcode方法</li>
 * </ol>
 * 
 * <br>
 * <i><h3>相关类说明：</h3></i>
 * <ol>
 * <li>{@link ObjectCountManager}：主要用户存放、读取、移除ObjectCount对象，该类将请求类型标示对象和请求数绑定在一起，作为一条刷新记录数据处理。
 * <code>ObjectCountManager.ObjectCount.getCount</code>方法可以获取请求数，
 * <code>ObjectCountManager.ObjectCount.getObject()</code>方法可以获取类型
 * 标识对象</li>
 * <li>{@link SimpleThreadPool}：线程池，负责添加刷新操作</li>
 * <li>{@link HttpRequestInfo}：请求参数包装对象</li>
 * </ol>
 * 
 * <br>
 * <i><h3>相关说明：</h3></i>
 * <ul>
 * <li>本类中所有log记录，都是debug级</li>
 * <li>本类中多个实例是独立的Thread pool与Memory</li>
 * <li>本类线程安全，线程池和内存刷新使用独立的线程，不影响正常请求数据写入。如果多个线程并发修改同一个key对应的ObjectCount对象，会导致数据刷新不准</li>
 * <li>退出时，会做强制刷新处理。**服务器重启时，会导致内存中的数据丢失**</li>
 * </ul>
 * 
 * <br>
 * <i><h3>注意事项：</h3></i>
 * <ul>
 * <li>首先实现logRequest(HttpRequestInfo requestInfo)和doRefresh(Object object, int
 * count)两个方法，然后将类增加入待过滤的web.xml filter列表</li>
 * <li>建议定义logger时，使用运行时配置设置日志级别，尽量生产环境设置为info级别，提高性能</li>
 * </ul>
 */
public abstract class BaseStatisticLogFilter implements Filter, Runnable {
    /** logger */
    protected Logger log = Logger.getLogger(this.getClass());

    /** 多线程安全的容器 */
    private ObjectCountManager manager = new ObjectCountManager();

    /**
     * 线程池工具类，单线程
     */
    private SimpleThreadPool refreshThread = SimpleThreadPool.createSingleThread();

    /**
     * 数据刷新间隔毫秒数
     */
    private int refreshMillis = 5 * 60 * 1000;// 5min

    /**
     * 上次刷新时间，超过refreshSecond时下一次请求也会启动刷新
     */
    private volatile long refreshStamp = System.currentTimeMillis();
    
    /**
     * 内存最大数据条数，超出则立即写入
     */
    private int refreshSize = 5000;

    /**
     * 单条数据最大请求数，达到时立即写入
     */
    private int refreshCount = 10;

    /**
     * 是否需要获取基数
     */
    private boolean needClickSum = false;

    /**
     * 读取初始化参数，无效的参数值将被忽略
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        // Each parameter is optional; a missing, blank or non-numeric value leaves the default in
        // place.
        String temp = filterConfig.getInitParameter("refreshSize");
        if (temp != null && temp.trim().length() > 0) {
            try {
                refreshSize = Integer.parseInt(temp);
            }
            catch (NumberFormatException e) {
                ;
            }
        }
        
        temp = filterConfig.getInitParameter("refreshSecond");
        if (temp != null && temp.trim().length() > 0) {
            try {
                // refreshSecond is given in seconds and stored in milliseconds, e.g. 60 becomes
                // 60000.
                refreshMillis = Integer.parseInt(temp) * 1000;
            }
            catch (NumberFormatException e) {
                ;
            }
        }

        temp = filterConfig.getInitParameter("refreshCount");
        if (temp != null && temp.trim().length() > 0) {
            try {
                refreshCount = Integer.parseInt(temp);
            }
            catch (NumberFormatException e) {
                ;
            }
        }

        temp = filterConfig.getInitParameter("needClickSum");
        if (temp != null && temp.trim().length() > 0) {
            try {
                // parseBoolean does not throw; any value other than "true", ignoring case, gives
                // false.
                needClickSum = Boolean.parseBoolean(temp);
            }
            catch (Exception e) {
                ;
            }
        }

        log.debug("inited, refreshSecond:" + this.getRefreshSecond() + ",refreshCount:" + refreshCount
                + ",refreshSize:" + refreshSize + ",needClickSum:" + needClickSum);
    }

    /**
     * 实时拦截处理，进行统计计数
     */
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        // Counting runs before the chain, so the clickSum attribute is already set when later
        // filters and the servlet run.
        doCount((HttpServletRequest) servletRequest);
        filterChain.doFilter(servletRequest, servletResponse);
    }

    private void doCount(HttpServletRequest request) {
        HttpRequestInfo info = new HttpRequestInfo(request);
        ObjectCountManager.ObjectCount oc = logRequest(info);
        log.debug("item number in memory:" + manager.size());
        // With the defaults, a flush is queued once an entry's count reaches 10, the manager holds
        // 5000 entries, or five minutes have passed since refreshStamp; the check runs on the
        // request thread and the flush on the pool thread.
        if (oc.getCount() >= refreshCount || manager.size() >= refreshSize
                || System.currentTimeMillis() - refreshStamp >= refreshMillis) {
            refreshThread.execute(this);
        }

        if (needClickSum) {
            // A negative base count is taken to mean it has not been fetched yet, so getBaseCount
            // runs once per entry rather than once per request.
            if (oc.getBaseCount() < 0) { // 第一次
                oc.setBaseCount(this.getBaseCount(oc.getObject(), info));
            }
            // Exposes the entry's sum to the rest of the request as the clickSum attribute.
            request.setAttribute("clickSum", new Integer(oc.getSum()));
            log.debug(oc);
        }
    }

    /**
     * 关闭线程池，并强制刷新内存中的数据
     */
    public void destroy() {
        // Waits for queued refreshes before shutting down the pool, then flushes every remaining
        // entry on the calling thread.
        if (refreshThread != null) {
            refreshThread.waitCompleted();
            refreshThread.shutdown();
        }
        doRefresh(true);
        log.debug(" destroied.");
    }

    /**
     * 线程池中执行的刷新操作，内存数据条数达到refreshSize时全部刷新
     */
    @Override
    public void run() {
        // Too many entries forces every entry out; otherwise only entries past their count or age
        // limit are flushed.
        doRefresh(manager.size() >= refreshSize);
    }

    /**
     * 根据条件判断:刷新时间refreshSecond和数量条件refreshCount，如果满足，则刷新，并删除内存数据
     * 
     * @param forceRefresh 为true时忽略条件，刷新全部数据
     */
    private void doRefresh(boolean forceRefresh) {
        // Works on a snapshot of the values; refreshStamp is reset at the start, so the time
        // trigger in doCount restarts even when no entry turns out to be due.
        Object[] items = manager.values();
        int refreshed = 0;
        long start = System.currentTimeMillis();
        refreshStamp = start;
        for (int i = 0; i < items.length; i++) {
            ObjectCountManager.ObjectCount oc = (ObjectCountManager.ObjectCount) items[i];
            // An entry is due when the flush is forced, when its count has reached refreshCount,
            // or when its own timestamp is older than refreshMillis.
            if (forceRefresh || oc.getCount() >= refreshCount
                    || System.currentTimeMillis() - oc.getTimestamp() >= refreshMillis) {
                log.debug(oc);
                // The entry leaves the manager before its object and count go to the subclass
                // callback.
                manager.destroyObjectCount(oc.getObject());
                this.doRefresh(oc.getObject(), oc.getCount());
                refreshed++;
            }
        }
        log.debug("refreshed:" + refreshed + ",cost time:" + (System.currentTimeMillis() - start) + " ms.");
    }

    /**
     * 重载方法实现获取请求基数，如在数据库中查询基数总和。
     * 
     * @param object
     * @param requestInfo
     * @return 请求基数
     */
    protected int getBaseCount(Object object, HttpRequestInfo requestInfo) {
        // The default base is 0; subclasses override it, for instance to read a stored total.
        return 0;
    }

    /**
     * 重载方法log处理，该方法根据HttpRequest信息，设置该次请求日志类型
     * 
     * @param requestInfo HTTP请求的部分信息
     * @return 请求请求的信息对象，log请求记录对象，如referer信息等
     */
    protected abstract ObjectCountManager.ObjectCount logRequest(HttpRequestInfo requestInfo);

    /**
     * 该方法必须重载实现，实现每次刷新处理，如统计写数据库等。
     * 
     * @param object 日志信息对象，logRequest(HttpRequestInfo requestInfo)返回的对象
     * @param count 间隔单位时间内的请求次数
     */
    protected abstract void doRefresh(Object object, int count);

    /**
     * 将logInfo存放入容器，相同的logInfo请求次数会+1加入。
     * <p>
     * 避免返回的相同的logInfo在容器中被重复创建。
     * <p>
     * <i>注意</i>{@link #logRequest}方法中用户可以不使用该方法，但是定义两次Clone规则相同的对象，在内存中会被认为是两个对象
     * <p>
     * 
     * @param logInfo HTTP请求定义的信息
     * @return 将logInfo和数量绑定的数据类型
     * @see ObjectCountManager#addObjectCount(Object)
     */
    protected final ObjectCountManager.ObjectCount addCount(Object logInfo) {
        // Goes through the shared manager so that logInfo objects equal by equals and hashCode
        // count into one entry.
        return this.manager.addObjectCount(logInfo);
    }

    public boolean isNeedClickSum() {
        return needClickSum;
    }

    public int getRefreshCount() {
        return this.refreshCount;
    }

	public int getRefreshSize() {
		return refreshSize;
	}

    public int getRefreshSecond() {
        // Converts back to seconds, e.g. 300000 ms gives 300.
        return this.refreshMillis / 1000;
    }
}
