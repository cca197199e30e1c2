/*
 * Counts uses of one word under one pinyin spelling; generate expands a word into one entry per
 * distinct spelling plus one for the word itself.
 */
package com._21cn.framework.search.suggest.pinyin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 一个词在某个拼音形式下的使用次数。key为拼音加词，是索引中文档的标识。
 */
public class PinyinWordCount {
	/**
	 * AtomicInteger so concurrent increments on a shared entry are not lost.
	 */
	AtomicInteger count = new AtomicInteger();
	/**
	 * Creation time in ms unless set later.
	 */
	long stamp = System.currentTimeMillis();
	private String pinyin;
	private String word;

	public PinyinWordCount() {
	}

	public PinyinWordCount(String pinyin, String word) {
		this.pinyin = pinyin;
		this.word = word;
	}

	/**
	 * 词的各种拼音形式：全拼、首字母，以及词本身（用于输入汉字前缀时的提示）。
	 * 
	 * @param dic
	 *            true 词来自词库，次数从0开始；false 用户选过的词，次数从1开始
	 */
	public static List<PinyinWordCount> generate(String word, boolean dic) {
		// LinkedHashSet drops duplicate spellings while keeping Pinyin4jUtil's order; the word
		// itself is added last and is skipped if already present.
		Set<String> forms = new LinkedHashSet<String>(Pinyin4jUtil.getPinYin(word, true));
		forms.add(word);
		List<PinyinWordCount> list = new ArrayList<PinyinWordCount>();
		for (String pinyin : forms) {
			PinyinWordCount p = new PinyinWordCount(pinyin, word);
			p.setCount(dic ? 0 : 1);
			list.add(p);
		}
		return list;
	}

	public String getKey() {
		// Plain concatenation with no separator: pinyin "zg" and word "中国" give "zg中国".
		return pinyin + word;
	}

	public int getCount() {
		return count.get();
	}

	public void setCount(int count) {
		this.count.set(count);
	}

	public long getStamp() {
		return stamp;
	}

	public void setStamp(long stamp) {
		this.stamp = stamp;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}
}
