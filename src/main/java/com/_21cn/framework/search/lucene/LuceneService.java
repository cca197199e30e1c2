package com._21cn.framework.search.lucene;

/**
 * lucene操作接口定义
 *
 * @param <T>
 */
@Deprecated
public interface LuceneService<T> extends SimpleSearcher<T>,SimpleIndexWriter<T>{

	
}
