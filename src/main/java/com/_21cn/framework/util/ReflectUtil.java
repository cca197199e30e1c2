/*
 * Reads and writes JavaBean properties through Introspector and reflection.
 * getPropertyDescriptorMap is the base: a name-sorted map of descriptors for the object's runtime
 * class. The getPropertyMap variants call every getter and then keep or drop names from a given
 * set. setFieldValue tries the property's write method, then a declared setXxx method, then direct
 * field assignment; setFieldValues and copyProperty chain reading from one object into writing on
 * another.
 */
package com._21cn.framework.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * 基于JAVA反射机制的一些常用工具方法
 *
 */
public class ReflectUtil {
	private static Logger log = Logger.getLogger(ReflectUtil.class);

	/**
	 * 取得某个类的属性相关的描述信息
	 * @param obj
	 * @return
	 */
	public static Map<String, PropertyDescriptor> getPropertyDescriptorMap(
			Object obj) {
		return getPropertyDescriptorMap(obj.getClass());
	}

	/**
	 * 取得某个类的属性相关的描述信息
	 * @param type
	 * @return
	 */
	public static Map<String, PropertyDescriptor> getPropertyDescriptorMap(
			Class<?> type) {
		Map<String, PropertyDescriptor> result = new TreeMap<String, PropertyDescriptor>();
		try {
			BeanInfo bi = Introspector.getBeanInfo(type);
			PropertyDescriptor[] pds = bi.getPropertyDescriptors();
			for (PropertyDescriptor pd : pds) {
				// Skips the property from getClass, matched without regard to case, and for Class
				// itself also classLoader.
				if (pd.getName().equalsIgnoreCase("class"))
					continue;

				if (Class.class.equals(type)) {
					if ("classLoader".equals(pd.getName())) {
						continue;
					}
				}
				result.put(pd.getName(), pd);
			}
		} catch (IntrospectionException e) {
			// Introspection failure is logged and whatever was collected so far, possibly nothing,
			// is returned.
			log.warn(e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 取得某个对象的某属性相关的描述信息
	 * @param obj
	 * @param fieldName
	 * @return
	 */
	public static PropertyDescriptor getPropertyDescriptor(Object obj,
			String fieldName) {
		Map<String, PropertyDescriptor> pdm = getPropertyDescriptorMap(obj);
		return pdm.get(fieldName);
	}

	/**
	 * 取得某个对象的特定属性的值
	 * @param obj
	 * @param fieldName
	 * @return
	 */
	public static Object getPropertyValue(Object obj, String fieldName) {
		Map<String, PropertyDescriptor> pdm = getPropertyDescriptorMap(obj);
		// Names match exactly, case included; an unknown name gives a null descriptor and so a
		// null value.
		PropertyDescriptor pd = pdm.get(fieldName);
		return getPropertyValue(obj, pd);
	}

	/**
	 * 取得某个对象的特定属性的值，该属性由第二个参数指定
	 * @param obj
	 * @param pd
	 * @return
	 */
	public static Object getPropertyValue(Object obj, PropertyDescriptor pd) {
		if (pd != null) { // 属性存在
			try {
				Method m = pd.getReadMethod();
				// A write-only property has no read method and reads as null.
				if (m == null) {
					return null;
				}
				// 执行对应的get方法
				return m.invoke(obj, new Object[] {});
			} catch (Exception e) {
				// Any failure, including an exception thrown by the getter, is logged and returned
				// as null, so callers cannot tell it from a property whose value is null.
				log.error(obj.getClass().getName() + ":" + "fieldName:"
						+ pd.getName() + "," + e);
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * 取得某个对象的属性和属性值的映射关系
	 * @param obj
	 * @return
	 */
	public static Map<String, Object> getPropertyMap(Object obj) {
		Map<String, PropertyDescriptor> props = getPropertyDescriptorMap(obj);
		Map<String, Object> result = new TreeMap<String, Object>();
		// Map and collection types expose isEmpty as an empty property; it is dropped so only
		// their other bean properties remain.
		boolean isCollection = obj instanceof Map || obj instanceof Collection;
		for (String p : props.keySet()) {
			if (isCollection) {
				// 针对集合类的特殊处理
				if ("empty".equalsIgnoreCase(p)) {
					continue; // 集合类只有empty属性需要去除
				}
			}
			result.put(p, getPropertyValue(obj, props.get(p)));
		}
		return result;
	}

	/**
	 * 取得某个对象的指定属性和属性值的映射关系
	 * @param obj
	 * @param propertyNameSet
	 * @return
	 */
	public static Map<String, Object> getPropertyMap(Object obj,
			Set<String> propertyNameSet) {
		return getPropertyMap(obj, propertyNameSet, false);
	}

	/**
	 * 取得某个对象的指定属性和属性值的映射关系
	 * @param obj
	 * @param propertyNames
	 * @return
	 */
	public static Map<String, Object> getPropertyMap(Object obj,
			String... propertyNames) {
		return getPropertyMap(obj, propertyNames, false);
	}

	/**
	 * 取得某个对象除指定属性和属性值外的其它属性和属性值的映射关系
	 * @param obj
	 * @param excludeNameSet
	 * @return
	 */
	public static Map<String, Object> getPropertyMapExlcude(Object obj,
			Set<String> excludeNameSet) {
		return getPropertyMap(obj, excludeNameSet, true);
	}

	/**
	 * 取得某个对象除指定属性和属性值外的其它属性和属性值的映射关系
	 * @param obj
	 * @param propertyNames
	 * @return
	 */
	public static Map<String, Object> getPropertyMapExlcude(Object obj,
			String... propertyNames) {
		return getPropertyMap(obj, propertyNames, true);
	}

	/**
	 * 获取指定属性和属性值的映射关系
	 * @param obj
	 * @param keys
	 * @param exclude
	 * @return
	 */
	public static Map<String, Object> getPropertyMap(Object obj, String[] keys,
			boolean exclude) {
		Set<String> keySet = new HashSet<String>();
		// Null or empty names give an empty set, which the next method treats as no filter:
		// include mode then returns every property and exclude mode excludes nothing.
		if (keys != null && keys.length > 0) {
			keySet.addAll(Arrays.asList(keys));
		}
		return getPropertyMap(obj, keySet, exclude);
	}

	/**
	 * 获取指定属性和属性值的映射关系
	 * @param obj
	 * @param keySet
	 * @param exclude true 获取除指定属性和属性值外的其它属性和属性值的映射关系
	 * @return
	 */
	public static Map<String, Object> getPropertyMap(Object obj,
			Set<String> keySet, boolean exclude) {
		// Every getter runs before filtering, even for properties that are removed afterwards.
		Map<String, Object> result = getPropertyMap(obj);
		if (keySet == null || keySet.size() == 0) {
			return result;
		}
		Iterator<String> iter = result.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			// Properties {age, id, name} with keySet {id} keep {id} in include mode and {age,
			// name} in exclude mode.
			if (exclude && keySet.contains(key)) {
				iter.remove();
			} else if (!exclude && !keySet.contains(key)) {
				// keySet中不存在，且我们要取指定属性的属性值
				iter.remove();
			}
		}
		return result;
	}

	/**
	 * 设置某对象某个属性的值
	 * @param target
	 * @param fieldName
	 * @param fieldValue
	 */
	public static void setFieldValue(Object target, String fieldName,
			Object fieldValue) {
		if (target == null || StringUtil.isEmpty(fieldName)) {
			return;
		}
		// 如果字段名和get方法名相符，则取得其描述信息
		PropertyDescriptor pd = getPropertyDescriptor(target, fieldName);

		setFieldValue(target, fieldName, fieldValue, pd);
	}

	// 依次尝试：属性的写方法、同名的set方法、直接给字段赋值
	private static void setFieldValue(Object target, String fieldName,
			Object fieldValue, java.beans.PropertyDescriptor pd) {
		Class<?> clazz = target.getClass();
		// 首先尝试调用相应的公用的set方法设置值
		try {
			// An exception thrown inside the setter is passed on. Any other exception in this
			// block falls through to direct field assignment; if that also fails a
			// RuntimeException is thrown.
			if (pd != null) {
				Method m = pd.getWriteMethod();
				if (m != null) {
					m.invoke(target, new Object[] { fieldValue });
					return;
				}
			}
			StringBuilder sb = new StringBuilder(fieldName);
			// Builds the setter name by capitalising the first letter, so name becomes setName.
			sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
			sb.insert(0, "set");
			Method method = null;
			Class<?> fieldClass = null;
			// getDeclaredMethod needs exact parameter types and searches only this class, not
			// superclasses; an Integer value therefore misses a non-public setAge(int), and
			// control falls through to direct field assignment.
			if (fieldValue != null) {
				fieldClass = fieldValue.getClass();
			} else {
				try {
					Field field = clazz.getDeclaredField(fieldName);
					fieldClass = field.getType();
				}catch(Exception e) {
					// 找不到字段时按无参set方法查找
				}
			}
			if(fieldClass != null) {
				method = clazz.getDeclaredMethod(sb.toString(), new Class[]{fieldClass});
			} else {
				method = clazz.getDeclaredMethod(sb.toString());
			}
			if(!Modifier.isPublic(method.getModifiers())) {
				method.setAccessible(true); //设置成可以访问
			}
			method.invoke(target, new Object[] { fieldValue });
		} catch (InvocationTargetException ite) {
			// An IllegalArgumentException from the setter surfaces unchanged; a checked exception
			// surfaces wrapped in a RuntimeException.
			throw ite.getCause() instanceof RuntimeException ? (RuntimeException) ite.getCause()
					: new RuntimeException(ite.getCause());
		} catch (Exception me) {
			try {
			// 直接把字段赋值
			Field field = clazz.getDeclaredField(fieldName);
			// Field.set unwraps boxed values, so an Integer still reaches an int field here; this
			// path also sees only fields declared in this class.
			if(!Modifier.isPublic(field.getModifiers())) {
				field.setAccessible(true); //设置成可以访问
			}
			field.set(target, fieldValue);
			} catch (Exception fe) {
				throw new RuntimeException("no setter method or no field:" + target.getClass().getName() + ":" + fieldName + "," + fe.toString());
			}
		}
	}

	/**
	 * 批量设置属性值
	 * @param target
	 * @param valueMap
	 */
	public static void setFieldValues(Object target,
			Map<String, Object> valueMap) {
		if (target == null || valueMap == null || valueMap.size() == 0) {
			// A null target, null map or empty map logs an error and sets nothing.
			log.error("invalid param");
			return;
		}
		Map<String, PropertyDescriptor> pdMap = getPropertyDescriptorMap(target);
		for (String p : valueMap.keySet()) {
			PropertyDescriptor pd = pdMap.get(p);
			Object value = valueMap.get(p);
			// Only names that are bean properties of the target are set, matched exactly; others
			// are logged at debug level and skipped.
			if (pd == null) {
				log.debug("target object no property:" + p);
				continue;
			}
			try {
				setFieldValue(target, p, value, pd);
			} catch (Exception e) {
				log.error(target.getClass().getName() + ":" + e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * 功能类似于apache的BeanUtil.copyProperty方法
	 * @param src
	 * @param target
	 */
	public static void copyProperty(Object src, Object target) {
		// Reads every property of src, nulls included, and writes each one whose name is also a
		// property of target, so a null src value sets that target property to null.
		Map<String, Object> valueMap = getPropertyMap(src);
		setFieldValues(target, valueMap);
	}
	
	/**
	 * 功能类似于apache的BeanUtil.copyProperty方法，只复制指定的属性
	 * @param src
	 * @param target
	 * @param propertyNameSet
	 */
	public static void copyProperty(Object src, Object target, Set<String> propertyNameSet) {
		// Null or empty names copy every property, as in getPropertyMap.
		Map<String, Object> valueMap = getPropertyMap(src, propertyNameSet);
		setFieldValues(target, valueMap);
	}
	
	/**
	 * 功能类似于apache的BeanUtil.copyProperty方法，只复制指定的属性
	 * @param src
	 * @param target
	 * @param propertyNames
	 */
	public static void copyProperty(Object src, Object target, String ... propertyNames) {
		Map<String, Object> valueMap = getPropertyMap(src, propertyNames);
		setFieldValues(target, valueMap);
	}
}
