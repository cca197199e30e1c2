/*
 * Base for exporters that write a list of beans or maps as an Excel sheet to a stream. The file
 * and HTTP entry points both end in the subclass's objectList2Excel. Column layout comes from
 * getFilteredColumnInfoMap, which takes the first matching source among the subclass hooks
 * (ColumnInfo config, then property-name config, then the object's own properties). It fills in
 * default formats by property type and keeps the result for the life of the instance.
 */
package com._21cn.framework.base.util.excel;

import com._21cn.framework.util.ReflectUtil;
import com._21cn.framework.util.StringUtil;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletResponse;

public abstract class AbstractExcelExporter<T> extends ExcelSupport<T> {

	public static final int DEFAULT_ROW_HEIGHT = 400;
	public static final int DEFAULT_COLUMN_WIDTH = 10;
	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
	public static final String DEFAULT_NUMBER_FORMAT = "0.00";

	/**
	 * 导出excel中DataList对象数据
	 * 
	 * @param dataList
	 *            要导出的数据列表，list对象的bean类型或者Map类型将被用于从xlsFile模板文件中取数据
	 * @param sheetTitle
	 *            导出的sheet的标题，从第0行开始
	 * @param sheetName
	 *            导出的sheet的名称
	 * @param out
	 *            输出stream
	 * @throws Exception
	 *             异常
	 */
	public abstract void objectList2Excel(List<T> dataList, String sheetTitle,
			String sheetName, OutputStream out) throws Exception;

	/**
	 * Filled on the first getFilteredColumnInfoMap call and never cleared. Every later call on
	 * this instance returns the same columns, whatever object it is given.
	 */
	private Map<String, ColumnInfo> cachedColumnInfoMap = null;

	// 该类主要用于column的配置，主要用于从xls model中取出合适的数据
	public static class ColumnInfo {
		/**
		 * Set by checkColumnInfo from the config key or from the property's position. The
		 * constructors leave it at 0.
		 */
		int column = 0;
		String propertyName;
		String title;
		int width = DEFAULT_COLUMN_WIDTH;
		String formatString = "";

		public ColumnInfo(String prop) {
			this(prop, null, 0, null);
		}

		public ColumnInfo(String prop, String title) {
			this(prop, title, 0, null);
		}

		public ColumnInfo(String prop, String title, String format) {
			this(prop, title, 0, format);
		}

		public ColumnInfo(String prop, String title, int width) {
			this(prop, title, width, null);
		}

		/**
		 * An empty title falls back to prop, a width of 0 or less keeps DEFAULT_COLUMN_WIDTH, and
		 * an empty format stays "". For example, ColumnInfo("price") gives title "price", width 10
		 * and format "", and checkColumnInfo later fills the format from the property's type.
		 */
		public ColumnInfo(String prop, String title, int width, String format) {

			this.propertyName = prop;

			if (StringUtil.isEmpty(title))
				this.title = prop;
			else
				this.title = title;

			if (width > 0)
				this.width = width;

			if (!StringUtil.isEmpty(format))
				this.formatString = format;

		}

	}

