/*
 * Suggests words for pinyin input and learns from the choices users make. learn indexes a typed
 * Chinese word and buffers a raised count for the pair of input and word. search expands the input
 * into pinyin spellings and runs one count-sorted wildcard query per spelling. It groups the words
 * found by count and takes the groups from the highest count down until num words are collected.
 */
package com._21cn.framework.search.suggest.pinyin;

import com._21cn.framework.search.lucene.SimpleSearcherBase36;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

public class PinyinSearchHelper {
	private static Logger log = Logger.getLogger(PinyinSearchHelper.class);
	
	private PinyinLuceneIndexWriter writer;
	private SimpleSearcherBase36<PinyinWordCount> searcher;
	
	
	public PinyinLuceneIndexWriter getWriter() {
		return writer;
	}

	/**
	 * Passes along the current searcher, which may still be unset. setSearcher passes it again
	 * once it is set, so either injection order ends with the writer holding the searcher.
	 */
	public void setWriter(PinyinLuceneIndexWriter writer) {
		this.writer = writer;
		writer.setSearcher(searcher);
	}

	public SimpleSearcherBase36<PinyinWordCount> getSearcher() {
		return searcher;
	}

	// the writer reopens the searcher after each commit, so learnt words show up in the next search
	public void setSearcher(SimpleSearcherBase36<PinyinWordCount> searcher) {
		this.searcher = searcher;
		if (writer != null) {
			writer.setSearcher(searcher);
		}
	}

	public void learn(String input, String word) {
		// When the input is all Han characters and the chosen word is the input itself, the word
		// is indexed as a non-dictionary entry.
		if (input.matches("[\\u4E00-\\u9FA5]+") && input.equals(word)) {
			writer.addWord(word, false);
		}
		
		try {
			TermQuery query = new TermQuery(new Term("key", input + word));

			List<Document> docs = searcher.search(query, 1, 1, null);
			// The stored count is read by the exact key of input plus word, and one is added. A
			// pair not found starts at 1, so a stored 4 is buffered as 5.
			int count = 1;
			if (docs != null && docs.size() > 0) {
				Document doc = docs.get(0);
				count = ((NumericField)doc.getFieldable("count")).getNumericValue().intValue() + 1;
			}
			
			writer.updateWordCount(input, word, count, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public List<String> search(String input, boolean fullMatch, int num) {
		List<String> result = new ArrayList<String>();
		TreeMap<Integer, Set<String>> map = new TreeMap<Integer, Set<String>>();

		List<String> list = Pinyin4jUtil.getPinYin(input, false);
		// matches() requires the whole string, so only a two-character input that starts with a
		// Han character is also searched literally, and first.
		if (input.matches("[\\u4E00-\\u9FA5].")) {
			list.add(0, input);
		}
		
		// Highest count first, with ties ordered by word ascending.
		Sort sort = new Sort(new SortField("count", SortField.INT, true),
			new SortField("word", SortField.STRING, false));
		
		for (String pinyin: list) {
			// Without fullMatch, each spelling is used as a prefix. Any * or ? in the input also
			// acts as a wildcard.
			Query query = new WildcardQuery(new Term("pinyin",
				fullMatch ? pinyin: pinyin + "*"));

			try {
				List<Document> docs = searcher.search(query, null, sort, 1, num * 2, null);
				log.debug("pinyin:" + pinyin + ",docs:" + docs.size());
				for (Document doc: docs) {
					saveWord(map, doc);
				}
				
			} catch (IOException e) {
				log.warn(e);
				e.printStackTrace();
			}
		}
		
		// take words with the highest counts first
		while (result.size() < num && !map.isEmpty()) {
			Integer key = map.lastKey();
			// a word with several pinyin forms may sit under several counts: keep its highest
			for (String word: map.remove(key)) {
				if (!result.contains(word)) {
					result.add(word);
				}
			}
			log.debug("key:" + key + ",result:" + result);
		}

		// Whole count groups are added at once, so the result can pass num. For example, with num
		// 3 and groups of 2 and 2 words, 4 words are cut to 3. The order inside a group follows
		// HashSet iteration, not the word sort.
		if (result.size() > num) {
			return result.subList(0, num);
		}
		
		return result;
	}
	
	/**
	 * Files a word under its stored count. The set stores a word once per count even if several
	 * spellings find it.
	 */
	private void saveWord(TreeMap<Integer, Set<String>> map, Document doc) {
		int count = ((NumericField)doc.getFieldable("count")).getNumericValue().intValue();
		Set<String> set = map.get(count);
		if (set == null) {
			set = new HashSet<String>();
			map.put(count, set);
		}
		
		log.debug("count:" + count + ",word:" + doc.get("word"));
		set.add(doc.get("word"));
	}
}
