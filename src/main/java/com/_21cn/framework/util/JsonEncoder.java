/*
 * Turns Java values and object graphs into tab-indented JSON text. Every public
 * encode/encodeExclude overload calls the private recursive encode with a new path list, an
 * optional date format, a property-name set and indent level 1. The exclude flag decides whether
 * that set keeps only the listed properties or drops them. The recursive encode picks a form by
 * type: quoted text, plain numbers and booleans, a JsonObject's own output, formatted dates, or
 * nested maps, collections and arrays. Other objects go through their ReflectUtil property maps.
 * Objects already on the current path encode as null, which stops cycles.
 */
package com._21cn.framework.util;

import com._21cn.framework.entity.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class JsonEncoder {
	private static Logger log = Logger.getLogger(JsonEncoder.class);
	private static final String lineSeparator;
	private static JsonEncoder instance = new JsonEncoder();

	public static JsonEncoder getInstance() {
		return instance;
	}
	static {
		// When the property is absent, "\n" is used, so indent always has a non-null separator.
		String ls = System.getProperty("line.separator");
		if (ls == null)
			ls = "\n";
		lineSeparator = ls;
	}

	public static String encode(Object obj) {
		return encode(obj, new ArrayList<Object>(), null, null, false, 1);
	}

	public static String encode(Object obj, Set<String> propertyNameSet) {
		return encode(obj, new ArrayList<Object>(), null, propertyNameSet,
				false, 1);
	}

	public static String encode(Object obj, String[] propertyNames) {
		return encode(obj, new ArrayList<Object>(), null,
				getPropertyNameSet(propertyNames), false, 1);
	}

	public static String encodeExclude(Object obj, Set<String> excludeNameSet) {
		return encode(obj, new ArrayList<Object>(), null, excludeNameSet, true,
				1);
	}

	public static String encodeExclude(Object obj, String[] excludeNames) {
		return encode(obj, new ArrayList<Object>(), null,
				getPropertyNameSet(excludeNames), true, 1);
	}

	public static String encode(Object obj, String dateFormat) {
		return encode(obj, new ArrayList<Object>(), dateFormat, null, false, 1);
	}

	public static String encode(Object obj, String dateFormat,
			Set<String> propertyNameSet) {
		return encode(obj, new ArrayList<Object>(), dateFormat, propertyNameSet, false,
				1);
	}

	public static String encode(Object obj, String dateFormat,
			String[] propertyNames) {
		return encode(obj, new ArrayList<Object>(), dateFormat,
				getPropertyNameSet(propertyNames), false, 1);
	}

	public static String encodeExclude(Object obj, String dateFormat,
			Set<String> excludeNameSet) {
		return encode(obj, new ArrayList<Object>(), dateFormat, excludeNameSet,
				true, 1);
	}

	public static String encodeExclude(Object obj, String dateFormat,
			String[] excludeNames) {
		return encode(obj, new ArrayList<Object>(), dateFormat,
				getPropertyNameSet(excludeNames), true, 1);
	}

	/**
	 * Duplicate names collapse in the set, and a null array makes Arrays.asList throw
	 * NullPointerException.
	 */
	private static Set<String> getPropertyNameSet(String... propertyNames) {
		Set<String> propSet = new HashSet<String>();
		propSet.addAll(Arrays.asList(propertyNames));
		return propSet;
	}

	private static String encode(Object obj, Collection<Object> cached,
			String dateFormat, Set<String> keySet, boolean exclude,
			int indentLevel) {
		if (obj == null)
			return "null";
		// Strings, characters, numbers and booleans return before the path check, so they are
		// never tracked and repeated equal values always encode in full.
		if (obj instanceof String || obj instanceof Character) {
			return encodeStringClosed(obj.toString());
		} else if (obj instanceof Number || obj instanceof Boolean) {
			return obj.toString();
		} else {
			// 已在编码路径上的对象输出null，避免循环引用
			for (Object cachedObj : cached) {
				// Because equals is tested as well as identity, a value equal to any ancestor also
				// becomes null. For example, a map holding an equal map as a value encodes that
				// inner map as null.
				if (cachedObj == obj || cachedObj.equals(obj)) {
					return "null";
				}
			}
			// The object is added here and removed in the finally block, so the list holds only
			// the ancestors of the current value. A shared object reached twice through sibling
			// branches is encoded both times.
			cached.add(obj);
		}
		try {
			if (obj instanceof JsonObject) {
				return ((JsonObject) obj).toJsonString();
			} else if (obj instanceof Date) {
				return encodeDate((Date) obj, dateFormat);
			} else if (obj instanceof Map<?, ?>) {
				return encodeMap((Map<?, ?>) obj, cached, dateFormat, keySet,
						exclude, indentLevel);
			} else if (obj instanceof Collection<?>) {
				return encodeCollection((Collection<?>) obj, cached, dateFormat,
						keySet, exclude, indentLevel);
			} else if (obj.getClass().isArray()) {
				// Primitive arrays go through Arrays.toString, so they come out on one line as
				// "[1, 2, 3]", with no indentation or recursion.
				if (obj instanceof byte[]) {
					return Arrays.toString((byte[]) obj);
				} else if (obj instanceof short[]) {
					return Arrays.toString((short[]) obj);
				} else if (obj instanceof int[]) {
					return Arrays.toString((int[]) obj);
				} else if (obj instanceof long[]) {
					return Arrays.toString((long[]) obj);
				} else if (obj instanceof float[]) {
					return Arrays.toString((float[]) obj);
				} else if (obj instanceof double[]) {
					return Arrays.toString((double[]) obj);
				} else if (obj instanceof boolean[]) {
					return Arrays.toString((boolean[]) obj);
				} else if (obj instanceof char[]) {
					// A char array is text: one JSON string.
					return encodeStringClosed(new String((char[]) obj));
				} else {
					return encodeArray((Object[]) obj, cached, dateFormat,
							keySet, exclude, indentLevel);
				}
			} else {
				if (log.isDebugEnabled())
					log.debug("encodeGeneral:" + obj.getClass().getName() + ":"
							+ obj);
				// The key set and exclude flag filter the reflected properties. An object with no
				// remaining properties falls back to its quoted toString.
				Map prop = getPropertyMap(obj, keySet, exclude);
				if (prop.size() > 0) {
					return encodeMap(prop, cached, dateFormat, keySet, exclude,
							indentLevel);
				} else {
					return encodeStringClosed(obj.toString());
				}
			}
		} finally {
			cached.remove(obj);
		}
	}

	private static Map getPropertyMap(Object obj, Set<String> keySet,
			boolean exclude) {
		Map result = ReflectUtil.getPropertyMap(obj, keySet, exclude);
		// The "jsonString" property is dropped so it never shows up as an ordinary field.
		result.remove("jsonString");
		return result;
	}

	@SuppressWarnings("unchecked")
	private static String encodeMap(Map obj, Collection<Object> cached,
			String dateFormat, Set<String> keySet, boolean exclude,
			int indentLevel) {
		if (obj == null)
			return "null";
		if (log.isDebugEnabled())
			log.debug("encodeMap:" + obj.getClass().getName() + ":"
					+ obj.toString());
		StringBuilder result = new StringBuilder("{");
		// The map object itself is reflected first. The entries "empty", "firstEntry" and
		// "lastEntry" are dropped because they come from map methods rather than data. If nothing
		// remains, the entries are encoded directly. Otherwise each entry is put into the property
		// map under its key's string form, replacing any property of the same name.
		Map prop = getPropertyMap(obj, keySet, exclude);
		prop.remove("empty");
		prop.remove("firstEntry");
		prop.remove("lastEntry");
		log.info(prop);
		if (prop.size() == 0) {
			prop = obj;
		} else {
			// 将实例字段也输出
			for (Iterator<Map.Entry> iter = obj.entrySet().iterator(); iter
					.hasNext();) {
				Map.Entry entry = iter.next();
				prop.put(entry.getKey().toString(), entry.getValue());
			}
		}
		log.info(prop);
		boolean and = false;
		for (Iterator<Map.Entry> iter = prop.entrySet().iterator(); iter
				.hasNext();) {
			Map.Entry entry = iter.next();
			// A "jsonString" key stops the loop and returns that value, cast to String, in place
			// of the whole map. Any output built so far is discarded.
			if (entry.getKey().equals("jsonString")) {
				return encodeString((String) prop.get("jsonString"));
			}
			if (and) {
				result.append(",");
			} else
				and = true;
			// Each entry goes on its own line, indented one tab deeper than the closing brace. At
			// level 1, a map {a=1} becomes "{", newline, tab "\"a\":1", newline, "}". An empty map
			// stays "{}".
			indent(result, indentLevel);
			result.append(encodeStringClosed(entry.getKey().toString()))
					.append(":")
					.append(encode(entry.getValue(), cached, dateFormat, keySet,
							exclude, indentLevel + 1));
		}
		if (and)
			indent(result, indentLevel - 1);
		result.append("}");

		return result.toString();
	}

	private static void indent(StringBuilder sb, int indentLevel) {
		// The line separator comes first, then one tab per level, so level 0 only starts a new
		// line.
		sb.append(lineSeparator);
		for (int i = 0; i < indentLevel; i++) {
			sb.append("\t");
		}
	}

	private static String encodeCollection(Collection obj,
			Collection<Object> cached, String dateFormat, Set<String> keySet,
			boolean exclude, int indentLevel) {
		if (log.isDebugEnabled())
			log.debug("encodeCollection:" + obj.getClass().getName() + ":" + obj);
		// A plain collection has no properties left once "empty" is removed, so it encodes as an
		// array. Otherwise its properties are encoded as an object, with the elements added under
		// "list".
		Map prop = getPropertyMap(obj, keySet, exclude);
		prop.remove("empty");//集合为空
		if (prop.size() == 0) {
			return encodeArray(obj.toArray(), cached, dateFormat, keySet, exclude, indentLevel);
		} else {
			prop.put("list", obj.toArray());//调整属性名为list，等于数组的属性
			return encodeMap(prop, cached, dateFormat, keySet, exclude, indentLevel);
		}
	}

	private static String encodeArray(Object[] obj, Collection<Object> cached,
			String dateFormat, Set<String> keySet, boolean exclude,
			int indentLevel) {
		if (log.isDebugEnabled())
			log.debug("encodeArray:" + obj);
		StringBuilder result = new StringBuilder("[");
		boolean and = false;
		for (int i = 0; i < obj.length; i++) {
			if (and)
				result.append(",");
			else
				and = true;
			// The layout matches encodeMap. At level 1, a one-element array {"x"} becomes "[",
			// newline, tab "\"x\"", newline, "]", and an empty array stays "[]".
			indent(result, indentLevel);
			result.append(encode(obj[i], cached, dateFormat, keySet, exclude,
					indentLevel + 1));
		}
		if (and)
			indent(result, indentLevel - 1);
		result.append("]");
		return result.toString();
	}

	private static String encodeDate(Date obj, String format) {
		if (log.isDebugEnabled())
			log.debug("encodeDate:" + obj);
		// The match on "simpleFormat" ignores case and uses DateUtil's one-argument formatDate.
		// Any other value, null included, is passed to the two-argument overload as the pattern.
		if ("simpleFormat".equalsIgnoreCase(format))
			return encodeStringClosed(DateUtil.formatDate(obj));
		else
			return encodeStringClosed(DateUtil.formatDate(obj, format));
	}

	private static String encodeStringClosed(String obj) {
		if (log.isDebugEnabled())
			log.debug("encodeStringClosed:" + obj);
		if (obj == null)
			return "null";
		StringBuilder result = new StringBuilder();
		result.append('"');
		int length = obj.length();
		char c;
		for (int i = 0; i < length; i++) {
			c = obj.charAt(i);
			// Backslash, double quote and the controls \b \f \n \r \t are escaped. Every other
			// character is copied as-is. For example, a"b\ becomes "a\"b\\".
			switch (c) {
			case '\\':
				// 反斜杠一律转义，解码后还是原来的字符
				result.append('\\').append(c);
				break;
			case '"':
				result.append('\\').append(c);
				break;
			case '\b':
				result.append("\\b");
				break;
			case '\f':
				result.append("\\f");
				break;
			case '\n':
				result.append("\\n");
				break;
			case '\r':
				result.append("\\r");
				break;
			case '\t':
				result.append("\\t");
				break;
			default:
				result.append(c);
				break;
			}
		}
		result.append('"');
		return result.toString();
	}

	private static String encodeString(String obj) {
		if (log.isDebugEnabled())
			log.debug("encodeString:" + obj);
		if (obj == null)
			return "null";
		// The value is inserted verbatim, without quotes or escaping. Only CR and LF characters
		// are removed.
		return obj.replace("\n", "").replace("\r", "");
	}
}
