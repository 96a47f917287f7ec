/*
 * Connection over a Grizzly WebSocket built on DefaultDataConnection, which supplies sending,
 * message ids, response matching and service-context hooks. doHandshake sends a "handshake"
 * request and waits up to 5000 ms. The reply's pcId must be a known host, which sets
 * handshakeSuccess and sends "handshakeSuccess"; otherwise the socket is closed. Until then,
 * hanldeMessage passes only "handshakeResult" to the base class and answers other non-"Result"
 * commands with code 501. Replies are matched to requests through WaitResponseKey, built from the
 * msg id, the command with "Result" appended, and this connection's sessionId.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.vo.ConnectedNetHostInfo;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.transfer.DataProtocol;
import com.brasavo.framework.transfer.DataRequest;
import com.brasavo.framework.transfer.DataResponse;
import com.brasavo.framework.transfer.DataResponseCallback;
import com.brasavo.framework.transfer.DefaultDataConnection;
import com.brasavo.framework.transfer.ReceiveClassManager;
import com.brasavo.framework.transfer.ResultResponse;
import com.brasavo.framework.transfer.SendCallback;
import com.brasavo.framework.transfer.ServiceIOResponse;
import com.brasavo.framework.transfer.TransferCrypto;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.glassfish.grizzly.CompletionHandler;
import org.glassfish.grizzly.GrizzlyFuture;
import org.glassfish.grizzly.websockets.DataFrame;
import org.glassfish.grizzly.websockets.WebSocket;

/**
 * 数据WebSocket通讯连接  
 */
public class DataWebSocketConnection extends DefaultDataConnection {
	
	private WebSocket websocket;
	
	/**
	 * Written in the handshake response callback and read by hanldeMessage and isConnected;
	 * volatile makes the write visible to other threads.
	 */
	private volatile boolean handshakeSuccess;
	
	private ConnectedNetHostInfo connectedNetHostInfo;
	
	/**
	 * Static counter shared by every connection; each call gives a new number, and it is used for
	 * both session ids and message ids.
	 */
	private static AtomicLong MsgIdSEQ = new AtomicLong(0);
	
	private String sessionId;
	
	static{
		// Registers ConnectedNetHostInfo as the data class for "handshakeResult", the type
		// doHandshake's callback casts the reply data to.
		ReceiveClassManager.getInstance().addDataClass("handshakeResult", ConnectedNetHostInfo.class);
	}
	
	
	public DataWebSocketConnection(WebSocket websocket){
		this.websocket = websocket;
		// Yields 16 random characters, "_", then the next counter value, e.g. "<16 chars>_7".
		this.sessionId = RandomStringGenerator.getDefaultInstance().getNewString(16)+"_"+MsgIdSEQ.incrementAndGet();
	}
	
	@Override
	public void directSend(String data, final SendCallback callback)throws IOException {
		
		// The send is asynchronous; its outcome reaches the callback only through the completion
		// handler below.
		GrizzlyFuture<DataFrame> future = websocket.send(data);
			
		future.addCompletionHandler(new CompletionHandler<DataFrame>(){
		
			@Override
			public void cancelled() {
				if(callback!=null){
					callback.onSendException(new CancellationException());
				}
				
			}

			@Override
			public void failed(Throwable throwable) {
				// A failed send closes the socket whether or not a callback exists; a cancelled
				// send reports but does not close.
				try{
					if(callback!=null){
						callback.onSendException(throwable);
					}else{
						
						LogUtil.getLog().warn("send message error! cause send exception :"+(throwable==null?"":throwable.getMessage()));
					}
				}finally{
					//关闭连接
					websocket.close();
				}
				
			}

			@Override
			public void completed(DataFrame frame) {
				
				if(callback!=null){
					callback.onSendComplete();
				}
				
			}

			@Override
			public void updated(DataFrame result) {
				
			}
			
		});
		
	}

	
	@Override
	public String getSignKey(){
		return ServiceUtil.getServiceContext().getCarpark().getLan_sign_key();
	}
	
	@Override
	public TransferCrypto getCrypto() {
		return ServiceUtil.getServiceContext().getTransferCrypto();
	}

	
	@Override
	public TimeoutObjectPool getTimeoutObjectPool(){
		return ServiceUtil.getServiceContext().getTimeoutObjectPool();
	}

	/**
	 * Response-matching key. sessionId keeps two connections that reuse the same msgId and cmd
	 * apart, and parkId is always "" in this class.
	 */
	static private class WaitResponseKey {
		private String msgId;
		private String cmd;
		private String parkId;
		private String sessionId;
		
		
		private WaitResponseKey(String msgId,String cmd,String parkId,String sessionId) {
			super();
			this.msgId = msgId;
			this.cmd = cmd;
			this.parkId = parkId;
			this.sessionId = sessionId;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((cmd == null) ? 0 : cmd.hashCode());
			result = prime * result + ((msgId == null) ? 0 : msgId.hashCode());
			result = prime * result
					+ ((parkId == null) ? 0 : parkId.hashCode());
			result = prime * result
					+ ((sessionId == null) ? 0 : sessionId.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			WaitResponseKey other = (WaitResponseKey) obj;
			if (cmd == null) {
				if (other.cmd != null)
					return false;
			} else if (!cmd.equals(other.cmd))
				return false;
			if (msgId == null) {
				if (other.msgId != null)
					return false;
			} else if (!msgId.equals(other.msgId))
				return false;
			if (parkId == null) {
				if (other.parkId != null)
					return false;
			} else if (!parkId.equals(other.parkId))
				return false;
			if (sessionId == null) {
				if (other.sessionId != null)
					return false;
			} else if (!sessionId.equals(other.sessionId))
				return false;
			return true;
		}

		
	}
	
