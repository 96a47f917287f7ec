package com.brasavo.carpark.event;

import java.io.Serializable;

/**
 * 停车场事件的默认实现
 *
 * @param <T> the type of the event's source
 */
public class DefaultCarparkEvent<T> implements CarparkEvent<T>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 事件源
	 */
	private T source;

	/**
	 * 事件ID
	 */
	private int eventId;

	/**
	 * @param source  事件源, may be null
	 * @param eventId 事件ID
	 */
	public DefaultCarparkEvent(T source, int eventId) {
		this.source = source;
		this.eventId = eventId;
	}

	@Override
	public int getEventId() {
		return eventId;
	}

	@Override
	public T getSource() {
		return source;
	}

}
