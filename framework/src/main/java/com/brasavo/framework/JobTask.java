/*
 * Base for background jobs: subclasses implement doRun, and run sets a running flag around it and
 * logs any Throwable, including Errors, under the class name.
 */
package com.brasavo.framework;

/**
 * 定时或后台执行的任务：{@link #run()} 执行 {@link #doRun()}，记录而不抛出其异常，
 * 使周期任务在一次失败后继续执行。
 */
public abstract class JobTask implements Runnable {

	private volatile boolean running;

	@Override
	public void run() {
		running = true;
		try {
			doRun();
		} catch (Throwable ex) {
			LogUtil.getLog().error(getClass().getName() + " run error", ex);
		} finally {
			running = false;
		}
	}

	/**
	 * @return 任务此刻是否正在执行
	 */
	public boolean isRunning() {
		return running;
	}

	protected abstract void doRun() throws Exception;
}
