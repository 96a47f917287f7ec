/*
 * Turns calls on a service interface into signed HTTP requests to one gateway. crateRemoteService
 * wraps the interface in a JDK proxy whose Invoker picks the class the reply is parsed into and
 * builds a request frame from the first argument. It posts the frame with the key and crypto from
 * the SecurityGetter, then checks the reply's id and success before shaping the return value. The
 * factory's timeouts are shared by all its proxies, and TimeoutSetter can override them for one
 * call.
 */
package com.brasavo.carpark.internel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;

import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.http.HttpUtil;
import com.brasavo.framework.rpc.RPCRemoteException;
import com.brasavo.framework.transfer.DataProtocol;
import com.brasavo.framework.transfer.MessageResult;
import com.brasavo.framework.transfer.ReceiveClassManager;
import com.brasavo.framework.transfer.ResultResponseMap;
import com.brasavo.framework.transfer.TransferCrypto;
import com.brasavo.framework.transfer.connection.TimeoutSetter;

/**
 * Builds proxies of remote service interfaces that call another host over HTTP: each call of a
 * method "result m(param, Map context)" is posted to the gateway as a signed
 * {@link DataProtocol} frame with the command "serviceName.methodName" and the first argument
 * as its data (DatatTransferIntercepter on the other side runs it or forwards it). The reply
 * "…Result" must have response code "0", else the call throws {@link RPCRemoteException}. As
 * with the LAN proxies, a method returns void, boolean (always true), a MessageResult class or a
 * Map.
 */
public class DefaultRpcReomtecServiceFactory implements RpcReomtecServiceFactory {

	/**
	 * 签名秘钥及数据加密器
	 */
	public interface SecurityGetter {
		/**
		 * Called on every invocation, so a changed key or crypto takes effect from the next call.
		 */
		String getSignKey();

		TransferCrypto getCrypto();
	}

	private final String gateway;
	private final SecurityGetter securityGetter;
	/**
	 * Zero, which is the initial value, or anything below it means the built-in defaults apply;
	 * the fields are volatile so a setter on one thread is seen by calls on others.
	 */
	private volatile int connectTimeoutMills;
	private volatile int readTimeoutMills;

	/**
	 * @param gateway
	 *            目标主机的数据转发地址
	 */
	public DefaultRpcReomtecServiceFactory(String gateway, SecurityGetter securityGetter) {
		this.gateway = gateway;
		this.securityGetter = securityGetter;
	}

	public String getGateway() {
		return gateway;
	}

	public SecurityGetter getSecurityGetter() {
		return securityGetter;
	}

