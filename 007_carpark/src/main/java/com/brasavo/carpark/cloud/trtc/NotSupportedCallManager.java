/*
 * Stands in as the call manager when calling is unavailable: each state query answers false, 0 or
 * null, hangUp and the callback registration methods do nothing, and each operation that returns a
 * result gives code 20000 with a message saying calling is not currently supported.
 */
package com.brasavo.carpark.cloud.trtc;

import com.brasavo.framework.KeyValueEntry;

import java.awt.Component;

/**
 * 不支持呼叫的默认kind
 */
public class NotSupportedCallManager implements TRTCCallManager {

	@Override
	public boolean isCalling() {
		return false;
	}

	@Override
	public boolean isEnterRoom() {
		return false;
	}

	@Override
	public int getRoomId() {
		return 0;
	}

	@Override
	public int getCallType() {
		return 0;
	}

	@Override
	public int getRoleType() {
		return 0;
	}

	@Override
	public String getUserId() {
		return null;
	}

	@Override
	public String getUserName() {
		return null;
	}

	@Override
	public void hangUp() {
	}

	@Override
	public String getRemoteUserId() {
		return null;
	}

	@Override
	public String getRemoteUserName() {
		return null;
	}

	@Override
	public String getChannelNo() {
		return null;
	}

	@Override
	public KeyValueEntry<Integer, String> queryAcceptRoomStatus() {
		// The same code and message as enterRoom and acceptCall, so callers can treat 20000 as one
		// unsupported outcome across all three.
		return new KeyValueEntry<Integer, String>(20000, "当前不支持呼叫功能");
	}

	@Override
	public KeyValueEntry<Integer, String> enterRoom(Component localVideoComponent, Component remoteVideoCompent) {
		return new KeyValueEntry<Integer, String>(20000, "当前不支持呼叫功能");
	}

	@Override
	public KeyValueEntry<Integer, String> acceptCall(int sdkAppId, int roomId, int callType, String acceptUserId,
			String acceptUserName, String acceptUserSig, String callUserId, String callUserName, String channelNo,
			boolean autoAnswer) {
		return new KeyValueEntry<Integer, String>(20000, "当前不支持呼叫功能");
	}

	@Override
	public void addTRTCCallCallback(TRTCCallCallback callback) {
	}

	@Override
	public void removeTRTCCallCallback(TRTCCallCallback callback) {
	}
	
}
