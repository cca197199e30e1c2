/*
 * Checks the JSON encoder and decoder against beans, maps, paged lists and lenient text. Encoding
 * is tested for property filtering, date patterns, escaping and the PageList layout. Decoding is
 * tested for comments, unquoted keys, hex numbers, interface-typed properties, typed arrays and
 * sorted containers. Round trips encode a map and decode it back to compare values, and DateUtil's
 * strict parsing is checked alongside.
 */
package com._21cn.framework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com._21cn.framework.util.test.TestJsonEnDecoder;

public class JsonTest {

	public static class Bean {
		private String name;
		private Date created;
		private Map<String, Object> attrs;
		private List<Object> tags;

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Date getCreated() { return created; }
		public void setCreated(Date created) { this.created = created; }
		public Map<String, Object> getAttrs() { return attrs; }
		public void setAttrs(Map<String, Object> attrs) { this.attrs = attrs; }
		public List<Object> getTags() { return tags; }
		public void setTags(List<Object> tags) { this.tags = tags; }
	}

	@Test
	public void encodeFiltersPropertiesAndFormatsDates() {
		Bean b = new Bean();
		b.setName("a\"b");
		b.setCreated(DateUtil.parseDate("2010-01-02 10:20:30", "yyyy-MM-dd HH:mm:ss"));
		// Only the listed properties are written, and the date uses the given pattern. The quote
		// inside the name comes out escaped as a\"b.
		String json = JsonEncoder.encode(b, "yyyy/MM/dd", new String[] { "name", "created" });
		assertTrue(json, json.contains("\"name\"") && json.contains("a\\\"b"));
		assertTrue(json, json.contains("\"2010/01/02\""));
		assertFalse(json, json.contains("attrs"));

		// With no pattern given, the date falls back to the full yyyy-MM-dd HH:mm:ss form.
		String excluded = JsonEncoder.encodeExclude(b, new String[] { "name" });
		assertFalse(excluded, excluded.contains("\"name\""));
		assertTrue(excluded, excluded.contains("2010-01-02 10:20:30"));
	}

	@Test
	public void encodePageListWritesListAndPageTurn() {
		PageList<String> list = new PageList<String>();
		list.add("x");
		PageTurn turn = new PageTurn();
		turn.initWithPage(2, 10, 25);
		list.setPageTurn(turn);
		// Whitespace is stripped so the encoder's layout does not matter. Page 2 of size 10 over
		// 25 rows gives start 11 and end 20.
		String json = JsonEncoder.encode(list).replaceAll("\\s", "");
		assertTrue(json, json.contains("\"list\":[\"x\"]"));
		assertTrue(json, json.contains("\"start\":11") && json.contains("\"end\":20"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void decodeLenientTextIntoMapsAndLists() {
		// The text mixes block and line comments, unquoted keys and hex. 0x10 must come back as
		// 16, and the list's 1 must be an Integer, because Arrays.asList(1, ...) compares by
		// equals.
		Map<String, Object> m = (Map<String, Object>) JsonDecoder
				.decode("{ /* c */ key: \"v\", n: 0x10, list: [1, \"two\", true] // end\n}");
		assertEquals("v", m.get("key"));
		assertEquals(16, ((Number) m.get("n")).intValue());
		assertEquals(Arrays.asList(1, "two", true), m.get("list"));
	}

	@Test
	public void decodeBeanFillsInterfaceMapCollectionAndFullDate() {
		Bean b = JsonDecoder.decode(
				"{\"name\":\"n\",\"created\":\"2010-01-02 10:20:30\",\"attrs\":{\"k\":\"v\"},\"tags\":[\"a\",\"b\"]}",
				Bean.class);
		assertEquals("n", b.getName());
		assertEquals("2010-01-02 10:20:30", DateUtil.formatDate(b.getCreated()));
		assertEquals("v", b.getAttrs().get("k"));
		assertEquals(Arrays.asList("a", "b"), b.getTags());
	}

	public static class Typed {
		private java.util.SortedMap<String, Object> sorted;
		private String[] names;

		public java.util.SortedMap<String, Object> getSorted() { return sorted; }
		public void setSorted(java.util.SortedMap<String, Object> sorted) { this.sorted = sorted; }
		public String[] getNames() { return names; }
		public void setNames(String[] names) { this.names = names; }
		private java.util.SortedSet<String> labels;
		private Long[] ids;
		private Bean[] beans;

		public java.util.SortedSet<String> getLabels() { return labels; }
		public void setLabels(java.util.SortedSet<String> labels) { this.labels = labels; }
		public Long[] getIds() { return ids; }
		public void setIds(Long[] ids) { this.ids = ids; }
		public Bean[] getBeans() { return beans; }
		public void setBeans(Bean[] beans) { this.beans = beans; }
	}

	@Test
	@SuppressWarnings("unchecked")
	public void roundTripOfBackslashesCharsMapsAndTypedArrays() {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("path", "C:\\new\\table \\\"x\\\"");
		m.put("chars", new char[] { 'h', 'i' });
		// The path holds backslashes and escaped quotes that must survive encoding and decoding
		// unchanged. The char array comes back as the string "hi".
		Map<String, Object> back = JsonDecoder.decode(JsonEncoder.encode(m), Map.class);
		assertEquals("C:\\new\\table \\\"x\\\"", back.get("path"));
		assertEquals("hi", back.get("chars"));
		assertEquals("b", JsonDecoder.decode("{\"a\":\"b\"}", java.util.SortedMap.class).get("a"));

		// The sorted map orders its keys, so "y" comes first although "z" came first in the text.
		Typed t = JsonDecoder.decode("{\"sorted\":{\"z\":1,\"y\":2},\"names\":[\"p\",\"q\"]}", Typed.class);
		assertEquals("y", t.getSorted().firstKey());
		assertEquals(Arrays.asList("p", "q"), Arrays.asList(t.getNames()));

		t = JsonDecoder.decode("{\"labels\":[\"b\",\"a\"],\"ids\":[1,2],\"beans\":[{\"name\":\"x\"}]}", Typed.class);
		assertEquals(Arrays.asList("a", "b"), new java.util.ArrayList<String>(t.getLabels()));
		// The JSON numbers 1 and 2 become Long elements because the property is Long[]. A list of
		// Integers would not be equal.
		assertEquals(Arrays.asList(1L, 2L), Arrays.asList(t.getIds()));
		assertEquals("x", t.getBeans()[0].getName());
	}

	@Test
	public void decodeRefusesPartialDateMatch() {
		// The pattern covers only the date part, so the leftover time text makes the parse return
		// null rather than a truncated date.
		assertEquals(null, DateUtil.parseDate("2010-01-02 10:20:30", "yyyy-MM-dd"));
		assertEquals(null, DateUtil.parseDate("x", "yyyy-MM-dd"));
	}

	@Test
	public void fastjsonRoundTripProgramRuns() throws Exception {
		// The program must run without throwing. The first day of the month is then encoded in the
		// default full format, so it ends in -01 00:00:00.
		TestJsonEnDecoder.main(new String[0]);
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("d", DateUtil.getFirstDayOfMonth());
		assertTrue(JsonEncoder.encode(m).contains("-01 00:00:00"));
	}
}
