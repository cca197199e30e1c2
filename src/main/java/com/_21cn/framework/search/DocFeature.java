/*
 * Holds the weighted terms of one document in two places: a TreeSet ordered by descending weight
 * for ranking, and a map by term text for lookup. TermWeight builds each weight, and setIdf must
 * run before addWeight, since addWeight multiplies by the stored idf. Each field's contribution
 * adds to the running weight. addTerm keeps the set and the map in step with one entry per term,
 * and the top-term and tag methods read the set in order. setDocUrl also stores the URL's MD5
 * hash.
 */
package com._21cn.framework.search;

import com._21cn.framework.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DocFeature {
	private int docId;
	private String docUrl;
	private String urlHash;
	
	public static class TermWeight implements Comparable<TermWeight>, Serializable{
		private static final long serialVersionUID = -5692861994110467683L;
		private String term;
		
		private Map<String,Integer> countMap = new HashMap<String,Integer>();
		
		float weight = 0;
		
		transient float idf = 0;
		transient float lengthBoost = 1;
		
		public TermWeight(){}
		
		public TermWeight(String term){
			this.term = term;
			// Only-Chinese terms get half their length as boost, so a four-character term gets 0.5
			// * 4 = 2 and a single character gets 0.5.
			if(StringUtil.isOnlyChinese(term)){
				this.lengthBoost = (float)0.5 * term.length();
			}else{
				this.lengthBoost = 1;
			}
		}
		
		public TermWeight(String term, float weight) {
			this(term);
			this.weight = weight;
		}

		@Override
		public String toString() {
			return term +",weight:" +weight + ",idf:" + idf + ",lengthBoost:" + lengthBoost+",countMap:"+countMap.toString()+",count:"+getCount() + "\n";
		}
		
		public String getTerm() {
			return term;
		}
		
		public float getWeight() {
			return weight;
		}
		
		public int getCount(){
			int count = 0;
			for(Integer c : countMap.values()){
				count += c;
			}
			return count;
		}
		
		public int getCount(String fieldName){
			Integer count = countMap.get(fieldName);
			return count == null ? 0 : count;
		}
		
		/**
		 * The square root damps frequency: nine occurrences give 3, not 9.
		 */
		private float tf(int freq) {
			return (float) Math.sqrt((float)freq);
		}
		
		/**
		 * With 100 documents and docFreq 9 this gives ln(100 / 10) + 1 ≈ 3.30; the +1 in the
		 * divisor keeps docFreq 0 from dividing by zero.
		 */
		public void setIdf(int docFreq, int numDocs){
			this.idf = (float)(Math.log((double)numDocs/(double)(docFreq+1)) + 1.0);
		}

		public float getIdf() {
			return idf;
		}

		/**
		 * The field's count is replaced, but the weight keeps adding, so calling twice for one
		 * field counts it twice in the weight and once in getCount.
		 */
		public void addWeight(String fieldName, int fieldTermFreq, float fieldBoost){
			countMap.put(fieldName, fieldTermFreq);
			this.weight += tf(fieldTermFreq) * idf * this.lengthBoost * fieldBoost;
		}
		
		// higher weight sorts first, equal weights by term; equal terms compare as the same entry
		public int compareTo(TermWeight o) {
			if(this.equals(o)) return 0;
			if(this.weight > o.weight){
				return -1;
			}
			if(this.weight < o.weight){
				return 1;
			}
			return this.term.compareTo(o.term);
		}
		
		@Override
		public int hashCode() {
			return term.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if(o == null) return false;
			if(o.getClass() != TermWeight.class) return false;
			if(this.term.equals(((TermWeight)o).term)) return true;
			return false;
		}
	}
	
	private Set<TermWeight> terms = new TreeSet<TermWeight>();
	
	private Map<String, TermWeight> termMap = new HashMap<String,TermWeight>();
	
	public int getDocId() {
		return docId;
	}
	public void setDocId(int docId) {
		this.docId = docId;
	}

	public Set<TermWeight> getAllTerms(){
		return terms;
	}
	
	public List<String> getCommendTags(int num){
		Iterator<TermWeight> iter = terms.iterator();
		List<String> tags = new ArrayList<String>();
		// Walks from the highest weight down, counting only terms longer than one character toward
		// num.
		for(int i=0;i< num && iter.hasNext();){
			TermWeight tw = iter.next();
			if(tw.term.length() <= 1) continue;
			tags.add(tw.term);
			i++;
		}
		return tags;
	}

	public Set<TermWeight> getTopTermSet(int num){
		return getTopTermSet(num, 0);
	}

	public Set<TermWeight> getTopTermSet(int num, int minLength){
		// With fewer than num terms, the whole live set is returned and minLength is not applied.
		if(terms.size() < num) return terms;
		Iterator<TermWeight> iter = terms.iterator();
		Set<TermWeight> toptTerms = new TreeSet<TermWeight>();
		for(int i=0;i<num && iter.hasNext();){
			TermWeight tw = iter.next();
			if(tw.term.length() < minLength) continue;
			toptTerms.add(tw);
			i++;
		}
		return toptTerms;
	}
	
	public String getDocUrl() {
		return docUrl;
	}

	/**
	 * Before any call here, getUrlHash returns null.
	 */
	public void setDocUrl(String url) {
		this.docUrl = url;
		this.urlHash = StringUtil.md5(url);
	}
	
	/**
	 * return url's md5
	 */
	public String getUrlHash(){
		return urlHash;
	}

	public void addTerm(String term, float weight){
		addTerm(new TermWeight(term,weight));
	}
	
	public void addTerm(TermWeight term){
		// A later term with the same text replaces the earlier one, in the set and in this map.
		TermWeight earlier = termMap.get(term.term);
		// Removing by the stored object lets the tree reach it at its own weight; a new term
		// placed by a different weight might never be compared with it.
		if(earlier != null) terms.remove(earlier);
		terms.add(term);
		termMap.put(term.term, term);
	}
	
	public void setTerms(Collection<TermWeight> terms){
		for(TermWeight term : terms){
			addTerm(term);
		}
	}

	public TermWeight getWeight(String term){
		return termMap.get(term);
	}
	
	public static void main(String[] args) {
	}
}
