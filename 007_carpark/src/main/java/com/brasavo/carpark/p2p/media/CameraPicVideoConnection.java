/*
 * Contract for a camera stream connection that reports through ConnectionCallback. The callback
 * covers connecting (with protocol, remote address and session id), disconnecting, the camera
 * ending the video, and received pictures.
 */
package com.brasavo.carpark.p2p.media;

import java.net.SocketAddress;

/*********************************************************************************
 * 描述: 摄像机流媒体连接对象
 *********************************************************************************/
public interface CameraPicVideoConnection {
	
	/**
	 * 回调接口
	 */
	public interface ConnectionCallback {
		
		/** 连接成功时回调 */
		public void onConnect(boolean isTraversalTimeout, SocketAddress remoteAddress, ConnectProtocol protocol, String sessionId);
		
		/** 连接断开时回调 */
		public void onDisconnect();
		
		/**
		 * 被摄像机关闭视频时调用
		 */
		public void onDestroy();
		
		public void onPicReceived();
	}
	
	/**
	 * 连接协议
	 */
	public enum ConnectProtocol {
		/**
		 * The only protocol value defined.
		 */
		TCP_WEBSOCKET,
	}
	
	/**
	 * 获取关联设备编号
	 */
	public String getCameraNo();
	
	/**
	 * 请求连接
	 */
	public boolean doConnect();
}
