/*
 * Sends and receives LAN host-announcement broadcasts. An incoming request reaches service, which
 * picks a public handler by its op header from a table built once by reflection. refreshHostNet is
 * one such handler and records the sender's address and UDP port with the other-host state
 * manager. lanReportLocalHostBrodcast, also started through run(), builds a signed request with op
 * refreshHostNet and sends it to the broadcast and group addresses, so one host's report becomes
 * another host's refreshHostNet call.
 */
package com.brasavo.carpark.conn.udp.net;

import com.brasavo.carpark.dto.Carpark;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.hmp.HMPNetDataSignTool;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LanBroadcastHandleAction implements ServiceAction, Runnable {
	public static final String ACTION_NAME = "/CarparkLanBrodcastHandleAction";

	/**
	 * Maps a handler name to its method; it is filled only in the static block and only read
	 * afterwards, by service.
	 */
	private static Map<String, Method> methodsMap = new HashMap<String, Method>();

	static {
		// getMethods returns public methods, inherited ones included; a method qualifies only if
		// it takes exactly one Receiver and returns void. For example, refreshHostNet(Receiver) is
		// registered, while run() and lanReportLocalHostBrodcast() are not.
		Method[] methods = LanBroadcastHandleAction.class.getMethods();
		String serviceMethodName = "service";

		for (Method method : methods) {
			String methodName = method.getName();

			Class<?>[] paramTypes = method.getParameterTypes();
			if (paramTypes == null || paramTypes.length != 1 || !paramTypes[0].equals(Receiver.class))
				continue;

			Class<?> returnType = method.getReturnType();
			if (!(void.class.equals(returnType) || Void.class.equals(returnType)))
				continue;

			// service itself is left out, so an op of "service" cannot make the dispatcher call
			// itself.
			if (serviceMethodName.equals(methodName))
				continue;

			methodsMap.put(methodName, method);
		}
	}

	public LanBroadcastHandleAction() {
	}

	@Override
	public void service(Receiver request) throws Exception {
		// A missing or unknown op is ignored without sending any response.
		String op = request.getHeaderValue("op");
		if (op == null || op.length() == 0)
			return;

		Method method = methodsMap.get(op);
		if (method == null)
			return;

		// An exception thrown by the handler comes back from reflection wrapped in an
		// InvocationTargetException.
		method.invoke(this, request);
	}

	/**
	 * 处理车场广播的设备主机地址
	 * 
	 * @param request
	 * @throws Exception
	 */
	public void refreshHostNet(Receiver request) throws Exception {
		CarparkLocalConfig localHostConfig = ServiceUtil.getServiceContext().getCarparkLocalConfig();
		Carpark carpark = ServiceUtil.getServiceContext().getCarpark();

		// 检查本地设备配置是否存在
		if (localHostConfig == null || localHostConfig.getHost_no() == null || localHostConfig.getHost_no().length() == 0 || carpark == null || carpark.getLan_sign_key() == null || carpark.getLan_sign_key().length() == 0)
			return;

		// The carpark's LAN sign key both verifies incoming broadcasts and signs outgoing ones, so
		// every host must hold the same key.
		String signKey = carpark.getLan_sign_key();

		String sign = request.getHeaderValue("sign");
		String checkSign = HMPNetDataSignTool.getSign(request, signKey);
		if (sign == null || !sign.equals(checkSign))
			return;

		String remoteHostNo = request.getHeaderValue("rHostNo");
		if (remoteHostNo == null || remoteHostNo.length() == 0)
			return;

		// A missing or non-numeric lanUdpPort makes parseInt throw, and the broadcast is dropped.
		// A zero or negative value still parses and is registered; only the heartbeat below is
		// skipped.
		int lanUdpPort;
		try {
			lanUdpPort = Integer.parseInt(request.getHeaderValue("lanUdpPort"));
		} catch (Exception ex) {
			return;
		}

		SocketAddress remoteAddress = request.getRemoteAddress();
		if (remoteAddress == null)
			return;

		if (!(remoteAddress instanceof InetSocketAddress))
			return;

		if (ServiceUtil.getServiceContext().getDBConfigCache() == null)
			return;

		// Broadcasts from this host itself, and from hosts absent from the configuration cache,
		// are ignored.
		if (remoteHostNo.equals(localHostConfig.getHost_no())) // 来自自己
			return;

		CarparkHost remoteHost = (CarparkHost) ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(remoteHostNo);
		if (remoteHost == null) // 来自无效主机
			return;

		InetSocketAddress netAdr = (InetSocketAddress) remoteAddress;
		InetAddress inetAddress = netAdr.getAddress();

		if (inetAddress.isLoopbackAddress()) // 来自回环地址
			return;

		// 进行P2P网络地址系统登记
		InetSocketAddress p2pScoketdress = ServiceUtil.getServiceContext().getOtherHostSateManager().getConnectedLanSocektAddress(remoteHostNo);

		// An existing P2P connection takes priority: the broadcast address is recorded only if its
		// IP matches the connected one, otherwise the broadcast is ignored.
		if (p2pScoketdress != null) {
			if (p2pScoketdress.getAddress().equals(inetAddress)) { // P2P网络正常
				// 仅更新广播网络地址登记
				ServiceUtil.getServiceContext().getOtherHostSateManager().updateLanBroadcastNetAddress(remoteHostNo, inetAddress, lanUdpPort);
			}
		} else {
			// 更新广播网络地址登记
			ServiceUtil.getServiceContext().getOtherHostSateManager().updateLanBroadcastNetAddress(remoteHostNo, inetAddress, lanUdpPort);

			// 尝试加速更新心跳地址与节点状态
			try {
				// With no P2P connection yet, a heartbeat goes straight to the announced port. Any
				// failure is swallowed, so the registration just made still stands.
				if (lanUdpPort > 0)
					LanHeartBeatHandleAction.sendHeartbeat(remoteHostNo, new InetSocketAddress(inetAddress, lanUdpPort), true);

			} catch (Exception ex) {
			}
		}
	}

	public static void lanReportLocalHostBrodcast() {
		try {
			CarparkLocalConfig localHostConfig = ServiceUtil.getServiceContext().getCarparkLocalConfig();
			Carpark carpark = ServiceUtil.getServiceContext().getCarpark();

			// 检查本地设备配置是否存在
			if (localHostConfig == null || localHostConfig.getHost_no() == null || localHostConfig.getHost_no().length() == 0 || carpark == null || carpark.getLan_sign_key() == null || carpark.getLan_sign_key().length() == 0)
				return;

			Set<String> localIpset = ServiceUtil.getServiceContext().getLocalIpv4(true);
			if (localIpset == null || localIpset.isEmpty()) { // 检测本地可用ip
				return;
			}

			String signKey = carpark.getLan_sign_key();
			String hostNo = localHostConfig.getHost_no();
			// Either address may be null and is then skipped, so a report goes to zero, one or two
			// destinations.
			InetAddress[] addresses = new InetAddress[] { ServiceUtil.getServiceContext().getBroadcastAddress(), ServiceUtil.getServiceContext().getGroupInetAddress() };
			int port = ServiceUtil.getServiceContext().getBroadcastAndMutiRevPort();

			if (port == 0)
				return;

			for (InetAddress address : addresses) {
				if (address == null)
					continue;

				RequestSender request = ServiceUtil.getServiceContext().getLanBroadCastUdpConnectionFactory().createConnection(new InetSocketAddress(address, port)).createRequest();
				request.setRequestActionName(ACTION_NAME);
				request.setBroadcast(true);

				request.setHeader("op", "refreshHostNet");
				request.setHeader("rHostNo", hostNo);
				request.setHeader("lanUdpPort", String.valueOf(ServiceUtil.getServiceContext().getLanUdpPort()));
				// A fresh 16-character random value makes the content of each broadcast differ
				// from the last one.
				request.setHeader("random", RandomStringGenerator.getDefaultInstance().getNewString(16));
				request.setHeader("sign", HMPNetDataSignTool.getSign(request, signKey));

				// An exception here or earlier ends the whole loop, so a failure on the first
				// address also skips the second; it is only logged as a warning.
				request.doRequest(null, null);
			}
		} catch (Exception ex) {
			ServiceLog.getLog().warn("发送广播上报主机信息异常! " + ex.getMessage());
		}
	}

	@Override
	public void run() {
		lanReportLocalHostBrodcast();
	}
}
