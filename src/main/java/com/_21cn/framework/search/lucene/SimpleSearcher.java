/*
 * Declares paged searching over the index, returning raw Lucene Documents, objects rebuilt by a
 * DocumentConvertor, or only the key field's string values; each form has an overload that adds a
 * Filter and a Sort.
 */
package com._21cn.framework.search.lucene;

import com._21cn.framework.util.PageList;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

/**
 * T is the type the convertor maps Documents to and from.
 */
public interface SimpleSearcher<T> {
	void setDocumentConvertor(DocumentConvertor<T> convertor);
	
	PageList<Document> search(Query query,int pageNo,int pageSize, FieldSelector selector) throws IOException;
	PageList<Document> search(Query query,Filter filter,Sort sort,int pageNo,int pageSize,FieldSelector selector) throws IOException;
	
	PageList<T> searchObject(Query query, int pageNo, int pageSize) throws IOException;
	PageList<T> searchObject(Query query, Filter filter, Sort sort, int pageNo, int pageSize) throws IOException;
	
	PageList<String> searchKeyField(Query query, int pageNo, int pageSize) throws IOException;
	PageList<String> searchKeyField(Query query, Filter filter, Sort sort, int pageNo, int pageSize) throws IOException;

	IndexSearcher getSearcher();
}
