/*
 * Turns calls on a Java interface into HTTP requests to a cloud URL. newProxy wraps the handler in
 * a dynamic proxy. invoke answers equals, hashCode and toString locally. Any other call with
 * parameters is sent as a CloudDataProtocol: its command is the service name and method name, and
 * its data is the first argument. The response is parsed with the same sign key and crypto and
 * must match the request's message id and its command plus the context's response end flag. The
 * data is then returned as it is, or as a success flag. TimeoutSetter supplies per-call timeouts,
 * which each remote call attempt clears when it ends.
 */
package com.brasavo.carpark.cloud;

import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.JavaBeanUtil;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.http.HttpUtil;
import com.brasavo.framework.rpc.RPCRemoteException;
import com.brasavo.framework.transfer.MessageResult;
import com.brasavo.framework.transfer.TransferCrypto;
import com.brasavo.framework.transfer.connection.TimeoutSetter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class CloudHttpRemoteServiceProxy implements InvocationHandler {

	private static final String EQUALS_METHOD = "equals";
	private static final String HASHCODE_METHOD = "hashCode";
	private static final String TOSTRING_METHOD = "toString";

	private final String url;
	private final String serviceName;
	private final String signKey;
	private final TransferCrypto crypto;

	/**
	 * A counter shared by all proxies in the process, which keeps the sequence part of message ids
	 * distinct.
	 */
	private static final AtomicLong msgIds = new AtomicLong(0);
	private final int defalutConnectTimeMills;
	private final int defaultReadTimeMills;
	private final CloudReceiveClassManager receiveClassManager;
	private final String id;
	private final String name;
	private final Proxy connectProxy;

	private CloudHttpRemoteServiceProxy(String url, String serviceName,
			String signKey, TransferCrypto crypto,
			int defalutConnectTimeMills, int defaultReadTimeMills,
			final CloudReceiveClassManager receiveClassManager,
			String id, String name, Proxy connectProxy) {
		super();
		this.url = url;
		this.serviceName = serviceName;
		this.signKey = signKey;
		this.crypto = crypto;
		// Non-positive values fall back to 5000 ms for connect and 10000 ms for read; for example,
		// 0 becomes 5000.
		this.defalutConnectTimeMills = defalutConnectTimeMills <= 0 ? 5000
				: defalutConnectTimeMills;
		this.defaultReadTimeMills = defaultReadTimeMills <= 0 ? 10000
				: defaultReadTimeMills;
		this.receiveClassManager = receiveClassManager;
		this.id = id;
		this.name = name;
		this.connectProxy = connectProxy;
	}

	private static String getMsgId() {
		// The id is "C" plus three random characters, then 4 bytes of epoch seconds and 8 bytes of
		// the counter, which are the 12 extra bytes allocated below.
		byte[] prefix = ("C" + RandomStringGenerator.getDefaultInstance()
				.getNewString(3)).getBytes();
		ByteBuffer buf = ByteBuffer.allocate(prefix.length + 12);
		buf.put(prefix);
		buf.putInt((int) (System.currentTimeMillis() / 1000));
		buf.putLong(msgIds.incrementAndGet());
		// flip sets the limit to the bytes written and the position to 0, so the read below covers
		// exactly the id.
		buf.flip();
		byte bb[];
		int offset;
		int length;
		// ByteBuffer.allocate gives a heap buffer, so the array branch applies here.
		if (buf.hasArray()) {
			offset = buf.position() + buf.arrayOffset();
			length = buf.remaining();
			bb = buf.array();
		} else {
			offset = 0;
			length = buf.remaining();
			bb = new byte[length];
			buf.get(bb);
		}
		return BytesTool.compressBytes(bb, offset, length);
	}

	@SuppressWarnings("unchecked")
	public static <T> T newProxy(Class<T> iface, String url,
			String serviceName, String signKey, TransferCrypto crypto,
			int defalutConnectTimeMills, int defaultReadTimeMills,
			final CloudReceiveClassManager receiveClassManager, String id,
			String name, Proxy connectProxy) {
		CloudHttpRemoteServiceProxy handler = new CloudHttpRemoteServiceProxy(
				url, serviceName, signKey, crypto, defalutConnectTimeMills,
				defaultReadTimeMills, receiveClassManager, id, name,
				connectProxy);
		// The proxy uses the interface's class loader and implements only that one interface.
		return (T) java.lang.reflect.Proxy.newProxyInstance(iface.getClassLoader(),
				new Class[] { iface }, handler);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		Object returnValue = null;
		String mehtodName = method.getName();
		if (EQUALS_METHOD.equals(mehtodName) && args != null
				&& args.length == 1) {
			// equals is identity on the proxy object; hashCode and toString come from this
			// handler, not from a remote call.
			if (proxy == args[0]) {
				return true;
			} else {
				return false;
			}
		} else if (HASHCODE_METHOD.equals(mehtodName)
				&& (args == null || args.length == 0)) {
			return this.hashCode();
		} else if (TOSTRING_METHOD.equals(mehtodName)
				&& (args == null || args.length == 0)) {
			return this.toString();
		}
		try {
			// These are the caller's timeouts for this call; the finally block clears
			// TimeoutSetter afterwards.
			int conenctTimeMills = TimeoutSetter.getConnectTimeoutMills();
			int readTimeMills = TimeoutSetter.getReadTimeoutMills();
			Class<?>[] cls = method.getParameterTypes();
			// Only methods with parameters are sent; any other no-arg method reaches the
			// UnsupportedOperationException below.
			if (cls != null && cls.length != 0) {
				String cmd = serviceName + "." + mehtodName;
				// The expected reply command is the request command plus the end flag. For
				// example, service Park, method query and flag Resp give Park.query and
				// Park.queryResp.
				String resultCmd = cmd
						+ ServiceUtil.getServiceContext().getCloudContext()
								.getResponseEndFlag();

				Class<?> returnCls = method.getReturnType();

				// Void and boolean methods only need responseCode, so no receive class is
				// registered for them.
				boolean isVoid = Void.class.equals(returnCls)
						|| void.class.equals(returnCls);
				boolean isBoolean;
				if (!isVoid) {
					isBoolean = boolean.class.equals(returnCls)
							|| Boolean.class.equals(returnCls);
				} else {
					isBoolean = false;
				}
				if (!isVoid && !isBoolean) {
					// A MessageResult return type is received as CloudResultResponse, which is a
					// Map, so it skips the getter check.
					if (MessageResult.class.equals(returnCls)) {
						returnCls = CloudResultResponse.class;
					}

					if (!Map.class.equals(returnCls)) {
						// A bean return type must have get and set methods for responseCode and
						// responseMsg; this is checked before any request is sent.
						if (!Map.class.isAssignableFrom(returnCls)) {
							Map<String, JavaBeanUtil.GetSetMethod> map = JavaBeanUtil
									.getGetSetMethods(returnCls);
							if (map.get("responseCode") == null) {
								throw new IllegalArgumentException(
										"request class must contains get and set method on filed responseCode");
							} else if (map
									.get("responseMsg") == null) {
								throw new IllegalArgumentException(
										"request class must contains get and set method on filed responseMsg");
							}
						}

						// The return class is registered once per reply command, so later calls
						// keep the first class; a plain Map return registers nothing.
						if (receiveClassManager.getDataClass(resultCmd) == null) {
							receiveClassManager.addDataClass(resultCmd,
									returnCls);
						}
					}
				}

				// Only the first argument is sent, and a null first argument fails before any
				// request is made.
				Object beanValue = args[0];
				if (beanValue == null) {
					throw new NullPointerException("request parameter is null!");
				}
				CloudDataProtocol protocol = new CloudDataProtocol();
				protocol.setId(id);
				protocol.setName(name);
				protocol.setCmd(cmd);
				protocol.setData(beanValue);
				// Each call gets a fresh 16-character nonce and a new message id; toSendString
				// builds the request text from this proxy's sign key and crypto.
				String nonce = RandomStringGenerator.getDefaultInstance()
						.getNewString(16);
				protocol.setNonce(nonce);
				String msgId = getMsgId();
				protocol.setMsgId(msgId);
				String json = protocol.toSendString(this.signKey, this.crypto);
				// Non-positive per-call values take this handler's defaults.
				if (conenctTimeMills <= 0) {
					conenctTimeMills = this.defalutConnectTimeMills;
				}
				if (readTimeMills <= 0) {
					readTimeMills = this.defaultReadTimeMills;
				}
				String resultString;
				try {
					// Any transport failure, timeouts included, surfaces as RPCRemoteException
					// with the cause kept.
					resultString = (String) HttpUtil.doRequest(this.url, null,
							null, null, json,
							HttpUtil.createSimpleStringCallback(),
							conenctTimeMills, readTimeMills, this.connectProxy);
				} catch (Exception ex) {
					throw new RPCRemoteException("request error! "
							+ ex.getMessage(), ex);
				}

				CloudDataProtocol response = CloudDataProtocol.parse(
						resultString, this.signKey, this.crypto,
						this.receiveClassManager);
				// A reply with a different message id or command is rejected, so a reply to
				// another request is not taken as this one's.
				if (!msgId.equals(response.getMsgId())) {
					throw new RPCRemoteException(" error msgId! request:"
							+ msgId + ", response:" + response.getMsgId());
				}
				if (!resultCmd.equals(response.getCmd())) {
					throw new RPCRemoteException(" error cmd! request:" + cmd
							+ ", response:" + response.getCmd());
				}
				Object returnData = response.getData();
				if (returnData == null) {
					throw new RPCRemoteException(" error response! cmd:"
							+ response.getCmd() + ", miss data!");
				}
				Map<String, Object> dataMap;
				// Data that isn't a Map is viewed through JavaBeanMap, so responseCode can be read
				// by name either way.
				if (returnData instanceof Map) {
					dataMap = (Map<String, Object>) returnData;
				} else {
					dataMap = new JavaBeanMap(returnData);
				}
				Object responseCode = dataMap
						.get("responseCode");
				if (responseCode == null) {
					throw new RPCRemoteException(" error response! cmd:"
							+ response.getCmd() + ", miss data field responseCode!");
				}

				if (isVoid || isBoolean) {
					// Success means responseCode's string form is "0", so 0 and "0" both pass. Any
					// other code throws with responseMsg, or with an empty cause when that is
					// missing. A void method returns null, and a boolean method can only return
					// true.
					boolean success = "0"
							.equals(responseCode.toString());
					if (!success) {
						String msg = (String) dataMap
								.get("responseMsg");
						if (msg == null) {
							msg = "";
						}
						throw new RPCRemoteException(" error response! errcode:"
								+ responseCode + ", cause:" + msg);
					} else if (isBoolean) {
						returnValue = success;
					}
				} else {
					// Other return types get the parsed data as it is; only the presence of
					// responseCode was checked, not its value.
					returnValue = returnData;
				}
			} else {
				throw new UnsupportedOperationException("method: "
						+ mehtodName + " not supported yet!");
			}
		} finally {
			// Runs whether the call succeeds or throws, so one call's timeouts don't carry over to
			// the next.
			TimeoutSetter.clear();
		}
		return returnValue;
	}

}
