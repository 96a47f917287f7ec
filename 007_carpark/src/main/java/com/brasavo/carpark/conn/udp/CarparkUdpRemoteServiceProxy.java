/*
 * Turns calls on a service interface into signed UDP request/response exchanges through a JDK
 * dynamic proxy. newProxy fixes the routing, signing and timeout settings. Each call sends its
 * first argument as the data of a DataProtocol command named "<serviceName>.<method>", signs the
 * request, and blocks on a future. The receive callback completes that future with a verified and
 * parsed response, an error or a timeout. The cloud-proxy attributes put on the request use the
 * same names the protocol handler's write path reads. A reply is accepted only with a matching
 * message id, a "<cmd>Result" command and a responseCode of "0".
 */
package com.brasavo.carpark.conn.udp;

import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.JavaBeanUtil;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.communication.protocol.ConnectionFactory;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RemoteConnection;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.hmp.HMPNetDataSignTool;
import com.brasavo.framework.rpc.RPCRemoteException;
import com.brasavo.framework.transfer.DataProtocol;
import com.brasavo.framework.transfer.ReceiveClassManager;
import com.brasavo.framework.transfer.connection.TimeoutSetter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

public class CarparkUdpRemoteServiceProxy implements InvocationHandler {

	private final static String EQUALS_METHOD = "equals";

	private final static String HASHCODE_METHOD = "hashCode";

	private final static String TOSTRING_METHOD = "toString";

	private final InetSocketAddress destAddress;

	private final String serviceName;

	private final ConnectionFactory udpconnectFactory;

	/**
	 * Fallback wait used when no per-call read timeout is set; the constructor turns zero or
	 * negative values into 10000.
	 */
	private final int timeoutMills;

	private final String signKey;

	private final String srcHostNo;

	private final String destHostNo;

	private final String requestActionName;

	private final boolean canProxy;

	/**
	 * Only has effect when a relay address and a non-empty token are also present; otherwise
	 * requests are marked NO_CLOUD_PROXY.
	 */
	private final boolean useCloudProxy;

	private final InetSocketAddress cloudProxySocketAddress;

	private final byte proxyToken[];

	private CarparkUdpRemoteServiceProxy(ConnectionFactory udpconnectFactory,
			InetSocketAddress destAddress, String destHostNo,
			String serviceName, int timeoutMills, String signKey,
			String srcHostNo, String requestActionName, boolean canProxy,
			boolean useCloudProxy, InetSocketAddress cloudProxySocketAddress,
			byte[] proxyToken) {
		this.udpconnectFactory = udpconnectFactory;
		this.destAddress = destAddress;
		this.destHostNo = destHostNo;
		this.serviceName = serviceName;
		this.timeoutMills = timeoutMills <= 0 ? 10000 : timeoutMills;
		this.signKey = signKey;
		this.srcHostNo = srcHostNo;
		this.requestActionName = requestActionName;
		this.canProxy = canProxy;
		this.useCloudProxy = useCloudProxy;
		this.cloudProxySocketAddress = cloudProxySocketAddress;
		this.proxyToken = proxyToken;
	}

	/**
	 * Shared by every proxy in the class loader, so the counter part of each message id is unique
	 * within the process.
	 */
	private static final AtomicLong msgIds = new AtomicLong(0);

	/**
	 * Builds an id from "U", three random characters, the current time in seconds (4 bytes) and
	 * the next counter value (8 bytes), then turns the bytes into a string through
	 * BytesTool.compressBytes.
	 */
	private static String getMsgId() {
		byte msgIdBytes[] = new StringBuilder("U").append(
				RandomStringGenerator.getDefaultInstance().getNewString(3))
				.toString().getBytes();
		ByteBuffer buf = ByteBuffer.allocate(msgIdBytes.length + 12);
		buf.put(msgIdBytes);
		buf.putInt((int) (System.currentTimeMillis() / 1000));
		buf.putLong(msgIds.incrementAndGet());
		buf.flip();
		int offset, length;
		byte[] array = null;
		// A buffer from ByteBuffer.allocate is array-backed, so the array is used in place; the
		// copying branch only covers buffers without an array.
		if (buf.hasArray()) {
			offset = buf.position() + buf.arrayOffset();
			length = buf.remaining();
			array = buf.array();
		} else {
			offset = 0;
			length = buf.remaining();
			array = new byte[length];
			buf.get(array);
		}
		return BytesTool.compressBytes(array, offset, length);
	}

