/*
 * Takes received bytes as an array with offset and length, then exposes a typed result.
 */
package com.brasavo.carpark.equipment.action;

public interface ReceiveDataHandler<R> {

	public boolean handleData(byte[] dataArr, int offset, int length);
	
	public R getResponseResult();

}
