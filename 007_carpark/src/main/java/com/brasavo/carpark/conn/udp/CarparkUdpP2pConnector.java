/*
 * Builds a UDP session with a car park server in stages, each feeding the next. First an
 * encrypted, signed HTTP call to the cloud gateway returns a cloud UDP proxy address. Next a
 * signed request over that address returns the car park server's address, host numbers, signing
 * key and an optional proxy token. Then hole-punching packets go straight to the server and a
 * signed handshake follows, either direct or through the cloud proxy. All stages report into one
 * OperationFutureHandler kept in connectFutreRef, so concurrent connect calls share one attempt
 * until it finishes. Time spent in earlier stages is deducted from the budget of later ones, each
 * with its own minimum.
 */
package com.brasavo.carpark.conn.udp;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brasavo.carpark.cloud.CloudConnectTransferCrypto;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RemoteConnection;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.hmp.HMPNetDataSignTool;
import com.brasavo.framework.http.HttpUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 用于连接停车场UDP服务器的连接器.经过云端服务器代理打洞和握手，与停车场服务器建立P2P UDP连接
 */
public class CarparkUdpP2pConnector {

	/**
	 * Session from the most recent successful handshake; written only in doHandShake, before the
	 * future's result is set, and null until then.
	 */
	private volatile CarparkUdpConnSession carparkUdpConnSession;
	
	/**
	 * Service-context time of the last successful handshake; stays 0 until one succeeds.
	 */
	private volatile long successConnectMills;

	/** 保存连接的future对象 */
	private AtomicReference<OperationFutureHandler<CarparkUdpConnSession>> connectFutreRef = new AtomicReference<OperationFutureHandler<CarparkUdpConnSession>>();

	// 芯云的主机标识
	private String cloudHostId;

	// 芯云授权签名的密钥
	private String cloudSignKey;
	
	/**
	 * Set by destroy and never cleared; checked at the start of connect and between stages, so it
	 * stops new attempts and later stages, but requests already sent are not cancelled here.
	 */
	private volatile boolean destroyed=false;

	/**
	 * 构造一个用户连接停车场的UDP服务器连接器.
	 * 
	 * @param cloudHostId
	 *            芯云工程提供的hostId标识
	 * @param cloudSignKey
	 *            芯云提供的签名密钥
	 */
	public CarparkUdpP2pConnector(String cloudHostId, String cloudSignKey) {
		// Neither credential is checked here; obtianCloudUdpAddress rejects a null or empty value
		// with a NullPointerException, which reaches the connect future through doConnect.
		this.cloudHostId = cloudHostId;
		this.cloudSignKey = cloudSignKey;
	}

	/** 获取芯云提供的授权主机标识 */
	public String getCloudHostId() {
		return cloudHostId;
	}

	/** 获取芯云提供的授权签名密钥 */
	public String getCloudSignKey() {
		return cloudSignKey;
	}
	/** 连接停车场服务器默认超时时间为{@code 15000}毫秒 */
	public OperationFuture<CarparkUdpConnSession> connect() {
		return connect(15000);
	}
	/**
	 * 是否已经销毁(不再发起新的连接)
	 * */
	public boolean isDestroyed() {
		return this.destroyed;
	}
	/**
     * 销毁连接器,不再发起新的连接.
     */
    public void destroy() {
        // Only sets the flag; a session already handed out and a handshake already sent are left
        // as they are.
        this.destroyed=true;
    }

	/**
	 * 发起停车场的服务器的UDP连接
	 * 
	 * @param timeoutMills
	 *            超时时间毫秒数,最少10000毫秒
	 * @return 返回<code>OperationFuture<CarparkUdpConnSession></code>,成功时结果为{@link CarparkUdpConnSession}对象
	 */
	public OperationFuture<CarparkUdpConnSession> connect(long timeoutMills) {
		// Shorter timeouts are raised to the floor, e.g. connect(3000) behaves like
		// connect(10000).
		if (timeoutMills < 10000) {
			timeoutMills = 10000;
		}
		// 获取已注册的连接Future
		OperationFutureHandler<CarparkUdpConnSession> connectF = connectFutreRef
				.get();
		// 如果已经有线程发起连接且尚未结束,则直接返回
		if (connectF != null) {
			// An attempt still running is shared: the caller gets the same future and its own
			// timeout is ignored.
			if (!connectF.isDone()) {
				return connectF;
			}
			// A finished future is cleared only if it is still the registered one, so a future
			// another thread registered meanwhile is not removed.
			connectFutreRef.compareAndSet(connectF, null);
		}
		
		// Each pass creates a fresh future and tries to register it; the loop repeats only when
		// the CAS lost and the slot was emptied again before it could be read.
		do {
			// 创建新的future对象
			connectF = ServiceUtil.getServiceContext()
					.createOperationFuture();
			
			//如果连接器已经销毁，则通知异常结果返回
			if(this.isDestroyed()) {
				// A destroyed connector gets an already failed future that is never registered, so
				// it does not occupy the slot.
				connectF.setException(new ConnectException("connection has bean destroyed!"));
				return connectF;
			}
			
			// 注册成功则由当前线程发起连接
			if (connectFutreRef.compareAndSet(null, connectF)) {
				// Only the thread whose CAS won starts the work, so one registered future is
				// driven by exactly one attempt.
				doConnect(connectF, timeoutMills);
				return connectF;
			}

			// 获取其他线程已经注册的future
			connectF = connectFutreRef.get();
		} while (connectF == null);
		// 返回已经注册的future对象
		return connectF;
	}

