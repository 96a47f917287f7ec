/*
 * Runs submitted tasks one at a time on a single worker that exists only while the queue has work.
 * submit enqueues under the object lock and, if no worker is flagged running, sets the flag and
 * hands this object to the given executor or to a new thread. run polls until the queue is empty,
 * rechecks under the same lock, then clears the flag and returns.
 */
package com.brasavo.carpark;

import com.brasavo.framework.FrameworkContextUtil;
import com.brasavo.framework.LogUtil;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

/**
 * <p>
 * Title: SingleThreadRunQueue
 * </p>
 * <p>
 * Description: 单线程运行队列, 只要有新的任务加入, 并且当前没有线程运行. 将开启一个新的线程
 * 执行队列中的任务，执行完毕后便将该线程退出。 防止开启大量的线程. 浪费资源
 * </p>
 *
 */
public class SingleThreadRunQueue implements Runnable {
	// 待执行任务队列
	private final LinkedBlockingQueue<Runnable> runnableQueue;
	// 是否已经开启了线程
	private volatile boolean running;

	/**
	 * 单线程运行队列, 只要有新的任务加入, 并且当前没有线程运行. 将开启一个新的线程
	 * 执行队列中的任务，执行完毕后便将该线程退出。 防止开启大量的线程. 浪费资源
	 */
	public SingleThreadRunQueue() {
		// Integer.MAX_VALUE capacity means offer in submit practically never reports a full queue.
		this(Integer.MAX_VALUE);
	}

	/**
	 * @param queueSize 最大队列数量
	 */
	public SingleThreadRunQueue(int queueSize) {
		runnableQueue = new LinkedBlockingQueue<Runnable>(queueSize);
		running = false;
	}

	/**
	 * 提交执行任务
	 *
	 * @param task 任务
	 * @throws RejectedExecutionException 执行任务线程拒绝
	 * @throws NullPointerException       空指针
	 */
	public void submit(Runnable task) throws RejectedExecutionException, NullPointerException {
		// With no framework context the executor is null, so a fresh thread drains the queue.
		submit(task,
				(FrameworkContextUtil.getFrameworkContext() == null ? null : FrameworkContextUtil.getFrameworkContext().getWorkThreadPool())
		);
	}

	/**
	 * 提交执行任务
	 *
	 * @param task     任务
	 * @param executor 执行任务线程池
	 * @throws RejectedExecutionException 执行任务线程拒绝
	 * @throws NullPointerException       空指针
	 */
	public void submit(Runnable task, Executor executor) throws RejectedExecutionException, NullPointerException {
		if (task == null) {
			throw new NullPointerException("task is null");
		}
		// Queueing this object would make the worker run its own polling loop as a task.
		if (task == this) {
			throw new RejectedExecutionException("The submitted task cannot be the current task");
		}
		synchronized (this) {
			if (!runnableQueue.offer(task)) {
				throw new RejectedExecutionException("task queue is full");
			}
			if (!running) {
				try {
					// Set before starting, so submitters waiting on the lock see a worker already
					// claimed.
					running = true;
					// 线程池为空，使用新线程执行
					if (executor == null) {
						new Thread(this).start();
					} else {
						// 由线程池维护执行
						executor.execute(this);
					}
				} catch (Throwable ex) {
					// Rolling back both the flag and the task keeps a failed start from leaving
					// the queue flagged busy with no worker.
					running = false;
					runnableQueue.remove(task);

					if (ex instanceof NullPointerException) {
						throw (NullPointerException) ex;
					}
					if (ex instanceof RejectedExecutionException) {
						throw (RejectedExecutionException) ex;
					}
					throw new RejectedExecutionException(ex.getMessage(), ex);
				}
			}
		}
	}

	@Override
	public void run() {
		try {
			while (true) {
				Runnable runnable;
				if ((runnable = runnableQueue.poll()) == null) {
					// 再次判断运行队列是否为空, 否则, 退出线程
					synchronized (this) {
						// Rechecked under the lock that submit holds: a task offered after the
						// unlocked poll is either seen here, or its submitter sees running false
						// and starts a worker.
						if (runnableQueue.peek() == null) {
							running = false;
							break;
						}
					}
				} else {
					try {
						// Task failures are logged, so one throwing task does not end the worker
						// and strand the tasks behind it.
						runnable.run();
					} catch (Throwable ex) {
						LogUtil.getLog().warn(ex.getMessage(), ex);
					}
				}
			}
		} catch (Throwable ex) {
			LogUtil.getLog().warn(ex.getMessage(), ex);
		}
	}

	/**
	 * 指定的任务是否存在队列当中
	 *
	 * @param task 任务
	 */
	public boolean containsTask(Runnable task) {
		if (task == null) {
			return false;
		}
		return this.runnableQueue.contains(task);
	}

	/**
	 * 清空所有任务
	 */
	public void clearAllTask() {
		this.runnableQueue.clear();
	}

}
