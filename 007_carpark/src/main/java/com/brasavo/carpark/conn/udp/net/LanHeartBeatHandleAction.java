/*
 * Exchanges signed UDP heartbeats between carpark hosts on the LAN. run sweeps every host in the
 * config cache and calls sendHeartbeat. That method filters by local and host settings, resolves
 * an address and sends a request with op "heartbeat". heartbeat answers such a request with a JSON
 * body of this host's live equipment states plus port, WAN and user headers, signed with
 * getSignKey. The reply callback checks respCode and signature, then records the peer's version,
 * address, equipment states and ports in the other-host state manager. For host type 3 it also
 * applies the peer's alwaysOpens flags to AlwaysOpenAction equipment.
 */
package com.brasavo.carpark.conn.udp.net;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.cloud.client.HostSate;
import com.brasavo.carpark.dto.Carpark;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.action.AlwaysOpenAction;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RemoteConnection;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.hmp.HMPNetDataSignTool;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LanHeartBeatHandleAction extends LanAuthMethodServiceAction implements Runnable {
	
	public static final String ACTION_NAME = "/CarparkLanHeartBeatHandleAction";

	/**
	 * Gson body of a heartbeat reply; both equipment maps are keyed by equipment number, state
	 * values are EquipmentState names, and alwaysOpens values are compared against
	 * Constants.YES_STR.
	 */
	public static class Heartbeat {
		private String lanVersion;
		private Map<String,String> lanConnectedEqSatesMap;		
		private Map<String,String> alwaysOpens;
		
		public Heartbeat() {
			super();
		}
		public String getLanVersion() {
			return lanVersion;
		}

		public void setLanVersion(String lanVersion) {
			this.lanVersion = lanVersion;
		}

		public Map<String, String> getLanConnectedEqSatesMap() {
			return lanConnectedEqSatesMap;
		}

		public void setLanConnectedEqSatesMap(
				Map<String, String> lanConnectedEqSatesMap) {
			this.lanConnectedEqSatesMap = lanConnectedEqSatesMap;
		}
		public Map<String, String> getAlwaysOpens() {
			return alwaysOpens;
		}
		public void setAlwaysOpens(Map<String, String> alwaysOpens) {
			this.alwaysOpens = alwaysOpens;
		}
		
	}

	public void heartbeat(Receiver request) throws Exception {
		Heartbeat heartbeatV = new Heartbeat();
		heartbeatV.setLanVersion(ServiceUtil.getServiceContext().getVersion());
		Map<String,String> lanConnectedEqSatesMap = new HashMap<String,String>();
		if(ServiceUtil.getServiceContext().getEquipmentManager()!=null) {
			Enumeration<Equipment> eqs = ServiceUtil.getServiceContext().getEquipmentManager().getAllEquipments();
			while(eqs.hasMoreElements()) {
				Equipment eq = eqs.nextElement();
				EquipmentState state = eq.getEquipmentState();
				// Null and DISCONNECTED states are left out, so the peer sees only live equipment;
				// with no equipment manager the map is sent empty.
				if(state!=null && EquipmentState.DISCONNECTED!=state) {
					lanConnectedEqSatesMap.put(eq.getEquipmentNo(), state.name());
				}
			}
		}
		
		heartbeatV.setLanConnectedEqSatesMap(lanConnectedEqSatesMap);
		
		String _testConn = request.getHeaderValue("testConn");
		// Only the exact lowercase text "true" turns the reply-back probe on; a missing header or
		// "TRUE" leaves it off.
		boolean testConn = _testConn!=null && "true".equals(_testConn);
		String srcHostNo = request.getHeaderValue("srcHostNo");
		
		
		SocketAddress remoteAddress = request.getRemoteAddress();
		String jsonStr = GsonBuilder.create().toJson(heartbeatV);
		byte[] aData = jsonStr.getBytes("UTF-8");		
		ResponseSender response = TransferRpcUtil.createBasicResponse(request, "SUCCESS", "SUCCESS");
		
		// WAN is reported as up when the cloud connection is connected; if the cloud context or
		// connection is missing or disconnected, the answer falls back to isWanOk.
		boolean connectWan;
		if(ServiceUtil.getServiceContext().getCloudContext()!=null) {
			if(ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection()!=null) {
				if(ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection().isConnected()) {
					connectWan = true;
				}else {
					connectWan = ServiceUtil.getServiceContext().isWanOk();
				}
			}else {
				connectWan = ServiceUtil.getServiceContext().isWanOk();
			}
		}else {
			connectWan = ServiceUtil.getServiceContext().isWanOk();
		}
		response.setHeader("httpPort",String.valueOf(ServiceUtil.getServiceContext().getHttpServiceServer().getPort()));
		// httpsPort and socks5Port are always advertised as "0", which the sender's getIntValue
		// reads back as 0.
		response.setHeader("httpsPort","0");
		response.setHeader("udpPort",String.valueOf(ServiceUtil.getServiceContext().getLanUdpPort()));
		response.setHeader("socks5Port","0");
		response.setHeader("connectWan",String.valueOf(connectWan));
		response.setHeader("ver", ServiceUtil.getServiceContext().getVersion());
		ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		UserSession userSession = appService.getUserSession();
		if(userSession!=null) {
			if(userSession.getUser()!=null) {
				if(userSession.getUser().getUser_code()!=null) {
					response.setHeader("userCode",userSession.getUser().getUser_code());
				}
				if(userSession.getUser().getUser_name()!=null) {
					response.setHeader("userName",userSession.getUser().getUser_name());
				}
			}
			
			if(userSession.getDutyNumber()!=null && userSession.getDutyNumber()!=null) {
				response.setHeader("dutyNo",userSession.getDutyNumber().getDuty_no());
			}
		}
		response.setSendData(aData);
		
		// The sign is computed only after every other header and the body are set, so getSign sees
		// the finished response; a header added after this line would not be part of it.
		response.setHeader("sign", HMPNetDataSignTool.getSign(response, getSignKey()));
		response.doResponse(null, null);
		// For a testConn request from a non-loopback socket address, a heartbeat is sent back to
		// the address the request came from. Passing false means a peer running this handler will
		// not answer with yet another probe.
		if(testConn ) {
			if(remoteAddress instanceof InetSocketAddress) {
				if(!((InetSocketAddress) remoteAddress).getAddress().isLoopbackAddress()) {
					LanHeartBeatHandleAction.sendHeartbeat(srcHostNo, (InetSocketAddress) remoteAddress, false);
				}				
			}
		}		
	}

	/**
	 * Leaves the address null so sendHeartbeat resolves it from the other-host state manager.
	 */
	public static void sendHeartbeat(String hostNo) {
		sendHeartbeat(hostNo,null, false);		
	}
	
	/**
	 * Each missing setting ends the call silently with nothing sent. A null hostNo throws at the
	 * equals check, and the outer catch logs it.
	 */
	static void sendHeartbeat(String hostNo, InetSocketAddress hostAddress,final boolean testConn) {
		try {
			CarparkLocalConfig localHostConfig = ServiceUtil .getServiceContext().getCarparkLocalConfig();
			Carpark carpark = ServiceUtil.getServiceContext().getCarpark();
			if(localHostConfig==null) {
				return ;
			}
			if(localHostConfig.getHost_no()==null || localHostConfig.getHost_no().length()==0) {
				return ;
			}
			if(carpark==null) {
				return ;
			}
			if(carpark.getLan_sign_key()==null || carpark.getLan_sign_key().length()==0) {
				return ;
			}
			if(localHostConfig.getCarpark_deploy_type()==null) {
				return ;
			}
			// The local host never heartbeats itself.
			if(hostNo.equals(localHostConfig.getHost_no())) {
				return ;
			}
			if(ServiceUtil.getServiceContext().getDBConfigCache()==null) {
				return ;
			}
			
			CarparkHost host = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(hostNo);
			if(host==null) {
				return ;
			}
			if(host.getHost_use()==null) {
				return ;
			}
			if(host.getNet_mode()==null) {
				return ;
			}
			// Hosts whose host_use is 1 always pass this step. For other hosts, net_mode 2 or a
			// local deploy type of 1 skips them; for example, host_use 0, net_mode 1 and deploy
			// type 2 still get a heartbeat.
			if(host.getHost_use()!=1) {
				if(host.getNet_mode()==2) {
					return ;
				}
				if(localHostConfig.getCarpark_deploy_type()==1) {
					return ;
				}				
			}
			
			// Address lookup order is the host's connected LAN address first, then the address it
			// reported by broadcast; with neither, nothing is sent.
			if(hostAddress==null) {
				hostAddress = ServiceUtil.getServiceContext().getOtherHostSateManager().getConnectedLanSocektAddress(hostNo);
				if(hostAddress==null) {
					hostAddress = ServiceUtil.getServiceContext().getOtherHostSateManager().getBroadcastReportLanSocketAddress(hostNo);
				}
			}
			
			if(hostAddress==null) {
				return ;
			}
			// At least one local IPv4 address must be known, otherwise the send is skipped.
			Set<String> localIpSet = ServiceUtil.getServiceContext().getLocalIpv4(true);
			if(localIpSet==null || localIpSet.isEmpty()) {
				return ;
			}
			// Final copies are needed so the anonymous receive callback can capture the address
			// and host number.
			final InetSocketAddress remoteHostAddress = hostAddress;
			final String remoteHostNo = hostNo;
			RemoteConnection connection =ServiceUtil.getServiceContext().getLanUdpConnectionFactory().createConnection(remoteHostAddress);
			RequestSender requestSender = connection.createRequest();
			requestSender.setRequestActionName(LanHeartBeatHandleAction.ACTION_NAME);
			requestSender.setHeader("op", "heartbeat");
			requestSender.setHeader("srcHostNo", localHostConfig.getHost_no());
			requestSender.setHeader("destHostNo", hostNo);
			requestSender.setHeader("testConn", String.valueOf(testConn));
			// The time and the 16-character random string give each request distinct header values
			// before it is signed.
			requestSender.setHeader("SYSTEM_MILLS",String.valueOf(System.currentTimeMillis()));
			requestSender.setHeader("rand",RandomStringGenerator.getDefaultInstance().getNewString(16));
			
			requestSender.setHeader("sign",HMPNetDataSignTool.getSign(requestSender, ServiceUtil.getServiceContext().getCarpark().getLan_sign_key()));
			// Asks the connection to try sending the request up to two times.
			requestSender.setAttribute("send.attempt.times", Integer.valueOf(2));
			requestSender.doRequest(new SendCallback() {
				@Override
				public void onException(Throwable exception) {
					
				}
				@Override
				public void onCompleted() {
					
				}
				
			} , new ReceiveCallback () {
				
				

				@Override
				public void doReceiver(Receiver receiver,int sendId) throws Exception {
					try {
					// Reply checks run in order: respCode must be SUCCESS, sign must be present
					// and must equal a sign recomputed with the LAN key, and the body must be
					// non-empty. Any failure drops the reply without updating state.
					String respCode = receiver.getHeaderValue("respCode");
					if(respCode==null || respCode.length()==0) {
						//缺少 respCode
						return;
					}
					if(!"SUCCESS".equals(respCode)) {
						return ;
					}
					String sign = receiver.getHeaderValue("sign");//sign
					if(sign==null || sign.length()==0) {
						//缺少 sign
						return;
					}
					String checkSign = HMPNetDataSignTool.getSign(receiver, ServiceUtil.getServiceContext().getCarpark().getLan_sign_key());
					if(!sign.equals(checkSign)) {
						//签名校验不一致!
						return;
					}
								
					byte[] data = receiver.getData();
					if(data==null || data.length==0 || receiver.getDataLength()==0) {
						return ;
					}
					
					try {
						// Under testConn, a reply is ignored when the host already has a connected
						// state at a different address refreshed less than 2000 ms ago. For
						// example, a state at address A updated 1500 ms ago makes a reply from
						// address B be dropped; at 2500 ms it is accepted.
						if(testConn)
						{
							HostSate hostSate = ServiceUtil.getServiceContext().getOtherHostSateManager().getConnectedLanHostSate(remoteHostNo);
							if(hostSate!=null) {
								InetSocketAddress lanSocketAddress = hostSate.getLanSocketAddress();
								if(lanSocketAddress!=null) {
									if(!lanSocketAddress.equals(remoteHostAddress)) {
										if((ServiceUtil.getServiceContext().currentTimeMillis()-hostSate.getLanHostMills())<2000L) {
											return ;
										}
									}
								}
							}
						}
					
						// Only the receiver's data window, from its offset for its length, is
						// decoded as UTF-8.
						String json = new String(receiver.getData(),receiver.getDataOffset(),receiver.getDataLength(),"UTF-8");					
						Heartbeat result = GsonBuilder.create().fromJson(json, Heartbeat.class);
						ServiceUtil.getServiceContext().getOtherHostSateManager().updateLanHeartbeat(remoteHostNo,result.getLanVersion(), remoteHostAddress, result.getLanConnectedEqSatesMap());
					
						int httpPort = getIntValue(receiver,"httpPort",0);
						int httpsPort = getIntValue(receiver,"httpsPort",0);
						int socks5Port = getIntValue(receiver,"socks5Port",0);
						String ver = receiver.getHeaderValue("ver");
						String qrValue = receiver.getHeaderValue("qrValue");
						// A missing or empty qrValue defaults to Constants.YES_STR.
						if(qrValue==null || qrValue.length()==0) {
							qrValue = Constants.YES_STR;
						}
						String _connectWan = receiver.getHeaderValue("connectWan");
						boolean connectWan = _connectWan!=null && "true".equals(_connectWan);
						
						// The state is looked up after updateLanHeartbeat, so the ports, version,
						// WAN flag and QR value go onto whatever state that call leaves for the
						// host; if there is none, they are dropped.
						HostSate hostSate = ServiceUtil.getServiceContext().getOtherHostSateManager().getConnectedLanHostSate(remoteHostNo);
						if(hostSate!=null) {
							hostSate.setHttpPort(httpPort);
							hostSate.setHttpsPort(httpsPort);
							hostSate.setSocks5Port(socks5Port);
							hostSate.setVer(ver);
							hostSate.setConnectWan(connectWan);
							hostSate.setQrValue(qrValue);
						}
						if(host.getHost_type()!=null) {
							// Only for host type 3, each alwaysOpens entry is matched to local
							// equipment by number. The box value is set to true exactly when the
							// value equals YES_STR; unknown numbers and equipment whose action is
							// not an AlwaysOpenAction are skipped.
							if(host.getHost_type()==3) {
								if(result.getAlwaysOpens()!=null) {
									if(!result.getAlwaysOpens().isEmpty()) {
										for(Map.Entry<String, String> entry:result.getAlwaysOpens().entrySet()) {
											Equipment equipment = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(entry.getKey());
											if(equipment!=null) {
												if(equipment.getEquipmentAction() instanceof AlwaysOpenAction) {
													AlwaysOpenAction action = (AlwaysOpenAction)equipment.getEquipmentAction();
													action.setAlwaysOpenBoxValue(Constants.YES_STR.equals(entry.getValue()));
												}
											}
										}
									}
								}
							}
						}
						
					}catch(Exception ex) {
						
					}
					
					}catch(Exception e) {
						
					}
				}
				
				// Returns the default for an empty name, a null receiver, a missing or empty
				// header, or text that does not parse; "8080" gives 8080, "abc" gives 0.
				private int getIntValue(Receiver receiver,String name,int defaultValue) {
					if(name==null || name.length()==0) {
						return defaultValue;
					}
					if(receiver ==null) {
						return defaultValue;
					}
					try {
						String v = receiver.getHeaderValue(name);
						if(v==null || v.length()<=0) {
							return defaultValue;
						}
						return Integer.parseInt(v);
					}catch(Exception ex) {
						
					}
					return defaultValue;
				}
				
				@Override
				public void onWaitTimeout() throws Exception {
					
				}
				@Override
				public long getWaitTimeoutMills() {
					// The reply wait is 3000 ms; onWaitTimeout does nothing, so an unanswered host
					// simply gets no state update this round.
					return 3000;
				}
			});
		}catch(Exception ex) {
			ServiceLog.getLog().warn("发送心跳检测局域网主机" + hostNo+"异常!", ex);
		}
	}

	
	
	
	/**
	 * Runs the same configuration checks as sendHeartbeat, then sends one heartbeat per configured
	 * host. The local host and filtered hosts are dropped inside sendHeartbeat, and any failure
	 * here is logged with its message only.
	 */
	@Override
	public void run() {
		try {
			CarparkLocalConfig localHostConfig = ServiceUtil .getServiceContext().getCarparkLocalConfig();
			Carpark carpark = ServiceUtil.getServiceContext().getCarpark();
			if(localHostConfig==null) {
				return ;
			}
			if(localHostConfig.getHost_no()==null || localHostConfig.getHost_no().length()==0) {
				return ;
			}
			if(carpark==null) {
				return ;
			}
			if(carpark.getLan_sign_key()==null || carpark.getLan_sign_key().length()==0) {
				return ;
			}
			if(localHostConfig.getCarpark_deploy_type()==null) {
				return ;
			}
			if(ServiceUtil.getServiceContext().getDBConfigCache()==null) {
				return ;
			}
			Map<String, CarparkHost> hostsMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
			if(hostsMap==null) {
				return;
			}
			for(String hostNo:hostsMap.keySet()) {
				LanHeartBeatHandleAction.sendHeartbeat(hostNo);
			}
		}catch(Exception ex) {						
			ServiceLog.getLog().warn("检测局域网络异常! " + ex.getMessage());
		}		
	}

	
	
}
