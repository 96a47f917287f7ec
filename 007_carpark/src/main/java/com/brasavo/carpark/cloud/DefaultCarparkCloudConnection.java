/*
 * Keeps this car park host linked to the cloud server and sends requests over that link. start
 * schedules the class itself as a job: doRun first runs 6 s after start and then every 10 s. Each
 * run checks that the host is a server host with auth info, a cloud id and a sign key, then either
 * keeps a live connection going with a heartbeat or a token renewal, or builds a new one. To build
 * one it asks the gateway for a connect host, probes that host over HTTP, and uses a websocket
 * connection if a websocket test passes or a comet connection if not. The connection passes the
 * server's connect reply to handleConnectMessage, which stores the token, its expiry time, a
 * transfer crypto for this connection and the upload settings in fields that the upload and
 * payment methods read. Those methods send their own HTTP requests, and after destroy neither
 * doRun nor start does anything.
 */
package com.brasavo.carpark.cloud;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brasavo.carpark.AuthInfo;
import com.brasavo.carpark.ParkingSpace;
import com.brasavo.carpark.WanNetHostSelector;
import com.brasavo.carpark.cloud.cos.COSConfig;
import com.brasavo.carpark.dto.Carpark;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.remote.CloudMsgService;
import com.brasavo.carpark.vo.HostEquipmentSate;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.HardWareInfo;
import com.brasavo.framework.HardWareUtils;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.http.HttpUtil;
import com.brasavo.framework.transfer.TransferCrypto;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.client.WebSocketClient;

public class DefaultCarparkCloudConnection extends JobTask implements CarparkCloudConnection {
	
	/**
	 * Every protocol message and URL built here uses this as its connection name, read through
	 * getName.
	 */
	protected static final String CARPARK_CONN_NAME = "carpark";
	
	/**
	 * Holds the current link, or null. It is volatile so that send and isConnected can read it
	 * without taking the lock. doRun replaces it, and closeCloudDataConnection sets it back to
	 * null.
	 */
	protected volatile CloudDataConnection cloudDataConnection = null;
	
	/**
	 * Set once by destroy and never cleared. doRun, start and makesureWebSocketCleintStarted each
	 * check it first and stop early when it is set.
	 */
	protected volatile boolean destoryed = false;
	
	protected WebSocketClient client;
	
	/**
	 * Non-null from the time start schedules the job until destroy cancels it. isStarted reports
	 * on this field, and start uses it so that it never schedules the job twice.
	 */
	protected ScheduledFuture<?> job;
	
	/**
	 * Stays null until a connect reply is accepted. It is built from that reply's connKey, and
	 * uploadPic and the payment calls use it to encrypt and decrypt their data.
	 */
	protected CarparkCloudTransferCrypto carparkCloudTransferCrypto;
	
	protected CloudContext cloudContext;
	
	protected String accessToken;
	
	/**
	 * Expiry time of accessToken, on the service context's clock. getValidAccessToken and the
	 * renewal check in doRun compare against it.
	 */
	protected long validTokenTimeMills;
	
	/**
	 * Set to null when the latest connect reply carries no OSS config.
	 */
	protected CarparkUploadPicOssConfig ossConfig;
	
	/**
	 * Set to null when the latest connect reply carries no COS config.
	 */
	protected COSConfig cosConfig;
	
	/**
	 * Keeps the last host the gateway returned. A later failed lookup leaves it unchanged, so
	 * doRun can still connect to the previous host.
	 */
	protected volatile String connectDomain;
	
	/**
	 * A comma-separated host list from the connect reply. getDomain picks one of its entries at
	 * random for each request.
	 */
	protected volatile String uploadDataDomains;
	
	/**
	 * Comes from the connect reply, and heartbeat or token replies can replace it later. It is
	 * read through getDomain in the same way as the data domains.
	 */
	protected volatile String uploadPicDomains;
	
	/**
	 * Stays 2 until a connect reply carries a non-empty uploadPicMethod.
	 */
	protected volatile int uploadPicMethod = 2;
	/**
	 * Only sets up the client and stores the context. Nothing runs until start is called.
	 */
	public DefaultCarparkCloudConnection(CloudContext cloudContext){
		client = new WebSocketClient(new SslContextFactory());
		this.cloudContext = cloudContext;
	} 
	
	/**
	 * Returns true only when a local host is configured and its host_use is 2 or 3. Any other
	 * value, including a missing host, stops doRun early.
	 */
	protected boolean checkIsValidRun(){
		CarparkHost localhost = ServiceUtil.getServiceContext().getLocalHost();
		if(localhost==null)
			return false;
		boolean isServer = false;
		if(localhost.getHost_use().intValue()==2
		     ||localhost.getHost_use().intValue()==3){
			isServer = true;
		}
		
		if(!isServer){
			return false;
		}
		
		return true;
	}
	/**
	 * Runs once per scheduled tick, and a tick that returns early simply waits for the next one. A
	 * live connection whose id and key still match only gets a heartbeat or token renewal. A stale
	 * or failed connection is destroyed and a new one is built, so a single run never leaves two
	 * connections open.
	 */
	@Override
	protected void doRun() throws Exception {
		if(destoryed)
			return;
		if(!checkIsValidRun())
			return;
		if(ServiceUtil.getServiceContext().getAuthInfo()==null){
			return;
		}
		String connId = getId();
		String cloudSignKey = getSignKey();
		// An id or key shorter than 10 characters counts as not configured. A connection that is
		// still open is then dropped, so the host does not stay linked with settings that are no
		// longer valid.
		if(connId==null||connId.length()<10
				||cloudSignKey==null||cloudSignKey.length()<10){
			if(cloudDataConnection!=null&&cloudDataConnection.isConnected()){
				cloudDataConnection.destroy();
				cloudDataConnection = null;
			}
			return;
		}
		// If the carpark id or sign key was changed in the configuration, the open connection was
		// made with the old values. It is dropped so that the code below reconnects with the new
		// ones.
		if(cloudDataConnection!=null&&cloudDataConnection.isConnected()){
			if(!cloudDataConnection.getId().equals(connId)
					||!cloudDataConnection.getSignKey().equals(cloudSignKey)){
				cloudDataConnection.destroy();
				cloudDataConnection = null;
			}
		}
		if(cloudDataConnection!=null&&cloudDataConnection.isConnected()){
			long activTimeMills = 0;
			if(cloudDataConnection instanceof CloudCometConnection){
				activTimeMills = ((CloudCometConnection)cloudDataConnection).getActivTimeMills();
			}else if (cloudDataConnection instanceof CloudWebsocketConnection){
				activTimeMills = ((CloudWebsocketConnection)cloudDataConnection).getActivTimeMills();
			}
			// A connection inactive for 30 s or more is destroyed. For example, if it was last
			// active at 100000 ms and the clock now reads 130000 ms, the gap is 30000, so it is
			// destroyed and the next tick reconnects.
			if(ServiceUtil.getServiceContext().currentTimeMillis()-activTimeMills>=30000){
				ServiceLog.getLog().warn("检测到连接活动异常！这将强制断开连接!");
				cloudDataConnection.destroy();
				return;
			}
			// The token is renewed when it has 10 minutes or less left, or has expired. With 15
			// minutes left a heartbeat is sent; with 9 minutes left, or if the time has passed, a
			// new token is requested instead of a heartbeat.
			long cmi = ServiceUtil.getServiceContext().currentTimeMillis();
			if(cmi<validTokenTimeMills 
					&& (validTokenTimeMills - cmi)>TimeUnit.MINUTES.toMillis(10)){
				sendHeartBeat(cloudDataConnection);
			}else {
				obtainAccessToken(cloudDataConnection);
			}
			return;
		}
		
		// Destroys a connection that is not connected but also not yet destroyed, before a new one
		// replaces it.
		if((cloudDataConnection!=null&&!cloudDataConnection.isDestroy())){
			cloudDataConnection.destroy();
		}
		boolean checkDomain = true;
		// Asks the gateway for a fresh host on every reconnect. When that fails, the host from the
		// previous lookup in connectDomain is used.
		String connectHost = obtianConnectHost();
		if(connectHost!=null&&connectHost.length()>0){
			connectDomain = connectHost;
		}
		if(connectDomain==null||connectDomain.length()==0){
			ServiceLog.getLog().warn("无法找到合适的云端连接地址！请检查网络");
			return;
		}
		boolean useSecureConnectHttp = false;
		if(checkDomain){
			String connectDomian = getConnectCloudDomin();
			// Probes the host over plain HTTP. The probe must succeed before any websocket or
			// comet attempt is made.
			boolean canUseHttpConnectCloud = canHttpConnectCloud(connectDomian, useSecureConnectHttp);
			if(!canUseHttpConnectCloud){
				ServiceLog.getLog().warn("无法连接云端服务器！请检查网络");
				return;
			}
		}
		// destroy may have run while the HTTP calls above were waiting, so the flag is checked
		// again before the client is started.
		if(destoryed)
			return;
		// Waits up to about 5 s for the client to start. If it still has not started,
		// client.isStarted stays false and the comet path is used.
		makesureWebSocketCleintStarted();
		
		boolean canuseWebsocket = false;
		String connectDomian = getConnectCloudDomin();
		boolean mustUseSecureConnectWebsocket = false;
		if(client.isStarted()){
			// try plain websocket first, then wss for non-IPv4 hosts
			if(WebsocketCloudTest.testCanUseWebsockt(connectDomian, getName(), client, mustUseSecureConnectWebsocket)){
				canuseWebsocket = true;
			}else if(!WanNetHostSelector.isIpV4(connectDomian) && WebsocketCloudTest.testCanUseWebsockt(connectDomian, getName(), client, true)){					
				mustUseSecureConnectWebsocket = true;
				canuseWebsocket = true;
			}
		}
		// The new connection is stored in the field before connect is called. That way
		// handleConnectMessage and the next doRun can already see it while it is connecting.
		if(canuseWebsocket){
			CloudWebsocketConnection websocketConn = new CloudWebsocketConnection(this, connId, cloudSignKey);
			this.cloudDataConnection = websocketConn;
			String connPath = (mustUseSecureConnectWebsocket?"wss://":"ws://")+connectDomian+"/core/webclient/websocket/transferconn/"+getName()+"?connParam="+getConnetParm();
			websocketConn.connect(connPath, client);
			// A connect that neither succeeded nor cleaned up after itself is destroyed here. The
			// next tick then finds no connection and builds a new one.
			if(!websocketConn.isConnected()&&!websocketConn.isDestroy()){
				websocketConn.destroy();
			}
		}else{
			CloudCometConnection connection = new CloudCometConnection(this, connId, cloudSignKey);
			this.cloudDataConnection = connection;
			connection.connect();
			if(!connection.isConnected()&&!connection.isDestroy()){
				connection.destroy();
			}
		}
	}
	
