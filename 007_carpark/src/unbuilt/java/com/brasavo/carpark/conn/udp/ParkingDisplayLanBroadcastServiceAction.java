/*
 * Handles LAN broadcast messages for parking display devices and offers static calls that start a
 * device search or a network configuration by broadcast. Incoming requests are dispatched by their
 * op header to a public handler method found by reflection. The outgoing calls register either a
 * SearchWanEntry or an OperationFutureHandler in the context's timeout object pool, under a key
 * built from a generated id, and then broadcast the request. The matching response handler later
 * finds that object by the id echoed in the response headers. When the wait expires, the pool's
 * timeout callback ends the search or completes the operation with a timeout code.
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

/**
 * 停车屏络组【广播指令】
 *
 */
public class ParkingDisplayLanBroadcastServiceAction implements ServiceAction {

	/**
	 * 广播指令Action访问路径
	 */
	public static final String ACTION_NAME = "/ParkingDisplayLanBroadcastServiceAction";

	// -----------------------------------------------------------------------------------------------
	// 收集 方法指令集
	// -----------------------------------------------------------------------------------------------

	private static Map<String, Method> methodsMap = new HashMap<String, Method>();

	static {
		// getMethods returns public methods, inherited ones included; only those taking exactly
		// one Receiver and returning void or Void become handlers, keyed by method name, so the op
		// header must equal a handler's name exactly.
		Method[] methods = ParkingDisplayLanBroadcastServiceAction.class.getMethods();
		String inv = "service";
		for (Method method : methods) {
			String methodName = method.getName();
			Class<?>[] pty = method.getParameterTypes();
			if (pty == null || pty.length != 1 || !pty[0].equals(Receiver.class)) {
				continue;
			}
			Class<?> rtp = method.getReturnType();
			if (void.class.equals(rtp) || Void.class.equals(rtp)) {
				// service itself matches that signature and is skipped, so an op of service cannot
				// make dispatch call itself again.
				if (inv.equals(methodName)) {
					continue;
				}
				methodsMap.put(methodName, method);
			}
		}
	}

	@Override
	public void service(Receiver request) throws Exception {
		String op = request.getHeaderValue("op");
		if(op==null || op.length()==0){
			return;
		}
		// A missing or unknown op is ignored, and no reply is sent.
		Method method = methodsMap.get(op);
		if (method == null) {
			return;
		}
		method.invoke(this, request);
	}

	// -----------------------------------------------------------------------------------------------
	// 下配命令类方法定义
	// -----------------------------------------------------------------------------------------------

	public void searchParkingDisplayNetwork(Receiver request) throws Exception {
	}

	public void configParkingDisplayNetwork(Receiver request) throws Exception {
	}

	public void configParkingDisplayNetworkRsp(Receiver request) throws Exception {

		String name = request.getHeaderValue("name");
		if(!"ParkingDisplay".equals(name)){
			return;
		}

		String operationId = request.getHeaderValue("operationId");
		if(operationId==null || operationId.length()==0){
			return;
		}
		
		String respCode = request.getHeaderValue("respCode");
		if(respCode==null || respCode.length()==0){
			return;
		}
		
		// Here respCode is parsed as a number, unlike the search response, which expects SUCCESS;
		// a non-numeric value throws NumberFormatException out of the handler.
		Integer result = Integer.valueOf(respCode);
		
		// 给操作句柄设置响应结果
		String key = "setParkingDisplayNetworks-" + operationId;
		@SuppressWarnings("unchecked")
		OperationFutureHandler<Integer> fu = (OperationFutureHandler<Integer>) ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(key);
		if(fu==null){
			return;
		}
		// Removing the entry before setting the result means that a repeated response for the same
		// operationId finds nothing at the lookup above and is dropped.
		fu = (OperationFutureHandler<Integer>) ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(key);
		if(fu==null){
			return;
		}
		fu.setResult(result);
		return;
	}

	// -----------------------------------------------------------------------------------------------
	// 上报命令类方法定义
	// -----------------------------------------------------------------------------------------------

	/**
	 * 回调指令
	 * @param request
	 * @throws Exception
	 */
	public void searchParkingDisplayNetworkRsp(Receiver request) throws Exception {
		
		String respCode = request.getHeaderValue("respCode");
		// Only a successful response that carries a searchId, the ParkingDisplay name and a body
		// is considered.
		if(!"SUCCESS".equals(respCode)){
			return;
		}
		
		String searchId = request.getHeaderValue("searchId");
		if(searchId==null || searchId.length()==0){
			return;
		}
		
		if(!"ParkingDisplay".equals(request.getHeaderValue("name"))){
			return;
		}
		
		if (request.getData() == null || request.getData().length == 0 || request.getDataLength() == 0) {
			return;
		}
		
		String json = new String(request.getData(),request.getDataOffset(),request.getDataLength(),"UTF-8");
		// The body is decoded as UTF-8 JSON; entries without a device id or MAC hex are dropped
		// because those two fields form the duplicate key.
		ParkingDisplayNetwork network = GsonBuilder.create().fromJson(json, ParkingDisplayNetwork.class);
		if(network.getDeviceId()==null || network.getDeviceId().length()==0){
			return;
		}
		if(network.getMacHex()==null || network.getMacHex().length()==0){
			return;
		}

		String key = SearchWanEntry.class.getName()+"-"+searchId;
		// The entry is read, not removed, so every device answering the same search is added while
		// the pool still holds the entry.
		SearchWanEntry entry = (SearchWanEntry) ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(key);
		if(entry==null){
			return;
		}
		
		entry.addParkingDisplayNetwork(network);
	}

