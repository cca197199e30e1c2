package com._21cn.framework.web.filter;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Holds the web application's ServletContext for static look-ups of the root Spring context,
 * its beans and real paths. Registered in web.xml as a listener; the root context is looked up
 * on use, so filters and servlets may call it from their init.
 */
public class SpringWebContext implements ServletContextListener {
	private static Logger log = Logger.getLogger(SpringWebContext.class);

	private static ServletContext servletContext;

	public void contextInitialized(ServletContextEvent event) {
		servletContext = event.getServletContext();
	}

	public void contextDestroyed(ServletContextEvent event) {
		servletContext = null;
	}

	/**
	 * @throws IllegalStateException when no root context is there
	 */
	public static WebApplicationContext getSpringContext() {
		if (servletContext == null)
			throw new IllegalStateException("SpringWebContext is not registered in web.xml");
		return WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
	}

	/**
	 * null for an unknown bean, or when there is no context.
	 */
	public static Object getSpringBean(String name) {
		try {
			return getSpringContext().getBean(name);
		} catch (Exception e) {
			log.debug("no spring bean " + name + ":" + e);
			return null;
		}
	}

	/**
	 * The path unchanged outside a web application.
	 */
	public static String getRealPath(String path) {
		return servletContext == null ? path : servletContext.getRealPath(path);
	}
}
