/*
 * Resolves CaptchaService instances by name through static synchronized methods that share one
 * map: first the map, then a Spring bean, then a class of that name built by reflection, with only
 * reflection-built instances stored in the map. The default instance is resolved once and kept
 * until setDefaultServiceName replaces it.
 */
package com._21cn.framework.web.captcha;

import com._21cn.framework.web.filter.SpringWebContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 验证码服务帮助类
 */
public class CaptchaServiceHelper {

	protected static final Logger log = Logger.getLogger(CaptchaServiceHelper.class);
	private static CaptchaService defaultInstance;
	public static final String DEFAULT_CAPTCHA_SERVICE = "defaultCaptchaService";
	private static String defaultServiceName = DEFAULT_CAPTCHA_SERVICE;

	private static Map<String, CaptchaService> map = new HashMap<String, CaptchaService>();

	/**
	 * 取default实例
	 * 
	 * @return
	 */
	public static synchronized CaptchaService getDefaultInstance() {
		if (defaultInstance != null) {
			return defaultInstance;
		}

		// When no bean has this name, the class-name attempt fails and logs a warning before the
		// type search below runs.
		defaultInstance = getCaptchaService(DEFAULT_CAPTCHA_SERVICE);

		try {

			if (defaultInstance == null) {
				// Takes the first Spring bean of type CaptchaService and records its bean name as
				// the default name.
				String names[] = SpringWebContext.getSpringContext().getBeanNamesForType(CaptchaService.class);
				if (names != null && names.length > 0) {
					defaultServiceName = names[0];
					defaultInstance = (CaptchaService) SpringWebContext.getSpringBean(defaultServiceName);
				}
			}

		} catch (Exception e) {
			log.warn(DEFAULT_CAPTCHA_SERVICE + " no found in applicationContext, will create a "
					+ TokenGimpyCaptchaService.class.getSimpleName() + " instance ");
		}
		// Used when Spring yields nothing or throws; caching it under the default name makes
		// getCaptchaService return this same object for that name.
		if (defaultInstance == null) {
			defaultInstance = new TokenGimpyCaptchaService();
			map.put(DEFAULT_CAPTCHA_SERVICE, defaultInstance);
		}

		return defaultInstance;
	}

	/**
	 * 根据名称取Service
	 * 
	 * @param serviceName
	 * @return
	 */
	public static synchronized CaptchaService getCaptchaService(String serviceName) {
		if (map.containsKey(serviceName)) {
			return map.get(serviceName);
		}

		// A Spring bean found here is returned without being stored in the map.
		CaptchaService instance = (CaptchaService) SpringWebContext.getSpringBean(serviceName);

		if (instance != null) {
			return instance;
		}

		try {
			Class<?> cls = Class.forName(serviceName);
			instance = (CaptchaService) cls.newInstance();
		} catch (Exception e) {
			log.warn(serviceName + " no found in applicationContext:" + e);
		}

		if (instance != null) {
			map.put(serviceName, instance);
		}

		return instance;
	}

	/**
	 * 设置别名
	 * 
	 * @param aliasName
	 * @param service
	 */
	public static synchronized void setCaptchaServiceAlias(String aliasName, CaptchaService service) {
		map.put(aliasName, service);

	}

	/**
	 * 取默认的Bean名称
	 * 
	 * @return
	 */
	public static String getDefaultServiceName() {
		return defaultServiceName;
	}

	/**
	 * 设置默认的Bean名称
	 * 
	 * @param serviceName
	 */
	public static void setDefaultServiceName(String serviceName) {
		// Not synchronized; an equal name is skipped, and a name that cannot be resolved leaves
		// the current default in place.
		if (defaultServiceName.equals(serviceName)) {
			return;
		}
		CaptchaService temp = getCaptchaService(serviceName);
		if (temp != null) {
			defaultServiceName = serviceName;
			defaultInstance = temp;
		}
	}

}
