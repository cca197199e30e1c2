/*
 * Writes pinyin-to-word entries into a Lucene index through the base writer. addWord indexes each
 * entry that PinyinWordCount.generate produces for a word. updateWordCount either writes a count
 * at once or buffers it in a map guarded by this instance's lock. saveRamIndex swaps that map for
 * an empty one, writes the buffered entries with updateDocument, and then runs the base save.
 */
package com._21cn.framework.search.suggest.pinyin;

import com._21cn.framework.search.lucene.SimpleIndexWriterBase36;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.lucene.index.CorruptIndexException;

public class PinyinLuceneIndexWriter extends SimpleIndexWriterBase36<PinyinWordCount> {
	
	/**
	 * Keyed by pinyin followed by word. It is replaced by a new map each time saveRamIndex drains
	 * it.
	 */
	private Map<String, PinyinWordCount> cache = new HashMap<String, PinyinWordCount>();

	@Override
	@PostConstruct
	public void init() {
		log.info("PinyinLuceneIndexWriter inited.");

		super.init();
	}
	
	@Override
	@PreDestroy
	public void destroy() {
		log.info("PinyinLuceneIndexWriter destroyed.");
		
		super.destroy();
	}
	
	public void addWord(String word, boolean dic) {

		List<PinyinWordCount> list = PinyinWordCount.generate(word, dic);
		for (PinyinWordCount p: list) {
			try {
				// A failure on one entry is logged, and the remaining entries are still added.
				super.addDocument(p);
			} catch (CorruptIndexException e) {
				log.warn(e);
				e.printStackTrace();
			} catch (IOException e) {
				log.warn(e);
				e.printStackTrace();
			}
		}
		
	}
	
	public void updateWordCount(String pinyin, String word, int count, boolean forceUpdate) {
		String key = pinyin + word;
		// A forced update skips the buffer and writes the given count straight away.
		if (forceUpdate) {
			try {
				PinyinWordCount p = new PinyinWordCount(pinyin, word);
				p.setCount(count);
				super.updateDocument(key, p);
			} catch (IOException e) {
				log.warn(e);
				e.printStackTrace();
			}
			
			return;	
		}
		
		// Under the same lock as saveRamIndex, which swaps the cache and writes what it held.
		synchronized (this) {
			PinyinWordCount p = cache.get(key);
			// Only the first buffered call for a key uses the count argument and sets the stamp.
			// Later calls before a drain each add one, so a first count of 5 followed by two more
			// calls is written as 7.
			if (p == null) {
				p = new PinyinWordCount(pinyin, word);
				p.setCount(count);
				p.setStamp(System.currentTimeMillis());
				cache.put(key, p);
			} else {
				p.count.incrementAndGet();
			}
		}
		
		
	}
	
	@Override
	public synchronized int saveRamIndex(boolean forceRefresh) throws IOException {
		// The buffer is drained when a refresh is forced and it holds entries, or when its size
		// exceeds forceRefreshInterval. With an interval of 100, the 101st entry triggers a drain
		// without forcing.
		boolean saveRam = (cache.size() > 0 && forceRefresh) || (cache.size() > forceRefreshInterval);
		if (saveRam) {
			Map<String, PinyinWordCount> temp = null;
			// The method already holds this monitor, and the lock is reentrant, so this block
			// never waits.
			synchronized (this) {
				temp = cache;
				cache = new HashMap<String, PinyinWordCount>();
			}
		
			if (temp.size() > 0) {
				for (PinyinWordCount p: temp.values()) {
					try {
						// An entry whose update fails is logged and not put back, because the old
						// map has already been swapped out.
						super.updateDocument(p.getKey(), p);
					} catch (IOException e) {
						log.warn(e);
						e.printStackTrace();
					}
					
				}
			}
		}
		
		// The base save runs whether or not the buffer was drained.
		return super.saveRamIndex(forceRefresh);
	}
	
}
