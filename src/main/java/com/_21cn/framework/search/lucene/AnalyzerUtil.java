package com._21cn.framework.search.lucene;

import com._21cn.framework.util.MultiCountSet;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * 分词器工具类,提供分词后的输出和词频计算等方法。
 */
public class AnalyzerUtil {
	/**
	 * 对指定字符串利用指定分词器进行分词，将分词结果列表返回。结果列表内可能会有重复的词语出现。
	 *
	 * @param analyzer 分词器， 不能为null。
	 * @param fieldName 字段名，不能为null或为空字符串。只有某些分词器（例如SmartCnAnalyzer）
	 * 根据字段名来进行分词，一般的分词器请指定为"undefined"。
	 * @param input 要进行分词的文本段落，不能为null。
	 * @return 分词结果列表，不会返回null。
	 * @throws IOException 如果在分词过程中出错。
	 */
	public static List<String> segWords(Analyzer analyzer, String fieldName, Reader input) throws IOException {
		// An ArrayList keeps tokens in stream order, duplicates included.
		List<String> result = new ArrayList<String>();
		//进行分词，重复的词语会出现
		segWords(analyzer, fieldName, input, result);
		return result;
	}

	/**
	 * 对指定字符串利用指定分词器进行分词，将分词结果列表返回。结果列表内可能会有重复的词语出现。
	 *
	 * @param analyzer 分词器， 不能为null。
	 * @param fieldName 字段名，不能为null或为空字符串。只有某些分词器（例如SmartCnAnalyzer）
	 * 根据字段名来进行分词，一般的分词器请指定为"undefined"。
	 * @param input 要进行分词的文本段落，不能为null。
	 * @return 分词结果列表，不会返回null。
	 * @throws IOException 如果在分词过程中出错。
	 * @see #segWords(Analyzer, String, Reader)
	 */
	public static List<String> segWords(Analyzer analyzer, String fieldName, String input) throws IOException {
		return segWords(analyzer, fieldName, new StringReader(input));
	}
	/**
	 * 对指定字符串利用指定分词器进行分词，将分词结果及出现次数统计返回。
	 * 
	 * @param analyzer 分词器， 不能为null。
	 * @param fieldName 字段名，不能为null或为空字符串。只有某些分词器（例如SmartCnAnalyzer）
	 * 根据字段名来进行分词，一般的分词器请指定为"undefined"。
	 * @param input 要进行分词的文本段落，不能为null。
	 * @return 分词和频率统计，不会返回null。
	 * @throws IOException 如果在分词或读取过程中出错。
	 * @see #getWordFreq(Analyzer, String, Reader)
	 */
	public static MultiCountSet<String> getWordFreq(Analyzer analyzer, String fieldName, String input) throws IOException {
		return getWordFreq(analyzer, fieldName, new StringReader(input));
	}

	/**
	 * 对指定字符串利用指定分词器进行分词，将分词结果及出现次数统计返回。
	 * 
	 * @param analyzer 分词器， 不能为null。
	 * @param fieldName 字段名，不能为null或为空字符串。只有某些分词器（例如SmartCnAnalyzer）
	 * 根据字段名来进行分词，一般的分词器请指定为"undefined"。
	 * @param input 要进行分词的文本段落，不能为null。
	 * @return 分词和频率统计，不会返回null。
	 * @throws IOException 如果在分词过程中出错。
	 */
	public static MultiCountSet<String> getWordFreq(Analyzer analyzer, String fieldName, Reader input) throws IOException {
		// Duplicate tokens fold into one entry with a count instead of repeating.
		MultiCountSet<String> result = MultiCountSet.newHashMapSet();
		//分词后统计词频
		segWords(analyzer, fieldName, input, result);
		return result;
	}
	
