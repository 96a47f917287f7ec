/*
 * Holds the two-valued Result used by AppResponseListener.checkReceiveCompleted.
 */
package com.brasavo.framework.communication;

/**
 * 条件判断。
 */
public interface Condition {

	/**
	 * 条件判断的结果
	 */
	enum Result {
		TRUE, FALSE
	}
}
