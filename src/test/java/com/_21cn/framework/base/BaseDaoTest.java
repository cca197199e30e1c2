/*
 * Runs BaseDaoIbatis against a live local MariaDB. Each test drops and recreates framework_item,
 * so auto-increment ids restart at 1 and the assertions can name rows by id. The count_cache table
 * is created from a classpath script and emptied before each test, which clears totals cached by
 * an earlier test. ItemDao reaches the protected paging and batch methods, and the tests cover
 * CRUD, paging totals, error propagation, the count cache, batches, time and sequences.
 */
package com._21cn.framework.base;

import static org.junit.Assert.*;

import com._21cn.framework.base.db.ibatis.BaseDaoIbatis;
import com._21cn.framework.util.PageHashMap;
import com._21cn.framework.util.PageList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.orm.ibatis.SqlMapClientFactoryBean;

/**
 * BaseDaoIbatis on the MariaDB of this machine (127.0.0.1:3306, database test), with the framework's
 * BASE_DAO map and the count cache table, and the test's own entity map.
 */
public class BaseDaoTest {
	public static class Item {
		private Integer id;
		private String name;
		private int qty;

		public Item() {
		}

		Item(String name, int qty) {
			this.name = name;
			this.qty = qty;
		}

		public Integer getId() {
			return id;
		}

		public void setId(Integer id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getQty() {
			return qty;
		}

		public void setQty(int qty) {
			this.qty = qty;
		}
	}

	/** a caller's DAO, for the protected paging and batch forms */
	static class ItemDao extends BaseDaoIbatis<Item> {
		PageHashMap pageMap(Map<String, Object> params, int page, int size) {
			// Keys the rows of the page by their id property.
			return queryforPageMap("Item.selectByMap", params, page, size, "id");
		}

		Object page(int kind, String id) {
			Map<String, Object> params = new HashMap<String, Object>();
			// kind 0 pages into a list, 1 into a map keyed by id, and any other value into a tree
			// map.
			return kind == 0 ? queryforPageList(id, params, 1, 10) : kind == 1 ? queryforPageMap(id, params, 1, 10, "id")
					: queryforPageTreeMap(id, params, 1, 10, "id");
		}

		int execute(List<BatchSqlCommand> commands) {
			return batchExecute(2, commands);
		}
	}

	private SingleConnectionDataSource dataSource;
	private JdbcTemplate jdbc;
	private ItemDao dao = new ItemDao();

	@Before
	public void connect() throws Exception {
		dataSource = new SingleConnectionDataSource("jdbc:mariadb://127.0.0.1:3306/test", "root", "", true);
		dataSource.setDriverClassName("org.mariadb.jdbc.Driver");
		jdbc = new JdbcTemplate(dataSource);
		jdbc.execute("DROP TABLE IF EXISTS framework_item");
		jdbc.execute("CREATE TABLE framework_item (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50), qty INT)");
		jdbc.execute("CREATE OR REPLACE SEQUENCE framework_seq");
		// The \A delimiter makes next() return the whole script, and stripping the -- comments
		// lets it run as one statement.
		Scanner schema = new Scanner(new ClassPathResource("sql/count_cache.sql").getInputStream(), "UTF-8").useDelimiter("\\A");
		jdbc.execute(schema.next().replaceAll("--.*", ""));
		// The table outlives each test, so it is emptied here.
		jdbc.execute("DELETE FROM count_cache");
		SqlMapClientFactoryBean factory = new SqlMapClientFactoryBean();
		factory.setConfigLocation(new ClassPathResource("item-sqlmap-config.xml"));
		factory.setDataSource(dataSource);
		// Builds the SqlMapClient from the config, and getObject is read only after this call.
		factory.afterPropertiesSet();
		dao.setSqlMapClient(factory.getObject());
		dao.setNameSpace("Item");
		dao.afterPropertiesSet();
	}

	@After
	public void close() {
		jdbc.execute("DROP TABLE framework_item");
		dataSource.destroy();
	}

	private static Map<String, Object> params(Object... nameValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < nameValues.length; i += 2) {
			// Arguments alternate name and value, and an odd count throws
			// ArrayIndexOutOfBoundsException at the last name.
			map.put((String) nameValues[i], nameValues[i + 1]);
		}
		return map;
	}

	private void insertItems(int n) {
		for (int i = 1; i <= n; i++) {
			// On a fresh table, row i gets id i, name n followed by i, and qty i; later assertions
			// count on this.
			dao.insert(new Item("n" + i, i));
		}
	}

	@Test
	public void crudForOneEntity() {
		dao.insert(new Item("a", 1));
		dao.insert(new Item("b", 2));
		dao.insert(new Item("b", 3));
		Item a = dao.selectById(1);
		assertEquals("a", a.getName());
		assertEquals(2, dao.selectCountByMap(params("name", "b")));
		a.setQty(10);
		assertEquals(1, dao.update(a));
		assertEquals(10, dao.selectById(1).getQty());
		// Rows 2 and 3, both named b, change, as the count of 2 and the qty of 7 at id 3 show.
		assertEquals(2, dao.updateByMap(params("name", "b", "qty", 7)));
		assertEquals(7, dao.selectById(3).getQty());
		assertEquals(1, dao.deleteById(1));
		assertEquals(2, dao.deleteByMap(params("name", "b")));
		assertEquals(0, dao.selectCountByMap(params()));
	}

