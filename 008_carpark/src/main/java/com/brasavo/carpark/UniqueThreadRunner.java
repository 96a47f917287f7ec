/*
 * Accepts Runnable tasks through submitTask for an implementation to run.
 */
package com.brasavo.carpark;

/**
 * 单线程运行器
 */
public interface UniqueThreadRunner {
	
	void submitTask(Runnable task);
	
}