	@Override
	public <T> T crateRemoteService(Class<T> interfaceType) {
		// The simple name with its first letter lowered: ParkingService becomes parkingService.
		String className = interfaceType.getSimpleName();
		String serviceName = className.substring(0, 1).toLowerCase() + className.substring(1);
		return crateRemoteService(interfaceType, serviceName);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T crateRemoteService(Class<T> interfaceType, String serviceName) {
		return (T) Proxy.newProxyInstance(interfaceType.getClassLoader(), new Class<?>[] { interfaceType },
				new Invoker(serviceName));
	}

	@Override
	public int getReadTimeoutMills() {
		return readTimeoutMills;
	}

	@Override
	public void setReadTimeoutMills(int readTimeoutMills) {
		this.readTimeoutMills = readTimeoutMills;
	}

	@Override
	public int getConnectTimeoutMills() {
		return connectTimeoutMills;
	}

	@Override
	public void setConnectTimeoutMills(int connectTimeoutMills) {
		this.connectTimeoutMills = connectTimeoutMills;
	}

	private class Invoker implements InvocationHandler {

		private final String serviceName;

		Invoker(String serviceName) {
			this.serviceName = serviceName;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String methodName = method.getName();
			// Object methods are answered locally and never sent; equals is identity of the proxy
			// and hashCode is this Invoker's, so both stay consistent for each proxy.
			if ("equals".equals(methodName) && args != null && args.length == 1)
				return proxy == args[0];
			if ("hashCode".equals(methodName) && (args == null || args.length == 0))
				return hashCode();
			if ("toString".equals(methodName) && (args == null || args.length == 0))
				return "RemoteService[" + serviceName + "@" + gateway + "]";
			try {
				// Only args[0] is sent as the request data; a method without arguments cannot be
				// called remotely.
				if (args == null || args.length == 0)
					throw new UnsupportedOperationException("method: " + methodName + " not supported yet!");
				if (args[0] == null)
					throw new NullPointerException("request parameter is null!");
				Class<?> returnCls = method.getReturnType();
				boolean isVoid = void.class.equals(returnCls) || Void.class.equals(returnCls);
				boolean isBoolean = boolean.class.equals(returnCls) || Boolean.class.equals(returnCls);
				Class<?> resultCls;
				// Void, boolean, the MessageResult interface and any Map type are parsed as
				// ResultResponseMap; a concrete MessageResult class is parsed as itself; anything
				// else is rejected before sending.
				if (isVoid || isBoolean || MessageResult.class.equals(returnCls) || Map.class.isAssignableFrom(returnCls)) {
					resultCls = ResultResponseMap.class;
				} else if (MessageResult.class.isAssignableFrom(returnCls) && !returnCls.isInterface()) {
					resultCls = returnCls;
				} else {
					throw new IllegalArgumentException(returnCls.getName()
							+ " 不是Map或其实现类,也不是MessageResult接口或其实现类, 也不是boolean, 也不是void");
				}
				String cmd = serviceName + "." + methodName;
				// This is registered before sending, under the reply's command name cmd +
				// "Result", for the parse below; it runs again on every call.
				ReceiveClassManager.getInstance().addDataClass(cmd + "Result", resultCls);

				// Timeout order is a value set through TimeoutSetter for this call, then the
				// factory field, then 5000 ms connect and 10000 ms read; for example, no override
				// and readTimeoutMills 0 gives 10000.
				int connectMills = TimeoutSetter.getConnectTimeoutMills();
				if (connectMills <= 0)
					connectMills = connectTimeoutMills > 0 ? connectTimeoutMills : 5000;
				int readMills = TimeoutSetter.getReadTimeoutMills();
				if (readMills <= 0)
					readMills = readTimeoutMills > 0 ? readTimeoutMills : 10000;

				DataProtocol request = new DataProtocol();
				request.setCmd(cmd);
				// A dashless UUID gives a 32-character hex id that the reply must echo back.
				request.setMsgId(UUID.randomUUID().toString().replace("-", ""));
				request.setTimeMills(String.valueOf(System.currentTimeMillis()));
				request.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
				request.setData(args[0]);
				String signKey = securityGetter.getSignKey();
				TransferCrypto crypto = securityGetter.getCrypto();
				String responseString;
				try {
					responseString = HttpUtil.doRequest(gateway, null, null, null, request.toSendString(signKey, crypto),
							HttpUtil.createSimpleStringCallback(), connectMills, readMills);
				} catch (Exception ex) {
					throw new RPCRemoteException("invoke error! " + ex.getMessage(), ex);
				}
				DataProtocol response;
				try {
					response = DataProtocol.parse(responseString, signKey, crypto, false);
				} catch (Exception ex) {
					throw new RPCRemoteException("invoke error! wrong response: " + ex.getMessage(), ex);
				}
				if (!request.getMsgId().equals(response.getMsgId()))
					throw new RPCRemoteException("invoke error! wrong response id: " + response.getMsgId());
				if (!(response.getData() instanceof MessageResult))
					throw new RPCRemoteException("invoke error! wrong response data: " + response.getData());
				MessageResult result = (MessageResult) response.getData();
				// A failed result throws with the remote code and message, so nothing below sees a
				// failure; that is why a boolean method can only return true.
				if (!result.isSuccess())
					throw new RPCRemoteException("error response! errcode:" + result.getResponseCode() + ", cause:"
							+ result.getResponseMsg());
				if (isBoolean)
					return true;
				if (isVoid)
					return null;
				// The MessageResult interface or a concrete MessageResult class is met by the
				// parsed object itself; for a Map type it is not an instance of, a new one is made
				// with the no-argument constructor and filled with its entries.
				if (returnCls.isInstance(result))
					return result;
				Map<String, Object> map = (Map<String, Object>) returnCls.newInstance();
				map.putAll((Map<String, Object>) result);
				return map;
			} finally {
				// Clearing in finally limits a TimeoutSetter override to this one call, whether it
				// succeeds or throws.
				TimeoutSetter.clear();
			}
		}
	}
}
