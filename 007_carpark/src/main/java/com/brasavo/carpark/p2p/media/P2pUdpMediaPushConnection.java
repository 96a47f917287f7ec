/*
 * Pushes live media frames to a remote host over a peer-to-peer UDP session. doConnect either
 * adopts a session carried by the entry or opens one through P2pPeerConnector. setP2pConnSession
 * then stores that session, arms a 15-second guard that closes this connection unless a push
 * session id arrives, and closes this connection when the session closes. doRequestPushSessionId
 * asks the peer for that id, and a successful, signature-checked reply goes through
 * setP2pSessionId, which disarms the guard and completes pushSessionIdFutureHandler. doSend then
 * forwards each frame tagged with the id, while lastRevMills, refreshed by successful replies,
 * lets doSend close a link that has been silent for ten seconds.
 */
package com.brasavo.carpark.p2p.media;

import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.p2p.P2pPeerConnector;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.p2p.P2pAcceptUseKey;
import com.brasavo.framework.p2p.P2pConnSession;
import com.brasavo.framework.p2p.P2pConnSessionCloseListener;
import com.brasavo.framework.p2p.P2pContextUtil;
import com.brasavo.framework.p2p.P2pSessionId;
import com.brasavo.framework.p2p.P2pTransferTool;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.TimeUnit;

public class P2pUdpMediaPushConnection extends BasicMediaPushConnection {
	/**
	 * Service-clock time of the last sign of life from the peer. It is set when a session is
	 * stored, when the push session id arrives, and on each SUCCESS reply to a frame.
	 */
	private volatile long lastRevMills;
	/**
	 * Null until setP2pConnSession stores a session. It is written under the instance lock but
	 * read without it by the send and address methods.
	 */
	private volatile P2pConnSession p2pConnSession;
	/**
	 * Null or empty means no id yet, and doSend refuses every frame until setP2pSessionId fills
	 * it.
	 */
	private volatile String pushSessionId;
	
	/**
	 * Identity key, and also value, of the timeout-pool entry that guards the wait for a push
	 * session id. It is created once under the instance lock and removed from the pool when the id
	 * arrives.
	 */
	private Object requestPushSessionIdObj;
	
	protected P2pUdpMediaPushConnection(CameraLivePushEntry cameraLivePushEntry){
		super(cameraLivePushEntry);
		
	}
	
