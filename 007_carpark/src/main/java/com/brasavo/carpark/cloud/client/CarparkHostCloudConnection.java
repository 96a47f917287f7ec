/*
 * Runs the cloud link for a car-park server host. It decides from local config whether the link
 * may run, and asks a gateway over HTTP for the host to connect to. It then builds the signed,
 * encrypted connect message and keeps the link alive with heartbeat and token requests. Replies
 * update fields shared with the base class (upload domains, access token, token expiry) and the
 * carparkToken kept here, correct the system clock, and mark hosts online in the host-state
 * managers. Equipment states go out as codes "1"/"2"/"3", and other hosts' codes in heartbeat
 * replies are mapped back to EquipmentState names.
 */
package com.brasavo.carpark.cloud.client;

import com.brasavo.carpark.AuthInfo;
import com.brasavo.carpark.WanNetHostSelector;
import com.brasavo.carpark.cloud.CloudCometConnection;
import com.brasavo.carpark.cloud.CloudContext;
import com.brasavo.carpark.cloud.CloudDataConnection;
import com.brasavo.carpark.cloud.CloudDataProtocol;
import com.brasavo.carpark.cloud.CloudDataResponseCallback;
import com.brasavo.carpark.cloud.CloudWebsocketConnection;
import com.brasavo.carpark.cloud.DefaultCarparkCloudConnection;
import com.brasavo.carpark.dto.Carpark;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.action.AlwaysOpenAction;
import com.brasavo.carpark.equipment.driver.IceCameraTcpAction;
import com.brasavo.carpark.equipment.driver.ZSCameraAction;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.vo.HostEquipmentSate;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.HardWareInfo;
import com.brasavo.framework.HardWareUtils;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.http.HttpUtil;
import com.brasavo.framework.transfer.TransferCrypto;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Proxy;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Car-park server side of the cloud connection; it supplies identity, keys and message payloads,
 * and it handles the replies the cloud sends back.
 */
public class CarparkHostCloudConnection extends DefaultCarparkCloudConnection
{
	/**
	 * Connection name returned by getName; it is sent as "cn" to the gateway, as the name query
	 * parameter of the test URL, and as the protocol name of every message built here.
	 */
	final static String CARPARKHOST_CONN_NAME="caraprkhost";
	
	/**
	 * Car-park token set from the connect reply in handleConnectMap and replaced by each
	 * successful token reply; getCarparkToken exposes it only while a valid access token exists.
	 */
	private String carparkToken;
	
	
	public CarparkHostCloudConnection(CloudContext cloudContext) {
		super(cloudContext);
	}

	/**
	 * Returns true only when the local config and the local host record both exist and all three
	 * config values below match; any single mismatch keeps the link from running.
	 */
	@Override
	protected boolean checkIsValidRun() 
	{
		// 先判断车场服务器配置文件是否存在
		CarparkLocalConfig config = ServiceUtil.getServiceContext().getCarparkLocalConfig();
		if(config == null)
			return false;
		
		
		
		// 判断主机数据是否存在

		CarparkHost localhost = ServiceUtil.getServiceContext().getLocalHost();
		
		if(localhost == null)
			return false;
		
		//当前主机不是车场服务器
		if( 
				( ServiceUtil.getServiceContext().getCarparkLocalConfig().
					getHost_type().intValue() != 1 ||//不是云模式
					ServiceUtil.getServiceContext().getCarparkLocalConfig().
						getNet_mode().intValue() != 2 ||//不是广域网模式
					ServiceUtil.getServiceContext().getCarparkLocalConfig().//不是车场服务器
						getCarpark_deploy_type().intValue() != 1     ))
			return false;
		
		return true;
	}

	@Override
	public String getName() {
		return CARPARKHOST_CONN_NAME;
	}

