/*
 * Turns calls on a Java interface into remote requests to one destination host and maps each reply
 * back to the method's return type. newProxy builds a dynamic proxy around this handler, and
 * invoke routes every call except equals, hashCode and toString through a new
 * LanRpcRemoteServiceInvoker. The command sent is the service name joined to the method name, and
 * the payload is the first argument. The reply is checked for success and then returned as a
 * MessageResult, a Map, true, or nothing, depending on the declared return type.
 */
package com.brasavo.carpark.conn.udp.net;

import com.brasavo.carpark.cloud.CloudResultResponse;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.rpc.RPCRemoteException;
import com.brasavo.framework.transfer.MessageResult;
import com.brasavo.framework.transfer.connection.TimeoutSetter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LanRpcRemoteServiceInvokerProxy implements InvocationHandler {

	private static final String EQUALS_METHOD = "equals";
	private static final String HASHCODE_METHOD = "hashCode";
	private static final String TOSTRING_METHOD = "toString";
	/**
	 * Fallback read timeout for every call on this proxy, used when TimeoutSetter supplies no
	 * positive value.
	 */
	private long timeoutMills;
	private SocketAddress destSocketAddress;
	private String destHostNo;
	private String serviceName;

	private LanRpcRemoteServiceInvokerProxy(String serviceName,
			String destHostNo, SocketAddress destSocketAddress, long timeoutMills) {
		super();
		this.destSocketAddress = destSocketAddress;
		this.destHostNo = destHostNo;
		this.serviceName = serviceName;
		// A zero or negative timeout becomes 10000 ms, so a call never waits with a non-positive
		// limit.
		this.timeoutMills = timeoutMills > 0 ? timeoutMills : 10000;
	}

	@SuppressWarnings("unchecked")
	public static <T> T newProxy(Class<T> iface, String serviceName,
			String destHostNo, SocketAddress destSocketAddress, long timeoutMills) {
		LanRpcRemoteServiceInvokerProxy p = new LanRpcRemoteServiceInvokerProxy(
				serviceName, destHostNo, destSocketAddress, timeoutMills);
		// The proxy implements only the given interface and is defined in that interface's class
		// loader.
		return (T) Proxy.newProxyInstance(iface
				.getClassLoader(), new Class[] { iface }, p);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		String mehtodName = method.getName();

		// Equality is identity only: a proxy equals itself and nothing else, including another
		// proxy for the same service.
		if (EQUALS_METHOD.equals(mehtodName) && args != null && args.length == 1) {
			if (proxy == args[0]) {
				return true;
			} else {
				return false;
			}
		} else if (HASHCODE_METHOD.equals(mehtodName)
				&& (args == null || args.length == 0)) {
			// hashCode and toString are answered by this handler locally, so they never reach the
			// network.
			return this.hashCode();
		} else if (TOSTRING_METHOD.equals(mehtodName)
				&& (args == null || args.length == 0)) {
			return this.toString();
		}

		Object returnValue = null;

		try {
			// A read timeout from TimeoutSetter overrides the proxy's timeout for this call only,
			// because the finally block clears it.
			long readTimeMills = TimeoutSetter.getReadTimeoutMills();

			Class[] cls = method.getParameterTypes();
			// Methods with no parameters are rejected, since the request body is always taken from
			// the first argument.
			if (cls == null || cls.length == 0) {
				throw new UnsupportedOperationException("method: " + mehtodName
						+ " not supported yet!");
			}

			// For service "gate" and method "open", the command is "gate.open".
			String cmd = serviceName + "." + mehtodName; // cmd

			// 返回类型
			Class<?> returnCls = method.getReturnType();

			boolean isVoid = void.class.equals(returnCls) || Void.class.equals(returnCls);

			boolean isBoolean = false;
			if (!isVoid) {
				isBoolean = (boolean.class.equals(returnCls) || Boolean.class
						.equals(returnCls));
			}

			// Response class the invoker decodes into: CloudResultResponse for void, boolean,
			// MessageResult and Map returns, otherwise the concrete MessageResult subclass
			// declared.
			Class<? extends MessageResult> cl;
			if (isVoid || isBoolean) {
				cl = CloudResultResponse.class;
			} else { // 要返回一个对象
				if (MessageResult.class.isAssignableFrom(returnCls)) { // 是MessageResult或其子类
					if (MessageResult.class.equals(returnCls)) { // 是MessageResult类
						cl = CloudResultResponse.class;
					} else {
						if (returnCls.isInterface()) { // 接口
							throw new IllegalArgumentException(
									"返回类型如果使用MessageResult接口只能是：" + MessageResult.class.getName() + ", 不能为子接口或抽象类, 但是为: " + returnCls.getName());
						}
						cl = (Class<? extends MessageResult>) returnCls;
					}
				} else if (Map.class.isAssignableFrom(returnCls)) { // Map或其实现类
					if (returnCls.isInterface() && !Map.class.equals(returnCls)) { // 接口
						throw new IllegalArgumentException(
								"返回类型如果使用Map接口只能是：" + Map.class.getName() + ", 但是为: " + returnCls.getName());
					}
					cl = CloudResultResponse.class;
				} else {
					throw new IllegalArgumentException(
							returnCls.getName()
									+ " 不是Map或其实现类,也不是MessageResult接口或其实现类, 也不是boolean, 也不是void");
				}
			}

			// Only the first argument is sent; any further arguments are ignored.
			Object beanValue = args[0];

			if (beanValue == null) {
				throw new NullPointerException("request parameter is null!");
			}

			if (readTimeMills <= 0) {
				readTimeMills = timeoutMills;
			}

			LanRpcRemoteServiceInvoker invoker = new LanRpcRemoteServiceInvoker(
					destHostNo, destSocketAddress, readTimeMills);

			OperationFuture<?> fh = invoker.invoke(cmd, beanValue, cl);

			MessageResult result = null;

			try {
				// Waits one second beyond the read timeout, so a 10000 ms timeout gives an 11000
				// ms wait here.
				result = (MessageResult) fh.get(readTimeMills + 1000,
						TimeUnit.MILLISECONDS);
			} catch (Exception ex) {
				// A failure already recorded by the future takes priority over the wait's own
				// exception, and it is passed on as an RPCRemoteException.
				if (fh.isDone() && fh.getException() != null) { // error
					if (fh.getException() instanceof RPCRemoteException) { // 已经是RPCRemoteException
						throw (RPCRemoteException) fh.getException();
					} else {
						throw new RPCRemoteException("invoke error! "
								+ fh.getException().getMessage(), fh
								.getException());
					}
				} else {
					throw new RPCRemoteException("invoke error!", ex);
				}
			}

			if (result == null) {
				throw new RPCRemoteException("invoke error! response timeout!");
			}

			// A reply that is not successful becomes an exception carrying its response code and
			// message.
			if (!result.isSuccess()) {
				throw new RPCRemoteException("error response! errcode:"
						+ result.getResponseCode() + ", cause:"
						+ result.getResponseMsg());
			}

			if (isBoolean) { // 返回布尔型
				// A boolean method returns true only on success; failure always surfaces as an
				// exception instead of false.
				returnValue = true;
			} else if (isVoid) { // 不返回
			} else {
				if (MessageResult.class.isAssignableFrom(returnCls)) { // 是MessageResult类型
					returnValue = result;
				} else {
					if (returnCls.isInterface()) { // 是Map接口
						returnValue = result;
					} else { // map
						// A concrete Map return type is created through its no-argument
						// constructor and filled with the reply's entries.
						Map<String, Object> map = (Map<String, Object>) returnCls
								.newInstance();
						map.putAll((CloudResultResponse) result);
						returnValue = map;
					}
				}
			}
		} finally {
			// Runs even when the call throws, so a timeout set for this call cannot carry over to
			// the next one.
			TimeoutSetter.clear();
		}
		return returnValue;
	}

}
