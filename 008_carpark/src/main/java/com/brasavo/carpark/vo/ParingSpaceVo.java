package com.brasavo.carpark.vo;

/**
 * 车位数统计: total = took + remain. A new vo counts 0 of each.
 */
public class ParingSpaceVo {

	/**
	 * 总车位数
	 */
	private int total;
	/**
	 * 已占用车位数
	 */
	private int took;
	/**
	 * 剩余车位数
	 */
	private int remain;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getTook() {
		return took;
	}

	public void setTook(int took) {
		this.took = took;
	}

	public int getRemain() {
		return remain;
	}

	public void setRemain(int remain) {
		this.remain = remain;
	}

}
