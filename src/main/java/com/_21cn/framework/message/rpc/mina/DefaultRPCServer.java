/*
 * Runs a TCP server on a MINA NioSocketAcceptor from a background thread. The setters store
 * configuration, and start launches run once. run gives the acceptor the codec filter, handler,
 * reuse flag and backlog, then tries to bind up to 60 times, 3 seconds apart. start returns before
 * the bind finishes, so callers read status to learn the outcome. setFilterMap adds its filters at
 * once, so filters given before start come ahead of the codec that run appends.
 */
package com._21cn.framework.message.rpc.mina;

import com._21cn.framework.util.DateUtil;
import com._21cn.framework.util.StringUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoServiceStatistics;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class DefaultRPCServer implements Runnable {
	private Logger log = Logger.getLogger(getClass());

	private String serviceName = null;

	// ip，监听地址，可以设置为*代表本机所有地址
	private String listenAddress = "*";

	// 简听端口号
	private int listenPort = 0;

	// acceptor托管后待处理的最大socket队列大小
	private int backlog = 100;

	// 是否重用端口
	private volatile boolean reuseAddress = true;

	// mina声明的高性能IO处理组件
	private NioSocketAcceptor acceptor = null;

	// 会话处理类，需要实现IoHandler接口
	private IoHandler sessionHandler = null;

	// 读取和解释协议报文的codec
	private ProtocolCodecFactory protocolCodecFactory = new ObjectSerializationCodecFactory();

	// 其它过滤器类
	private Map<String, IoFilter> filterMap = new HashMap<String, IoFilter>();

	// 最大尝试连接数
	private static final int maxTryTimes = 60;
	// 每次连接等待时间
	private static final int waitTime = 3000;
	// 状态变量，1：初始；0：已启动；-1：启动失败；-2：已关闭
	private byte status = 1;
	// 只允许初始化一次标记.
	private volatile boolean inited = false;

	/**
	 * The bind happens on a new thread, so start returns at once. Once inited is set, a later call
	 * only logs.
	 */
	public void start() {
		log.info(this.serviceName + " start...");
		if (inited)
			return;
		Thread t = new Thread(this);
		t.start();
		inited = true;
	}

	/**
	 * Binds with up to 60 attempts and a 3000 ms sleep after each failure, about 180 seconds at
	 * worst. After the last failure the thread ends with status -1 and does not retry.
	 */
	public void run() {
		int tryTimes = 0;
		// setAcceptor or setFilterMap may already have created the acceptor; a new one is made
		// here only when none exists.
		if (acceptor == null)
			acceptor = new NioSocketAcceptor();
		if (!acceptor.isActive()) {// 没有开始，初始化
			// addLast puts the codec after any filters that setFilterMap already added. The
			// factory is read at this point, so a later setProtocolCodecFactory does not change
			// this filter.
			acceptor.getFilterChain().addLast("codec",
					new ProtocolCodecFilter(this.protocolCodecFactory));
			acceptor.setHandler(sessionHandler);
			acceptor.setReuseAddress(reuseAddress);
			acceptor.setBacklog(backlog);
		}
		while (!acceptor.isActive() && tryTimes < maxTryTimes) {// 没有开始，启动
			try {
				// Only the "*" test trims, so " * " binds all addresses, while an address with
				// stray spaces goes to InetSocketAddress unchanged.
				if (StringUtil.isEmpty(listenAddress)
						|| listenAddress.trim().equals("*")) { // 空或者*代表所有地址都绑定
					acceptor.bind(new InetSocketAddress(listenPort));
					log.info(this.serviceName + " started on "
							+ "0.0.0.0:" + this.listenPort);
				} else { // 否则listenAddress指定的ip地址代表本机的一个合法地址
					acceptor.bind(new InetSocketAddress(listenAddress,
							listenPort));
					log.info(this.serviceName + " started on "
							+ listenAddress + ":" + this.listenPort);
				}
				status = 0;
			} catch (IOException e1) {
				e1.printStackTrace();
				log.error(this.serviceName + " started failed: " + e1);
			}
			// A failure counts one try and then sleeps. An interrupted sleep is swallowed, so
			// interrupting the thread does not stop the retries.
			if (acceptor == null || !acceptor.isActive()) {
				tryTimes++;
				log.error(this.serviceName + " started failed.");
				status = -1;
				try {
					Thread.sleep(waitTime);
				} catch (InterruptedException e) {
				}
			} else {
				log.info(this.serviceName + " started on port "
						+ this.listenPort);
				status = 0;
				break;
			}
		}
	}

	public void setServiceName(String name) {
		this.serviceName = name;
	}

	/**
	 * 设置监听端口
	 * 
	 * @param port
	 *            监听端口
	 */
	public void setListenPort(int port) {
		// Zero and negative ports are rejected, so the default 0 remains only if the setter is
		// never called.
		if (port <= 0)
			throw new IllegalArgumentException("port must be great than 0");
		listenPort = port;
	}

	/**
	 * 设置监听ip，ip必须是本机的一个地址；如果默认或者设置为*， 将绑定本机所有Ip地址
	 * 
	 * @param host
	 *            本机ip地址
	 */
	public void setListenAddress(String host) {
		listenAddress = host;
	}

	public void setAcceptorHandler(IoHandler handler) {
		// Before start the handler waits in sessionHandler, which run() gives the acceptor.
		this.sessionHandler = handler;
		if (acceptor != null)
			this.acceptor.setHandler(handler);
	}

	/**
	 * 返回监听端口
	 * 
	 * @return 端口
	 */
	public int getListenPort() {
		return listenPort;
	}

	/**
	 * 返回监听服务名称
	 * 
	 * @return 服务名
	 * 
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * 返回监听地址的主机名
	 * 
	 * @return 主机名
	 */
	public String getListenAddress() {
		// Reads the bound address from the acceptor, not the listenAddress field, so the acceptor
		// must already be created and bound.
		InetSocketAddress addr = this.acceptor.getLocalAddress();
		return addr.getHostName();
	}

	/**
	 * 停止服务
	 */
	public void stop() {
		// 关闭服务链接，acceptor接收到服务器关闭的消息后，
		// 会关闭所有客户端，并关闭socket
		acceptor.unbind();
		status = -2;
		log.info(this.serviceName + " closed ");
	}

	/**
	 * 返回服务状态
	 * 
	 * @return <li>1,Not started <li>0,Started <li>-1,Started failed. <li>-2,Stopped
	 */
	public byte getStatus() {
		return status;
	}

	/**
	 * 获得协议解析工厂
	 * 
	 * @return 协议解析工厂
	 */
	public ProtocolCodecFactory getProtocolCodecFactory() {
		return protocolCodecFactory;
	}

	/**
	 * 设置协议解析工厂。 只有未启动状态才能设置协议解析工厂。
	 * 
	 * @param protocolCodecFactory
	 */
	public void setProtocolCodecFactory(
			ProtocolCodecFactory protocolCodecFactory) {
		// An acceptor that is already bound keeps its codec, so the call is ignored without error.
		if (acceptor != null && acceptor.isActive())
			return;
		this.protocolCodecFactory = protocolCodecFactory;
	}

	/**
	 * 
	 * 获取过滤器集合。
	 * 
	 * @return 过滤器集合
	 */
	public Map<String, IoFilter> getFilterMap() {
		return filterMap;
	}

	/**
	 * 
	 * 设置过滤器集合。 <br/>
	 * 此处需要注意，过滤器是依据链表的顺序有先后顺序的，此处由于使用的是映射集合，所以会出现无序的情况。 因此在确定一组过滤器的顺序时，需要考虑到这一因素，否则会出现预料不到的情况。
	 * 
	 * @param filterMap
	 *            过滤器集合
	 */
	public void setFilterMap(Map<String, IoFilter> filterMap) {
		// Before start the acceptor is made here, and run() then uses it.
		if (acceptor == null)
			acceptor = new NioSocketAcceptor();
		// Once the acceptor is bound, neither the chain nor the recorded map changes.
		if (acceptor.isActive())
			return;
		this.filterMap.putAll(filterMap);
		// 添加到过滤链中
		DefaultIoFilterChainBuilder chain = acceptor.getFilterChain();
		// The chain follows the argument's iteration order, so passing a LinkedHashMap keeps the
		// insertion order.
		for (Map.Entry<String, IoFilter> entry : filterMap.entrySet()) {
			chain.addLast(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * 
	 * 获取报文处理类
	 * 
	 * @return 报文体处理类对象 IoHandler
	 */
	public IoHandler getSessionHandler() {
		// Reads the acceptor rather than the field. A value from setSessionHandler shows only
		// after run installs it, while setAcceptorHandler shows at once.
		return acceptor.getHandler();
	}

	/**
	 * 
	 * 设置报文处理类
	 * 
	 * @param sessionHandler
	 *            报文处理类对象IoHandler
	 */
	public void setSessionHandler(IoHandler sessionHandler) {
		// The value is only stored. Unlike setAcceptorHandler, it does not reach an acceptor that
		// is already running.
		this.sessionHandler = sessionHandler;
	}

	/**
	 * 返回Backlog大小
	 * 
	 * @return Backlog的大小
	 */
	public int getBacklog() {
		// Reports the acceptor's value, so a setBacklog value appears here only after run applies
		// it.
		return acceptor.getBacklog();
	}

	/**
	 * 设置acceptor的backlog的大小。
	 * 
	 * @param backlog
	 *            backlog的大小
	 */
	public void setBacklog(int backlog) {
		this.backlog = backlog;
	}

	/**
	 * 设置acceptor。
	 * 
	 * @param acceptor
	 */
	public void setAcceptor(NioSocketAcceptor acceptor) {
		this.acceptor = acceptor;
	}

	/**
	 * 获得是否重用端口的标志
	 * 
	 * @return 重用端口的标志
	 */
	public boolean isReuseAddress() {
		return acceptor.isReuseAddress();
	}

	/**
	 * 设置是否重用地址
	 * 
	 * @param reuseAddress
	 *            重用地址的标记
	 */
	public void setReuseAddress(boolean reuseAddress) {
		this.reuseAddress = reuseAddress;
	}

	public void destroy() {
		// Each managed session loses its sender and handler attributes. It is then closed without
		// the immediate flag, which in MINA lets queued writes finish first.
		for (IoSession session : acceptor.getManagedSessions().values()) {
			session.removeAttribute(Constants.ATTR_SENDER);
			session.removeAttribute(Constants.ATTR_ACCEPTOR_HANDLER);
			session.close(false);
		}
		// dispose releases the acceptor's resources; stop then unbinds and sets status to -2.
		acceptor.dispose();
		stop();
	}

	public String getConfigInfo() {
		StringBuilder sb = new StringBuilder();
		// Values come from the live acceptor, so the address shown is the bound local address, not
		// the configured listenAddress.
		sb.append("{serviceName:\"").append(this.serviceName).append(
				"\", listenAddress:\"").append(this.acceptor.getLocalAddress())
				.append("\", backlog:").append(this.acceptor.getBacklog())
				.append(", reuseAddress:").append(
						this.acceptor.isReuseAddress()).append(
						",\n sessionHandler:\"").append(
						this.acceptor.getHandler()).append("\"}\n");
		return sb.toString();
	}

	public String getStatisticsInfo() {
		IoServiceStatistics stat = acceptor.getStatistics();
		// The default-locale number format adds grouping; for example, 1234567 prints as 1,234,567
		// in an English locale.
		NumberFormat nf = NumberFormat.getNumberInstance();
		// Recomputes the current throughput figures before they are read below.
		stat.updateThroughput(System.currentTimeMillis());
		StringBuilder sb = new StringBuilder();
		String end = "\n";
		sb.append("{sessionCount:{max:").append(
				stat.getLargestManagedSessionCount()).append(",cur:").append(
				acceptor.getManagedSessionCount()).append(",total:").append(
				stat.getCumulativeManagedSessionCount())
				.append("},").append("activeTime:\"").append(
						DateUtil.formatDate(new Date(acceptor
								.getActivationTime()), "yyyy-MM-dd hh:mm:ss"))
				.append("\",").append(end);
		sb.append("read:{speed:{maxBps:").append(
				nf.format(stat.getLargestReadBytesThroughput())).append(
				",maxMsgps:").append(
				nf.format(stat.getLargestReadMessagesThroughput()));
		sb.append(",curBps:").append(nf.format(stat.getReadBytesThroughput()))
				.append(",curMsgps:").append(
						nf.format(stat.getReadMessagesThroughput()))
				.append("},");
		sb.append("count:{bytes:").append(stat.getReadBytes()).append(
				",msgs:").append(stat.getReadMessages());
		sb.append("}},").append(end);

		sb.append("write:{speed:{maxBps:").append(
				nf.format(stat.getLargestWrittenBytesThroughput())).append(
				",maxMsgps:").append(
				nf.format(stat.getLargestWrittenMessagesThroughput()));
		sb.append(",curBps:").append(
				nf.format(stat.getWrittenBytesThroughput())).append(",curMsgps:")
				.append(
						nf.format(stat.getWrittenMessagesThroughput()))
				.append("},");
		sb.append("count:{bytes:").append(stat.getWrittenBytes()).append(
				",msgs:").append(stat.getWrittenMessages());
		// The scheduled counts are writes that are queued but not yet sent.
		sb.append(",schedule:{bytes:").append(stat.getScheduledWriteBytes())
				.append(",msgs:").append(stat.getScheduledWriteMessages())
				.append("}},").append(end);
		return sb.toString();
	}
}
