/*
 * Converts PinyinWordCount objects to and from Lucene documents. count and stamp are stored as
 * indexed numeric fields, so they can be sorted on. key, pinyin and word are stored as single
 * untokenized terms, so TermQuery and WildcardQuery match the whole value. The two-argument
 * object2Document updates an existing document in place.
 */
package com._21cn.framework.search.suggest.pinyin;

import com._21cn.framework.search.lucene.DocumentConvertor;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;

public class PinyinWordDocumentConvertor implements
		DocumentConvertor<PinyinWordCount> {

	@Override
	public PinyinWordCount document2Object(Document doc) {
		PinyinWordCount obj = new PinyinWordCount();
		// A null document yields an object with its default values.
		if (doc == null) {
			return obj;
		}

		obj.setCount(((NumericField)doc.getFieldable("count")).getNumericValue().intValue());
	    obj.setStamp(((NumericField)doc.getFieldable("stamp")).getNumericValue().longValue());
	    obj.setPinyin(doc.get("pinyin"));
	    obj.setWord(doc.get("word"));
	    
	    return obj;
	}
	
	@Override
	public Document object2Document(PinyinWordCount obj) {
		Document doc = new Document();
		
        // The numeric fields are added first and filled afterwards through getFieldable, which
        // returns the fields just added.
        doc.add(new NumericField("count", Field.Store.YES, true));
        doc.add(new NumericField("stamp", Field.Store.YES, true));
        
        ((NumericField)doc.getFieldable("count")).setIntValue(obj.getCount());
	    ((NumericField)doc.getFieldable("stamp")).setLongValue(obj.stamp);

        // NOT_ANALYZED_NO_NORMS indexes the whole value as one term and keeps no length norms.
        doc.add(new Field("key", obj.getKey(), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS));
        doc.add(new Field("pinyin", obj.getPinyin(), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS));
        doc.add(new Field("word", obj.getWord(), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS));
		   
		return doc;
	}
	
	/**
	 * Only count and stamp are rewritten, and key, pinyin and word stay as they are in doc. doc
	 * must already hold both numeric fields, or getFieldable returns null and the cast or setter
	 * fails.
	 */
	@Override
	public Document object2Document(Document doc, PinyinWordCount obj) {
		if (doc == null) {
			return object2Document(obj);
		}
		
	    ((NumericField)doc.getFieldable("count")).setIntValue(obj.getCount());
	    ((NumericField)doc.getFieldable("stamp")).setLongValue(obj.stamp);
	    
	    return doc;
	}

}
