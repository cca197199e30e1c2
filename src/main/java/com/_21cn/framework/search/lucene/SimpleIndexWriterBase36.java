/*
 * Keeps a Lucene 3.6 IndexWriter open on a disk folder and commits its buffered changes from a
 * background thread. Callers add, update or delete through a DocumentConvertor that turns objects
 * into Documents. The changes stay buffered in the writer until saveRamIndex commits them,
 * optionally force-merging first, and then asks the attached searcher to reopen. init opens the
 * folder and starts a thread running run, which wakes every refreshSecond milliseconds, calls the
 * updateIndexs4NewChange hook and commits on every forceRefreshTimes-th cycle; destroy stops that
 * thread and closes writer and folder. The object's own lock serializes commits, refresh cycles
 * and reopening.
 */
package com._21cn.framework.search.lucene;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CheckIndex;
import org.apache.lucene.index.CheckIndex.Status;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.Version;

/**
 * 功能 : 线程实时更新lucene索引 
 */
public class SimpleIndexWriterBase36 <T>  implements Runnable,SimpleIndexWriter<T> {
	protected Logger						log							= Logger.getLogger(this.getClass());
	/**
	 * Name of the field whose Term identifies a document for update and delete; it can be set only
	 * once.
	 */
	private String							itemIdName;
	private String							indexPath;
	/**
	 * Held in milliseconds: setRefreshSecond takes seconds and multiplies by 1000, so the default
	 * is 60 seconds between cycles.
	 */
	protected int							refreshSecond				= 60000;														// 刷新间隔（毫秒）
	/**
	 * Must be positive, since run divides by it; with 30, run commits on cycles 29, 59, 89 and so
	 * on.
	 */
	protected int							forceRefreshTimes			= 30;																// 每隔若干个刷新周期强制清空内存
	/**
	 * With forceRefresh false, saveRamIndex commits only once numRamDocs exceeds this, e.g. 101
	 * buffered documents against the default 100.
	 */
	protected int							forceRefreshInterval		= 100;														// 内存中记录数超过该值时，写入到硬盘
	/**
	 * Zero or less skips the forceMerge before each commit.
	 */
	protected int							maxNumSegments				= 0;
	/**
	 * Read only when reopenDiskDir builds a writer config, so a change reaches the writer only
	 * through a reopen.
	 */
	protected Analyzer						analyzer					= new StandardAnalyzer(Version.LUCENE_36);
	private DocumentConvertor<T>			convertor					= null;
	private SimpleSearcherBase36<T>			searcher					= null;

	protected Directory						diskDir;
	protected IndexWriter					writer;

	/**
	 * Sum of the numRamDocs values counted at each commit saveRamIndex performs.
	 */
	private int								updateCount					= 0;

	private volatile boolean				inited						= false;
	/**
	 * Loop condition of run; destroy clears it so the thread makes one final cycle and exits.
	 */
	private volatile boolean				refresh						= true;															// 系统初始化之后需要自动更新
	private Thread							indexUpdateThread;

	private boolean							debugEnabled				= false;

	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	public void setDebugEnabled(boolean debugEnabled) {
		this.debugEnabled = debugEnabled;
	}
	
	public SimpleIndexWriterBase36() {
		this.diskDir = null;
		this.writer = null;
	}

	/**
	 * Setting the id field here makes any later setItemIdName throw IllegalStateException.
	 */
	public SimpleIndexWriterBase36(String itemIdName) {
		this();
		this.itemIdName = itemIdName;
	}



	public void setDocumentConvertor(DocumentConvertor<T> convertor) {
		this.convertor = convertor;
	}

	/**
	 * 方法名称 : addDocument 
	 * 方法功能 : 为某个内容新增加一条索引信息
	 */
	public void addDocument(T obj) throws CorruptIndexException, IOException {
		// Needs a convertor and an open writer; a null Document from the convertor skips the
		// object with no error, and an added document stays buffered until a commit.
		if(this.convertor==null){
			throw new NullPointerException("convertor is null");
		}
		Document doc = this.convertor.object2Document(obj);
		if (doc != null) {
			this.writer.addDocument(doc);
		}
	}

	/**
	 * 方法名称 : updateDocument 
	 * 方法功能 : 为某个内容更新索引信息
	 */
	public void updateDocument(String itemId, T obj) throws IOException {
		if(this.convertor==null){
			throw new NullPointerException("convertor is null");
		}
		Document doc = this.convertor.object2Document(obj);
		// The writer deletes every document whose id field equals itemId and adds the new one, so
		// the id stays unique.
		if (doc != null) {
			this.writer.updateDocument(new Term(this.itemIdName, itemId), doc);
		} else if (obj != null) {
			this.deleteDocuments(itemId);
		}
	}
	