	// 在工作线程中开始连接动作,所有异常都设置到future中
	private void doConnect(
			final OperationFutureHandler<CarparkUdpConnSession> conectFutre,
			final long timeoutMills) {
		// A rejected submit and anything thrown inside the task both become the future's
		// exception, so failures reach the caller through the future rather than as a throw.
		try {
			// 将动作放入工作线程中执行
			ServiceUtil.getServiceContext().getWorkThreadPool()
					.submit(new Runnable() {
						public void run() {
							try {
								doConnect1(conectFutre, timeoutMills);
							} catch (Throwable ex) {
								// 捕获所有异常设置异常出局
								conectFutre.setException(ex);
							}
						}
					});
		} catch (Throwable ex) {
			// 捕获所有异常设置异常出局
			conectFutre.setException(ex);
		}
	}

	/**
	 * Runs on a worker thread: gets the cloud proxy address over HTTP, then asks the proxy for the
	 * server's P2P details; the reply handler continues with doUdpHole and schedules keepalives,
	 * while exceptions thrown before the request is sent are caught by doConnect.
	 */
	private void doConnect1(
			final OperationFutureHandler<CarparkUdpConnSession> conectFutre,
			long timeoutMills) throws Exception {
		// t1 brackets only the HTTP stage; its duration rt is later deducted from the UDP wait.
		long t1 = ServiceUtil.getServiceContext().currentTimeMillis();
		KeyValueEntry<String, Object> keyValueEntry = obtianCloudUdpAddress(timeoutMills);
		//计算耗时
		long rt = ServiceUtil.getServiceContext().currentTimeMillis() - t1;
		
		//获取芯云返回的云端代理的地址(成功为Entry<SUCCESS,InetSocketAddress>,错误Entry<ErrorCode,errorMsg>)
		if (!"SUCCESS".equals(keyValueEntry.getKey())) {
			Object v = keyValueEntry.getValue();
			// A null error value gives a ConnectException with an empty message.
			throw new ConnectException(v == null ? "" : v.toString());
		}
		// 获取芯云端口代理连接的地址
		final InetSocketAddress cloudSocketAddress = (InetSocketAddress) keyValueEntry
				.getValue();
		
		// 创建请求停车场服务器打洞连接的请求sender对象
		RemoteConnection connection = ServiceUtil.getServiceContext()
				.getCarparkUdpConnectionFactory()
				.createUdpConnection(cloudSocketAddress);//使用代理连接的地址进行连接请求
		// The request carries op, a (the host id) and a 16-character random r; the signature is
		// taken from the sender once these are set and is added last, keyed with cloudSignKey.
		final RequestSender sender = connection.createRequest();
		sender.setRequestActionName("/CloudCarpark_P2PUdpConnectAction");
		sender.setHeader("op", "connectCarparkServer");
		sender.setHeader("a", cloudHostId);
		String ram = RandomStringGenerator.getDefaultInstance().getNewString(
				16);
		sender.setHeader("r", ram);
		String sign = HMPNetDataSignTool.getSign(sender, this.cloudSignKey);
		sender.setHeader("sign", sign);
		// 由云端代理连接处理此请求
		sender.setAttribute("CLOUD_ACTION_HANDLE", Boolean.TRUE);
		//扣除已经耗费的时间,但至少不低于6000毫秒
		if(timeoutMills>rt) {
			timeoutMills=timeoutMills-rt;
		}else {
			timeoutMills=0L;
		}
		final long watiRmills=timeoutMills<6000?6000:timeoutMills;
		// Last destroyed check before the proxy request goes out.
		if(this.isDestroyed()) {
			throw new IOException("连接已关闭");
		}
		// Start time of the proxy request, used in the reply handler to work out what is left of
		// watiRmills.
		final long rtmills=ServiceUtil.getServiceContext().currentTimeMillis();//用于计算云服务器响应耗时
		// 向芯云的UDP服务器请求打洞连接...
		sender.doRequest(new SendCallback() {
			// The log call sits in try so the finally still fails the future even if logging
			// throws; the same pattern is used by every handler below.
			public void onException(Throwable ex){
				try {
					ServiceLog.getLog().warn("请求服务器建立P2P连接失败! 发送失败："+ex.getMessage());
				} finally {
					conectFutre.setException(new ConnectException("请求服务器建立连接失败，发送失败!"));
				}
			}
			public void onCompleted() {
			}
		}, new ReceiveCallback() {

			public void onWaitTimeout() throws Exception {
				try {
					ServiceLog.getLog().warn("请求服务器建立P2P连接失败! 等待响应超时");
				} finally {
					conectFutre.setException(new TimeoutException("等待服务器响应超时!"));
				}
			}

			public long getWaitTimeoutMills() {
				return watiRmills;
			}

			// Checks run in this order: REQUEST_ERROR is accepted without a signature, then the
			// sign header must exist, match a signature recomputed with cloudSignKey, and result
			// must be ALLOW_CONNECT; each failure sets a ConnectException and returns.
			public void doReceiver(Receiver receiver, int id) throws Exception {
				String result = receiver.getHeaderValue("result");
				String msg = receiver.getHeaderValue("msg");
				// An absent or empty msg gets a default text, so the exceptions below always carry
				// a message.
				if (msg == null || msg.length() == 0) {
					msg = "请求建立连接失败";
				}

				if ("REQUEST_ERROR".equals(result)) {
					conectFutre.setException(new ConnectException(msg));
					return;
				}
				String sign = receiver.getHeaderValue("sign");
				if (sign == null || sign.length() == 0) {
					conectFutre.setException(new ConnectException(
							"服务器响应数据缺失签名字段"));
					return;
				}
				// 校验返回的数据
				String vsign = HMPNetDataSignTool.getSign(receiver,
						CarparkUdpP2pConnector.this.cloudSignKey);
				if (!sign.equals(vsign)) {
					conectFutre.setException(new ConnectException("数据验签失败!"));
					return;
				}
				if (!"ALLOW_CONNECT".equals(result)) {
					conectFutre.setException(new ConnectException(msg));
					return;
				}
				// 获取停车场服务器约定的打洞UDP地址信息
				String carparkServerUdpPort = receiver
						.getHeaderValue("carparkServerUdpPort");
				String carparkServerHostArress = receiver
						.getHeaderValue("carparkServerHostArress");
				
				// Both the server host and its UDP port must be present and non-empty.
				if(carparkServerHostArress == null || carparkServerHostArress.length() ==0  || carparkServerUdpPort==null || carparkServerUdpPort.length()==0) {
					conectFutre.setException(new ConnectException("服务器响应缺少点对点地址!"));
					return;
				}
				
				InetSocketAddress carparkSeverNetAddress=null;
				// A non-numeric port (NumberFormatException) or one outside 0 to 65535
				// (IllegalArgumentException) is logged and fails the future.
				try {
				carparkSeverNetAddress = new InetSocketAddress(
						carparkServerHostArress,
						Integer.parseInt(carparkServerUdpPort));
				}catch(Exception ex) {
					try {
						ServiceLog.getLog().warn("云端返回的车场服务器远程地址错误! "+carparkServerHostArress+":"+carparkServerUdpPort);
					}finally {
						conectFutre.setException(new ConnectException("云端返回的车场服务器远程地址错误!"));
					}
					return;
				}
				// 获取停车场服务器的主机码
				String chostNo=receiver.getHeaderValue("transiss_chostNo");
				String shostNo=receiver.getHeaderValue("transiss_shostNo");
				String carparkSignKey=receiver.getHeaderValue("transiss_sk");
				String proxyToken=receiver.getHeaderValue("proxyToken");
				
				// chostNo, shostNo and the car park signing key sk are required; proxyToken is
				// optional.
				if(chostNo == null || chostNo.length() ==0 ) {
					conectFutre.setException(new ConnectException("停车场服务器返回缺少参数:chostNo"));
					return;
				}
				if(shostNo == null || shostNo.length() ==0 ) {
					conectFutre.setException(new ConnectException("停车场服务器返回缺少参数:shostNo"));
					return;
				}
				if(carparkSignKey == null || carparkSignKey.length() ==0 ) {
					conectFutre.setException(new ConnectException("停车场服务器返回缺少参数:sk"));
					return;
				}
				
				//计算剩余等待时间
				long remt = ServiceUtil.getServiceContext().currentTimeMillis()-rtmills;
				long rmtl=watiRmills>remt?watiRmills-remt:0;
				rmtl=rmtl<8000?8000:rmtl;//最少8000毫秒
				if(CarparkUdpP2pConnector.this.isDestroyed()) {
					throw new ConnectException("连接已关闭");
				}
				
				byte[] proxyTokenBytes=null;
				if(proxyToken != null && proxyToken.length()>0) {
					// With no token proxyTokenBytes stays null, and doUdpHole then has no
					// cloud-proxy fallback.
					proxyTokenBytes=BytesTool.unCompress(proxyToken);
				}
				// The session holds the server address, its signing key, the two host numbers, the
				// cloud proxy address and the optional token bytes used by the later stages.
				CarparkUdpConnSession session = new CarparkUdpConnSession(carparkSeverNetAddress,carparkSignKey,shostNo,chostNo,cloudSocketAddress,proxyTokenBytes);
				if(CarparkUdpP2pConnector.this.isDestroyed()) {
					throw new ConnectException("连接已关闭");
				}
				// 开始进行P2P打洞操作... 
				doUdpHole(session,conectFutre,rmtl);
				
				//启动一个延时心跳维持连接
				ServiceUtil.getServiceContext().delay(new JobTask() {
					//仅仅KEEPALIVE两次
					int counter=0;
					// Keepalive task, first run 3 s after the reply; each run sends one keepAlived
					// request to the cloud proxy unless the future is already done, and only the
					// first run reschedules itself, so at most two keepalives go out.
					@Override
					protected void doRun() throws Exception {
						this.counter++;
						//连接已有结果,无后续动作
						if(conectFutre.isDone()) {
							return ;
						}
						// A new connection and a freshly signed request are built for each run;
						// unlike the connect request it carries no a header.
						RemoteConnection connection = ServiceUtil.getServiceContext()
								.getCarparkUdpConnectionFactory()
								.createUdpConnection(cloudSocketAddress);
						final RequestSender sender = connection.createRequest();
						sender.setRequestActionName("/CloudCarpark_P2PUdpConnectAction");
						sender.setHeader("op", "keepAlived");
						String ram = RandomStringGenerator.getDefaultInstance().getNewString(
								16);
						sender.setHeader("r", ram);
						String sign = HMPNetDataSignTool.getSign(sender, CarparkUdpP2pConnector.this.cloudSignKey);
						sender.setHeader("sign", sign);
						
						//只发送一次不重试
						sender.setAttribute("send.wait.ack.timeout", 2800L);//等待应答2800毫秒
						sender.setAttribute("send.attempt.times", 1);//只发一次
						
						sender.setAttribute("CLOUD_ACTION_HANDLE", Boolean.TRUE);
						
						//发起异步命令请求,不处理结果
						sender.doRequest(null, null);
						// counter is 1 after the first run, which reschedules; the second run sees
						// 2 and stops.
						if(counter<2) {
							JobTask t=this;
							ServiceUtil.getServiceContext().delay(t, 3, TimeUnit.SECONDS);
						}
					}
				},3,TimeUnit.SECONDS);
			}
		});
	}

