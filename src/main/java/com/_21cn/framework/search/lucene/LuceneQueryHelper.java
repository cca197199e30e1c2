package com._21cn.framework.search.lucene;

import com._21cn.framework.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.Version;

/**
 * lucene query语句组装辅助类
 */

public class LuceneQueryHelper {
	/**
	 * getClass() logs under the subclass name when the helper is extended.
	 */
	protected Logger log = Logger.getLogger(this.getClass());

	/**
	 * and条件
	 */
	public static final String AND = "AND";

	/**
	 * or条件
	 */
	public static final String OR = "OR";

	/**
	 * not条件
	 */
	public static final String NOT = "NOT";

	/**
	 * 组装用的布尔查询
	 */
	private BooleanQuery bq = new BooleanQuery();

	/**
	 * 解析查询字符串，解析失败时返回null
	 */
	public Query parseQuery(String field, String queryString, boolean and, Analyzer analyzer) {
		Query query = null;
		try {
			// The parsed query is returned only; it is not added to bq. A parse failure returns
			// null.
			QueryParser parser = new QueryParser(Version.LUCENE_36, field, analyzer);
			if (and)
				parser.setDefaultOperator(QueryParser.AND_OPERATOR);
			else
				parser.setDefaultOperator(QueryParser.OR_OPERATOR);

			query = parser.parse(queryString);

			return query;
		} catch (ParseException e) {
			log.error("parse error:" + e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 增加搜索条件
	 * 
	 * @param op
	 * @param query
	 * @return
	 */
	public LuceneQueryHelper addQuery(String op, Query query) {
		// op is compared ignoring case. An unknown op adds nothing, and a null op throws
		// NullPointerException.
		if (op.equalsIgnoreCase(AND)) {
			bq.add(query, BooleanClause.Occur.MUST);
		} else if (op.equalsIgnoreCase(OR)) {
			// Next to MUST clauses, SHOULD clauses only raise scores; with only SHOULD clauses, at
			// least one must match.
			bq.add(query, BooleanClause.Occur.SHOULD);
		} else if (op.equalsIgnoreCase(NOT)) {
			// 增加条件
			bq.add(query, BooleanClause.Occur.MUST_NOT);
		}

		return this;
	}

	/**
	 * 按field和关键字查询一个Term
	 * 
	 * @param op
	 * @param field
	 * @param keyword
	 * @return
	 */
	public LuceneQueryHelper addTerm(String op, String field, String keyword) {
		return this.addQuery(op, new TermQuery(new Term(field, keyword)));
	}

	/**
	 * 按field和关键字模糊查询一个Term
	 * 
	 * @param op
	 * @param field
	 * @param keyword
	 * @return
	 */
	public LuceneQueryHelper addFuzzy(String op, String field, String keyword) {
		return this.addQuery(op, new FuzzyQuery(new Term(field, keyword)));
	}

	/**
	 * 根据field和值通配查询
	 * 
	 * @param op
	 * @param field
	 * @param keyword
	 * @return
	 */
	public LuceneQueryHelper addWildcard(String op, String field, String keyword) {
		return this.addQuery(op, new WildcardQuery(new Term(field, keyword)));
	}

	/**
	 * 根据field和短语关键字列表，进行短语查询
	 * 
	 * @param op
	 * @param field
	 * @param keywords
	 * @param slop
	 *            词与词之间的分隔，为0代表直接挨着
	 * @return
	 */
	public LuceneQueryHelper addPhrase(String op, String field, String[] keywords, int slop) {
		// Null keywords add no clause at all.
		if (keywords == null)
			return this;

		PhraseQuery q = new PhraseQuery();
		q.setSlop(slop);
		for (int i = 0; i < keywords.length; i++) {
			q.add(new Term(field, keywords[i]));
		}

		return this.addQuery(op, q);
	}

	/**
	 * 数值范围查询，数值左补0至10位
	 * 
	 * @param op
	 * @param numberField
	 * @param start
	 * @param end
	 * @param inclusive
	 *            是否包括值本身
	 * @return
	 */
	public LuceneQueryHelper addRange(String op, String numberField, int start, int end, boolean inclusive) {
		String startStr = null;
		// Padding to 10 digits makes string order match numeric order: 42 becomes "0000000042",
		// which sorts before "0000000100". A value of zero or less gives a null, open bound.
		if (start > 0) {
			startStr = StringUtil.leftPadString(String.valueOf(start), '0', 10);
		}

		String endStr = null;
		if (end > 0) {
			endStr = StringUtil.leftPadString(String.valueOf(end), '0', 10);
		}

		return this.addRange(op, numberField, startStr, endStr, inclusive);
	}

	/**
	 * 日期范围查询
	 * 
	 * @param op
	 * @param dateField
	 * @param start
	 * @param end
	 * @param inclusive
	 *            是否包含值在内
	 * @return
	 */
	public LuceneQueryHelper addRange(String op, String dateField, Date start, Date end, boolean inclusive) {
		// The formatter is a new local instance each call because SimpleDateFormat is not
		// thread-safe. It formats in the default time zone.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");

		// A null start becomes the fixed bound 19000101, and a null end becomes the call date.
		// yyyyMMdd strings sort in date order.
		String startDay = "19000101";
		if (start != null) {
			startDay = df.format(start);
		}

		if (end == null) {
			end = new Date();
		}

		String endDay = df.format(end);

		return this.addRange(op, dateField, startDay, endDay, inclusive);
	}

	/**
	 * 字符串范围查询
	 * 
	 * @param op
	 * @param field
	 * @param start
	 * @param end
	 * @param inclusive
	 *            是否包含值本身
	 * @return
	 */
	public LuceneQueryHelper addRange(String op, String field, String start, String end, boolean inclusive) {
		// One inclusive flag applies to both ends. A null start or end leaves that side unbounded.
		return this.addQuery(op, new TermRangeQuery(field, start, end, inclusive, inclusive));
	}

	/**
	 * 根据field和短语关键字列表，进行短语查询 词与词之间的分隔，为0代表直接挨着
	 * 
	 * @param op
	 * @param field
	 * @param keywords
	 * @return
	 */
	public LuceneQueryHelper addPhrase(String op, String field, String[] keywords) {
		return this.addPhrase(op, field, keywords, 0);
	}

	/**
	 * AND条件短语查询
	 * 
	 * @param field
	 * @param keywords
	 * @return
	 */
	public LuceneQueryHelper andPhrase(String field, String[] keywords) {
		return this.addPhrase(AND, field, keywords, 0);
	}

	/**
	 * AND关键字查询
	 * 
	 * @param field
	 * @param keyword
	 * @return
	 */
	public LuceneQueryHelper andTerm(String field, String keyword) {
		return this.addTerm(AND, field, keyword);
	}

	/**
	 * AND模糊查询
	 * 
	 * @param field
	 * @param keyword
	 * @return
	 */
	public LuceneQueryHelper andFuzzy(String field, String keyword) {
		return this.addFuzzy(AND, field, keyword);
	}

	/**
	 * AND通配查询
	 * 
	 * @param field
	 * @param keyword
	 * @return
	 */
	public LuceneQueryHelper andWildcard(String field, String keyword) {
		return this.addWildcard(AND, field, keyword);
	}

	/**
	 * AND范围查询
	 * 
	 * @param dateField
	 * @param start
	 * @param end
	 * @param inclusive
	 *            是否包含这个值本身在内
	 * @return
	 */
	public LuceneQueryHelper andRange(String dateField, Date start, Date end, boolean inclusive) {
		return this.addRange(AND, dateField, start, end, inclusive);
	}

	/**
	 * AND范围查询
	 * 
	 * @param numberField
	 * @param start
	 * @param end
	 * @param inclusive
	 *            是否包含这个值本身在内
	 * @return
	 */
	public LuceneQueryHelper andRange(String numberField, int start, int end, boolean inclusive) {
		return this.addRange(AND, numberField, start, end, inclusive);
	}

	/**
	 * AND范围查询
	 * 
	 * @param numberField
	 * @param start
	 * @param end
	 * @param inclusive
	 *            是否包含这个值本身在内
	 * @return
	 */
	public LuceneQueryHelper andRange(String numberField, String start, String end, boolean inclusive) {
		return this.addRange(AND, numberField, start, end, inclusive);
	}

	@Override
	public String toString() {
		return this.bq.toString();
	}

	public Query getQuery() {
		// This returns the live BooleanQuery, so later add calls change a query already handed
		// out.
		return this.bq;
	}

	public static void main(String[] args) {
		// The null upper bound here gives an open-ended range from 20010203.
		System.out.println(new LuceneQueryHelper().andTerm("title", "word").andRange("createTime", "20010203", null, true).getQuery());
	}
}