	@Override
	protected void doConnect() {
		// The host name and app name are both required because they are passed to
		// P2pPeerConnector.connect and sent as request headers; if either is missing the connect
		// handler fails.
		if(this.cameraLivePushEntry == null 
				|| this.cameraLivePushEntry.getPushHostAppName() == null
				|| this.cameraLivePushEntry.getPushHostAppName().length() == 0
				|| this.cameraLivePushEntry.getPushHostName() == null
				|| this.cameraLivePushEntry.getPushHostName().length() == 0){
			try{
				this.connectHandler.setException(
						new NullPointerException("缺少连接参数"));
			}finally{
				// close() sits in a finally block so the connection is closed even if setting the
				// exception throws.
				this.close();
			}
			return;
		}
		
		// reuse an already established session if the entry carries one
		if(this.cameraLivePushEntry.getP2pConnSession() != null){
			// A closed session carried by the entry only triggers close() here; this method leaves
			// the connect handler untouched on that path.
			if(this.cameraLivePushEntry.getP2pConnSession().isClosed()){
				this.close();
				return;
			}
			this.setP2pConnSession(this.cameraLivePushEntry.getP2pConnSession());
			// setP2pConnSession leaves the field null when this connection is already closed, so
			// the handler receives false in that case.
			this.connectHandler.setResult(this.p2pConnSession != null);
			return;
		}
		
		try{
			OperationFuture<P2pConnSession> future = 
					P2pPeerConnector.connect(this.cameraLivePushEntry.getPushHostName(), 
							this.cameraLivePushEntry.getPushHostAppName());
			
			// The listener is registered with a 12000 ms wait, and waitCompleteTimeout is empty,
			// so an expiry does nothing here.
			future.addCompleteListener(new OperationFuture.CompleteListener<P2pConnSession>() {
				private void doOperationComplete0(OperationFuture<P2pConnSession> future){
					// Cases are checked in order: cancelled, failed, null result, then success.
					// Each failure path completes the connect handler first and then closes this
					// connection.
					if(future.isCancelled()){
						try{
							P2pUdpMediaPushConnection.this.connectHandler.cancel(true);
						}finally{
							P2pUdpMediaPushConnection.this.close();
						}
						return;
					}
					
					if(future.getException() != null){
						try{
							P2pUdpMediaPushConnection.this.connectHandler.setException(future.getException());
						}finally{
							P2pUdpMediaPushConnection.this.close();
						}
						return;
					}
					
					if(future.getResult() == null){
						try{
							P2pUdpMediaPushConnection.this.connectHandler.setException(
									new IOException("connect error!"));
						}finally{
							P2pUdpMediaPushConnection.this.close();
						}
						return;
					}
					// If this connection was closed while the connect was pending,
					// setP2pConnSession closes the new session and the handler receives false.
					P2pUdpMediaPushConnection.this.setP2pConnSession(future.getResult());
					P2pUdpMediaPushConnection.this.connectHandler.setResult(
								P2pUdpMediaPushConnection.this.p2pConnSession != null);
				}
				
				// completion is always handled on a work thread when possible
				@Override
				public void operationComplete(final OperationFuture<P2pConnSession> future) {
					if(ServiceUtil.getServiceContext().currentRunThreadIsWorkThread()){
						doOperationComplete0(future);
					}else{
						try{
							ServiceUtil.getServiceContext().getWorkThreadPool()
									.submit(new Runnable() {
										@Override
										public void run() {
											doOperationComplete0(future);
										}
									});
						}catch(Exception e){
							// If the work pool rejects the task, completion runs on the calling
							// thread so the connect handler is still completed.
							doOperationComplete0(future);
						}
					}
				}

				@Override
				public void waitCompleteTimeout() {
					
				}
			}, 12000L, TimeUnit.MILLISECONDS);
		}catch(Exception e){
			// A throw from connect or from registering the listener only closes; the connect
			// handler is not completed on this path.
			this.close();
		}
	}
	
	/**
	 * Order matters here: the id is stored, the 15-second guard is removed, and only then is
	 * pushSessionIdFutureHandler completed, so waiters already see the id. For a session whose
	 * client type is 1, it also removes the accept key built from remote address, session id and
	 * local port; a missing key is only logged.
	 */
	private void setP2pSessionId(String pushSessionId){
		this.pushSessionId = pushSessionId;
		
		Object obj = this.requestPushSessionIdObj;
		if(obj != null){
			P2pContextUtil.getContext().getTimeoutObjectPool().removeObject(obj);
		}
		
		P2pConnSession c = this.p2pConnSession;
		if(c != null && c.getClientType() == 1){
			P2pSessionId p2pSessionId = new P2pSessionId((InetSocketAddress)c.getRemoteAddress(), 
					c.getSessionId(), ((InetSocketAddress)c.getLocalAddress()).getPort());
			P2pAcceptUseKey p2pAcceptUseKey = new P2pAcceptUseKey(p2pSessionId);
			
			Object o = P2pContextUtil.getContext().getTimeoutObjectPool().removeObject(p2pAcceptUseKey);
			if(o == null){
				LogUtil.getLog().warn("不應該出現的情況！請檢查，");
			}
		}
		
		this.pushSessionIdFutureHandler.setResult(pushSessionId);
	}
	