	@Override
	public String getId() {
		
		// The returned id comes from the config, but a missing car-park record still makes it
		// null.
		Carpark carpark = ServiceUtil.getServiceContext().getCarpark();
		if(carpark == null)
			return null;
		
		CarparkLocalConfig config = ServiceUtil.getServiceContext().getCarparkLocalConfig();
		if(config == null)
			return null;
	
		return config.getCloud_host_id();
	}
	
	/**
	 * Returns a null or empty key unchanged. A 32-character key is used as plain text, and any
	 * other length is taken as cipher text and decrypted with the common key. If decryption fails,
	 * it logs and returns null without touching the config.
	 */
	public static String getSignKey(CarparkLocalConfig config)
	{ 
		if(config == null)
			return null;
		
		String signKey = config.getCloud_carpark_sign_key();
		if(signKey == null || signKey.length() == 0)
			return signKey;
		
		// 长度不是32位的密钥为密文，需要先解密
		if(signKey.length() != 32)
		{
			try
			{
				Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
				signKey = CryptoUtil.decrypt(signKey, "UTF-8", key, key.getAlgorithm());
				
				// Writes the plain key back into the config, so a later call skips decryption when
				// the plain key is 32 characters long.
				config.setCloud_carpark_sign_key(signKey);
			}
			catch(Exception ex)
			{
				ServiceLog.getLog().warn("车场云api秘钥配置错误！");
				return null;
			}
		}
		
		return signKey;
	}
	
	@Override
	public String getSignKey()
	{
		
		return getSignKey(ServiceUtil.getServiceContext().getCarparkLocalConfig());
	}

	
	@Override
	protected String obtianConnectHost() 
	{
		try
		{
			final String cn = getName();
			final String cd = getId();
			final String vc = RandomStringGenerator.getDefaultInstance().getNewString(16);
			
			TransferCrypto crypto = cloudContext.getCloudConnTransferCrypto();
			
			final String vb = crypto.encrypt(cn + "," + cd + "," + vc);
			
			String host = this.getObtainConnectDomain();
			String url ="http://" + host + "/core/common/gateway/webclient/conn/obtainConnectAddress.do";
			
			String result;
			
			// A LinkedHashMap keeps the request parameters in the order cn, cd, vc, vb.
			Map<String, String> paramMap = new LinkedHashMap<String, String>();
			paramMap.put("cn", cn);	
			paramMap.put("cd", cd);
			paramMap.put("vc", vc);
			paramMap.put("vb", vb);
			
			// The proxy is chosen per target host, and both HTTP timeouts are 6000 ms.
			Proxy proxy = WanNetHostSelector.getWanProxyHost(host).getProxy();
			result = HttpUtil.doRequest(url, null, paramMap, 6000, 6000, proxy);
			
			String vx = crypto.decrypt(result);

			String sx = "connectHost=";
			if(!vx.startsWith(sx))
				return null;
			
			return vx.substring(sx.length()).trim();
		}
		catch(Exception ex)
		{
			ServiceLog.getLog().warn("无法获取连接地址! " + ex.getMessage());
			return null;
		}
	}

	
	/**
	 * Sends a test request to the transfer endpoint and returns true only when the body is exactly
	 * "SUCCESS"; any exception counts as unreachable.
	 */
	@Override
	protected boolean canHttpConnectCloud(String host, boolean secureConnect) {
		try
		{
			String url =  ( (secureConnect ? "https://" : "http://") + host +  "/core/webclient/comet/transferconn?name=" + this.getName() + "&connParam=" + "testConn");
			Proxy proxy = WanNetHostSelector.getWanProxyHost(host).getProxy();
			String result = HttpUtil.doRequest(url, null, null, 6000, 6000, proxy);
			return "SUCCESS".equals(result);
		}
		catch(Exception ex)
		{			
			return false;
		}
	}