	/**
	 * Sends the udphole packet straight to the server address with no receive callback; if
	 * delivery completes a direct handshake follows, if it fails a handshake through the cloud
	 * proxy follows when a proxy token exists, otherwise the future fails.
	 */
	private void doUdpHole(final CarparkUdpConnSession connSession,
			final OperationFutureHandler<CarparkUdpConnSession> conectFutre,final long timeoutMills0) {
		try {
			RemoteConnection udpConn = ServiceUtil.getServiceContext().getCarparkUdpConnectionFactory().createUdpConnection(connSession.getCarparkServerAddress());
			final RequestSender usender = udpConn.createRequest();
			usender.setRequestActionName("/CarparkUdpHeatBeatAction");
			usender.setHeader("op", "udphole");
			usender.setHeader("srcHostNo", connSession.getLocalHostNo());
			usender.setHeader("destHostNo", connSession.getCarparkSeverHostNo());
			//发包打洞，等待响应1秒，超时发7次
			usender.setAttribute("send.wait.ack.timeout", 1000L);//等待应答1000毫秒
			usender.setAttribute("send.attempt.times", 7);//只发7次
			
			//打洞只走P2P直连，不使用云端代理
			usender.setAttribute("NO_CLOUD_PROXY", Boolean.TRUE);
			
			// Start of the hole-punching stage; its duration, including retries and errors, is
			// deducted from the handshake timeout.
			final long t23=ServiceUtil.getServiceContext().currentTimeMillis();//用于计算P2P打洞耗时(包括超时和异常错误)
			usender.doRequest(new SendCallback() {
				@Override
				public void onException(Throwable ex) {
					try {
						ServiceLog.getLog().warn("向停车场服务器远程地址 ："+connSession.getCarparkServerAddress()+" 发送P2P打洞信息数据失败! "+ex.getMessage()+", 这将尝试使用云端代理连接。。。");
					}finally {
						// Fallback needs non-empty token bytes; without them the send error itself
						// becomes the future's exception.
						if(connSession.getProxyToken()!=null && connSession.getProxyToken().length>0) {
							//使用代理令牌通过云端代理握手
							long sq = ServiceUtil.getServiceContext().currentTimeMillis();
							long re=sq-t23;//P2P打洞尝试耗时
							long tvf=timeoutMills0-re;
							//少于7秒设置为7秒
							tvf=tvf<7000?7000:tvf;
							doHandShake(connSession, conectFutre,tvf,true);
						}else {
							conectFutre.setException(ex);
						}
					}
				}
				@Override
				public void onCompleted() {
					long sq = ServiceUtil.getServiceContext().currentTimeMillis();
					long re=sq-t23;//P2P打洞尝试耗时
					try {
						ServiceLog.getLog().info("向停车场服务器远程地址 ："+connSession.getCarparkServerAddress()+" 发送P2P打洞数据成功 耗时:"+re+"毫秒，这将使用P2P进行握手尝试");
					}finally {
						// Handshake timeout, e.g. 11000 left with 2500 spent gives 8500; 6000
						// spent gives 5000, raised to 7000.
						long tvf=timeoutMills0-re;
						//少于7秒设置为7秒
						tvf=tvf<7000?7000:tvf;
						doHandShake(connSession, conectFutre,tvf,false);
					}
				}
			},null);
		}
		catch(Exception ex) {
			// Covers synchronous failures, such as creating the connection or sender, before any
			// callback exists.
			try {
				ServiceLog.getLog().warn("向停车场服务器远程地址 ："+connSession.getCarparkServerAddress()+" 发送P2P打洞信息操作失败! "+ex.getMessage());
			} finally {
				conectFutre.setException(ex);
			}
		}
		
	}
	
	
	
