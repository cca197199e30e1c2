/*
 * Wraps a Spring XmlBeanFactory whose bean definitions load from an XML file on the classpath. The
 * two-argument constructor also resolves placeholders in those definitions from a classpath
 * properties file. getBean returns null instead of throwing, and destroy destroys the factory's
 * singleton beans.
 */
package com._21cn.framework.util;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;

public class SpringContainer {

	private XmlBeanFactory beanFactory;

	public SpringContainer(String beanCfgFile) {
		beanFactory = new XmlBeanFactory(new ClassPathResource(beanCfgFile));
	}

	public SpringContainer(String beanCfgFile, String properties) {
		beanFactory = new XmlBeanFactory(new ClassPathResource(beanCfgFile));
		PropertyPlaceholderConfigurer cfg = new PropertyPlaceholderConfigurer();
		cfg.setLocation(new ClassPathResource(properties));
		// Runs right after loading and before any bean is fetched, so beans are created from
		// definitions with placeholders already replaced.
		cfg.postProcessBeanFactory(this.beanFactory);
	}

	public Object getBean(String beanName) {
		try {
			return beanFactory.getBean(beanName);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void destroy() {
		beanFactory.destroySingletons();
	}

	public String[] getBeanNamesForType(Class<?> type) {
		return beanFactory.getBeanNamesForType(type);
	}
	
	public XmlBeanFactory getBeanFactory() {
		return this.beanFactory;
	}
}