	/**
	 * 导出excel中DataList对象数据
	 * 
	 * @param dataList
	 *            要导出的数据列表，list对象的bean类型或者Map类型将被用于从xlsFile模板文件中取数据
	 * @param sheetTitle
	 *            导出的sheet的标题，从第0行开始
	 * @param sheetName
	 *            导出的sheet的名称
	 * @param xlsFile
	 *            输出xls文件
	 * @throws Exception
	 *             异常
	 */
	public void objectList2ExcelFile(List<T> dataList, String sheetTitle,
			String sheetName, File xlsFile) throws Exception {
		FileOutputStream out = null;
		try {
			// Every exception propagates, FileNotFoundException after it is printed, and the
			// stream is closed in either case.
			out = new FileOutputStream(xlsFile);
			objectList2Excel(dataList, sheetTitle, sheetName, out);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (out != null) {
				try {
					// A failure to close is only printed, so it never replaces an exception thrown
					// while writing.
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 导出excel中DataList对象数据,主要用于导出到web输出流中
	 * 
	 * @param dataList
	 *            要导出的数据列表。每个项目都没有bean类型或者Map类型将被用于从xlsFile模板文件中取数据
	 * @param response
	 *            导出后的文件将作为http response的内容输出
	 * @param sheetTitle
	 *            导出的sheet的标题，从第0行开始
	 * @param sheetName
	 *            导出的sheet的名称
	 * @param exportFileName
	 *            将作为http响应内容的文件名
	 * @throws Exception
	 *             异常
	 */
	public void export(List<T> dataList, HttpServletResponse response,
			String sheetTitle, String sheetName, String exportFileName)
			throws Exception {
		// Headers are set before the output stream is fetched, because the reset inside
		// setResponseHeader clears any headers and buffered content set earlier.
		setResponseHeader(response, exportFileName);
		objectList2Excel(dataList, sheetTitle, sheetName,
				response.getOutputStream());
	}

	/**
	 * 设置HttpServletResponse的http head信息
	 * 
	 * @param response
	 *            HttpServletResponse 设置Excel response
	 * @param fileName
	 *            将作为http响应内容的文件名
	 */
	public void setResponseHeader(HttpServletResponse response, String fileName) {
		try {
			response.reset();
			response.setContentType("application/vnd.ms-excel;charset=UTF-8");
			response.setHeader("Content-Disposition", "attachment;filename="
					+ StringUtil.gbk2iso(fileName));
		} catch (Exception ex) {
			ex.printStackTrace();
			log.error(ex.getMessage());
		}
	}

	protected int getRowHeight() {
		return DEFAULT_ROW_HEIGHT;
	}

	/**
	 * 获取用于导出的sheet的默认标题，默认为null
	 * 
	 * @return String sheet标题
	 */
	protected String getDefaultSheetTitle() {
		return null;
	}

	/**
	 * 获得列属性名称和标题 <br>
	 * 该列属性名称列表和标题列表将被用于Excel列标题 子类可改写此方法<br>
	 * 如果ColumnInfo中的title为空，将采用propertyName作为title
	 * 
	 * @return Map 将会根据key的排序来确定该列表显示在Excel中的顺序
	 */
	protected Map<Integer, ColumnInfo> getColumnInfoMap() {

		return null;
	}

	/**
	 * 获得列属性名称和cellRef <br>
	 * 该列属性名称列表和标题列表将被用于Excel列 子类可改写此方法<br>
	 * 默认情况下如果返回的为null，将采用beanInfo信息
	 * 
	 * @return Map 将会根据key的排序来确定该列表显示在Excel中的顺序
	 */
	@Override
	protected Map<Integer, String> getColumnPropertyMap() {
		return null;
	}

	/**
	 * 获取Excel template <br>
	 * 子类可改写此方法进行模板文件的配置<br>
	 * 默认为null，不使用template功能
	 * 
	 * @return File excel template
	 */
	protected File getTemplateFile() {
		return null;
	}

	/**
	 * For maps, each key maps to the runtime class of its value, Object for a null value. For beans,
	 * each property maps to its descriptor's declared type.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Map<String, Class<?>> getPropertyTypeMap(T obj) {
		// sorted by property name, so the columns follow the keys
		Map<String, Class<?>> result = new TreeMap<String, Class<?>>();
		// A Map row gives one entry per key, so the types come from the values in this row only.
		if (obj instanceof Map) {
			Map map = (Map) obj;
			for (Object key : map.keySet()) {

				Object value = map.get(key);
				result.put(key.toString(), value == null ? Object.class : value.getClass());
			}
			return result;
		} else {
			Map<String, PropertyDescriptor> map = ReflectUtil
					.getPropertyDescriptorMap(obj);
			for (String key : map.keySet()) {

				result.put(key, map.get(key).getPropertyType());
			}
			return result;
		}
	}

	/**
	 * The columns are worked out from obj only when the cache is empty. With a template file,
	 * checkColumnInfo leaves configured titles and widths as given.
	 */
	protected final Map<String, ColumnInfo> getFilteredColumnInfoMap(T obj) {

		if (cachedColumnInfoMap != null)
			return cachedColumnInfoMap;

		Map<String, Class<?>> ptMap = getPropertyTypeMap(obj);
		cachedColumnInfoMap = new HashMap<String, ColumnInfo>();

		File template = this.getTemplateFile();

		// 使用ColumnInfo类型的配置
		Map<Integer, ColumnInfo> columnInfoConfig = this.getColumnInfoMap();
		// A non-empty ColumnInfo config makes the property-name config and the bean fallback
		// unused. Its keys become the column indexes.
		if (columnInfoConfig != null && columnInfoConfig.size() > 0) {

			log.debug("use ColumnInfo config");

			for (Integer col : columnInfoConfig.keySet()) {
				ColumnInfo info = columnInfoConfig.get(col);

				this.checkColumnInfo(ptMap, template, info, col,
						info.propertyName);

			}

		} else {
			Map<Integer, String> columnProp = this.getColumnPropertyMap();
			// 使用ColumnProperty类型的配置
			if (columnProp != null && columnProp.size() > 0) {

				log.debug("use ColumnProperty config");

				for (Integer col : columnProp.keySet()) {

					String prop = columnProp.get(col);

					this.checkColumnInfo(ptMap, template, null, col, prop);
				}
			}
			// 使用beanInfo默认配置
			else {

				log.warn("no ColumnInfo and ColumnProperty config, will use beanInfo");
				// 根据分析beanInfo确定column信息
				int col = 0;
				// The columns are numbered from 0 in the TreeMap's name order. For example,
				// properties "age" and "name" become column 0 and column 1.
				for (String prop : ptMap.keySet()) {
					this.checkColumnInfo(ptMap, template, null, col, prop);
					col++;
				}
			}
		}

		return cachedColumnInfoMap;
	}

	private ColumnInfo checkColumnInfo(Map<String, Class<?>> ptMap,
			File template, ColumnInfo info, int column, String prop) {
		// Empty or unknown properties are logged and skipped without a cache entry, so their
		// column index is left unused. A property configured twice keeps whichever entry is
		// processed last, because the cache is keyed by property name.
		if (StringUtil.isEmpty(prop)) {
			log.warn("invalid prop:" + prop);
			return null;
		}

		Class<?> type = ptMap.get(prop);
		if (type == null) {
			log.warn("not prop:" + prop);
			return null;
		}

		if (info != null) {
			if (StringUtil.isEmpty(info.formatString)) {
				setDataFormat(info, type);
			}

			// Title and width defaults apply only when no template is used.
			if (template == null) {
				if (StringUtil.isEmpty(info.title)) {
					info.title = prop;
				}

				if (info.width <= 0) {
					info.width = DEFAULT_COLUMN_WIDTH;
				}
			}
		} else {
			info = new ColumnInfo(prop);
			info.propertyName = prop;
			setDataFormat(info, type);
		}
		info.column = column;
		cachedColumnInfoMap.put(prop, info);

		return info;
	}

	private void setDataFormat(ColumnInfo info, Class<?> type) {
		// Only an exact java.util.Date type gets the date format. Subclasses keep an empty format.
		if (type == Date.class) {
			info.formatString = DEFAULT_DATE_FORMAT;
		}
		// This matches Number and its direct subclasses, such as Integer, Long, Double or
		// BigDecimal. Primitive types have a null superclass, so they get no number format.
		if (type == Number.class || type.getSuperclass() == Number.class) {
			info.formatString = DEFAULT_NUMBER_FORMAT;
		}
	}
}
