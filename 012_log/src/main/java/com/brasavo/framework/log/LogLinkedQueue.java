package com.brasavo.framework.log;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Unbounded work queue of a log thread.
 */
public class LogLinkedQueue extends LinkedBlockingQueue<Runnable> {

	private static final long serialVersionUID = 1L;
}