	public static <T> T newProxy(Class<T> iface,
			ConnectionFactory udpconnectFactory,
			InetSocketAddress destAddress, String destHostNo,
			String serviceName, int timeoutMills, String signKey,
			String srcHostNo, String requestActionName, boolean canProxy,
			boolean useCloudProxy, InetSocketAddress cloudProxySocketAddress,
			byte[] proxyToken) {
		CarparkUdpRemoteServiceProxy handler = new CarparkUdpRemoteServiceProxy(
				udpconnectFactory, destAddress, destHostNo, serviceName,
				timeoutMills, signKey, srcHostNo, requestActionName, canProxy,
				useCloudProxy, cloudProxySocketAddress, proxyToken);

		return (T) Proxy.newProxyInstance(iface.getClassLoader(),
				new Class[] { iface }, handler);
	}

	/**
	 * equals compares proxy identity, hashCode and toString come from this handler, and every
	 * other method becomes a remote call.
	 */
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		Object returnValue = null;
		String mehtodName = method.getName();
		if (EQUALS_METHOD.equals(mehtodName) && args != null
				&& args.length == 1) {
			if (proxy == args[0]) {
				return true;
			} else {
				return false;
			}
		} else if (HASHCODE_METHOD.equals(mehtodName)
				&& (args == null || args.length == 0)) {
			return hashCode();
		} else if (TOSTRING_METHOD.equals(mehtodName)
				&& (args == null || args.length == 0)) {
			return toString();
		}
		try {
			// The per-thread read timeout is cleared in the finally block, so a value set before
			// this call applies to this call only.
			int readTimeMills = TimeoutSetter.getReadTimeoutMills();
			Class[] cls = method.getParameterTypes();
			// Methods without parameters are rejected because the first argument is the request
			// body.
			if (cls == null || cls.length == 0) {
				throw new UnsupportedOperationException(new StringBuilder(
						"method: ").append(mehtodName)
						.append(" not supported yet!").toString());
			}
			String cmd = new StringBuilder(String.valueOf(this.serviceName)).append(".")
					.append(mehtodName).toString();
			String resultCmd = new StringBuilder(cmd).append("Result")
					.toString();

			Class<?> returnCls = method.getReturnType();
			boolean isVoid = Void.class.equals(returnCls)
					|| void.class.equals(returnCls);
			boolean isBoolean = !isVoid ? (boolean.class.equals(returnCls) || Boolean.class
					.equals(returnCls)) : false;
			// A typed result must expose responseCode and responseMsg accessors, which the
			// response checks below rely on. Its class is registered under the result command so
			// parsing can build it; the first class registered for a command is kept.
			if (!isVoid && !isBoolean && !Map.class.equals(returnCls)) {
				if (!Map.class.isAssignableFrom(returnCls)) {
					Map<String, JavaBeanUtil.GetSetMethod> map = JavaBeanUtil
							.getGetSetMethods(returnCls);
					if (map.get("responseCode") == null) {
						throw new IllegalArgumentException(
								"request class must contains get and set method on filed responseCode");
					}
					if (map.get("responseMsg") == null) {
						throw new IllegalArgumentException(
								"request class must contains get and set method on filed responseMsg");
					}
				}
				if (ReceiveClassManager.getInstance().getDataClass(resultCmd) == null) {
					ReceiveClassManager.getInstance().addDataClass(resultCmd,
							returnCls);
				}
			}
			// Only the first argument is sent; any further arguments are ignored.
			Object beanValue = args[0];
			if (beanValue == null) {
				throw new NullPointerException("request parameter is null!");
			}
			RemoteConnection remoteConnecton = udpconnectFactory
					.createConnection(destAddress);

			RequestSender requestSender = remoteConnecton.createRequest();
			requestSender.setRequestActionName(requestActionName);
			requestSender.setHeader("srcHostNo", srcHostNo);
			requestSender.setHeader("destHostNo", destHostNo);
			requestSender.setHeader("canProxy", String.valueOf(canProxy));
			// Any case where the relay cannot be used, whether cloud proxy is off or the address
			// or token is missing, is marked NO_CLOUD_PROXY so the write path sends directly.
			if (useCloudProxy) {
				if (cloudProxySocketAddress != null && proxyToken != null
						&& proxyToken.length > 0) {
					requestSender.setAttribute("USE_CLOUD_PROXY_ENTRY",
							new KeyValueEntry(cloudProxySocketAddress,
									proxyToken));
				} else {
					requestSender.setAttribute("NO_CLOUD_PROXY", Boolean.TRUE);
				}
			} else {
				requestSender.setAttribute("NO_CLOUD_PROXY", Boolean.TRUE);
			}
			DataProtocol dataProtocol = new DataProtocol();

			dataProtocol.setCmd(cmd);
			dataProtocol.setData(beanValue);
			dataProtocol.setTimeMills(String.valueOf(System
					.currentTimeMillis()));
			dataProtocol.setNonce(RandomStringGenerator.getDefaultInstance()
					.getNewString(16));
			String msgId = getMsgId();
			dataProtocol.setMsgId(msgId);
			String sendJson = dataProtocol.toSendString(null, null);

			// A per-call read timeout wins; otherwise the proxy's configured timeout is used.
			if (readTimeMills <= 0) {
				readTimeMills = timeoutMills;
			}
			requestSender.setSendData(sendJson.getBytes("UTF-8"));

			// The signature is computed last, over a sender that already holds the data and the
			// other headers.
			requestSender.setHeader("sign",
					HMPNetDataSignTool.getSign(requestSender, signKey));
			final long revTimeOutMills = readTimeMills;
			final OperationFutureHandler<DataProtocol> fh = ServiceUtil
					.getServiceContext().createOperationFuture();
			requestSender.doRequest(new SendCallback() {

				public void onException(Throwable ex) {
					fh.setException(ex);
				}

				// Nothing completes the future here; the result only arrives through the receive
				// callback or its timeout.
				public void onCompleted() {
				}
			}, new ReceiveCallback() {
				public void onWaitTimeout() throws Exception {
					fh.setException(new TimeoutException("请求超时"));
				}

				public long getWaitTimeoutMills() {
					return revTimeOutMills;
				}

				// Checks run in order: status code present, request or sign errors, signature
				// present and valid, then SUCCESS, and only then is the body parsed. Each failure
				// completes the future with an RPCRemoteException and stops.
				public void doReceiver(Receiver r, int id) throws Exception {
					String respCode = r.getHeaderValue("respCode");
					String respMsg = r.getHeaderValue("respMsg");
					if (respCode == null || respCode.length() == 0) {
						fh.setException(new RPCRemoteException("响应缺少状态码"));
						return;
					}
					if ("REQUEST_ERROR".equals(respCode)
							|| "SIGN_ERROR".equals(respCode)) {
						if (respMsg == null) {
							respMsg = new StringBuilder("错误:").append(respCode)
									.toString();
						}
						fh.setException(new RPCRemoteException(respMsg));
						return;
					}
					String sign = r.getHeaderValue("sign");
					if (sign == null || sign.length() == 0) {
						fh.setException(new RPCRemoteException("响应缺少签名数据"));
						return;
					}
					String checkSign = HMPNetDataSignTool.getSign(r, signKey);
					if (!sign.equals(checkSign)) {
						fh.setException(new RPCRemoteException("响应验签失败!"));
						return;
					}
					if (!"SUCCESS".equals(respCode)) {
						if (respMsg == null) {
							respMsg = new StringBuilder("错误:").append(respCode)
									.toString();
						}
						fh.setException(new RPCRemoteException(respMsg));
						return;
					}
					// 刷新客户端接收最后时间
					try {
						CarparkHost localhost = ServiceUtil.getServiceContext()
								.getLocalHost();
						CarparkHost remoteHost = (CarparkHost) ServiceUtil.getServiceContext()
								.getDBConfigCache().getHostsMap()
								.get(destHostNo);
						if (localhost.getHost_use().intValue() == 1
								&& localhost.getNet_mode().intValue() == 2) {
							if (remoteHost != null
									&& remoteHost.getHost_use().intValue() != 1) {
								CarparkUdpP2pConnection conn = ServiceUtil
										.getServiceContext()
										.getCarparkUdpP2pConnection();
								if (conn != null) {
									conn.updateLastRevMills(destHostNo, r);
								}
							}
						} else if (remoteHost != null
								&& (remoteHost.getHost_use().intValue() == 1 && remoteHost
										.getNet_mode().intValue() == 2)) {
							CarparkUdpClientManager.getInstance().updateClient(
									destHostNo, r);
						}
					} catch (Exception ex) {
					}

					if (r.getData() == null || r.getData().length == 0
							|| r.getDataLength() == 0) {
						fh.setException(new RPCRemoteException("响应缺少数据"));
						return;
					}
					DataProtocol protocol;
					try {
						String jsonD = new String(r.getData(),
								r.getDataOffset(), r.getDataLength(), "UTF-8");
						protocol = DataProtocol.parse(jsonD, null, null);
					} catch (Throwable ex) {
						fh.setException(new RPCRemoteException("响应数据格式错误"));
						return;
					}
					fh.setResult(protocol);
				}
			});
			DataProtocol response = null;
			try {
				// Waits one second beyond the receive timeout so that the callback's own timeout
				// normally completes the future first.
				response = fh.get(revTimeOutMills + 1000,
						TimeUnit.MILLISECONDS);
			} catch (Exception ex) {
				// When the future failed, its own exception is rethrown, wrapped in an
				// RPCRemoteException unless it already is one.
				if (fh.isDone() && fh.getException() != null) {
					if (fh.getException() instanceof RPCRemoteException) {
						throw (RPCRemoteException) fh.getException();
					}
					throw new RPCRemoteException(new StringBuilder(
							"invoke error! ").append(fh.getException().getMessage()).toString(), fh
							.getException());
				}
				throw new RPCRemoteException("invoke error!", ex);
			}
			if (response == null) {
				throw new RPCRemoteException("invoke error! response timeout!");
			}
			// A reply with another message id, for example a late answer to an earlier request, is
			// rejected.
			if (!msgId.equals(response.getMsgId())) {
				throw new RPCRemoteException(new StringBuilder(
						" error msgId! request:").append(msgId)
						.append(", response:").append(response.getMsgId())
						.toString());
			}
			if (!resultCmd.equals(response.getCmd())) {
				throw new RPCRemoteException(new StringBuilder(
						" error cmd! request:").append(cmd)
						.append(", response:").append(response.getCmd())
						.toString());
			}
			Object returnData = response.getData();
			if (returnData == null) {
				throw new RPCRemoteException(new StringBuilder(
						" error response! cmd:").append(response.getCmd())
						.append(", miss data!").toString());
			}
			Map<?, ?> resultMap;
			// Bean results are wrapped in a JavaBeanMap so responseCode and responseMsg are read
			// the same way for beans and maps.
			if (returnData instanceof Map) {
				resultMap = (Map) returnData;
			} else {
				resultMap = new JavaBeanMap(returnData);
			}
			Object responseCode = resultMap.get("responseCode");
			if (responseCode == null) {
				throw new RPCRemoteException(new StringBuilder(
						" error response! cmd:").append(response.getCmd())
						.append(", miss data field responseCode!").toString());
			}
			// Success means the code's string form is exactly "0": an Integer 0 passes, while "00"
			// fails.
			boolean success = "0".equals(responseCode.toString());
			if (!success) {
				String msg0 = (String) resultMap.get("responseMsg");
				if (msg0 == null) {
					msg0 = "";
				}
				throw new RPCRemoteException(
						new StringBuilder(" error response! errcode:").append(
								responseCode).append(", cause:").append(msg0)
								.toString());
			}
			// Any failure has already thrown, so a boolean method always returns true here and a
			// void method returns null.
			if (!isVoid) {
				if (isBoolean) {
					returnValue = success;
				} else {
					returnValue = returnData;
				}
			}
		} finally {
			// Runs on every exit, including exceptions, so a timeout set for this call cannot leak
			// into the thread's next call.
			TimeoutSetter.clear();
		}
		return returnValue;

	}
}
