/*
 * Exposes a call's state, its local and remote parties, and the steps to accept it, enter its room
 * and hang up.
 */
package com.brasavo.carpark.cloud.trtc;

import com.brasavo.framework.KeyValueEntry;

import java.awt.Component;

public interface TRTCCallManager {

	int UNKNOWN = 0;
	
	int TYPE_AUDIO_CALL = 1;
	
	int TYPE_VIDEO_CALL = 2;
	
	/**
	 * Role codes reuse the values 1 and 2 of the call-type codes, so a number means a call type or
	 * a role only by which getter returned it.
	 */
	int TYPE_ROLE_CALL = 1;
	
	int TYPE_ROLE_ANSWER = 2;

	boolean isCalling();
	
	public boolean isEnterRoom();
	
	public int getRoomId();
	
	public int getCallType();
	
	public int getRoleType();
	
	public String getUserId();
	
	public String getUserName();
	
	public void hangUp();
	
	public String getRemoteUserId();
	
	public String getRemoteUserName();
	
	public String getChannelNo();
	
	public KeyValueEntry<Integer, String> queryAcceptRoomStatus();
	
	public KeyValueEntry<Integer, String> enterRoom(Component localView, Component remoteView);
	
	public KeyValueEntry<Integer, String> acceptCall(int sdkAppId, int roomId, int callType, String userId, 
		String userName, String userSig, String channelNo, String remoteUserId, String remoteUserName, boolean enacmer);
	
	public void addTRTCCallCallback(TRTCCallCallback callback);
	
	public void removeTRTCCallCallback(TRTCCallCallback callback);
}
