/*
 * Turns a WebPage into a DocFeature of weighted terms by tokenizing its title, keywords,
 * description, heading and body in that order, skipping blank ones. For each distinct word in a
 * field, AnalyzerUtil.getWordFreq supplies its count. The shared DocFeature then either gains a
 * new TermWeight, whose IDF comes from the searcher's document frequency for that field and word
 * against maxDoc, or has the existing one removed, updated with this field's count and boost, and
 * added back. Both the searcher and the analyzer must be set before extract is called.
 */
package com._21cn.framework.search.lucene;

import com._21cn.framework.search.DocFeature;
import com._21cn.framework.search.DocFeatureExtractor;
import com._21cn.framework.search.WebPage;
import com._21cn.framework.util.MultiCountSet;
import com._21cn.framework.util.StringUtil;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;

/**
 *
 * 默认的针对索引中文档特征词的抽取器实现。
 * 本实现认为文档中的特征词由五部分内容组成，在本类的处理过程中假定结构化文档
 * 包括Title、Keywords、Description、Heading和Body五个字段，这五部分内容在索引
 * 中都有对应的字段，并且这些字段必须为已索引(且已分词)的字段，如果不满足这些条件
 * 则处理的结果可能会出错。如果要使用其它的字段来存放这五部分内容，需要使用到此类
 * 提供的setXxxFieldName()方法来设定索引中用于存放这些内容的字段名称，在处理时会使用
 * Lucene的Analyzer对各个字段的内容进行分词，计算特征词得分由TF和权重两部分
 * 组成，这里的TF是指关键词在某字段中的出现次数，权重是指关键词所属字段的不同而具有
 * 不同的权重。
 */
public class DefaultDocFeatureExtractor implements DocFeatureExtractor {

	/**
	 * Source of docFreq and maxDoc for IDF; it must search an index whose field names match those
	 * configured below, or the lookups count zero documents.
	 */
	private IndexSearcher searcher = null;

	/**
	 * Tokenizes each field's text and receives the configured field name, so analyzers that vary
	 * by field see the same name used for the index lookup.
	 */
	private Analyzer analyzer = null;
	
	/**
	 * 默认的Title字段权重值,为4.0F。
	 */
	public static final float BOOST_TITLE = 4.0F;
	
	/**
	 * 默认的Keywords字段权重值,为2.0F。
	 */
	public static final float BOOST_KEYWORD = 2.0F;
	
	/**
	 * 默认的Description字段权重值,为1.5F。
	 */
	public static final float BOOST_DESCRIPTION = 1.5F;
	
	/**
	 * 默认的Heading字段权重值,为1.5F。
	 */
	public static final float BOOST_HEADING = 1.5F;
	
	/**
	 * 默认的Body字段权重值,为1.0F。
	 */
	public static final float BOOST_BODY = 1.0F;
	
	/**
	 * 默认的Title字段名,为"title"。
	 */
	private String titleFieldName = "title";

	/**
	 * 默认的Keywords字段名,为"keywords"。
	 */
	private String keywordsFieldName = "keywords";

	/**
	 * 默认的Description字段名,为"description"。
	 */
	private String descriptionFieldName = "description";

	/**
	 * 默认的Heading字段名,为"heading"。
	 */
	private String headingFieldName = "heading";

	/**
	 * 默认的Body字段名,为"body"。
	 */
	private String bodyFieldName = "body";