	// -----------------------------------------------------------------------------------------------
	// 其他操作方法定义
	// -----------------------------------------------------------------------------------------------

	public static interface SearchCallbak {

		/**
		 * Called once for each newly found device, on the thread that runs the response handler.
		 */
		public void onFind(ParkingDisplayNetwork network);

		/**
		 * Called from the pool's timeout callback when the search wait ends.
		 */
		public void onFinish();

	}

	/**
	 * Holds the results of one search; the response handler reaches it through the timeout pool,
	 * and the caller reads it through the returned queue.
	 */
	private static class SearchWanEntry {

		private BlockingQueue<ParkingDisplayNetwork> queue = new LinkedBlockingQueue<ParkingDisplayNetwork>();

		private Map<String, ParkingDisplayNetwork> networkMap = new ConcurrentHashMap<String, ParkingDisplayNetwork>();

		private SearchCallbak callback;

		private void addParkingDisplayNetwork(ParkingDisplayNetwork network) throws Exception {
			if(network==null){
				return;
			}
			// Two responses with the same deviceId and macHex count once, for example when one
			// device answers both the broadcast and the group request.
			String key = network.getDeviceId()+","+network.getMacHex();
			if(networkMap.containsKey(key)){
				return;
			}
			networkMap.put(key, network);
			queue.offer(network);
			if (callback != null) {
				callback.onFind(network);
			}
		}
	}

	/**
	 * 局域网搜索停车屏网络配置
	 * 
	 * @param waitMills
	 *            小于等于0时默认5000ms,最大20秒
	 * @param remoteBroadcastPort
	 *            远端广播端口
	 * @param callback
	 *            找到停车屏后的回调方法
	 */
	public static BlockingQueue<ParkingDisplayNetwork> findParkingDisplayNetworks(long waitMills, int remoteBroadcastPort,
			SearchCallbak callback) {
		// The wait is clamped to 1 to 20000 ms with a default of 5000: 0 becomes 5000 and 30000
		// becomes 20000.
		if (waitMills <= 0) {
			waitMills = 5000;
		}
		if (waitMills > 20000) {
			waitMills = 20000;
		}
		final SearchWanEntry entry = new SearchWanEntry();
		// The callback is set before the entry enters the pool, so a response handled right after
		// the broadcast already sees it.
		entry.callback = callback;
		String searchId = System.currentTimeMillis() + "-" + ServiceUtil.getServiceContext().createLongSeq() + "-"
				+ RandomStringGenerator.getDefaultInstance().getNewString(16);
		ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(
				SearchWanEntry.class.getName() + "-" + searchId, entry, new TimeoutObjectPool.TimeoutCallback() {
					@Override
					public void onTimeout(Object key, Object value) throws Exception {
						if (value instanceof SearchWanEntry) {
							SearchWanEntry entry = (SearchWanEntry) value;
							if (entry.callback != null) {
								entry.callback.onFinish();
							}
						}
					}
				}, waitMills, TimeUnit.MILLISECONDS);

		// The request goes to both the broadcast address and the group address on the remote port,
		// through every broadcast handle, so a device may receive it more than once.
		InetSocketAddress[] address = new InetSocketAddress[] {
				new InetSocketAddress(ServiceUtil.getServiceContext().getBroadcastAddress(), remoteBroadcastPort),
				new InetSocketAddress(ServiceUtil.getServiceContext().getGroupInetAddress(), remoteBroadcastPort) };
		List<CommunicationHandle> list = ServiceUtil.getServiceContext().getWlykLcdBroadCastUdpSocketSender()
				.getBroadCastSendHandles();
		for (CommunicationHandle h : list) {
			for (InetSocketAddress destAddress : address) {
				try {
					RequestSender sender = new UDPRemoteConnection(h, destAddress).createRequest();
					sender.setRequestActionName(ParkingDisplayLanBroadcastServiceAction.ACTION_NAME);
					sender.setHeader("op", "searchParkingDisplayNetwork");
					sender.setHeader("searchId", searchId);
					sender.setHeader("responsePort", String.valueOf(ServiceUtil.getServiceContext().getWlykLcdbroadcastPort()));
					sender.setBroadcast(true);
					sender.doRequest(null, null);
				} catch (IOException e) {
					ServiceLog.getLog().warn("Abnormal broadcast transmission! " + e.getMessage());
				}
			}
		}
		// Returns at once; the queue fills as responses arrive and gets no end marker when the
		// wait ends, so callers must bound their own reads.
		return entry.queue;

	}

