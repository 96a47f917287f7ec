/*
 * Implements both the context and the SDK facade as one inert object, so code written against the
 * working context runs unchanged when TRTC is unavailable. getTRTCCloud returns the object itself.
 * Every facade operation returns without effect and without throwing the declared
 * InvokeSdkException; numeric queries return 0, boolean ones false, and the device lookups null.
 * Listener registration is ignored, and the call manager is a NotSupportedCallManager, which
 * refuses calls with code 20000.
 */
package com.brasavo.carpark.cloud.trtc;

public class NotSupportedTRTCCloudContext implements TRTCCloudContext, TRTCCloudFacade {

	/**
	 * Created once in the constructor, so getTRTCCallManager returns the same instance on every
	 * call.
	 */
	private TRTCCallManager trtcCallManager;

	public NotSupportedTRTCCloudContext() {
		this.trtcCallManager = new NotSupportedCallManager();
	}

	@Override
	public TRTCCloudFacade getTRTCCloud() {
		// The facade handed out is this object, not a proxy, so no call here ever reaches an SDK.
		return this;
	}

	@Override
	public void registerTRTCCloudCallback(TRTCCloudCallback callback) {
	}

	@Override
	public void removeTRTCCloudCallback(TRTCCloudCallback callback) {
	}

	@Override
	public boolean containsTRTCCloudCallback(TRTCCloudCallback callback) {
		return false;
	}

	@Override
	public void destroy() {
	}

	@Override
	public boolean isEnableTrtcCallAccept() {
		return false;
	}

	@Override
	public void enableTrtcCallAccept(boolean enable) {
	}

	@Override
	public boolean isTrtcSdkNormal() {
		return false;
	}

	@Override
	public TRTCCallManager getTRTCCallManager() {
		return this.trtcCallManager;
	}

	@Override
	public String getSDKVersion() throws InvokeSdkException {
		// A fixed string, not a version reported by any SDK.
		return "1.0.0.0";
	}

	@Override
	public void enterRoom(int sdkAppId, String userId, String userSig, int roomId, int role, int scene)
			throws InvokeSdkException {
	}

	@Override
	public void exitRoom() throws InvokeSdkException {
	}

	@Override
	public void setDefaultStreamRecvMode(boolean autoRecvAudio, boolean autoRecvVideo) throws InvokeSdkException {
	}

	@Override
	public void startLocalPreview(long hWnd) throws InvokeSdkException {
	}

	@Override
	public void updateLocalView(long hWnd) throws InvokeSdkException {
	}

	@Override
	public void stopLocalPreview() throws InvokeSdkException {
	}

	@Override
	public void muteLocalVideo(boolean mute) throws InvokeSdkException {
	}

	@Override
	public void startRemoteView(String userId, int streamType, long hWnd) throws InvokeSdkException {
	}

	@Override
	public void updateRemoteView(String userId, int streamType, long hWnd) throws InvokeSdkException {
	}

	@Override
	public void stopRemoteView(String userId, int streamType) throws InvokeSdkException {
	}

	@Override
	public void stopAllRemoteView() throws InvokeSdkException {
	}

	@Override
	public void muteRemoteVideoStream(String userId, boolean mute) throws InvokeSdkException {
	}

	@Override
	public void muteAllRemoteVideoStreams(boolean mute) throws InvokeSdkException {
	}

	@Override
	public void setVideoEncoderParam(int videoResolution, int resMode, int videoFps, int videoBitrate,
			int minVideoBitrate, boolean enableAdjustRes) throws InvokeSdkException {
	}

	@Override
	public void setNetworkQosParam(int preference, int controlMode) throws InvokeSdkException {
	}

	@Override
	public void setLocalRenderParams(int rotation, int fillMode, int mirrorType) throws InvokeSdkException {
	}

	@Override
	public void setVideoEncoderRotation(int rotation) throws InvokeSdkException {
	}

	@Override
	public void setVideoEncoderMirror(boolean mirror) throws InvokeSdkException {
	}

	@Override
	public void setRemoteRenderParams(String userId, int streamType, int rotation, int fillMode, int mirrorType)
			throws InvokeSdkException {
	}

	@Override
	public void enableSmallVideoStream(boolean enable, int videoResolution, int resMode, int videoFps, int videoBitrate,
			int minVideoBitrate, boolean enableAdjustRes) throws InvokeSdkException {
	}

	@Override
	public void setRemoteVideoStreamType(String userId, int streamType) throws InvokeSdkException {
	}

	@Override
	public void startLocalAudio(int quality) throws InvokeSdkException {
	}

	@Override
	public void stopLocalAudio() throws InvokeSdkException {
	}

	@Override
	public void muteLocalAudio(boolean mute) throws InvokeSdkException {
	}

	@Override
	public void muteRemoteAudio(String userId, boolean mute) throws InvokeSdkException {
	}

	@Override
	public void muteAllRemoteAudio(boolean mute) throws InvokeSdkException {
	}

	@Override
	public void setRemoteAudioVolume(String userId, int volume) throws InvokeSdkException {
	}

	@Override
	public void setAudioCaptureVolume(int volume) throws InvokeSdkException {
	}

	@Override
	public int getAudioCaptureVolume() throws InvokeSdkException {
		return 0;
	}

	@Override
	public void setAudioPlayoutVolume(int volume) throws InvokeSdkException {
	}

	@Override
	public int getAudioPlayoutVolume() throws InvokeSdkException {
		return 0;
	}

	@Override
	public void enableAudioVolumeEvaluation(int interval) throws InvokeSdkException {
	}

	@Override
	public void setBeautyStyle(int style, int beautyLevel, int whitenessLevel, int ruddinessLevel)
			throws InvokeSdkException {
	}

	@Override
	public void removeRemoteUserInfo(String userId) throws InvokeSdkException {
	}

	@Override
	public void setLogLevel(int level) throws InvokeSdkException {
	}

	@Override
	public void setConsoleEnabled(boolean enabled) throws InvokeSdkException {
	}

	@Override
	public void setLogCompressEnabled(boolean enabled) throws InvokeSdkException {
	}

	@Override
	public void setLogDirPath(String path) throws InvokeSdkException {
	}

	@Override
	public int startSpeaker(String filePath) throws InvokeSdkException {
		return 0;
	}

	@Override
	public int stopSpeaker() throws InvokeSdkException {
		return 0;
	}

	@Override
	public int setApplicationPlayVolume(int volume) throws InvokeSdkException {
		return 0;
	}

	@Override
	public int getApplicationPlayVolume() throws InvokeSdkException {
		return 0;
	}

	@Override
	public int setApplicationMuteState(boolean bMute) throws InvokeSdkException {
		return 0;
	}

	@Override
	public boolean getApplicationMuteState() throws InvokeSdkException {
		return false;
	}

	@Override
	public int setCurrentDevice(int type, String deviceId) throws InvokeSdkException {
		return 0;
	}

	@Override
	public int setCurrentDeviceVolume(int type, int volume) throws InvokeSdkException {
		return 0;
	}

	@Override
	public int getCurrentDeviceVolume(int type) throws InvokeSdkException {
		return 0;
	}

	@Override
	public int setCurrentDeviceMute(int type, boolean mute) throws InvokeSdkException {
		return 0;
	}

	@Override
	public boolean getCurrentDeviceMute(int type) throws InvokeSdkException {
		return false;
	}

	@Override
	public DeviceInfo getCurrentDeviceInfo(int type) throws InvokeSdkException {
		return null;
	}

	@Override
	public DeviceInfoCollection getDevicesList(int type) throws InvokeSdkException {
		return null;
	}

}