	/**
	 * 方法名称 : deleteDocuments 
	 * 方法功能 : 根据Id删除某个索引记录
	 */
	public void deleteDocuments(String itemId) throws IOException {
		this.writer.deleteDocuments(new Term(this.itemIdName, itemId));
	}
	
	/**
	 * 方法名称 : updateIndexs4NewChange 
	 * 方法功能 : 根据数据库的更新事件，更新索引
	 */
	protected int updateIndexs4NewChange() throws IOException {
		// Returns 0 and changes nothing here; run calls it on each cycle under this object's lock,
		// before it decides whether to commit.
		return 0;
	}

	/**
	 * 方法名称 : saveRamIndex 
	 * 方法功能 : 更新内存中的索引,有可能刷新到硬盘
	 */
	public synchronized int saveRamIndex(boolean forceRefresh) throws IOException {
		int ramCount = this.writer.numRamDocs();
		boolean hasDeletions = this.writer.hasDeletions();
		log.debug("RAM total docs:" + ramCount);
		// && binds tighter than ||, so with forceRefresh true any buffered document or deletion
		// commits, and without it only more than forceRefreshInterval buffered documents do: 50
		// documents and false give no commit, 150 give one.
		boolean saveRam = (ramCount > 0 || hasDeletions) && forceRefresh || ramCount > this.forceRefreshInterval;
		if (saveRam) {
			log.info("Lucene index file will be refreshed.ramCount:" + ramCount);
			this.updateCount += ramCount;
			if(this.maxNumSegments>0){
				// Merging before the commit makes the merged segments part of the same commit.
				writer.forceMerge(this.maxNumSegments);
			}
			writer.commit();
			log.debug("total docs:" + this.writer.numDocs());
			// The searcher is reopened only after the commit, so it sees the new documents.
			reopenReaderAndSearcher();
		}
		// Returns the buffered count whether or not a commit happened.
		return ramCount;
	}

	/**
	 * 方法名称 : init 
	 * 方法功能 : 初始化索引信息,并启动自动刷新
	 */
	public void init() {
		// Runs once only; if opening the folder or starting the thread throws, inited stays false
		// and init can be tried again.
		if (inited) {
			return;
		}
		try {
			reopenDiskDir();
			// 启动线程，定时更新索引
			indexUpdateThread = new Thread(this);
			// refresh is set before start, since an earlier destroy may have cleared it and run
			// would then exit at once.
			setRefresh(true);
			indexUpdateThread.start();
			inited = true;
			log.info("auto update index thread started.");
		} catch (Exception e) {
			log.error("io error:" + e);
			e.printStackTrace();
		}
	}