	/**
	 * Sends a signed handshake to the car park server and completes the future: a verified SUCCESS
	 * reply records the session, anything else fails it; useCloudProxy selects direct P2P or
	 * forwarding through the cloud proxy entry.
	 */
	private void doHandShake(final CarparkUdpConnSession connSession,
			final OperationFutureHandler<CarparkUdpConnSession> conectFutre,final long timeoutMills,final boolean useCloudProxy) {
		try {
			RemoteConnection conn = ServiceUtil.getServiceContext().getCarparkUdpConnectionFactory().createUdpConnection(connSession.getCarparkServerAddress());
			RequestSender sender = conn.createRequest();
			sender.setRequestActionName("/CarparkUdpHeatBeatAction");
			sender.setHeader("op", "handshake");//当前操作为握手
			sender.setHeader("srcHostNo", connSession.getLocalHostNo());//连接端主机标识
			sender.setHeader("destHostNo", connSession.getCarparkSeverHostNo());//通信目的机主机标识
			// Uses the system clock, unlike the service-context time used for the elapsed-time
			// figures.
			sender.setHeader("tmills", String.valueOf(System.currentTimeMillis()));
			sender.setHeader("rand", RandomStringGenerator.getDefaultInstance().getNewString(16));
			// Signed with the car park key returned by the cloud, not with cloudSignKey.
			sender.setHeader("sign", HMPNetDataSignTool.getSign(sender,connSession.getCarparkSignKey()));
			
			//不使用云端代理时只走P2P直连，否则通过云端代理入口转发
			if(!useCloudProxy) {
				sender.setAttribute("NO_CLOUD_PROXY", Boolean.TRUE);
			}else {
				// The proxy entry pairs the cloud proxy address with the token bytes taken from
				// the session.
				sender.setAttribute("USE_CLOUD_PROXY_ENTRY", new KeyValueEntry(connSession.getCloudSocketAddress(), connSession.getProxyToken()));
			}
			
			sender.doRequest(new SendCallback() {
				@Override
				public void onException(Throwable ex) {
					try {
						ServiceLog.getLog().warn("向停车场服务器远程地址 ："+connSession.getCarparkServerAddress()+" 发送握手数据失败! "+ex.getMessage());
					}finally {
						conectFutre.setException(ex);
					}
				}
				@Override
				public void onCompleted() {
				}
			}, new ReceiveCallback() {
				@Override
				public void onWaitTimeout() throws Exception {
					try {
						ServiceLog.getLog().warn("等待停车场服务器远程地址 ："+connSession.getCarparkServerAddress()+" 响应握手消息失败! ");
					}finally {
						conectFutre.setException(new TimeoutException("等待停车场服务器建立连接响应超时"));
					}
				}
				@Override
				public long getWaitTimeoutMills() {
					return timeoutMills;
				}
				@Override
				public void doReceiver(Receiver receiver, int id) throws Exception {
					// Unlike the cloud reply, every handshake reply, failure codes included, must
					// carry a valid signature before respCode is looked at.
					String code=receiver.getHeaderValue("respCode");
					String sign=receiver.getHeaderValue("sign");
					if(sign==null || sign.length()==0) {
						try {
							ServiceLog.getLog().warn("停车场服务器响应的握手数据缺失数据签名");
						}finally {
							conectFutre.setException(new ConnectException("响应缺少签名数据"));
						}
						return ;
					}
					String checkSign = HMPNetDataSignTool.getSign(receiver,connSession.getCarparkSignKey());
					
					if(!sign.equals(checkSign)) {
						try {
							ServiceLog.getLog().warn("停车场服务器响应的握手数据校验签名失败");
						}finally {
							conectFutre.setException(new ConnectException("连接响应数据验签失败"));
						}
						return ;
					}
					
					// The proxy flag, success time and session field are set before setResult, so
					// code woken by the future reads them already updated.
					if("SUCCESS".equals(code)) {
						//记录连接成功的会话和时间
						connSession.setUseCloudProxy(useCloudProxy);
						successConnectMills=ServiceUtil.getServiceContext().currentTimeMillis();
						carparkUdpConnSession=connSession;
						conectFutre.setResult(connSession);
					}else {
						// Only a null respMsg is replaced; an empty one is used as it is.
						String msg=receiver.getHeaderValue("respMsg");
						if(msg==null) {
							msg="连接失败";
						}
						try {
							ServiceLog.getLog().warn("与停车场服务器建立连接失败：错误代码： "+code+", 错误原因："+msg);
						}finally {
							conectFutre.setException(new ConnectException("与停车场服务器建立连接失败:"+msg));
						}
						return ;
					}
				}
			});
		}catch(Exception ex) {
			try {
				ServiceLog.getLog().warn("向停车场服务器远程地址 ："+connSession.getCarparkServerAddress()+" 请求握手操作失败! "+ex.getMessage());
			}finally {
				conectFutre.setException(ex);
			}
		}
	}
	