	/**
	 * Builds the connect message: hardware ids (null values become empty strings), OS name,
	 * licence serial or "trial" when not official, host number, auth mode, version, local IPv4
	 * addresses and equipment states. It is signed with getSignKey and encrypted with the context
	 * transfer crypto, and any exception is logged and gives an empty string.
	 */
	@Override
	public String getConnetParm() {
		
		try
		{
			AuthInfo authInfo = ServiceUtil.getServiceContext().getAuthInfo();

			HardWareInfo hardWarInfo = HardWareUtils.getHardWareInfo();
			
			Map<String, String> hostInfoMap = new LinkedHashMap<String, String>();

			hostInfoMap.put("motherboardSn", hardWarInfo.getMotherboardSn() == null ? "" : hardWarInfo.getMotherboardSn());
			hostInfoMap.put("hardDiskSn",  hardWarInfo.getHardDiskSn() == null ? "" : hardWarInfo.getHardDiskSn());
			hostInfoMap.put("mac",  hardWarInfo.getMac()  == null ? "" : hardWarInfo.getMac());
			hostInfoMap.put("cpuSn",  hardWarInfo.getCpuSn() == null ? "" : hardWarInfo.getCpuSn() );	
			hostInfoMap.put("osName",  System.getProperty("os.name"));

			Map<String, Object> requestMap = new LinkedHashMap<String, Object>();
			requestMap.put("sn", authInfo.isOfficial() ? authInfo.getSn() : "trial");
			requestMap.put("hostNo", ServiceUtil.getServiceContext().getLocalHost().getHost_no());
			requestMap.put("authMode", String.valueOf(authInfo.getAuthMode()));
			requestMap.put("hostInfo", hostInfoMap);
			
			requestMap.put("ver", ServiceUtil.getServiceContext().getVersion());
			
			// localIps uses the "iface:ip,ip;iface:ip" text from getLocalEthIpV4Value, and
			// eqStates is the JSON map of equipment codes, which is "{}" when none are reportable.
			requestMap.put("localIps", getLocalEthIpV4Value());
			requestMap.put("eqStates", getEqStateMapString());
			
			CloudDataProtocol protocol = new CloudDataProtocol();
			protocol.setId(getId());
			protocol.setName(getName());
			protocol.setCmd("connect");
			// The prefix plus a sequence number gives each connect message its own id.
			protocol.setMsgId("connect-" + ServiceUtil.getServiceContext().createLongSeq());
			protocol.setData(requestMap);
			protocol.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
			
			return protocol.toSendString(getSignKey(), cloudContext.getCloudConnTransferCrypto());
		}
		catch(Exception ex)
		{
			ServiceLog.getLog().warn("", ex);
			return "";
		}
	}

	/**
	 * Keeps the car-park token from the connect reply (null when absent), marks the configured
	 * server host online, and always reports success.
	 */
	@Override
	protected boolean handleConnectMap(Map<?, ?> connectMap) 
	{		
		this.carparkToken = (String) connectMap.get("carparkToken");
		
		setHostServerOnline();
		
		return true;
	}
	

