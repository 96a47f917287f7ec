/*
 * Sets up peer-to-peer connections in two directions. connect checks the parameters of an incoming
 * request and that it is addressed to this host, then parses the caller's RSA public key. It
 * stores that key in the timeout pool under an AcceptP2pConnectKey for 20 seconds, sends the local
 * public key to the cloud over UDP, and starts UDP hole punching toward the caller. reverseConnect
 * opens a TCP or UDP session to a peer and runs a signed handshake over a P2pReverseConnection,
 * completing the returned future from callbacks. The accept key in the timeout pool is shared
 * state: hole-punch retries continue only while it is still there.
 */
package com.brasavo.carpark.service.impl.remote;

import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.p2p.P2pPeerConnector;
import com.brasavo.carpark.p2p.P2pReverseConnection;
import com.brasavo.carpark.service.remote.CloudWebClientP2pService;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.Service;
import com.brasavo.framework.communication.protocol.ActionMapping;
import com.brasavo.framework.communication.protocol.PlainCryptoFactory;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RemoteConnection;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.p2p.AcceptP2pConnectKey;
import com.brasavo.framework.p2p.IoSessionP2pConnSession;
import com.brasavo.framework.p2p.P2PUDPConnectionFactory;
import com.brasavo.framework.p2p.P2pConnSession;
import com.brasavo.framework.p2p.P2pContextUtil;
import com.brasavo.framework.p2p.P2pTransferTool;
import com.brasavo.framework.p2p.action.P2pDigHoleAction;
import com.brasavo.framework.transfer.ResultResponseMap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.session.IoSession;

/**
 * @see CloudWebClientP2pService
 */
@Service("cloudWebClientP2pService")
public class CloudWebClientP2pServiceImpl implements CloudWebClientP2pService{
	
