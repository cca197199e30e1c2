package com._21cn.framework.util;

import java.io.Serializable;

/**
 * 分页信息: pages count from 1, and start/end are the 1-based, inclusive row numbers of the
 * page, as the paged statements read them (pageturnStartRow, pageturnEndRow).
 */
public class PageTurn implements Serializable {

	private static final long serialVersionUID = -3284417460431264381L;

	private int page = 1;

	private int pageSize;

	private Integer rowCount = 0;

	private int pageCount;

	private int start;

	private int end;

	public PageTurn() {
	}

	public PageTurn(int page, int pageSize) {
		this.page = page;
		this.pageSize = pageSize;
	}

	/**
	 * A page below 1 counts as 1; a page past the last one has no rows (start &gt; end).
	 */
	public void initWithPage(int page, int pageSize, int rowCount) {
		this.pageSize = pageSize;
		this.rowCount = rowCount;
		this.pageCount = pageSize > 0 ? (rowCount + pageSize - 1) / pageSize : 0;
		this.page = Math.max(1, page);
		this.start = (this.page - 1) * pageSize + 1;
		this.end = Math.min(this.page * pageSize, rowCount);
	}

	/**
	 * The page that holds row startRow (1-based).
	 */
	public void initWithStart(int startRow, int pageSize, int rowCount) {
		initWithPage((Math.max(startRow, 1) - 1) / pageSize + 1, pageSize, rowCount);
	}

	public int getPage() {
		return page;
	}

	public int getPageSize() {
		return pageSize;
	}

	public Integer getRowCount() {
		return rowCount;
	}

	public int getPageCount() {
		return pageCount;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	@Override
	public String toString() {
		return "page:" + page + ",pageSize:" + pageSize + ",rowCount:" + rowCount + ",pageCount:"
				+ pageCount + ",start:" + start + ",end:" + end;
	}
}
