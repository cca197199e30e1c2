/*
 * Holds settings and helpers shared by the Excel importers and exporters: the default sheet index
 * and data start row, which subclasses may override; editor lookup for property types; and a
 * per-instance cache of descriptors for the mapped properties.
 */
package com._21cn.framework.base.util.excel;

import com._21cn.framework.util.DatePropertyEditor;
import com._21cn.framework.util.ReflectUtil;

import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class ExcelSupport<T> {

	protected Logger log = Logger.getLogger(getClass());

	public static final int DEFAULT_SHEET_INDEX = 0;
	public static final int DEFAULT_DATA_START_ROW = 1;

	protected int getSheetIndex() {
		return DEFAULT_SHEET_INDEX;
	}

	protected int getDataStartRow() {
		return DEFAULT_DATA_START_ROW;
	}

	/**
	 * Maps wrapper types to the editors looked up for their primitive types, so Integer.class uses
	 * the int editor. Date uses getDateEditor, and other types are looked up directly and may
	 * yield null.
	 */
	protected PropertyEditor findEditor(Class<?> pType) {
		if (pType == Long.class)
			return PropertyEditorManager.findEditor(long.class);
		else if (pType == Integer.class)
			return PropertyEditorManager.findEditor(int.class);
		else if (pType == Float.class)
			return PropertyEditorManager.findEditor(float.class);
		else if (pType == Short.class)
			return PropertyEditorManager.findEditor(short.class);
		else if (pType == Byte.class)
			return PropertyEditorManager.findEditor(byte.class);
		else if (pType == Double.class)
			return PropertyEditorManager.findEditor(double.class);
		else if (pType == Boolean.class)
			return PropertyEditorManager.findEditor(boolean.class);
		else if (pType == Date.class)
			return getDateEditor();

		return PropertyEditorManager.findEditor(pType);
	}

	protected PropertyEditor getDateEditor() {
		// The pattern reads day first, then month, then a four-digit year, with slashes between
		// them.
		return new DatePropertyEditor("dd/MM/yyyy");
	}

	protected abstract Map<Integer, String> getColumnPropertyMap();

	/**
	 * Built once from the first object passed in and reused for all later calls, whatever object
	 * they pass.
	 */
	private Map<String, PropertyDescriptor> cachedPdMap = null;

	/**
	 * Keeps only the properties named in the column map; a name with no matching bean property is
	 * dropped with a warning. Synchronized so that the cache is built by one thread at a time.
	 */
	protected synchronized Map<String, PropertyDescriptor> getFilteredPropertyDescriptorMap(
			T obj) {
		if (cachedPdMap == null) {
			Map<String, PropertyDescriptor> pdMap = ReflectUtil
					.getPropertyDescriptorMap(obj);

			cachedPdMap = new HashMap<String, PropertyDescriptor>();
			for (String prop : getColumnPropertyMap().values()) {
				PropertyDescriptor pd = pdMap.get(prop);
				if (pd == null) {
					log.warn(new StringBuilder("not prop:").append(prop)
							.toString());
					continue;
				}

				cachedPdMap.put(prop, pd);
			}
		}
		return cachedPdMap;
	}
}