	/**
	 * Returns synchronously. A "0" result only means the cloud request was issued and hole
	 * punching started, not that the peer has connected. Required keys are checked in a fixed
	 * order and the first missing one is named in a 403; "co", "sr" and "ci" are optional.
	 */
	@Override
	public ResultResponseMap connect(Map<String, Object> paramMap,
									 Map<String, Object> context) throws Exception {
		String cloudActionName = (String)paramMap.get("ca");
		String cloudActionOp = (String)paramMap.get("co");
		String requestId = (String)paramMap.get("cd");
		String wanDomain = (String)paramMap.get("cw");
		String _cloudUdpPort = (String)paramMap.get("cp");
		String peerId = (String)paramMap.get("pd");
		String peerName = (String)paramMap.get("pn");
		String connId = (String)paramMap.get("sd");
		String connName = (String)paramMap.get("sn");
		String connNetAddress = (String)paramMap.get("sa");
		String _connNetPort = (String)paramMap.get("sp");
		String _connPublicKey = (String)paramMap.get("pk");
		String sessionId = (String)paramMap.get("se");
		String _connUdpPort = (String)paramMap.get("sr");
		
		// Each check treats null and empty alike, so an empty value is rejected the same way as an
		// absent key.
		if(cloudActionName == null || cloudActionName.length() == 0){
			return ResultResponseMap.createResponse("403", "缺少ca");
		}
		if(requestId == null || requestId.length() == 0){
			return ResultResponseMap.createResponse("403", "缺少cd");
		}
		if(_cloudUdpPort == null || _cloudUdpPort.length() == 0){
			return ResultResponseMap.createResponse("403", "缺少cp");
		}
		if(peerId == null || peerId.length() == 0){
			return ResultResponseMap.createResponse("403", "缺少pd");
		}
		if(peerName == null || peerName.length() == 0){
			return ResultResponseMap.createResponse("403", "缺少pn");
		}
		if(connId == null || connId.length() == 0){
			return ResultResponseMap.createResponse("403", "缺少sd");
		}
		if(connName == null || connName.length() == 0){
			return ResultResponseMap.createResponse("403", "缺少sn");
		}
		if(connNetAddress == null || connNetAddress.length() == 0){
			return ResultResponseMap.createResponse("403", "缺少sa");
		}
		if(_connNetPort == null || _connNetPort.length() == 0){
			return ResultResponseMap.createResponse("403", "缺少sp");
		}
		if(_connPublicKey == null || _connPublicKey.length() == 0){
			return ResultResponseMap.createResponse("403", "缺少pk");
		}
		
		if(sessionId == null || sessionId.length() == 0){
			return ResultResponseMap.createResponse("403", "缺少se");
		}
		if(wanDomain == null || wanDomain.length() == 0){
			return ResultResponseMap.createResponse("403", "缺少cw");
		}
		
		// The request must target this host: both the app id and the app name must equal the local
		// host's exactly, otherwise 403.
		if(!peerId.equals(P2pContextUtil.getContext().getLocalHost().getAppId())){
			return ResultResponseMap.createResponse("403", "peerId错误");
		}
		if(!peerName.equals(P2pContextUtil.getContext().getLocalHost().getAppName())){
			return ResultResponseMap.createResponse("403", "peerName错误");
		}
		
		InetSocketAddress connSocketAddress;
		try{
			// A non-numeric port throws NumberFormatException and an out-of-range one, such as
			// 70000, throws IllegalArgumentException; both give 403. An unresolvable host name
			// does not throw here but yields an unresolved address.
			connSocketAddress = new InetSocketAddress(connNetAddress, Integer.parseInt(_connNetPort));
		}catch(Exception ex){
			return ResultResponseMap.createResponse("403", "无法解析的连接地址端口: "+connNetAddress+":"+_connNetPort);
		}
		
		InetAddress cloudAddress = null;
		{
			// A non-empty "ci" takes precedence over "cw". If "ci" cannot be resolved, the failure
			// is swallowed and "cw" is resolved instead; only a failure there ends the call.
			String cloudIp = (String)paramMap.get("ci");
			if(cloudIp != null && cloudIp.length() > 0){
				try{
					cloudAddress = InetAddress.getByName(cloudIp);
				}catch(Exception ignore){
				}
			}
		}
		if(cloudAddress == null){
			try{
				cloudAddress = InetAddress.getByName(wanDomain);
			}catch(Exception ex){
				LogUtil.getLog().warn("无法解析网络地址: "+wanDomain+": "+ex.getMessage());
				return ResultResponseMap.createResponse("403", "无法解析的云端地址: "+wanDomain);
			}
		}
		
		InetSocketAddress cloudSocketAddress;
		try{
			cloudSocketAddress = new InetSocketAddress(cloudAddress, Integer.parseInt(_cloudUdpPort));
		}catch(Exception ex){
			return ResultResponseMap.createResponse("403", "无法解析的云端地址端口: "+wanDomain+":"+_cloudUdpPort);
		}
		
		P2PUDPConnectionFactory factory = P2pContextUtil.getContext().getP2PUDPConnectionFactory();
		
		// The existing session is looked up by connecting address, session id and local accept
		// port. Only a connected session causes the 501; a stale, disconnected one lets the
		// request proceed.
		P2pConnSession session = P2pContextUtil.getContext().getP2pConnSessionManager().getP2pSession(connSocketAddress, sessionId, factory.getAcceport());
		if(session != null && session.isConnected()){
			LogUtil.getLog().warn("重复消息?还是业务错误！出现重复连接地址: "+connName+":"+connId+", "+connSocketAddress+", sessionId: "+sessionId);
			return ResultResponseMap.createResponse("501", "该地址已连接, 请不要重复连接! ");
		}
		
		final Key publicKey;
		try{
			// "pk" is a compressed string that must decompress to X.509 bytes of an RSA public
			// key. Any failure in decompressing, building the spec or generating the key yields
			// 403.
			byte data[] = BytesTool.unCompress(_connPublicKey);
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(data);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			publicKey = keyFactory.generatePublic(keySpec);
		}catch(Exception ex){
			return ResultResponseMap.createResponse("403", "无法解析的秘钥pk");
		}
		
		// The key combines session id, local accept port, connecting id and name, and local id and
		// name. The same instance is passed to every doDigHole call so they can test whether it is
		// still pooled.
		final AcceptP2pConnectKey acceptKey = new AcceptP2pConnectKey(sessionId, factory.getAcceport(), connId, connName, peerId, peerName);
		// Maps the accept key to the caller's public key for 20000 ms. Once the entry expires or
		// is removed, pending hole-punch retries stop.
		P2pContextUtil.getContext().getTimeoutObjectPool().addObject(acceptKey, publicKey, null, 20000L, TimeUnit.MILLISECONDS);
		
		try{
			RemoteConnection cloudConn = factory.createConnection(cloudSocketAddress);
			final RequestSender cloudSender = cloudConn.createRequest();
			// The cloud request waits up to 1 s for an ack per attempt, for at most 5 attempts.
			cloudSender.setAttribute("send.wait.ack.timeout", 1000L);
			cloudSender.setAttribute("send.attempt.times", 5);
			
			// Marks the request as a cloud action and encrypts it with the context's cloud
			// transfer crypto rather than plain text.
			cloudSender.setAttribute("CLOUD_ACTION_HANDLE", Boolean.TRUE);
			cloudSender.setAttribute("ACTION_SEND_ENCRYPT_CRYPTO", P2pContextUtil.getContext().getCloudConnectTransferCrypto());
			
			cloudSender.setRequestActionName(cloudActionName);
			if(cloudActionOp != null && cloudActionOp.length() > 0)
				cloudSender.setHeader("op", cloudActionOp);
			cloudSender.setHeader("cd", requestId);
			cloudSender.setHeader("se", sessionId);

			cloudSender.setHeader("pd", peerId);
			cloudSender.setHeader("pn", peerName);
			// "pr" carries the factory's local accept port as a decimal string.
			cloudSender.setHeader("pr", String.valueOf(factory.getAcceport()));
			
			cloudSender.setHeader("sd", connId);
			cloudSender.setHeader("sn", connName);

			// The payload is the encoded local RSA public key, the counterpart of the key received
			// in "pk".
			byte data[] = P2pContextUtil.getContext().getLocalHost().getRsaPublicKey().getEncoded();
			cloudSender.setSendData(data);
			
			// Both callbacks ignore replies. A send failure is only logged and a 10 s wait timeout
			// passes silently, so connect still returns success when the cloud never acks.
			cloudSender.doRequest(new SendCallback(){

				@Override
				public void onException(Throwable exception) {
					LogUtil.getLog().warn("发送允许进行P2p连接到云端失败，云端无Ack响应"+exception.getMessage());
				}

				@Override
				public void onCompleted() {
				}
			}, new ReceiveCallback(){

				@Override
				public void doReceiver(Receiver receiver, int sendId)
						throws Exception {
				}

				@Override
				public void onWaitTimeout() throws Exception {
				}

				@Override
				public long getWaitTimeoutMills() {
					return 10000L;
				}
			});
			
			//立即打洞
			doDigHole(factory, connSocketAddress, 10, sessionId, acceptKey);
			
			// If "sr" names a different port on the same address, a second punch chain targets it.
			// For example, sp=40000 and sr=40001 punch both ports, while sr=40000 is skipped as a
			// duplicate. A bad "sr" is ignored.
			if(_connUdpPort != null && _connUdpPort.length() > 0){
				try{
					int rPort = Integer.parseInt(_connUdpPort);
					if(rPort != connSocketAddress.getPort()){
						doDigHole(factory, new InetSocketAddress(connSocketAddress.getAddress(), rPort), 10, sessionId, acceptKey);
					}
				}catch(Exception ignore){
				}
			}
		}catch(Exception ex){
			// Removing the accept key undoes the registration from above, so a failed request
			// leaves no pending entry and any started punch chain stops retrying.
			LogUtil.getLog().warn("发送请求P2p允许连接请求异常", ex);
			P2pContextUtil.getContext().getTimeoutObjectPool().removeObject(acceptKey);
			return ResultResponseMap.createResponse("500", "UDP请求异常!");
		}

		return ResultResponseMap.createResponse("0", "SUCCESS");
	}
	