	private void setP2pConnSession(P2pConnSession p2pConnSession){
		if(p2pConnSession == null){
			return;
		}
		
		// The closed check and the store share the instance lock, so a session arriving after
		// close() is closed rather than kept.
		synchronized (this) {
			if(this.isClosed()){
				p2pConnSession.close();
				return;
			}
			
			this.p2pConnSession = p2pConnSession;
			if(this.requestPushSessionIdObj == null){
				this.requestPushSessionIdObj = new Object();
			}
		}
		
		// Starts the silence clock now, so the ten-second check in doSend measures from connection
		// time rather than from zero.
		this.lastRevMills = ServiceUtil.getServiceContext().currentTimeMillis();
		// close the connection if no push session id arrives in time
		P2pContextUtil.getContext().getTimeoutObjectPool().addObject(requestPushSessionIdObj, requestPushSessionIdObj, new TimeoutObjectPool.TimeoutCallback() {
			@Override
			public void onTimeout(Object key, Object value) throws Exception {
				if(!P2pUdpMediaPushConnection.this.isClosed()){
					P2pUdpMediaPushConnection.this.close();
				}
			}
		}, 15000L, TimeUnit.MILLISECONDS);
		
		p2pConnSession.addP2pConnSessionCloseListener(new P2pConnSessionCloseListener() {
			@Override
			public void onClose(P2pConnSession session, int exitStatus) {
				if(P2pUdpMediaPushConnection.this.isClosed()){
					return;
				}
				
				// Closing is moved onto a work thread when the session closes on another thread.
				if(ServiceUtil.getServiceContext().currentRunThreadIsWorkThread()){
					P2pUdpMediaPushConnection.this.close();
				}else{
					try{
						ServiceUtil.getServiceContext().getWorkThreadPool()
							.submit(new Runnable() {
								@Override
								public void run() {
									// Checked again because close may have run between the submit
									// and this task.
									if(P2pUdpMediaPushConnection.this.isClosed()){
										return;
									}
									P2pUdpMediaPushConnection.this.close();
								}
							});
					}catch(Exception e){
						// If the pool rejects the task, this connection is closed on the calling
						// thread instead.
						P2pUdpMediaPushConnection.this.close();
					}
				}
			}
		});
	}
	
	@Override
	protected void doClose() {
		Object obj = null;
		// With no session stored there is nothing to disconnect, so the method returns.
		if(this.p2pConnSession == null){
			synchronized (this) {
				if(this.p2pConnSession == null){
					return;
				}
				if((this.getPushSessionId() == null || this.getPushSessionId().length() == 0)){
					obj = this.requestPushSessionIdObj;
				}
			}
		}
		
		// disconnect closes the session only while it is still open, so a second close does not
		// close it again.
		this.disconnect();
		if(obj != null){
			P2pContextUtil.getContext().getTimeoutObjectPool().removeObject(obj);
		}
	}
	
	@Override
	protected void disconnect() {
		if(this.p2pConnSession != null && !this.p2pConnSession.isClosed()){
			this.p2pConnSession.close();
		}
	}
	
	@Override
	public boolean isConnected() {
		// Reports the session's own state; a missing session counts as not connected.
		return this.p2pConnSession == null ? false : this.p2pConnSession.isConnected();
	}

	@Override
	public String getPushSessionId() {
		return this.pushSessionId;
	}

	@Override
	public SocketAddress getLocalAddress() {
		return this.p2pConnSession == null ? null : this.p2pConnSession.getLocalAddress();
	}

	@Override
	public SocketAddress getRemoteAddress() {
		return this.p2pConnSession == null ? null : this.p2pConnSession.getRemoteAddress();
	}
	