	/**
	 * Returns true only when the test URL answers with exactly SUCCESS. A different body, or any
	 * exception during the request, gives false.
	 */
	protected boolean canHttpConnectCloud(String host,boolean secureConnect){
		try {
			String url = (secureConnect ? "https://":"http://")
					+host
					+ "/core/webclient/comet/transferconn?name="+getName()+"&connParam=testConn";
			String result = HttpUtil.doRequest(url, null,null);
			if("SUCCESS".equals(result)){
				return true;
			}
			return false;
		} catch (Exception ex) {
		}
		return false;
	}
	
	/**
	 * Reads the volatile field once into a local, so the check and the send both use the same
	 * connection. When no connection is up, the error goes to the callback if one is given and to
	 * the log otherwise.
	 */
	@Override
	public void send(CloudDataProtocol dataRequest,
			CloudDataResponseCallback responseCallback, long waitResposeTimeout) {
		CloudDataConnection cloudDataConnection0 = cloudDataConnection;
		if(cloudDataConnection0!=null&&cloudDataConnection0.isConnected()){
			cloudDataConnection0.send(dataRequest, responseCallback, waitResposeTimeout);
		}else{
			if(responseCallback!=null)
				responseCallback.onException(new IOException("send error! not connect cloud server!"));
			else
				ServiceLog.getLog().warn("send error! not connect cloud server!");
		}
	}
	/**
	 * Synchronized so that destroy and other callers cannot close the same connection at the same
	 * time. Exceptions from destroy are ignored so that shutdown can continue.
	 */
	protected synchronized void closeCloudDataConnection(){
		try {
			CloudDataConnection cloudDataConnection0 = cloudDataConnection;
			if(cloudDataConnection0!=null){
				cloudDataConnection0.destroy();
				cloudDataConnection = null;
			}
		} catch (Exception e) {
		}
	}


