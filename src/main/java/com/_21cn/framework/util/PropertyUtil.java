/*
 * Loads properties files through the thread's context class loader and reads int and boolean
 * values with fallbacks.
 */
package com._21cn.framework.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 读取classpath上的properties文件
 */
public class PropertyUtil {
	private static Logger log = Logger.getLogger(PropertyUtil.class);

	/**
	 * Loads the file from the classpath; a missing or unreadable file gives empty properties,
	 * never null.
	 */
	public static Properties getProperties(String fileName) {
		Properties props = new Properties();
		// The name is a class loader resource path, so it takes no leading slash.
		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);
		if (in == null) {
			log.warn("properties not found in classpath:" + fileName);
			return props;
		}
		try {
			props.load(in);
		} catch (IOException e) {
			// A read failure is logged and whatever loaded before it is returned.
			log.error("load properties " + fileName + " error:" + e);
		} finally {
			try {
				// Close errors are ignored so they cannot replace the loaded result.
				in.close();
			} catch (IOException e) {
			}
		}
		return props;
	}

	/**
	 * A key of baseName.properties: ("memcached", "server.address") reads memcached.properties.
	 */
	public static String getProperty(String baseName, String key) {
		// Reloads the file on every call; nothing is cached.
		return getProperties(baseName + ".properties").getProperty(key);
	}

	public static int getIntProperty(Properties props, String key, int defaultValue) {
		String value = props.getProperty(key);
		// Empty means null or ""; " " passes here, becomes "" after trim, fails parseInt and falls
		// back to the default with a warning.
		if (StringUtil.isEmpty(value))
			return defaultValue;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			log.warn("not an int, " + key + ":" + value);
			return defaultValue;
		}
	}

	public static boolean getBooleanProperty(Properties props, String key, boolean defaultValue) {
		String value = props.getProperty(key);
		// Any text other than true, in any case, gives false, not the default: "yes" reads as
		// false.
		return StringUtil.isEmpty(value) ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
