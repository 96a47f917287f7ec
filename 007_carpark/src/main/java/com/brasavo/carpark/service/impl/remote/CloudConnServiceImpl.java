/*
 * Opens a direct UDP path between this carpark server and a booth client host. udpP2pConnect
 * checks the request parameters and the cached host configuration. It then sends the cloud a
 * signed "allow connect" message over UDP, and if the cloud answers SUCCESS, it schedules two
 * keep-alive packets to the address that answer came from. Separately, sendP2pUdpHole sends
 * hole-punching packets straight to the client's address. The success response means only that the
 * checks passed; the results of the UDP exchanges are only logged.
 */
package com.brasavo.carpark.service.impl.remote;

import com.brasavo.carpark.cloud.CloudResultResponse;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.remote.CloudConnService;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.Service;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RemoteConnection;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.hmp.HMPNetDataSignTool;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@Service(value="cloudConnService")
public class CloudConnServiceImpl implements CloudConnService{

	@Override
	public Map<String, Object> udpP2pConnect(Map<String, Object> paramMap, Map<String,Object> context) throws Exception {
		
		String connectHostNo = (String)paramMap.get("connectHostNo");
		String connectToken = (String)paramMap.get("connectToken");
		String cloudServerPort = (String)paramMap.get("cloudServerPort");
		String clientPort = (String)paramMap.get("clientPort");
		String clientHostAddress = (String)paramMap.get("clientHostAddress");
		
        if(connectHostNo==null||connectHostNo.length()==0){
        	return CloudResultResponse.createResponse("403", "缺少参数connectHostNo");
        }
        if(connectToken==null||connectToken.length()==0){
        	return CloudResultResponse.createResponse("403", "缺少参数connectToken");
        }
        if(cloudServerPort==null||cloudServerPort.length()==0){
        	return CloudResultResponse.createResponse("403", "缺少参数cloudServerPort");
        }
        if(clientPort==null||clientPort.length()==0){
        	return CloudResultResponse.createResponse("403", "缺少参数clientPort");
        }
        if(clientHostAddress==null||clientHostAddress.length()==0){
        	return CloudResultResponse.createResponse("403", "缺少参数clientHostAddress");
        }
        // A non-numeric clientPort (NumberFormatException) or an out-of-range port (from the
        // constructor) becomes the 403 below. A host name that cannot be resolved does not throw
        // here; the address is just left unresolved.
        InetSocketAddress remoteClientAddress=null;
        try{
        	remoteClientAddress = new InetSocketAddress(clientHostAddress, Integer.parseInt(clientPort));
		}catch(Exception ex){
			return CloudResultResponse.createResponse("403", "错误的客户端服务器地址："+clientHostAddress+":"+clientPort);
		}
		int cloudUdpPort = 0;
		try{	
			cloudUdpPort = Integer.parseInt(cloudServerPort);
		}catch(Exception ex){
			return CloudResultResponse.createResponse("403", "参数cloudServerPort错误："+cloudServerPort);
		}
		
        // The host number must be in the cached hosts map with host_use 1 and net_mode 2. A null
        // map counts as a missing host.
        Map<String,CarparkHost> hostMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
        CarparkHost host = null;
        if(hostMap!=null){
        	host = hostMap.get(connectHostNo);
        }
        if(host==null){
        	return CloudResultResponse.createResponse("403", "岗亭主机不存在，无效主机编号/ID，拒绝连接");
        }
        if(host.getHost_use()!=1){
        	return CloudResultResponse.createResponse("403", "该主机配置的不是岗亭客户端，拒绝连接");
        }
        if(host.getNet_mode()!=2){
        	return CloudResultResponse.createResponse("403", "该主机配置的网络模式不是外网模式，拒绝外网连接");
        }
        
        // Only the host part of the cloud domain is kept, because the UDP port comes from
        // cloudServerPort. For example, "abc:9000" with cloudServerPort "9100" gives host "abc"
        // and port 9100. A missing or empty domain is reported as a lost connection.
        String cloudHost = ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection().getConnectCloudDomin();
        if(cloudHost!=null&&cloudHost.length()>0){
        	int colonIndex =  cloudHost.indexOf(':');
        	if(colonIndex!=-1){
        		cloudHost = cloudHost.substring(0, colonIndex);
        	}
        }
        if(cloudHost==null||cloudHost.length()==0){
			return CloudResultResponse.createResponse("403", "与服务器断开连接");
		}
        
        // getByName resolves the cloud host name, and a failure throws out of this method rather
        // than becoming a 403.
        final InetSocketAddress cloudSocketAddress = new InetSocketAddress(InetAddress.getByName(cloudHost), cloudUdpPort);
        
        RemoteConnection cloudUdpConn = ServiceUtil.getServiceContext().getCarparkUdpConnectionFactory().createUdpConnection(cloudSocketAddress);
        
        RequestSender rsender = cloudUdpConn.createRequest();
        rsender.setRequestActionName("/CloudCarpark_P2PUdpConnectAction");
        rsender.setHeader("op", "carparkServerConnectReuslt");
        rsender.setHeader("b",ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection().getId());
		// The 32-character random string is set before signing, so it is part of what the
		// signature covers.
		rsender.setHeader("r", RandomStringGenerator.getDefaultInstance().getNewString(32));
		rsender.setHeader("token",connectToken);
		rsender.setHeader("code", "ALLOW_CONNECT");
		rsender.setHeader("msg", "SUCCESS");
		rsender.setHeader("hostNo", connectHostNo);
		
		rsender.setHeader("transiss_chostNo", connectHostNo);
		rsender.setHeader("transiss_shostNo", ServiceUtil.getServiceContext().getLocalHostNo());
		rsender.setHeader("transiss_sk", ServiceUtil.getServiceContext().getCarpark().getLan_sign_key());
		
		// The signature is computed with the cloud connection's sign key from the headers set so
		// far. Every header that must be signed has to be set above this line; headers added
		// afterwards, such as sign itself, cannot be included.
		String sSign = HMPNetDataSignTool.getSign(rsender, ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection().getSignKey());
		rsender.setHeader("sign", sSign);
		rsender.setAttribute("CLOUD_ACTION_HANDLE", true);
		
		rsender.doRequest(new SendCallback(){

			@Override
			public void onCompleted() {
			}

			@Override
			public void onException(Throwable ex) {
				ServiceLog.getLog().warn("UDP请求云端【允许此客户端连接】发送异常！"+ex.getMessage());
			}
			
		}, new ReceiveCallback(){
			@Override
			public void onWaitTimeout() throws Exception {
				ServiceLog.getLog().warn("UDP请求云端【允许此客户端连接】，等待云端响应超时");
			}

			@Override
			public long getWaitTimeoutMills() {
				// Time in milliseconds to wait for the cloud's answer before onWaitTimeout logs a
				// warning.
				return 8000;
			}
			@Override
			public void doReceiver(Receiver r, int id) throws Exception {
				String result = r.getHeaderValue("result");
				if(!"SUCCESS".equals(result)){
					ServiceLog.getLog().warn("UDP请求云端【允许此客户端连接】，云端响应："+result+":"+r.getHeaderValue("msg")+", 这可能导致云端未能通知客户端进行udp连接，导致本次连接失败!");
				}else{
					// The keep-alive target is the address the cloud's answer arrived from, not
					// cloudSocketAddress.
					final InetSocketAddress peerAddress = (InetSocketAddress) r.getRemoteAddress();
					JobTask t = new JobTask(){
						@Override
						protected void doRun() throws Exception {
							RemoteConnection connection = ServiceUtil.getServiceContext().getCarparkUdpConnectionFactory().createUdpConnection(peerAddress);
							RequestSender sender = connection.createRequest();
							sender.setRequestActionName("/CloudCarpark_P2PUdpConnectAction");
					        sender.setHeader("op", "keepAlived");
							sender.setHeader("r", String.valueOf(System.currentTimeMillis()));
							sender.setAttribute("send.wait.ack.timeout", 2800L);
							sender.setAttribute("send.attempt.times", 1);
							sender.setAttribute("CLOUD_ACTION_HANDLE", true);
							
							sender.doRequest(null, null);
						}
					};
					// The same task is scheduled twice, 3 and 6 seconds from now. Each run opens a
					// new connection to peerAddress and sends one keepAlived packet: one attempt,
					// a 2800 ms ack wait, and no callbacks.
					ServiceUtil.getServiceContext().delay(t, 3, TimeUnit.SECONDS);
					ServiceUtil.getServiceContext().delay(t, 6, TimeUnit.SECONDS);
					
				}
				
			}
			
		});
		
		// This runs right after the cloud request is issued and does not wait for its callbacks.
		// With these arguments, the hole packet is sent to the client with an attempt count of 10
		// and a 1000 ms ack wait.
		sendP2pUdpHole(connectHostNo,10,remoteClientAddress, 1000);
		
		return CloudResultResponse.createSuccessResponse();
	}



