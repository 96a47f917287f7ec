/*
 * Holds the parameters of one camera push request: how to reach the media host and which transport
 * to use, plus the camera's number, credentials and media profile. The constructor fixes every
 * field except the P2P session. That session is attached later through setP2pConnSession and is
 * null until then.
 */
package com.brasavo.carpark.p2p.media;

import com.brasavo.carpark.equipment.action.MediaProfile;
import com.brasavo.framework.p2p.P2pConnSession;

import java.net.InetSocketAddress;

/**********************************************************************
 * *    描  述: 摄像机视频推流条目。
 **********************************************************************/
public class CameraLivePushEntry {
	
	/** p2p的udp传输类型 */
	public static final int TRANSPORT_P2P_UDP = 0;
	
	/** tcp的传输类型 */
	public static final int TRANSPORT_TCP = 1;
	
	/** 对方推送主机名 */
	private String pushHostName;
	/** 对方推送主机下的应用名 */
	private String pushHostAppName;
	/** 对方推送主机的远端地址  */
	private InetSocketAddress address;
	/** 与对方推送主机通信的解密用令牌 */
	private String signKey;
	/** 标识此次推送请求的连接标识码 */
	private String connectId;
	/** 推送的流类型 */
	private int streamType;
	/** 推送的传输类型，0.udp传输模式； 1.tcp长连接模式 */
	private int pushTransportType;
	
	/**
	 * Exposed through BasicMediaPushConnection.getPushHostGroupName; pushHSeq below is exposed the
	 * same way through getPushHSeq.
	 */
	private String pushHostGroupName;
	private String pushHSeq;

	/**
	 * Key under which CameraLivePushManager stores this camera's pusher.
	 */
	private String cameraNo;
	private String cameraUserName;
	private String cameraUserPwd;
	
	private MediaProfile cameraMediaProfile;
	
	/**
	 * The only mutable field; the constructor does not set it.
	 */
	private P2pConnSession p2pConnSession;

	/**
	 * Arguments follow the field order. Many neighbouring parameters are Strings, so a swapped
	 * argument still compiles.
	 */
	public CameraLivePushEntry(String pushHostName,
			String pushHostAppName,
			InetSocketAddress address,
			String signKey,
			String connectId,
			int streamType,
			int pushTransportType,
			String pushHostGroupName,
			String pushHSeq,
			String cameraNo,
			String cameraUserName,
			String cameraUserPwd,
			MediaProfile cameraMediaProfile) {
		this.pushHostName = pushHostName;
		this.pushHostAppName = pushHostAppName;
		this.address = address;
		this.signKey = signKey;
		this.connectId = connectId;
		this.streamType = streamType;
		this.pushTransportType = pushTransportType;
		this.pushHostGroupName = pushHostGroupName;
		this.pushHSeq = pushHSeq;

		this.cameraNo = cameraNo;
		this.cameraUserName = cameraUserName;
		this.cameraUserPwd = cameraUserPwd;
		this.cameraMediaProfile = cameraMediaProfile;
	}

	public String getPushHostName() {
		return pushHostName;
	}

	public String getPushHostAppName() {
		return pushHostAppName;
	}

	public InetSocketAddress getAddress() {
		return address;
	}

	public String getSignKey() {
		return signKey;
	}

	public String getConnectId() {
		return connectId;
	}

	public int getStreamType() {
		return streamType;
	}

	public int getPushTransportType() {
		return pushTransportType;
	}

	public String getPushHostGroupName() {
		return pushHostGroupName;
	}

	public String getPushHSeq() {
		return pushHSeq;
	}

	public String getCameraNo() {
		return cameraNo;
	}

	public String getCameraUserName() {
		return cameraUserName;
	}

	public String getCameraUserPwd() {
		return cameraUserPwd;
	}

	public MediaProfile getCameraMediaProfile() {
		return cameraMediaProfile;
	}

	public P2pConnSession getP2pConnSession() {
		return p2pConnSession;
	}

	/**
	 * The only setter; getP2pConnSession returns null until it is called.
	 */
	public void setP2pConnSession(P2pConnSession p2pConnSession) {
		this.p2pConnSession = p2pConnSession;
	}
}
