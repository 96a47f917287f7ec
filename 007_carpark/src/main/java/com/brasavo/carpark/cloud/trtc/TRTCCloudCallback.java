package com.brasavo.carpark.cloud.trtc;

/**
 * Listener for native SDK events, registered through TRTCCloudContext.registerTRTCCloudCallback.
 */
public interface TRTCCloudCallback {
	
	/**
	 * Errors and warnings arrive as a code plus a message; their code values are defined by the
	 * SDK.
	 */
	public void onError(int errCode, String errMsg);
	
	/**
	 * Warnings are reported separately from onError.
	 */
	public void onWarning(int warningCode, String warningMsg);
	
	/**
	 * 进入房间
	 * @param result 进房结果
	 * 0：成功进入房间；其它值：进入房间失败。
	 */
	public void onEnterRoom(int result);
	
	/**
	 * 退出房间
	 * @param reason 表示主动退出房间的原因
	 * 0：主动调用 exitRoom 退出房间
     * 1：被服务器踢出当前房间
     * 2：当前房间整个被解散
	 */
	public void onExitRoom(int reason);
	
	/**
	 * 远端用户进入房间
	 */
	public void onRemoteUserEnterRoom(String userId);
	
	/**
	 * 远端用户退出房间
	 */
	public void onRemoteUserLeaveRoom(String userId, int reason);
	
	/**
	 * 某个用户的画面可用
	 */
	public void onUserVideoAvailable(String userId, boolean available);
	
	/**
	 * 某个用户的声音可用
	 */
	public void onUserAudioAvailable(String userId, boolean available);

	/**
	 * 首帧画面渲染完成
	 * @param userId 视频渲染的用户Id
	 * @param streamType 视频流类型。取值为 TRTCVideoStreamTypeBig(大画面视频), TRTCVideoStreamTypeSmall(小画面视频), TRTCVideoStreamTypeSub(屏幕共享视频)
	 * @param width 第一帧画面宽度
	 * @param height 第一帧画面高度
	 */
	public void onFirstVideoFrame(String userId, int streamType, int width, int height);
	
	/**
	 * 首帧音频渲染完成
	 * @param userId 用户 ID，表示该回调事件来自哪个用户
	 */
	public void onFirstAudioFrame(String userId);
	
	/**
	 * 本地首帧画面编码完成
	 * @param streamType 视频流类型。取值为 TRTCVideoStreamTypeBig(大画面视频), TRTCVideoStreamTypeSmall(小画面视频), TRTCVideoStreamTypeSub(屏幕共享视频)
	 */
	public void onSendFirstLocalVideoFrame(int streamType);
	
	/**
	 * 本地首帧音频编码完成
	 */
	public void onSendFirstLocalAudioFrame();
	
	/**
	 * 已经从 SDK 与服务器彻底断开连接
	 */
	public void onConnectionLost();
	
	/**
	 * SDK 与服务器已进入尝试重连的状态
	 */
	public void onTryToReconnect();
	
	/**
	 * 已重新连接到服务器
	 */
	public void onConnectionRecovery();

	/**
	 * 摄像头准备就绪
	 */
	public void onCameraDidReady();
	
	/**
	 * 麦克风准备就绪
	 */
	public void onMicDidReady();
	
	/**
	 * 音频设备的采集音量发生变化
	 * 用于指示音频设备的实时采集音量。
	 * @param volume 音量大小，取值范围0 - 100
	 * @param muted 是否静音
	 */
	public void onAudioDeviceCaptureVolumeChanged(int volume, boolean muted);
	
	/**
	 * 音频设备的播放音量发生变化
	 * 用于指示音频设备的实时播放音量。
	 * @param volume 音量大小，取值范围0 - 100
	 * @param muted 是否静音
	 */
	public void onAudioDevicePlayoutVolumeChanged(int volume, boolean muted);

	/**
	 * SDK 内部原生销毁回调
	 */
	public void nativeSdkRelease();
}
