/*
 * Round-trips rows through the JXL Excel exporter and importer using temporary files. Export is
 * checked for a merged title row, several sheets in one workbook, map rows sent as a download, and
 * a target folder that is not there. Import is checked for files, multipart uploads and servlet
 * Parts, non-xls names, two overlapping uploads, and passing validated rows to a BaseService made
 * as a dynamic proxy.
 */
package com._21cn.framework.base;

import static org.junit.Assert.*;

import com._21cn.framework.base.db.BaseService;
import com._21cn.framework.base.util.excel.AbstractExcelExporter.ColumnInfo;
import com._21cn.framework.base.util.excel.AbstractJxlExcelExporter;
import com._21cn.framework.base.util.excel.AbstractJxlExcelImporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.Part;

import jxl.Range;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.WritableWorkbook;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class ExcelTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	public static class Row {
		private String name;
		private Integer qty;
		private Double price;

		public Row() {
		}

		Row(String name, Integer qty, Double price) {
			this.name = name;
			this.qty = qty;
			this.price = price;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Integer getQty() {
			return qty;
		}

		public void setQty(Integer qty) {
			this.qty = qty;
		}

		public Double getPrice() {
			return price;
		}

		public void setPrice(Double price) {
			this.price = price;
		}
	}

	/**
	 * Pear's qty of 0 is the value the positive validator rejects.
	 */
	static final List<Row> ROWS = Arrays.asList(new Row("apple", 3, 1.5), new Row("pear", 0, 2.25));

	/** name and price in columns 0 and 2, titled */
	static class TitledExporter extends AbstractJxlExcelExporter<Row> {
		/**
		 * Column 1 stays empty, and the test expects the title merged across columns 0 to 2.
		 */
		protected Map<Integer, ColumnInfo> getColumnInfoMap() {
			Map<Integer, ColumnInfo> columns = new TreeMap<Integer, ColumnInfo>();
			columns.put(0, new ColumnInfo("name", "Name"));
			columns.put(2, new ColumnInfo("price", "Price"));
			return columns;
		}
	}

	/** name and qty in columns 0 and 1 */
	static class RowImporter extends AbstractJxlExcelImporter<Row> {
		protected Map<Integer, String> getColumnPropertyMap() {
			Map<Integer, String> columns = new HashMap<Integer, String>();
			columns.put(0, "name");
			columns.put(1, "qty");
			return columns;
		}
	}

	private File plainFile(List<Row> rows) throws Exception {
		File file = folder.newFile();
		new AbstractJxlExcelExporter<Row>() {
			// Reuses the importer's column map, so what is written is what RowImporter reads back.
			protected Map<Integer, String> getColumnPropertyMap() {
				return new RowImporter().getColumnPropertyMap();
			}
		}.objectList2ExcelFile(rows, null, "rows", file);
		return file;
	}

	@Test
	public void exportTitledColumnsSheetsAndDownload() throws Exception {
		// The file is read only after closeWorkbook, since a JXL workbook reaches disk when it is
		// written and closed.
		File file = folder.newFile("two.xls");
		TitledExporter exporter = new TitledExporter();
		WritableWorkbook book = exporter.createWorkbook(file);
		// Each sheet puts the title at row 0, the headers at row 1 and the data from row 2 on, so
		// pear, the second row, sits at row 3.
		exporter.objectList2Excel(ROWS, book, "Fruit", "first", 0);
		// The 0 and the 1 give two sheets in one workbook, as the sheet count of 2 checks.
		exporter.objectList2Excel(ROWS.subList(0, 1), book, "Fruit", "second", 1);
		exporter.closeWorkbook(book);
		Workbook read = Workbook.getWorkbook(file);
		assertEquals(2, read.getNumberOfSheets());
		Sheet first = read.getSheet(0);
		assertEquals("Fruit", first.getCell(0, 0).getContents());
		Range title = first.getMergedCells()[0];
		assertEquals(2, title.getBottomRight().getColumn());
		assertEquals("Name", first.getCell(0, 1).getContents());
		assertEquals("Price", first.getCell(2, 1).getContents());
		assertEquals("pear", first.getCell(0, 3).getContents());
		// The second sheet has a title, a header and apple, which is 3 rows, hence 2.
		assertEquals(2, read.getSheet(1).getRows() - 1);
		read.close();

		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("zeta", "z");
		map.put("alpha", "a");
		map.put("mid", null);
		MockHttpServletResponse response = new MockHttpServletResponse();
		// With no column map, the map keys become headers in sorted order, alpha, mid, zeta, in
		// row 0, so z lands at column 2 of row 1.
		new AbstractJxlExcelExporter<Map<String, Object>>().export(Collections.singletonList(map), response, null, "maps",
				"maps.xls");
		assertTrue(response.getContentType().startsWith("application/vnd.ms-excel"));
		Sheet maps = Workbook.getWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheet(0);
		assertEquals("alpha", maps.getCell(0, 0).getContents());
		assertEquals("z", maps.getCell(2, 1).getContents());

		try {
			// The folder none is never created, so the write must fail with FileNotFoundException.
			new TitledExporter().objectList2ExcelFile(ROWS, "Fruit", "first", new File(folder.getRoot(), "none/rows.xls"));
			fail("written to a folder that does not exist");
		} catch (java.io.FileNotFoundException expected) {
		}
	}

	@Test
	public void importFromFileUploadAndPart() throws Exception {
		File file = plainFile(ROWS);
		RowImporter importer = new RowImporter();
		List<Row> rows = importer.excelFile2ObjectList(file, Row.class);
		assertEquals(2, rows.size());
		assertEquals("pear", rows.get(1).getName());
		// The second column becomes qty, so apple's 3 is read back as an Integer.
		assertEquals(3, rows.get(0).getQty().intValue());

		byte[] bytes = Files.readAllBytes(file.toPath());
		assertEquals(2, importer.multipartFile2ObjectList(new MockMultipartFile("f", "rows.xls", null, bytes), Row.class).size());
		// Only .xls names are imported; a .csv upload or a .txt part gives null, even with the
		// same bytes.
		assertNull(importer.multipartFile2ObjectList(new MockMultipartFile("f", "rows.csv", null, bytes), Row.class));
		assertEquals(2, importer.partFile2ObjectList(part("rows.xls", bytes), Row.class).size());
		assertNull(importer.partFile2ObjectList(part("rows.txt", bytes), Row.class));

		// a second upload arrives while the first is being saved, in the same second
		final RowImporter second = new RowImporter();
		final List<Row> secondRows = new java.util.ArrayList<Row>();
		MockMultipartFile first = new MockMultipartFile("f", "rows.xls", null, bytes) {
			public void transferTo(File dest) throws IOException {
				super.transferTo(dest);
				try {
					secondRows.addAll(second.multipartFile2ObjectList(new MockMultipartFile("f", "one.xls", null,
							Files.readAllBytes(plainFile(ROWS.subList(0, 1)).toPath())), Row.class));
				} catch (Exception e) {
					// Any failure in the nested import is rethrown as IOException, the only
					// checked type transferTo allows.
					throw new IOException(e);
				}
			}
		};
		// After the second import has run inside its transferTo, the first import must still see
		// its own 2 rows, and the second import its 1 row.
		assertEquals(2, importer.multipartFile2ObjectList(first, Row.class).size());
		assertEquals(1, secondRows.size());
	}

	@Test
	public void importCheckedRowsIntoAService() throws Exception {
		final List<Object> inserted = new java.util.ArrayList<Object>();
		@SuppressWarnings("unchecked")
		BaseService<Row> service = (BaseService<Row>) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BaseService.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Every proxied method is answered this way: the second argument is taken
						// as the rows to insert, and their count is returned.
						inserted.addAll((Collection<?>) args[1]);
						return ((Collection<?>) args[1]).size();
					}
				});
		Validator positive = new Validator() {
			public boolean supports(Class<?> clazz) {
				return true;
			}

			public void validate(Object target, Errors errors) {
				// This unboxes qty, so a row without a qty would throw NullPointerException here.
				if (((Row) target).getQty() <= 0) {
					errors.rejectValue("qty", "positive");
				}
			}
		};
		List<Row> rows = new RowImporter().excelFile2ObjectList(plainFile(ROWS), Row.class);
		// Only apple passes the validator, so 1 row reaches the service.
		assertEquals(1, new RowImporter().importObjectList(rows, service, positive));
		assertEquals("apple", ((Row) inserted.get(0)).getName());

		@SuppressWarnings("unchecked")
		BaseService<Row> failing = (BaseService<Row>) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BaseService.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						throw new IllegalStateException("database down");
					}
				});
		try {
			// The service's exception must reach the caller instead of being counted as an import.
			new RowImporter().importObjectList(rows, failing);
			fail("a failed insert reported as imported");
		} catch (IllegalStateException expected) {
		}
	}

	private static Part part(final String fileName, final byte[] bytes) {
		// Answers only getHeader, getSize, getInputStream and write(path), with the same
		// Content-Disposition returned for any header name. Every other method returns null, so a
		// Part method returning a primitive would throw NullPointerException if the importer
		// called it.
		return (Part) Proxy.newProxyInstance(ExcelTest.class.getClassLoader(), new Class<?>[] { Part.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws IOException {
						String name = method.getName();
						if (name.equals("getHeader")) {
							return "form-data; name=\"f\"; filename=\"" + fileName + "\"";
						} else if (name.equals("getSize")) {
							// Casting to long makes the boxed value a Long, matching getSize's
							// long return; an Integer would fail with ClassCastException on
							// unboxing.
							return (long) bytes.length;
						} else if (name.equals("getInputStream")) {
							return (InputStream) new ByteArrayInputStream(bytes);
						} else if (name.equals("write")) {
							Files.write(new File((String) args[0]).toPath(), bytes);
						}
						return null;
					}
				});
	}
}
