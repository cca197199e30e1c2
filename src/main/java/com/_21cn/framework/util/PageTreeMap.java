/*
 * A TreeMap, sorted by key, that also carries a PageTurn value set separately from its entries;
 * toString shows both.
 */
package com._21cn.framework.util;

import java.io.Serializable;
import java.util.TreeMap;

public class PageTreeMap<K, V> extends TreeMap<K, V> implements Serializable {

	private static final long serialVersionUID = 1963503083952338317L;

	/**
	 * Not part of the inherited equals or hashCode, which compare entries only.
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
		StringBuilder sb = new StringBuilder();
		sb.append("pageTreeMap:");
		sb.append(super.toString());
		sb.append(",");
		sb.append("pageTurn:");
		// A page turn that was never set shows as null.
		sb.append(pageTurn);
		return sb.toString();
	}
}
