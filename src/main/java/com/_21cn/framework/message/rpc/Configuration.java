/*
 * Holds the RPC client settings in one static Properties object shared by all callers. The class
 * initializer loads the file named by system property rpc.client.config, which defaults to
 * rpc.client.properties. It then overlays every system property starting with "rpc.client." with
 * that prefix removed. The getters read from this shared object and apply fixed defaults, and set
 * changes the value seen by all later reads.
 */
package com._21cn.framework.message.rpc;

import com._21cn.framework.util.PropertyUtil;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Properties;

public class Configuration {

	private static final Properties PROPS;

	static {
		String configFile = System.getProperty("rpc.client.config", "rpc.client.properties");
		PROPS = PropertyUtil.getProperties(configFile);
		
		String prefix = "rpc.client.";
		Properties systemPros = System.getProperties();
		Iterator<Entry<Object, Object>> itr = systemPros.entrySet().iterator();
		while (itr.hasNext()) {
			Entry<Object, Object> entry = itr.next();
			String key = (String) entry.getKey();
			if (key.startsWith(prefix)) {
				// Stripping the prefix turns -Drpc.client.sessionPool.poolName=x into key
				// sessionPool.poolName.
				key = key.substring(prefix.length());
				// This runs after the file is loaded, so a system property replaces the file's
				// value for the same key.
				PROPS.put(key, entry.getValue());
			}
		}
	}

	public static String get(String key) {
		return PROPS.getProperty(key);
	}

	public static String get(String key, String defaultValue) {
		return PROPS.getProperty(key, defaultValue);
	}
	
	public static void set(String key,String value){
		PROPS.setProperty(key, value);
	}

	public static int getInt(String key, int defaultValue) {
		return PropertyUtil.getIntProperty(PROPS, key, defaultValue);
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		return PropertyUtil.getBooleanProperty(PROPS, key, defaultValue);
	}

	public static String getAsyncPendingManager() {
		// With no entry, the default is the fully qualified name of AsyncPendingManagerImpl.
		return get("asyncPendingManager", AsyncPendingManagerImpl.class.getName());
	}

	public static int getMaxSizeOfAsyncPendingManager() {
		return getInt("asyncPendingManager.maxSize", 1000);
	}

	public static String getAsyncMessageReceiver() {
		return get("asyncMessageReceiver", AsyncMessageReceiver.class.getName());
	}

	public static String getSessionHandler(String defaultVal) {
		return get("sessionHandler", defaultVal);
	}

	public static String getSessionPoolClass(String defaultImpl) {
		return get("sessionPool.class", defaultImpl);
	}

	public static String getSessionPoolName() {
		return get("sessionPool.poolName", "rpcServer");
	}

	public static int getSessionPoolCheckIntervaSecond() {
		return getInt("sessionPool.checkIntervaSecond", 30);
	}

	public static String getSessionPoolFactories() {
		// There is no default here, so this returns null when the key is absent.
		return get("sessionPool.factories");
	}

	public static String getSessionPoolFactory(String name, String defaultVal) {
		// Per-factory keys embed the factory name: name "a" reads sessionPool.factory.a.class, and
		// the sibling getters follow the same pattern.
		String key = "sessionPool.factory." + name + ".class";
		return get(key, defaultVal);
	}

	public static String getSessionPoolFactoryHostAddress(String name) {
		String key = "sessionPool.factory." + name + ".remoteAddress";
		return get(key, "localhost");
	}

	public static int getSessionPoolFactoryHostPort(String name) {
		String key = "sessionPool.factory." + name + ".remotePort";
		return getInt(key, 8888);
	}
	
	public static int getSessionPoolFactoryHostPriority(String name) {
		String key = "sessionPool.factory." + name + ".priority";
		return getInt(key, 1);
	}
	
	public static int getSessionPoolFactoryHostMinSession(String name) {
		String key = "sessionPool.factory." + name + ".minSession";
		return getInt(key, 0);
	}
	
	public static int getSessionPoolFactoryHostMaxSession(String name) {
		String key = "sessionPool.factory." + name + ".maxSession";
		return getInt(key, 25);
	}
	
	public static int getSessionPoolFactoryHostTickIntervalSecond(String name) {
		String key = "sessionPool.factory." + name + ".tickIntervalSecond";
		return getInt(key, 0);
	}
}
