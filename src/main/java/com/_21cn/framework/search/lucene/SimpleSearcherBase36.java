/*
 * Opens a read-only view of the index folder and answers paged queries. search asks Lucene for the
 * top pageNo*pageSize hits, and getPageListFromHits copies out only the requested page, loading
 * all fields or just those a FieldSelector picks. searchObject converts that page with the
 * DocumentConvertor, and searchKeyField keeps only the itemIdName values. The index writer calls
 * reopenReaderAndSearcher after each commit so a fresh reader replaces the old one when the index
 * has changed. The object's lock guards reader and searcher, so a swap cannot close them while a
 * search is using them.
 */
package com._21cn.framework.search.lucene;

import com._21cn.framework.util.PageList;
import com._21cn.framework.util.PageTurn;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.FieldSelectorResult;
import org.apache.lucene.index.CheckIndex;
import org.apache.lucene.index.CheckIndex.Status;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NIOFSDirectory;

public class SimpleSearcherBase36<T> implements SimpleSearcher<T> {
	protected Logger					log							= Logger.getLogger(this.getClass());
	private String						indexPath;
	/**
	 * Field read by documentKeyFieldSelector and searchKeyField; it can be set only once.
	 */
	private String						itemIdName;
	private DocumentConvertor<T>			convertor					= null;
	protected Directory					diskDir;
	protected IndexReader				reader;
	protected IndexSearcher				searcher;

	public SimpleSearcherBase36() {
		this.diskDir = null;
		this.searcher = null;
		this.reader = null;
		// Static setting for the whole JVM: it lifts Lucene's default limit of 1024 clauses, so
		// large BooleanQueries do not throw TooManyClauses.
		BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
	}
	
	/**
	 * Loads only the field whose name matches itemIdName, ignoring case, and stops reading the
	 * document there; with a null itemIdName no field matches, so nothing is loaded.
	 */
	protected FieldSelector			documentKeyFieldSelector	= new FieldSelector() {
																	private static final long	serialVersionUID	= 6356371362284167695L;

																	public FieldSelectorResult accept(String fieldName) {
																		if (fieldName.equalsIgnoreCase(itemIdName)) {
																			return FieldSelectorResult.LOAD_AND_BREAK;
																		} else {
																			return FieldSelectorResult.NO_LOAD;
																		}
																	}
																};

	public void setDocumentConvertor(DocumentConvertor<T> convertor){
		this.convertor = convertor;
	}
	
	public PageList<T> searchObject(Query query, int pageNo, int pageSize) throws IOException {
		// A null selector loads every stored field, which the convertor needs.
		return this.convertDocumentList(this.search(query, null, null, pageNo, pageSize, null));
	}

	public PageList<T> searchObject(Query query, Filter filter, Sort sort, int pageNo, int pageSize) throws IOException {
		return this.convertDocumentList(this.search(query, filter, sort, pageNo, pageSize, null));
	}
	
	public PageList<String> searchKeyField(Query query, int pageNo, int pageSize) throws IOException {
		return this.searchKeyField(query, null, null, pageNo, pageSize);
	}
	
	public PageList<String> searchKeyField(Query query, Filter filter, Sort sort, int pageNo, int pageSize) throws IOException {
		PageList<Document> list=this.search(query, filter, sort, pageNo, pageSize, this.documentKeyFieldSelector);

		PageList<String> result=new PageList<String>();
		if(list==null){
			return result;
		}
		result.setPageTurn(list.getPageTurn());
		if (list.size()==0){
			return result;
		}
		for(Document doc:list){
			// Takes the first value of the id field on each hit.
			result.add(doc.get(this.itemIdName));
		}
		return result;
	}

	public PageList<Document> search(Query query, int pageNo, int pageSize, FieldSelector selector) throws IOException {
		return this.search(query, null, null, pageNo, pageSize, selector);
	}
	
	public PageList<Document> search(Query query,Filter filter,Sort sort,int pageNo,int pageSize,FieldSelector selector) throws IOException{
		// Non-positive arguments fall back to page 1 and 20 per page; page 3 with size 10 asks
		// Lucene for 30 hits and keeps hits 20 to 29.
		int newPageNo = pageNo<=0?1:pageNo;
		int newPageSize = pageSize<=0?20:pageSize;
		int num = newPageNo * newPageSize;
		
		TopDocs docs = null;
		// The search and the fetch of its documents hold the lock, so a reopen cannot close the
		// searcher under them.
		synchronized (this) {
			if(this.searcher==null){
				// Opens lazily, so an index created after this searcher was set up is found on the
				// next search.
				this.reopenDiskDir();
			}
			if(this.searcher==null){
				// No index yet: an empty page.
				return getPageListFromHits(null, newPageNo, newPageSize, selector);
			}
		
			if(sort==null){
				docs=this.searcher.search(query, filter, num);
			}else{
				docs=this.searcher.search(query, filter, num, sort);
			}
			return getPageListFromHits(docs,newPageNo, newPageSize,selector);
		}
	}