	@Override
	protected Object createWaitResponseKey(DataRequest request) {
		// A "handshake" request with id X waits on (X, "handshakeResult"); getWaitResponseKey uses
		// the reply's cmd as received, so a reply matches only if its cmd is the request cmd plus
		// "Result" and its msgId is the same.
		return new WaitResponseKey(request.getMsgId(),request.getCmd()+"Result","",sessionId);
	}

	@Override
	protected Object getWaitResponseKey(DataResponse dataResponse) {
		return new WaitResponseKey(dataResponse.getMsgId(),dataResponse.getCmd(),"",sessionId);
	}

	@Override
	protected ExecutorService getWorkThreadPool() {
		return ServiceUtil.getServiceContext().getWorkThreadPool();
	}

	@Override
	protected OperationFutureHandler<DataResponse> createDefaultOperationFuture() {
		return ServiceUtil.getServiceContext().createOperationFuture();
	}

	@Override
	protected void exceptionCaught(Throwable ex) {
		
		LogUtil.getLog().error(ex.getMessage(),ex);
	}

	@Override
	protected String createMsgId(String cmd,Object tag) {
		return createMsgId();
	}
	
	/**
	 * Example: "l" + current millis + "_" + 42.
	 */
	protected String createMsgId(){
		long id = MsgIdSEQ.incrementAndGet();
		return "l"+System.currentTimeMillis()+"_"+id;
	}
	
	
	
	@Override
	public void hanldeMessage(String message) {
		try{
			// After the handshake, every message goes through the base class handling.
			if(handshakeSuccess){
				
				super.hanldeMessage(message);
				
			}else{
				
				DataProtocol protocol = parseReceiveData(message);
				
				//设置用于响应的上下文内容
				setContext(protocol);
				
				// Routed to the base class so the pending handshake callback receives its reply.
				if("handshakeResult".equals(protocol.getCmd())){
					
					super.hanldeReceiveData(protocol);
					
				}else if(!protocol.getCmd().endsWith("Result")){
					
					ResultResponse res = new ResultResponse();
					
					res.setResponseCode("501");
					
					res.setResponseMsg("未能成功认证连接, 需等待成功认证后再进行操作");
					
					ServiceIOResponse response = new ServiceIOResponse(this,protocol.getMsgId());
					
					response.doResponse(protocol.getCmd()+"Result", res);
				}
			}
		}catch(Throwable ex){
			try{
				LogUtil.getLog().warn("无法处理消息:"+message,ex);
			}finally{
				websocket.close();
			}
		}
		
	}

	/**
	 * 执行握手请求
	 */
	public void doHandshake(){
		
		Map<String,String> dataMap = new HashMap<String, String>();
		
		//指定操作为handshake
		dataMap.put("op", "handshake");
		
		DataRequest dataRequest = createDataRequest("handshake",createMsgId(), dataMap);
		
		try{
			send(dataRequest, new DataResponseCallback() {
				
				@Override
				public void onWaitTimeout() {
					onException(new TimeoutException("等待握手信息响应超时!"));
					
				}
				
				@Override
				public void onResponse(DataResponse response) throws Exception {
					try{
						// A non-ConnectedNetHostInfo or null reply throws here and is caught
						// below, which closes the socket.
						connectedNetHostInfo = (ConnectedNetHostInfo)response.getData();
						
						//是否有效Id
						String pcNo = connectedNetHostInfo.getPcId();
						
						// Accepted only if pcId is a key of the host map in the DB config cache.
						boolean valid = pcNo!=null && ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().containsKey(pcNo);
						
						if(valid){
							
							handshakeSuccess = true;
							
							Map<String,String> successMap = new HashMap<String, String>();
							
							successMap.put("op", "handshakeSuccess");
							
							DataRequest successRequest = createDataRequest("handshakeSuccess",createMsgId(), successMap);
							
							
							// Sent with no callback, so no reply is awaited.
							send(successRequest, null);
						
						}else{
							//拒绝连接
							try{
								LogUtil.getLog().warn("拒绝连接! pcid:"+(pcNo==null?"NULL":pcNo.toString()));
							}finally{
								websocket.close();
							}
							
						}
						
					}catch(Throwable ex){
						
						onException(ex);
					}
					
				}
				
				@Override
				public void onException(Throwable ex) {
					try{
						LogUtil.getLog().warn(ex.getMessage(),ex);
					}finally{
						websocket.close();
					}
					
				}
			}, 5000L);
		}catch(IOException e){
			try{
				LogUtil.getLog().warn("发送异常!",e);
			}finally{
				websocket.close();
			}
			
		}
		
	}

	public WebSocket getWebSocket() {
		return websocket;
	}



	public ConnectedNetHostInfo getConnectedNetHostInfo() {
		return connectedNetHostInfo;
	}

	/**
	 * True only while the socket is open and the handshake has been accepted.
	 */
	public boolean isConnected(){
		WebSocket socket = this.websocket;
		return socket!=null&&socket.isConnected()&&this.handshakeSuccess;
	}
	
	
}
