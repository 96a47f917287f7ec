/*
 * Binds one UDP handle per config name and keeps it until shutdown. bind builds the handle's
 * settings as a string map (port, ack timeout, resend count and, in multicast mode, the group
 * address), attaches the shared timeout pool and the config's protocol chain, starts it, then
 * registers it by name and by its local port. bind and shutdown are synchronized, so the shutdown
 * and duplicate-name checks cannot interleave with registration, while lookups read the concurrent
 * maps without the lock.
 */
package com.brasavo.framework.communication.udp;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.CommunicationHandle;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本机的 UDP 侦听：每个 {@link UDPConfig} 绑定一个以其名字登记的 UDP 句柄。
 */
public class UDPEndpoint {

	private final TimeoutObjectPool timeoutObjectPool;
	private final Map<String, UDPConfig> configs = new ConcurrentHashMap<String, UDPConfig>();
	/**
	 * Keyed by the port the handle reports as its local address after start, not by the configured
	 * port, so getCommunicationHandle should be given that port.
	 */
	private final Map<Integer, MulticastUdpSocketHandle> handles = new ConcurrentHashMap<Integer, MulticastUdpSocketHandle>();
	/**
	 * Volatile because isShutdown reads it without taking the lock that bind and shutdown hold.
	 */
	private volatile boolean shutdown;

	/**
	 * @param timeoutObjectPool 句柄等待确认和应答所用的超时池
	 */
	public UDPEndpoint(TimeoutObjectPool timeoutObjectPool) {
		this.timeoutObjectPool = timeoutObjectPool;
	}

	/**
	 * @throws IOException 端点已关闭、名字已绑定或端口不可用
	 */
	public void bind(UDPConfig config) throws IOException {
		bind(config, null);
	}

	/**
	 * @param group 不为 null 时该端口也收此组播地址（组播模式）
	 * @throws IOException 端点已关闭、名字已绑定或端口不可用
	 */
	public synchronized void bind(UDPConfig config, InetAddress group) throws IOException {
		if (shutdown) {
			throw new IOException("UDP endpoint is shutdown!");
		}
		if (configs.containsKey(config.getAcceptName())) {
			throw new IOException(config.getAcceptName() + " is already bound!");
		}
		MulticastUdpSocketHandle handle = new MulticastUdpSocketHandle(config.getAcceptName());
		Map<String, String> map = new HashMap<String, String>();
		map.put("accept.udp.port", String.valueOf(config.getAcceptPort()));
		map.put("ack.timeout.mills", String.valueOf(config.getACKTimeoutMills()));
		map.put("resend.times", String.valueOf(config.getReSendTimes()));
		if (group != null) {
			map.put("accept.udp.group", group.getHostAddress());
		}
		handle.setConfig(map);
		handle.setTimeoutObjectPool(timeoutObjectPool);
		handle.setProtocolHandlerChain(config.createProtocolHandlerChain(this));
		// Started before either map is written, so if start throws, nothing is registered and the
		// same name can be bound again.
		handle.start();
		configs.put(config.getAcceptName(), config);
		// The local address is read only after start() has run.
		handles.put(handle.getLocalAddress().getPort(), handle);
	}

	public UDPConfig getUDPConfig(String acceptName) {
		return configs.get(acceptName);
	}

	/**
	 * @return 绑定在该端口的句柄，没有时为 null
	 */
	public CommunicationHandle getCommunicationHandle(int port) {
		return handles.get(port);
	}

	public boolean isShutdown() {
		return shutdown;
	}

	public synchronized void shutdown() {
		// Set under the lock before handles are closed, so any later bind throws instead of adding
		// to the cleared maps.
		shutdown = true;
		for (MulticastUdpSocketHandle handle : handles.values()) {
			try {
				handle.shutdown();
			} catch (IOException ex) {
				// A handle that fails to shut down is only logged, and the loop goes on so the
				// other handles still shut down.
				handle.getLogger().warning(ex.getMessage());
			}
		}
		handles.clear();
		configs.clear();
	}
}