	protected PageList<Document> getPageListFromHits(TopDocs docs, int pageNo, int pageSize, FieldSelector selector) {
		// Works out the page bounds with the current searcher, so callers hold this object's lock.
		int total = 0;
		PageList<Document> pagelist = new PageList<Document>();
		PageTurn turn = new PageTurn();
		pagelist.setPageTurn(turn);
		
		if(docs != null){
			total = docs.totalHits;
		}
		ScoreDoc[] hits = docs == null ? null : docs.scoreDocs;

		if (total > 0) {
			int temp = pageSize;
			if (temp <= 0) {
				// search always passes a positive size; only a direct call with zero or less falls
				// back to total hits, capped at 1000.
				temp = total > 1000 ? 1000 : total;
			}
			
			turn.initWithPage(pageNo, temp, total);
			// With 25 hits, page 3 of size 10 gives start 20 and end 25, so 5 documents; page 4
			// gives start 30, which is not below end, so the page is empty but keeps its page
			// info.
			int start = (pageNo - 1) * temp;
			if (start <= 0) {
				start = 0;
			}
			int end = start + temp;
			if( end > total){
				end = total;
			}
			
			if (start < end) {
				try {
					for (int i = start; i < end; i++) {
						pagelist.add(this.searcher.doc(hits[i].doc,selector));
					}
					return pagelist;
				} catch (IOException e) {
					log.error("io error:" + e);
					e.printStackTrace();
				}
			}
		}
		return pagelist;
	}
	
	protected PageList<T> convertDocumentList(PageList<Document> list){
		// Needs a convertor; the page info is copied and each Document becomes one object, in
		// order.
		if(this.convertor==null){
			throw new NullPointerException("convertor is null");
		}
		PageList<T> pagelist=new PageList<T>();
		pagelist.setPageTurn(list.getPageTurn());
		
		for(Document doc:list){
			pagelist.add(this.convertor.document2Object(doc));
		}
		return pagelist;
	}
	
	/**
	 * The index writer calls this after each commit; isCurrent skips openIfChanged when the index
	 * has not changed since the reader opened.
	 */
	public synchronized void reopenReaderAndSearcher(){
		try {
			// openIfChanged returns null when nothing changed; the old searcher and reader are
			// closed only after a newer reader is in hand. Without a reader yet, the folder is
			// opened afresh.
			if(this.reader == null){
				reopenDiskDir();
			}else if(!this.reader.isCurrent()){
				IndexReader newReader = IndexReader.openIfChanged(this.reader);
				if(newReader!=null && newReader!=this.reader){
					this.searcher.close();
					this.reader.close();
					this.reader=newReader;
					this.searcher = new IndexSearcher(newReader);
				}
			}
		} catch (IOException e) {
			log.error("reopenReaderAndSearcher error:" + e);
			e.printStackTrace();
		}
	}

	/**
	 * Closes reader, searcher and folder, then opens them again; with no index yet, reader and
	 * searcher stay null, so search returns an empty page and tries again next time.
	 */
	protected synchronized void reopenDiskDir() {
		long start = System.currentTimeMillis();
		try {
			//先关闭磁盘目录
			closeDiskDir();
			this.diskDir = new NIOFSDirectory(new File(this.indexPath));
			log.debug(this.diskDir.getClass().getSimpleName() + " index");
			if (IndexReader.indexExists(diskDir)){
				log.debug("index exists");
				this.reader=IndexReader.open(diskDir);
				this.searcher = new IndexSearcher(this.reader);
			}
		} catch (IOException e) {
			log.error("init directory error:" + e);
			e.printStackTrace();
			// On I/O errors CheckIndex inspects the folder and fixIndex drops unreadable segments,
			// losing their documents; reader and searcher stay null.
			try {
				CheckIndex checker = new CheckIndex(this.diskDir);
				checker.setInfoStream(System.out);
				Status status = checker.checkIndex();
				if(!status.clean){
					checker.fixIndex(status);
				}
			} catch (Exception e1) {
				log.error("repair directory error:" + e);
				e1.printStackTrace();
			}
					
		}
		log.debug("reopenIndex cost time:" + (System.currentTimeMillis() - start) + " ms.");
	}
	
	public synchronized void destroy(){
		this.closeDiskDir();
	}
	
	/**
	 * Fields are set to null as they close, so a repeated call does nothing.
	 */
	protected void closeDiskDir(){
		try {
			if (this.reader != null) {
				this.reader.close();
				this.reader = null;
			}
			if(this.searcher != null){
				this.searcher.close();
				this.searcher=null;
			}
			if (this.diskDir != null) {
				this.diskDir.close();
				this.diskDir = null;
			}
		} catch (IOException e) {
			log.warn("closeDiskDir error:" + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Returned without the lock; the searcher is closed when a later reopen replaces it.
	 */
	public IndexSearcher getSearcher() {
		return searcher;
	}

	public String getIndexPath() {
		return indexPath;
	}

	/**
	 * Opens the folder immediately, so the path must be set before the first search.
	 */
	public void setIndexPath(String indexPath) {
		this.indexPath = indexPath;
		reopenDiskDir();
	}

	public String getItemIdName() {
		return itemIdName;
	}

	/**
	 * Set-once: a second call throws IllegalStateException.
	 */
	public void setItemIdName(String itemIdName) {
		synchronized(this){
			if(this.itemIdName != null){
				throw new IllegalStateException();
			}
		}
		this.itemIdName = itemIdName;
	}
}