	/**
	 * Runs only once. It cancels the job first so that no new doRun starts, then closes the
	 * connection, then stops and destroys the websocket client. Failures in the client steps are
	 * ignored.
	 */
	@Override
	public synchronized void destroy() {
		if(!destoryed){
			destoryed = true;
			if(job!=null){
				job.cancel(true);
				job = null;
			}
			closeCloudDataConnection();
			try {
				if(client.isStarted()||client.isStarting()){
					client.stop();
				}
			} catch (Exception e) {
			}
			try {
				client.destroy();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Starts the client if it is neither started nor starting, then checks every 500 ms up to 10
	 * times. It returns whether or not the client finished starting, and callers must check
	 * client.isStarted themselves.
	 */
	protected void makesureWebSocketCleintStarted(){
		try {
			if(destoryed)
				return;
			if(client.isStarted()){
				return;
			}
			if(!client.isStarting()){
				client.start();
			}
			if(client.isStarting()){
				for(int i=0;i<10;i++){
					Thread.sleep(500);
					if(!client.isStarting()&&client.isStarted())
						return;
				}
				
				return;
			}
		} catch (Exception ex) {
			ServiceLog.getLog().error("启动websocketclient异常!"+ex.getMessage());
		}
	}
	/**
	 * Synchronized, and the job check means repeated calls schedule the job only once. The client
	 * is also started here, so the first doRun usually finds it already running. A failure to
	 * start is logged, and makesureWebSocketCleintStarted tries again later.
	 */
	@Override
	public synchronized void start() {
		if(destoryed)
			return;
		if(job!=null)
			return;
		this.job = ServiceUtil.getServiceContext().schedule(this,  6000,
				10000, TimeUnit.MILLISECONDS);
		if(!client.isStarted()&&!client.isStarting()){
			try {
				client.start();
			} catch (Exception e) {
				ServiceLog.getLog().error("启动websocketclient异常!"+e.getMessage());
			}
		}
		
		
	}


	@Override
	public boolean isDestroy() {
		return destoryed;
	}


	@Override
	public boolean isConnected() {
		CloudDataConnection c = cloudDataConnection;
		if(c!=null&&c.isConnected()){
			return true;
		}
		return false;
	}


	/**
	 * True from the time start schedules the job until destroy runs.
	 */
	@Override
	public boolean isStarted() {
		if(isDestroy())
			return false;
		if(job!=null)
			return true;
		return false;
	}


	/**
	 * Returns null until the first gateway lookup succeeds.
	 */
	@Override
	public String getConnectCloudDomin() {
		
		return connectDomain;
	}

	/**
	 * This gateway domain is used for the host lookup. The scan-pay query and cancel calls fall
	 * back to it when needed.
	 */
	@Override
	public String getObtainConnectDomain() {
		return ServiceUtil.getCloudConnectDomain();
	}
	
	@Override
	public String getName() {
		return CARPARK_CONN_NAME;
	}

	/**
	 * Returns a null or empty key unchanged. A 32-character key is used as it is. A key of any
	 * other length is decrypted with the common key and stored back on the Carpark, so if the
	 * result is 32 characters long, later calls skip the decryption. A failed decryption gives
	 * null, and doRun treats null as not configured.
	 */
	@Override
	public String getSignKey() {
		Carpark carpark = ServiceUtil.getServiceContext().getCarpark();
		if(carpark==null)
			return null;
		String signKey = carpark.getCloud_carpark_sign_key();
		if(signKey==null||signKey.length()==0)
			return signKey;
		if(signKey.length()!=32){
			//通用算法加密
			try {
				Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
				signKey = CryptoUtil.decrypt(signKey, "UTF-8", key, key.getAlgorithm());
				carpark.setCloud_carpark_sign_key(signKey);
			} catch (Exception ex) {
				ServiceLog.getLog().warn("车场云api秘钥配置错误！");
				return null;
			}
		}
		return signKey;
	}
 
	@Override
	public CloudReceiveClassManager getCloudReceiveClassManager() {
		return cloudContext.getCloudReceiveClassManager();
	}

	@Override
	public String getResponseEndFlag() {
		return cloudContext.getResponseEndFlag();
	}

	@Override
	public String getId() {
		Carpark carpark = ServiceUtil.getServiceContext().getCarpark();
		if(carpark==null)
			return null;
		return carpark.getCloud_carpark_id();
	}

	@Override
	public CloudServiceAction getCloudServiceAction(String requestCmd) {
		return cloudContext.getCloudServiceActionManager().getServiceAction(requestCmd);
	}

	@Override
	public CloudContext getCloudContext() {
		return cloudContext;
	}

	/**
	 * Builds the signed connect request that doRun puts in the websocket URL. The sn field is the
	 * real serial only for official auth and is trial otherwise. A missing hardware value becomes
	 * an empty string. Any exception is logged and gives an empty string.
	 */
	@Override
	public String getConnetParm() {
		try {
			AuthInfo authInfo = ServiceUtil.getServiceContext().getAuthInfo();
			
			HardWareInfo hardWarInfo = HardWareUtils.getHardWareInfo();
			Map<String, String> hostInfoMap =  new LinkedHashMap<String, String>();
			hostInfoMap.put("motherboardSn", hardWarInfo.getMotherboardSn()==null?"":hardWarInfo.getMotherboardSn());
			hostInfoMap.put("hardDiskSn", hardWarInfo.getHardDiskSn()==null?"":hardWarInfo.getHardDiskSn());
			hostInfoMap.put("mac", hardWarInfo.getMac()==null?"":hardWarInfo.getMac());
			hostInfoMap.put("cpuSn", hardWarInfo.getCpuSn()==null?"":hardWarInfo.getCpuSn());
			hostInfoMap.put("osName", System.getProperty("os.name"));
			
			Map<String,Object> requestMap = new LinkedHashMap<String, Object>();
			requestMap.put("sn", authInfo.isOfficial()?authInfo.getSn():"trial");
			requestMap.put("hostNo", ServiceUtil.getServiceContext().getLocalHost().getHost_no());
			
			requestMap.put("authMode", String.valueOf(authInfo.getAuthMode()));
			
			requestMap.put("hostInfo", hostInfoMap);
			requestMap.put("ver", ServiceUtil.getServiceContext().getVersion());
			
			CloudDataProtocol protocol = new CloudDataProtocol();
			protocol.setId(getId());
			protocol.setName(getName());
			protocol.setCmd("connect");
			protocol.setMsgId("connect-"+ServiceUtil.getServiceContext().createLongSeq());
			
			protocol.setData(requestMap);
			protocol.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
			
			return protocol.toSendString(getSignKey(), cloudContext.getCloudConnTransferCrypto());
		} catch (Exception ex) {
			ServiceLog.getLog().warn("", ex);
			return "";
		}
	}

	/**
	 * Checks the server's first message in order: error prefix, parse, command, id, name, data,
	 * response code and required fields. Any failure, or any exception, returns false. Only after
	 * all checks pass does it store the token, crypto and upload settings, then hand the decision
	 * to handleConnectMap.
	 */
	@Override
	public boolean handleConnectMessage(String message,CloudDataConnection conn) {
		try {
			// The server reports an error as plain text starting with ERROR:, without any protocol
			// wrapper.
			if(message.startsWith("ERROR:")){
				//服务器错误
				ServiceLog.getLog().warn("连接云服务器失败！原因:"+message);
				return false;
			}
			
			CloudDataProtocol p;
			try {
				// Parses the reply with the sign key and the context's shared crypto, because this
				// connection's own crypto only exists once the reply has been accepted.
				p = CloudDataProtocol.parse(
						message,
						getSignKey(), cloudContext.getCloudConnTransferCrypto(), null);
			} catch (ParseException e) {
				ServiceLog.getLog().warn("服务器发送无法解析的数据！"+e.getMessage());
				return false;
			}
			// The first message must be the connect reply: the command is connect followed by the
			// end flag from the context. A message with any other command fails the connection.
			if(!("connect"+getResponseEndFlag()).equals(p.getCmd())){
				ServiceLog.getLog().warn("服务器必须先发送连接成功数据！但是收到："+p.getCmd());
				return false;
			}
			
			/**验证id，name */
			if(!this.getId().equals(p.getId())){
				ServiceLog.getLog().warn("服务器返回数据的id错误！服务器返回id："+p.getId());
				return false;
			}
			if(!this.getName().equals(p.getName())){
				ServiceLog.getLog().warn("服务器返回数据的name错误！服务器返回name："+p.getName());
				return false;
			}
			/**
			 * 验证业务相关信息
			 */
			if(p.getData()==null){
				ServiceLog.getLog().warn("连接结果数据未返回");
				return false;
			}
			Map<?,?> connectMap = (Map<?, ?>)p.getData();
			String responseCode = (String)connectMap.get("responseCode");
			if(responseCode==null||responseCode.length()==0){
				ServiceLog.getLog().warn("连接结果缺少数据");
				return false;
			}
			// Only a response code of "0" is accepted. Any other code is logged together with the
			// server's responseMsg.
			if(!("0".equals(responseCode))){
				ServiceLog.getLog().warn("连接失败！错误："+responseCode+", "+connectMap.get("responseMsg"));
				return false;
			}
			
			String token = (String)connectMap.get("token");
			String tokenTimeoutMins = (String)connectMap.get("tokenTimeoutMins");
			String connKey = (String)connectMap.get("connKey");
			// token, tokenTimeoutMins and connKey must all be present and non-empty. If any one is
			// missing, nothing is stored and false is returned.
			if(token==null||token.length()==0||tokenTimeoutMins==null||tokenTimeoutMins.length()==0||connKey==null||connKey.length()==0){
				ServiceLog.getLog().warn("连接结果缺少数据");
				return false;
			}
			
			if(conn instanceof CloudCometConnection){
				String requestPath = (String)connectMap.get("requestPath");
				if(requestPath==null||requestPath.length()==0){
					ServiceLog.getLog().warn("连接结果缺少数据");
					return false;
				}
				if(!requestPath.startsWith("/")){
					requestPath = "/"+requestPath;
				}
				String cometRequestURL = "http://"+getConnectCloudDomin()+requestPath;
				((CloudCometConnection)conn).setCometRequestURL(cometRequestURL);
			}
			
			// From here on, the crypto for this connection replaces any earlier one, so uploads
			// and payments use the key from the latest connect.
			carparkCloudTransferCrypto = new CarparkCloudTransferCrypto(BytesTool.unCompress(connKey));
			
			accessToken = token;
			// tokenTimeoutMins is a number of minutes given as a string. For example, "120" with
			// the clock at T gives an expiry of T plus 7,200,000 ms. A value that is not a number
			// throws, and the catch below turns that into false.
			validTokenTimeMills = ServiceUtil.getServiceContext().currentTimeMillis()+TimeUnit.MINUTES.toMillis(Long.parseLong(tokenTimeoutMins));
			uploadDataDomains = (String)connectMap.get("uploadDataDomains");
			
			checkAndLoadUploadPicInfo(connectMap);//必须要先收集完数据再来处理业务
			
			if(handleConnectMap(connectMap)){
				return true;
			}else{
				
				return false;
			}
		} catch (Exception ex) {
			ServiceLog.getLog().warn("", ex);
			return false;
		}
	}
	
	/**
	 * Overwrites uploadPicDomains every time, even with null. uploadPicMethod keeps its old value
	 * when the reply has none. A value that is not a number throws up to handleConnectMessage,
	 * which then fails the connect.
	 */
	protected void checkAndLoadUploadPicInfo(Map<?,?> connectMap){
		checkAndLoadOssConfig(connectMap);
		checkAndLoadCosConfig(connectMap);
		
		uploadPicDomains = (String)connectMap.get("uploadPicDomains");
		String uploadPicMethodStr = (String)connectMap.get("uploadPicMethod");
		if(uploadPicMethodStr!=null&&uploadPicMethodStr.length()>0){
			uploadPicMethod = Integer.parseInt(uploadPicMethodStr);
		}
	}
	
	/**
	 * Replaces ossConfig completely on each connect and clears it when the reply has no config.
	 * The secret is uncompressed from the reply and read as UTF-8, with the platform default
	 * charset used if UTF-8 is not supported.
	 */
	protected void checkAndLoadOssConfig(Map<?,?> connectMap){
		Map<?,?> uploadPicOssConfig = (Map<?, ?>)connectMap.get("uploadPicOssConfig");
		if(uploadPicOssConfig==null||uploadPicOssConfig.isEmpty()){
			ossConfig = null;
		}else{
			CarparkUploadPicOssConfig newOssConfig = new CarparkUploadPicOssConfig();
			newOssConfig.setAccessKeyId((String)uploadPicOssConfig.get("accessKeyId"));
			String keySecret = (String)uploadPicOssConfig.get("accessKeySecret");
			String accessKeySecret;
			try {
				accessKeySecret = new String(BytesTool.unCompress(keySecret),"UTF-8");
			} catch (UnsupportedEncodingException e) {
				accessKeySecret = new String(BytesTool.unCompress(keySecret));
			}
			newOssConfig.setAccessKeySecret(accessKeySecret);
			newOssConfig.setBasicPath((String)uploadPicOssConfig.get("basicPath"));
			newOssConfig.setBucket((String)uploadPicOssConfig.get("bucket"));
			newOssConfig.setDomain((String)uploadPicOssConfig.get("domain"));
			ossConfig = newOssConfig;
		}
	}
	
	/**
	 * Works like the OSS loader but reads the key under seretKey, exactly as that key appears in
	 * the reply map. When the reply gives no domain, generateDomain supplies one from the config's
	 * own fields.
	 */
	protected void checkAndLoadCosConfig(Map<?,?> connectMap){
		Map<?,?> uploadPicCosConfig = (Map<?, ?>)connectMap.get("uploadPicCosConfig");
		if(uploadPicCosConfig==null||uploadPicCosConfig.isEmpty()){
			cosConfig = null;
		}else{
			COSConfig newCosConfig = new COSConfig();
			newCosConfig.setSecretId((String)uploadPicCosConfig.get("secretId"));
			String keySecret = (String)uploadPicCosConfig.get("seretKey");
			String accessKeySecret;
			try {
				accessKeySecret = new String(BytesTool.unCompress(keySecret),"UTF-8");
			} catch (UnsupportedEncodingException e) {
				accessKeySecret = new String(BytesTool.unCompress(keySecret));
			}
			newCosConfig.setSeretKey(accessKeySecret);
			newCosConfig.setRegion((String)uploadPicCosConfig.get("region"));
			newCosConfig.setBucket((String)uploadPicCosConfig.get("bucket"));
			newCosConfig.setBasicPath((String)uploadPicCosConfig.get("basicPath"));
			newCosConfig.setDomain((String)uploadPicCosConfig.get("domain"));
			newCosConfig.setStorageClass((String)uploadPicCosConfig.get("storageClass"));
			if(newCosConfig.getDomain()==null||newCosConfig.getDomain().length()==0){
				newCosConfig.setDomain(newCosConfig.generateDomain());
			}
			cosConfig = newCosConfig;
		}
	}
	
	@Override
	public COSConfig getCarparkUploadPicCosConfig() {
		return cosConfig;
	}

	/**
	 * A hook called last in handleConnectMessage. Returning false fails the connect after the
	 * token and configs have already been stored.
	 */
	protected boolean handleConnectMap(Map<?,?> connectMap){
		return true;
	}

	@Override
	public CarparkUploadPicOssConfig getCarparkUploadPicOssConfig() {
		return ossConfig;
	}

	@Override
	public TransferCrypto getTransferCrypto() {
		return carparkCloudTransferCrypto;
	}

	/**
	 * Returns the token only while the clock is before its expiry, and null after that or if no
	 * token has been stored yet.
	 */
	@Override
	public String getValidAccessToken() {
		long cmi = ServiceUtil.getServiceContext().currentTimeMillis();
		if(cmi<validTokenTimeMills){
			return accessToken;
		}
		return null;
	}

	/**
	 * Sends a random 16-character value, vc, together with its encrypted form, vb, to the gateway.
	 * The reply is decrypted and must start with connectHost=. For example, a decrypted reply of
	 * connectHost= h1:80 gives h1:80. Any other reply gives null, and so does any exception.
	 */
	protected String obtianConnectHost(){
		try {
			String vc = RandomStringGenerator.getDefaultInstance().getNewString(16);
			TransferCrypto crypto = cloudContext.getCloudConnTransferCrypto();
			String vb = crypto.encrypt(vc);
			
			String url = new StringBuilder(100+vc.length()+vb.length())
					.append("http://").append(getObtainConnectDomain())
				.append("/core/gateway/carpark/obtianConnectAddress?")
					.append("vc=").append(vc)
				.append("&vb=").append(vb)
					.toString();
			
			String result = HttpUtil.doRequest(url, null,null);
			String vx = crypto.decrypt(result);
			String sx = "connectHost=";
			if(!vx.startsWith(sx)){
				return null;
			}
			return vx.substring(sx.length()).trim();
		} catch (Exception ex) {
			ServiceLog.getLog().warn("无法获取连接地址! "+ex.getMessage());
			return null;
		}
	}
	
	/**
	 * Reports spaces and equipment state to the server and does nothing when there is no live
	 * connection. Only level-1 areas are added up. For example, two level-1 areas with 100 and 50
	 * spaces and 20 and 5 free send total 150 and remain 25.
	 */
	protected void sendHeartBeat(CloudDataConnection conn){
		if(conn==null||!conn.isConnected())
			return;
		CarparkHeartBeat heartBeat = new CarparkHeartBeat();
		heartBeat.setVer(ServiceUtil.getServiceContext().getVersion());
		Map<String, CarparkHost> hostMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
		Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
		int total = 0;
		int reamin = 0;
		ParkingSpace space = ParkingSpace.getInstance();
		if(areaMap!=null&&!areaMap.isEmpty()){
			for(CarparkArea a:areaMap.values()){
				if(a.getArea_level().intValue()!=1)
					continue;
				total+=space.getToatalSpace(a.getArea_no());
				reamin+=space.getRemainSpace(a.getArea_no());
			}
		}
		
		heartBeat.setTotal(total);
		heartBeat.setRemain(reamin);
		
		// hnos has a list for each host whose equipment state is known, even when that list is
		// empty. The lists hold the host's proxy channel numbers.
		Map<String,List<String>> hnos = new HashMap<String,List<String>>();
		Map<String,String> eqs = new HashMap<String,String>();
		if(hostMap!=null&&!hostMap.isEmpty()){
			for(CarparkHost host:hostMap.values()){
				HostEquipmentSate state = ServiceUtil.getServiceContext().getHostEquipmentSateManager().getHostEquipmentSate(host.getHost_no());
				if(state==null)
					continue;
				List<String> list = hnos.get(host.getHost_no());
				if(list==null){
					list = new LinkedList<String>();
					hnos.put(host.getHost_no(), list);
				}
				
				List<String> pl = state.getProxyChNos();
				if(pl!=null&&!pl.isEmpty())
					list.addAll(pl);
				
				Map<String, String> eqStates = state.getEqSates();
				if(eqStates==null||eqStates.isEmpty())
					continue;
				// Keys or values that are null or empty are skipped, and so is equipment in the
				// DISCONNECTED state. The other states map to 1 (connected or barrier stopped), 2
				// (raising or raised) and 3 (dropping or dropped).
				for(Map.Entry<String, String> e:eqStates.entrySet()){
					if(e.getKey()==null||e.getKey().length()<=0)
						continue;
					if(e.getValue()==null||e.getValue().length()<=0)
						continue;
					if(EquipmentState.DISCONNECTED.name().equals(e.getValue()))
						continue;
 					String v = null;
					if(EquipmentState.CONNECTED.name().equals(e.getValue())){
						v = "1";
					}else if(EquipmentState.BARRIER_RAISING.name().equals(e.getValue())){
						v = "2";
					}else if(EquipmentState.BARRIER_DROPPING.name().equals(e.getValue())){
						v = "3";
					}else if(EquipmentState.BARRIER_RAISED_IN_PLACE.name().equals(e.getValue())){
						v = "2";
					}else if(EquipmentState.BARRIER_DROPPED_IN_PLACE.name().equals(e.getValue())){
						v = "3";
					}else if(EquipmentState.BARRIER_STOPPED.name().equals(e.getValue())){
						v = "1";//闸停
					}
					eqs.put(e.getKey(), v);
				}
			}
		}
		heartBeat.setHnos(hnos);
		heartBeat.setEqs(eqs);		
		
		// Uses the local system clock, not the service context's clock, because the server uses
		// this time to check clock offset.
		heartBeat.setcMills(System.currentTimeMillis());
		
		CloudDataProtocol protocol = new CloudDataProtocol();
		protocol.setId(getId());
		protocol.setName(getName());
		protocol.setCmd("carparkRemoteService.heartBeat");
		protocol.setMsgId("heartbeat-"+ServiceUtil.getServiceContext().createLongSeq());
		protocol.setData(heartBeat);
		
		protocol.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
		
		// Waits 8000 ms for a reply. Any exception while sending is logged, and the next tick
		// simply sends another heartbeat.
		try {
			conn.send(protocol, new CloudDataResponseCallback() {

				@Override
				public void onException(Throwable ex) {
					ServiceLog.getLog().warn("发送心跳异常: "+ex.getMessage());
				}

				@Override
				public void onWaitTimeout() {
					ServiceLog.getLog().warn("发送心跳响应超时: ");
				}

				@Override
				public void onResponse(CloudDataProtocol response) throws Exception {
					if(response.getData()==null){
						ServiceLog.getLog().warn("心跳响应错误缺少数据！");
						return;
					}
					Map<?,?> dataMap = (Map<?,?>)response.getData();
					String responseCode = (String)dataMap.get("responseCode");
					if(responseCode==null||responseCode.length()==0){
						ServiceLog.getLog().warn("发送心跳响应错误 缺少响应码");
						return;
					}
					if(!("0".equals(responseCode))){
						ServiceLog.getLog().warn("发送心跳响应错误！错误："+responseCode+", "+dataMap.get("responseMsg"));
						return;
					}
					
					// serverSystemMills must be present. If it is missing, toString throws inside
					// the callback before the connection's active state is updated.
					long serverSystemMills = Long.parseLong(dataMap.get("serverSystemMills").toString());
					if(!conn.isDestroy()){
						if(conn instanceof CloudCometConnection){
							((CloudCometConnection)conn).updateActiveState();
						}else if (conn instanceof CloudWebsocketConnection){
							((CloudWebsocketConnection)conn).updateActiveState();
						}
					}
					
					long now = System.currentTimeMillis();
					// When the local clock differs from the server clock by more than 10 s, the
					// system time is set to the server's. For example, server 1,000,000 ms and
					// local 1,012,000 ms differ by 12,000 ms, so the clock is reset.
					if(Math.abs(now-serverSystemMills)>10000){
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						ServiceLog.getLog().warn("发现云服务器时间："+df.format(new Date(serverSystemMills))+",与当前车场服务器系统时间："+df.format(new Date(now))+"存在误差，这将同步服务器时间");
						ServiceUtil.setSystemTime(new Date(serverSystemMills));
					}
					
					String picDomains = (String)dataMap.get("uploadPicDomains");
					// A reply without uploadPicDomains keeps the current list, and only a non-null
					// value replaces it.
					if(picDomains!=null){
						uploadPicDomains = picDomains;
					}
				}
				
			}, 8000);
		} catch (Exception e) {
			ServiceLog.getLog().warn("发送心跳错误。。。"+e.getMessage());
		}
	}

	@Override
	public int getUploadPicMethod() {
		return uploadPicMethod;
	}
	
	@Override
	public CloudDataConnection getLocalCloudDataConnection() {
		return cloudDataConnection;
	}
	
	/**
	 * Asks the server over the live connection for a new token and returns at once. The token is
	 * stored only when the reply arrives in the callback, so callers see it only on a later call.
	 */
	@Override
	public void obtainAccessToken(CloudDataConnection conn) {
		if(conn==null||!conn.isConnected()){
			return;
		}
		HardWareInfo hardWarInfo = HardWareUtils.getHardWareInfo();
		
		Map<String, String> hostInfoMap =  new LinkedHashMap<String, String>();
		hostInfoMap.put("motherboardSn", hardWarInfo.getMotherboardSn()==null?"":hardWarInfo.getMotherboardSn());
		hostInfoMap.put("hardDiskSn", hardWarInfo.getHardDiskSn()==null?"":hardWarInfo.getHardDiskSn());
		hostInfoMap.put("mac", hardWarInfo.getMac()==null?"":hardWarInfo.getMac());
		hostInfoMap.put("cpuSn", hardWarInfo.getCpuSn()==null?"":hardWarInfo.getCpuSn());
		hostInfoMap.put("osName", System.getProperty("os.name"));
		
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("hostInfo", hostInfoMap);
		
		CloudDataProtocol protocol = new CloudDataProtocol();
		protocol.setId(getId());
		protocol.setName(getName());
		protocol.setCmd("carparkRemoteService.obtainToken");
		protocol.setMsgId("obtainToken-"+ServiceUtil.getServiceContext().createLongSeq());
		protocol.setData(data);
		
		protocol.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
		
		try {
			conn.send(protocol, new CloudDataResponseCallback() {

				@Override
				public void onException(Throwable ex) {
					ServiceLog.getLog().warn("获取token异常: "+ex.getMessage());
				}

				@Override
				public void onWaitTimeout() {
					ServiceLog.getLog().warn("获取token响应超时!");
				}

				@Override
				public void onResponse(CloudDataProtocol response) throws Exception {
					if(response.getData()==null){
						ServiceLog.getLog().warn("获取token响应错误缺少数据！");
						return;
					}
					Map<?,?> dataMap = (Map<?,?>)response.getData();
					String responseCode = (String)dataMap.get("responseCode");
					if(responseCode==null||responseCode.length()==0){
						ServiceLog.getLog().warn("获取token响应错误 缺少响应码");
						return;
					}
					if(!("0".equals(responseCode))){
						ServiceLog.getLog().warn("获取token响应错误！错误："+responseCode+", "+dataMap.get("responseMsg"));
						return;
					}
					
					String token = (String)dataMap.get("token");
					String tokenTimeoutMins = (String)dataMap.get("tokenTimeoutMins");
					// Both token and tokenTimeoutMins must be present, or the old token and expiry
					// stay unchanged.
					if(token==null||token.length()==0||tokenTimeoutMins==null||tokenTimeoutMins.length()==0){
						ServiceLog.getLog().warn("获取token响应错误缺少数据");
						return;
					}
					accessToken = token;
					// The expiry is worked out the same way as on connect: the current time plus
					// the timeout in minutes, converted to milliseconds.
					validTokenTimeMills = ServiceUtil.getServiceContext().currentTimeMillis()+TimeUnit.MINUTES.toMillis(Long.parseLong(tokenTimeoutMins));
					
					if(!conn.isDestroy()){
						if(conn instanceof CloudCometConnection){
							((CloudCometConnection)conn).updateActiveState();
						}else if (conn instanceof CloudWebsocketConnection){
							((CloudWebsocketConnection)conn).updateActiveState();
						}
					}
					
					String picDomains = (String)dataMap.get("uploadPicDomains");
					if(picDomains!=null){
						uploadPicDomains = picDomains;
					}
					
					ServiceLog.getLog().info("成功获取新token!");
				}
				
			}, 8000);
		} catch (Exception e) {
			ServiceLog.getLog().warn("获取token错误。。。"+e.getMessage());
		}
	}	
	
	/**
	 * A null or empty list falls back to the connect domain. A list without a comma is returned as
	 * it is. Otherwise an entry is picked at random. For example, "a,,c" with index 1 gives an
	 * empty entry, which is replaced by the first entry, "a".
	 */
	protected String getDomain(String domain){
		if(domain==null||domain.length()==0)
			return getConnectCloudDomin();
		if(domain.indexOf(',')==-1)
			return domain;
		String[] hosts = domain.split(",");
		int index = Math.abs(new Random().nextInt())%hosts.length;
		String host = hosts[index];
		if(host.length()==0)
			host = hosts[0];
		return host;
	}
	@Override
	public String getUploadDataDomain() {
		return getDomain(uploadDataDomains);
		
	}
	@Override
	public String getUploadPicDomain() {
		return getDomain(uploadPicDomains);
	}
	
	@Override
	public String getCarparkConnId(){
		return getId();
	}
	
	/**
	 * This getter and the ones below it are the values that the upload and payment methods read.
	 * Subclasses can override them to send other credentials.
	 */
	protected String getCarparkConnName(){
		return getName();
	}
	
	protected String getCarparkToken(){
		return getValidAccessToken();
	}
	
	protected String getCarparkSignKey(){
		return getSignKey();
	}
	
	protected TransferCrypto getCarparkTransferCrypto(){
		return getTransferCrypto();
	}
	
	/**
	 * Returns (0, server path) on success and (1, reason) on any failure. It needs an id, sign
	 * key, valid token and connection crypto, so uploads fail until a connect reply has been
	 * accepted.
	 */
	@Override
	public KeyValueEntry<Integer, String> uploadPic(String path,
			String fileAbsolutePath) {
		String uploadPicDomain = getUploadPicDomain();
		if(uploadPicDomain==null||uploadPicDomain.length()==0){
			return new KeyValueEntry<Integer, String>(1,"无法获取上传图片域名");
		}
		StringBuilder urlsbr = new StringBuilder(1024);
		urlsbr.append("http://").append(uploadPicDomain).append("/core/common/carpark/uploadPic.do");
		String parkIdStr = this.getCarparkConnId();
		String tokenStr = this.getCarparkToken();
		
		String signKey = this.getCarparkSignKey();
		TransferCrypto transferCrypto = this.getCarparkTransferCrypto();
		if(parkIdStr==null||parkIdStr.length()==0
				||signKey==null||signKey.length()==0
				||tokenStr==null||tokenStr.length()==0
				||transferCrypto==null){
			return new KeyValueEntry<Integer, String>(1,"未连接服务器");
		}
		// The signature is the MD5 of id + token + random string + sign key, in that order. The
		// server checks it against the p, t and r query values.
		String ranStr = RandomStringGenerator.getDefaultInstance().getNewString(16);
		StringBuilder sbr1 = new StringBuilder(parkIdStr.length()+tokenStr.length()+ranStr.length()+signKey.length());
		sbr1.append(parkIdStr)
			.append(tokenStr)
			.append(ranStr)
			.append(signKey);
		String signStr = CryptoUtil.MD5Encode(sbr1.toString());
		
		urlsbr.append("?p=").append(parkIdStr)
			.append("&t=").append(tokenStr)
			.append("&r=").append(ranStr)
			.append("&s=").append(signStr)
			.append("&z=1");
		Map<String,String> fileMap = new HashMap<String, String>();
		// The encrypted path is used as the form field name. The server's reply uses that same
		// name as the start of its key, as in NAMEResult and NAMEServerPath.
		String fileName = transferCrypto.encrypt(path);
		fileMap.put(fileName, fileAbsolutePath);
		String result;
		try {
			Proxy proxy = WanNetHostSelector.getWanProxyHost(uploadPicDomain).getProxy();
			// 10000 and 20000 ms are passed as timeouts to the upload. The proxy is chosen for
			// this upload host by WanNetHostSelector.
			result = HttpUtil.uploadFile(urlsbr.toString(), null, null,fileMap, 10000, 20000,proxy); 
		} catch (Exception ex) {
			ServiceLog.getLog().warn("上传图片网络异常！ "+ex.getMessage());
			return new KeyValueEntry<Integer, String>(1,"上传图片网络异常！");
		}
		/**json字符串*/
		if(result==null||result.length()==0){
			return new KeyValueEntry<Integer, String>(1,"上传图片服务器返回了空数据！");
		}
		CloudDataProtocol response;
		try {
			response = CloudDataProtocol.parse(
					GsonBuilder.create(), 
					result, 
					signKey, transferCrypto, null);
		} catch (Exception ex) {
			return new KeyValueEntry<Integer, String>(1,"服务器返回了无法解析的数据: "+result);
		}
		Map<String, Object> dataMap = (Map<String, Object>)response.getData();
		if(dataMap==null){
			return new KeyValueEntry<Integer, String>(1,"服务器返回了业务数据为null的数据");
		}
		String resultCode = (String)dataMap.get("responseCode");
		// A success reply must also contain SUCCESS under the file's Result key and a non-empty
		// server path. Any other Result value is returned as the reason.
		if("0".equals(resultCode)){
			String resultState = (String)dataMap.get(fileName+"Result");
			if(resultState==null||resultState.length()==0){
				return new KeyValueEntry<Integer, String>(1,"服务器返回了业务数据中未包含响应结果! 业务数据: "+dataMap);
			}
			if("SUCCESS".equals(resultState)){
				String serverPath = (String)dataMap.get(fileName+"ServerPath");
				if(serverPath==null||serverPath.length()==0){
					return new KeyValueEntry<Integer, String>(1,"服务器返回了上传成功标识，但未返回服务器文件路径，业务数据: "+dataMap);
				}
				return new KeyValueEntry<Integer, String>(0,serverPath);
			}else{
				return new KeyValueEntry<Integer, String>(1,resultState);
			}
		}else{
			return new KeyValueEntry<Integer, String>(1,"上传图片服务器返回错误： "+dataMap.get("responseMsg"));
		}
	}

	/**
	 * Parses the success JSON and calls cloudMsgService on a worker thread, so the payment caller
	 * is not held up. Input that is empty or not JSON is logged and dropped.
	 */
	protected void handleScanPaySuccessMsg(final String successJson){
		if(successJson==null||successJson.length()==0)
			return;
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				Map<String, String> authInfoMap = null;
				try {
					authInfoMap = GsonBuilder.create().fromJson(successJson, new TypeToken<Map<String,String>>() {}.getType());
				}  catch (Exception ex) {
					ServiceLog.getLog().warn("支付码支付成功返回的不是json数据: "+successJson);
				}
				if(authInfoMap==null||authInfoMap.isEmpty())
					return;
				try {
					CloudMsgService cloudMsgService = (CloudMsgService)ServiceUtil.getServiceContext().getService("cloudMsgService");
					cloudMsgService.scanCodePaySuccess(authInfoMap, new HashMap<String, Object>());
				} catch (Exception ex) {
					ServiceLog.getLog().warn("处理支付码支付成功异常: "+successJson+", ", ex);
				}
			}
		});
	}

