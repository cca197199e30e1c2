/*
 * Writes items through a DocumentConvertor into a disk index and searches them back. The test
 * covers the newer writer and searcher pair, the older combined service, and the query helper's
 * text form. The writer is linked to a searcher that existed before the index did. After
 * saveRamIndex, that searcher must see the writer's adds, updates and deletes. The row counts
 * asserted follow from the exact items written.
 */
package com._21cn.framework.search;

import static org.junit.Assert.*;

import com._21cn.framework.search.lucene.DocumentConvertor;
import com._21cn.framework.search.lucene.LuceneQueryHelper;
import com._21cn.framework.search.lucene.LuceneServiceBase30;
import com._21cn.framework.search.lucene.SimpleIndexWriterBase36;
import com._21cn.framework.search.lucene.SimpleSearcherBase36;
import com._21cn.framework.util.PageList;

import java.io.File;
import java.util.Arrays;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LuceneIndexTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** id and text of an item, as the caller's own convertor maps them */
	static final DocumentConvertor<String[]> ITEMS = new DocumentConvertor<String[]>() {
		// Builds a new document from an item; item[0] is the id and item[1] is the text.
		public Document object2Document(String[] item) {
			Document doc = new Document();
			// The id is not analyzed, so a TermQuery on "id" matches the exact string. The text is
			// analyzed, so a query for "news" finds every item whose text holds that word.
			doc.add(new Field("id", item[0], Field.Store.YES, Field.Index.NOT_ANALYZED));
			doc.add(new Field("text", item[1], Field.Store.YES, Field.Index.ANALYZED));
			return doc;
		}

		// Ignores the document passed in and builds a fresh one.
		public Document object2Document(Document document, String[] item) {
			return object2Document(item);
		}

		public String[] document2Object(Document doc) {
			return new String[] { doc.get("id"), doc.get("text") };
		}
	};

	@Test
	public void writeThenSearchWithPagingSortAndIds() throws Exception {
		String path = folder.newFolder("index").getPath();
		// a searcher made before the index exists; the writer reopens it after each commit
		SimpleSearcherBase36<String[]> searcher = new SimpleSearcherBase36<String[]>();
		searcher.setIndexPath(path);
		searcher.setItemIdName("id");
		searcher.setDocumentConvertor(ITEMS);
		// with no index yet a search finds nothing
		assertEquals(0, searcher.search(new TermQuery(new Term("text", "news")), 1, 20, null).size());
		SimpleIndexWriterBase36<String[]> writer = new SimpleIndexWriterBase36<String[]>("id");
		writer.setIndexPath(path);
		writer.setDocumentConvertor(ITEMS);
		writer.setSearcher(searcher);
		writer.init();
		// Writes 45 items with ids "10" to "54", each with the word "news" in its text.
		for (int i = 10; i < 55; i++) {
			writer.addDocument(new String[] { String.valueOf(i), "news item " + i });
		}
		// Item 12 loses the word "news" and item 13 is deleted, leaving 45 − 2 = 43 matches.
		writer.updateDocument("12", new String[] { "12", "changed" });
		writer.deleteDocuments("13");
		// Only after this save, with true passed, are the buffered changes expected in the
		// searcher's results.
		writer.saveRamIndex(true);
		TermQuery news = new TermQuery(new Term("text", "news"));
		PageList<Document> page3 = searcher.search(news, 3, 20, null);
		// Page 3 with 20 rows per page covers matches 41–60, and only 41–43 exist, so it holds 3
		// items.
		assertEquals(3, page3.size());
		assertEquals(43, page3.getPageTurn().getRowCount().intValue());
		// A reverse string sort on id puts "54" first. This equals numeric order here only because
		// every id has two digits.
		Sort byId = new Sort(new SortField("id", SortField.STRING, true));
		assertEquals("54", searcher.searchObject(news, null, byId, 1, 5).get(0)[0]);
		assertEquals(Arrays.asList("54", "53"), searcher.searchKeyField(news, null, byId, 1, 2));
		assertEquals("changed", searcher.searchObject(new TermQuery(new Term("id", "12")), 1, 1).get(0)[1]);

		writer.addDocument(new String[] { "99", "late news" });
		writer.saveRamIndex(true);
		// One more matching item after the second save gives 43 + 1 = 44.
		assertEquals(44, searcher.search(news, 1, 1, null).getPageTurn().getRowCount().intValue());
		writer.destroy();
		searcher.destroy();
	}

	@Test
	public void olderServiceIndexesAndSearches() throws Exception {
		LuceneServiceBase30<String[]> service = new LuceneServiceBase30<String[]>("id");
		service.setIndexPath(new File(folder.getRoot(), "old").getPath());
		service.setDocumentConvertor(ITEMS);
		service.init();
		service.addDocument(new String[] { "1", "first story" });
		service.addDocument(new String[] { "2", "second story" });
		// The update replaces document 2 rather than adding one, so "story" still matches 2
		// documents.
		service.updateDocument("2", new String[] { "2", "second story again" });
		service.saveRamIndex(true);
		assertEquals(2, service.search(service.parseQuery("text", "story", true), 1, 10).size());
		assertEquals(2, service.search(service.parseQuery("text", "story", true), 1, 10, null).size());
		// Only the updated text holds "again", so only id "2" comes back.
		assertEquals(Arrays.asList("2"), service.searchKeyField(service.parseQuery("text", "again", true), 1, 10));
		assertEquals("second story again", service.searchObject(service.parseQuery("text", "again", true), 1, 10).get(0)[1]);
		service.deleteDocuments("1");
		service.saveRamIndex(true);
		assertEquals(1, service.search(new TermQuery(new Term("text", "story")), 1, 10).size());
		service.destroy();
	}

	@Test
	public void queryHelperBuildsOneBooleanQuery() {
		LuceneQueryHelper helper = new LuceneQueryHelper().andTerm("title", "word").andRange("size", 5, 20, true);
		// Range bounds are padded to ten digits, 5 → 0000000005, so string order matches numeric
		// order. Both clauses are required (+).
		assertEquals("+title:word +size:[0000000005 TO 0000000020]", helper.getQuery().toString());
	}
}