	/**
	 * Sends one unencrypted dig-hole request with a single attempt and a 1 s ack wait. Only a
	 * failed send schedules the next try, with attemptTimes reduced by one, so an ack ends the
	 * chain. A start of 10 means at most 10 sends; zero or less sends nothing.
	 */
	private void doDigHole(final P2PUDPConnectionFactory factory, final SocketAddress connSocketAddress, final int attemptTimes, final String sessionId, final AcceptP2pConnectKey acceptKey){
		try{
			if(attemptTimes <= 0)
				return;
			// The action name is the first value of the ActionMapping annotation on
			// P2pDigHoleAction. If that annotation were absent, the resulting exception would be
			// caught and logged below.
			String p2pDigHoleActionName = P2pDigHoleAction.class.getAnnotation(ActionMapping.class).value()[0];
			RemoteConnection conn = factory.createConnection(connSocketAddress);
			final RequestSender digHoleSender = conn.createRequest();
			digHoleSender.setRequestActionName(p2pDigHoleActionName);
			digHoleSender.setHeader("a", "1");
			// The request is tagged with the session id and marked NO_CLOUD_PROXY so it goes to
			// the connecting address itself. It uses PlainCryptoFactory instead of the cloud
			// crypto.
			digHoleSender.setAttribute("transfer.session.id", sessionId);
			digHoleSender.setAttribute("send.wait.ack.timeout", 1000L);
			digHoleSender.setAttribute("send.attempt.times", 1);
			digHoleSender.setAttribute("NO_CLOUD_PROXY", Boolean.TRUE);
			digHoleSender.setAttribute("ACTION_SEND_ENCRYPT_CRYPTO", PlainCryptoFactory.getInstance());
			
			digHoleSender.doRequest(new SendCallback(){

				@Override
				public void onException(Throwable exception) {
					// Trace: a chain started at 10 that keeps failing calls itself with 9, 8, … 1.
					// The call with 1 computes 0 and stops. A chain also stops early once the
					// accept key has left the timeout pool.
					int nextAttemptTimes = attemptTimes - 1;
					if(nextAttemptTimes <= 0) return;
					if(P2pContextUtil.getContext().getTimeoutObjectPool().getObject(acceptKey) == null)
						return;
					doDigHole(factory, connSocketAddress, nextAttemptTimes, sessionId, acceptKey);
				}

				@Override
				public void onCompleted() {
				}
				
			}, null);
		}catch(Exception ex){
			LogUtil.getLog().warn("发送P2p打洞异常! "+ex.getMessage());
		}
	}