	/**
	 * Signature over a string map: entries in key order, skipping null or empty keys, the sign key
	 * and null values, joined as k=v with &, then MD5 of that text plus a comma and the key, e.g.
	 * {hostId=h, rand=r, sign=x} signs "hostId=h&rand=r,<key>". A TreeMap argument is used
	 * directly, other maps are copied into one.
	 */
	private static String getSign(Map<String,String> pMap,String signKey){
		TreeMap<String,String> sortedMap;
		if(pMap instanceof TreeMap) {
			sortedMap=(TreeMap<String,String>)pMap;
		}else {
			sortedMap=new TreeMap<String,String>();
			sortedMap.putAll(pMap);
		}
		//待签名的map数据
		Iterator<Map.Entry<String,String>> iter = sortedMap.entrySet().iterator();
		Map.Entry<String,String> entry;
		char equalsSign='=';
		char pairSeparator='&';
		//忽略的变量名
		String sigK="sign";
		StringBuilder sbr1=new StringBuilder(128);
		while(iter.hasNext()){
			entry =iter.next();
			if(entry.getKey()==null || entry.getKey().length()<=0 || entry.getKey().equals(sigK) || entry.getValue()==null){
				continue;
			}
			if(sbr1.length()>0){
				sbr1.append(pairSeparator);
			}
			sbr1.append(entry.getKey()).append(equalsSign).append(entry.getValue());
		}
		return CryptoUtil.MD5Encode(sbr1.toString() + "," + signKey);
	}
	
