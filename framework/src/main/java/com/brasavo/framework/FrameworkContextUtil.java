/*
 * Static holder for the current FrameworkContext; the volatile field makes a context set on one
 * thread visible to every other thread.
 */
package com.brasavo.framework;

/**
 * 持有当前的 {@link FrameworkContext}，由创建上下文的一方设置。
 */
public class FrameworkContextUtil {

	private static volatile FrameworkContext frameworkContext;

	/**
	 * @return 当前上下文，未设置时为null
	 */
	public static FrameworkContext getFrameworkContext() {
		return frameworkContext;
	}

	public static void setFrameworkContext(FrameworkContext context) {
		frameworkContext = context;
	}
}
