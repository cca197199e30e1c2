/*
 * Writes a list of objects into a JXL worksheet, one row per object, below an optional merged
 * sheet title and a header row of column titles. The stream entry point creates a workbook, copied
 * from a template when getTemplateFile is non-null, fills one sheet, then writes and closes it.
 * The column layout comes from getFilteredColumnInfoMap for the first object. Each row's values
 * come from the object itself when it is a Map, and otherwise from its property map. Cell formats
 * are cached per thread, keyed by value class and format string, and ObjectList2ExcelSheet
 * installs a fresh cache before writing rows and removes it afterwards.
 */
package com._21cn.framework.base.util.excel;

import com._21cn.framework.util.ReflectUtil;
import com._21cn.framework.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jxl.Workbook;
import jxl.read.biff.BiffException;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class AbstractJxlExcelExporter<T> extends AbstractExcelExporter<T> {

	/**
	 * Maps "SimpleName:format" keys to cell formats for the current thread; getCachedCellFormat
	 * creates the map lazily if none is installed.
	 */
	protected ThreadLocal<Map<String, WritableCellFormat>> cellFormatCache = new ThreadLocal<Map<String, WritableCellFormat>>();

	protected WritableCellFormat getDefaultCellFormat() {
		return WritableWorkbook.NORMAL_STYLE;
	}

	protected WritableCellFormat getRowTitleCellFormat() {
		WritableFont font = new WritableFont(WritableFont.ARIAL, 12,
				WritableFont.BOLD);
		WritableCellFormat rowTitleCellFormat = new WritableCellFormat(font);
		try {
			rowTitleCellFormat.setAlignment(jxl.format.Alignment.CENTRE);
		} catch (WriteException e) {
			e.printStackTrace();
		}
		return rowTitleCellFormat;
	}

	protected WritableCellFormat getSheetTitleCellFormat() {
		WritableFont font = new WritableFont(WritableFont.ARIAL, 16,
				WritableFont.BOLD);
		WritableCellFormat sheetTitleCellFormat = new WritableCellFormat(font);
		try {
			sheetTitleCellFormat.setAlignment(jxl.format.Alignment.CENTRE);
		} catch (WriteException e) {
			e.printStackTrace();
		}

		return sheetTitleCellFormat;
	}

	/**
	 * Builds the key from the value class and the format, so an Integer with format "0.00" is
	 * stored under "Integer:0.00". Classes whose direct superclass is Number get a number format,
	 * and exactly Date gets a date format. Any other class, including a subclass of Date, gets the
	 * default style, and that style is cached too.
	 */
	protected WritableCellFormat getCachedCellFormat(String format,
			Class<?> clazz) {
		Map<String, WritableCellFormat> map = cellFormatCache.get();
		if (map == null) {
			map = new HashMap<String, WritableCellFormat>();
			cellFormatCache.set(map);
		}

		String key = new StringBuilder(clazz.getSimpleName()).append(":")
				.append(format).toString();
		WritableCellFormat f = map.get(key);
		if (f != null)
			return f;

		f = getDefaultCellFormat();
		if (clazz == Number.class || clazz.getSuperclass() == Number.class) {
			f = new WritableCellFormat(WritableWorkbook.ARIAL_10_PT,
					new NumberFormat(format));
		} else if (clazz == Date.class) {
			f = new WritableCellFormat(WritableWorkbook.ARIAL_10_PT,
					new DateFormat(format));
		}

		map.put(key, f);

		return f;
	}

	/**
	 * The new workbook starts as a copy of the template's sheets when a template file is set;
	 * otherwise it is blank.
	 */
	public final WritableWorkbook createWorkbook(File xlsFile)
			throws BiffException, IOException {
		WritableWorkbook workbook = null;
		if (getTemplateFile() != null) {
			Workbook template = Workbook.getWorkbook(getTemplateFile());
			if (template != null)
				workbook = Workbook.createWorkbook(xlsFile, template);
		}

		if (workbook == null)
			workbook = Workbook.createWorkbook(xlsFile);

		return workbook;
	}

	public final WritableWorkbook createWorkbook(OutputStream os)
			throws BiffException, IOException {
		WritableWorkbook workbook = null;
		if (getTemplateFile() != null) {
			Workbook template = Workbook.getWorkbook(getTemplateFile());
			if (template != null)
				workbook = Workbook.createWorkbook(os, template);
		}

		if (workbook == null)
			workbook = Workbook.createWorkbook(os);

		return workbook;
	}

	/**
	 * Nothing reaches the file or stream until write() runs, so write must come before close; a
	 * null workbook is ignored.
	 */
	public final void closeWorkbook(WritableWorkbook workbook)
			throws IOException {
		if (workbook != null) {
			workbook.write();
			workbook.close();
		}
	}

	/**
	 * Returns null and adds no sheet when the list is empty or the workbook is null. The sheet is
	 * chosen in this order: the template's sheet at sheetIndex, if it exists; then a sheet named
	 * sheetName; otherwise a new sheet at sheetIndex that also gets a header row.
	 */
	public final WritableSheet objectList2Excel(List<T> list,
			WritableWorkbook workbook, String sheetTitle, String sheetName,
			int sheetIndex) throws Exception {
		WritableSheet sheet = null;
		long start = System.currentTimeMillis();
		if (list == null || list.size() == 0) {
			log.error("no data");
			return null;
		}

		if (workbook == null) {
			log.error("invalid workbook");
			return null;
		}

		if (StringUtil.isEmpty(sheetName))
			sheetName = new StringBuilder("sheet").append(sheetIndex)
					.toString();

		if (getTemplateFile() != null
				&& workbook.getNumberOfSheets() > sheetIndex)
			sheet = workbook.getSheet(sheetIndex);

		if (sheet == null) {
			if (StringUtil.isEmpty(sheetName))
				sheetName = new StringBuilder("sheet").append(sheetIndex)
						.toString();
			sheet = workbook.getSheet(sheetName);
		}

		int row = getDataStartRow();

		if (StringUtil.isEmpty(sheetTitle))
			sheetTitle = getDefaultSheetTitle();

		// Leaves room for the title in row 0. With the default start row 1 and a title, row
		// becomes 2; for a new sheet the header then goes in row 1 and data starts at row 2.
		// Without a title, the header goes in row 0 and data starts at row 1.
		if (!StringUtil.isEmpty(sheetTitle) && row <= 1) {
			row++;
		}

		// Only the first element decides the header and the title width; the other elements are
		// assumed to share its columns.
		T obj = list.get(0);

		if (sheet == null) {

			sheet = workbook.createSheet(sheetName, sheetIndex);
			row = row > 1 ? row - 1 : 0;
			setCellTitle(obj, sheet, row);

			row++;

		}

		// The title is merged across row 0, from column 0 to columns - 1. Here columns is the
		// larger of the column count and the highest column index plus one.
		if (!StringUtil.isEmpty(sheetTitle)) {

			Map<String, ColumnInfo> columnInfoMap = getFilteredColumnInfoMap(obj);
			int columns = columnInfoMap.size();

			for (AbstractExcelExporter.ColumnInfo info : columnInfoMap.values()) {
				if (info.column + 1 > columns) {
					columns = info.column + 1;
				}
			}

			// Passes the last column index, not a count; columns at indices 0 and 4 give columns
			// 5, so the merge covers 0 through 4.
			setSheetTitle(sheet, 0, 0, columns - 1, sheetTitle);
		}

		row = ObjectList2ExcelSheet(list, sheet, row);

		long end = System.currentTimeMillis();
		log.debug(new StringBuilder(sheetName).append(" cost: ")
				.append(end - start).append(" ms").toString());

		return sheet;
	}

	/**
	 * Writes each object at row, row+1 and so on, and returns the next free row; for example,
	 * three objects starting at row 2 return 5. A fresh format cache replaces any earlier one on
	 * this thread, so formats are shared only within one call.
	 */
	public int ObjectList2ExcelSheet(List<T> list, WritableSheet sheet, int row)
			throws WriteException {
		if (list == null || list.size() == 0) {
			log.error("no data");
			return row;
		}

		if (sheet == null) {
			log.error("invalid workbook");
			return row;
		}

		cellFormatCache.set(new HashMap<String, WritableCellFormat>());
		for (T obj : list) {
			object2ExcelRow(obj, sheet, row);
			row++;
		}

		cellFormatCache.remove();

		return row;
	}

	/**
	 * Uses getSheetIndex for placement and discards the returned sheet; the workbook is still
	 * written and closed when the list is empty.
	 */
	@Override
	public void objectList2Excel(List<T> list, String sheetTitle,
			String sheetName, OutputStream os) throws Exception {
		long start = System.currentTimeMillis();

		WritableWorkbook workbook = createWorkbook(os);
		objectList2Excel(list, workbook, sheetTitle, sheetName, getSheetIndex());

		closeWorkbook(workbook);

		long end = System.currentTimeMillis();
		log.debug(" cost: " + (end - start) + " ms");

	}

	/**
	 * Writes each column title in bold 12-point centred text and sets the column width from the
	 * column info.
	 */
	protected void setCellTitle(T obj, WritableSheet sheet, int row)
			throws RowsExceededException, WriteException {
		Map<String, ColumnInfo> columnInfoMap = getFilteredColumnInfoMap(obj);

		WritableCellFormat f = getRowTitleCellFormat();

		for (AbstractExcelExporter.ColumnInfo info : columnInfoMap.values()) {
			Label lable = new Label(info.column, row, info.title, f);

			sheet.addCell(lable);
			sheet.setColumnView(info.column, info.width);
		}

	}

	/**
	 * Merges from col to columns inclusive on one row and puts the title in the first cell of the
	 * merged range.
	 */
	protected void setSheetTitle(WritableSheet sheet, int row, int col,
			int columns, String title) throws RowsExceededException,
			WriteException {
		sheet.mergeCells(col, row, columns, row);
		Label lable = new Label(col, row, title, getSheetTitleCellFormat());

		sheet.addCell(lable);
	}

	/**
	 * Because of insertRow, existing rows at or below row, such as template content, move down one
	 * row before the cells are written. Null property values leave their cells empty and are
	 * logged.
	 */
	protected void object2ExcelRow(T obj, WritableSheet sheet, int row)
			throws WriteException {
		Map<String, ColumnInfo> columnInfoMap = getFilteredColumnInfoMap(obj);
		Map<String, Object> props = null;
		if (obj instanceof Map) {
			props = (Map<String, Object>) obj;
		} else {
			props = ReflectUtil.getPropertyMap(obj);
		}

		sheet.insertRow(row);
		for (String prop : columnInfoMap.keySet()) {
			ColumnInfo info = columnInfoMap.get(prop);
			Object value = props.get(prop);
			if (value == null) {
				log.warn(new StringBuilder("valus is null, prop:").append(prop)
						.toString());
				continue;
			}
			property2ExcelCell(sheet, row, info, value);
		}

	}

	/**
	 * Float and Double values become number cells with the cached format. Other Number values also
	 * become number cells, but without a format, so wcf goes unused for them; Long 12 is converted
	 * through "12" to 12.0. Dates become DateTime cells, and everything else becomes a text label
	 * built from toString.
	 */
	protected WritableSheet property2ExcelCell(WritableSheet sheet, int row,
			ColumnInfo info, Object propertyValue) throws WriteException,
			RowsExceededException {
		WritableCellFormat wcf = getCachedCellFormat(info.formatString,
				propertyValue.getClass());
		
		if(propertyValue instanceof Float || propertyValue instanceof Double){
			sheet.addCell(new jxl.write.Number(info.column, row, Double
					.valueOf(propertyValue.toString()), wcf));

		}else if (propertyValue instanceof Number) {
			sheet.addCell(new jxl.write.Number(info.column, row, Double
					.valueOf(propertyValue.toString()).doubleValue()));

		} else if (propertyValue instanceof Date) {
			sheet.addCell(new DateTime(info.column, row, (Date) propertyValue,
					wcf));

		} else {
			sheet.addCell(new Label(info.column, row, propertyValue.toString(),
					wcf));
		}
		return sheet;
	}

}
