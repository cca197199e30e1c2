/*
 * ArrayList holding one page's rows that also carries its PageTurn paging details.
 */
package com._21cn.framework.util;

import java.io.Serializable;
import java.util.ArrayList;

public class PageList<E> extends ArrayList<E> implements Serializable {

	private static final long serialVersionUID = 4325728315436405173L;

	/**
	 * Null until set; toString then prints pageTurn:null.
	 */
	private PageTurn pageTurn;

	public PageTurn getPageTurn() {
		return pageTurn;
	}

	public void setPageTurn(PageTurn pageTurn) {
		this.pageTurn = pageTurn;
	}

	@Override
	public String toString() {
		return "pageList:" + super.toString() + ",pageTurn:" + pageTurn;
	}
}
