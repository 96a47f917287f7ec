/*
 * Declares the SDK operations the program drives: entering and leaving a room, local and remote
 * video views, encoder and rendering settings, audio capture and playout, logging, and device
 * selection. Video views are passed as long window handles rather than components. Every method
 * declares InvokeSdkException, so callers must handle a failure on each call. Several calls work
 * in pairs, such as starting and stopping preview or starting and updating a view, and the
 * per-device calls all pick their device through an int type.
 */
package com.brasavo.carpark.cloud.trtc;

public interface TRTCCloudFacade {
	
	public String getSDKVersion() throws InvokeSdkException;
	
	/**
	 * 进入视频房间
	 * @param appId 应用标识
	 * @param userId 用户标识
	 * @param userSig 用户签名
	 * @param roomId 房间标识
	 * @param videoScene 视频房间场景：通话（VideoCall）、直播（Live）、语音聊天室（AudioCall）
	 * @param role 房间角色
	 * @throws InvokeSdkException
	 */
	public void enterRoom(int appId, String userId, String userSig, int roomId, int videoScene, int role) throws InvokeSdkException;
	
	/**
	 * Counterpart of enterRoom, for leaving the room joined there.
	 */
	public void exitRoom() throws InvokeSdkException;

	/**
	 * 设置默认收取音视频数据的模式
	 */
	public void setDefaultStreamRecvMode(boolean autoRecvAudio, boolean autoRecvVideo) throws InvokeSdkException;
	
	/**
	 * 开启本地视频的预览画面，即开启摄像头采集
	 * 	在结束视频通话之前，需要调用 stopLocalPreview() 停止摄像头采集
	 * @param view 摄像头采集画面的承载控件
	 */
	public void startLocalPreview(long view) throws InvokeSdkException;
	
	/**
	 * 更新本地摄像头采集画面的 view 控件
	 * @param window 承载画面的窗口句柄
	 */
	public void updateLocalView(long window) throws InvokeSdkException;
	
	/**
	 * 关闭本地视频的预览画面，即停止摄像头采集
	 */
	public void stopLocalPreview() throws InvokeSdkException;
	
	/**
	 * 暂停/恢复推送本地的视频数据
	 * 	暂停推送后，房间内的其它成员接收不到当前用户的视频画面，但摄像头仍处于开启状态
	 */
	public void muteLocalVideo(boolean mute) throws InvokeSdkException;
	
	/**
	 * 显示指定用户的画面
	 * @param userId userId为用户的 Id，表示需要显示哪一位用户的远程画面
	 * @param streamType 视频流类型
	 * @param view 承载视频画面的控件
	 */
	public void startRemoteView(String userId, int streamType, long view) throws InvokeSdkException;
	
	/**
	 * Pairs with startRemoteView: it moves the view for the same user and stream type to another
	 * window handle.
	 */
	public void updateRemoteView(String userId, int streamType, long window) throws InvokeSdkException;
	
	/**
	 * 停止显示远端视频画面，同时不再拉取该远端用户的视频数据流
	 */
	public void stopRemoteView(String userId, int streamType) throws InvokeSdkException;
	
	/**
	 * 停止显示所有远端视频画面，同时不再拉取远端用户的视频数据流
	 */
	public void stopAllRemoteView() throws InvokeSdkException;
	
	/**
	 * Per-user form of muteAllRemoteVideoStreams.
	 */
	public void muteRemoteVideoStream(String userId, boolean mute) throws InvokeSdkException;
	
	/**
	 * 暂停/恢复接收所有远端用户的视频数据
	 * @param mute 是否屏蔽所有用户的画面
	 */
	public void muteAllRemoteVideoStreams(boolean mute) throws InvokeSdkException;
	
	/**
	 * Takes the same video parameter list as enableSmallVideoStream, which adds only the leading
	 * enable flag.
	 */
	public void setVideoEncoderParam(int videoResolution, int videoFps, int videoBitrate_bps, int minVideoBitrate_bps, int qualityPreference, boolean isGsSensor) throws InvokeSdkException;
	
	public void setNetworkQosParam(int controlMode, int qualityPreference) throws InvokeSdkException;
	
	/**
	 * Local and remote rendering take the same rotation, fill and mirror settings;
	 * setRemoteRenderParams adds the user and stream type they apply to.
	 */
	public void setLocalRenderParams(int rotation, int fillMode, int mirrorType) throws InvokeSdkException;
	
