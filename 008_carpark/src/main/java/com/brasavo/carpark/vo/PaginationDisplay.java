/*
 * Computes the run of page numbers to show in a pager around the current page of a Pagination, at
 * most displayCount wide. The window is centred on the current page, clipped to the first and last
 * page, and widened to all pages when there are few.
 */
package com.brasavo.carpark.vo;

import com.brasavo.framework.dao.Pagination;

public class PaginationDisplay {
	/**
	 * 显示的数量
	 */
	private int displayCount;
	/**
	 * 分页信息
	 */
	private Pagination pagination;

	public PaginationDisplay() {

	}

	public PaginationDisplay(Pagination pagination, int displayCount) {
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
		int[] shown = getShowDisplay();
		if (shown != null && shown.length > 0)
			return shown[shown.length - 1];
		return 0;
	}

	/**
	 * Returns the last element, or 0 for a null or empty array.
	 */
	public int getLastVaue(int[] values) {
		if (values != null && values.length > 0)
			return values[values.length - 1];
		return 0;
	}

	/**
	 * 获取显示的分页值
	 */
	public int[] getShowDisplay() {

		// With no records there are no page numbers to show.
		if (pagination.getRecordsCount() == 0) {
			return new int[0];
		}

		int pszie = displayCount;

		if (pszie < 1) {
			pszie = 1;
		}

		int hafSize = pszie / 2;

		int left = pagination.getCurrentPage() - hafSize;
		int right = pagination.getCurrentPage() + hafSize;

		// For an even width the right edge is pulled in by one, so width 4 at page 5 gives 3 to 6,
		// which is exactly four numbers.
		if (pszie % 2 == 0) {
			right -= 1;
		}

		// Clipping at the start keeps the full width, so width 5 at page 2 gives 1 to 5.
		if (left < 1) {
			left = 1;
			right = pszie;
		}

		// Clipping at the end does not move left, so width 5 at page 9 of 10 gives 7 to 10.
		if (right > pagination.getTotalPages()) {
			right = pagination.getTotalPages();
		}

		if (pagination.getTotalPages() <= pszie) {

			left = 1;
			right = pagination.getTotalPages();

		}

		if (right <= 0 || left <= 0 || right < left) {
			return new int[0];
		}

		int[] result = new int[right - left + 1];
		int i = 0;
		for (int value = left; value <= right; value++) {
			result[i] = value;
			i++;
		}

		return result;

	}

	/**
	 * Prints the window for a sample of ten single-record pages with page 9 requested.
	 */
	public static void main(String[] args) {
		Pagination pagination = new Pagination();
		pagination.setPageSize(1);
		pagination.setRecordsCount(10L);

		pagination.setGotoPage(9);
		pagination.calculatePage();
		PaginationDisplay display = new PaginationDisplay(pagination, 5);
		int[] shown = display.getShowDisplay();

		for (int value : shown) {
			System.out.println(value);
		}

	}

}
