/*
 * Keeps a Lucene 3.0 index on disk behind one writer, one read-only reader and a searcher built on
 * that reader, and converts domain objects to documents and back through a DocumentConvertor.
 * Writes go into the writer's buffer and become searchable only after saveRamIndex commits and
 * reopenReader swaps in a fresh reader and searcher. init opens the directory and starts a
 * background thread running run, which pulls in changes each pass, commits on a schedule and
 * optimizes once enough documents have been committed. Searches, commits and reopens synchronize
 * on the instance, so the searcher is not replaced while a query uses it.
 */
package com._21cn.framework.search.lucene;

import com._21cn.framework.util.PageList;
import com._21cn.framework.util.PageTurn;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.index.CheckIndex;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.util.Version;

@Deprecated
public class LuceneServiceBase30<T> implements Runnable,LuceneService<T>{
	
	/**
	 * getClass() names the logger after the runtime class, so subclasses log under their own name.
	 */
	protected Logger log = Logger.getLogger(getClass());
	
	/**
	 * Field whose term keys each document: update and delete match on it, and searchKeyField reads
	 * it back.
	 */
	private String itemIdName;
	
	private String indexPath;
	
	/** 刷新文档时间间隔(毫秒),大于1000 */
	private int refreshMillis = 60000;	
	
	/** 强制保存内存内容时间间隔(次) */
	private int forceRefreshTimes = 30;
	
	/** 内存内容缓冲最大条数 */
	protected int forceRefreshInterval = 100;
	
	/** 强制优化文档次数 */
	protected int optimizeInterval = 10000;
	
	/**
	 * The writer takes the analyzer when it is opened, so a new analyzer reaches indexing only
	 * after the next reopenDiskDir, while parseQuery picks it up at once.
	 */
	protected Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
	
	private DocumentConvertor<T> convertor = null;
	
	protected Directory diskDir = null;
	protected IndexReader reader = null;
	protected IndexWriter writer = null;    
    protected IndexSearcher searcher = null;
    /**
     * Buffered documents committed since the last optimize; deletions alone add nothing.
     */
    private int updateCount = 0;
    
    /**
     * Both flags are volatile because the background thread reads them without holding the lock.
     */
    private volatile boolean inited = false;
	private volatile boolean refresh = true;    
    private Thread indexUpdateThread = null;
	
	public LuceneServiceBase30(){
        // The clause limit is static, so this lifts it for every BooleanQuery in the JVM and lets
        // wildcard and range queries expand to any number of terms.
        BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
	}
	
	public LuceneServiceBase30(String itemIdName){
		this();
		this.itemIdName = itemIdName;
	}
	/* (non-Javadoc)
	 * @see com._21cn.framework.search.lucene.LuceneService#setDocumentConvertor(com._21cn.framework.search.lucene.DocumentConvertor)
	 */
	public void setDocumentConvertor(DocumentConvertor<T> documentConvertor) {
		this.convertor = documentConvertor;
	}

	/* (non-Javadoc)
	 * @see com._21cn.framework.search.lucene.LuceneService#addDocument(T)
	 */
	public void addDocument(T obj) throws CorruptIndexException,
			IOException {
		// The convertor must be set first; a null document skips the object, and an added one
		// stays unsearchable until the next commit and reader reopen.
		Document doc = this.convertor.object2Document(obj);
		if(doc!=null){
			writer.addDocument(doc);
		}
	}
	
	/* (non-Javadoc)
	 * @see com._21cn.framework.search.lucene.LuceneService#updateDocument(java.lang.String, T)
	 */
	public void updateDocument(String itemId, T obj)
			throws IOException {
		Document doc = this.convertor.object2Document(obj);
		if(doc!=null){
			// The writer deletes every document whose key term equals itemId exactly and then adds
			// the new one, so a key that was never indexed simply adds.
			writer.updateDocument(new Term(itemIdName, itemId), doc);
		}		
	}
	
