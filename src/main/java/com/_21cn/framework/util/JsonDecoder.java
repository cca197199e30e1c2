/*
 * Parses JSON-like text into plain Java values and can then copy those values onto a bean.
 * decode(CharSequence) runs the recursive findObject, which skips whitespace and comments, reads
 * one value, stores it in a one-slot array and returns the position after it. Objects become
 * HashMap, arrays ArrayList, numbers Integer, Long or Double, and words true, false and null
 * become Boolean or null. decode(String, Class) parses first and passes the tree to
 * decodeJsonObject, which builds the target and hands maps to setProperty. setProperty matches
 * each key against a per-class property descriptor cache, converts dates, arrays, collections and
 * nested beans, and writes through ReflectUtil.setFieldValue.
 */
package com._21cn.framework.util;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;
import org.springframework.util.ClassUtils;
import org.springframework.util.NumberUtils;

/**
 * 将json字符串解析成Object, Collection, Map, String, Number, Boolean 和 java bean
 * 
 */
public class JsonDecoder {
    private static Logger log = Logger.getLogger(JsonDecoder.class);

	/**
	 * Property descriptors per bean class, so each class is introspected once. WeakHashMap holds
	 * the class keys weakly, and the synchronized wrapper guards single calls; getClassProperties
	 * also locks it around its check-and-store.
	 */
	private static final Map<Class<?>, Map<String, PropertyDescriptor>> PROPERTY_CACHE;
	static {
		PROPERTY_CACHE = Collections
				.synchronizedMap(new WeakHashMap<Class<?>, Map<String, PropertyDescriptor>>());
	}
	/**
	 * Used only for string values bound to Date properties, tried in this order; the first pattern
	 * for which DateUtil.parseDate returns non-null wins. A string that matches none leaves the
	 * property untouched.
	 */
	private static final String[] DATE_FORMATS = { 
		"yyyy-MM-dd", "yyyy/MM/dd", "yyyy.MM.dd", "yyyyMMdd",
		"yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy.MM.dd HH:mm:ss", "yyyyMMddHHmmss" };

	/**
	 * 解析json字符串
	 * 
	 * @param cs  字符串
	 * @return 解析结果，为Object, Collection, Map, String, Number, Boolean
	 */
	@SuppressWarnings("unchecked")
	public static Object decode(CharSequence cs) {
		// findObject reports the parsed value through this slot and returns the next position. Any
		// text after the first complete value is ignored.
		Object[] result = new Object[1];
		findObject(cs, 0, cs.length(), result);
		return result[0];
	}

	/**
	 * 将json字符串解析成JavaBean
	 *
	 * @param json json字符串
	 * @param type 类型
	 */
	@SuppressWarnings({ "unchecked" })
	public static <T> T decode(String json, Class<T> type){
		// Parsing and binding are separate steps: the whole text becomes maps and lists first,
		// then decodeJsonObject maps that tree onto type.
		return decodeJsonObject(decode(json),type);
	}

