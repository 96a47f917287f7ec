/*
 * Works out which page numbers a pager bar shows: a window of up to displayCount pages around the
 * wrapped Pagination's current page, kept within the first and last page. getRightSize and
 * getLastVaue return the last number of such an array, or 0 when it is empty, and main prints one
 * window.
 */
package com.brasavo.carpark.vo;

import com.brasavo.framework.dao.Pagination;

public class PaginationDisplay {
	private int displayCount;
	private Pagination pagination;

	public PaginationDisplay() {
	}

	public PaginationDisplay(Pagination pagination, int displayCount) {
		super();
		this.pagination = pagination;
		this.displayCount = displayCount;
	}

	public int getDisplayCount() {
		return displayCount;
	}

	public void setDisplayCount(int displayCount) {
		this.displayCount = displayCount;
	}

	public Pagination getPagination() {
		return pagination;
	}

	public void setPagination(Pagination pagination) {
		this.pagination = pagination;
	}

	public int getRightSize() {
		int[] a = getShowDisplay();
		if (a != null && a.length > 0) {
			return a[a.length - 1];
		}
		return 0;
	}

	public int getLastVaue(int[] values) {
		if (values != null && values.length > 0) {
			return values[values.length - 1];
		}
		return 0;
	}

	// 计算分页栏显示的页码，以当前页为中心
	public int[] getShowDisplay() {
		// Precondition: pagination must be set, or this throws NullPointerException; with no
		// records there are no pages to show.
		if (pagination.getRecordsCount() == 0L) {
			return new int[0];
		}
		int pszie = displayCount;
		if (pszie < 1) {
			pszie = 1;
		}
		int hafSize = pszie / 2;// 当前页每边的页数

		int left = pagination.getCurrentPage() - hafSize;
		int right = pagination.getCurrentPage() + hafSize;
		// Even sizes drop one page on the right: size 4 at page 5 gives left 3 and right 6, so
		// [3,4,5,6].
		if (pszie % 2 == 0) {
			right--;
		}
		// Near the start the window is pinned to 1 through size; page 1 with size 5 gives [1..5].
		if (left < 1) {
			left = 1;
			right = pszie;
		}
		// At the end only right is clamped, so page 10 of 10 with size 5 gives [8,9,10].
		if (right > pagination.getTotalPages()) {
			right = pagination.getTotalPages();
		}
		if (pagination.getTotalPages() <= pszie) {
			left = 1;
			right = pagination.getTotalPages();
		}
		int[] x;
		if (right <= 0 || left <= 0 || right < left) {
			x = new int[0];
		} else {
			x = new int[right - left + 1];
			for (int i = 0, h = left; h <= right; i++, h++) {
				x[i] = h;
			}
		}

		return x;
	}

	public static void main(String[] args) {
		Pagination p = new Pagination();
		p.setPageSize(1);
		p.setRecordsCount(10L);
		p.setGotoPage(5);
		p.calculatePage();

		PaginationDisplay x = new PaginationDisplay(p, 5);
		int[] x1 = x.getShowDisplay();
		for (int t : x1) {
			System.out.println(t);
		}

	}
}