	@Override
	protected void doRequestPushSessionId() {
		try{
			RequestSender requestSender = P2pContextUtil.getContext()
							.getP2PUDPConnectionFactory().createUdpRequestSender(this.p2pConnSession);
			requestSender.setRequestActionName("/p2pLivePusher");
			
			requestSender.setHeader("op", "obtainPushSessionId");
			requestSender.setHeader("pushHostName", this.cameraLivePushEntry.getPushHostName());
			requestSender.setHeader("pushHostGroup", this.cameraLivePushEntry.getPushHostAppName());
			requestSender.setHeader("connectId", 
					this.cameraLivePushEntry.getConnectId());
			
			requestSender.setHeader("pushHostAppName", this.cameraLivePushEntry.getPushHostAppName());
			requestSender.setHeader("pushHostGroupName", this.cameraLivePushEntry.getPushHostGroupName());
			requestSender.setHeader("e", 
					String.valueOf(System.currentTimeMillis()));
			// P2pTransferTool signs with the session's local sign key, and the reply is verified
			// against the same session in checkSign.
			P2pTransferTool.setSign(requestSender, this.p2pConnSession.getLocalSignKey());
			
			requestSender.doRequest(new SendCallback() {
				@Override
				public void onException(Throwable exception) {
					try{
						P2pUdpMediaPushConnection.this.pushSessionIdFutureHandler.setException(exception);
					}finally{
						P2pUdpMediaPushConnection.this.close();
					}
				}
				
				@Override
				public void onCompleted() {}
			}, new ReceiveCallback() {
				@Override
				public void doReceiver(Receiver receiver, int sendId) throws Exception {
					// The reply must pass three checks in this order: c equals SUCCESS, the
					// signature is valid, and pushSessionId is non-empty. Any failed check goes to
					// onError.
					if(!"SUCCESS".equals(
							receiver.getHeaderValue("c"))){
						onError(new IOException("获取PushSessionId失败！" + 
								receiver.getHeaderValue("c") + ": " + 
								receiver.getHeaderValue("m")));
						return;
					}
					
					if(!P2pTransferTool.checkSign(receiver, P2pUdpMediaPushConnection.this.p2pConnSession)){
						onError(new IOException("获取PushSessionId失败！校验签名失败！"));
						return;
					}
					
					String pushSessionId = receiver.getHeaderValue("pushSessionId");
					if(pushSessionId == null || pushSessionId.length() == 0){
						onError(new IOException("获取PushSessionId失败！返回空数据"));
						return;
					}
					P2pUdpMediaPushConnection.this.lastRevMills = 
							ServiceUtil.getServiceContext().currentTimeMillis();
					P2pUdpMediaPushConnection.this.setP2pSessionId(pushSessionId);
				}
				
				// The nested finally blocks make sure the handler receives the exception even if
				// logging throws, and close() runs even if that throws.
				private void onError(Throwable e){
					try{
						try{
							LogUtil.getLog().warn(
									P2pUdpMediaPushConnection.this.p2pConnSession.getRemotePeerName() + ":" + 
											P2pUdpMediaPushConnection.this.p2pConnSession.getRemotePeerId() + 
											", " + P2pUdpMediaPushConnection.this.p2pConnSession.getRemoteAddress() + 
											"，获取PushSessionId失败！ 原因:" + e.getMessage());
						}finally{
							P2pUdpMediaPushConnection.this.pushSessionIdFutureHandler.setException(e);
						}
					}finally{
						P2pUdpMediaPushConnection.this.close();
					}
				}
				
				@Override
				public void onWaitTimeout() throws Exception {
					onError(new IOException("获取pushSessionId超时"));
				}
				
				@Override
				public long getWaitTimeoutMills() {
					return 8000L;
				}
			});
		}catch(Throwable e){
			try{
				// Building this log message reads the session; the finally blocks still fail the
				// handler and close if that read throws, for example when no session is stored.
				try{
					LogUtil.getLog().warn("获取PushSessionId失败！" + 
							this.p2pConnSession.getRemotePeerName() + ":" + 
							this.p2pConnSession.getRemotePeerId() + ", " + e.getMessage());
				}finally{
					this.pushSessionIdFutureHandler.setException(e);
				}
			}finally{
				this.close();
			}
		}
	}

