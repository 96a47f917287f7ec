/*
 * The handler's own monitor guards the result, failure, done and cancelled flags and the listener
 * list. A completing call changes the state under that lock, wakes threads blocked in get, then
 * notifies listeners outside the lock on the completing thread. Timed listeners also get a task on
 * the shared timer thread, which reports a timeout if completion comes too late.
 */
package com.brasavo.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 由操作的执行方持有的 {@link OperationFuture}：用 {@link #setResult(Object)}、
 * {@link #setException(Throwable)} 或 {@link #cancel(boolean)} 完成它，只有第一次完成有效。
 * 完成时按添加顺序通知监听器，并唤醒等待的线程。
 */
public class OperationFutureHandler<V> implements OperationFuture<V> {

	/**
	 * 等待超时的计时线程（守护线程）。
	 */
	private static final ScheduledThreadPoolExecutor TIMER = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
		// A daemon thread, so pending timeouts never keep the JVM running; being a single thread,
		// a slow waitCompleteTimeout delays every other timeout.
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "OperationFuture-timer");
			t.setDaemon(true);
			return t;
		}
	});
	static {
		TIMER.setRemoveOnCancelPolicy(true);
	}

	private V result;
	private Throwable exception;
	private boolean done;
	private boolean cancelled;
	private CancelAdvice cancelAdvice;
	/**
	 * Replaced by an empty list when completion fires, so each listener is notified once and later
	 * additions go straight to notifyListener.
	 */
	private List<CompleteListener<V>> listeners = new ArrayList<CompleteListener<V>>(2);

	/**
	 * @return 是否由本次调用完成
	 */
	public boolean setResult(V result) {
		synchronized (this) {
			if (done) {
				return false;
			}
			this.result = result;
			done = true;
			notifyAll();
		}
		// Listeners run after the lock is released, so a listener may call back into this future
		// or block without holding up get callers.
		fireComplete();
		return true;
	}

	/**
	 * @return 是否由本次调用完成
	 */
	public boolean setException(Throwable exception) {
		synchronized (this) {
			if (done) {
				return false;
			}
			// A null exception still completes the future; get then returns the null result
			// instead of throwing.
			this.exception = exception;
			done = true;
			notifyAll();
		}
		fireComplete();
		return true;
	}

	/**
	 * @param cancelAdvice 取消时被通知，用来停止正在执行的操作
	 */
	public void setCancelAdvice(CancelAdvice cancelAdvice) {
		this.cancelAdvice = cancelAdvice;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		CancelAdvice advice;
		synchronized (this) {
			if (done) {
				return false;
			}
			cancelled = true;
			done = true;
			advice = cancelAdvice;
			notifyAll();
		}
		// The advice runs outside the lock and before listeners; its failures are logged so
		// listeners are still notified.
		if (advice != null) {
			try {
				advice.cancel(mayInterruptIfRunning);
			} catch (Throwable ex) {
				LogUtil.getLog().warn("cancel advice error", ex);
			}
		}
		fireComplete();
		return true;
	}

	@Override
	public synchronized boolean isCancelled() {
		return cancelled;
	}

	@Override
	public synchronized boolean isDone() {
		return done;
	}

	@Override
	public synchronized V getResult() {
		return result;
	}

	@Override
	public synchronized Throwable getException() {
		return exception;
	}

	@Override
	public V get() throws InterruptedException, ExecutionException {
		synchronized (this) {
			while (!done) {
				wait();
			}
		}
		return report();
	}

	@Override
	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		// An absolute deadline makes each re-wait use only the time left: a 100 ms timeout woken
		// after 30 ms waits at most 70 ms more, and a timeout of 0 throws at once unless already
		// done.
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		synchronized (this) {
			while (!done) {
				long left = deadline - System.nanoTime();
				if (left <= 0) {
					throw new TimeoutException();
				}
				TimeUnit.NANOSECONDS.timedWait(this, left);
			}
		}
		return report();
	}

	private synchronized V report() throws ExecutionException {
		if (cancelled) {
			throw new CancellationException();
		}
		if (exception != null) {
			throw new ExecutionException(exception.getMessage(), exception);
		}
		return result;
	}

	@Override
	public void addCompleteListener(CompleteListener<V> listener) {
		synchronized (this) {
			if (!done) {
				listeners.add(listener);
				return;
			}
		}
		// An already completed future notifies the listener immediately, on the caller's thread.
		notifyListener(listener);
	}

	@Override
	public void addCompleteListener(final CompleteListener<V> listener, long timeout, TimeUnit unit) {
		final ScheduledFuture<?>[] timer = new ScheduledFuture<?>[1];
		final CompleteListener<V> wrapper = new CompleteListener<V>() {
			@Override
			public void operationComplete(OperationFuture<V> future) {
				// The timer slot is filled while the future's lock is held, and completion can
				// only reach this wrapper after that lock is released, so the slot is set by the
				// time this runs.
				synchronized (timer) {
					if (timer[0] != null) {
						timer[0].cancel(false);
					}
				}
				listener.operationComplete(future);
			}

			@Override
			public void waitCompleteTimeout() {
				listener.waitCompleteTimeout();
			}
		};
		synchronized (this) {
			if (!done) {
				listeners.add(wrapper);
				synchronized (timer) {
					timer[0] = TIMER.schedule(new Runnable() {
						public void run() {
							boolean removed;
							synchronized (OperationFutureHandler.this) {
								// Removal decides the race: if completion already took the list,
								// remove fails and no timeout is reported; if removal wins, the
								// listener never hears of completion.
								removed = listeners.remove(wrapper);
							}
							if (removed) {
								try {
									listener.waitCompleteTimeout();
								} catch (Throwable ex) {
									LogUtil.getLog().warn("wait complete timeout listener error", ex);
								}
							}
						}
					}, timeout, unit);
				}
				return;
			}
		}
		notifyListener(listener);
	}

	private void fireComplete() {
		List<CompleteListener<V>> ls;
		synchronized (this) {
			ls = listeners;
			listeners = new ArrayList<CompleteListener<V>>(0);
		}
		for (CompleteListener<V> l : ls) {
			notifyListener(l);
		}
	}

	/**
	 * Listener exceptions are logged so one failing listener does not stop the rest.
	 */
	private void notifyListener(CompleteListener<V> listener) {
		try {
			listener.operationComplete(this);
		} catch (Throwable ex) {
			LogUtil.getLog().warn("operation complete listener error", ex);
		}
	}
}