	/**
	 * Exceptions thrown while building or issuing the hole-punching request are caught and logged
	 * here instead of reaching udpP2pConnect's caller.
	 */
	private void sendP2pUdpHole(String connectHostNo, final int sendTimes, final InetSocketAddress address, long ackMillsSecs) {
		try{
        	ServiceLog.getLog().info("收到客户端:"+address+"请求连接，这将发送p2p穿墙打洞连接数据...");
	        		
        	RemoteConnection udpConn = ServiceUtil.getServiceContext().getCarparkUdpConnectionFactory().createUdpConnection(address);
    		RequestSender usender = udpConn.createRequest();
        	usender.setRequestActionName("/CarparkUdpHeatBeatAction");
        	usender.setHeader("op","udphole");
    		usender.setHeader("srcHostNo",ServiceUtil.getServiceContext().getLocalHostNo());
    		usender.setHeader("destHostNo",connectHostNo);
    		usender.setAttribute("send.wait.ack.timeout",ackMillsSecs);
    		usender.setAttribute("send.attempt.times",sendTimes);
    		usender.setAttribute("NO_CLOUD_PROXY", true);//因为不是从socket来的，所以这里需要标记一下，不能转发到云端了，因为这是udp打洞数据，是从当前服务器发出去的
    		
    		// Only the send outcome is logged. No receive callback is passed, so no reply is read.
    		usender.doRequest(new SendCallback(){

				@Override
				public void onCompleted() {
					ServiceLog.getLog().warn("向主机:"+connectHostNo +"("+address+") 发送UDP打洞数据成功! 成功收到ACK");
				}
				@Override
				public void onException(Throwable ex) {
					ServiceLog.getLog().warn("向主机:"+connectHostNo +"("+address+") 发送UDP打洞数据失败!"+ex.getMessage());
				}
    			
    		}, null);
		}catch(Exception ex){
			ServiceLog.getLog().warn("发送穿墙数据异常:"+ex.getMessage());
		}
	}
}