	/**
	 * Ten seconds is both the silence limit in doSend and the reply wait for each frame.
	 */
	private static final long timeoutMills = 10 * 1000l;
	@Override
	protected void doSend(LiveDataFrame dataFrame, final SendCallback sendCallback) {
		// Guards run in order: no session, closed session, no push session id, silence. Each
		// refusal is reported through sendCallback when it is non-null. For example, with a last
		// reply at 1000 ms and the clock at 11500 ms, the gap is 10500 ms, which exceeds 10000, so
		// the connection closes.
		if(this.p2pConnSession == null){
			if(sendCallback != null){
				sendCallback.onException(new IOException("not connected yet!"));
			}
			return;
		}
		
		if(this.p2pConnSession.isClosed()){
			if(sendCallback != null){
				sendCallback.onException(new IOException("Connection has been closed!"));
			}
			return;
		}
		
		if(this.pushSessionId == null || this.pushSessionId.length() == 0){
			if(sendCallback != null){
				sendCallback.onException(new IOException("not request pushSessionId yet!"));
			}
			return;
		}
		
		// no response for too long: treat the peer as gone
		if(ServiceUtil.getServiceContext().currentTimeMillis() - this.lastRevMills > timeoutMills){
			LogUtil.getLog().error("与连接" + this.getRemoteAddress() + "可能断开, " + 
					timeoutMills + "毫秒没有收到任何响应数据");
			this.close();
			if(sendCallback != null){
				sendCallback.onException(new IOException("Connection has been closed!"));
			}
			return;
		}
		
		try{
			RequestSender requestSender = P2pContextUtil.getContext()
							.getP2PUDPConnectionFactory().createUdpRequestSender(this.p2pConnSession);
			requestSender.setRequestActionName("/p2pLivePusher");
			
			// Each frame travels as a "dv" request carrying the push session id and the frame
			// type, data type and index, with the payload sliced by offset and length.
			requestSender.setHeader("op", "dv");
			requestSender.setHeader("ps", this.pushSessionId);
			requestSender.setHeader("ft", String.valueOf(dataFrame.getFrameType()));
			requestSender.setHeader("dt", String.valueOf(dataFrame.getDataType()));
			requestSender.setHeader("fi", String.valueOf(dataFrame.getFrameIndex()));
			requestSender.setSendData(dataFrame.getData(), dataFrame.getDataOffset(), dataFrame.getDataLength());
			// Each frame waits 1000 ms for an ack and is tried at most twice.
			requestSender.setAttribute("send.wait.ack.timeout", 1000l);
			requestSender.setAttribute("send.attempt.times", 2);
			requestSender.setAttribute("IGNORE_LAST_SEND_WAIT_ACK_TIMEOUT_FLG", Boolean.TRUE);
			requestSender.doRequest(new SendCallback() {
				// a failed frame send is reported as completed
				@Override
				public void onException(Throwable exception) {
					onCompleted();
				}
				
				@Override
				public void onCompleted() {
					if(sendCallback != null){
						sendCallback.onCompleted();
					}
				}
			}, new ReceiveCallback() {
				@Override
				public void doReceiver(Receiver receiver, int sendId) throws Exception {
					// A non-SUCCESS reply closes the whole connection, and only a SUCCESS reply
					// refreshes lastRevMills.
					if(!"SUCCESS".equals(
							receiver.getHeaderValue("c"))){
						LogUtil.getLog().error("发送视频流数据给 " + P2pUdpMediaPushConnection.this.getRemoteAddress()
								+ "失败！返回失败：" + receiver.getHeaderValue("c") +
				                ": " + receiver.getHeaderValue("m"));
						P2pUdpMediaPushConnection.this.close();
						return;
					}
					
					P2pUdpMediaPushConnection.this.lastRevMills = ServiceUtil.getServiceContext().currentTimeMillis();
				}
				
				@Override
				public void onWaitTimeout() throws Exception {}
				
				@Override
				public long getWaitTimeoutMills() {
					return timeoutMills;
				}
			});
		}catch(Exception e){
			// A throw while building or sending the request reaches the caller as an IOException
			// carrying the original message.
			if(sendCallback != null){
				sendCallback.onException(new IOException("发送实时媒体流失败！" + e.getMessage()));
			}
		}
	}

	@Override
	public String getSessionId() {
		// Reads the field once into a local so the null check and the call see the same session.
		P2pConnSession p2pConnSession = this.p2pConnSession;
		if(p2pConnSession != null){
			return p2pConnSession.getSessionId();
		}
		return null;
	}

	@Override
	public int getTanTransportType() {
		return 0;
	}

}