	public void setVideoEncoderRotation(int rotation) throws InvokeSdkException;
	
	public void setVideoEncoderMirror(boolean mirror) throws InvokeSdkException;
	
	public void setRemoteRenderParams(String userId, int streamType, int rotation, int fillMode, int mirrorType) throws InvokeSdkException;
	
	public void enableSmallVideoStream(boolean enable, int videoResolution, int videoFps, int videoBitrate_bps, int minVideoBitrate_bps, int qualityPreference, boolean isGsSensor) throws InvokeSdkException;
	
	/**
	 * 切换所观看的视频流类型
	 */
	public void setRemoteVideoStreamType(String userId, int mode) throws InvokeSdkException;
	
	/**
	 * Local audio has start, stop and mute calls, like local video.
	 */
	public void startLocalAudio(int quality) throws InvokeSdkException;

	public void stopLocalAudio() throws InvokeSdkException;
	
	public void muteLocalAudio(boolean mute) throws InvokeSdkException;
	
	/**
	 * 暂停/恢复接收指定的远端音频流
	 */
	public void muteRemoteAudio(String userId, boolean mute) throws InvokeSdkException;
	
	/**
	 * 暂停/恢复接收所有远端用户的音频数据
	 */
	public void muteAllRemoteAudio(boolean mute) throws InvokeSdkException;

	public void setRemoteAudioVolume(String userId, int volume) throws InvokeSdkException;
	
	/**
	 * Capture and playout volume each have a setter and a matching getter.
	 */
	public void setAudioCaptureVolume(int volume) throws InvokeSdkException;
	
	public int getAudioCaptureVolume() throws InvokeSdkException;

	public void setAudioPlayoutVolume(int volume) throws InvokeSdkException;
	
	public int getAudioPlayoutVolume() throws InvokeSdkException;
	
	/**
	 * 开启音量大小回调
	 * @param interval_ms 回调周期，单位是毫秒
	 */
	public void enableAudioVolumeEvaluation(int interval_ms) throws InvokeSdkException;
	
	public void setBeautyStyle(int beautyStyle, int beautyLevel, int whiteningLevel, int ruddyLevel) throws InvokeSdkException;
	
	/**
	 * 本地用户手动清除远程用户缓存在 SDK 内部的信息
	 */
	@Deprecated
	public void removeRemoteUserInfo(String userId) throws InvokeSdkException;

	/**
	 * 设置log输出级别
	 */
	public void setLogLevel(int level) throws InvokeSdkException;
	
	/**
	 * 启用 Log 打印
	 */
	public void setConsoleEnabled(boolean enabled) throws InvokeSdkException;
	
	/**
	 * 启用压缩 Log
	 */
	public void setLogCompressEnabled(boolean enabled) throws InvokeSdkException;
	
	/**
	 * 设置 Log 文件的保存路径
	 */
	public void setLogDirPath(String path) throws InvokeSdkException;
	
	/**
	 * These speaker, application and device calls return an int from the SDK, while the earlier
	 * setters return nothing.
	 */
	public int startSpeaker(String deviceId) throws InvokeSdkException;
	
	public int stopSpeaker() throws InvokeSdkException;

	/**
	 * 设置 SDK 内部的应用播放器音量大小
	 */
	public int setApplicationPlayVolume(int volume) throws InvokeSdkException;
	
	public int getApplicationPlayVolume() throws InvokeSdkException;

	public int setApplicationMuteState(boolean mute) throws InvokeSdkException;
	
	public boolean getApplicationMuteState() throws InvokeSdkException;
	
	/**
	 * The type argument selects which kind of device each per-device call addresses; the same int
	 * drives getCurrentDeviceInfo and getDevicesList.
	 */
	public int setCurrentDevice(int type, String deviceId) throws InvokeSdkException;
	
	public int setCurrentDeviceVolume(int type, int volume) throws InvokeSdkException;
	
	public int getCurrentDeviceVolume(int type) throws InvokeSdkException;
	
	public int setCurrentDeviceMute(int type, boolean mute) throws InvokeSdkException;
	
	public boolean getCurrentDeviceMute(int type) throws InvokeSdkException;
	
	/**
	 * Results come back as DeviceInfo and DeviceInfoCollection objects rather than primitives.
	 */
	public DeviceInfo getCurrentDeviceInfo(int type) throws InvokeSdkException;

	public DeviceInfoCollection getDevicesList(int type) throws InvokeSdkException;
}