	/**
	 * Returns a future straight away. Validation failures complete it before returning; otherwise
	 * it is completed later by the connect and handshake callbacks.
	 */
	@Override
	public OperationFuture<ResultResponseMap> reverseConnect(
			Map<String, Object> paramMap, Map<String, Object> context)
			throws Exception {
		String localId = (String)paramMap.get("cd");
		String localName = (String)paramMap.get("cn");
		String peerId = (String)paramMap.get("ad");
		String peerName = (String)paramMap.get("an");
		
		final String connId = (String)paramMap.get("gd");
		
		final OperationFutureHandler<ResultResponseMap> handler = ServiceUtil.getServiceContext().createOperationFuture();
		
		if(localId == null || localId.length() == 0){
			handler.setResult(ResultResponseMap.createResponse("403", "缺少cd"));
			return handler;
		}
		if(localName == null || localName.length() == 0){
			handler.setResult(ResultResponseMap.createResponse("403", "缺少cn"));
			return handler;
		}
		if(peerId == null || peerId.length() == 0){
			handler.setResult(ResultResponseMap.createResponse("403", "缺少ad"));
			return handler;
		}
		if(peerName == null || peerName.length() == 0){
			handler.setResult(ResultResponseMap.createResponse("403", "缺少an"));
			return handler;
		}
		
		if(connId == null || connId.length() == 0){
			handler.setResult(ResultResponseMap.createResponse("403", "缺少gd"));
			return handler;
		}
		
		//检查是否本地host
		if(!localId.equals(P2pContextUtil.getContext().getLocalHost().getAppId())){
			handler.setResult(ResultResponseMap.createResponse("403", "cd错误"));
			return handler;
		}
		if(!localName.equals(P2pContextUtil.getContext().getLocalHost().getAppName())){
			handler.setResult(ResultResponseMap.createResponse("403", "cn错误"));
			return handler;
		}
		
		//use
		String _use = (String)paramMap.get("use");
		// A missing "use" defaults to "0", and any value other than "0" is rejected.
		if(_use == null || _use.length() == 0)
			_use = "0";
		if(!"0".equals(_use)){
			handler.setResult(ResultResponseMap.createResponse("403", "不支持的use:"+_use));
			return handler;
		}
		
		//传输模式
		int transportType;
		{
			// An empty "tst" or "0" selects UDP through P2pPeerConnector, "1" selects TCP, and
			// anything else is rejected with 403.
			String _tst = (String)paramMap.get("tst");
			if(_tst == null || _tst.length() == 0){
				transportType = 0;
			}else if(String.valueOf(0).equals(_tst)){
				transportType = 0;
			}else if(String.valueOf(1).equals(_tst)){
				transportType = 1;
			}else{
				handler.setResult(ResultResponseMap.createResponse("403", "不支持的通信模式:"+_tst));
				return handler;
			}
		}
		
		OperationFuture<P2pConnSession> connectFu;
		
		if(transportType == 1){
			
			String _tcpPort = (String)paramMap.get("tpt");
			if(_tcpPort == null || _tcpPort.length() == 0){
				handler.setResult(ResultResponseMap.createResponse("403", "TCP连接缺少参数tpt"));
				return handler;
			}
			int tcpPort;
			try{
				tcpPort = Integer.parseInt(_tcpPort);
			}catch(Exception ex){
				handler.setResult(ResultResponseMap.createResponse("403", "TCP连接参数tpt错误: "+_tcpPort));
				return handler;
			}
			// Only ports 1 to 65534 pass this range check.
			if(tcpPort <= 0 || tcpPort >= 65535){
				handler.setResult(ResultResponseMap.createResponse("403", "TCP连接参数tpt错误: "+_tcpPort));
				return handler;
			}
			
			//连接地址
			String connectIp = (String)paramMap.get("tit");
			if(connectIp == null || connectIp.length() == 0){
				connectIp = (String)paramMap.get("ai");
			}
			if(connectIp == null || connectIp.length() == 0){
				handler.setResult(ResultResponseMap.createResponse("403", "TCP连接缺少有效的连接IP"));
				return handler;
			}
			
			String _connsignKey = (String)paramMap.get("sk");
			if(_connsignKey == null || _connsignKey.length() == 0){
				handler.setResult(ResultResponseMap.createResponse("403", "TCP连接缺少参数sk"));
				return handler;
			}
			
			// The value of "sk" becomes the sign key of the wrapping IoSessionP2pConnSession.
			final String connSignKey = _connsignKey;
			
			final String dstPeerId = peerId;
			final String dstPeerName = peerName;
			
			final OperationFutureHandler<P2pConnSession> operationFutureHandler = ServiceUtil.getServiceContext().createOperationFuture();
			connectFu = operationFutureHandler;
			try{
				// MINA's connect is asynchronous. The listener turns its outcome into
				// operationFutureHandler: the connect exception, an IOException for a missing or
				// disconnected session, or a wrapped session carrying the peer id and name. A
				// synchronous throw is also routed into the handler.
				ConnectFuture future = P2pContextUtil.getContext().getNioSocketConnector().connect(new InetSocketAddress(connectIp, tcpPort));
				future.addListener(new IoFutureListener<ConnectFuture>(){

					@Override
					public void operationComplete(ConnectFuture ioFuture) {
						if(ioFuture.getException() != null){
							operationFutureHandler.setException(ioFuture.getException());
						}else{
							IoSession session = ioFuture.getSession();
							if(session == null || !session.isConnected()){
								operationFutureHandler.setException(new IOException("Connect failed"));
							}else{
								IoSessionP2pConnSession p2psession = new IoSessionP2pConnSession(0, session, 
										P2pReverseConnection.getServiceActionManager(), connSignKey);
								p2psession.setRemotePeerId(dstPeerId);
								p2psession.setRemotePeerName(dstPeerName);
								p2psession.setAttribute("BRASAVO_TCPCONNECTIOHANLER", p2psession);
								operationFutureHandler.setResult(p2psession);
							}
						}
					}
					
				});
			}catch(Throwable ex){
				operationFutureHandler.setException(ex);
			}
		}else{
			//UDP连接
			connectFu = P2pPeerConnector.connect(peerId, peerName);
		}
		
		// Both transports converge here. A completion wait timeout gives 403, and a cancelled,
		// failed or empty connection gives 601 with the exception text appended when present.
		connectFu.addCompleteListener(new OperationFuture.CompleteListener<P2pConnSession>(){

			@Override
			public void waitCompleteTimeout() {
				handler.setResult(ResultResponseMap.createResponse("403", "连接超时"));
			}

			@Override
			public void operationComplete(OperationFuture<P2pConnSession> future) {
				if(future.isCancelled() || future.getException() != null || future.getResult() == null){
					String errMsg = "连接主机: "+peerId+": "+peerName+" 失败！";
					if(future.getException() != null)
						errMsg += future.getException();
					handler.setResult(ResultResponseMap.createResponse("601", errMsg));
					return;
				}
				
				final P2pConnSession session = future.getResult();
				// The handshake runs over a reverse connection wrapping the new session. It
				// carries the destination and source ids and names, the connect id, and the
				// current time in "e", and is signed with the session's local sign key.
				final P2pReverseConnection connection = new P2pReverseConnection(session);
				
				try{
					final RequestSender sender = connection.newRequestSender();
					sender.setRequestActionName("/p2pReverseConnectAction");
					sender.setHeader("op", "handshake");
					sender.setHeader("destAppid", peerId);
					sender.setHeader("destAppName", peerName);
							
					sender.setHeader("srcAppid", localId);
					sender.setHeader("srcAppName", localName);
							
					sender.setHeader("connectId", connId);
							
					sender.setHeader("e", String.valueOf(System.currentTimeMillis()));
					P2pTransferTool.setSign(sender, session.getLocalSignKey());
					// On every handshake failure path, whether send error, bad code, bad
					// signature, 8 s timeout or exception, the session is closed before the future
					// is completed with 601, so no failed session is left open.
					sender.doRequest(new SendCallback(){

						@Override
						public void onException(Throwable exception) {
							session.close();
							handler.setResult(ResultResponseMap.createResponse("601", "进行握手失败！ 发送失败! "+exception));
							return;
						}

						@Override
						public void onCompleted() {
						}
					}, new ReceiveCallback(){

						@Override
						public void doReceiver(Receiver receiver, int sendId)
								throws Exception {
							// The result code is checked before the signature. Success needs "c"
							// to equal SUCCESS and the reply signature to verify against the
							// session.
							String resultCode = receiver.getHeaderValue("c");
							if(!"SUCCESS".equals(resultCode)){
								//验证失败, 关闭连接
								session.close();
								handler.setResult(ResultResponseMap.createResponse("601", "进行握手失败！ 返回码: "+resultCode));
								return;
							}
							
							if(!P2pTransferTool.checkSign(receiver, session)){
								//验证失败, 关闭连接
								session.close();
								handler.setResult(ResultResponseMap.createResponse("601", "进行握手失败！ 签名验证失败"));
								return;
							}
							//握手OK, 返回成功
							handler.setResult(ResultResponseMap.createResponse("0", "SUCCESS"));
						}

						@Override
						public void onWaitTimeout() throws Exception {
							session.close();
							handler.setResult(ResultResponseMap.createResponse("601", "进行握手失败！服务器无响应"));
							return;
						}

						@Override
						public long getWaitTimeoutMills() {
							return 8000L;
						}
					});
				}catch(Throwable ex){
					session.close();
					handler.setResult(ResultResponseMap.createResponse("601", "进行握手失败！ 发送异常! "+ex));
					return;
				}
			}
			
		});
		
		// The handler is usually still pending here; callers must wait on the future for the
		// outcome.
		return handler;
	}

}
