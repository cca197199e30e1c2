package com._21cn.framework.search.lucene;

import org.apache.lucene.document.Document;

/**
 *
 * document与对象的转换接口.
 */

public interface DocumentConvertor<T> {

	/**
	 * 对象转换为document.
	 * 注意：document中的fieldable类型必须和存储字段的数据类型匹配
	 * @param obj
	 * @return
	 */
	Document object2Document(T obj);

	/**
	 * 对象copy数据至document,并且将该document返回，该document是传入的document.
	 * 注意：document中的fieldable类型必须和存储字段的数据类型匹配
	 * @param obj
	 * @return
	 */
	Document object2Document(Document document, T obj);
	
	/**
	 * document转换为对象
	 * @param doc
	 * @return
	 */
	T document2Object(Document doc);
}