	/**
	 * Sends a heartbeat only on a live connection. Equipment states, serial numbers and
	 * always-open channels are gathered in one pass, and each empty collection is left off the
	 * message.
	 */
	@Override
	protected void sendHeartBeat(final CloudDataConnection conn) {
		
		if(conn == null || !conn.isConnected())
			return;
		
		Map<String, String> seqNosMap = new HashMap<String, String>();
		
		Set<String> alwaysOpenList = new HashSet<String>();
		Map<String, String> cEqsMap = getEqStateMap(seqNosMap, alwaysOpenList);
		
		CarparkHostHeartBeat heartBeat = new CarparkHostHeartBeat();
		heartBeat.setVer(ServiceUtil.getServiceContext().getVersion());

		if(cEqsMap != null && !cEqsMap.isEmpty())
			heartBeat.setCeqs(cEqsMap);
		
		if(seqNosMap != null && !seqNosMap.isEmpty())
			heartBeat.setSerials(seqNosMap);
			
		if(alwaysOpenList != null && !alwaysOpenList.isEmpty())
			heartBeat.setOpenL(new ArrayList<String>(alwaysOpenList));
		
		// The local HTTP port is sent only when the HTTP service is running.
		if(ServiceUtil.getServiceContext().getHttpServiceServer() != null)
			heartBeat.setHttpPort(String.valueOf(ServiceUtil.getServiceContext().getHttpServiceServer().getPort()));
		
		heartBeat.setcMills(System.currentTimeMillis());
		heartBeat.setEqLocalIps(this.getLocalEthIpV4Value());
		
		CloudDataProtocol protocol = new CloudDataProtocol();
		protocol.setId(getId());
		protocol.setName(getName());
		protocol.setCmd("carparkHostRemoteService.heartBeat");
		protocol.setMsgId("heartbeat-" + ServiceUtil.getServiceContext().createLongSeq());
		protocol.setData(heartBeat);
		protocol.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
		
		try
		{
			// The callback waits up to 8000 ms for the response; a send failure is caught below
			// and only logged.
			conn.send(protocol, new CloudDataResponseCallback()
			{
				@Override
				public void onException(Throwable ex) {
					ServiceLog.getLog().warn("发送心跳异常: " + ex.getMessage());
				}

				@Override
				public void onWaitTimeout() {
					ServiceLog.getLog().warn("发送心跳响应超时: ");
				}

				@Override
				public void onResponse(CloudDataProtocol response) throws Exception {
					
					if(response.getData() == null)
					{
						ServiceLog.getLog().warn("心跳响应错误缺少数据！");
						return;
					}
					
					Map<?, ?> dataMap = (Map<?, ?>)response.getData();
					
					String responseCode = (String)dataMap.get("responseCode");
					
					if(responseCode == null || responseCode.length() == 0)
					{
						ServiceLog.getLog().warn("发送心跳响应错误 缺少响应码");
						return;
					}
					
					// Only "0" means success. A 501 with needReconnect destroys the connection so
					// it is rebuilt, and any other code is logged and the reply is ignored.
					if(!"0".equals(responseCode))
					{
						if("501".equals(responseCode) && dataMap.get("needReconnect") != null)
						{
							ServiceLog.getLog().info("服务器通知需要重新连接，这将重新进行连接...");
							conn.destroy();
							return;
						}
						else
						{
							ServiceLog.getLog().warn("发送心跳响应错误！错误：" + responseCode + ", " + dataMap.get("responseMsg") );
							return;
						}
					}
					
					long serverSystemMills = Long.parseLong(dataMap.get("serverSystemMills").toString());
					
					// Both upload domains are overwritten on every successful heartbeat, even when
					// the reply leaves them out.
					uploadDataDomains = (String)dataMap.get("uploadDataDomains");
					uploadPicDomains = (String)dataMap.get("uploadPicDomains");
					
					
					// Marks the connection active only if it has not been destroyed meanwhile, and
					// only for comet and websocket connections.
					if(!conn.isDestroy())
					{
						if(conn instanceof CloudCometConnection)
						{
							((CloudCometConnection)conn).updateActiveState();
						}
						else if(conn instanceof CloudWebsocketConnection)
						{
							((CloudWebsocketConnection)conn).updateActiveState();
						}
					}
					
					long now = System.currentTimeMillis();
					
					// 如果大于10秒，则需要更改本地时间
					if(Math.abs(now - serverSystemMills) > 10 * 1000)
					{
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						ServiceLog.getLog().warn("发现云服务器时间：" + df.format(new Date(serverSystemMills)) + ",与当前车场服务器系统时间：" + df.format(new Date(now)) + "存在误差，这将同步服务器时间");
						ServiceUtil.setSystemTime(new Date(serverSystemMills));
					}
					
					setHostServerOnline();
					
					// One try wraps the whole loop, so a bad entry (for example, a wrong type
					// cast) logs and stops processing the remaining hosts.
					try
					{
						Object otherConnectedHosts = dataMap.get("otherConnectedHosts");
						if(otherConnectedHosts != null)
						{
							List<?> list = (List<?>)otherConnectedHosts;
							for(Object o : list)
							{
								Map<?,?> rMap = (Map<?,?>)o;
								String ver = (String)rMap.get("ver");//其他主机版本
								String hostNo = (String)rMap.get("hostNo");//其他主机编号
								String localIps = (String)rMap.get("localIps");//其他主机本地IP
								String eqSates = (String)rMap.get("eqSates");//其他主机的设备或其他主机对外服务的通道状态"Map<String, String>的json字符串"
								
								// Entries are skipped when they have no host number, no config
								// cache, no local host number, the local host's own number, or a
								// host unknown to the local config.
								if(hostNo == null || hostNo.length() == 0 || ServiceUtil.getServiceContext().getDBConfigCache() == null)
									continue;
								
								String localHostNo = ServiceUtil.getServiceContext().getLocalHostNo();
								
								if(localHostNo == null || localHostNo.length() == 0 || localHostNo.equals(hostNo))
									continue;
								
								CarparkHost otherHost = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(hostNo);
								if(otherHost == null)//本地配置中没有的主机不做记录
									continue;
								
								// 解析IP到map中
								Map<String, Set<InetAddress>> localIpv4Map = new HashMap<String, Set<InetAddress>>();
	
								if(localIps != null && !localIps.isEmpty())
								{
									String[] vs = localIps.split(";");
									for(String pair : vs)
									{
										int x = pair.indexOf(':');
										if(x == -1)
											continue;
									
										String eth = pair.substring(0, x).trim();
										String[] ips = pair.substring(x + 1).split(",");
										
										for(String ip : ips)
										{
											ip = ip.trim();
											if(ip.length() == 0)
												continue;
											
											try
											{
												InetAddress address = InetAddress.getByName(ip);
									    		if(!address.isLoopbackAddress())
									    		{
									    			if (address instanceof Inet4Address)
									    			{
									    				Set<InetAddress> set = localIpv4Map.get(eth);
									    				if(set == null)
									    				{
									    					set = new HashSet<InetAddress>();
									    					localIpv4Map.put(eth, set);
									    				}

									    				set.add(address);
									    			}
									    		}	
											}
											catch(Exception ex)
											{}
										}
									}
								}
								
								Map<String, String> cloudConnectedEqSatesMap = new HashMap<String, String>();
								// Converts the other host's JSON state codes back to names: "2" ->
								// raised in place, "3" -> dropped in place, any other value ->
								// CONNECTED.
								if(eqSates != null && eqSates.length() > 0)
								{
									Map<?, ?> statesMap = (Map<?, ?>)GsonBuilder.create().fromJson(eqSates, HashMap.class);
									if(statesMap != null && !statesMap.isEmpty())
									{
										for(Map.Entry<?, ?> en : statesMap.entrySet())
										{
											if(en.getKey() == null || en.getValue() == null)
												continue;
											
											String eqNo = en.getKey().toString();
											String eqSt = en.getValue().toString();
											
											String v;
											if("2".equals(eqSt))
												v = EquipmentState.BARRIER_RAISED_IN_PLACE.name();
											else if("3".equals(eqSt))
												v = EquipmentState.BARRIER_DROPPED_IN_PLACE.name();
											else
												v = EquipmentState.CONNECTED.name();
											
											cloudConnectedEqSatesMap.put(eqNo, v);
										}
									}
								}
								
								// 更新其他主机云连接信息
								OtherHostSateManager otherHostSateManager = ServiceUtil.getServiceContext().getOtherHostSateManager();
								if(otherHostSateManager != null)
								{
									otherHostSateManager.updateCloudInfo(hostNo, ver, cloudConnectedEqSatesMap, localIpv4Map);
								}

								// 更新其他主机连接信息
								HostEquipmentSate hostState = new HostEquipmentSate();
								hostState.setExistUpgradeFile(0);
								hostState.setVersion(ver);
								hostState.setHostNo(hostNo);
								hostState.setProxyChNos(null);
								hostState.setEqSates(cloudConnectedEqSatesMap);
								
								ServiceUtil.getServiceContext().getHostEquipmentSateManager().setHostOnline(hostState);
							}
						}
					}
					catch(Exception ex)
					{
						ServiceLog.getLog().info("处理 otherConnectedHosts 结果异常！" + ex.getMessage());
					}
				}
				
			}, 8000);
		}
		catch(Exception e)
		{
			ServiceLog.getLog().info("发送心跳错误。。。" + e.getMessage());
		}
	}
	
	
	/**
	 * Marks the configured car-park server host online with this host's version and an empty
	 * equipment map; nothing happens when no server host is configured.
	 */
	private void setHostServerOnline()
	{
		CarparkHost serverHost = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
		
		if(serverHost != null)
		{
			HostEquipmentSate hostState = new HostEquipmentSate();
			hostState.setExistUpgradeFile(0);
			hostState.setVersion(ServiceUtil.getServiceContext().getVersion());
			Map<String, String> eqMap = Collections.emptyMap();
			
			hostState.setEqSates(eqMap);
			hostState.setHostNo(serverHost.getHost_no());//刷新服务器状态有关信息
			
			ServiceUtil.getServiceContext().getHostEquipmentSateManager().setHostOnline(hostState);
		}
	}
	