	@Test
	public void pagesWithTheirTotal() {
		insertItems(25);
		PageList<Item> page3 = dao.selectByMap(params(), 3, 10);
		assertEquals(5, page3.size());
		// With 25 rows at 10 per page, page 3 holds ids 21 to 25, and the page count is
		// ceil(25/10) = 3.
		assertEquals(21, page3.get(0).getId().intValue());
		assertEquals(25, page3.getPageTurn().getRowCount().intValue());
		assertEquals(3, page3.getPageTurn().getPageCount());
		PageList<Item> filtered = dao.selectByMap(params("minQty", 11), 1, 10);
		// minQty 11 leaves qty 11 to 25, which is 15 rows, and the first of them has qty 11.
		assertEquals(15, filtered.getPageTurn().getRowCount().intValue());
		assertEquals(11, filtered.get(0).getQty());
		PageHashMap byId = dao.pageMap(params(), 2, 10);
		assertEquals(10, byId.size());
		// Page 2 holds ids 11 to 20, looked up here by Integer key.
		assertEquals("n11", ((Item) byId.get(11)).getName());
		assertEquals(0, dao.selectByMap(params("name", "none"), 1, 10).size());
	}

	@Test
	public void pagedQueriesPassOnTheirErrors() {
		insertItems(3);
		// Each broken statement, through each of the three paging forms, must raise
		// DataAccessException instead of returning a page.
		for (String id : new String[] { "Item.selectBroken", "Item.selectBrokenCount" }) {
			for (int kind = 0; kind < 3; kind++) {
				try {
					dao.page(kind, id);
					fail(id + " " + kind + " gave a page");
				} catch (DataAccessException expected) {
				}
			}
		}
	}

	@Test
	public void countCacheKeepsTheTotalForItsSeconds() {
		insertItems(5);
		assertEquals(5, dao.selectByMap(params(BaseDaoIbatis.COUNT_CACHE_SECONDS, 60), 1, 2).getPageTurn().getRowCount().intValue());
		dao.insert(new Item("late", 6));
		// The same params within 60 seconds bring back the cached 5, even though there are now 6
		// rows.
		assertEquals(5, dao.selectByMap(params(BaseDaoIbatis.COUNT_CACHE_SECONDS, 60), 1, 2).getPageTurn().getRowCount().intValue());
		assertEquals(1, dao.getRowCountOfTable("count_cache"));
		assertEquals(6, dao.selectByMap(params(), 1, 2).getPageTurn().getRowCount().intValue());
		// The extra minQty 0 changes the params, so a fresh count of all 6 rows is taken.
		assertEquals(6, dao.selectByMap(params(BaseDaoIbatis.COUNT_CACHE_SECONDS, 60, "minQty", 0), 1, 2).getPageTurn()
				.getRowCount().intValue());
	}

	@Test
	public void batchesReturnTheirCounts() {
		List<Item> items = new ArrayList<Item>();
		for (int i = 0; i < 7; i++) {
			items.add(new Item("b" + i, i));
		}
		assertEquals(7, dao.batchInsert(3, items));
		List<Item> stored = dao.selectByMap(params(), 1, 10);
		for (Item item : stored) {
			item.setQty(item.getQty() + 100);
		}
		// Ids 1 to 7 now have qty 100 to 106, and the first row read back, b0, had qty 0.
		assertEquals(7, dao.batchUpdate(2, stored));
		assertEquals(100, dao.selectById(stored.get(0).getId()).getQty());
		List<Integer> ids = Arrays.asList(1, 2, 3);
		assertEquals(3, dao.batchDeleteById(3, ids));
		assertEquals(3, dao.execute(Arrays.asList(new BaseDaoIbatis.BatchSqlCommand("Item.insert", new Item("x", 1)),
				new BaseDaoIbatis.BatchSqlCommand("Item.deleteById", Arrays.asList(4, 5)))));
		assertEquals(3, dao.getRowCountOfTable("framework_item"));
	}

	@Test
	public void timeSequenceAndRowCount() {
		// The database clock and the JVM clock must agree within 60 seconds.
		assertTrue(Math.abs(dao.getCurrentTime().getTime() - System.currentTimeMillis()) < 60000);
		int next = dao.getSequenceNextValue("framework_seq");
		// The current value equals the last next value, and each next value goes up by 1.
		assertEquals(next, dao.getSequenceCurrentValue("framework_seq"));
		assertEquals(next + 1, dao.getSequenceNextValue("framework_seq"));
		insertItems(4);
		assertEquals(4, dao.getRowCountOfTable("framework_item"));
	}
}
