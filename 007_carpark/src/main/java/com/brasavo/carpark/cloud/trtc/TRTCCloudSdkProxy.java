/*
 * Turns calls on a Java interface into native SDK calls. Each call that is not equals, hashCode or
 * toString has its arguments serialized to strings by TRTCCloudSerializeTool and is handed to a
 * TRTCCloudProcessor with the interface's simple name and the method name. The calling thread then
 * blocks on the returned OperationFuture, and failures while invoking or waiting are rethrown as
 * InvokeSdkException.
 */
package com.brasavo.carpark.cloud.trtc;

import com.brasavo.framework.OperationFuture;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class TRTCCloudSdkProxy implements InvocationHandler {
	
	private static final String EQUALS_METHOD = "equals";
	private static final String HASHCODE_METHOD = "hashCode";
	private static final String TOSTRING_METHOD = "toString";

	private String className;
	
	private TRTCCloudProcessor processor;
	
	private TRTCCloudSdkProxy(TRTCCloudProcessor processor, String className) {
		this.processor = processor;
		this.className = className;
	}

	/**
	 * The simple name, not the full name, identifies the target class to the processor.
	 */
	public static <T> T newProxy(Class<T> iface, TRTCCloudProcessor processor) {
		TRTCCloudSdkProxy p = new TRTCCloudSdkProxy(processor, iface.getSimpleName());
		return (T)Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, p);
	}

	/**
	 * 将参数序列化为字符串后交由 processor 调用 nativeSdk 的同名方法，
	 * 并以同步等待的方式获取执行结果
	 */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String mehtodName = method.getName();
		// These Object methods are answered locally and never reach the processor; equals is
		// identity against the proxy.
		if (EQUALS_METHOD.equals(mehtodName) && args != null && args.length == 1) {
			return proxy == args[0];
		}
		else if (HASHCODE_METHOD.equals(mehtodName) && (args == null || args.length == 0)) {
			return hashCode();
		}
		else if (TOSTRING_METHOD.equals(mehtodName) && (args == null || args.length == 0)) {
			return toString();
		}
		String[] params;
		if (args != null && args.length != 0) {
			params = new String[args.length];
			for (int i = 0; i < args.length; i++) {
				params[i] = TRTCCloudSerializeTool.serialize(args[i]);
			}
		}
		else {
			// A call with no arguments sends null rather than an empty array.
			params = null;
		}
		// Milliseconds; the command gets 6000 and the wait below gets 6500.
		long timeout= 6000;
		try {
			OperationFuture<Object> op = processor.invokeNativeSdk(className, method.getName(), timeout, method.getReturnType(), params);
			// 等待rpc执行结果返回，等待时间比命令超时时间多0.5秒
			Object result = op.get(timeout + 500, TimeUnit.MILLISECONDS);
			// A null result from an unfinished future is reported as a timeout rather than
			// returned.
			if (result == null && !op.isDone()) {
				throw new InvokeSdkException("执行" + className + "." + method.getName() + "方法超时");
			}
			else {
				return result;
			}
		}
		catch (Throwable ex) {
			if (ex instanceof InvokeSdkException) {
				throw (InvokeSdkException)ex;
			}
			else {
				// The cause is unwrapped, so an InvokeSdkException from the processor reaches the
				// caller unchanged.
				if (ex instanceof ExecutionException) {
					Throwable e = ex.getCause();
					if (e != null) {
						if (e instanceof InvokeSdkException) {
							throw (InvokeSdkException)e;
						}
						else {
							String msg = e.getMessage();
							String error = "执行" + className + "." + method.getName() + "方法异常";
							if (msg != null && msg.length() > 0) {
								error += ", 原因: " + msg;
							}
			            	throw new InvokeSdkException(error, e);
		            	}
					}
					else {
						throw new InvokeSdkException("执行" + className + "." + method.getName() + "方法异常", ex);
					}
				}
				else {
					// Any other throwable is wrapped, with its message appended only when
					// non-empty.
					String msg = ex.getMessage();
					String error = "执行" + className + "." + method.getName() + "方法异常";
					if (msg != null && msg.length() > 0) {
						error += ", 原因: " + msg;
					}
                    throw new InvokeSdkException(error, ex);
				}
			}
		}
	}
}