	/**
	 * Sends a scan-code payment request synchronously over HTTP to a data domain, with the token
	 * in the URL. It returns a map with RETURN_CODE and RETURN_VALUE, plus orderNo once the server
	 * has accepted the request.
	 */
	@Override
	public Map<String, Object> doScanCodePay(Map<String, Object> paramMap) {
		if(!isConnected()){
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("RETURN_CODE", "FAIL");
			map.put("RETURN_VALUE", "未连接云端服务器");
			return map;
		}
		Gson gson = GsonBuilder.create();
		CloudDataProtocol sendRequest = new CloudDataProtocol();
		sendRequest.setId(getCarparkConnId());
		sendRequest.setCmd("carparkSyncDataService.scanCodePay");
		sendRequest.setData(paramMap);
		sendRequest.setMsgId("scanpcloud_"+ServiceUtil.getServiceContext().createLongSeq());
		sendRequest.setName(this.getCarparkConnName());
		sendRequest.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
		String sendStr = sendRequest.toSendString(getCarparkSignKey(), getCarparkTransferCrypto());
		
		// When there is no valid token, a renewal is started in the background and this call fails
		// right away. The caller has to try again once the token has arrived.
		String accessToken = getCarparkToken();
		if(accessToken==null||accessToken.length()==0){
			obtainAccessToken(getLocalCloudDataConnection());
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("RETURN_CODE", "FAIL");
			map.put("RETURN_VALUE", "云端服务器token失效，请稍后重试");
			return map;
		}
		
		String domain = getUploadDataDomain();
		String url = new StringBuilder("http://").append(domain)
				.append("/core/remote/gateway/rpc/transfer/invoke/")
				.append(accessToken)
				.toString();
		String result;
		try {
			Proxy proxy = WanNetHostSelector.getWanProxyHost(domain).getProxy();
			result = HttpUtil.doJsonRquest(url, null,sendStr,proxy);
		} catch (Exception ex) {
			ServiceLog.getLog().warn("连接云端网络异常："+ex.getMessage());
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("RETURN_CODE", "FAIL");
			map.put("RETURN_VALUE", "请求云端网络异常");
			return map;
		}
		CloudDataProtocol response;
		try {
			response = CloudDataProtocol.parse(
					gson, 
					result, 
					getCarparkSignKey(), getCarparkTransferCrypto(), null);
		} catch (Exception ex) {
			ServiceLog.getLog().warn("付款码支付请求返回无法解析的数据: "+result+ex.getMessage());
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("RETURN_CODE", "FAIL");
			map.put("RETURN_VALUE", "服务器返回无法解析的数据");
			return map;
		}
		Map<String,Object> resultMap = (Map<String,Object>)response.getData();
		String resultCode = (String)resultMap.get("responseCode");
		if("0".equals(resultCode)){
			// When the code is "0", the order number comes back in responseMsg. Without an order
			// number the result is FAIL.
			String orderNo = (String)resultMap.get("responseMsg");
			if(orderNo==null||orderNo.length()==0){
				ServiceLog.getLog().warn("警告服务器返回responseCode成功，但是缺少RESPONSE_MSG订单号数据，请检查"+resultMap);
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("RETURN_CODE", "FAIL");
				map.put("RETURN_VALUE", "缺少订单号");
				map.put("orderNo", orderNo);
				return map;
			}
			String RETURN_CODE = (String)resultMap.get("RETURN_CODE");
			String RETURN_VALUE = (String)resultMap.get("RETURN_VALUE");
			if(RETURN_CODE==null||RETURN_CODE.length()==0){
				ServiceLog.getLog().warn("警告服务器返回responseCode成功，但是缺少RETURN_CODE数据，请检查"+resultMap);
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("RETURN_CODE", "FAIL");
				map.put("RETURN_VALUE", "支付失败");
				map.put("orderNo", orderNo);
				return map;
			}
			if(RETURN_VALUE==null)
				RETURN_VALUE="";
			// A SUCCESS result also hands RETURN_VALUE to the background handler, and the result
			// goes back to the caller whether or not that handling succeeds.
			if("SUCCESS".equals(RETURN_CODE)){
				handleScanPaySuccessMsg(RETURN_VALUE);
			}
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("RETURN_CODE", RETURN_CODE);
			map.put("RETURN_VALUE", RETURN_VALUE);
			map.put("orderNo", orderNo);
			return map;
		}else{
			//发生错误
			if(resultCode==null||resultCode.length()==0){
				resultCode = "ERROR";
			}
			String msg = (String)resultMap.get("responseMsg");
			
			if(msg==null||msg.length()==0){
				msg="支付失败";
			}
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("RETURN_CODE", resultCode);
			map.put("RETURN_VALUE", msg);
			return map;
		}
	}

