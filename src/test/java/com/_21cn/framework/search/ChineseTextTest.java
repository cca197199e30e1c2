/*
 * Exercises Chinese text handling: the interactive analyzer program fed through redirected
 * standard streams, word segmentation, frequency and similarity with several analyzers, pinyin
 * conversion, and a pinyin suggestion index. In the suggestion test, a writer and a searcher share
 * one temporary directory, and a helper searches through the searcher while learning through the
 * writer. Index changes become visible only after the writer refreshes, so the test polls for up
 * to 5 seconds instead of asserting right away. Adding a word to the mmseg dictionary changes that
 * shared dictionary for the rest of the run.
 */
package com._21cn.framework.search;

import static org.junit.Assert.*;

import com._21cn.framework.search.lucene.AnalyzerUtil;
import com._21cn.framework.search.lucene.ChineseStopWordAnalyzer;
import com._21cn.framework.search.lucene.MmsegAnalyzerUtil;
import com._21cn.framework.search.lucene.SimpleSearcherBase36;
import com._21cn.framework.search.lucene.test.TestAnalyzer;
import com._21cn.framework.search.suggest.pinyin.Pinyin4jUtil;
import com._21cn.framework.search.suggest.pinyin.PinyinLuceneIndexWriter;
import com._21cn.framework.search.suggest.pinyin.PinyinSearchHelper;
import com._21cn.framework.search.suggest.pinyin.PinyinWordCount;
import com._21cn.framework.search.suggest.pinyin.PinyinWordDocumentConvertor;
import com.chenlb.mmseg4j.Dictionary;
import com.chenlb.mmseg4j.analysis.ComplexAnalyzer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.cn.smart.SmartChineseAnalyzer;
import org.apache.lucene.util.Version;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChineseTextTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** the analyzer program's prompt loop, on the input given */
	static class AnalyzerProgram extends TestAnalyzer {
		/**
		 * Swaps System.in and System.out for in-memory UTF-8 streams and runs the inherited
		 * program with the argument "天气". Both streams are restored in finally even if the program
		 * throws, and everything printed is returned as one string.
		 */
		String run(String input) throws Exception {
			InputStream in = System.in;
			PrintStream out = System.out;
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			System.setIn(new ByteArrayInputStream(input.getBytes("UTF-8")));
			System.setOut(new PrintStream(printed, true, "UTF-8"));
			try {
				run(new String[] { "天气" });
			} finally {
				System.setIn(in);
				System.setOut(out);
			}
			return printed.toString("UTF-8");
		}
	}

	@Test
	public void analyzerProgramSwitchesToEachAnalyzerItsHelpOffers() throws Exception {
		// Each ":name" line switches analyzers, and the program then prints a prompt naming the
		// new analyzer. The message on failure is the whole output.
		String printed = new AnalyzerProgram().run(":simple\n:maxword\n:chinese\n天气\n");
		assertTrue(printed, printed.contains("simpleanalyzer>") && printed.contains("maxwordanalyzer>")
				&& printed.contains("chineseanalyzer>"));
	}

	@Test
	public void wordsFrequenciesAndSimilarity() throws Exception {
		ComplexAnalyzer complex = new ComplexAnalyzer();
		assertEquals(Arrays.asList("研究", "生命", "起源"), AnalyzerUtil.segWords(complex, "", "研究生命起源"));
		assertEquals(2, AnalyzerUtil.getWordFreq(complex, "", "产品 中国 产品").count("产品"));
		// Identical texts give a similarity of exactly 1.0, and texts with no word in common give
		// 0.0.
		assertEquals(1.0, AnalyzerUtil.getSimilarity(complex, "欧盟征收关税", "欧盟征收关税"), 1e-9);
		assertEquals(0.0, AnalyzerUtil.getSimilarity(complex, "欧盟", "咖啡"), 1e-9);
		assertTrue(AnalyzerUtil.segWords(new SmartChineseAnalyzer(Version.LUCENE_36), "", "中国的产品").contains("产品"));

		// The default stop set drops the full-width comma and the ideographic space, leaving only
		// the three words.
		assertEquals(Arrays.asList("今天", "天气", "好"), AnalyzerUtil.segWords(new ChineseStopWordAnalyzer(), "", "今天，天气　好"));
		ChineseStopWordAnalyzer bars = new ChineseStopWordAnalyzer();
		// Replaces the stop characters, so "|" now splits the text and is itself dropped.
		bars.setStopWords("|");
		assertEquals(Arrays.asList("a", "b"), AnalyzerUtil.segWords(bars, "", "a|b"));

		// Before the word is added, complex segmentation breaks the three characters into single
		// characters.
		assertEquals(Arrays.asList("彭", "丽", "媛"), AnalyzerUtil.segWords(complex, "", "彭丽媛"));
		MmsegAnalyzerUtil.addDictionary(Dictionary.getInstance(), "彭丽媛");
		// A newly made ComplexAnalyzer keeps the word whole, so the dictionary updated above is
		// the one new analyzers read. The change holds for later tests in the same JVM.
		assertEquals(Arrays.asList("彭丽媛"), AnalyzerUtil.segWords(new ComplexAnalyzer(), "", "彭丽媛"));
	}

	@Test
	public void pinyinOfChineseText() {
		// A character with several readings multiplies the results: three full readings, then
		// their initial-letter forms in the same order.
		assertEquals(Arrays.asList("danyu", "chanyu", "shanyu", "dy", "cy", "sy"), Pinyin4jUtil.getPinYin("单于", true));
		// the last two characters have no reading and stand for themselves
		assertEquals(Arrays.asList("shenzhen\u5db6\u8630", "sz\u5db6\u8630"), Pinyin4jUtil.getPinYin("深圳\u5db6\u8630", true));
	}

	@Test
	public void suggestionsLearnWithoutARestart() throws Exception {
		String path = folder.newFolder("pinyin").getPath();
		PinyinLuceneIndexWriter writer = new PinyinLuceneIndexWriter();
		writer.setItemIdName("key");
		writer.setIndexPath(path);
		writer.setDocumentConvertor(new PinyinWordDocumentConvertor());
		// A one-second refresh with a forced-refresh count of 1 makes added and learned words
		// searchable within the test's polling window.
		writer.setRefreshSecond(1);
		writer.setForceRefreshTimes(1);
		writer.init();
		SimpleSearcherBase36<PinyinWordCount> searcher = new SimpleSearcherBase36<PinyinWordCount>();
		searcher.setItemIdName("key");
		searcher.setIndexPath(path);
		searcher.setDocumentConvertor(new PinyinWordDocumentConvertor());
		PinyinSearchHelper helper = new PinyinSearchHelper();
		helper.setWriter(writer);
		helper.setSearcher(searcher);
		try {
			for (String word : new String[] { "中国", "中国人民", "中华" }) {
				writer.addWord(word, true);
			}
			// Waits until all three words are indexed before any assertion depends on them.
			List<String> before = waitFor(helper, "zh", 3);
			assertTrue(before.containsAll(Arrays.asList("中国", "中国人民", "中华")));
			// Sorted first, since the hit order for a plain prefix search isn't fixed. "中华" is
			// excluded because it doesn't begin with "中国".
			assertEquals(Arrays.asList("中国", "中国人民"), sorted(helper.search("中国", false, 10)));

			// Ties the input "zh" to "中华". After the writer refreshes, that word must move to the
			// top of the "zh" results.
			helper.learn("zh", "中华");
			for (int i = 0; i < 50 && !"中华".equals(helper.search("zh", false, 10).get(0)); i++) {
				Thread.sleep(100);
			}
			List<String> after = helper.search("zh", false, 10);
			assertEquals("中华", after.get(0));
			// Learning reorders the results but adds no duplicate entry.
			assertEquals(3, after.size());
		} finally {
			writer.destroy();
			searcher.destroy();
		}
	}

	/**
	 * Copies the list to an array before sorting, so the caller's list is left unchanged.
	 */
	private static List<String> sorted(List<String> words) {
		String[] array = words.toArray(new String[0]);
		Arrays.sort(array);
		return Arrays.asList(array);
	}

	/**
	 * Polls up to 50 × 100 ms. It returns the last result even if it is still short, and leaves
	 * the failure to the caller's assertion.
	 */
	private static List<String> waitFor(PinyinSearchHelper helper, String input, int size) throws InterruptedException {
		List<String> words = helper.search(input, false, 10);
		for (int i = 0; i < 50 && words.size() < size; i++) {
			Thread.sleep(100);
			words = helper.search(input, false, 10);
		}
		return words;
	}
}
