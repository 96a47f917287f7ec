/*
 * Pushes a camera's live media frames to a push node over a MINA TCP session. doConnect opens the
 * socket asynchronously; on success setSession attaches a frame protocol handler and an HMP action
 * handler to the session, and starts a 15-second timer that closes the connection unless
 * setP2pSessionId cancels it first. doRequestPushSessionId then asks the node for a push session
 * id, and doSend refuses frames until that id is stored. Incoming bytes flow from messageReceived
 * through handleRead to the frame parser and then the action handler, which can route a remote
 * close request back to service via getAction. lastRevMills, refreshed by successful replies,
 * drives a 10-second liveness check in doSend, and most failures end in close().
 */
package com.brasavo.carpark.p2p.media;

import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.protocol.CryptoFactory;
import com.brasavo.framework.communication.protocol.PlainCryptoFactory;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.ServiceActionGetter;
import com.brasavo.framework.communication.protocol.hmp.HMPAppPacket;
import com.brasavo.framework.communication.protocol.hmp.HMPResponseSenderFactory;
import com.brasavo.framework.communication.tcp.ParseDataResult;
import com.brasavo.framework.communication.tcp.TcpFrameProtocolHandler;
import com.brasavo.framework.p2p.P2pContextUtil;
import com.brasavo.framework.p2p.P2pMinaSender;
import com.brasavo.framework.p2p.P2pTcpActionProtocolHandler;
import com.brasavo.framework.p2p.P2pTransferTool;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 基于TCP流实时媒体流发布者
 *
 * 1、实现基本实时媒体流发布者方法
 * 2、IoHanlder接口：处理Mina事件
 *    ServiceActionGetter接口：获取可服务的指定Action（处理关闭连接操作）
 *    HMPResponseSenderFactory接口：实现实时媒体流发布者向Push节点发送HMP的数据转换格式为二进制流的功能
 */
