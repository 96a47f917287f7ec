/*
 * Contract for pushing a camera stream to a media server. It extends MediaStreamCallback, so the
 * camera side can feed data straight into it. Connecting and obtaining a push session id are
 * asynchronous and exposed as futures, and close listeners observe teardown.
 */
package com.brasavo.carpark.p2p.media;

import com.brasavo.carpark.p2p.media.rtsp.MediaStreamCallback;
import com.brasavo.framework.OperationFuture;

import java.net.SocketAddress;

/*********************************************************************************
 * 描述: 媒体推送连接
 *********************************************************************************/
public interface MediaPushConnection extends MediaStreamCallback {
	
	/**
	 * BasicMediaPushConnection calls onClose once per registered listener, either at close or
	 * immediately when the listener is added after closing.
	 */
	public interface CloseListener {
		void onClose(MediaPushConnection pushConnection);
	}
	
	/**
	 * 连接到目标服务器
	 */
	public OperationFuture<Boolean> connect();
	
	/**
	 * 获取连接结果
	 */
	public OperationFuture<Boolean> getConnectFuture();
	
	/**
	 * 是否已连接
	 */
	public boolean isConnected();
	
	/**
	 * 获取远端一次的推送SessionId
	 */
	public String getPushSessionId();
	
	/**
	 * 请求远端一次推送SessionId
	 */
	public OperationFuture<String> requestPushSessionId();
	
	/**
	 * In BasicMediaPushConnection this is null until requestPushSessionId first stores a future.
	 */
	public OperationFuture<String> getPushSessionIdFuture();
	
	/**
	 * 是否已关闭
	 */
	public boolean isClosed();
	
	/**
	 * 关闭
	 */
	public void close();

	/**
	 * 获取本地地址
	 */
	public SocketAddress getLocalAddress();
	
	/**
	 * 获取远端地址
	 */
	public SocketAddress getRemoteAddress();
	
	public void addCloseListener(CloseListener l);
	public void removeCloseListener(CloseListener l);
	
	/**
	 * BasicMediaPushConnection returns the push entry's sign key.
	 */
	public String getRemoteSignKey();
	
	/** 对方推送主机名 */
	public String getPushHostName();
	/** 对方推送主机下的应用名 */
	public String getPushHostAppName();
	
	public String getPushHostGroupName();
	public String getPushHSeq();
	
	/**
	 * 获取会话ID
	 */
	public String getSessionId();
	
	/**
	 * 获取传输类型
	 */
	public int getTanTransportType();
}