	/**
	 * 方法名称 : destroy
	 * 方法功能 : 终止自动刷新更新索引,并将内存中的数据刷新到文件中,最后关闭文件
	 */
	public void destroy() {
		// With the thread running, the final commit happens in run: clearing refresh plus the
		// interrupt ends its sleep, and the last cycle commits because refresh is false.
		if (inited) {
			//停止线程执行更新操作
			setRefresh(false);
			if(this.indexUpdateThread != null){
				this.indexUpdateThread.interrupt();
				try {
					this.indexUpdateThread.join();
					log.info("indexUpdateThread stoped.");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} else {
			//线程未启动，直接刷新并保存到文件
			try {
				// No thread ever ran, so the buffered changes are committed here directly.
				this.saveRamIndex(true);
			} catch (Exception e) {
				log.warn("save error:" + e);
				e.printStackTrace();
			}
		}
		// After the thread has closed writer and folder the fields are null, so this second close
		// does nothing.
		this.closeDiskDir();
	}

	/**
	 * 方法名称 : run 
	 * 方法功能 : 线程自动运行,定时更新并保存索引
	 */
	public void run() {
		int times = 0;
		while (this.isRefresh()) {
			try {
				// An interrupt only cuts the sleep short; the cycle then runs at once.
				Thread.sleep(this.refreshSecond);
			} catch (InterruptedException e) {
			}
			
			try {
				synchronized(this){
					long start = System.currentTimeMillis();
						//更新是否有新增加的修改信息
					this.updateIndexs4NewChange();
					
					//判断是否需要刷新
					if (!this.isRefresh() || (times % this.forceRefreshTimes == (this.forceRefreshTimes - 1))) {
						this.saveRamIndex(true);
					}
					log.debug("cost time:" + (System.currentTimeMillis() - start) + " ms.");
				}
			} catch (Exception e) {
				log.error("refresh error:" + e);
				e.printStackTrace();
				// Any failure closes and reopens the writer and folder before the next cycle.
				this.reopenDiskDir();
			}
			
			times++;
		}
		log.info("Lucene index file closed:" + this.indexPath);
		// Closing the Lucene 3.6 writer commits whatever was buffered after the last cycle.
		this.closeDiskDir();
	}

	/**
	 * Hook called after each commit, still under this object's lock: reopens the searcher given, if
	 * any, so that it sees the commit.
	 */
	protected void reopenReaderAndSearcher(){
		if (searcher != null) {
			searcher.reopenReaderAndSearcher();
		}
	}

	public void setSearcher(SimpleSearcherBase36<T> searcher) {
		this.searcher = searcher;
	}
	
	/**
	 * 方法名称 : reopenDiskDir 
	 * 方法功能 : 创建文件和目录
	 */
	private synchronized void reopenDiskDir() {
		// Closes the current writer first, which commits its buffered changes, then opens the
		// folder again with the current indexPath and analyzer.
		long start = System.currentTimeMillis();
		try {
			//先关闭磁盘目录
			closeDiskDir();
			this.diskDir = new NIOFSDirectory(new File(this.indexPath));
			log.debug(this.diskDir.getClass().getSimpleName() + " index");
			
			//索引更新的模式和分词器
			IndexWriterConfig writerConfig = new IndexWriterConfig(Version.LUCENE_36, analyzer);
			// Without an index a CREATE writer writes an empty one; the recursive call then closes
			// it and opens again, this time finding the index and ending with an APPEND writer.
			if (!IndexReader.indexExists(diskDir)){
				log.debug("no index exists");
				writerConfig.setOpenMode(OpenMode.CREATE);
				this.writer = new IndexWriter(this.diskDir, writerConfig);
				this.reopenDiskDir();
				return;
			}
			log.debug("index exists");
			writerConfig.setOpenMode(OpenMode.APPEND);
			this.writer = new IndexWriter(this.diskDir, writerConfig);
			if(this.debugEnabled){
				this.writer.setInfoStream(System.out);
			}
		}catch (LockObtainFailedException e) {
			try {
				diskDir.clearLock("write.lock");
			} catch (IOException e1) {
				log.error("clear write.lock error:" + e);
				e1.printStackTrace();
			}
			try {
				diskDir.clearLock("commit.lock");
			} catch (IOException e1) {
				log.error("clear commit.lock error:" + e);
				e1.printStackTrace();
			}
		} catch (IOException e) {
			log.error("init directory error:" + e);
			e.printStackTrace();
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

	
	/**
	 * Closes the writer before the folder it writes to; the fields are set to null, so repeated
	 * calls do nothing.
	 */
	private void closeDiskDir(){
		try {
			if (this.writer != null) {
				this.writer.close();
				this.writer = null;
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
	
	synchronized public void setRefresh(boolean b) {
		refresh = b;
	}

	public boolean isRefresh() {
		return refresh;
	}

	public Analyzer getAnalyzer() {
		return this.analyzer;
	}

	/**
	 * After init the writer is reopened so the new analyzer applies; before init it is used by
	 * init's own reopen.
	 */
	public void setAnalyzer(Analyzer analyzer) {
		this.analyzer = analyzer;
		if(inited){
			reopenDiskDir();
		}
	}

	public String getIndexPath() {
		return indexPath;
	}

	/**
	 * Opens the folder immediately, so the path must be set before documents are written.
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

	/**
	 * Does nothing when no writer is open, and the next reopenDiskDir builds a fresh config
	 * without this value.
	 */
	public void setRAMBufferSizeMB(double mb) {
		if(this.writer!=null){
			this.writer.getConfig().setRAMBufferSizeMB(mb);
		}
	}

	public void setMaxBufferedDeleteTerms(int maxBufferedDeleteTerms) {
		if(this.writer!=null){
			this.writer.getConfig().setMaxBufferedDeleteTerms(maxBufferedDeleteTerms);
		}
	}

	public IndexWriterConfig getWriterConfig(){
		return this.writer.getConfig();
	}

	/**
	 * Takes seconds: 5 becomes 5000 ms; values below 1 are ignored, and values above 2147483
	 * overflow the int.
	 */
	public void setRefreshSecond(int refreshSecond) {
		if(refreshSecond>=1){
			this.refreshSecond = refreshSecond * 1000;
		}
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

	public int getMaxNumSegments() {
		return maxNumSegments;
	}

	/**
	 * With 1, every commit first merges the whole index into one segment.
	 */
	public void setMaxNumSegments(int maxNumSegments) {
		this.maxNumSegments = maxNumSegments;
	}

	@Override
	public IndexWriter getWriter() {
		// Null before the folder is opened and after it is closed.
		return writer;
	}
}
