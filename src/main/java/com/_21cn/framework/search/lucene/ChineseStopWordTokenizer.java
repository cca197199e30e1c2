/*
 * Splits input into runs of characters, ending a token at any whitespace or at any code point in
 * its stop set, which it keeps as its own copy. The set starts with built-in defaults unless the
 * constructor is given a non-null set, which then replaces those defaults entirely rather than
 * adding to them.
 */
package com._21cn.framework.search.lucene;

import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.Version;

public class ChineseStopWordTokenizer extends CharTokenizer {

	private Set<Integer> stopWordSet = new HashSet<Integer>();
	
	public ChineseStopWordTokenizer(Version matchVersion,
			AttributeFactory factory, Reader input) {
		super(matchVersion, factory, input);
		initStopWordSet();
	}

	public ChineseStopWordTokenizer(Version matchVersion, AttributeSource source, Reader input) {
		super(matchVersion, source, input);
		initStopWordSet();
	}

	public ChineseStopWordTokenizer(Version matchVersion, Reader input,Set<Integer> stopWordSet) {
		super(matchVersion, input);
		if(stopWordSet != null) {
			this.stopWordSet.addAll(stopWordSet);
		}else {
			initStopWordSet();
		}
	}

	public ChineseStopWordTokenizer(Version matchVersion, Reader input) {
		super(matchVersion, input);
		initStopWordSet();
	}


	/**
	 * Six ASCII marks plus nine further code points; every constructor calls this except when a
	 * non-null set is passed.
	 */
	private void initStopWordSet() {
		stopWordSet.add((int)',');
		stopWordSet.add((int)'.');
		stopWordSet.add((int)';');
		stopWordSet.add((int)'?');
		stopWordSet.add((int)'!');
		stopWordSet.add((int)':');
		stopWordSet.add(0xff0c);
		stopWordSet.add(0x3002);
		stopWordSet.add(0xff1b);
		stopWordSet.add(0xff1a);
		stopWordSet.add(0x3000);
		stopWordSet.add(0x300a);
		stopWordSet.add(0x300b);
		stopWordSet.add(0xff1f);
		stopWordSet.add(0xff01);
	}
	
	/**
	 * Returns the live set, so edits made through it change which characters split tokens.
	 */
	public Set<Integer> getStopWordSet() {
		return stopWordSet;
	}

	/**
	 * Adds to the current members rather than replacing them.
	 */
	public void setStopWordSet(Set<Integer> stopWordSet) {
		this.stopWordSet.addAll(stopWordSet);
	}

	@Override
	protected boolean isTokenChar(int c) {
		if(Character.isWhitespace(c) || stopWordSet.contains(c)) {
			return false;
		}
		return true;
	}

}