	/**
	 * 计算两个字符串间的相似度。
	 * 
	 * @throws IOException 如果在计算过程中出错。
	 * @see #getSimilarity(MultiCountSet, MultiCountSet)
	 */
	public static double getSimilarity(Analyzer analyzer, String texta, String textb) throws IOException {
		//分别计算两个字符串的词频
		MultiCountSet<String> freqa = AnalyzerUtil.getWordFreq(analyzer,"undefined", texta);
		// Both texts use the same "undefined" field name, so field-sensitive analyzers split them
		// the same way.
		MultiCountSet<String> freqb = AnalyzerUtil.getWordFreq(analyzer,"undefined", textb);
		return getSimilarity(freqa, freqb);
	}
	
	/**
	 * 计算两个文本之间的相似度，不对两个文本做任何分词处理。两文本间的距离
	 * 是通过两文本词频向量的余弦值来描述的。计算结果为0.0～1.0间的实数，
	 * 数字越大则两个文本的距离越近。如果wordFreqA或wordFreqB中的任何一个为空，则返回相似度0.0。
	 *
	 * @param wordFreqA 文本A的词组及其出现次数统计，不能为null，但可以为空。
	 * @param wordFreqB 文本B的词组及其出现次数统计，不能为null，但可以为空。
	 * @return 两个文本间的距离。
	 * @throws IOException 如果在计算过程中出错。
	 */
	public static <E> double getSimilarity(MultiCountSet<E> wordFreqA, MultiCountSet<E> wordFreqB) throws IOException {
		//点积
		double abSum = 0.0;
		//遍历集合A
		for(E word : wordFreqA) {
			//如果集合B也包这个词
			if (wordFreqB.contains(word)) {
				// Each shared word adds sqrt(countA) * sqrt(countB); counts 4 and 9 add 2 * 3 = 6.
				double weighta = Math.sqrt(wordFreqA.count(word));
				double weightb = Math.sqrt(wordFreqB.count(word));
				abSum += weighta * weightb;
			}
		}
		//计算T.T
		double aSum = Math.sqrt(wordFreqA.count());
		// The square root of count() is the norm of the sqrt-weighted vector when count() is the
		// total of per-word counts: counts {4, 9} give weights {2, 3}, and 2² + 3² = 13 = 4 + 9.
		// Identical sets then score exactly 1.0.
		double bSum = Math.sqrt(wordFreqB.count());
		//任一集合为空时相似度为0
		if (aSum == 0.0 || bSum == 0.0) {
			// This guard stops a division by zero when either side has no words.
			return 0.0;
		}
		//返回结果
		return abSum / (aSum * bSum);
	}

	/**
	 * 对指定字符串利用指定分词器进行分词，将分词结果存放于result中。"nbsp"和空白词语会被跳过。
	 * 如果分词结果为空，则result中不会增加任何词语。
	 * 
	 * @param analyzer 分词器， 不能为null。
	 * @param fieldName 字段名，不能为null或为空字符串。只有某些分词器（例如SmartCnAnalyzer）
	 * 根据字段名来进行分词，一般的分词器请指定为"undefined"。
	 * @param input 要进行分词的文本段落，不能为null。
	 * @param result 用来存放分词结果，调用者必须保证result != null。
	 * @throws IOException 如果在分词过程中出错。
	 * @see #segWords(Analyzer, String, Reader)
	 * @see #getWordFreq(Analyzer, String, String)
	 */
	private static void segWords(Analyzer analyzer, String fieldName, Reader input,  Collection<String> result) throws IOException {
		//开始分词
		TokenStream token = analyzer.tokenStream(fieldName, input);
		// The loop reads the stream to its end; every surviving token goes into result in stream
		// order.
		while(token.incrementToken()) {
			//获得词
			String word = token.getAttribute(CharTermAttribute.class).toString();
			// "nbsp" is dropped in any letter case, and so are whitespace-only tokens. The stored
			// word is trimmed, so " a" and "a" count as one word.
			if (word.equalsIgnoreCase("nbsp") || word.trim().length()<=0) {
				continue;
			}
			result.add(word.trim());
		}
	}
}
