/*
 * Builds clients on top of SessionPool beans from a single Spring XmlBeanFactory. The factory is
 * loaded from the classpath file spring.rpc.mina.client.xml on first use and shared by every later
 * call. getInstance returns a new client on each call, wired to the named pool bean, and destroy
 * tears down the factory's singletons.
 */
package com._21cn.framework.message.rpc.mina;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;

/**
 * 
 * Client支持类。
 * 封装了spring会话池的获取、spring环境缺省配置文件加载和盘卸功能。
 *
 */
public class ClientSpringSupport extends ClientSupport {
	public static final String RPC_CLIENT_CONFIG_FILE = "spring.rpc.mina.client.xml";
	private static ListableBeanFactory beanFactory = null;

	public ClientSpringSupport() {
		super();
	}

	public static SessionPool getSessionPoolByName(BeanFactory factory,
			String sessionPoolBeanId) {
		Object bean = factory.getBean(sessionPoolBeanId);
		// A bean of any other type gives null, and setSessionPool in getInstance then throws
		// NullPointerException.
		if (bean != null && bean instanceof SessionPool) {
			return (SessionPool) bean;
		}
		return null;

	}

	public static SessionFactory getSessionFactoryByName(BeanFactory factory,
			String factoryId) {
		Object bean = factory.getBean(factoryId);
		if (bean != null && bean instanceof SessionFactory) {
			return (SessionFactory) bean;
		}
		return null;
	}

	public static String[] getSessionPoolNames(ListableBeanFactory factory) {
		return factory.getBeanNamesForType(SessionPool.class);
	}

	/**
	 * 获取缺省的ClientSpringSupport对象。便于获取实例和服务器通讯。
	 */
	public synchronized static ClientSpringSupport getInstance(
			String sessionPoolBeanId) {
		getClientDefaultSpringBeanFactory();
		ClientSpringSupport client = new ClientSpringSupport();
		client.setSessionPool(getSessionPoolByName(beanFactory,
				sessionPoolBeanId));
		return client;
	}

	public synchronized static ListableBeanFactory getClientDefaultSpringBeanFactory() {
		if (beanFactory == null)
			beanFactory = new XmlBeanFactory(new ClassPathResource(
					RPC_CLIENT_CONFIG_FILE));
		return beanFactory;
	}

	/**
	 * beanFactory is kept after teardown, so a later getInstance reuses the same factory instead
	 * of reloading the file.
	 */
	public synchronized static void destroy() {
		if (beanFactory != null && beanFactory instanceof XmlBeanFactory) {
			((XmlBeanFactory) beanFactory).destroySingletons();
		}

	}
}
