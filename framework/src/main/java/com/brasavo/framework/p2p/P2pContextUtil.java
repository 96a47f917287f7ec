/*
 * Holds one process-wide context in a volatile field; getContext returns null until setContext has
 * run.
 */
package com.brasavo.framework.p2p;

/**
 * 持有当前的{@link P2pContext}
 */
public class P2pContextUtil {

	private static volatile P2pContext context;

	public static P2pContext getContext() {
		return context;
	}

	public static void setContext(P2pContext p2pContext) {
		context = p2pContext;
	}

}
