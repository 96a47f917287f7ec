/*
 * Finds proxy hosts on the local network by UDP broadcast and multicast, then checks each one
 * directly before handing it to the caller. findLanWanProxyHosts registers a SearchWanEntry in the
 * timeout object pool under a fresh search id and sends a searchNetwork request to the broadcast
 * and group addresses. Replies come in through service, which dispatches on the "op" header to
 * searchNetworkRsp. That method finds the entry by search id and passes each candidate address to
 * checkLanHost, which sends a UDP test request. Hosts that answer SUCCESS are offered to the
 * entry's queue, which findLanWanProxyHostsList drains until its time budget is spent.
 */
package com.brasavo.carpark.conn.udp.net;

import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ServiceAction;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LanBroadcastServiceAction implements ServiceAction {

	/**
	 * Action name put on outgoing broadcasts, so receivers route them to this class.
	 */
	public static final String ACTION_NAME = "/LanBroadcastServiceAction";

	@Override
	public void service(Receiver rve) throws Exception {
		// A missing or empty op, or one with no entry in methodsMap, is ignored without a reply;
		// exceptions thrown by the chosen method surface wrapped in InvocationTargetException.
		String op = rve.getHeaderValue("op");
		if(op != null && op.length() != 0){
			Method method = methodsMap.get(op);
			if (method == null) {
				return;
			}
			method.invoke(this, rve);
		}
	}

	/**
	 * Kept in methodsMap so an incoming searchNetwork op resolves, but it does nothing here.
	 */
	public void searchNetwork(Receiver rve) throws Exception {
		return;
	}

	/**
	 * Each guard returns silently, so a reply with a failing respCode, connectWan other than
	 * "true", or any missing required header is dropped. httpPort, udpPort and socks5Port go
	 * through Integer.parseInt, so malformed values throw NumberFormatException out of service.
	 */
	public void searchNetworkRsp(Receiver rve) throws Exception {
		String respCode = rve.getHeaderValue("respCode");
		if (!"SUCCESS".equals(respCode)) {
			return;
		}
		String searchId = rve.getHeaderValue("searchId");
		if(searchId == null || searchId.length() == 0){
			return;
		}
		String tv = rve.getHeaderValue("connectWan");
		if (!"true".equals(tv)) {
			return;
		}
		
		
		String _socks5Port = rve.getHeaderValue("socks5Port");
		if(_socks5Port == null || _socks5Port.length() == 0){
			return;
		}
		
		// The key must match the one built in findLanWanProxyHosts; once the pool drops the entry
		// after waitMills, the lookup gives null and late replies are discarded.
		SearchWanEntry entry = (SearchWanEntry) ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(SearchWanEntry.class.getName() + "-" + searchId);
		if(entry == null){
			return;
		}
		String ips = rve.getHeaderValue("ips");
		if(ips == null || ips.length() == 0){
			return;
		}
		String _httpPort = rve.getHeaderValue("httpPort");
		if(_httpPort == null || _httpPort.length() == 0){
			return;
		}
		int httpPort = Integer.parseInt(_httpPort);
		String _udpPort = rve.getHeaderValue("udpPort");
		if(_udpPort == null || _udpPort.length() == 0){
			return;
		}
		int udpPort = Integer.parseInt(_udpPort);
		int socks5Port =  Integer.parseInt(_socks5Port);
		
		String _httpsPort = rve.getHeaderValue("httpsPort");
		// -1 marks an absent or unparsable https port, unlike the 0 default in LanWanProxyHost.
		int httpsPort = -1;
		try {
			if (_httpsPort != null && _httpsPort.length() > 0) {
				httpsPort = Integer.parseInt(_httpsPort);
			}
		} catch (Exception e) {
			// 格式错误时保留 -1
		}

		String sn = rve.getHeaderValue("sn");
		String name = rve.getHeaderValue("name");

		String[] _ips = ips.split(",");
		// 收集对端IP，排除本机IP
		LinkedHashSet<String> ipSet = new LinkedHashSet<String>();
		InetSocketAddress remote = (InetSocketAddress)rve.getRemoteAddress();  
		String t = remote.getAddress().getHostAddress();
		if(!ServiceUtil.getServiceContext().getLocalIPSet().contains(t)){
			ipSet.add(t);
		}
		for (String rIp : _ips) {
			rIp = rIp.trim();
			if(rIp.length() != 0&&!ServiceUtil.getServiceContext().getLocalIPSet().contains(rIp)){
				ipSet.add(rIp);
			}
		}
		// Every candidate gets the same ports, sn and name; a failure for one address is logged
		// and the rest are still tried.
		for (String rIp : ipSet) {
			rIp = rIp.trim();
			if(rIp.length() == 0 || ServiceUtil.getServiceContext().getLocalIPSet().contains(rIp)){
				continue;
			}
			LanWanProxyHost host = new LanWanProxyHost();
			host.lanAddress = rIp;
			host.httpPort = httpPort;
			host.httpsPort = httpsPort;
			host.udpPort = udpPort;
			host.sn = sn;
			host.name = name;
			host.socks5Port = socks5Port;
			try {
				entry.checkLanHost(host);
			} catch (Exception e) {
				ServiceLog.getLog().warn("尝试点对点测试异常: " + host.lanAddress + ":" + host.udpPort + "! " + e.getMessage());
			}
		}
	}

	/**
	 * Filled once at class load, keyed by method name.
	 */
	private static Map<String, Method> methodsMap = new HashMap<String, Method>();
	static {
		// Only public methods taking a single Receiver and returning void qualify, and service is
		// skipped so it cannot dispatch to itself; of the methods declared here that leaves
		// searchNetwork and searchNetworkRsp.
		Method[] methods = LanBroadcastServiceAction.class.getMethods();
		String serviceName = "service";
		for (Method method : methods) {
			String methodName = method.getName();
			Class<?>[] paramTypes = method.getParameterTypes();
			if (paramTypes != null && paramTypes.length == 1
					&& paramTypes[0].equals(Receiver.class)) {
				Class<?> returnType = method.getReturnType();
				if (!(void.class.equals(returnType) || Void.class
						.equals(returnType))) {
					continue;
				}

				if (serviceName.equals(methodName)) {
					continue;
				}
				methodsMap.put(methodName, method);
			}
		}
	}

	/**
	 * Equality and hashCode use only lanAddress, name and sn, so two candidates differing only in
	 * ports count as the same host in hostSet.
	 */
	public static class LanWanProxyHost {
		public String lanAddress;// 内网IP
		public String name;// 设备名称
		public int httpPort = 0;// http 端口
		public int httpsPort = 0;// https 端口
		public int udpPort = 0;// udp 端口
		public int socks5Port = 0;// socks5 端口
		public String sn;// 能唯一表示的id

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("LanWanProxyHost [lanAddress=");
			builder.append(lanAddress);
			builder.append(", name=");
			builder.append(name);
			builder.append(", httpPort=");
			builder.append(httpPort);
			builder.append(", httpsPort=");
			builder.append(httpsPort);
			builder.append(", udpPort=");
			builder.append(udpPort);
			builder.append(", socks5Port=");
			builder.append(socks5Port);
			builder.append(", sn=");
			builder.append(sn);
			builder.append("]");
			return builder.toString();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((lanAddress == null) ? 0 : lanAddress.hashCode());
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + ((sn == null) ? 0 : sn.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			LanWanProxyHost other = (LanWanProxyHost) obj;
			if (lanAddress == null) {
				if (other.lanAddress != null)
					return false;
			} else if (!lanAddress.equals(other.lanAddress))
				return false;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			if (sn == null) {
				if (other.sn != null)
					return false;
			} else if (!sn.equals(other.sn))
				return false;
			return true;
		}

	}

	/**
	 * Per-search state reached through the timeout pool: hostSet records every host already
	 * tested, queue collects those that passed.
	 */
	static class SearchWanEntry {
		private SearchWanEntry() {
		}

		BlockingQueue<LanWanProxyHost> queue = new LinkedBlockingQueue<LanBroadcastServiceAction.LanWanProxyHost>();
		private Set<LanWanProxyHost> hostSet = Collections.synchronizedSet(new HashSet<LanWanProxyHost>());

		/**
		 * The host is recorded before testing, so a repeat is never retested even when its first
		 * test fails. Loopback addresses are recorded but not tested.
		 */
		private void checkLanHost(final LanWanProxyHost host) throws Exception {
			if (hostSet.contains(host)) {
				return;
			}
			hostSet.add(host);

			InetAddress ress = InetAddress.getByName(host.lanAddress);
			if (ress.isLoopbackAddress()) {
				return;
			}
			// The test goes to the host's udpPort on the LAN UDP factory, not the broadcast one;
			// only a SUCCESS answer puts the host in the queue, and a timeout adds nothing.
			RequestSender sender = ServiceUtil.getServiceContext().getLanUdpConnectionFactory().createConnection(new InetSocketAddress(ress, host.udpPort)).createRequest();
			sender.setRequestActionName("/LanNetTestServiceAction");
			sender.doRequest(null, new ReceiveCallback() {

				@Override
				public void onWaitTimeout() throws Exception {
					return;
				}

				@Override
				public long getWaitTimeoutMills() {
					// Each host test has its own fixed 3 second wait, independent of the search's
					// waitMills.
					return 3 * 1000;// 3 sec
				}

				@Override
				public void doReceiver(Receiver receiver, int id) throws Exception {
					String respCode = receiver.getHeaderValue("respCode");
					if("SUCCESS".equals(respCode)){
						queue.offer(host);
					}
				}
			});
		}
	}

	/**
	 * 搜索混合网络，返回本次搜索中响应的主机队列
	 * 
	 * @param waitMills
	 *            等待响应的时间，范围1-10 * 1000
	 */
	public static BlockingQueue<LanWanProxyHost> findLanWanProxyHosts(long waitMills) {
		// Clamps the wait: 0 or negative becomes 5000 ms, and 20000 becomes 10000 ms.
		if (waitMills <= 0) {
			waitMills = 5 * 1000;
		}
		if (waitMills > 10 * 1000) {
			waitMills = 10 * 1000;
		}
		final SearchWanEntry entry = new SearchWanEntry();

		// Time plus a sequence number keeps concurrent searches on distinct pool keys.
		final String searchId = System.currentTimeMillis() + "-" + ServiceUtil.getServiceContext().createLongSeq();

		// The entry stays in the pool for waitMills; after that searchNetworkRsp can no longer
		// find it.
		ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(SearchWanEntry.class.getName() + "-" + searchId, entry, null, waitMills, TimeUnit.MILLISECONDS);

		// Both targets use the same search port, one for broadcast and one for the multicast
		// group.
		InetSocketAddress[] address = new InetSocketAddress[] { new InetSocketAddress(ServiceUtil.getServiceContext().getBroadcastAddress(), ServiceUtil.getServiceContext().getSearchRemoteNetPort()),
				new InetSocketAddress(ServiceUtil.getServiceContext().getGroupInetAddress(), ServiceUtil.getServiceContext().getSearchRemoteNetPort()) };

		for (InetSocketAddress add : address) {
			try {
				RequestSender sender = ServiceUtil.getServiceContext().getLanBroadCastUdpConnectionFactory().createConnection(add).createRequest();
				sender.setRequestActionName(LanBroadcastServiceAction.ACTION_NAME);// 广播
				sender.setHeader("op", "searchNetwork");
				sender.setHeader("searchId", searchId);
				sender.setHeader("responseAddress", add.getAddress().getHostAddress());
				// Tells responders which local port to send searchNetworkRsp to.
				sender.setHeader("responsePort", String.valueOf(ServiceUtil.getServiceContext().getBroadcastAndMutiRevPort()));
				sender.setBroadcast(true);
				sender.doRequest(null, null);
			} catch (IOException e) {
				ServiceLog.getLog().warn("发送广播异常! " + e.getMessage());
			}
		}

		// Returned at once; it fills asynchronously as host tests succeed.
		return entry.queue;
	}

	/**
	 * 
	 * @param waitMills
	 *            等待响应的时间，范围1-10 * 1000
	 * @return 等待期间响应的主机列表
	 */
	public static List<LanWanProxyHost> findLanWanProxyHostsList(long waitMills) {
		// Same clamp as findLanWanProxyHosts, so both use an identical budget.
		if (waitMills <= 0) {
			waitMills = 5 * 1000;
		}
		if (waitMills > 10 * 1000) {
			waitMills = 10 * 1000;
		}
		List<LanWanProxyHost> list = new LinkedList<LanWanProxyHost>();
		BlockingQueue<LanBroadcastServiceAction.LanWanProxyHost> q = findLanWanProxyHosts(waitMills);
		long x = ServiceUtil.getServiceContext().currentTimeMillis();
		// Each poll waits at most the remaining budget, and elapsed time is subtracted after it.
		// With 5000 ms and a host arriving at 1200 ms, 3800 ms remain; if nothing comes, the next
		// poll uses all 3800, elapsed equals the remainder, and the loop ends.
		for (;;) {
			try {
				LanWanProxyHost host = q.poll(waitMills, TimeUnit.MILLISECONDS);
				if (host != null) {
					list.add(host);
				}
				long x2 = ServiceUtil.getServiceContext().currentTimeMillis();
				long x1 = x2 - x;
				if (x1 < waitMills) {
					waitMills -= x1;
					x = x2;
					continue;
				}
			} catch (InterruptedException e) {
			}
			break;
		}
		return list;
	}

}
