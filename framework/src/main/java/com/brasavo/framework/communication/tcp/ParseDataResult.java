/*
 * Carries the outcome code of one attempt to parse a TCP frame and, on success, the decoded frame
 * content.
 */
package com.brasavo.framework.communication.tcp;

/**
 * 一次帧解析的结果：0 数据不足，1 解出一帧（{@link #getMessage()} 为帧内容 byte[]），2 数据错误。
 */
public class ParseDataResult {

	private final int result;
	private final Object message;

	public ParseDataResult(int result, Object message) {
		this.result = result;
		this.message = message;
	}

	public int getResult() {
		return result;
	}

	public Object getMessage() {
		return message;
	}
}
