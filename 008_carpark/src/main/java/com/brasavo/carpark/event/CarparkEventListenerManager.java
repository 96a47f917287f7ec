package com.brasavo.carpark.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.brasavo.carpark.internel.ServiceLog;

/**
 * 停车场事件监听器管理
 * <p>
 * Listeners register for the event ids that {@link CarparkEventListener#getIntestEventId()}
 * returns. An event goes to the listeners registered for its id, and to those registered for its
 * hundred (an equipment event 104 also goes to a listener of 100). A listener that fails is
 * logged and does not stop the others.
 */
public class CarparkEventListenerManager {

	/**
	 * 事件ID -> 监听器
	 */
	private final Map<Integer, List<CarparkEventListener>> listenerMap = new ConcurrentHashMap<Integer, List<CarparkEventListener>>();

	/**
	 * Runs the events thrown by asynThrowEvent one after another, in the order thrown.
	 */
	private final ExecutorService asynExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "CarparkEventListenerManager");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * 注册监听器
	 *
	 * @param listener 监听器
	 */
	public void registerParkingEventListener(CarparkEventListener listener) {
		int[] ids = listener.getIntestEventId();
		if (ids == null) {
			return;
		}
		for (int id : ids) {
			List<CarparkEventListener> list = listenerMap.get(id);
			if (list == null) {
				synchronized (listenerMap) {
					list = listenerMap.get(id);
					if (list == null) {
						list = new CopyOnWriteArrayList<CarparkEventListener>();
						listenerMap.put(id, list);
					}
				}
			}
			if (!list.contains(listener)) {
				list.add(listener);
			}
		}
	}

	/**
	 * 注销监听器
	 *
	 * @param listener 监听器
	 */
	public void unRegisterParkingEventListener(CarparkEventListener listener) {
		for (List<CarparkEventListener> list : listenerMap.values()) {
			list.remove(listener);
		}
	}

	/**
	 * 获取监听指定事件的监听器
	 *
	 * @param eventId 事件ID
	 * @return 监听器, an empty collection when none listens
	 */
	public Collection<CarparkEventListener> getHandlers(int eventId) {
		List<CarparkEventListener> result = new ArrayList<CarparkEventListener>();
		List<CarparkEventListener> list = listenerMap.get(eventId);
		if (list != null) {
			result.addAll(list);
		}
		int group = eventId / 100 * 100;
		if (group != eventId) {
			list = listenerMap.get(group);
			if (list != null) {
				for (CarparkEventListener l : list) {
					if (!result.contains(l)) {
						result.add(l);
					}
				}
			}
		}
		return result;
	}

	/**
	 * 同步抛出事件: the listeners handle it on the calling thread before this returns.
	 *
	 * @param event 事件
	 */
	public void syncThrowEvent(CarparkEvent<?> event) {
		if (event == null) {
			return;
		}
		for (CarparkEventListener listener : getHandlers(event.getEventId())) {
			try {
				listener.handleEvent(event);
			} catch (Throwable ex) {
				ServiceLog.getLog().error(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * 异步抛出事件: the listeners handle it later on the manager's own thread.
	 *
	 * @param event 事件
	 */
	public void asynThrowEvent(final CarparkEvent<?> event) {
		if (event == null) {
			return;
		}
		asynExecutor.execute(new Runnable() {
			@Override
			public void run() {
				syncThrowEvent(event);
			}
		});
	}

}
