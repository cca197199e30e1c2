/*
 * Write-side contract of the index service: objects enter through a DocumentConvertor, updates and
 * deletes find documents by the key field set with setItemIdName, and saveRamIndex flushes
 * buffered changes to disk, unforced only past a size threshold. getWriter exposes the underlying
 * Lucene IndexWriter.
 */
package com._21cn.framework.search.lucene;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;

public interface SimpleIndexWriter<T> {
	
	/**设置Document转换器**/
	public void setDocumentConvertor(DocumentConvertor<T> documentConvertor);
	
	/**添加一条信息**/
    public void addDocument(T obj) throws CorruptIndexException, IOException;

    /**更新一条信息**/
    public void updateDocument(String itemId, T obj) throws IOException;

    /**删除一条信息**/
    public void deleteDocuments(String itemId) throws IOException;
    
    /**保存内存中的信息到硬盘上,第一个参数如果为false，则只有当内存信息大于一定容量的时候才会被存储**/
    public int saveRamIndex(boolean forceRefresh) throws IOException;
    
    /**分析器**/
    public Analyzer getAnalyzer();

	public void setAnalyzer(Analyzer analyzer); 
	
	/**主键**/
	public void setItemIdName(String itemIdName);
	
	public String getItemIdName();
	
	public IndexWriter getWriter();
}
