package com.brasavo.framework;

/**
 * 定时或后台执行的任务：{@link #run()} 执行 {@link #doRun()}，记录而不抛出其异常，
 * 使周期任务在一次失败后继续执行。
 */
public abstract class JobTask implements Runnable {

	@Override
	public void run() {
		try {
			doRun();
		} catch (Throwable ex) {
			LogUtil.getLog().error(getClass().getName() + " run error", ex);
		}
	}

	protected abstract void doRun() throws Exception;
}