	/**
	 * Follows the same request path as doScanCodePay. Code "0" only means the charge was accepted,
	 * so it becomes WAIT_PAY_RESULT and the final result arrives later.
	 */
	@Override
	public Map<String, Object> doSenselessPay(Map<String, Object> paramMap) {
		if(!isConnected()){
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("RETURN_CODE", "FAIL");
			map.put("RETURN_VALUE", "未连接云端服务器");
			return map;
		}
		Gson gson = GsonBuilder.create();
		CloudDataProtocol sendRequest = new CloudDataProtocol();
		sendRequest.setId(getCarparkConnId());
		sendRequest.setCmd("carparkSyncDataService.senselessPay");
		sendRequest.setData(paramMap);
		sendRequest.setMsgId("senselesscloud_"+ServiceUtil.getServiceContext().createLongSeq());
		sendRequest.setName(this.getCarparkConnName());
		sendRequest.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
		String sendStr = sendRequest.toSendString(getCarparkSignKey(), getCarparkTransferCrypto());
		
		String accessToken = getCarparkToken();
		if(accessToken==null||accessToken.length()==0){
			obtainAccessToken(getLocalCloudDataConnection());
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("RETURN_CODE", "FAIL");
			map.put("RETURN_VALUE", "云端服务器token失效，请稍后重试");
			return map;
		}
		
		String domain = getUploadDataDomain();
		String url = new StringBuilder("http://").append(domain)
				.append("/core/remote/gateway/rpc/transfer/invoke/")
				.append(accessToken)
				.toString();
		String result;
		try {
			Proxy proxy = WanNetHostSelector.getWanProxyHost(domain).getProxy();
			result = HttpUtil.doJsonRquest(url, null,sendStr,proxy);
		} catch (Exception ex) {
			ServiceLog.getLog().warn("连接云端网络异常："+ex.getMessage());
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("RETURN_CODE", "FAIL");
			map.put("RETURN_VALUE", "请求云端网络异常");
			return map;
		}
		CloudDataProtocol response;
		try {
			response = CloudDataProtocol.parse(
					gson, 
					result, 
					getCarparkSignKey(), getCarparkTransferCrypto(), null);
		} catch (Exception ex) {
			ServiceLog.getLog().warn("无感支付请求返回无法解析的数据: "+result+ex.getMessage());
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("RETURN_CODE", "FAIL");
			map.put("RETURN_VALUE", "服务器返回无法解析的数据");
			return map;
		}
		Map<String,Object> resultMap = (Map<String,Object>)response.getData();
		String resultCode = (String)resultMap.get("responseCode");
		if("0".equals(resultCode)){
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("RETURN_CODE", "WAIT_PAY_RESULT");
			map.put("RETURN_VALUE", "扣费成功,等待支付结果");
			return map;
		}else{
			//发生错误
			if(resultCode==null||resultCode.length()==0){
				resultCode = "ERROR";
			}
			String msg = (String)resultMap.get("responseMsg");
			
			if(msg==null||msg.length()==0){
				msg="支付失败";
			}
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("RETURN_CODE", resultCode);
			map.put("RETURN_VALUE", msg);
			return map;
		}
	}

