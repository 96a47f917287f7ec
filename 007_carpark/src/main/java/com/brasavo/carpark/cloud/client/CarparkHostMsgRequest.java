/*
 * Plain mutable request bean with no logic. All three fields are boxed types, so an unset value
 * reads as null rather than zero.
 */
package com.brasavo.carpark.cloud.client;

import java.util.List;

public class CarparkHostMsgRequest {

	private Long gtId ;// '本次查询大于的id',
	private Integer fetchSize ;// '本次需要查询出来的数量',
	private List<Long> delMsgIds;// '需要删除的信息id',

	public Long getGtId() {
		return gtId;
	}
	public void setGtId(Long gtId) {
		this.gtId = gtId;
	}
	public Integer getFetchSize() {
		return fetchSize;
	}
	public void setFetchSize(Integer fetchSize) {
		this.fetchSize = fetchSize;
	}
	public List<Long> getDelMsgIds() {
		return delMsgIds;
	}
	public void setDelMsgIds(List<Long> delMsgIds) {
		this.delMsgIds = delMsgIds;
	}

}