	/**
	 * Requests an access token by sending only hardware ids and OS name. On success it stores
	 * accessToken, carparkToken and the expiry time. Error handling and the 8000 ms wait match the
	 * heartbeat.
	 */
	@Override
	public void obtainAccessToken(final CloudDataConnection conn)
	{
		if(conn == null || !conn.isConnected())
			return;
		
		
		HardWareInfo hardWarInfo = HardWareUtils.getHardWareInfo();
		
		Map<String, String> hostInfoMap = new LinkedHashMap<String, String>();

		hostInfoMap.put("motherboardSn", hardWarInfo.getMotherboardSn() == null ? "" : hardWarInfo.getMotherboardSn());
		hostInfoMap.put("hardDiskSn",  hardWarInfo.getHardDiskSn() == null ? "" : hardWarInfo.getHardDiskSn());
		hostInfoMap.put("mac",  hardWarInfo.getMac()  == null ? "" : hardWarInfo.getMac());
		hostInfoMap.put("cpuSn",  hardWarInfo.getCpuSn() == null ? "" : hardWarInfo.getCpuSn() );	
		hostInfoMap.put("osName",  System.getProperty("os.name"));

		Map<String, Object> d = new HashMap<String, Object>();
		d.put("hostInfo", hostInfoMap);
						
		CloudDataProtocol protocol = new CloudDataProtocol();
		protocol.setId(getId());
		protocol.setName(getName());
		protocol.setCmd("carparkHostRemoteService.obtainToken");
		protocol.setMsgId("obtainToken-" + ServiceUtil.getServiceContext().createLongSeq());
		protocol.setData(d);
		protocol.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
		
		try
		{
			conn.send(protocol, new CloudDataResponseCallback()
			{
				@Override
				public void onException(Throwable ex) {
					ServiceLog.getLog().warn("获取token异常: " + ex.getMessage());
				}

				@Override
				public void onWaitTimeout() {
					ServiceLog.getLog().warn("获取token响应超时!");
				}

				@Override
				public void onResponse(CloudDataProtocol response) throws Exception {
					
					if(response.getData() == null)
					{
						ServiceLog.getLog().warn("获取token响应错误缺少数据！");
						return;
					}
					
					Map<?, ?> dataMap = (Map<?, ?>)response.getData();
					
					String responseCode = (String)dataMap.get("responseCode");
					
					if(responseCode == null || responseCode.length() == 0)
					{
						ServiceLog.getLog().warn("获取token响应错误 缺少响应码");
						return;
					}
					
					if(!"0".equals(responseCode))
					{
						if("501".equals(responseCode) && dataMap.get("needReconnect") != null)
						{
							ServiceLog.getLog().info("服务器通知需要重新连接，这将重新进行连接...");
							conn.destroy();
							return;
						}
						else
						{
							ServiceLog.getLog().warn("获取token响应错误！错误：" + responseCode + ", " + dataMap.get("responseMsg") );
							return;
						}
					}
					
					
					String token = (String)dataMap.get("token");
					String tokenTimeoutMins = (String)dataMap.get("tokenTimeoutMins");
					
					// Both token and timeout must be non-empty; otherwise nothing stored changes.
					if(token == null || token.length() == 0 || tokenTimeoutMins == null || tokenTimeoutMins.length() == 0)
					{
						ServiceLog.getLog().warn("获取token响应错误缺少数据");
						return;
					}
					
					accessToken = token;
					carparkToken = (String)dataMap.get("carparkToken");
					// Expiry uses the service context clock; for example, tokenTimeoutMins "30"
					// gives now + 1,800,000 ms. A non-numeric value throws from the callback
					// before any field after accessToken and carparkToken is set.
					validTokenTimeMills = ServiceUtil.getServiceContext().currentTimeMillis() 
						+ TimeUnit.MINUTES.toMillis(Long.parseLong(tokenTimeoutMins));
					
					if(!conn.isDestroy())
					{
						if(conn instanceof CloudCometConnection)
						{
							((CloudCometConnection)conn).updateActiveState();
						}
						else if(conn instanceof CloudWebsocketConnection)
						{
							((CloudWebsocketConnection)conn).updateActiveState();
						}
					}
					
					// Unlike the heartbeat, the picture upload domain is replaced only when the
					// reply includes it.
					String uploadPicDomainsValue = (String)dataMap.get("uploadPicDomains");
					if(uploadPicDomainsValue != null)
					{
						uploadPicDomains = uploadPicDomainsValue;
					}
				}
				
			}, 8000);
		}
		catch(Exception e)
		{
			ServiceLog.getLog().info("获取token错误。。。" + e.getMessage());
		}			
	}

