/*
 * Adds paging to the random and sign of BasicVo, with both page values as text; subclasses such as
 * QueryWhitelistRequest add their filter fields on top.
 */
package com.evrovex.carparking.fragment.mpayapi.vo;

/**
 * Paged query request
 *
 */
public class QueryRequest extends BasicVo {
	/**
	 * page number, from 1
	 */
	private String page_num;
	/**
	 * rows per page
	 */
	private String page_size;

	public String getPage_num() {
		return page_num;
	}

	public void setPage_num(String page_num) {
		this.page_num = page_num;
	}

	public String getPage_size() {
		return page_size;
	}

	public void setPage_size(String page_size) {
		this.page_size = page_size;
	}

}
