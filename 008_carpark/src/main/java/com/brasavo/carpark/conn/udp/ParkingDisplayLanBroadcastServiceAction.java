/*
 * Finds parking display devices on the LAN and pushes network settings to them over UDP broadcast
 * and multicast, and handles the replies. Incoming requests reach service, which dispatches on the
 * "op" header to a public method of the same name. The static find and set methods register state
 * in the shared timeout object pool under a generated id and then send requests through every
 * broadcast handle. The matching Rsp handlers look that state up by id and feed results back to
 * it. Results only arrive while the pool entry is alive, and pool timeouts end a search or fail a
 * configuration.
 */
package com.brasavo.carpark.conn.udp;

import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.vo.ParkingDisplayNetwork;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.udp.UDPRemoteConnection;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ParkingDisplayLanBroadcastServiceAction implements ServiceAction {

	public static final String ACTION_NAME = "/ParkingDisplayLanBroadcastServiceAction";

	/**
	 * Filled once by the static block; service only reads it afterwards.
	 */
	private static Map<String, Method> methodsMap = new HashMap<String, Method>();

	static {
		String invokeName = "service";
		// Only public methods taking exactly one Receiver and returning void can be dispatched.
		// "service" is skipped so that an "op" of "service" cannot call the dispatcher again.
		for (Method method : ParkingDisplayLanBroadcastServiceAction.class.getMethods()) {
			String methodName = method.getName();
			Class<?>[] paramTypes = method.getParameterTypes();
			if (paramTypes == null || paramTypes.length != 1) {
				continue;
			}
			if (!paramTypes[0].equals(Receiver.class)) {
				continue;
			}
			Class<?> returnType = method.getReturnType();
			if (!(void.class.equals(returnType) || Void.class.equals(returnType))) {
				continue;
			}
			if (invokeName.equals(methodName)) {
				continue;
			}
			methodsMap.put(methodName, method);
		}
	}

	@Override
	public void service(Receiver request) throws Exception {
		// A missing or unknown op is dropped silently, and no response is sent.
		String op = request.getHeaderValue("op");
		if (op == null || op.length() == 0) {
			return;
		}
		Method method = methodsMap.get(op);
		if (method == null) {
			return;
		}
		method.invoke(this, request);
	}

	public void searchParkingDisplayNetwork(Receiver request) throws Exception {
		//no handle
	}

	/**
	 * onFind runs once for each newly seen device, and onFinish runs when the search entry times
	 * out.
	 */
	public static interface SearchCallbak {

		void onFind(ParkingDisplayNetwork network);

		void onFinish();

	}

	public void configParkingDisplayNetwork(Receiver request) throws Exception {
		//no handle
	}
	@SuppressWarnings("unchecked")
	public void configParkingDisplayNetworkRsp(Receiver request) throws Exception {

		String name = request.getHeaderValue("name");
		if (!"ParkingDisplay".equals(name)) {
			return;
		}
		String operationId = request.getHeaderValue("operationId");
		if (operationId == null || operationId.length() == 0) {
			return;
		}
		String respCode = request.getHeaderValue("respCode");
		if (respCode == null || respCode.length() == 0) {
			return;
		}
		// A non-numeric respCode throws NumberFormatException, and the exception leaves through
		// service.
		Integer result = Integer.valueOf(respCode);

		String operationKey = "setParkingDisplayNetworks-" + operationId;
		Object obj = ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(operationKey);
		if (obj == null) {
			return;
		}
		OperationFutureHandler<Integer> operationFutureHandler = (OperationFutureHandler<Integer>) obj;
		// The handler returned by removeObject is the one that gets completed, and the result is
		// dropped if the entry is already gone.
		operationFutureHandler = (OperationFutureHandler<Integer>) ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(operationKey);
		if (operationFutureHandler == null) {
			return;
		}
		operationFutureHandler.setResult(result);
	}

	

	public void searchParkingDisplayNetworkRsp(Receiver request) throws Exception{
		String respCode = request.getHeaderValue("respCode");
		if (!"SUCCESS".equals(respCode)) {
			return;

		}
		String searchId = request.getHeaderValue("searchId");
		if (searchId == null || searchId.length() == 0) {
			return;
		}
		String name = request.getHeaderValue("name");

		if (!"ParkingDisplay".equals(name)) {
			return;
		}
		

		// A reply needs SUCCESS, a searchId, the ParkingDisplay name and a non-empty JSON body
		// whose deviceId and macHex are both present. Anything else is ignored.
		if (request.getData() == null || request.getData().length == 0 || request.getDataLength() == 0) {
			return;
		}
		String jsonData = new String(request.getData(), request.getDataOffset(), request.getDataLength(), "UTF-8");

		ParkingDisplayNetwork network = (ParkingDisplayNetwork) GsonBuilder.create().fromJson(jsonData, ParkingDisplayNetwork.class);
		if (network.getDeviceId() == null || network.getDeviceId().length() == 0) {
			return;
		}
		if (network.getMacHex() == null || network.getMacHex().length() == 0) {
			return;
		}
		
		String searchWanKey = SearchWanEntry.class.getName() + "-" + searchId;
		// Replies that arrive after the search times out find no entry and are discarded.
		Object object = ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(searchWanKey);
		if (object == null) {
			return;
		}
		SearchWanEntry searchWanEntry = (SearchWanEntry) object;
		searchWanEntry.addParkingDisplayNetwork(network);
		
		System.err.println(request.getRemoteAddress() + " ------------------->" + network);
	}

	
	/**
	 * Holds one search's results: queue is what callers read, and the map removes duplicate
	 * replies.
	 */
	private static class SearchWanEntry {

		private BlockingQueue<ParkingDisplayNetwork> queue = new LinkedBlockingQueue<ParkingDisplayNetwork>();

		private Map<String, ParkingDisplayNetwork> ParkingDisplayNetworkMap = new ConcurrentHashMap<String, ParkingDisplayNetwork>();

		private SearchCallbak callback;

		private void addParkingDisplayNetwork(ParkingDisplayNetwork network) throws Exception {
			if (network == null) {
				return;
			}
			
			// A device is identified by deviceId plus MAC, so the same device answering once by
			// broadcast and once by multicast is queued only once.
			String hostKey = network.getDeviceId() + "," + network.getMacHex();
			if(ParkingDisplayNetworkMap.containsKey(hostKey)) {
				return;
			}
			
			ParkingDisplayNetworkMap.put(hostKey, network);
			queue.offer(network);
			if (callback != null) {
				callback.onFind(network);
			}
		}

	}

	/**
	 * Returns at once with a queue that fills as replies arrive. A timeout of zero or less becomes
	 * 5000 ms, and anything above 20000 ms is capped at 20000.
	 */
	public static BlockingQueue<ParkingDisplayNetwork> findParkingDisplayNetworks(long waitMills, int remoteBroadcastPort, SearchCallbak callback) {
		if (waitMills <= 0) {
			waitMills = 5000;
		}
		if (waitMills > (20000)) {
			waitMills = 20000;
		}
		final SearchWanEntry searchWanEntry = new SearchWanEntry();
		searchWanEntry.callback = callback;
		// Time, sequence number and a random string make the id unique across concurrent searches.
		String searchId = System.currentTimeMillis() + "-" + ServiceUtil.getServiceContext().createLongSeq() + "-" + RandomStringGenerator.getDefaultInstance().getNewString(16);
		ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(SearchWanEntry.class.getName() + "-" + searchId, searchWanEntry, new TimeoutObjectPool.TimeoutCallback() {

			@Override
			public void onTimeout(Object timeoutKey, Object object) throws Exception {

				if (object instanceof SearchWanEntry) {
					SearchWanEntry e = (SearchWanEntry) object;
					if (e.callback != null) {
						e.callback.onFinish();
					}
				}

			}
		}, waitMills, TimeUnit.MILLISECONDS);

		// Each request goes to both the broadcast address and the multicast group on the same
		// port, through every available send handle.
		InetSocketAddress addresses[] = { new InetSocketAddress(ServiceUtil.getServiceContext().getBroadcastAddress(), remoteBroadcastPort), new InetSocketAddress(ServiceUtil.getServiceContext().getGroupInetAddress(), remoteBroadcastPort) };

		List<CommunicationHandle> list = ServiceUtil.getServiceContext().getBroadCastUdpSocketSender().getBroadCastSendHandles();
		for (CommunicationHandle h : list) {
			for (InetSocketAddress destAddress : addresses) {
				try {

					RequestSender sender = new UDPRemoteConnection(h, destAddress).createRequest();
					sender.setRequestActionName(ACTION_NAME);
					sender.setHeader("op", "searchParkingDisplayNetwork");
					sender.setHeader("searchId", searchId);
					// Sends the local receive port, so replies come back to the listener that
					// dispatches to this action.
					sender.setHeader("responsePort", String.valueOf(ServiceUtil.getServiceContext().getBroadcastAndMutiRevPort()));
					sender.setBroadcast(true);
					// A send failure on one handle or address is only logged, and the remaining
					// sends still go out.
					sender.doRequest(null, null);
				} catch (IOException e) {
					ServiceLog.getLog().warn("Abnormal broadcast transmission! " + e.getMessage());
				}

			}
		}
		return searchWanEntry.queue;
	}

	/**
	 * Blocks for the whole wait, collecting replies into a list. For example, with a 5000 ms wait
	 * and a reply after 1200 ms, the loop adds it, reduces the wait to 3800 ms and polls again. It
	 * stops once the time used reaches the remaining wait or the thread is interrupted.
	 */
	public static List<ParkingDisplayNetwork> findParkingDisplayNetworksList(long waitMills, int remoteBroadcastPort, SearchCallbak callback) {
		if (waitMills <= 0) {
			waitMills = 5000;
		}
		if (waitMills > (20000)) {
			waitMills = 20000;
		}
		List<ParkingDisplayNetwork> list = new LinkedList<ParkingDisplayNetwork>();
		BlockingQueue<ParkingDisplayNetwork> q = findParkingDisplayNetworks(waitMills, remoteBroadcastPort, callback);
		long start = ServiceUtil.getServiceContext().currentTimeMillis();
		while (waitMills > 0) {
			try {
				ParkingDisplayNetwork host = q.poll(waitMills, TimeUnit.MILLISECONDS);
				if (host != null) {
					list.add(host);
				}
				long cost = ServiceUtil.getServiceContext().currentTimeMillis() - start;
				if (cost >= waitMills) {
					break;
				}
				waitMills -= cost;
				start += cost;
			} catch (InterruptedException e) {
				break;
			}
		}
		return list;
	}
	
	
	
	/**
	 * Completes the returned future with the device's numeric respCode. It uses 100 when there is
	 * no send handle, 101 when no reply arrives in time (at least 6000 ms), and 102 for any other
	 * exception.
	 */
	public static OperationFuture<Integer> setParkingDisplayNetworks(long waitMills, int remoteBroadcastPort, ParkingDisplayNetwork network){
		OperationFutureHandler<Integer> operationFutureHandler = ServiceUtil.getServiceContext().createOperationFuture();
		try {
			if(waitMills<6000) {
				waitMills = 6000;
			}
			InetSocketAddress addresses[] = { new InetSocketAddress(ServiceUtil.getServiceContext().getBroadcastAddress(), remoteBroadcastPort), new InetSocketAddress(ServiceUtil.getServiceContext().getGroupInetAddress(), remoteBroadcastPort) };

			List<CommunicationHandle> list = ServiceUtil.getServiceContext().getBroadCastUdpSocketSender().getBroadCastSendHandles();
			if(list==null||list.isEmpty()) {
				operationFutureHandler.setResult(100);
				return operationFutureHandler;
			}
			
			// Appending the device id keeps the operation key distinct for each target device.
			String operationId = System.currentTimeMillis() + "-" + ServiceUtil.getServiceContext().createLongSeq() + "-" + RandomStringGenerator.getDefaultInstance().getNewString(16) +"-"+network.getDeviceId();
			ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject("setParkingDisplayNetworks-" + operationId, operationFutureHandler, new TimeoutObjectPool.TimeoutCallback() {

				@Override
				public void onTimeout(Object timeoutKey, Object object) throws Exception {

					if (object instanceof OperationFutureHandler<?>) {
						@SuppressWarnings("unchecked")
						OperationFutureHandler<Integer> e = (OperationFutureHandler<Integer>) object;
						
						e.setResult(101);//time out
						
					}

				}
			}, waitMills, TimeUnit.MILLISECONDS);
			
			for (CommunicationHandle h : list) {
				for (InetSocketAddress destAddress : addresses) {
					try {
						
						
						RequestSender sender = new UDPRemoteConnection(h, destAddress).createRequest();
						sender.setRequestActionName(ACTION_NAME);
						sender.setHeader("op", "configParkingDisplayNetwork");
						sender.setHeader("operationId", operationId);
						sender.setHeader("responsePort", String.valueOf(ServiceUtil.getServiceContext().getBroadcastAndMutiRevPort()));
						
						sender.setHeader("deviceId", network.getDeviceId());
						sender.setHeader("macHex", network.getMacHex());
						sender.setHeader("netMode", network.getNetMode());
						// Address, mask, gateway and DNS headers are sent only when netMode is
						// "0".
						if("0".equals(network.getNetMode())) {
							sender.setHeader("ipAddress", network.getIpV4());
							sender.setHeader("netMask", network.getMask());
							sender.setHeader("gateway", network.getGateway());
							sender.setHeader("dns1", network.getDns1());
							sender.setHeader("dns2", network.getDns2());
						}
						
						sender.setBroadcast(true);
						
						sender.doRequest(null, null);
					} catch (IOException e) {
						ServiceLog.getLog().warn("Abnormal broadcast transmission! " + e.getMessage());
					}

				}
			}
			
		}catch (Exception e) {
			ServiceLog.getLog().warn(e.getMessage());
			operationFutureHandler.setResult(102);//other 
		}
		
		return operationFutureHandler;
	}
	

}
