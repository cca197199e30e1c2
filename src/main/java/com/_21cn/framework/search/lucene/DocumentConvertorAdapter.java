/*
 * Implements every DocumentConvertor method by throwing UnsupportedOperationException, so a
 * subclass need override only the conversions it uses.
 */
package com._21cn.framework.search.lucene;

import org.apache.lucene.document.Document;

public class DocumentConvertorAdapter<T>  implements  DocumentConvertor<T>{

	@Override
	public Document object2Document(T obj) {
		throw new UnsupportedOperationException("not implemented.");
	}

	@Override
	public Document object2Document(Document doc, T obj) {
		throw new UnsupportedOperationException("not implemented.");
	}

	@Override
	public T document2Object(Document doc) {
		throw new UnsupportedOperationException("not implemented.");
	}

}
