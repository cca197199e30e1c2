/*
 * Checks the reflection and collection helpers against small beans. Item has a public no-argument
 * constructor and getter/setter pairs. Checked has a setter that rejects negative values, which
 * shows that property writes go through setters and not straight to fields. The collection helpers
 * are checked for joining with quotes, parsing integer lists, taking sub-lists, and building maps
 * keyed by a property.
 */
package com._21cn.framework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BeanAndCollectionUtilTest {

	/**
	 * size is a Long, so a bean that never had it set holds null rather than 0.
	 */
	public static class Item {
		private int id;
		private String name;
		private Long size;

		public Item() {
		}

		Item(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public int getId() { return id; }
		public void setId(int id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Long getSize() { return size; }
		public void setSize(Long size) { this.size = size; }
	}

	@Test
	public void reflectReadsWritesAndCopiesProperties() {
		Item a = new Item(1, "a");
		assertEquals("a", ReflectUtil.getPropertyValue(a, "name"));
		// Only the named properties are collected, so the map has the single key "id".
		Map<String, Object> props = ReflectUtil.getPropertyMap(a, new String[] { "id" });
		assertEquals(1, props.get("id"));
		assertEquals(1, props.size());
		assertEquals(false, ReflectUtil.getPropertyMapExlcude(a, new String[] { "id" }).containsKey("id"));

		// Passes a Long so it matches the type of the size property.
		ReflectUtil.setFieldValue(a, "size", 5L);
		Item b = new Item();
		// Copies only the named properties; id keeps its default of 0.
		ReflectUtil.copyProperty(a, b, "name", "size");
		assertEquals("a", b.getName());
		assertEquals(Long.valueOf(5), b.getSize());
		assertEquals(0, b.getId());

		// a setter that refuses the value is not gone around
		Checked checked = new Checked();
		try {
			// The setter's exception must reach the caller, and the field must stay 0.
			ReflectUtil.setFieldValue(checked, "age", -1);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(0, checked.getAge());
	}

	public static class Checked {
		private int age;

		public int getAge() { return age; }
		public void setAge(int age) {
			if (age < 0) throw new IllegalArgumentException("age");
			this.age = age;
		}
	}

	@Test
	public void collectionJoinParseSubListAndIndex() {
		assertEquals("'1','2'", CollectionUtil.join(",", "'", Arrays.asList(1, 2)));
		// Spaces around each number are trimmed before parsing.
		assertEquals(Arrays.asList(3, 4, 5), CollectionUtil.parseIntegrList("3, 4,5", ","));
		// The end index is exclusive, so 1 to 3 gives the second and third items.
		assertEquals(Arrays.asList("b", "c"), CollectionUtil.getSubList(Arrays.asList("a", "b", "c"), 1, 3));

		List<Item> items = Arrays.asList(new Item(1, "a"), new Item(2, "b"), new Item(3, "a"));
		// Keyed by each item's id, so each item gets its own entry.
		Map<Object, Item> byId = CollectionUtil.toMap(items, "id");
		assertEquals("b", byId.get(2).getName());
		// Items 1 and 3 share the name "a" and are grouped under it. A name that no item has gives
		// null, not an empty list.
		MultiValueMap<Object, Item> byName = CollectionUtil.toMultiValueMap(items, "name");
		assertEquals(2, byName.get("a").size());
		assertNull(byName.get("z"));
	}
}
