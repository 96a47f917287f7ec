package com.brasavo.carpark.event;

/**
 * 停车场事件
 * <p>
 * An event thrown through {@link CarparkEventListenerManager}. Its id tells the listeners that
 * asked for it ({@link CarparkEventListener#getIntestEventId()}) apart from the others.
 *
 * @param <T> the type of the event's source
 */
public interface CarparkEvent<T> {

	/**
	 * @return 事件ID
	 */
	int getEventId();

	/**
	 * @return 事件源
	 */
	T getSource();

}