	/**
	 * 局域网搜索停车屏网络配置(阻塞返回列表)
	 * 
	 * @param waitMills
	 *            小于等于0时默认5000ms,最大20秒
	 * @param remoteBroadcastPort
	 *            远端广播端口
	 * @param callback
	 *            找到停车屏后的回调方法
	 */
	public static List<ParkingDisplayNetwork> findParkingDisplayNetworksList(long waitMills,
			int remoteBroadcastPort, SearchCallbak callback) {
		if (waitMills <= 0) {
			waitMills = 5000;
		}
		if (waitMills > 20000) {
			waitMills = 20000;
		}

		List<ParkingDisplayNetwork> list = new LinkedList<ParkingDisplayNetwork>();
		BlockingQueue<ParkingDisplayNetwork> q = findParkingDisplayNetworks(waitMills, remoteBroadcastPort, callback);
		// Polls with the remaining time: with 5000 ms, a device arriving after 1200 ms leaves 3800
		// ms for the next poll; once the elapsed time reaches the remaining wait, or the thread is
		// interrupted, the loop breaks.
		long x = ServiceUtil.getServiceContext().currentTimeMillis();
		while (waitMills > 0) {
			try {
				ParkingDisplayNetwork host = q.poll(waitMills, TimeUnit.MILLISECONDS);
				if (host != null) {
					list.add(host);
				}
				long x1 = ServiceUtil.getServiceContext().currentTimeMillis() - x;
				if (x1 < waitMills) {
					waitMills = waitMills - x1;
					x = x + x1;
					continue;
				}
			} catch (InterruptedException ex) {
			}
			break;
		}
		return list;

	}

	/**
	 * 设置停车屏配置任务
	 * @param waitMills
	 *            最小6000ms
	 * @param remoteBroadcastPort
	 *            远端广播端口
	 * @param network
	 *            网络配置信息
	 * @return 结果说明 100无局域网，101超时无响应，102异常
	 */
	public static OperationFuture<Integer> setParkingDisplayNetworks(long waitMills, int remoteBroadcastPort, ParkingDisplayNetwork network) {
		// Results reach the caller through this future: 100 with no broadcast handle, 101 from the
		// timeout callback when no response arrives, 102 on an exception, otherwise the numeric
		// respCode sent by the device.
		OperationFutureHandler<Integer> handler = (OperationFutureHandler<Integer>) ServiceUtil.getServiceContext()
				.createOperationFuture();

		try {

			// ---------------------发送广播-------------------------------

			if (waitMills < 6000) {
				// A wait below 6000 ms is raised to 6000, so 2000 becomes 6000; there is no upper
				// bound here.
				waitMills = 6000;
			}

			InetSocketAddress[] address = new InetSocketAddress[] {
					new InetSocketAddress(ServiceUtil.getServiceContext().getBroadcastAddress(), remoteBroadcastPort),
					new InetSocketAddress(ServiceUtil.getServiceContext().getGroupInetAddress(),
							remoteBroadcastPort) };
			List<CommunicationHandle> list = ServiceUtil.getServiceContext().getWlykLcdBroadCastUdpSocketSender()
					.getBroadCastSendHandles();
			if (list == null || list.isEmpty()) {
				handler.setResult(100);
				return handler;
			}

			// The device id is appended to the operation id, and the full id keys the future in
			// the pool.
			String operationId = System.currentTimeMillis() + "-" + ServiceUtil.getServiceContext().createLongSeq()
					+ "-" + RandomStringGenerator.getDefaultInstance().getNewString(16) + "-" + network.getDeviceId();

			ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject("setParkingDisplayNetworks-" + operationId,
					handler, new TimeoutObjectPool.TimeoutCallback() {
						@Override
						public void onTimeout(Object key, Object value) throws Exception {
							if (value instanceof OperationFutureHandler) {
								((OperationFutureHandler<Integer>) value).setResult(101);
							}
						}
					}, waitMills, TimeUnit.MILLISECONDS);

			for (CommunicationHandle h : list) {
				for (InetSocketAddress destAddress : address) {
					try {
						RequestSender sender = new UDPRemoteConnection(h, destAddress).createRequest();
						sender.setRequestActionName(ParkingDisplayLanBroadcastServiceAction.ACTION_NAME);
						sender.setHeader("op", "configParkingDisplayNetwork");
						sender.setHeader("operationId", operationId);
						sender.setHeader("responsePort",
								String.valueOf(ServiceUtil.getServiceContext().getWlykLcdbroadcastPort()));
						sender.setHeader("deviceId", network.getDeviceId());
						sender.setHeader("macHex", network.getMacHex());
						sender.setHeader("netMode", network.getNetMode());
						// The static addressing fields are sent only when netMode is "0"; other
						// modes send just the mode.
						if ("0".equals(network.getNetMode())) {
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
			return handler;
		} catch (Exception ex) {
			ServiceLog.getLog().warn(ex.getMessage());
			// Any unexpected exception, a null network included, completes the future with 102
			// instead of propagating.
			handler.setResult(102);
		}
		return handler;
	}

}
