/*
 * Client that sends through a SessionPool. getSender wraps the pool's session for a host in a
 * MessageSenderAdaptor, and checkStatus and getHostSet pass through to the pool. A pool must be
 * set through setSessionPool or getIntance before those methods work. getIntance builds a whole
 * client from Configuration by reflection in a fixed order: pending manager, receiver, session
 * handler, pool, then one factory per host, and finally init on the pool.
 */
package com._21cn.framework.message.rpc.mina;

import com._21cn.framework.message.rpc.AbstractClient;
import com._21cn.framework.message.rpc.AsyncMessageReceiver;
import com._21cn.framework.message.rpc.AsyncPendingManager;
import com._21cn.framework.message.rpc.Client;
import com._21cn.framework.message.rpc.Configuration;
import com._21cn.framework.message.rpc.MessageSender;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Client支持类。
 * 封装了会话池的获取和发送消息的功能。
 *
 */
public class ClientSupport extends AbstractClient implements Client {
	protected SessionPool sessionPool = null;

	@Override
	public MessageSender getSender(String host) {
		return new MessageSenderAdaptor(sessionPool.getSession(host));
	}

	public boolean checkStatus() throws Exception {
		return sessionPool.checkStatus();
	}

	@Override
	public Set<String> getHostSet() {
		return sessionPool.getFactoryIdSet();
	}

	public SessionPool getSessionPool() {
		return sessionPool;
	}

	public void setSessionPool(SessionPool sessionPool) {
		if (sessionPool == null) {
			throw new NullPointerException("sessionPool can not be null.");
		}
		this.sessionPool = sessionPool;
	}

	/**
	 * Each configured class needs a public no-argument constructor. A missing class or a failed
	 * instantiation is printed and yields null. A class of the wrong type fails its cast, and that
	 * exception propagates.
	 */
	public static ClientSupport getIntance() {
		try {
			String className = Configuration.getAsyncPendingManager();
			Class clazz = Class.forName(className);
			AsyncPendingManager apm = (AsyncPendingManager) clazz.newInstance();
			
			className = Configuration.getAsyncMessageReceiver();
			clazz = Class.forName(className);
			AsyncMessageReceiver amr = (AsyncMessageReceiver) clazz.newInstance();
			// The same manager instance is later given to the pool, so the receiver and the pool
			// work with one shared manager.
			amr.setAsyncPendingManager(apm);
			
			className = Configuration.getSessionHandler(SessionHandlerAdaptor.class.getName());
			clazz = Class.forName(className);
			SessionHandlerAdaptor handlerAdaptor = (SessionHandlerAdaptor) clazz.newInstance();
			handlerAdaptor.setMessageReceiver(amr);
			
			className = Configuration
					.getSessionPoolClass(SessionPool.class.getName());
			clazz = Class.forName(className);
			SessionPool sp = (SessionPool) clazz.newInstance();
			sp.setSessionHandler(handlerAdaptor);
			sp.setPoolName(Configuration.getSessionPoolName());
			sp.setCheckIntervalSecond(Configuration.getSessionPoolCheckIntervaSecond());
			sp.setAsyncPendingManager(apm);
			// A comma-separated list such as "a,b" gives factories keyed "a" and "b". A repeated
			// name replaces the earlier factory, and a null list leaves the pool's factory map
			// unset.
			String hosts =Configuration.getSessionPoolFactories();
			if(hosts!=null){
				Map<String,SessionFactory> map = new HashMap<String, SessionFactory>();
				
				for(String host:hosts.split(",")){
					className = Configuration.getSessionPoolFactory(host,SessionFactory.class.getName());
					clazz = Class.forName(className);
					SessionFactory f = (SessionFactory) clazz.newInstance();
					f.setMaxSession(Configuration.getSessionPoolFactoryHostMaxSession(host));
					f.setMinSession(Configuration.getSessionPoolFactoryHostMinSession(host));
					f.setRemoteAddress(Configuration.getSessionPoolFactoryHostAddress(host));
					f.setRemotePort(Configuration.getSessionPoolFactoryHostPort(host));
					f.setPriority(Configuration.getSessionPoolFactoryHostPriority(host));
					f.setTickIntervalSecond(Configuration.getSessionPoolFactoryHostTickIntervalSecond(host));
					map.put(host,f);
				}
				sp.setFactoryMap(map);
			}
			// init runs after the handler, settings and factories are all set, so the pool starts
			// with its full configuration.
			sp.init();
			ClientSupport rtn = new ClientSupport();
			rtn.setSessionPool(sp);
			return rtn;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}
}