public class TcpMediaPushConnection extends BasicMediaPushConnection implements IoHandler, ServiceActionGetter,
		HMPResponseSenderFactory {
		/** Service Action Url */
		private static final String P2pTcpSessionCloseAction="/P2pTcpSessionCloseAction";

		/** Push Session Close Operation */
		private static final String OP_sessionClose="sessionClose";

	/** 当前连接会话（代表当前媒体流发布者与Push节点的连接通道） */
	private IoSession ioSession;
	/** 当前媒体流发布者媒体流 会话id（向指定Push节点注册后返回的会话id） */
	private volatile String pushSessionId;
	/** 请求媒体流发布者媒体流会话id时，会话超时处理对象 */
	private Object requestPushSessionIdObj;
	/** 连接通道本地地址 */
	private SocketAddress localAddress;
	/** 连接通道远端地址 */
	private SocketAddress remoteAddress;
	/** 连接通道会话id */
	private String sessionId;
	
	/** Tcp通道上HMP动作部分的协议处理器 */
	private P2pTcpActionProtocolHandler actionProtocolHandler;
	/** Tcp通道上的帧协议处理器 */
	private TcpFrameProtocolHandler frameProtocolHandler;
	/** MINA TCP连接服务 */
	NioSocketConnector connector;

	/** 上次收到数据时间(毫秒) */
	private volatile long lastRevMills;
	/** 检查连接失败超时时间(毫秒) */
	private static final long timeoutMills=10000l;

	/**
	 * @param entry CameraLivePushEntry
	 * @param connector NioSocketConnector
	 */
	protected TcpMediaPushConnection(CameraLivePushEntry entry, NioSocketConnector connector) {
		// The connector may be null here; doConnect then falls back to the shared connector from
		// the service context.
		super(entry);
		this.connector = connector;
	}
	
	/**
	 * 向Push节点发送媒体帧数据 
	 * @param frame LiveDataFrame
	 * @param sendCallback SendCallback-不为空时回调发送结果
	 */
	@Override
	protected void doSend(final LiveDataFrame frame,final SendCallback sendCallback) {
		// The guards run in order: no session, closed session, no push session id, then liveness;
		// each failure is reported only through sendCallback, so with a null callback it is
		// silent.
		if(ioSession==null){
			if(sendCallback!=null)
				sendCallback.onException(new IOException("not connected yet!"));
			return;
		}
		if(!ioSession.isConnected()){
			if(sendCallback!=null)
				sendCallback.onException(new IOException("Connection has been closed!"));
			return;
		}
		if(pushSessionId==null||pushSessionId.length()==0){
			if(sendCallback!=null)
				sendCallback.onException(new IOException("not request pushSessionId yet!"));
			return;
		}
		//判断是否超时
		if(ServiceUtil.getServiceContext().currentTimeMillis()-this.lastRevMills>timeoutMills){
			LogUtil.getLog().error("与连接"+getRemoteAddress()+"可能断开, "+timeoutMills+"毫秒没有收到任何响应数据");
			this.close();
			if(sendCallback!=null)
				sendCallback.onException(new IOException("Connection has been closed!"));
			return;
		}

		try {
			// Each frame becomes an HMP request to /p2pLivePusher with op "dv", the push session
			// id, and the frame type, data type and index as decimal string headers; only the
			// frame's slice from offset for length bytes is sent.
			RequestSender sender = this.newRequestSender();
			sender.setRequestActionName("/p2pLivePusher");
			sender.setHeader("op", "dv");
			sender.setHeader("ps", this.pushSessionId);
			sender.setHeader("ft", String.valueOf(frame.getFrameType()));
			sender.setHeader("dt", String.valueOf(frame.getDataType()));
			sender.setHeader("fi", String.valueOf(frame.getFrameIndex()));
			sender.setSendData(frame.getData(), frame.getDataOffset(), frame.getDataLength());
			// A transmission failure logs, closes the connection, then forwards the exception, so
			// the caller sees it after the session is already shutting down.
			sender.doRequest(new SendCallback(){
				public void onCompleted() {
					if(sendCallback!=null)
						sendCallback.onCompleted();
				}
				public void onException(Throwable exception) {
					LogUtil.getLog().error("发送视频流数据给 "+getRemoteAddress()+"失败！"+exception);
					close();
					if(sendCallback!=null)
						sendCallback.onException(exception);
				}
			}, new ReceiveCallback() {
				// onWaitTimeout does nothing, so a frame whose reply never arrives fails no one
				// directly; the loss shows up later through the liveness check in doSend.
				public long getWaitTimeoutMills() { return timeoutMills;}

				public void onWaitTimeout() throws Exception {}
				public void doReceiver(Receiver receiver, int expectSendId) throws Exception {
					// Only a "c" header of SUCCESS refreshes lastRevMills; any other value,
					// including a missing header, logs "c" and "m" and closes the connection.
					if("SUCCESS".equals(receiver.getHeaderValue("c")))
						lastRevMills = ServiceUtil.getServiceContext().currentTimeMillis();
					else{
						LogUtil.getLog().error("发送视频流数据给 "+getRemoteAddress()
								+"失败！返回失败："+receiver.getHeaderValue("c")+": "+receiver.getHeaderValue("m"));
						//关闭连接
						close();
					}
				}
			});
			
		} catch (Exception ex) {
			// Errors while building or issuing the request are wrapped in an IOException carrying
			// the message; this path leaves the connection open.
			if(sendCallback!=null)
				sendCallback.onException(new IOException("发送实时媒体流失败！"+ex.getMessage()));
		}
	}

	/**
	 * 向Push节点请求媒体流会话标识ID
	 */
	protected void doRequestPushSessionId() {
		// Sends op obtainPushSessionId with the push host fields, connect id and current time in
		// "e", signs the request with the entry's sign key, and completes
		// pushSessionIdFutureHandler from the reply.
		try {
			RequestSender sender = this.newRequestSender();
			sender.setRequestActionName("/p2pLivePusher");
			sender.setHeader("op", "obtainPushSessionId");
			
			sender.setHeader("pushHostName", this.cameraLivePushEntry.getPushHostName());
			sender.setHeader("pushHostGroup", this.cameraLivePushEntry.getPushHostAppName());
			sender.setHeader("connectId", this.cameraLivePushEntry.getConnectId());
			sender.setHeader("pushHostAppName", this.cameraLivePushEntry.getPushHostAppName());
			sender.setHeader("pushHostGroupName", this.cameraLivePushEntry.getPushHostGroupName());
			sender.setHeader("e", String.valueOf(System.currentTimeMillis()));
			P2pTransferTool.setSign(sender, this.cameraLivePushEntry.getSignKey());
			
			// A send failure fails the future; close sits in finally so it runs even if
			// setException throws.
			sender.doRequest(new SendCallback() {
				public void onCompleted() {}

				public void onException(Throwable exception) {
					try {
						if(ServiceUtil.getServiceContext().isDevEnvironment()){
							LogUtil.getLog().info("------> doRequestPushSessionIdr send error: "
									+cameraLivePushEntry.getAddress()+": "+exception);
						}
						pushSessionIdFutureHandler.setException(exception);
					} finally{
						close();
					}
				}
			}, new ReceiveCallback() {
				// The 8000 ms reply wait is shorter than the 15000 ms pool timer set in
				// setSession, so a silent node normally fails here through onWaitTimeout first.
				public long getWaitTimeoutMills() { return 8000l;}

				public void onWaitTimeout() throws Exception {
					onError(new IOException("获取pushSessionId超时"));
				}

				public void doReceiver(Receiver receiver, int expectSendId) throws Exception {
					if(ServiceUtil.getServiceContext().isDevEnvironment()){
						LogUtil.getLog().info("------> doRequestPushSessionIdr: "
								+cameraLivePushEntry.getAddress()+": "
								+receiver.getHeaderValue("c")+": "+receiver.getHeaderValue("m"));
					}
					
					// A reply is accepted only when "c" is SUCCESS, the signature checks against
					// the same sign key, and the pushSessionId header is non-empty; each other
					// case goes to onError.
					if(!"SUCCESS".equals(receiver.getHeaderValue("c"))){
						onError(new IOException("获取PushSessionId失败！"+receiver.getHeaderValue("c")+": "+receiver.getHeaderValue("m")));
					}else{
						if(!P2pTransferTool.checkSign(receiver, cameraLivePushEntry.getSignKey())){
							onError(new IOException("获取PushSessionId失败！校验签名失败！"));
							return;
						}
						String pushSessionId=receiver.getHeaderValue("pushSessionId");
						if(pushSessionId==null||pushSessionId.length()==0){
							onError(new IOException("获取PushSessionId失败！返回空数据"));
						}else{
							// Refreshing lastRevMills here starts doSend's 10-second liveness
							// window from the moment the id arrives.
							lastRevMills=ServiceUtil.getServiceContext().currentTimeMillis();
							setP2pSessionId(pushSessionId);
						}
					}
				}
				
				// Fails the future, then closes in finally so the connection is torn down even if
				// setException throws.
				private void onError(Throwable ex){
					try {
						pushSessionIdFutureHandler.setException(ex);
					} finally{
						close();
					}
				}
			});
		} catch (Throwable ex) {
			// Exceptions thrown while building or issuing the request take the same
			// fail-then-close path as reply errors.
			try {
				pushSessionIdFutureHandler.setException(ex);
			} finally{
				close();
			}
		}
	}
	
	/**
	 * 设置媒体流会话标识ID
	 * @param pushSessionId 媒体流会话标识ID
	 */
	private void setP2pSessionId(String pushSessionId) {
		// The id is stored before the future completes, so a caller woken by setResult already
		// passes doSend's push-session-id guard.
		this.pushSessionId = pushSessionId;
		
		// The timer key is read into a local and removed from the timeout pool, which stops the
		// 15-second close set up in setSession.
		Object obj=this.requestPushSessionIdObj;
		if(obj!=null){
			P2pContextUtil.getContext().getTimeoutObjectPool().removeObject(obj); 
		}

		this.pushSessionIdFutureHandler.setResult(pushSessionId);
	}
	
	/**
	 * 设置连接会话信息
	 * @param session IoSession 连接会话
	 */
	protected synchronized void setSession(IoSession session) {
		// Synchronized with the locked block in doClose. The session stores this object as an
		// attribute, and its addresses and id are copied to fields so the getters still answer
		// after the session is gone.
		this.ioSession=session;
		this.ioSession.setAttribute("BRASAVO_TCPCONNECTIOHANLER", this);
		this.remoteAddress=this.ioSession.getRemoteAddress();
		this.localAddress=this.ioSession.getLocalAddress();
		this.sessionId=String.valueOf(this.ioSession.getId());
		CryptoFactory cryptoFactory;
		// A non-empty sign key selects MediaPusherCryptoFactory built from the key's bytes in the
		// platform default charset; a null or empty key selects the plain factory.
		if(this.cameraLivePushEntry.getSignKey()!=null&&this.cameraLivePushEntry.getSignKey().length()!=0) {
			cryptoFactory=new MediaPusherCryptoFactory(this.cameraLivePushEntry.getSignKey().getBytes());
		} else {
			cryptoFactory=PlainCryptoFactory.getInstance();
		}
		// This object serves both as the action getter that resolves incoming action URLs and as
		// the factory for response senders.
		this.actionProtocolHandler=new P2pTcpActionProtocolHandler(this,this,cryptoFactory);
		this.frameProtocolHandler=new TcpFrameProtocolHandler();
		
		//设置最后一次收到消息时间
		this.lastRevMills=ServiceUtil.getServiceContext().currentTimeMillis();

		//处理请求媒体流会话标识ID超时时，关闭当前连接 
		this.requestPushSessionIdObj=new Object();
		// A fresh Object is both key and value. After 15000 ms the callback closes the connection
		// if it is still open; setP2pSessionId removes the key beforehand when an id arrives in
		// time.
		P2pContextUtil.getContext().getTimeoutObjectPool().addObject(this.requestPushSessionIdObj, requestPushSessionIdObj, new TimeoutObjectPool.TimeoutCallback() {
			public void onTimeout(Object key, Object value) throws Exception {
				if(isClosed()==false){
					close();
				}
			}}, 15000l, TimeUnit.MILLISECONDS);
	}

	/**
	 * 向Push节点建立连接
	 */
	@Override
	protected void doConnect() {
		//检查Push节点参数
		if(this.cameraLivePushEntry==null
			||this.cameraLivePushEntry.getPushHostAppName()==null||this.cameraLivePushEntry.getPushHostAppName().length()==0
			||this.cameraLivePushEntry.getPushHostName()==null||this.cameraLivePushEntry.getPushHostName().length()==0
			||this.cameraLivePushEntry.getAddress()==null){
			// The app name, host name and address are required; a missing one fails connectHandler
			// and closes without attempting a socket.
			try {
				this.connectHandler.setException(new NullPointerException("缺少连接参数"));
			} finally {
				close();
			}
			return;
		}
		try {
			//init connect info
			if(this.connector==null){
				//get tcp connect info
				this.connector = ServiceUtil.getServiceContext().getTcpConnectContext().getNioSocketConnector();
			}

			// connect returns at once; the outcome is handled in the listener on a MINA thread.
			ConnectFuture future = this.connector.connect(this.cameraLivePushEntry.getAddress());			
			future.addListener(new IoFutureListener<ConnectFuture>() {
				public void operationComplete(ConnectFuture ioFuture) {
					// A connect exception is reported to connectHandler, and close runs in
					// finally.
					if(ioFuture.getException()!=null){
						try {
							connectHandler.setException(ioFuture.getException());
							if(ServiceUtil.getServiceContext().isDevEnvironment()){
								LogUtil.getLog().info("------> fail to connect push server: "
										+cameraLivePushEntry.getAddress());
							}
						} finally {
							close();
						}
						return;
					}
					
					IoSession session =ioFuture.getSession();
					// A future without an exception can still yield no session or a disconnected
					// one; both are treated as a failed connect.
					if(session==null||session.isConnected()==false){
						try {
							connectHandler.setException(new IOException("Connect failed"));
						} finally {
							close();
						}
						return;
					}
					
					if(ServiceUtil.getServiceContext().isDevEnvironment()) 
						LogUtil.getLog().info("------> connected push server: "+session.getRemoteAddress());

					// setSession runs before setResult so handlers and the timer are in place when
					// waiters on connectHandler proceed.
					setSession(session);
					//发送连接结果
					connectHandler.setResult(true);
				}});
			
		} catch (Exception ex) {
			// Synchronous failures close first and then report, the reverse of the listener's
			// order.
			close();
			connectHandler.setException(ex);
		}
	}
	
	/** 关闭操作 */
	@Override
	protected void doClose() {
		// obj is set only when ioSession was null on the first read but non-null on the locked
		// re-read and no push session id exists yet; it is then removed from the timeout pool
		// after disconnecting. A session still null under the lock means nothing to close.
		Object obj=null;
		if(this.ioSession==null){
			synchronized(this){
				if(this.ioSession!=null){
					if(getPushSessionId()==null ||getPushSessionId().length()==0)
						obj=this.ioSession;
				}
				else
					return;
			}
		}
		
		//断开连接
		disconnect();

		//处理请求媒体流会话标识ID超时对象
		if(obj!=null){
			P2pContextUtil.getContext().getTimeoutObjectPool().removeObject(obj);
		}
	}
	
	/** 断开连接 */
	@Override
	protected void disconnect(){
		// Only a connected session that is not already closing is closed; close(true) closes at
		// once without waiting for queued writes to flush.
		if(this.ioSession!=null&&this.ioSession.isConnected()&&this.ioSession.isClosing()==false)
			this.ioSession.close(true);
	}

	/** 判断当前连接是否有效 */
	public boolean isConnected(){
		if(this.ioSession!=null&&this.ioSession.isConnected())
			return true;
		else
			return false;
	}

	/** 获取媒体流会话标识 */
	public String getPushSessionId(){
		return this.pushSessionId;
	}
	
	/** 获取本地地址 */
	public SocketAddress getLocalAddress(){
		return this.localAddress;
	}
	
	/** 获取远端地址 */
	public SocketAddress getRemoteAddress(){
		return this.remoteAddress;
	}

	/** 获取会话标识 */
	public String getSessionId(){
		return sessionId;
	}

	/**
	 * 处理Mina session创建事件，即：成功连接事件
	 * @param ioSession 连接session
	 */
	public void sessionCreated(IoSession ioSession) throws Exception {
	}

	/**
	 * 处理Mina session打开事件
	 * @param ioSession 连接session
	 */
	public void sessionOpened(IoSession ioSession) throws Exception {
	}

	/**
	 * 处理Mina session关闭事件
	 * @param ioSession 连接session
	 */
	public void sessionClosed(IoSession ioSession) throws Exception {
		// A session closed by MINA or the remote side runs the same close path as a local close.
		this.close();
	}

	/**
	 * 处理Mina session空闲事件
	 * @param ioSession 连接session
	 * @param idleStatus IdleStatus
	 */
	public void sessionIdle(IoSession ioSession, IdleStatus idleStatus) throws Exception {
	}

	/**
	 * 处理Mina session异常事件
	 * @param ioSession 连接session
	 * @param throwable 连接异常
	 */
	public void exceptionCaught(IoSession ioSession, Throwable throwable) throws Exception {
	}

	/**
	 * 处理Mina session数据传入事件(接收到数据)
	 * @param ioSession 连接session
	 * @param message IoBuffer 传入数据
	 */
	public void messageReceived(IoSession ioSession, Object message) throws Exception {
		IoBuffer buf = (IoBuffer) message;
		handleRead(buf);
	}

	/**
	 * 解析传入数据：0-数据不足，1-解析成功，其他-解析错误
	 */
	public void handleRead(IoBuffer buffer) {
		// Parses as many frames as the buffer holds. A result of 0 stops and waits for more bytes,
		// 1 hands a complete frame to the action handler, and any other value logs and closes. For
		// example, two whole frames plus half of a third give 1, 1, then 0.
		while(buffer.hasRemaining()){
			ParseDataResult result=this.frameProtocolHandler.parse(buffer);
			if(result.getResult()==0)
				break;
			else if(result.getResult()==1){
				try {
					//parse Action
					byte[] data=(byte[]) result.getMessage();
					// An action-handler exception logs, closes the connection and abandons any
					// bytes still in the buffer.
					this.actionProtocolHandler.handleRead(data, getRemoteAddress(),getLocalAddress(), null);
				} catch (Exception e) {
					try {
						LogUtil.getLog().warn("接收远端("+getRemoteAddress()+")数据，解析错误! "+e.getMessage());
					} finally {
						close();
					}
					break;
				}
			}else{
				try {
					LogUtil.getLog().warn("接收远端("+getRemoteAddress()+")数据，解析错误! ");
				} finally {
					close();
				}
				break;
			}
		}
	}

	/**
	 * 处理Mina session数据传出事件(发送完成事件)
	 * @param ioSession 连接session
	 * @param message Object 传出数据
	 */
	public void messageSent(IoSession ioSession, Object message) throws Exception {
	}

	/**
	 * 实现实时媒体流发布者向Push节点发送HMP的数据转换格式为二进制流的功能
	 * @return RequestSender 
	 */
	public RequestSender newRequestSender() {
		// Each call builds a new sender bound to the current session and both protocol handlers,
		// so requests frame and encode the same way as incoming data is parsed.
		return new P2pMinaSender(this.ioSession,this.frameProtocolHandler,this.actionProtocolHandler);
	}

	/**
	 * 实现实时媒体流发布者向Push节点发送HMP的数据转换格式为二进制流的功能
	 * @return ResponseSender 
	 */
	public ResponseSender createResponseSender(HMPAppPacket receiverPacket) {
		// Copying the incoming packet's remote send id lets the peer match this response to its
		// request.
		P2pMinaSender sender=new P2pMinaSender(this.ioSession, receiverPacket, this.frameProtocolHandler,this.actionProtocolHandler);
		sender.setRemoteSendId(receiverPacket.getRemoteSendId());
		return sender;
	}
	
	/**
	 * 获取连接类型
	 */
	public int getTanTransportType() {
		return 1; //TCP Connect Type
	}

	
	/**
	 * 获取可服务的指定Action
	 * @param actionUrl String 指定Action 的服务Url
	 * @return ServiceAction
	 */
	public ServiceAction getAction(String actionUrl) {
		//对于关闭连接操作
		if(P2pTcpSessionCloseAction.equals(actionUrl))
			return this;
		// Only /P2pTcpSessionCloseAction resolves to this object; every other action URL yields
		// null.
		return null;
	}

	/**
	 * 处理当前实时媒体流解析后的请求数据
	 * @param resuest Receiver
	 */
	public void service(Receiver resuest) throws Exception {		
		// Only op "sessionClose" acts, closing the connection; requests with any other op are
		// ignored.
		if(OP_sessionClose.equals(resuest.getHeaderValue("op"))){
			close();
		}
	}
	
}
