/*
 * Reads one sheet of an .xls file into a list of new objects, one for each row from
 * getDataStartRow to the sheet's last row. For each mapped column, excelRow2Object finds the
 * property descriptor and a property editor, parses the cell text with it, and sets the field
 * through ReflectUtil. A failure in one cell is logged, and the rest of the row is still
 * processed.
 */
package com._21cn.framework.base.util.excel;

import com._21cn.framework.util.ReflectUtil;
import com._21cn.framework.util.StringUtil;

import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

public abstract class AbstractJxlExcelImporter<T> extends
		AbstractExcelImporter<T> {

	/**
	 * The class needs an accessible no-arg constructor. Blank rows inside the range still produce
	 * objects, and the workbook is closed only when every row succeeds.
	 */
	@Override
	public List<T> excelFile2ObjectList(File file, Class<T> clazz)
			throws Exception {
		List<T> list = new ArrayList<T>();
		Workbook workbook = Workbook.getWorkbook(file);
		Sheet sheet = workbook.getSheet(getSheetIndex());
		int rows = sheet.getRows();

		log.debug(new StringBuilder("rows:").append(rows).append(",cols:")
				.append(sheet.getColumns()).toString());

		T obj;
		for (int i = getDataStartRow(); i < rows; i++) {
			obj = clazz.newInstance();
			excelRow2Object(obj, sheet, i);
			list.add(obj);
		}
		workbook.close();

		return list;
	}

	protected T excelRow2Object(T obj, Sheet sheet, int row)
			throws InstantiationException, IllegalAccessException {
		Map<Integer, String> colPropMap = getColumnPropertyMap();
		Map<String, PropertyDescriptor> pdMap = getFilteredPropertyDescriptorMap(obj);

		for (Integer col : colPropMap.keySet()) {
			Cell cell = sheet.getCell(col, row);
			if (cell == null) {
				log.warn(new StringBuilder("no cell:row:").append(row)
						.append(",col:").append(col).toString());
				continue;
			}

			try {
				String prop = colPropMap.get(col);

				PropertyDescriptor pd = pdMap.get(prop);
				if (pd == null) {
					log.warn(new StringBuilder("no field:").append(prop)
							.toString());
					continue;
				}

				Class<?> pType = pd.getPropertyType();

				PropertyEditor editor = null;
				// An editor declared on the descriptor takes priority over the type-based lookup
				// in findEditor.
				if (pd.getPropertyEditorClass() != null)
					editor = (PropertyEditor) pd.getPropertyEditorClass().newInstance();
				if (editor == null) {
					log.warn(new StringBuilder("no editor:prop:").append(prop)
							.toString());
					editor = findEditor(pType);
				}
				if (editor == null) {
					log.warn(new StringBuilder("no editor:prop:").append(prop)
							.append(",class:").append(pType).toString());
					continue;
				}

				String content = cell.getContents();
				log
						.debug(new StringBuilder("row:").append(row).append(
								",col:").append(col).append(",content:")
								.append(content).toString());

				// A blank cell leaves a non-String field at its current value, while a String
				// field is set to the empty content.
				if (StringUtil.isEmpty(content) && pType != String.class) {
					continue;
				}

				editor.setAsText(content);

				ReflectUtil.setFieldValue(obj, prop, editor.getValue());
			} catch (Exception e) {
				e.printStackTrace();
				log.error(e);
			}
		}
		return obj;
	}

}
