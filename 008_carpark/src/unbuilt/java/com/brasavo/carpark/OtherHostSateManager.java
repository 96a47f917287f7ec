/*
 * Tracks, per host number, the latest cloud report, LAN heartbeat and LAN broadcast in a
 * concurrent map of HostSate objects, and answers whether each of these is still fresh. Update
 * methods create the entry the first time a host is seen and stamp it with the service context
 * clock. Query methods compare that stamp with the same clock: cloud and broadcast data stay live
 * for 30 seconds, and LAN heartbeat data for 6 seconds. check drops entries for hosts that are
 * missing from the given host map.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.internel.ServiceUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class OtherHostSateManager {
	/**
	 * Keyed by host number; the HostSate values are mutated in place by the update methods, and
	 * their volatile fields make each single write visible to readers.
	 */
	private ConcurrentHashMap<String, HostSate> hostSateMap = new ConcurrentHashMap<>();

	public void check(Map<String, CarparkHost> hostMap) {
		// A null or empty host map clears all tracked state.
		if (hostMap == null || hostMap.isEmpty()) {
			hostSateMap.clear();
			return;
		}
		// Removing through the iterator is permitted on ConcurrentHashMap even while other threads
		// update it.
		Iterator<Map.Entry<String, HostSate>> it = hostSateMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, HostSate> en = it.next();
			if (!hostMap.containsKey(en.getKey())) {
				it.remove();
			}
		}
	}

	public void updateCloudInfo(String hostNo, String version, Map<String, String> cloudConnectedEqSatesMap,
			Map<String, Set<InetAddress>> cloudLocalIpv4Map) {
		if (hostNo == null || hostNo.length() == 0) {
			return;
		}
		HostSate state = hostSateMap.get(hostNo);
		if (state == null) {
			HostSate newSate = new HostSate();
			newSate.setHostNo(hostNo);
			// putIfAbsent settles a race between two first updates for the same host: both use
			// whichever entry was stored first, so neither update goes into a discarded object.
			HostSate oldState = hostSateMap.putIfAbsent(hostNo, newSate);
			if (oldState != null) {
				state = oldState;
			} else {
				state = newSate;
			}
		}
		state.setCversion(version);
		state.setCconnectedEqSatesMap(cloudConnectedEqSatesMap);
		state.setChostLocalIps(cloudLocalIpv4Map);
		// isConnectCloud measures its 30-second window from this timestamp.
		state.setLastCloudMills(ServiceUtil.getServiceContext().currentTimeMillis());
	}

	public void updateLanBroadcastNetAddress(String hostNo, InetAddress lanBroadcastNetAddress, int lanConnPort) {
		if (hostNo == null || hostNo.length() == 0) {
			return;
		}
		HostSate state = hostSateMap.get(hostNo);
		if (state == null) {
			HostSate newSate = new HostSate();
			newSate.setHostNo(hostNo);
			HostSate oldState = hostSateMap.putIfAbsent(hostNo, newSate);
			if (oldState != null) {
				state = oldState;
			} else {
				state = newSate;
			}
		}
		state.setLanConnPort(lanConnPort);
		state.setLanBroadcastNetAddress(lanBroadcastNetAddress);
		// getBroadcastReportLanSocketAddress measures its 30-second window from this timestamp.
		state.setLanBroadcastMills(ServiceUtil.getServiceContext().currentTimeMillis());
	}

	public void updateLanHeartbeat(String hostNo, String lanVersion, InetSocketAddress lanSocketAddress,
			Map<String, String> lanConnectedEqSatesMap) {
		if (hostNo == null || hostNo.length() == 0) {
			return;
		}
		HostSate state = hostSateMap.get(hostNo);
		if (state == null) {
			HostSate newSate = new HostSate();
			newSate.setHostNo(hostNo);
			HostSate oldState = hostSateMap.putIfAbsent(hostNo, newSate);
			if (oldState != null) {
				state = oldState;
			} else {
				state = newSate;
			}
		}
		state.setLanVersion(lanVersion);
		state.setLanConnectedEqSatesMap(lanConnectedEqSatesMap);
		state.setLanSocketAddress(lanSocketAddress);
		long currentMills = ServiceUtil.getServiceContext().currentTimeMillis();
		// Both LAN timestamps get the same value; the 6-second checks read lanHostMills.
		state.setLanHostHeartBeatMills(currentMills);
		state.setLanHostMills(currentMills);
	}

	public boolean isConnectCloud(String hostNo) {
		HostSate state = hostSateMap.get(hostNo);
		if (state == null) {
			return false;
		}
		// The test is strictly greater than, so a report at t=100000 counts until t=130000 and is
		// stale from t=130001.
		if (ServiceUtil.getServiceContext().currentTimeMillis() - state.getLastCloudMills() > 30000l) {
			return false;
		}
		return true;
	}

	public boolean isConnectedLan(String hostNo) {
		return getConnectedLanSocektAddress(hostNo) != null;
	}

	public InetSocketAddress getConnectedLanSocektAddress(String hostNo) {
		HostSate state = hostSateMap.get(hostNo);
		if (state == null) {
			return null;
		}
		InetSocketAddress lanSocketAddress = state.getLanSocketAddress();
		long lanHostMills = state.getLanHostMills();
		if (lanSocketAddress == null) {
			return null;
		}
		// The address must be present and refreshed within the last 6000 ms.
		if (ServiceUtil.getServiceContext().currentTimeMillis() - lanHostMills > 6000l) {
			return null;
		}
		return lanSocketAddress;
	}

	public InetSocketAddress getBroadcastReportLanSocketAddress(String hostNo) {
		HostSate state = hostSateMap.get(hostNo);
		if (state == null) {
			return null;
		}
		InetAddress lanHostNetAddress = state.getLanBroadcastNetAddress();
		int port = state.getLanConnPort();
		long lanHostMills = state.getLanBroadcastMills();
		if (ServiceUtil.getServiceContext().currentTimeMillis() - lanHostMills > 30000l) {
			return null;
		}
		// A zero port or a missing address means there is no usable broadcast report.
		// InetSocketAddress throws for ports outside 0-65535, and the catch below turns that into
		// null.
		if (port == 0) {
			return null;
		}
		if (lanHostNetAddress == null) {
			return null;
		}
		try {
			return new InetSocketAddress(lanHostNetAddress, port);
		} catch (Exception ex) {
			return null;
		}
	}
	
	public HostSate getHostSate(String hostNo) {
		return hostSateMap.get(hostNo);
	}

	/**
	 * Applies the same freshness test as getConnectedLanSocektAddress, but returns the whole state
	 * of a live LAN host.
	 */
	public HostSate getConnectedLanHostSate(String hostNo) {
		HostSate state = hostSateMap.get(hostNo);
		if (state == null) {
			return null;
		}
		InetSocketAddress lanSocketAddress = state.getLanSocketAddress();
		long lanHostMills = state.getLanHostMills();
		if (lanSocketAddress == null) {
			return null;
		}
		if (ServiceUtil.getServiceContext().currentTimeMillis() - lanHostMills > 6000l) {
			return null;
		}
		return state;
	}
}