	/**
	 * Passes null collectors, so no serial numbers or always-open channels are gathered; an empty
	 * result becomes "{}" rather than null.
	 */
	private String getEqStateMapString()
	{
		Map<String, String> map = getEqStateMap(null, null);
		
		if(map == null)
			map = new HashMap<String, String>();
		
		return GsonBuilder.create().toJson(map);
	}
	
	// 获取设备状态<设备编号,设备状态>，并可收集设备序列号与常开通道
	private Map<String, String> getEqStateMap(Map<String, String> seqNosMap, Set<String> alwaysOpenList)
	{
		Map<String, String> cEqsMap = null; 

		
		// 设备状态
		if(ServiceUtil.getServiceContext().getEquipmentManager() != null)
		{
			Enumeration<Equipment> eqs = ServiceUtil.getServiceContext().getEquipmentManager().getAllEquipments();
			while(eqs.hasMoreElements())
			{
				Equipment eq = eqs.nextElement();
				
				EquipmentState state = eq.getEquipmentState();
				
				
				if(state != null && EquipmentState.DISCONNECTED != state)
				{
					// 未连接的设备不给出状态
					//    连接或停止=1，上升中或上升到位=2，下降中或下降到位=3
					
					String v = null;
					
					if(EquipmentState.CONNECTED == state)
						v = "1";
					else if(EquipmentState.BARRIER_RAISING == state)
						v = "2";
					else if(EquipmentState.BARRIER_DROPPING == state)
						v = "3";
					else if(EquipmentState.BARRIER_RAISED_IN_PLACE == state)
						v = "2";
					else if(EquipmentState.BARRIER_DROPPED_IN_PLACE == state)
						v = "3";
					else if(EquipmentState.BARRIER_STOPPED == state)
						v = "1";
					
					// v stays null for states not listed above, and the result map is created only
					// on the first reportable state.
					if(v != null)
					{
						if(cEqsMap == null)
							cEqsMap = new HashMap<String, String>();
						
						cEqsMap.put(eq.getEquipmentNo(), v);
					}
				}
				
				String eq_serial_no = null;
				
				// Serial numbers come only from the two camera action types. Always-open channels
				// are added only when a collector is given and the action reports always-open, and
				// the set removes duplicate channel numbers.
				if(eq.getEquipmentAction() != null)
				{
					if(eq.getEquipmentAction() instanceof IceCameraTcpAction)
					{
						IceCameraTcpAction action = (IceCameraTcpAction)eq.getEquipmentAction();
						eq_serial_no = action.getEq_serial_no();
					}
					else if(eq.getEquipmentAction() instanceof ZSCameraAction)
					{
						ZSCameraAction action = (ZSCameraAction)eq.getEquipmentAction();
						eq_serial_no = action.getEq_serial_no();
					}
					else if(eq.getEquipmentAction() instanceof AlwaysOpenAction && alwaysOpenList != null)
					{
						AlwaysOpenAction action = (AlwaysOpenAction)eq.getEquipmentAction();
						if(action.isAlwaysOpen())
						{
							List<String> list = eq.getChannelNos();
							if(list != null && !list.isEmpty())
							{
								alwaysOpenList.addAll(list);
							}
						}
					}
				}
				
				// A serial is recorded only when it is non-empty and a collector map was passed.
				if(eq_serial_no != null && eq_serial_no.length() > 0 && seqNosMap != null)
					seqNosMap.put(eq.getEquipmentNo(), eq_serial_no);
			}
		}
		
		
		return cEqsMap;
	}
	
	
	public String getLocalEthIpV4Value()
	{
		Map<String, Set<String>> tMap = ServiceUtil.getServiceContext().obtainEthIpv4Map(true);
		
		StringBuilder sbr = new StringBuilder(128);
		
		if(tMap != null)
		{
			for(Map.Entry<String, Set<String>> en : tMap.entrySet())
			{
				if(sbr.length() > 0)
					sbr.append(';');
				
				sbr.append(en.getKey()).append(':');
				if(en.getValue() != null)
				{
					int i = 0;
					for(String v : en.getValue())
					{
						if(i > 0)
							sbr.append(',');
						
						sbr.append(v);
						
						i ++ ;
					}
				}
			}
		}
		
		return sbr.toString();
	}

	/**
	 * Returns the car-park's cloud id, but only when both the car-park record and the local config
	 * are loaded.
	 */
	@Override
	public String getCarparkConnId() {
		
		Carpark carpark = ServiceUtil.getServiceContext().getCarpark();
		if(carpark == null)
			return null;
		
		CarparkLocalConfig config = ServiceUtil.getServiceContext().getCarparkLocalConfig();
		if(config == null)
			return null;
	
		return carpark.getCloud_carpark_id();
	}

	@Override
	protected String getCarparkConnName() {
		return "carpark";
	}

	/**
	 * The car-park token is handed out only while the base class reports a valid access token;
	 * otherwise the result is null.
	 */
	@Override
	protected String getCarparkToken() {
		if(getValidAccessToken() != null)
			return carparkToken;
		
		return null;
	}

	@Override
	protected String getCarparkSignKey()
	{
		return getSignKey();
	}

	@Override
	protected TransferCrypto getCarparkTransferCrypto()
	{
		return getTransferCrypto();
	}

}