	/**
	 * Host part of the gateway URL built in obtianCloudUdpAddress.
	 */
	public static String getObtainConnectDomain() {
		return ServiceUtil.getCloudConnectDomain();
	}
	
	
	/**
	 * Asks the cloud gateway over HTTP for the cloud UDP proxy address and reports every outcome
	 * as a KeyValueEntry: SUCCESS with an InetSocketAddress, or an error code with a message. Only
	 * the credential checks throw; HTTP, decryption and parsing failures become CONNECT_ERROR or
	 * RESPONSE_ERROR entries.
	 */
	private KeyValueEntry<String,Object> obtianCloudUdpAddress(long timeOutMills) throws Exception{
		if(cloudHostId == null || cloudHostId.length()==0) {
			throw new NullPointerException("cloudHostId is null or empty!");
		}
		if(cloudSignKey == null || cloudSignKey.length()==0) {
			throw new NullPointerException("cloudSignKey is null or empty!");
		}
		//创建云端连接数据加密转换器
		CloudConnectTransferCrypto transferCrypto= new CloudConnectTransferCrypto();
		
		//构建请求数据
		TreeMap<String,String> requestMap= new TreeMap<String,String>();
		requestMap.put("hostId", cloudHostId);
		String requstRand = RandomStringGenerator.getDefaultInstance().getNewString(32);
		requestMap.put("rand", requstRand);
		String requestMills = String.valueOf(System.currentTimeMillis());
		requestMap.put("reqMills",requestMills);
		// Signs hostId, rand and reqMills; because getSign skips the sign key, re-signing the same
		// map on retry ignores the old signature.
		requestMap.put("sign", getSign(requestMap, cloudSignKey));
		Gson gson = GsonBuilder.create();
		String vw = transferCrypto.encrypt(gson.toJson(requestMap));
		
		String resutTxt=null;
		Map<String,String> postParam=new HashMap<String,String>();
		postParam.put("vw", vw);
		String requestHost = getObtainConnectDomain();
		long vMills=ServiceUtil.getServiceContext().currentTimeMillis();
		String url="http://"+requestHost+"/core/gateway/carpark/obtainP2PConectParkServerAddrPort";
		try {
			// The HTTP wait is min(8000, remaining budget), passed as both timeout arguments.
			long tout=8000;
			if(timeOutMills<tout) {
				tout=timeOutMills;
			}
			resutTxt =(String)HttpUtil.doRequest(url,null,postParam,null,null,HttpUtil.createSimpleStringCallback(), (int)tout, (int)tout);
			
			//扣除请求耗时
			long x1 = ServiceUtil.getServiceContext().currentTimeMillis()-vMills;
			// Deducting the elapsed time only matters for the retry branch below, which reuses
			// timeOutMills.
			if(timeOutMills>x1) {
				timeOutMills=timeOutMills-x1;
			}else {
				timeOutMills=0L;
			}
		}catch(Exception ex) {
			// Any HTTP failure becomes a CONNECT_ERROR entry instead of propagating.
			ServiceLog.getLog().error("无法连接云端服务器！原因: "+ex.getMessage());
			return new KeyValueEntry<String,Object>("CONNECT_ERROR", "无法连接云端服务器!");
		}
		if(resutTxt==null||resutTxt.length()==0) {
			ServiceLog.getLog().error("云端服务器返回空值!");
			return new KeyValueEntry<String,Object>("RESPONSE_ERROR", "云端服务器返回空值!");
		}
		
		String responseJon;
		try {
			// Decryption failure, for example a mismatched transfer key, becomes RESPONSE_ERROR.
			responseJon = transferCrypto.decrypt(resutTxt);
		} catch (Exception ex) {
			ServiceLog.getLog().error(
					"云端服务器返回无法解析的数据,可能秘钥错误,数据: "
							+ resutTxt);
			return new KeyValueEntry<String,Object>("RESPONSE_ERROR", "云端服务器返回无法解析数据!");
		}
		
		//返回的数据是json格式的map
		Map<String,String> responseMap;
		try {
			// Parsed into a TreeMap so getSign can use it without copying.
			responseMap=gson.fromJson(responseJon, new TypeToken<TreeMap<String,String>>() {}.getType());
		}catch(Exception ex) {
			ServiceLog.getLog().error("云端服务器返回不是有效的json数据: "+responseJon);
			return new KeyValueEntry<String,Object>("RESPONSE_ERROR", "云端服务器返回数据的格式错误!");
		}
		String code=responseMap.get("code");
		//请求时间过期时，按服务器时间校正系统时间后重新请求一次
		if("URLEXPIRE_ERROR".equals(code)) {
			// An unparseable sMills ends the attempt; the local clock is set only when the reply's
			// signature checks, but the single retry uses the server time either way.
			long serverMills;
			try {
				serverMills = Long.parseLong(responseMap.get("sMills"));
			}catch(Exception ex) {
				ServiceLog.getLog().error("系统时间与云端时间误差过大,被拒绝连接!");
				return new KeyValueEntry<String,Object>("RESPONSE_ERROR", "系统时间与服务器时间误差过大！请修同步操作系统时间为北京时间!");
			}
			ServiceLog.getLog().warn("系统时间与云端时间误差过大,被拒绝连接!这将同步系统时间重新尝试，云服务器时间:"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(serverMills)));
			if(isResponseSignValid(responseMap)) {
				ServiceUtil.setSystemTime(new Date(serverMills));
			}
			// The retry carries the server's time as reqMills and a fresh signature over the
			// updated map.
			requestMap.put("reqMills",String.valueOf(serverMills));
			requestMap.put("sign", getSign(requestMap, cloudSignKey));
			vw = transferCrypto.encrypt(gson.toJson(requestMap));
			postParam.put("vw", vw);
			// Retry wait floors at 3000 before the 8000 cap, e.g. 1200 left gives 3000 and 20000
			// left gives 8000.
			if(timeOutMills< 3000){//最低3秒
				timeOutMills=3000;
			}
			// A connector destroyed meanwhile returns CONNECT_FAIL without the second HTTP call.
			if(this.isDestroyed()) {
				return new KeyValueEntry<String,Object>("CONNECT_FAIL", "连接已关闭");
			}
			vMills=ServiceUtil.getServiceContext().currentTimeMillis();
			url="http://"+requestHost+"/core/gateway/carpark/obtainP2PConectParkServerAddrPort";
			try {
				long tout=8000;
				if(timeOutMills<tout) {
					tout=timeOutMills;
				}
				resutTxt =(String)HttpUtil.doRequest(url,null,postParam,null,null,HttpUtil.createSimpleStringCallback(), (int)tout, (int)tout);
			}catch(Exception ex) {
				ServiceLog.getLog().error("无法连接云端服务器！原因: "+ex.getMessage());
				return new KeyValueEntry<String,Object>("CONNECT_ERROR", "无法连接云端服务器!");
			}
			
			try {
				responseJon = transferCrypto.decrypt(resutTxt);
			} catch (Exception ex) {
				ServiceLog.getLog().error(
						"云端服务器返回无法解析的数据,可能秘钥错误,数据: "
								+ resutTxt);
				return new KeyValueEntry<String,Object>("RESPONSE_ERROR", "云端服务器返回无法解析数据!");
			}
			
			try {
				responseMap=gson.fromJson(responseJon, new TypeToken<TreeMap<String,String>>() {}.getType());
			}catch(Exception ex) {
				ServiceLog.getLog().error("云端服务器返回不是有效的json数据: "+responseJon);
				return new KeyValueEntry<String,Object>("RESPONSE_ERROR", "云端服务器返回数据的格式错误!");
			}
			code=responseMap.get("code");
		}else {
			//与服务器时间相差超过30秒时校正系统时间
			try {
				// The clock is corrected only when sMills is present, differs by more than 30000
				// ms and the reply's signature checks; any parse error here is ignored.
				String sMills = responseMap.get("sMills");
				if(sMills!=null && sMills.length()>0) {
					long serverMills=Long.parseLong(responseMap.get("sMills"));
					long av = Math.abs(System.currentTimeMillis()-serverMills);
					if(av>TimeUnit.SECONDS.toMillis(30) && isResponseSignValid(responseMap)) {
						ServiceUtil.setSystemTime(new Date(serverMills));
					}
				}
			}catch(Exception ex) {
				//ignore this!
			}
		}
		String msg=responseMap.get("msg");
		// These two codes are returned before any signature check, so a second URLEXPIRE_ERROR
		// after the retry ends here.
		if("REQUEST_ERROR".equals(code) || "URLEXPIRE_ERROR".equals(code)) {
			return new KeyValueEntry<String,Object>(code, msg==null?"连接失败":msg);
		}
		String respSign=responseMap.get("sign");
		if(respSign==null || respSign.length()==0) {
			return new KeyValueEntry<String,Object>("SIGN_ERROR", "服务器响应数据缺失签名");
		}
		