	/**
	 * Checks a scan-pay order with the caller's token. It uses the context's shared crypto, not
	 * the connection's, so it also works while no connection is up. Network or parse failures
	 * return NEEDQUERY so the caller can ask again.
	 */
	@Override
	public KeyValueEntry<String,String> doQueryScanPaySate(Map<String, Object> paramMap) {
		
		String token = (String)paramMap.get("token");
		String orderNo = (String)paramMap.get("orderNo");
		if(token==null||token.length()==0){
			return new KeyValueEntry<String,String>("FAIL", "缺少参数token");
		}
		if(orderNo==null||orderNo.length()==0){
			return new KeyValueEntry<String,String>("FAIL", "缺少参数orderNo");
		}
		
		String queryDomain;
		// Uses a data domain only while connected, because those domains come from the connect
		// reply. Otherwise it uses the gateway domain.
		if(isConnected()){
			queryDomain = getUploadDataDomain();
			if(queryDomain==null||queryDomain.length()==0){
				queryDomain = this.getObtainConnectDomain();
			}
		}else{
			queryDomain = this.getObtainConnectDomain();
		}
		
		String parkId = this.getCarparkConnId();
		if(parkId==null||parkId.length()==0){
			return new KeyValueEntry<String,String>("FAIL", "云停车场id未配置");
		}
		
		String signKey = this.getCarparkSignKey();
		if(signKey==null||signKey.length()==0){
			return new KeyValueEntry<String,String>("FAIL", "云停车场秘钥未配置");
		}
		
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("orderNo", orderNo);
		
		Gson gson = GsonBuilder.create();
		CloudDataProtocol sendRequest = new CloudDataProtocol();
		sendRequest.setId(parkId);
		sendRequest.setCmd("queryScanPayState");
		sendRequest.setData(requestMap);
		sendRequest.setMsgId("quapcloud_"+ServiceUtil.getServiceContext().createLongSeq());
		sendRequest.setName(this.getCarparkConnName());
		sendRequest.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
		String sendStr = sendRequest.toSendString(getCarparkSignKey(), cloudContext.getCloudConnTransferCrypto());
		
		
		Map<String,String> postMap = new HashMap<String, String>();
		postMap.put("t", token);
		postMap.put("p", sendStr);
		
		String url = new StringBuilder("http://").append(queryDomain)
				.append("/core/common/carpark/queryScanPayState.do")
				.toString();
		String result;
		try {
			Proxy proxy = WanNetHostSelector.getWanProxyHost(queryDomain).getProxy();
			result = HttpUtil.doRequest(url, null,postMap,6000,8000,proxy);
		} catch (Exception ex) {
			ServiceLog.getLog().warn("连接云端"+queryDomain+"网络异常："+ex.getMessage());
			String sv = getObtainConnectDomain();
			// On a network error the request is retried once on the gateway domain. The retry is
			// skipped when the first request already went there.
			if(queryDomain.equals(sv)){
				return new KeyValueEntry<String,String>("NEEDQUERY", "请求云端网络异常");
			}
			//query another domain
			url = new StringBuilder("http://").append(sv)
					.append("/core/common/carpark/queryScanPayState.do")
					.toString();
			
			try {
				Proxy proxy = WanNetHostSelector.getWanProxyHost(sv).getProxy();
				result = HttpUtil.doRequest(url, null,postMap,6000,8000,proxy);
			} catch (Exception ex1) {
				ServiceLog.getLog().warn("连接云端"+sv+"网络异常："+ex1.getMessage());
				return new KeyValueEntry<String,String>("NEEDQUERY", "请求云端网络异常");
			}
		}
		CloudDataProtocol response;
		try {
			response = CloudDataProtocol.parse(
					gson, 
					result, 
					signKey, cloudContext.getCloudConnTransferCrypto(), null);
		} catch (Exception ex) {
			ServiceLog.getLog().warn("无法解析的数据: "+result+ex.getMessage());
			return new KeyValueEntry<String,String>("NEEDQUERY", "服务器返回无法解析的数据");
		}
		Map<String,Object> resultMap = (Map<String,Object>)response.getData();
		String resultCode = (String)resultMap.get("responseCode");
		if("0".equals(resultCode)){
			String RETURN_CODE = (String)resultMap.get("RETURN_CODE");
			String RETURN_VALUE = (String)resultMap.get("RETURN_VALUE");
			if(RETURN_CODE==null||RETURN_CODE.length()==0){
				ServiceLog.getLog().warn("警告查询付款码支付订单状态服务器返回responseCode成功，但是缺少RETURN_CODE数据，请检查"+resultMap);
				return new KeyValueEntry<String,String>("FAIL", "支付失败");
			}
			if(RETURN_VALUE==null)
				RETURN_VALUE="";
			// A SUCCESS result also starts the background success handling, the same as in
			// doScanCodePay.
			if("SUCCESS".equals(RETURN_CODE)){
				handleScanPaySuccessMsg(RETURN_VALUE);
			}
			return new KeyValueEntry<String,String>(RETURN_CODE, RETURN_VALUE);
		}else{
			//发生错误
			if(resultCode==null||resultCode.length()==0){
				resultCode = "ERROR";
			}
			String msg = (String)resultMap.get("responseMsg");
			
			if(msg==null||msg.length()==0){
				msg="支付失败";
			}
			return new KeyValueEntry<String,String>("FAIL", msg);
		}
	}

