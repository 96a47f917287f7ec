package com.brasavo.framework.dao;

/**
 * Paging of a query: the page asked for (gotoPage) and its size in; the record count (counted by
 * the query when needQueryCount, else set by hand), the current page and the page count out.
 */
public class Pagination {
	private int pageSize = 10;
	private int gotoPage = 1;
	private int currentPage;
	private int totalPages;
	private long recordsCount;
	private boolean needQueryCount = true;

	/**
	 * Works out the page count and the current page from the record count, page size and the page
	 * asked for (at least 1; a page past the end stays there and holds no records).
	 */
	public void calculatePage() {
		totalPages = pageSize > 0 ? (int) ((recordsCount + pageSize - 1) / pageSize) : 0;
		currentPage = gotoPage < 1 ? 1 : gotoPage;
	}

	/**
	 * @return the index of the first record of the current page
	 */
	public int getOffset() {
		return currentPage < 1 ? 0 : (currentPage - 1) * pageSize;
	}

	/**
	 * @return the number of records on the current page, 0 past the end
	 */
	public int getLimitCount() {
		if (currentPage < 1 || currentPage > totalPages) {
			return 0;
		}
		return (int) Math.min(pageSize, recordsCount - getOffset());
	}

	/**
	 * Clears what a query worked out, to use the object for another query.
	 */
	public void resetParameters() {
		gotoPage = 1;
		currentPage = 0;
		totalPages = 0;
		recordsCount = 0;
	}

	public boolean isHaveNext() {
		return currentPage < totalPages;
	}

	public boolean isHavePrevious() {
		return currentPage > 1;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getGotoPage() {
		return gotoPage;
	}

	public void setGotoPage(int gotoPage) {
		this.gotoPage = gotoPage;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	public long getRecordsCount() {
		return recordsCount;
	}

	public void setRecordsCount(long recordsCount) {
		this.recordsCount = recordsCount;
	}

	public boolean isNeedQueryCount() {
		return needQueryCount;
	}

	public void setNeedQueryCount(boolean needQueryCount) {
		this.needQueryCount = needQueryCount;
	}
}