	public static <T> T decodeJsonObject(Object result,Class<T> type){
		try {
			log.debug("result: "+result);
			// Scalars and null come back as they are, cast without checking against type.
			if(result == null || result instanceof Number || result instanceof Boolean || result instanceof String){
				return (T) result;
			}
			// type must have a public no-arg constructor, or be Map or SortedMap, which take a
			// HashMap and a TreeMap. Any failure is rethrown unchecked.
			T obj = type == Map.class ? (T) new HashMap() : type == SortedMap.class ? (T) new TreeMap() : type.newInstance();
			// A map binds properties by name; a parsed list is added whole, so type must then be a
			// Collection.
			if(result instanceof Map){
				return setProperty(obj, (Map<String,Object>) result, type);
			}else if(result instanceof Collection){
				((Collection)obj).addAll((List)result);
			}else{
				// Any other kind of value, which decode itself never produces, yields null.
				return null;
			}
			return obj;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T> T setProperty(Object obj,Map<String,Object> props, Class<T> type) throws Exception{
		// Map targets take every entry as is; keys are not matched against bean properties.
		if(type  == TreeMap.class || type  == HashMap.class || type == Map.class || type == SortedMap.class){
			((Map)obj).putAll(props);
			return (T) obj;
		}
		ObjectBuilder builder = new DefaultObjectBuilder(obj, type);
		for(final String prop : props.keySet()){
			final Type t = builder.getFieldType(prop);
			Object o = props.get(prop);
			// Keys with no matching bean property are skipped. The one exception: a Collection
			// target adds the elements under a key "list" in any case, so {"list":[1,2]} adds 1
			// and 2.
			if(t == null){
				if(obj instanceof Collection && prop.equalsIgnoreCase("list")){
					log.debug("list:"+o);
					((Collection)obj).addAll((List)o);
				}
				continue;
			}
			// null and Boolean values are written as they are, whatever the property type.
			if(o == null || (o instanceof Boolean)) {
				builder.set(prop, o);
				continue;
			}
			if(o instanceof Number || o instanceof String){
				if(t == Date.class){//处理date类型
					if(o instanceof Number){
						// A number bound to a Date is taken as milliseconds since the epoch.
						builder.set(prop, new Date(((Number)o).longValue()));
					}else{
						for(String fmt :DATE_FORMATS){
							Date d = DateUtil.parseDate((String)o, fmt);
							if(d!=null){
								builder.set(prop,d);
								break;
							}
						}
					}
				}else{
					// The raw Number or String is passed on; any conversion to the property's type
					// is left to ReflectUtil.setFieldValue.
					builder.set(prop, o);
				}
				continue;
			}
			// From here o is a parsed Map or List.
			log.debug("t:"+((Class)t).getName()+",prop:"+prop+":"+o.getClass().getName()+",o:"+o);
			if(o instanceof Map){
				// The current value is read through the getter, so a map or bean the target
				// already holds is filled in rather than replaced.
				Object propValue = builder.get(prop);
				// Concrete HashMap or TreeMap properties merge: a new instance is made only when
				// the getter returns null, then all parsed entries are added.
				if(t  == TreeMap.class || t  == HashMap.class){
					if(propValue == null){
						propValue = ((Class)t).newInstance();
						builder.set(prop,propValue);
					}
					((Map)propValue).putAll((Map) o);
				}else if(t == Map.class || t == SortedMap.class){
					log.debug("set prop:"+prop+",Value:"+o);
					// Interface-typed maps get the parsed HashMap itself, or a TreeMap copy of it
					// for SortedMap.
					builder.set(prop, t == SortedMap.class ? new TreeMap((Map) o) : o);
				}else{
					// Any other type is treated as a nested bean: it needs a public no-arg
					// constructor, is filled by recursing into setProperty with t as its type, and
					// is set again afterwards.
					if(propValue == null){
						propValue = ((Class)t).newInstance();
						builder.set(prop,propValue);
					}
					log.debug("prop:"+prop+",Value:"+propValue);
					builder.set(prop,	setProperty(propValue, (Map<String,Object>)o, (Class)t));
				}
			}else if(o instanceof Collection){
				// Arrays get an array of the property's own component type. Numbers are converted
				// to that type and objects are decoded as beans of it.
				if(((Class)t).isArray()){
					Class componentType = ((Class)t).getComponentType();
					Object array = Array.newInstance(componentType, ((List)o).size());
					// Primitive component types are boxed here so that instance checks and number
					// conversion work, e.g. long[] gives Long.
					Class elementType = ClassUtils.resolvePrimitiveIfNecessary(componentType);
					for(int i = 0; i < ((List)o).size(); i++){
						Object element = ((List)o).get(i);
						// Elements of another Number class are converted, so [1,2] parsed as
						// Integers fills a long[] with 1L and 2L; a number already of the right
						// class is kept.
						if(element instanceof Number && !elementType.isInstance(element) && Number.class.isAssignableFrom(elementType)){
							element = NumberUtils.convertNumberToTargetClass((Number)element, elementType);
						}else if(element instanceof Map){
							// A nested object becomes a bean, or a map, of the component type
							// through decodeJsonObject.
							element = decodeJsonObject(element, componentType);
						}
						Array.set(array, i, element);
					}
					builder.set(prop, array);
				}else{
					// Collection properties merge into the collection the getter returns, if any.
					Collection propValue = (Collection)builder.get(prop);
					if(propValue == null){
						// An interface takes the first of ArrayList, HashSet and TreeSet that fits it.
						propValue = !((Class)t).isInterface() ? (Collection)((Class)t).newInstance()
								: ((Class)t).isAssignableFrom(ArrayList.class) ? new ArrayList()
								: ((Class)t).isAssignableFrom(HashSet.class) ? new HashSet() : new TreeSet();
						builder.set(prop,propValue);
					}
					// Elements are added as parsed, with no conversion to any declared element
					// type.
					propValue.addAll((List)o);
				}
			}
		}
		return (T) obj;
	}

	private static interface ObjectBuilder {
		Type getFieldType(String fieldName);
		void set(String fieldName, Object value) throws IOException;
		Object createObject();
		Object get(String fieldName) throws IOException ;
	}

	/**
	 * Wraps one target object with the descriptor map of its type: reads go through bean getters,
	 * writes go by name through ReflectUtil.setFieldValue.
	 */
	private static class DefaultObjectBuilder implements ObjectBuilder {
		private final Map<String, PropertyDescriptor> properties;
		private final Object object;

		DefaultObjectBuilder(Object object,Class<?> type) throws InstantiationException,
				IllegalAccessException, IntrospectionException {
			this.properties = getClassProperties(type);
			this.object = object;
		}

		public Type getFieldType(String fieldName) {
			PropertyDescriptor desc = this.properties.get(fieldName);
			// A null type is how setProperty learns that a key has no matching property.
			return (desc != null ? desc.getPropertyType() : null);
		}

		public void set(String fieldName, Object value) throws IOException {
			ReflectUtil.setFieldValue(object, fieldName, value);
		}

		/**
		 * Returns null when the name has no descriptor or no getter; reflection failures are
		 * rethrown as IOException naming the field.
		 */
		public Object get(String fieldName) throws IOException {
			PropertyDescriptor desc = this.properties.get(fieldName);
			if(desc != null){
				try {
					Method m = desc.getReadMethod();
					if(m == null){
						return null;
					}
					return m.invoke(object);
				} catch (Exception iae) {
					throw new IOException("fieldName:"+fieldName+","+iae);
				}
			}
			return null;
		}


		public Object createObject() {
			return object;
		}
	}

	/**
	 * Looks in the cache first; on a miss the descriptors are built by ReflectUtil and stored
	 * while holding the cache's lock.
	 */
	private static Map<String, PropertyDescriptor> getClassProperties(
			Class<?> type) throws IntrospectionException {
		Map<String, PropertyDescriptor> properties = PROPERTY_CACHE.get(type);
		synchronized (PROPERTY_CACHE) {
			if (properties == null) {
				properties = ReflectUtil.getPropertyDescriptorMap(type);
				PROPERTY_CACHE.put(type, properties);
			}
		}
		return properties;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int findObject(CharSequence cs, int pos, final int len,
			Object[] result) {
		pos = skipComment(cs, pos, len);
		// end marks where this value starts after whitespace and comments; it is used only to
		// quote the text in error messages.
		final int end = pos;
		char c = cs.charAt(pos);
		switch (c) {
		case '{':
			Map map = new HashMap();
			pos++;
			pos = skipComment(cs, pos, len);
			if (cs.charAt(pos) == '}') {
				pos++;
				result[0] = map;
				return pos;
			}
			// The loop's pos++ steps over the comma that ended the previous pair.
			for (;; pos++) {
				pos = findObject(cs, pos, len, result);
				Object key = result[0];
				// Keys may be quoted strings or bare words starting with a–z, such as {name:1};
				// numbers, true, false and null as keys are rejected.
				if (!(key instanceof String)) {
					throw new IllegalStateException(
							"Invalid property id:"
									+ cs.subSequence(end,
											pos).toString());
				}
				pos = skipComment(cs, pos, len);
				c = cs.charAt(pos);
				if (c != ':') {
					throw new IllegalStateException(
							"Missing : after property id:"
									+ cs.subSequence(end,
											pos).toString());
				}
				pos = findObject(cs, pos + 1, len, result);
				pos = skipComment(cs, pos, len);
				c = cs.charAt(pos);
				// A repeated key keeps the later value, since HashMap.put replaces it.
				map.put(key, result[0]);
				if (c == '}') {
					pos++;
					result[0] = map;
					return pos;
				}
				if (c != ',') {
					throw new IllegalStateException(
							"Missing } after property list:"
									+ cs.subSequence(end,
											pos).toString());
				}
			}

		case '[':
			List list = new ArrayList();
			pos++;
			pos = skipComment(cs, pos, len);
			if (cs.charAt(pos) == ']') {
				pos++;
				result[0] = list;
				return pos;
			}
			// As with objects, pos++ moves past each comma before the next element.
			for (;; pos++) {
				pos = findObject(cs, pos, len, result);
				list.add(result[0]);
				pos = skipComment(cs, pos, len);
				c = cs.charAt(pos);
				if (c == ']') {
					pos++;
					result[0] = list;
					return pos;
				}
				if (c != ',') {
					throw new IllegalStateException(
							"Missing ] after element list:"
									+ cs.subSequence(end,
											pos).toString());
				}
			}
		case '"':
			StringBuilder sb = new StringBuilder();
			for (;;) {
				if (++pos < len) {
					c = cs.charAt(pos);
					// Besides the JSON escapes this accepts \' and \xHH. An unknown escape letter,
					// or a backslash too near the end, falls through to the exception below.
					if (c == '\\') {
						pos++;
						if (pos < len) {
							c = cs.charAt(pos);
							switch (c) {
							case '"':
							case '\\':
							case '/':
							case '\'':
								sb.append(c);
								continue;
							case 'b':
								sb.append('\b');
								continue;
							case 'f':
								sb.append('\f');
								continue;
							case 'n':
								sb.append('\n');
								continue;
							case 'r':
								sb.append('\r');
								continue;
							case 't':
								sb.append('\t');
								continue;
							case 'x':
								// pos now points at the second hex digit, so "\x41" reads "41" and
								// appends 'A'.
								pos += 2;
								if (pos < len) {
									sb.append((char) Integer
											.parseInt(cs
													.subSequence(
															pos - 1,
															pos + 1)
													.toString(), 16));
									continue;
								}
								break;
							case 'u':
								pos += 4;
								if (pos < len) {
									sb.append((char) Integer
											.parseInt(cs
													.subSequence(
															pos - 3,
															pos + 1)
													.toString(), 16));
									continue;
								}
								break;
							}
						}
						throw new IllegalStateException(
								"Unterminated string literal:"
										+ cs.subSequence(end,
												pos).toString());
					}
					if (c == '"') {
						result[0] = sb.toString();
						pos++;
						return pos;
					}
					sb.append(c);
					continue;
				}
				throw new IllegalStateException(
						"Unterminated string literal:"
								+ cs.subSequence(end, pos)
										.toString());
			}
		case '-':
		case '.':
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			// The first character is kept so a hex literal can be rebuilt with its sign.
			char altered = c;
			if (c == '-') {
				pos++;
				c = cs.charAt(pos);
			}
			// Scanner states: -1 no digits yet, 10 decimal, 8 octal, 16 hex, 0 fraction digits, 1
			// just after e or E, 3 after the exponent sign, 2 exponent digits.
			int type = -1;
			// A leading zero followed by x selects hex, by 0–7 octal ("017" gives 15), otherwise
			// decimal ("08" gives 8, "0.5" goes on to the fraction).
			if (c == '0') {
				type = 10;
				pos++;
				if (pos < len) {
					c = cs.charAt(pos);
					if (c == 'x' || c == 'X') {
						type = 16;
						pos++;
					} else if (c >= '0' && c <= '7') {
						type = 8;
					}

				}
			} else if (c >= '1' && c <= '9') {
				type = 10;
				pos++;
			}
			if (c == '.') {
				type = 0;
				pos++;
			}
			// A number ends at ']', '}', ',' or whitespace; any other character the current state
			// does not accept throws.
			for (; pos < len; pos++) {
				c = cs.charAt(pos);
				if (isSeparator(c)) {
					break;
				}
				boolean wrong = false;
				switch (type) {
				case 0:
					if (c == 'e' || c == 'E') {
						type = 1;
						break;
					}
					if (c >= '0' && c <= '9') {
						break;
					}
					wrong = true;
					break;
				// States 1 and 3 both need a digit next, so "2e" or "2e+" stay odd and are
				// rejected below.
				case 1:
					if (c == '+' || c == '-') {
						type = 3;
						break;
					}
				case 3:// fall through
					if (c >= '0' && c <= '9') {
						type = 2;
						break;
					}
					wrong = true;
					break;
				case 2:
					if (c >= '0' && c <= '9') {
						break;
					}
					wrong = true;
					break;
				case 8:
					if (c >= '0' && c <= '7') {
						break;
					}
					wrong = true;
					break;
				case 10:
					if (c == '.') {
						type = 0;
						break;
					}
					if (c == 'e' || c == 'E') {
						type = 1;
						break;
					}
					if (c >= '0' && c <= '9') {
						break;
					}
					wrong = true;
					break;
				case 16:
					if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z'
							|| c >= 'a' && c <= 'z') {
						break;
					}
					wrong = true;
					break;
				default:
				}
				if (wrong) {
					throw new IllegalStateException("Invalid number:" + cs.subSequence(end, pos).toString());
				}
			}
			String b;
			// The 0x prefix is cut off and the sign kept: "-0x1F" becomes "-1F", which parses to
			// -31.
			if (type == 16) {
				b = altered
						+ cs.subSequence(
								end + (altered == '-' ? 3 : 2), pos)
								.toString();
			} else {
				b = cs.subSequence(end, pos).toString();
			}
			// Only complete states are even: 0 and 2 give a Double, e.g. "2e10" gives 2.0E10, and
			// 8, 10 and 16 are used as the radix.
			if (type % 2 == 0) {
				if (type < 3) {
					result[0] = Double.valueOf(b);
				} else {
					try {
						result[0] = Integer.valueOf(b, type);
					} catch (NumberFormatException e) {
						// Values too large for int fall back to Long, e.g. 3000000000.
						result[0] = Long.valueOf(b, type);
					}
				}
				return pos;
			}
			// Odd states and -1, such as a lone "-" or ".", are not numbers.
			throw new IllegalStateException("Invalid number:" + cs.subSequence(end, pos).toString());
		}
		// A bare word runs while characters are Java identifier parts; words other than true,
		// false and null come back as strings.
		if (c >= 'a' && c <= 'z') {
			for (;;) {
				if (++pos >= len
						|| !Character.isJavaIdentifierPart(cs.charAt(pos))) {
					String lower = cs.subSequence(end, pos).toString();
					if ("true".equals(lower)) {
						result[0] = Boolean.TRUE;
						return pos;
					}
					if ("false".equals(lower)) {
						result[0] = Boolean.FALSE;
						return pos;
					}
					if ("null".equals(lower)) {
						result[0] = null;
						return pos;
					}

					result[0] = lower;
					return pos;
				}
			}
		}
		throw new IllegalStateException("Illegal character:" + cs.subSequence(end,pos).toString());
	}

	/**
	 * Returns the index of the first character that is not whitespace or part of a comment, or
	 * len.
	 */
	private static int skipComment(CharSequence cs, int pos, int len) {
		comment:for (; pos < len; pos++) {
			final char c = cs.charAt(pos);
			if (!Character.isWhitespace(c)) {
				if (c == '/') {
					final int end = pos;
					pos++;
					if (pos < len) {
						char q = cs.charAt(pos);
						// A line comment ends at '\n', which the outer pos++ then skips; one
						// reaching the end of input without a newline throws below.
						if (q == '/') {
							for (;;) {
								pos++;
								if (pos >= len) {
									break;
								}
								if (cs.charAt(pos) == '\n') {
									continue comment;
								}
							}
						} else if (q == '*') {
							pos++;
							while (pos < len) {
								if (cs.charAt(pos) == '*') {
									pos++;
									// "*/" 结束注释
									if (pos < len && cs.charAt(pos) == '/') {
										continue comment;
									}
								} else {
									pos++;
								}
							}
						}
					}
					// Reached by a lone '/', a '/' as the last character, or a comment that is not
					// closed.
					throw new IllegalStateException(
							"Unterminated comment:"
									+ cs.subSequence(end, pos)
											.toString());
				}
				break;
			}
		}
		return pos;
	}

	private static boolean isSeparator(char c) {
		// ':' and '/' are not separators, so a number followed directly by either is rejected as
		// invalid.
		return c == ']' || c == '}' || c == ',' || Character.isWhitespace(c);
	}

}