	/**
	 * Built the same way as doQueryScanPaySate, but it cancels the order. Every failure, whether
	 * network, parse or server error, returns FAIL instead of NEEDQUERY.
	 */
	@Override
	public KeyValueEntry<String,String> doCancelScanPayOrder(Map<String, Object> paramMap) {
		
		String token = (String)paramMap.get("token");
		String orderNo = (String)paramMap.get("orderNo");
		if(token==null||token.length()==0){
			return new KeyValueEntry<String,String>("FAIL", "缺少参数token");
		}
		if(orderNo==null||orderNo.length()==0){
			return new KeyValueEntry<String,String>("FAIL", "缺少参数orderNo");
		}
		
		String queryDomain;
		if(isConnected()){
			queryDomain = getUploadDataDomain();
			if(queryDomain==null||queryDomain.length()==0){
				queryDomain = this.getObtainConnectDomain();
			}
		}else{
			queryDomain = this.getObtainConnectDomain();
		}
		
		String parkId = this.getCarparkConnId();
		if(parkId==null||parkId.length()==0){
			return new KeyValueEntry<String,String>("FAIL", "云停车场id未配置");
		}
		
		String signKey = this.getCarparkSignKey();
		if(signKey==null||signKey.length()==0){
			return new KeyValueEntry<String,String>("FAIL", "云停车场秘钥未配置");
		}
		
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("orderNo", orderNo);
		
		Gson gson = GsonBuilder.create();
		CloudDataProtocol sendRequest = new CloudDataProtocol();
		sendRequest.setId(parkId);
		sendRequest.setCmd("cancelScanPay");
		sendRequest.setData(requestMap);
		sendRequest.setMsgId("canelpcloud_"+ServiceUtil.getServiceContext().createLongSeq());
		sendRequest.setName(this.getCarparkConnName());
		sendRequest.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
		String sendStr = sendRequest.toSendString(signKey, cloudContext.getCloudConnTransferCrypto());
		
		
		Map<String,String> postMap = new HashMap<String, String>();
		postMap.put("t", token);
		postMap.put("p", sendStr);
		
		String url = new StringBuilder("http://").append(queryDomain)
				.append("/core/common/carpark/cancelScanPay.do")
				.toString();
		String result;
		try {
			Proxy proxy = WanNetHostSelector.getWanProxyHost(queryDomain).getProxy();
			result = HttpUtil.doRequest(url, null,postMap,6000,8000,proxy);
		} catch (Exception ex) {
			ServiceLog.getLog().warn("连接云端"+queryDomain+"网络异常："+ex.getMessage());
			String sv = getObtainConnectDomain();
			if(queryDomain.equals(sv)){
				return new KeyValueEntry<String,String>("FAIL", "请求云端网络异常");
			}
			//query another domain
			url = new StringBuilder("http://").append(sv)
					.append("/core/common/carpark/cancelScanPay.do")
					.toString();
			
			try {
				Proxy proxy = WanNetHostSelector.getWanProxyHost(sv).getProxy();
				result = HttpUtil.doRequest(url, null,postMap,6000,8000,proxy);
			} catch (Exception ex1) {
				ServiceLog.getLog().warn("连接云端"+sv+"网络异常："+ex1.getMessage());
				return new KeyValueEntry<String,String>("FAIL", "请求云端网络异常");
			}
		}
		CloudDataProtocol response;
		try {
			response = CloudDataProtocol.parse(
					gson, 
					result, 
					signKey, cloudContext.getCloudConnTransferCrypto(), null);
		} catch (Exception ex) {
			ServiceLog.getLog().warn("无法解析的数据: "+result+ex.getMessage());
			return new KeyValueEntry<String,String>("FAIL", "服务器返回无法解析的数据");
		}
		Map<String,Object> resultMap = (Map<String,Object>)response.getData();
		String resultCode = (String)resultMap.get("responseCode");
		if("0".equals(resultCode)){
			String RETURN_CODE = (String)resultMap.get("RETURN_CODE");
			String RETURN_VALUE = (String)resultMap.get("RETURN_VALUE");
			if(RETURN_CODE==null||RETURN_CODE.length()==0){
				ServiceLog.getLog().warn("警告取消付款码支付订单操作服务器返回responseCode成功，但是缺少RETURN_CODE数据，请检查"+resultMap);
				return new KeyValueEntry<String,String>("FAIL", "操作失败");
			}
			if(RETURN_VALUE==null)
				RETURN_VALUE="";
			// A missing RETURN_VALUE becomes an empty string, and the server's RETURN_CODE is
			// passed through unchanged.
			return new KeyValueEntry<String,String>(RETURN_CODE, RETURN_VALUE);
		}else{
			//发生错误
			if(resultCode==null||resultCode.length()==0){
				resultCode = "ERROR";
			}
			String msg = (String)resultMap.get("responseMsg");
			
			if(msg==null||msg.length()==0){
				msg="操作失败";
			}
			return new KeyValueEntry<String,String>("FAIL", msg);
		}
	}
	
	
}
