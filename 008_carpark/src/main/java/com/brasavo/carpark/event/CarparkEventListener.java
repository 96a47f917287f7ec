package com.brasavo.carpark.event;

/**
 * 停车场事件监听器
 */
public interface CarparkEventListener {

	/**
	 * 返回当前监听器监听的事件ID
	 * <p>
	 * An id that is a whole hundred (100, 200 …) also takes every event whose id falls in that
	 * hundred.
	 *
	 * @return 当前监听器监听的事件ID
	 */
	int[] getIntestEventId();

	/**
	 * 处理事件
	 *
	 * @param event 事件
	 * @throws Exception 处理失败
	 */
	void handleEvent(CarparkEvent<?> event) throws Exception;

}
