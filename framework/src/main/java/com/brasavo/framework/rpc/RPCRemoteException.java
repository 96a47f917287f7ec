/*
 * Unchecked exception for failed remote calls, with an optional cause.
 */
package com.brasavo.framework.rpc;

/**
 * 远程调用失败：远端返回错误、响应不合法或等待超时。
 */
public class RPCRemoteException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RPCRemoteException(String message) {
		super(message);
	}

	public RPCRemoteException(String message, Throwable cause) {
		super(message, cause);
	}
}
