/*
 * Keeps a UDP peer link from this local host to the car park server and pulls table data over that
 * link. start schedules this job with 100 and 5000 ms. Each run either sends a signed keep-alive
 * carrying the local equipment state, or, once nothing has arrived for over 15 seconds, builds a
 * new connector and adopts the session it yields. Heartbeat replies and accepted sync replies
 * refresh lastRevTimeoutMills, which is all isServerConnected reads. doSyncRemoteData spreads
 * per-table Tasks over up to five threads; each Task locks its table and then runs a full download
 * or an incremental log replay as chained request/response rounds.
 */
package com.brasavo.carpark.conn.udp;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brasavo.carpark.JsonListType;
import com.brasavo.carpark.dto.Carpark;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.UpgradeService;
import com.brasavo.carpark.vo.HostEquipmentSate;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.Sender;
import com.brasavo.framework.communication.protocol.hmp.HMPNetDataSignTool;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.db.sync.DataSyncService.DataSyncHandleCallback;
import com.brasavo.framework.db.sync.DataSyncService.SyncTable;
import com.brasavo.framework.db.sync.DefaultDataSyncService;
import com.brasavo.framework.db.sync.DelOp;
import com.brasavo.framework.db.sync.SyncTableLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs as a scheduled job and also serves as the default sync callback, whose only visible effect
 * is logging sync exceptions.
 */
