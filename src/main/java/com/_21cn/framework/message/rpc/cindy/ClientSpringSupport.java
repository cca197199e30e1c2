/*
 * Builds clients from a Spring bean factory that is loaded once from a classpath XML file.
 * getInstance looks up a SessionPool bean by id and wraps it in a new client. All instances share
 * the factory, and destroy tears down its singletons.
 */
package com._21cn.framework.message.rpc.cindy;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;

/** 
 * Client spring版本
 */
public class ClientSpringSupport extends ClientSupport {
	public static final String RPC_CLIENT_CONFIG_FILE = "spring.rpc.cindy.client.xml";
	private static ListableBeanFactory beanFactory = null;

	public static SessionPool getSessionPoolByName(BeanFactory beanFactory, String sessionPoolBeanId) {
		Object pool = beanFactory.getBean(sessionPoolBeanId);
		// A bean of another type gives null; an unknown id makes getBean throw instead.
		if ((pool == null) || (!(pool instanceof SessionPool))) {
			return null;
		} else {
			return (SessionPool) pool;
		}
	}

	public static SessionFactory getSessionFactoryByName(BeanFactory beanFactory, String factoryId) {
		Object factory = beanFactory.getBean(factoryId);
		if ((factory == null) || (!(factory instanceof SessionFactory))) {
			return null;
		} else {
			return (SessionFactory) factory;
		}
	}

	public static String[] getSessionPoolNames(ListableBeanFactory beanFactory) {
		return beanFactory.getBeanNamesForType(SessionPool.class);
	}

	public synchronized static ClientSpringSupport getInstance(String sessionPoolBeanId) {
		getClientDefaultSpringBeanFactory();
		ClientSpringSupport client = new ClientSpringSupport();
		// If the id names no SessionPool, the null from the lookup makes setSessionPool throw
		// NullPointerException.
		client.setSessionPool(getSessionPoolByName(beanFactory, sessionPoolBeanId));
		return client;
	}

	public synchronized static ListableBeanFactory getClientDefaultSpringBeanFactory() {
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory(new ClassPathResource(RPC_CLIENT_CONFIG_FILE));
		}
		return beanFactory;
	}

	public synchronized static void destroy() {
		// The beanFactory field is kept, so later getInstance calls reuse this same factory.
		if ((beanFactory != null) && (beanFactory instanceof XmlBeanFactory)) {
			((XmlBeanFactory) beanFactory).destroySingletons();
		}
	}
}
