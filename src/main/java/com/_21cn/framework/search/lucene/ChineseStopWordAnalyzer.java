/*
 * Builds tokenizers that split text at whitespace and at a configurable set of stop code points.
 * Each new ChineseStopWordTokenizer receives the set held here, and while that set is still null
 * the tokenizer falls back to its own defaults.
 */
package com._21cn.framework.search.lucene;

import com._21cn.framework.util.StringUtil;

import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.ReusableAnalyzerBase;
import org.apache.lucene.util.Version;

public class ChineseStopWordAnalyzer extends ReusableAnalyzerBase{

	   private final Version matchVersion;

	    private Set<Integer> stopWordSet = null; 

	    public ChineseStopWordAnalyzer() {
	        this(Version.LUCENE_36);
	    }

	    public ChineseStopWordAnalyzer(Version matchVersion) {
	        this.matchVersion = matchVersion;
	    }
	    
	    public void setStopWords(String stopWords) {
	        // Blank input returns early and keeps any set already in place; otherwise a new set
	        // replaces the old one, holding the code point read at each char index.
	        if(StringUtil.isEmpty(stopWords)) {
	            return;
	        }
	        this.stopWordSet = new HashSet<Integer>();
	        for(int i =0; i< stopWords.length(); i++) {
	            this.stopWordSet.add(stopWords.codePointAt(i));
	        }
	    }
	    
	    public Set<Integer> getStopWordSet() {
	        return stopWordSet;
	    }

	    /**
	     * 设置停止词表
	     * @param stopWordSet
	     */
	    public void setStopWordSet(Set<Integer> stopWordSet) {
	        // Null or empty arguments leave the current set untouched; a non-empty one is copied,
	        // so later changes to the caller's set have no effect here.
	        if(stopWordSet != null && stopWordSet.size()>0) {
	            this.stopWordSet =  new HashSet<Integer>();
	            this.stopWordSet.addAll(stopWordSet);
	        }
	    }

	    @Override
	    protected TokenStreamComponents createComponents(String fieldName,
	            Reader reader) {
	        return new TokenStreamComponents(new ChineseStopWordTokenizer(matchVersion,reader,stopWordSet));
	    }
	    
	}