public class CarparkUdpP2pConnection extends JobTask implements DataSyncHandleCallback {
	/**
	 * Set only by close; start, doRun and the connect listener check it so a closed connection
	 * schedules nothing more and sends no further state.
	 */
	private volatile boolean destroyed = false;
	private volatile CarparkUdpConnSession lastUdpConnSession; //最后连接会话
	/**
	 * Written by heartbeat replies, by packets accepted in updateLastRevMills and when a new
	 * session is adopted; isConnected compares it with the service clock.
	 */
	private volatile long lastRevTimeoutMills; //最后一次收到数据的时间
	/**
	 * Starts at 0, so the first reconnect attempt in doRun happens at once; afterwards attempts
	 * are spaced at least 14500 ms apart.
	 */
	private volatile long lastConnectingTimills; //最后一次请求连接的时间
	/**
	 * Only the newest connector is kept: doRun destroys the previous one before creating the next,
	 * and close destroys the current one.
	 */
	private CarparkUdpP2pConnector udpP2pConnector;
	/**
	 * compareAndSet in start ensures the job is scheduled at most once per instance.
	 */
	private AtomicBoolean started=new AtomicBoolean(false);
	private volatile ScheduledFuture<?> autuRunTaskH;
	public CarparkUdpP2pConnection(){
	}
	/**
	 * Repeated calls after the first do nothing, and a destroyed connection is never scheduled, so
	 * there is no restart after close.
	 */
	public void start(){
		if(destroyed){
			return;
		}
		if(started.compareAndSet(false, true)){
			autuRunTaskH=ServiceUtil.getServiceContext().schedule(this, 100L,5000L, TimeUnit.MILLISECONDS);
		}
	}
	/**
	 * True only when not destroyed, start has won the flag and the schedule handle is stored;
	 * between the compareAndSet and that assignment it still reports false.
	 */
	public boolean isStarted(){
		if(destroyed){
			return false;
		}
		if(!started.get()){
			return false;
		}
		if(this.autuRunTaskH!=null){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * One lock object per table name, shared by every doSyncRemoteData call on this connection so
	 * two sync runs never work on the same table at once; entries are never removed.
	 */
	private ConcurrentHashMap<String, Object> lockMap=new ConcurrentHashMap<String, Object>();
	/**
	 * Seeds a session that counts as connected until 15000 ms after the given time; started stays
	 * false, so nothing runs until start is called.
	 */
	public CarparkUdpP2pConnection(CarparkUdpConnSession connectedSession,long lastRevTimeoutMills){
		this.lastUdpConnSession=connectedSession;
		this.lastRevTimeoutMills=lastRevTimeoutMills;
	}
	/**
	 * 判断是否可以认为已经正常连接服务器
	 * @param currentMills 当前时间
	 * @return
	 */
	private boolean isConnected(long currentMills){
		// Example: last receipt at 100000 and now 114999 gives 14999, connected; now 115001 gives
		// 15001, disconnected. A lastRevTimeoutMills ahead of now gives a negative difference and
		// still counts as connected.
		if((currentMills-lastRevTimeoutMills)<=(15000)){ //超过15秒未收到数据报,则认为已经断开连接
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Reads the sender address and, for packets whose MSG_FROM_SOURCE_TYPE attribute is the
	 * Integer 2, the proxy address and token from the USE_CLOUD_PROXY_ENTRY attribute, then hands
	 * them to the address-based overload.
	 */
	public void updateLastRevMills(String severHostNo,Receiver r){
		InetSocketAddress carparkServerAddress=(InetSocketAddress)r.getRemoteAddress();
		Object sourceType=r.getAttribute("MSG_FROM_SOURCE_TYPE");
		InetSocketAddress cloudPorxySocketAddress=null;
		byte[] proxyToken=null;
		if(sourceType!=null){
			if(sourceType instanceof Integer){
				Integer revType=(Integer)sourceType;
				if(revType.intValue()==2){ //来自云端代理的包
					Object entry=r.getAttribute("USE_CLOUD_PROXY_ENTRY");
					// If the key or value has the wrong type the cast throws; both are reset to
					// null so the packet is treated as not proxied.
					if((entry!=null)&&(entry instanceof KeyValueEntry)){
						@SuppressWarnings({ "rawtypes", "unchecked" })
						KeyValueEntry<?, ?> rke=(KeyValueEntry)entry;
						try{
							cloudPorxySocketAddress=(InetSocketAddress)rke.getKey();
							proxyToken=(byte[])rke.getValue();
						}catch(Exception ex){
							ServiceLog.getLog().warn("代理Entry错误！"+rke);
							cloudPorxySocketAddress=null;
							proxyToken=null;
						}
					}else{
						ServiceLog.getLog().warn("不应该出现的情况，来自云端代理请求,缺少代理信息！请检查。。。");
					}
				}
			}
		}
		boolean useCloudProxy=false;
		// Proxy use needs an address and a non-empty token; a type 2 packet lacking either is
		// handled as direct P2P and is therefore rejected below when the session uses the proxy.
		useCloudProxy=((cloudPorxySocketAddress!=null)&&(proxyToken!=null)&&(proxyToken.length>0));
		updateLastRevMills(severHostNo, carparkServerAddress, useCloudProxy, cloudPorxySocketAddress, proxyToken);
	}
	/**
	 * Refreshes the receive time only for packets from the current session's server host, over the
	 * same transport (proxy or P2P) and from the same server address; no session, a null host
	 * number or any mismatch leaves the time unchanged, so liveness reflects only the established
	 * path.
	 */
	public void updateLastRevMills(String severHostNo,InetSocketAddress carparkServerAddress,
			boolean useCloudProxy,InetSocketAddress proxySocketAddress,byte[] proxyToken){
		CarparkUdpConnSession lastSession=this.lastUdpConnSession;
		if((lastSession!=null)&&(severHostNo!=null)&&severHostNo.equals(lastSession.getCarparkSeverHostNo())){
			if(useCloudProxy!=lastSession.isUseCloudProxy()){
				if(lastSession.isUseCloudProxy()){
					ServiceLog.getLog().warn("警告：当前连接服务器使用云端代理，但是接受到不是云端代理数据，这将不更新服务器连接状态！");
				}else{
					ServiceLog.getLog().warn("警告：当前连接服务器使用P2P通信，但是接受到云端代理数据，这将不更新服务器连接状态！");
				}
				return;
			}
			if(carparkServerAddress==null){
				return;
			}
			// A changed address, such as the server now answering from another port, is not taken
			// as liveness; the session keeps its stored address.
			if(!carparkServerAddress.equals(lastSession.getCarparkServerAddress())){
				ServiceLog.getLog().warn("警告：已连接的服务器网络地址："+lastSession.getCarparkServerAddress()+",但是接受到的为:"+carparkServerAddress+",地址发生变化，这将不更新停车场服务器更新状态");
				return;
			}
			if(useCloudProxy){
				if((proxySocketAddress==null)||(proxyToken==null)||(proxyToken.length==0)){
					ServiceLog.getLog().warn("警告：接受到云端代理数据，但是缺少代理参数，这将不更新停车场服务器状态");
					return;
				}
				// The proxy address and token may differ between packets; the session takes the
				// newest pair before the time is refreshed.
				lastSession.setProxyInfo(proxySocketAddress, proxyToken);
			}
			// Uses the service clock, the same one isConnected and doRun compare against.
			this.lastRevTimeoutMills=ServiceUtil.getServiceContext().currentTimeMillis();
		}
	}
	/**
	 * Returns null both when there is no session and when the last receipt is over 15 seconds old,
	 * so callers such as the sync Tasks treat a stale session like a missing one.
	 */
	public CarparkUdpConnSession getConnectedServerSession(){
		CarparkUdpConnSession c=this.lastUdpConnSession;
		if((c!=null)&&(isServerConnected())){
			return c;
		}
		return null;
	}
	/** 判断是否可以认为已经正常连接服务器*/
	public boolean isServerConnected(){
		return isConnected(ServiceUtil.getServiceContext().currentTimeMillis());
	}
	public boolean isDestroyed(){
		return destroyed;
	}
	/**
	 * destroyed is set first so a running doRun or a pending connect listener stops at its check;
	 * the schedule is then cancelled with interruption and the connector destroyed.
	 */
	public void close(){
		this.destroyed=true;
		if(this.autuRunTaskH!=null){
			this.autuRunTaskH.cancel(true);
		}
		CarparkUdpP2pConnector udpP2pConnector0=this.udpP2pConnector;
		if(udpP2pConnector0!=null){
			udpP2pConnector0.destroy();
		}
	}
	@Override
	protected void doRun() throws Exception {
		// Each run quietly does nothing unless config, car park and local host all exist, host_use
		// is 1, net_mode is 2, and both the cloud host id and the cloud sign key are non-empty.
		CarparkLocalConfig localConfig= ServiceUtil.getServiceContext().getCarparkLocalConfig();
		if(localConfig==null){
			return;
		}
		Carpark carpark= ServiceUtil.getServiceContext().getCarpark();
		if(carpark==null){
			return;
		}
		CarparkHost localHost=ServiceUtil.getServiceContext().getLocalHost();
		if(localHost==null){
			return;
		}
		if(localHost.getHost_use()!=1){
			return;
		}
		if(localHost.getNet_mode()!=2){
			return;
		}
		if((localConfig.getCloud_host_id()==null)||(localConfig.getCloud_host_id().length()==0)){
			return;
		}
		if((localConfig.getCloud_carpark_sign_key()==null)||(localConfig.getCloud_carpark_sign_key().length()==0)){
			return;
		}
		final long currentMills= ServiceUtil.getServiceContext().currentTimeMillis();
		if(destroyed){
			return;
		}
		CarparkUdpConnSession connectedSession=this.lastUdpConnSession;
		// While connected, a run only sends the heartbeat; the heartbeat reply itself keeps
		// lastRevTimeoutMills fresh.
		if((connectedSession!=null)&&isConnected(currentMills)){
			sendLocalState(connectedSession);
		}else
		if((currentMills-lastConnectingTimills)>=(30000/2-500)){
			lastConnectingTimills=currentMills;
			if(this.udpP2pConnector!=null){
				this.udpP2pConnector.destroy(); //销毁上次连接过程
			}
			// The configured sign key may be stored encrypted; getSignKey yields the plain form,
			// or null if decryption fails, before it goes to the connector.
			udpP2pConnector=new CarparkUdpP2pConnector(localConfig.getCloud_host_id(),getSignKey(localConfig.getCloud_carpark_sign_key()));
			// The attempt is given the same 14500 ms as the throttle interval.
			OperationFuture<CarparkUdpConnSession> f=udpP2pConnector.connect(30000/2-500);
			f.addCompleteListener(new OperationFuture.CompleteListener<CarparkUdpConnSession>() {
				public void waitCompleteTimeout() {
					ServiceLog.getLog().warn("连接停车场服务器超时");
				}
				// On success the session is adopted and its receive time set before the destroyed
				// check. A heartbeat then goes out at once, and the car park's LAN sign key is
				// replaced whenever the session carries a different one.
				public void operationComplete(OperationFuture<CarparkUdpConnSession> cf) {
					if(cf.getException()!=null){
						ServiceLog.getLog().warn("连接停车场服务器异常："+cf.getException().getMessage());
					}else{
						CarparkUdpConnSession session=cf.getResult();
						// A null result without an exception is reported the same way as a
						// timeout.
						if(session==null){
							waitCompleteTimeout();
						}else{
							lastUdpConnSession=session; //更新连接会话
							lastRevTimeoutMills= ServiceUtil.getServiceContext().currentTimeMillis(); //更新最后接收时间
							if(destroyed){
								return;
							}
							sendLocalState(session);
							if(ServiceUtil.getServiceContext().getCarpark()!=null){
								if(!session.getCarparkSignKey().equals(ServiceUtil.getServiceContext().getCarpark().getLan_sign_key())){
									ServiceUtil.getServiceContext().getCarpark().setLan_sign_key(session.getCarparkSignKey()); //更新停车场秘钥
								}
							}
						}
					}
				}
			});
		}
	}
	/**
	 * Sends the local equipment state as UTF-8 JSON to /CarparkUdpHeatBeatAction with op
	 * keepAlived and waits up to 8000 ms for a reply. A verified reply drives the connection time,
	 * clock sync, peer host status, senseless pay settings and version warnings.
	 */
	private void sendLocalState(final CarparkUdpConnSession connSession){
		try{
			// A session opened for a different local host number is not used for reporting.
			if(!connSession.getLocalHostNo().equals(ServiceUtil.getServiceContext().getLocalHostNo())){
				ServiceLog.getLog().warn("上报本机主机状态异常!主机编号不一致！本机编号："+ServiceUtil.getServiceContext().getLocalHostNo()+", session.localhost="+connSession.getLocalHostNo());
				return;
			}
			HostEquipmentSate state=ServiceUtil.getServiceContext().getHostEquipmentSateManager().getLocalHostEquipmentSate();
			String jsonStr=GsonBuilder.create().toJson(state);
			byte[] sendData=jsonStr.getBytes("UTF-8");
			RequestSender sender=ServiceUtil.getServiceContext().getCarparkUdpConnectionFactory().createUdpRequestSender(connSession);
			String signKey=connSession.getCarparkSignKey();
			String serverHostNo=connSession.getCarparkSeverHostNo();
			sender.setRequestActionName("/CarparkUdpHeatBeatAction");
			sender.setHeader("op", "keepAlived");
			sender.setHeader("srcHostNo", connSession.getLocalHostNo());
			sender.setHeader("destHostNo", serverHostNo);
			// tmills carries the wall clock and rand adds 16 random characters, so no two requests
			// carry identical headers.
			sender.setHeader("tmills", String.valueOf(System.currentTimeMillis()));
			sender.setHeader("rand", RandomStringGenerator.getDefaultInstance().getNewString(16));
			sender.setSendData(sendData);
			// The sign is computed from the sender as it stands, so it has to come after every
			// other header and the body are set.
			sender.setHeader("sign",HMPNetDataSignTool.getSign(sender, signKey));
			// Paired with receiveMills in the reply handler to estimate the one-way delay.
			final long sendMills=ServiceUtil.getServiceContext().currentTimeMillis(); //记录发送时间
			sender.doRequest(new SendCallback() {
				
				@Override
				public void onException(Throwable ex) {
					ServiceLog.getLog().warn("上报本机主机状态异常! 发送异常："+ex.getMessage());
				}
				
				@Override
				public void onCompleted() {
				}
			}, new ReceiveCallback() {
				
				@Override
				public void onWaitTimeout() throws Exception {
					ServiceLog.getLog().warn("上报本机主机状态异常! 响应超时");
				}
				
				@Override
				public long getWaitTimeoutMills() {
					return 8000;
				}
				
				@SuppressWarnings("unchecked")
				@Override
				public void doReceiver(Receiver r, int id) throws Exception {
					String respCode=r.getHeaderValue("respCode");
					// Only SUCCESS replies are acted on, and only after the reply's own sign
					// matches one recomputed with the session key; any other code is just logged.
					if("SUCCESS".equals(respCode)){
						String rsign=r.getHeaderValue("sign");
						String sign=HMPNetDataSignTool.getSign(r, signKey);
						if(!sign.equals(rsign)){
							ServiceLog.getLog().warn("上报本机主机状态响应异常! 数据验签失败!");
							return;
						}
						// Any value other than the exact string true, including a missing header,
						// stores FALSE.
						String cloudConnected=r.getHeaderValue("cloudConnected");
						if("true".equals(cloudConnected)){
							ServiceUtil.getServiceContext().setAttribute("cloudConnected", Boolean.TRUE);
						}else{
							ServiceUtil.getServiceContext().setAttribute("cloudConnected", Boolean.FALSE);
						}
						// The receive time is updated before clock sync and host parsing, so a
						// later failure in this callback still counts the reply as received.
						long receiveMills= ServiceUtil.getServiceContext().currentTimeMillis(); //记录接收时间
						{
							//更新连接时间
							lastRevTimeoutMills=receiveMills;
						}
						String tMills=r.getHeaderValue("tmills"); //数据包发出时间
						if((tMills!=null)&&(tMills.length()>0)){
							try{
								// Half the round trip estimates transit time, clamped to 1000 when
								// above 1500. Example: sent at 5000 and received at 5600 gives
								// 300; a 4000 ms round trip gives 2000, replaced by 1000. With
								// server tmills 1000000 plus 300, serverNow is 1000300; the system
								// time is set only if the local clock differs from that by more
								// than 10000 ms.
								long oneWayMills=(receiveMills-sendMills)/2; //大约单程
								if(oneWayMills>(1500)){
									oneWayMills=1000; //假定网络传输时间为1秒钟
								}
								// A non-numeric tmills throws here and is logged by the catch
								// below without stopping the rest of the reply handling.
								long serverSysMills=Long.valueOf(tMills);
								long serverNow=serverSysMills+oneWayMills;//矫正服务器时间
								long now=System.currentTimeMillis();
								if(Math.abs(now-serverNow)>(10000)){ //系统时间延迟超过10秒钟则同步
									SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									ServiceLog.getLog().warn("发现停车场服务器时间："+df.format(new Date(serverNow))+",与当前系统时间："+df.format(new Date(now))+"存在误差，这将同步服务器时间");
									ServiceUtil.setSystemTime(new Date(serverNow));
								}
							}catch(Exception ex){
								ServiceLog.getLog().warn("同步系统时间异常",ex);
							}
						}
						List<HostEquipmentSate> sateList=null;
						HostEquipmentSate serverState=null;
						// A body, when present, is read as a JSON list of host states; invalid
						// JSON leaves sateList null and the host loop is skipped.
						if((r.getData()!=null)&&(r.getData().length>0)&&(r.getDataLength()>0)){
							try{
								String hostListJson=new String(r.getData(), r.getDataOffset(), r.getDataLength(), "UTF-8");
								if((hostListJson!=null)&&(hostListJson.length()>0)){
									sateList=GsonBuilder.create().fromJson(hostListJson,new TypeToken<List<HostEquipmentSate>>(){}.getType());
								}
							}catch(Exception ex){
								ServiceLog.getLog().warn("上报本机主机状态响应异常 不是有效的Json数据");
							}
						}
						Map<String,CarparkHost> hostMap=ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
						if((sateList!=null)&&(!sateList.isEmpty())){
							for(HostEquipmentSate stt:sateList){
									// Only states for host numbers known in the host cache, and
									// not the local host, are applied; the entry for the server
									// itself is also kept for the checks below.
									if((stt.getHostNo()!=null)&&(stt.getHostNo().length()!=0)&&hostMap.containsKey(stt.getHostNo())&&
											(!ServiceUtil.getServiceContext().getLocalHostNo().equals(stt.getHostNo()))){
										if(serverHostNo.equals(stt.getHostNo())){
											serverState=stt;
										}
										// lastConnectedMills is read before setHostOnline, then
										// rewritten in place to the elapsed time when that is
										// positive. Example: 100000 with a local clock of 103000
										// gives 3000.
										Long lastConnectedMills=stt.getLastConnectedMills();
										ServiceUtil.getServiceContext().getHostEquipmentSateManager().setHostOnline(stt);
										if((lastConnectedMills!=null)&&(lastConnectedMills>0)){
											long elapsed=((long)ServiceUtil.getServiceContext().currentTimeMillis())-lastConnectedMills;
											if(elapsed>0){
												stt.setLastConnectedMills(elapsed);
											}
										}
									}
							} //end for
						}
						// The server state drives two things, each only when the server host
						// record exists and its host_use is not 1: senseless pay settings (also
						// skipped when carpark_deploy_type is 1) and the version check.
						if(serverState!=null){
							CarparkHost serverHost=hostMap.get(serverState.getHostNo());
							try{
								CarparkLocalConfig localConfig=ServiceUtil.getServiceContext().getCarparkLocalConfig();
								if(localConfig.getCarpark_deploy_type()!=1){
									if((serverHost!=null)&&(serverHost.getHost_use()!=1)){
										ServiceUtil.getServiceContext().setSupportSenselessPay(serverState.isSupportSenselessPay());
										ServiceUtil.getServiceContext().setSenselessConfigAll(serverState.getSenselessPayConfig());
									}
								}
							}catch(Exception ex){
								LogUtil.getLog().warn("设置无感支付异常", ex);
							}
							if((serverHost!=null)&&(serverHost.getHost_use()!=1)&&(serverState.getVersion()!=null)&&(serverState.getVersion().length()>0)){
								String localVersion=ServiceUtil.getServiceContext().getVersion();
								String severVersion=serverState.getVersion();
								UpgradeService upgradeService=(UpgradeService)ServiceUtil.getServiceContext().getService(UpgradeService.class);
								// Below zero the local version is the older one: it upgrades from
								// the server when existUpgradeFile is 1 and warns otherwise. Above
								// zero the local version is newer and a different warning is
								// raised.
								int versionCmp=upgradeService.compareVersion(localVersion, severVersion);
								if(versionCmp<0){ //版本过时
									if((serverState.getExistUpgradeFile()!=null)&&(serverState.getExistUpgradeFile()==1)){ //服务器存在升级文件
										upgradeService.hanleLocalUpgrade(severVersion,serverHost);
									}else{
										String key="adviceNeedUpgrdeTootip2";//避免一直提示警告
										// The pool entry lives 120 seconds, so with replies
										// arriving every few seconds the warning event is raised
										// at most once per two minutes rather than on each reply.
										if(ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(key)==null){
											ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(key, Boolean.TRUE, null, 120, TimeUnit.SECONDS);
											String msg="警告：软件版本不一致错误！本机岗亭客户端软件版本："+localVersion+"，低于 服务器软件版本："+severVersion+"，需要升级，但无法在服务器找到升级软件包，无法自动升级，请手动将软件升级到 "+severVersion+"！否则可能会出现数据错误。 ";
											ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,msg, 4,60*1000));
										}
										
									}
								}else if(versionCmp>0){
									//警告 版本过高
									String key="adviceNeedUpgrdeTootip1";//避免一直提示警告
									// A separate key from the outdated case, so the two warnings
									// are throttled independently.
									if(ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(key)==null){
										ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(key, Boolean.TRUE, null, 120, TimeUnit.SECONDS);
										String msg="警告：软件版本不一致错误！本机岗亭客户端软件版本："+localVersion+"，高于 服务器软件版本："+severVersion+"，请通知管理员将服务器软件版本升级到："+localVersion+"！否则可能会出现数据错误。 ";
										ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,msg, 4,60*1000));
									}
								}
							}
						}
					}else{
						// A missing or empty respMsg is replaced by text built from respCode.
						String respMsg=r.getHeaderValue("respMsg");
						if((respMsg==null)||(respMsg.length()==0)){
							respMsg="错误："+respCode;
						}
						ServiceLog.getLog().warn("上报本机主机状态响应异常! 错误代码:"+respCode+",错误描述："+respMsg);
					}
				}
			});
		}catch(Exception ex){
			ServiceLog.getLog().warn("上报本机主机状态异常!"+ex.getMessage());
		}
	}
	/**
	 * A null or empty key is returned unchanged and a 32-character key is taken as already plain.
	 * Any other length is decrypted with the KEY_NAME_COMMOM key from the key manager, and a
	 * failed decryption returns null.
	 */
	public static String getSignKey(String signKey){
		if((signKey==null)||(signKey.length()==0)){
			return signKey;
		}
		if(signKey.length()!=32){
			try {
				java.security.Key key= ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
				signKey=CryptoUtil.decrypt(signKey, "UTF-8", key, key.getAlgorithm());
			} catch (Exception ex) {
				ServiceLog.getLog().warn("车场云api秘钥配置错误！");
				return null;
			}
		}
		return signKey;
	}
	/**
	 * Syncs the given tables and blocks until every Task has counted down or an hour passes.
	 * threadCount is clamped to 1..5 and then to the table count; for example, 8 requested for 3
	 * tables gives 3. With one thread each Task runs inline in table order; otherwise the caller
	 * plus threadCount-1 pool workers drain a shared queue.
	 */
	public void doSyncRemoteData(DataSyncHandleCallback handleCallback,int threadCount,List<SyncTable> syncTables){
		String synlogTableName="ck_ddl_sync_table_log";
		if(syncTables==null||syncTables.isEmpty()){
			return;
		}
		// The latch counts tables; each Task counts down in its finally block whether it succeeds
		// or fails, so the await below ends once all have run.
		final CountDownLatch countDownLatch=new CountDownLatch(syncTables.size());
		if(threadCount<=0){
			threadCount=1;
		}
		if(threadCount>5){
			threadCount=5;
		}
		if(syncTables.size()<threadCount){
			threadCount=syncTables.size();
		}
		final DataSyncHandleCallback callback;
		// With no callback given, this connection's own callbacks are used, and they only log sync
		// exceptions.
		if(handleCallback==null){
			callback=this;
		}else{
			callback=handleCallback;
		}
		ConcurrentLinkedQueue<Task> queue=new ConcurrentLinkedQueue<Task>();
		for(SyncTable table:syncTables){
			// get followed by putIfAbsent makes concurrent callers end up with the same lock for a
			// table name: when another thread inserted first, its object replaces the one just
			// made.
			Object lock=lockMap.get(table.getTableName());
			if(lock==null){
				Object tmpLock=new Object();
				lock=tmpLock;
				tmpLock=lockMap.putIfAbsent(table.getTableName(), tmpLock);
				if(tmpLock!=null){
					lock=tmpLock;
				}
			}
			CommonDaoService commonDaoService=(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			Task task=new Task(this,countDownLatch,table,callback,lock,synlogTableName,commonDaoService);
			if(threadCount==1){
				task.run();
			}else{
				queue.offer(task);
			}
		}
		// The caller also drains the queue, so progress does not depend on the pool having free
		// workers.
		if(queue.peek()!=null){
			for(int i=1;i<threadCount;i++){
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
					public void run() {
						Task t=null;
						while((t=queue.poll())!=null){
							t.run();
						}
					}
				});
			}
			Task t=null;
			while((t=queue.poll())!=null){
				t.run();
			}
		}
		try{
			// A false result from await is only logged, and the method returns while some Tasks
			// may still be running; an interrupt is rethrown unchecked.
			boolean compete=countDownLatch.await(1, TimeUnit.HOURS);
			if(!compete){
				ServiceLog.getLog().warn("数据同步超过1小时都未能同步完成。。。。。。");
			}
		}catch(InterruptedException ie){
			throw new RuntimeException(ie.getMessage(),ie);
		}
	}
	@Override
	public void onFinishARecord(String tableName) {
	}
	@Override
	public void onFinishATable(String tableName) {
	}
	/**
	 * Timeouts are logged as a short line, other exceptions with their stack trace.
	 */
	@Override
	public void onSynException(String tableName, Throwable exception) {
		if(exception instanceof SocketTimeoutException){
			ServiceLog.getLog().warn("同步表"+tableName+"异常! 连接服务器超时!");
		}else{
			ServiceLog.getLog().warn("同步表出现异常! 表名:"+tableName,exception);
		}
	}
	@SuppressWarnings("resource")
	static final class Task implements Runnable{
		private CountDownLatch countDownLatch;
		private SyncTable table;
		private DataSyncHandleCallback callback;
		private CarparkUdpP2pConnection conn;
		private Object lock;
		private String synlogTableName;
		private CommonDaoService commonDaoService;
		public Task(CarparkUdpP2pConnection conn,CountDownLatch countDownLatch,SyncTable table,DataSyncHandleCallback callback,
				Object lock,String synlogTableName,CommonDaoService commonDaoService){
			this.countDownLatch=countDownLatch;
			this.table=table;
			this.conn=conn;
			this.callback=callback;
			this.lock=lock;
			this.synlogTableName=synlogTableName;
			this.commonDaoService=commonDaoService;
		}
		/**
		 * Full download: sends op syncAllData, then answers each reply with a response built from
		 * it until the server sends finish true. The local table is emptied after the first
		 * accepted reply, so a failure midway leaves only the rows received up to that point.
		 */
		private void syncAllData() throws Throwable{
			CarparkUdpConnSession session=conn.getConnectedServerSession();
			if(session==null){
				throw new IOException("未能成功连接服务器");
			}
			// reqId joins the service clock and a sequence number; the same value goes on every
			// packet of this exchange, and each reply must echo it.
			String reqId=ServiceUtil.getServiceContext().currentTimeMillis()+"-"+ServiceUtil.getServiceContext().createLongSeq();
			String tableName=table.getTableName();
			RequestSender rsender=ServiceUtil.getServiceContext().getCarparkUdpConnectionFactory().createUdpRequestSender(session);
			rsender.setRequestActionName("/CarparkSyncTableDataAction");
			rsender.setHeader("op", "syncAllData");
			rsender.setHeader("srcHostNo", session.getLocalHostNo());
			rsender.setHeader("destHostNo", session.getCarparkSeverHostNo());
			rsender.setHeader("rand", RandomStringGenerator.getDefaultInstance().getNewString(16));
			long timeoutMills=(20000);
			Sender o=rsender;
			Gson gson=GsonBuilder.create();
			final String DATA="cc";
			final String SYNC="ee";
			int loopCounter=0;
			int totalSyncCount=0;
			// o starts as the request sender and afterwards holds the response built from the last
			// reply; the loop ends only through finish true or an exception.
			r_decode_l: while(o!=null){
				loopCounter++;
				o.setHeader("reqId", reqId);
				o.setHeader("tableName", tableName);
				o.setHeader("tmills", String.valueOf(System.currentTimeMillis()));
				// Outgoing packets also carry respCode SUCCESS because from the second round on o
				// is a response; the sign is recomputed every round since tmills changes.
				o.setHeader("respCode", "SUCCESS");
				o.setHeader("sign", HMPNetDataSignTool.getSign((Receiver)o, session.getCarparkSignKey()));
				// A fresh future for each round: a send error or the 20000 ms receive timeout
				// becomes its exception, and a reply becomes its result.
				final OperationFutureHandler<Receiver> fh=ServiceUtil.getServiceContext().createOperationFuture();
				SendCallback sendCallback=new SendCallback() {
					public void onException(Throwable ex) {
						fh.setException(ex);
					}
					public void onCompleted() {
					}
				};
				ReceiveCallback revCallback=new ReceiveCallback() {
					@Override
					public void onWaitTimeout() throws Exception {
						fh.setException(new TimeoutException("请求同步数据响应超时"));
					}
					
					@Override
					public long getWaitTimeoutMills() {
						return 20000;
					}
					@Override
					public void doReceiver(Receiver r, int id) throws Exception {
						fh.setResult(r);
					}
				};
				// The first round sends a request; later rounds answer the server's last reply
				// with the response built from it.
				if(o==rsender){
					rsender.doRequest(sendCallback, revCallback);
				}else{
					((ResponseSender)o).doResponse(sendCallback, revCallback);
				}
				Receiver r=null;
				try{
					// Waits 21000 ms, 1000 ms beyond the receive callback's 20000 ms; an
					// ExecutionException is unwrapped to its cause before being rethrown.
					r=fh.get(20000 +1*1000, TimeUnit.MILLISECONDS);
				}catch(Throwable e){
					Throwable ex=e;
					if(ex instanceof ExecutionException){
						Throwable e1=((ExecutionException) ex).getCause();
						if(e1!=null){
							ex=e1;
						}
					}
					throw ex;
				}
				// A null result without an exception is treated as a timeout.
				if(r==null){
					throw new TimeoutException("请求同步表数据响应超时");
				}else{
					String repcode=r.getHeaderValue("respCode");
					if(!"SUCCESS".equals(repcode)){
						String errmsg=r.getHeaderValue("respMsg");
						if(errmsg==null){
							errmsg="错误:"+repcode;
						}
						throw new IOException("请求同步表数据失败！原因："+errmsg);
					}else{
						String rreqId=r.getHeaderValue("reqId");
						String rtableName=r.getHeaderValue("tableName");
						if(rreqId==null){
							throw new IOException("请求同步表数据失败！响应缺少参数业务ID");
						}
						if(rtableName==null){
							throw new IOException("请求同步表数据失败！响应缺少参数表名");
						}
						String rsign=r.getHeaderValue("sign");
						if((rsign==null)||(rsign.length()==0)){
							throw new IOException("请求同步表数据失败！响应缺少签名参数");
						}
						String rchekSign=HMPNetDataSignTool.getSign(r, session.getCarparkSignKey());
						if(!rchekSign.equals(rsign)){
							throw new IOException("请求同步表数据失败！数据签名验证错误");
						}
						if(!reqId.equals(rreqId)){
							throw new IOException("请求同步表数据失败！业务ID不一致");
						}
						if(!tableName.equals(rtableName)){
							throw new IOException("请求同步表数据失败！表名不一致");
						}
						// Each accepted reply also refreshes the connection's receive time; errors
						// there are ignored so they cannot abort the transfer.
						try{
							conn.updateLastRevMills(session.getCarparkSeverHostNo(), r);
						}catch(Exception ex){}
						// The local table is cleared once, on the first accepted reply, before any
						// of its rows are written.
						if(loopCounter==1){
							commonDaoService.delete(new SearchParam(table.getTableName()));
						}
						String finish=r.getHeaderValue("finish");
						{
							// dataV selects the body format: SYNC ("ee") is a JSON list of log
							// lines replayed through syncData, DATA ("cc") a JSON list of row
							// objects inserted directly. Any other value, or an empty body, adds
							// nothing this round.
							String dataV=r.getHeaderValue("dataV");
							if((dataV!=null)&&(dataV.length()>0)){
								if((r.getData()!=null)&&(r.getDataLength()>0)&&(r.getData().length>0)){
									String jsonRdata=new String(r.getData(), r.getDataOffset(), r.getDataLength(), "UTF-8");
									if(SYNC.equals(dataV)){
										List<String> eeList=gson.fromJson(jsonRdata,new TypeToken<List<String>>(){}.getType());
										if(eeList!=null&&!eeList.isEmpty()){
											for(String ee:eeList){
												syncData(ee,gson);
												totalSyncCount++;
											}
										}
									}else
									if(DATA.equals(dataV)){
										// JsonListType maps the body to a list of the table's PO
										// class; each row is inserted as is and reported through
										// onFinishARecord, whose exceptions are ignored.
										List<Object> dataList=(List<Object>)gson.fromJson(jsonRdata, new JsonListType(table.getPoClass()));
										if(dataList!=null&&!dataList.isEmpty()){
											for(Object obj:dataList){
												commonDaoService.insert(obj, table.getTableName());
												totalSyncCount++;
												if(callback!=null){
													try{
														callback.onFinishARecord(table.getTableName());
													}catch(Exception igno2){}
												}
											}
										}
									}
								}
							}
						}
						// Anything other than finish exactly true continues the exchange with a
						// response to this reply.
						if((finish==null)||!"true".equals(finish)){
							o=r.createResponse();
							continue r_decode_l;
						}else{
							// The final reply must carry bb, a JSON sync log whose id and time
							// become this table's position in the log table; syncLogData later
							// sends that id to continue incrementally.
							String bb=r.getHeaderValue("bb");
							if((bb==null)||(bb.length()==0)){
								throw new IOException("请求同步表数据失败！响应缺少结束同步表数据");
							}else{
								SyncTableLog slog=gson.fromJson(bb, SyncTableLog.class);
								CommonParam param=new CommonParam(synlogTableName);
								param.addUpdate("latest_sync_log_id", slog.getLatest_sync_log_id());
								param.addUpdate("latest_sync_log_time", slog.getLatest_sync_log_time());
								param.addEQ("table_name", table.getTableName());
								commonDaoService.update(param);
								o=null;
								ServiceLog.getLog().info("全表同步表："+table.getTableName()+"成功，同步记录数："+totalSyncCount+"，并更新增量同步日志！");
								break r_decode_l;
							}
						}
					}
				}
			}
			
		}
		/**
		 * Incremental sync: sends the table's latest_sync_log_id with op syncLogData and replays
		 * the returned log lines through syncData, round after round, until finish true. If a
		 * reply sets syncTable true, the loop stops and a full download runs instead.
		 */
		private void syncLogData(Map<String,Object> dataMap) throws Throwable{
			CarparkUdpConnSession session=conn.getConnectedServerSession();
			if(session==null){
				throw new IOException("未能成功连接服务器");
			}
			String reqId=ServiceUtil.getServiceContext().currentTimeMillis()+"-"+ServiceUtil.getServiceContext().createLongSeq();
			String tableName=table.getTableName();
			RequestSender rsender=ServiceUtil.getServiceContext().getCarparkUdpConnectionFactory().createUdpRequestSender(session);
			rsender.setRequestActionName("/CarparkSyncTableDataAction");
			rsender.setHeader("op", "syncLogData");
			rsender.setHeader("srcHostNo", session.getLocalHostNo());
			rsender.setHeader("destHostNo", session.getCarparkSeverHostNo());
			rsender.setHeader("rand", RandomStringGenerator.getDefaultInstance().getNewString(16));
			// dataMap comes either from the log table or from the defaults run inserts, so
			// latest_sync_log_id is normally present.
			rsender.setHeader("latest_sync_log_id", dataMap.get("latest_sync_log_id").toString());
			long timeoutMills=(20000);
			Sender o=rsender;
			boolean needSyncAllTableData=false;
			Gson gson=GsonBuilder.create();
			r_decode_l: while(o!=null){
				o.setHeader("reqId", reqId);
				o.setHeader("tableName", tableName);
				o.setHeader("tmills", String.valueOf(System.currentTimeMillis()));
				o.setHeader("respCode", "SUCCESS");
				o.setHeader("sign", HMPNetDataSignTool.getSign((Receiver)o, session.getCarparkSignKey()));
				final OperationFutureHandler<Receiver> fh=ServiceUtil.getServiceContext().createOperationFuture();
				SendCallback sendCallback=new SendCallback() {
					public void onException(Throwable ex) {
						fh.setException(ex);
					}
					public void onCompleted() {
					}
				};
				ReceiveCallback revCallback=new ReceiveCallback() {
					@Override
					public void onWaitTimeout() throws Exception {
						fh.setException(new TimeoutException("请求同步数据响应超时"));
					}
					
					@Override
					public long getWaitTimeoutMills() {
						return 20000;
					}
					@Override
					public void doReceiver(Receiver r, int id) throws Exception {
						fh.setResult(r);
					}
				};
				if(o==rsender){
					rsender.doRequest(sendCallback, revCallback);
				}else{
					((ResponseSender)o).doResponse(sendCallback, revCallback);
				}
				Receiver r=null;
				try{
					r=fh.get(20000 +1*1000, TimeUnit.MILLISECONDS);
				}catch(Throwable e){
					Throwable ex=e;
					if(ex instanceof ExecutionException){
						Throwable e1=((ExecutionException) ex).getCause();
						if(e1!=null){
							ex=e1;
						}
					}
					throw ex;
				}
				if(r==null){
					throw new TimeoutException("请求同步表数据响应超时");
				}else{
					String repcode=r.getHeaderValue("respCode");
					if(!"SUCCESS".equals(repcode)){
						String errmsg=r.getHeaderValue("respMsg");
						if(errmsg==null){
							errmsg="错误:"+repcode;
						}
						throw new IOException("请求同步表数据失败！原因："+errmsg);
					}else{
						String rreqId=r.getHeaderValue("reqId");
						String rtableName=r.getHeaderValue("tableName");
						if(rreqId==null){
							throw new IOException("请求同步表数据失败！响应缺少参数业务ID");
						}
						if(rtableName==null){
							throw new IOException("请求同步表数据失败！响应缺少参数表名");
						}
						String rsign=r.getHeaderValue("sign");
						if((rsign==null)||(rsign.length()==0)){
							throw new IOException("请求同步表数据失败！响应缺少签名参数");
						}
						String rchekSign=HMPNetDataSignTool.getSign(r, session.getCarparkSignKey());
						if(!rchekSign.equals(rsign)){
							throw new IOException("请求同步表数据失败！数据签名验证错误");
						}
						if(!reqId.equals(rreqId)){
							throw new IOException("请求同步表数据失败！业务ID不一致");
						}
						if(!tableName.equals(rtableName)){
							throw new IOException("请求同步表数据失败！表名不一致");
						}
						try{
							conn.updateLastRevMills(session.getCarparkSeverHostNo(), r);
						}catch(Exception ex){}
						// syncTable true is checked before any body is applied, so that reply's
						// data is dropped and syncAllData runs after the loop.
						String syncTable=r.getHeaderValue("syncTable");
						if((syncTable!=null)&&"true".equals(syncTable)){
							needSyncAllTableData=true;
							o=null;
							break r_decode_l;
						}
						String finish=r.getHeaderValue("finish");
						// Unlike syncAllData there is no dataV check here: any body is read as a
						// JSON list of log lines.
						if((r.getData()!=null)&&(r.getDataLength()>0)&&(r.getData().length>0)){
							String jsonRdata=new String(r.getData(), r.getDataOffset(), r.getDataLength(), "UTF-8");
							List<String> eeList=gson.fromJson(jsonRdata,new TypeToken<List<String>>(){}.getType());
							if(eeList!=null&&!eeList.isEmpty()){
								for(String ee:eeList){
									syncData(ee,gson);
								}
							}
						}
						if((finish!=null)&&"true".equals(finish)){
							o=null;
							break r_decode_l;
						}
					}
				}
				// The response for the next round; reached only when finish is not true.
				o=r.createResponse();
			}
			if(needSyncAllTableData){
				ServiceLog.getLog().info("表"+table.getTableName()+"太久未与服务器同步过了，导致同步日志过期，这将全表下载同步一次，并更新同步日志");
				syncAllData();
			}
		}
		/**
		 * Each line is a JSON record, a comma, then a hex string; the split is at the last comma
		 * because the JSON may itself contain commas. The hex decodes to a JSON sync log. Op type
		 * D deletes by the first primary key using pk_value, and any other type upserts by primary
		 * key. The table's log position then advances to this entry, so each applied line moves it
		 * forward. A line with no comma makes substring throw, which fails the table's sync.
		 */
		private void syncData(String line,Gson gson) throws Exception{
			int h=line.lastIndexOf(',');
			String dataStr=line.substring(0,h);
			String vaule=new String(BytesTool.hexStringToByteArray(line.substring(h+1)));
			SyncTableLog slog=gson.fromJson(vaule, SyncTableLog.class);
			if("D".equals(slog.getOp_type())){
				// Only the first primary key column is used for deletes.
				String primeryKey=commonDaoService.getPrimaryKeyNames(table.getTableName())[0];
				DelOp objMap=gson.fromJson(dataStr, DelOp.class);
				String idValue=objMap.getPk_value();
				SearchParam whereParam=new SearchParam(table.getTableName());
				whereParam.addEQ(primeryKey, idValue);
				commonDaoService.delete(whereParam);
			}else{
				Object obj=gson.fromJson(dataStr, table.getPoClass());
				commonDaoService.synDataByPrimeryKey(obj,table.getTableName());
			}
			CommonParam param=new CommonParam(synlogTableName);
			param.addUpdate("latest_sync_log_id", slog.getLatest_sync_log_id());
			param.addUpdate("latest_sync_log_time", slog.getLatest_sync_log_time());
			param.addEQ("table_name", table.getTableName());
			commonDaoService.update(param);
			if(callback!=null){
				callback.onFinishARecord(table.getTableName());
			}
		}
		/**
		 * Under the table lock, makes sure a log row exists, then runs a full sync when the
		 * SyncTable's op_type is 1 and an incremental one otherwise. Any Throwable is passed to
		 * the callback, and the finally block always counts down the latch and then reports
		 * onFinishATable, even after a failure.
		 */
		@Override
		public void run() {
			try{
				synchronized(lock){
					Map<String,Object> dataMap=commonDaoService.selectOne(new SearchParam(synlogTableName).addEQ("table_name", table.getTableName()));
					if(dataMap==null){
						dataMap=new LinkedHashMap<String, Object>();
						dataMap.put("table_name", table.getTableName());
						dataMap.put("latest_sync_log_id", 0L);
						// A new log row starts at id 0 with a fixed early timestamp, so the first
						// incremental request sends latest_sync_log_id 0.
						Calendar cl=Calendar.getInstance();
						cl.set(Calendar.YEAR, 2010);
						cl.set(Calendar.MONTH,0);
						cl.set(Calendar.DAY_OF_MONTH, 1);
						dataMap.put("latest_sync_log_time",new Timestamp(cl.getTimeInMillis()));
						commonDaoService.insert(dataMap, synlogTableName);
					}
					if(table.getOp_type()==1){
						ServiceLog.getLog().info("表"+table.getTableName()+"未完全表同步成功过，这将全表下载同步一次");
						syncAllData();
					}else{
						syncLogData(dataMap);
					}
				}
			}catch(Throwable ex){
				try{
					// For a DefaultDataSyncService callback, only onSynException reports the
					// error; any other callback also gets the log line written here.
					if((callback==null)||!(callback instanceof DefaultDataSyncService)){
						if(ex instanceof SocketTimeoutException){
							ServiceLog.getLog().warn("同步表"+table.getTableName()+"异常! 连接服务器超时!");
						}else{
							ServiceLog.getLog().warn("同步表出现异常! 表名:"+table.getTableName(),ex);
						}
					}
					if(callback!=null){
						callback.onSynException(table.getTableName(),ex);
					}
				}catch(Throwable ex1){
					try{
						ServiceLog.getLog().warn("",ex1);
					}catch(Exception ignore){}
				}
			}finally{
				try{
					// Counting down comes first, in its own try, so the waiting doSyncRemoteData
					// is released even if onFinishATable throws.
					if(countDownLatch!=null){
						countDownLatch.countDown();
					}
				}finally{
					try{
						if(callback!=null){
							callback.onFinishATable(table.getTableName());
						}
					}catch(Throwable ex){
						try{
							ServiceLog.getLog().warn("",ex);
						}catch(Exception ignore){}
					}
				}
			}
		}
	}
}
