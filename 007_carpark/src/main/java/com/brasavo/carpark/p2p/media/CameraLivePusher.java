/*
 * Contract for the per-camera pusher that CameraLivePushManager creates, reuses while open, checks
 * on each run and closes.
 */
package com.brasavo.carpark.p2p.media;

import com.brasavo.carpark.p2p.media.rtsp.RtspConnection;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.transfer.ResultResponseMap;

/**********************************************************************
 * *    描  述: 摄像机视频推送接口
 **********************************************************************/
public interface CameraLivePusher {
	
	/**
	 * 使当前摄像机设备进行视频推送
	 * 
	 * @param pushEntry 视频推送条目
	 * @param operationFutureHandler 操作响应句柄
	 */
	public void doPush(CameraLivePushEntry pushEntry, OperationFutureHandler<ResultResponseMap> operationFutureHandler);
	
	/**
	 * 进行关闭
	 */
	public void close();
	
	/**
	 * Called by CameraLivePushManager.doRun for each open pusher whose camera is still configured.
	 */
	public void check();
	
	public String getCameraNo(); 
	
	public boolean isClosed();
	
	public RtspConnection getRtspConnection();
}
