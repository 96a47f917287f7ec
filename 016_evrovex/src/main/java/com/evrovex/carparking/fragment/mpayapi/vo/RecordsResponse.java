package com.evrovex.carparking.fragment.mpayapi.vo;

/**
 * Paged query reply; the rows are a JSON string
 *
 */
public class RecordsResponse extends BasicResponse {
	/**
	 * page number
	 */
	private String page_num;
	/**
	 * rows per page
	 */
	private String page_size;
	/**
	 * total rows
	 */
	private String total;
	/**
	 * rows as JSON
	 */
	private String data_list;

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

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getData_list() {
		return data_list;
	}

	public void setData_list(String data_list) {
		this.data_list = data_list;
	}

}