		// The signature is recomputed over the whole reply map, its own sign entry excluded by
		// getSign.
		String checkSign = getSign(responseMap, cloudSignKey);
		if(!respSign.equals(checkSign)) {
			return new KeyValueEntry<String,Object>("SIGN_ERROR", "验签服务器响应数据失败!");
		}
		
		// Any verified non-SUCCESS code is passed back as is; a missing or empty code becomes
		// ERROR.
		if(!"SUCCESS".equals(code)) {
			if(code == null || code.length()==0) {
				code="ERROR";
			}
			return new KeyValueEntry<String,Object>(code, msg==null?"连接失败":msg);
		}
		String p2pHost=responseMap.get("p2pHost");
		String p2pPort=responseMap.get("p2pPort");
		if(p2pHost==null || p2pHost.length()==0 || p2pPort==null || p2pPort.length()==0) {
			return new KeyValueEntry<String,Object>("RESPONSE_ERROR", "服务器未返回连接地址");
		}
		
		InetSocketAddress remoteAddress=null;
		try {
			// A non-numeric or out-of-range port is reported as RESPONSE_ERROR.
			remoteAddress=new InetSocketAddress(p2pHost, Integer.parseInt(p2pPort));
		}catch(Exception ex) {
			ServiceLog.getLog().warn("服务器返回错误的连接地址:"+responseJon);
			return new KeyValueEntry<String,Object>("RESPONSE_ERROR", "服务器返回错误的连接地址");
		}
		return new KeyValueEntry<String,Object>("SUCCESS", remoteAddress);
	}
	
	/**
	 * True only for a non-empty sign that matches getSign over the same map with cloudSignKey;
	 * gates setting the system time.
	 */
	private boolean isResponseSignValid(Map<String,String> responseMap) {
		String respSign=responseMap.get("sign");
		return respSign!=null && respSign.length()>0 && respSign.equals(getSign(responseMap, cloudSignKey));
	}
	
	/**
	 * 获取最后一次连接停车场服务器成功的毫秒数值，如无返回0
	 * */
	public long getSuccessConnectMills() {
		return this.successConnectMills;
	}
	/**
	 * Null until a handshake succeeds; each later success replaces it.
	 */
	public CarparkUdpConnSession getCarparkUdpConnSession() {
		return this.carparkUdpConnSession;
	}
}