	/* (non-Javadoc)
	 * @see com._21cn.framework.search.lucene.LuceneService#deleteDocuments(java.lang.String)
	 */
	public void deleteDocuments(String itemId) throws IOException{
		// A buffered deletion makes hasDeletions true, so a forced saveRamIndex commits even with
		// no buffered documents.
		writer.deleteDocuments(new Term(itemIdName, itemId));
	}
	
	public void optimize(){
		try {
			// Optimizing merges segments, so the old reader no longer matches the index; if it
			// fails, the code falls through to rebuild every handle with reopenDiskDir.
			writer.optimize(true);
			//because of writer optimize,must reopen reader.
			reopenReader();
			return;
		} catch (CorruptIndexException e) {
			log.error("optimize error:" + e);
			e.printStackTrace();
		} catch (IOException e) {
			log.error("optimize error:" + e);
			e.printStackTrace();
		}
		reopenDiskDir();
	}
	
	/**
	 * 更新所有新改动的索引
	 */
	protected int updateIndexsOfNewChange() throws IOException{
		//将改变的DB数据生成索引
		
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see com._21cn.framework.search.lucene.LuceneService#saveRamIndex(boolean)
	 */
	public synchronized int saveRamIndex(boolean forceRefresh) throws IOException{		
		
		int ramCount = writer.numRamDocs();
		boolean hasDeletions = writer.hasDeletions();
		log.debug("RAM total docs:"+ramCount);
		
        // && binds tighter than ||: unforced, 50 buffered documents commit nothing and 150 commit;
        // forced, 0 documents and no deletions still commit nothing.
        boolean saveRam = (ramCount > 0 || hasDeletions) && forceRefresh ||  ramCount > forceRefreshInterval;
        if (saveRam) {
        	log.info("Lucene index file will be refreshed.ramCount:"+ramCount);     
        	updateCount += ramCount;
        	writer.commit();
        	log.debug("total docs:" + writer.numDocs());
        	reopenReader();        	
        }
        // Returns the buffered count whether or not a commit happened.
        return ramCount;
	}
	
	/**
	 * Returns null when the text cannot be parsed, so callers must check; with and set, "a b"
	 * requires both terms, otherwise either.
	 */
	public Query parseQuery(String field,String queryString,boolean and){
		try {
			QueryParser parser = new QueryParser(Version.LUCENE_30,field, analyzer);
			
			if(and){
				parser.setDefaultOperator(QueryParser.AND_OPERATOR);
			}else{
				parser.setDefaultOperator(QueryParser.OR_OPERATOR);
			}
			return parser.parse(queryString);
		} catch (ParseException e) {
			log.error("parse error:"+e);
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	
	/* (non-Javadoc)
	 * @see com._21cn.framework.search.lucene.LuceneService#searchObject(org.apache.lucene.search.Query, int, int)
	 */
	public PageList<T> searchObject(Query query, int pageNo,int pageSize) throws IOException{
		return convertDocumentList(search(query,null,null,pageNo,pageSize));
	}
	
	/* (non-Javadoc)
	 * @see com._21cn.framework.search.lucene.LuceneService#searchObject(org.apache.lucene.search.Query, org.apache.lucene.search.Filter, org.apache.lucene.search.Sort, int, int)
	 */
	public PageList<T> searchObject(Query query,
			Filter filter, Sort sort, int pageNo, int pageSize)
			throws IOException {
		return convertDocumentList(search(query,filter,sort,pageNo,pageSize));
	}
	/* (non-Javadoc)
	 * @see com._21cn.framework.search.lucene.LuceneService#search(org.apache.lucene.search.Query, int, int)
	 */
	public PageList<Document> search(Query query, int pageNo,int pageSize) throws IOException {
		return search(query,null,null,pageNo,pageSize);
	}
	
	public PageList<Document> search(Query query,
			Filter filter, Sort sort, int pageNo, int pageSize)
			throws IOException {
		
		// Non-positive values fall back to page 1 and 20 per page; collecting pageNo*pageSize hits
		// covers the requested page, so page 3 of 20 collects 60 and keeps hits 40 to 59.
		int newPageNo = pageNo<=0?1:pageNo;
		int newPageSize = pageSize<=0?20:pageSize;
		int num = newPageNo*newPageSize;
		
		TopDocs docs = null;
		
		// The search and the fetch of its documents hold the lock, so the background commit
		// cannot close or replace the searcher under them.
		synchronized(this){
			// A missing searcher triggers a full rebuild of the directory handles.
			if(searcher == null){
				this.reopenDiskDir();
			}
			if(sort==null){
				docs = searcher.search(query,filter,num);
			}else{
				docs = searcher.search(query,filter,num,sort);
			}
			// Paging stays inside the lock because it loads documents through the same searcher.
			return getPageListFromHits(docs,newPageNo,newPageSize);
		}
	}
	
	/**
	 * Slices one page out of the collected hits and fills the PageTurn with the total; with 45
	 * hits, page 3 and size 20, start is 40 and end is capped at 45, giving five documents.
	 */
	protected PageList<Document> getPageListFromHits(TopDocs docs,int pageNo,int pageSize){
		int total = 0;
		PageList<Document> pagelist = new PageList<Document>();
		PageTurn turn = new PageTurn();
		
		pagelist.setPageTurn(turn);
		
		if(docs!=null){
			total = docs.totalHits;
		}
		ScoreDoc[] hits = docs.scoreDocs;
		// No hits returns an empty list whose PageTurn was never initialised.
		if(total<=0){
			return pagelist;
		}
		int temp = pageSize;
		// search always passes a positive size, so this cap of 1000 applies only to direct
		// callers.
		if(temp <= 0){ 
			temp = total>1000?1000:total;
		}

		turn.initWithPage(pageNo,temp,total);
		
		int start = (pageNo-1)*temp;
		if(start <= 0){ //考虑pagesize会小于0
			start = 0;
		}
		int end = (start + temp);
		if(end>total){ //考虑数目不够
			end = total;
		}
		if(start<end){
			try {				
				for(int i=start;i<end;i++){
					Document doc = searcher.doc(hits[i].doc);
					pagelist.add(doc);
				}

			} catch (IOException e) {
				this.log.error("io error:"+e);
				e.printStackTrace();
			}
		}
		
		return pagelist;
	}
	
	/**
	 * Keeps the paging data and converts each document with the convertor, adding whatever it
	 * returns.
	 */
	protected PageList<T> convertDocumentList(PageList<Document> list){
		PageList<T> pagelist = new PageList<T>();
		pagelist.setPageTurn(list.getPageTurn());
		for(Document doc:list){
			pagelist.add(this.convertor.document2Object(doc));
		}
		return pagelist;
	}

	/* (non-Javadoc)
	 * @see com._21cn.framework.search.lucene.LuceneService#init()
	 */
	public void init() {
		// Later calls do nothing once the thread has started; reopenDiskDir handles its own IO
		// errors, so the thread starts even if the index could not be opened.
		if(inited)return;
		
		try {
			//init index reader/searcher/writer
			reopenDiskDir();
			
			indexUpdateThread = new Thread(this);			
			
			// The flag must be true before start, or run's loop would exit at once.
			setRefresh(true);
			indexUpdateThread.start();
			inited = true;
			log.info("auto update index thread started.");
			
		} catch (Exception e) {
			log.error("io error:"+e);
			e.printStackTrace();
		}
	}
	
	public void destroy(){
		
		if(inited){
			
			// Clearing the flag and interrupting the sleep makes run do one final forced save,
			// close the directory and exit; the closeDiskDir below then finds the handles null.
			this.setRefresh(false);
			if(indexUpdateThread!=null){
				indexUpdateThread.interrupt();
				
				try {
					indexUpdateThread.join();
					log.info("indexUpdateThread stoped.");
				} catch (InterruptedException e) {			
					e.printStackTrace();
				}
			}
		}else{
			// Without a background thread, buffered changes are committed here directly.
			try {
				saveRamIndex(true);
			} catch (Exception e) {
				log.warn("save error:"+e);
				e.printStackTrace();
			}
		}
		closeDiskDir();
		
	}
	
	public IndexSearcher getSearcher() {
		return searcher;
	}

	/**
	 * Every refreshMillis ms this pulls in new changes and force-commits on every
	 * forceRefreshTimes-th pass or on the last pass. With the defaults of 60000 and 30, that is
	 * about every 30 minutes. forceRefreshTimes must be positive, otherwise the modulo throws.
	 */
	public void run() {
		int times = 0;
		while(this.isRefresh()){
			
			try {								
				// An interrupt only cuts the wait short; the loop condition decides whether to
				// stop.
				Thread.sleep(refreshMillis);
			} catch (InterruptedException e1) {

			}
			
			try {
				synchronized(this){
					long start = System.currentTimeMillis();
					
					updateIndexsOfNewChange();										
					// With the default of 30, the 0-based passes 29, 59, 89 and so on force a
					// commit, as does the pass after refresh is cleared.
					if(!this.isRefresh() || times%this.forceRefreshTimes==forceRefreshTimes-1){					
						saveRamIndex(true);
						
						if(updateCount>0 && updateCount >= optimizeInterval){//负数或者0是关闭优化.
							log.debug("optimize index...");
							writer.optimize(true);
							this.reopenReader();
							updateCount = 0;						
						}
					}
					log.debug("cost time:"+(System.currentTimeMillis()-start)+" ms.");
				}			
			} catch (Exception e) {
				log.error("refresh error:"+e);
				e.printStackTrace();
				
				// Any failure in the pass rebuilds writer, reader and searcher from disk.
				this.reopenDiskDir();//重置reader/writer/searcher
			}
			// The counter advances on failed passes too, so the schedule does not shift.
			times++;
		}
		log.info("Lucene index file closed:"+indexPath);
		this.closeDiskDir();
	}
	
	/**
	 * reopen returns the same reader when nothing changed; only a new one triggers the swap,
	 * closing the searcher before the reader it wraps.
	 */
	private synchronized void reopenReader() throws CorruptIndexException, IOException{
		IndexReader newReader = reader.reopen();
		if(newReader!= null && newReader!=reader){
			searcher.close();
			reader.close();
			reader = newReader;
			searcher = new IndexSearcher(reader);				
		}
	}
	
	private synchronized void reopenDiskDir(){
		long start = System.currentTimeMillis();
		try {
			//先关闭，后打开
			this.closeDiskDir();
			
			// Closing first releases the write lock this instance's previous writer holds, which
			// the new writer needs.
			diskDir = FSDirectory.open(new File(indexPath));

			if(IndexReader.indexExists(diskDir)){
				log.debug("index exists");				
				// create=false appends to the existing index; the three-argument constructor below
				// creates the index when none exists.
				writer = new IndexWriter(diskDir,analyzer, false,IndexWriter.MaxFieldLength.LIMITED);
			}else{
				log.debug("no index exists");
				//create a writer, will create a new empty index
				writer = new IndexWriter(diskDir, analyzer, IndexWriter.MaxFieldLength.LIMITED);
			}
			reader = IndexReader.open(diskDir, true);
			searcher = new IndexSearcher(reader);			
			
		}catch(LockObtainFailedException e){
			try {
				// Another writer held the lock; clearing it leaves writer, reader and searcher
				// null until a later reopenDiskDir succeeds.
				diskDir.clearLock("write.lock");
			} catch (IOException e1) {
				log.error("clearLock error:"+e);
				e1.printStackTrace();
			}
		} catch (IOException e) {
			log.error("init directory error:"+e);
			e.printStackTrace();
			//尝试修复
			try {							
				// CheckIndex.fixIndex drops unreadable segments along with their documents, and
				// this call does not reopen the handles afterwards.
				CheckIndex checker = new CheckIndex(diskDir);
				checker.setInfoStream(System.out);
			    CheckIndex.Status status = checker.checkIndex();
			    if (!status.clean) {
			      checker.fixIndex(status);
			    }  				
			} catch (Exception e2) {
				log.error("repair directory error:"+e);
				e2.printStackTrace();
			}			
		}
		log.debug("reopenIndex cost time:"+(System.currentTimeMillis()-start)+" ms.");
	}
	
	/**
	 * Each handle is nulled after closing, so repeated calls, as destroy after run, do nothing
	 * more.
	 */
	private void closeDiskDir(){
		try {
			if(writer!=null){
				writer.close();//must close,otherwise lock
				writer = null;
			}
			if(reader!=null){
				reader.close();//must close,otherwise lock
				reader = null;
			}
			if(searcher!=null){
				searcher.close();//must close,otherwise lock
				searcher = null;
			}
			if(diskDir!=null){
				diskDir.close();//must close,otherwise lock
				diskDir = null;
			}
		} catch (IOException e) {
			log.warn("closeDiskDir error:"+e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Synchronized for writers; readers rely on the volatile field instead.
	 */
	public synchronized void setRefresh(boolean b){
		refresh = b;
	}
	
	public boolean isRefresh() {
		return refresh;
	}
	
	public IndexWriter getWriter() {
		return writer;
	}	

	public Analyzer getAnalyzer() {
		return analyzer;
	}

	public void setAnalyzer(Analyzer analyzer) {
		this.analyzer = analyzer;
	}

	public String getIndexPath() {
		return indexPath;
	}

	/**
	 * Setting the path opens the index immediately, so it must come before any search or write;
	 * init reopens it again.
	 */
	public void setIndexPath(String indexPath) {
		this.indexPath = indexPath;
		this.reopenDiskDir();
	}	
	
	public String getItemIdName() {
		return itemIdName;
	}

	/**
	 * The key field can be set only once, and the constructor with a name counts as that once; a
	 * second call throws IllegalStateException.
	 */
	public void setItemIdName(String itemIdName) {		
		synchronized(this){
			if(this.itemIdName!=null){
				throw new IllegalStateException();
			}
		}
		this.itemIdName = itemIdName;
	}
	
	/**
	 * Applies only to the current writer; a writer made by a later reopenDiskDir does not get this
	 * setting.
	 */
	public void setRAMBufferSizeMB(double mb){
		if(writer!=null){
			writer.setRAMBufferSizeMB(mb);
		}
	}
	
	public void setMaxBufferedDeleteTerms(int maxBufferedDeleteTerms){
		if(writer!=null){
			writer.setMaxBufferedDeleteTerms(maxBufferedDeleteTerms);
		}
	}   

	public void setRefreshSecond(int refreshSecond) {
		// Values below one second are ignored and the previous interval stays.
		if(refreshSecond>=1){
			this.refreshMillis = refreshSecond*1000;
		}
	}

	public int getOptimizeInterval() {
		return optimizeInterval;
	}

	public void setOptimizeInterval(int optimizeInterval) {
		this.optimizeInterval = optimizeInterval;
	}

	public int getForceRefreshInterval() {
		return forceRefreshInterval;
	}

	public void setForceRefreshInterval(int forceRefreshInterval) {
		this.forceRefreshInterval = forceRefreshInterval;
	}

	public void setForceRefreshTimes(int forceRefreshTimes) {
		this.forceRefreshTimes = forceRefreshTimes;
	}

	/**
	 * Whole documents are loaded whatever the field selector.
	 */
	@Override
	public PageList<Document> search(Query query, int pageNo, int pageSize,
			FieldSelector fieldSelector) throws IOException {
		return search(query, null, null, pageNo, pageSize);
	}

	@Override
	public PageList<Document> search(Query query, Filter filter, Sort sort,
			int pageNo, int pageSize, FieldSelector fieldSelector)
			throws IOException {
		return search(query, filter, sort, pageNo, pageSize);
	}

	@Override
	public PageList<String> searchKeyField(Query query, int pageNo, int pageSize)
			throws IOException {
		return searchKeyField(query, null, null, pageNo, pageSize);
	}

	@Override
	public PageList<String> searchKeyField(Query query, Filter filter,
			Sort sort, int pageNo, int pageSize) throws IOException {
		// doc.get returns null for a hit whose key field was not stored, and that null is added as
		// is.
		PageList<Document> list = search(query, filter, sort, pageNo, pageSize);
		PageList<String> result = new PageList<String>();
		result.setPageTurn(list.getPageTurn());
		for (Document doc : list) {
			result.add(doc.get(this.itemIdName));
		}
		return result;
	}	
}