	/**
	 * 抽取给定文档的特征词。
	 * 
	 * @param page 要抽取特征词的文档对象。
	 * @return DocFeature 抽取结果对象。
	 * @throws IOException 抽取过程错误时抛出此异常，包括索引读取错误。
	 */
	@Override
	public DocFeature extract(WebPage page) throws IOException {
		// 新建词特征向量
		DocFeature feature = new DocFeature();
		
		//设置文档ID和URL
		feature.setDocId(page.getDocId());
		feature.setDocUrl(page.getUrl());
		
		//计算title中的特征词
		if(!StringUtil.isEmpty(page.getTitle())) {
			//计算单个字段中的特征词及权重
			calcTermWeight(feature, titleFieldName, page.getTitle(), BOOST_TITLE);
		}
		//计算Keywords中的特征词
		if(!StringUtil.isEmpty(page.getKeywords())) {
			// A word met earlier in the title keeps the IDF computed from the title field; here
			// only its keyword count and boost are added. Example: a word seen twice in the title
			// and once here gets addWeight calls with (2, 4.0) and then (1, 2.0).
			calcTermWeight(feature, keywordsFieldName, page.getKeywords(), BOOST_KEYWORD);
		}
		
		//计算Description中的特征词
		if(!StringUtil.isEmpty(page.getDescription())) {
			calcTermWeight(feature, descriptionFieldName, page.getDescription(), BOOST_DESCRIPTION);
		}
		
		//计算Heading中的特征词
		if(!StringUtil.isEmpty(page.getHeading())) {
			calcTermWeight(feature, headingFieldName, page.getHeading(), BOOST_HEADING);
		}
		
		//计算Body中的特征词
		if(!StringUtil.isEmpty(page.getBody())) {
			calcTermWeight(feature, bodyFieldName, page.getBody(), BOOST_BODY);
		}
		
		//返回
		return feature;
	}
	
	/**
	 * 计算文档中单个字段<code>fieldName</code>的词频及权重并将计算结果
	 * 放到<code>feature</code>中。<code>fieldValue</code>字段值将
	 * 利用分词器进行分词处理。
	 * 
	 * @param feature 特征对象，用于存放计算结果
	 * @param fieldName 字段名称
	 * @param fieldValue 字段值内容
	 * @param fieldBoost 给定字段的权重值
	 * @throws IOException 抽取过程错误时抛出此异常，包括索引读取错误。
	 */
	protected void calcTermWeight(DocFeature feature, String fieldName, String fieldValue, float fieldBoost) throws IOException {
		//如果字段内容为空，则不进行计算
		if (StringUtil.isEmpty(fieldValue)) {
			// extract already skips blank values, so this guard matters only for other callers of
			// this protected method; nothing is added to feature.
			return;
		}
		//分词并统计各词及其词频
		MultiCountSet<String> countMap = AnalyzerUtil.getWordFreq(this.analyzer, fieldName, fieldValue);
		
		//遍历字段内的分词结果
		for(String word : countMap) {
			//尝试从已有词特征集合中查找目前的词
			DocFeature.TermWeight termWeight = feature.getWeight(word);
			
			//如果该词在现有词特征集合里面不存在
			if (termWeight == null) {
				//新建
				termWeight = new DocFeature.TermWeight(word);
				
				//找出含该词的文档总数
				int docFreq = this.searcher.docFreq(new Term(fieldName, word));
				
				//设置该词的IDF值
				termWeight.setIdf(docFreq, this.searcher.maxDoc());
			} else {
				//按权重排序的集合中，权重改变前先取出
				feature.getAllTerms().remove(termWeight);
			}
			
			//设置该词在此字段中的权重
			termWeight.addWeight(fieldName, countMap.count(word), fieldBoost);
			
			//将该词特征放入词特征向量
			feature.addTerm(termWeight);
		}
	}

	public IndexSearcher getSearcher() {
		return searcher;
	}

	public void setSearcher(IndexSearcher searcher) {
		this.searcher = searcher;
	}

	public Analyzer getAnalyzer() {
		return analyzer;
	}

	public void setAnalyzer(Analyzer analyzer) {
		this.analyzer = analyzer;
	}

	/**
	 * Each field-name setter changes both the name passed to the analyzer and the field of the
	 * Term used for docFreq, so it must name an indexed, tokenized field.
	 */
	public void setTitleFieldName(String titleFieldName) {
		this.titleFieldName = titleFieldName;
	}

	public void setKeywordsFieldName(String keywordsFieldName) {
		this.keywordsFieldName = keywordsFieldName;
	}

	public void setDescriptionFieldName(String descriptionFieldName) {
		this.descriptionFieldName = descriptionFieldName;
	}

	public void setHeadingFieldName(String headingFieldName) {
		this.headingFieldName = headingFieldName;
	}

	public void setBodyFieldName(String bodyFieldName) {
		this.bodyFieldName = bodyFieldName;
	}
}
