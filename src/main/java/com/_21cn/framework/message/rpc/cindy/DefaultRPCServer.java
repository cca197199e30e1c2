/*
 * Runs a non-blocking Cindy acceptor for callers without their own Spring setup. start hands run
 * to a new thread, which retries acceptor.start() until it listens or 60 attempts are used, and
 * records the outcome in status. destroy first has an AcceptorHandlerAdaptor close its sessions,
 * then stop closes the acceptor.
 */
package com._21cn.framework.message.rpc.cindy;

import java.net.InetSocketAddress;

import net.sf.cindy.SessionAcceptorHandler;
import net.sf.cindy.session.nio.NonBlockingSessionAcceptor;

import org.apache.log4j.Logger;

/**
 * 默认的RPC服务器,供没有自己spring支持的使用者提供Simple的调用接口
 */
public class DefaultRPCServer implements Runnable {

	private Logger log = Logger.getLogger(this.getClass());
	private String serviceName;
	private static final int maxTryTimes = 60;
	/**
	 * 60 attempts 3000 ms apart give up after about 180 seconds.
	 */
	private static final int waitTime = 3 * 1000;
	private byte status = Constants.STATUS_UNKOWN;
	private NonBlockingSessionAcceptor acceptor = new NonBlockingSessionAcceptor();

	/**
	 * The port stays at the acceptor's default until setListenPort is called.
	 */
	public DefaultRPCServer() {
		super();
	}

	public DefaultRPCServer(String ip, int port) {
		acceptor.setListenAddress(new InetSocketAddress(ip, port));
	}

	public DefaultRPCServer(int port) {
		super();
		acceptor.setListenPort(port);
	}

	public void start() {
		// Returns at once when already listening; otherwise listening starts on a background
		// thread, so the caller does not wait.
		if (acceptor.isStarted())
			return;
		Thread t = new Thread(this);
		t.start();
	}

	@Override
	public void run() {
		int tryTimes = 0;
		while (!acceptor.isStarted() && tryTimes < maxTryTimes) {
			acceptor.start();
			tryTimes++;
			if (acceptor.isStarted()) {
				log.info(new StringBuilder().append(serviceName).append(" started on port ").append(
						acceptor.getListenPort()).toString());
				// STATUS_INIT marks a successful start; each failed attempt sets STATUS_FAILED
				// before sleeping.
				status = Constants.STATUS_INIT;
				return;
			} else {
				log.error(new StringBuilder().append(serviceName).append(" started failed.").toString());
				status = Constants.STATUS_FAILED;
				try {
					// An interrupt only cuts the wait short; the loop keeps trying.
					Thread.sleep(waitTime);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setListenPort(int port) {
		acceptor.setListenPort(port);
	}

	public void setListenAddress(String ip) {
		// Uses the current listen port, so set the port before the address.
		acceptor.setListenAddress(new InetSocketAddress(ip, acceptor.getListenPort()));
	}

	public void setAcceptorHandler(SessionAcceptorHandler acceptorHandler) {
		acceptor.setAcceptorHandler(acceptorHandler);
	}

	//FIXME 统计数据的记录出数据到文件输出
	public String getStatisticsInfo() {
		SessionAcceptorHandler acceptorHandler = acceptor.getAcceptorHandler();
		if ((acceptorHandler == null) || (!(acceptorHandler instanceof AcceptorHandlerAdaptor)))
			return "no statisticsInfo";
		return ((AcceptorHandlerAdaptor) acceptorHandler).getStatisticsInfo();
	}

	public String getStatusInfo() {
		SessionAcceptorHandler acceptorHandler = acceptor.getAcceptorHandler();
		if ((acceptorHandler == null) || (!(acceptorHandler instanceof AcceptorHandlerAdaptor)))
			return "no statusInfo";
		return ((AcceptorHandlerAdaptor) acceptorHandler).getStatusInfo();
	}

	public int getListenPort() {
		// Reading the port also triggers start() as a side effect.
		start();
		return acceptor.getListenPort();
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getListenAddress() {
		start();
		InetSocketAddress addr = (InetSocketAddress) acceptor.getListenAddress();
		return addr.getHostName();
	}

	public void stop() {
		acceptor.close();
		status = Constants.STATUS_CLOSED;
		log.info(new StringBuilder().append(serviceName).append(" closed ").toString());
	}

	public byte getStatus() {
		return status;
	}

	public void destroy() {
		// Sessions are closed through the handler first; stop then closes the acceptor and sets
		// STATUS_CLOSED.
		if (acceptor.getAcceptorHandler() instanceof AcceptorHandlerAdaptor) {
			AcceptorHandlerAdaptor handler = (AcceptorHandlerAdaptor) acceptor.getAcceptorHandler();
			log
					.info(new StringBuilder().append(serviceName).append(" destroyed. ").append(
							acceptor.getAcceptedCount()).append(" sessions will be closed.").toString());
			handler.destroy();
		}
		stop();
	}
}
