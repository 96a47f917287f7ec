/*
 * Keeps one pusher per camera number and routes push requests to it. doPush rejects requests after
 * destroy or when the connector is gone. Otherwise it reuses the camera's open pusher, or replaces
 * a missing or closed one under the object lock, and then delegates. doRun sweeps the map: it
 * closes and removes pushers whose camera no longer has channel equipment configured, removes
 * closed ones, and calls check() on the rest. destroy closes and removes every pusher.
 */
package com.brasavo.carpark.p2p.media;

import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.transfer.ResultResponseMap;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**********************************************************************
 * *    描  述: 摄像机视频推送管理类
 **********************************************************************/
public class CameraLivePushManager extends JobTask {
	
	/** 摄像机视频推送器 */
	private final ConcurrentHashMap<String, CameraLivePusher> pusherMap;
	/** 主连接建立器 */
	private NioSocketConnector connector;
	/**
	 * Set once, under the object lock, in destroy. doPush checks it again under the same lock, so
	 * no pusher is added after destroy has set it.
	 */
	protected volatile boolean destroyed;
	
	/**
	 * 创建摄像机视频推送管理类实体
	 * @param connector 通信所使用的连接器
	 */
	public CameraLivePushManager(NioSocketConnector connector) {
		this.connector = connector;
		this.pusherMap = new ConcurrentHashMap<String, CameraLivePusher>();
	}
	
	/**
	 * 获取指定设备编号的摄像机推送器
	 * @param cameraNo 摄像机设备编号
	 * @return 返回一个指定设备编号的摄像机推送器
	 */
	public CameraLivePusher getCameraLivePusher(String cameraNo) {
		if (cameraNo == null || cameraNo.length() == 0) {
			return null;
		}
		return pusherMap.get(cameraNo);
	}
	
	/**
	 * 进行智能的将本系统作为媒体服务器主机与摄像机视频推送管理
	 * @param pushEntry 摄像机视频推送条目
	 * @param operationFutureHandler 操作响应句柄
	 */
	public void doPush(CameraLivePushEntry pushEntry, OperationFutureHandler<ResultResponseMap> operationFutureHandler) {
		// A missing or already completed handler means nobody is waiting for an answer, so nothing
		// is done.
		if (operationFutureHandler == null || operationFutureHandler.isDone()) {
			return;
		}
		// Failures are reported through the handler as result codes, not exceptions: 403 for a
		// missing entry, and 501 when the manager is destroyed or the connector is disposing or
		// disposed.
		if (pushEntry == null) {
			operationFutureHandler.setResult(new ResultResponseMap("403", 
					"缺少参数" + CameraLivePushEntry.class.getSimpleName()));
			return;
		}
		if (this.destroyed) {
			operationFutureHandler.setResult(new ResultResponseMap("501", 
					"系统已关闭"));
			return;
		}
		if (this.connector == null
				|| this.connector.isDisposing()
				|| this.connector.isDisposed()) {
			operationFutureHandler.setResult(new ResultResponseMap("501", 
					"系统已关闭"));
			return;
		}
		CameraLivePusher pusher = this.pusherMap.get(pushEntry.getCameraNo());
		if (pusher == null || pusher.isClosed()) {
			synchronized (this) {
				if (this.destroyed) {
					operationFutureHandler.setResult(new ResultResponseMap("403", 
							"系统已关闭"));
					return;
				}
				/* 方案中这里再读取一次，是为了在多线程模式下的双向锁保证 */
				pusher = this.pusherMap.get(pushEntry.getCameraNo());
				if (pusher == null || pusher.isClosed()) { //在未找到对应摄像机的推送器时，将创建并立即缓存
					// New pushers use this manager's connector and are keyed by camera number,
					// replacing a closed pusher in place.
					pusher = new DefaultCameraLivePusher(pushEntry.getCameraNo(), this.getNioSocketConnector());
					this.pusherMap.put(pushEntry.getCameraNo(), pusher);
				}
			}
		}
		// Delegated outside the lock, so one push does not hold up requests for other cameras.
		pusher.doPush(pushEntry, operationFutureHandler);
	}
	
	/**
	 * 销毁当前管理类对象，此操作将剔除所有已经创建的摄像机视频推送。
	 */
	public void destroy() {
		if (this.destroyed) {
			return;
		}
		synchronized (this) {
			if (this.destroyed) {
				return;
			}
			this.destroyed = true;
		}
		// ConcurrentHashMap iterators allow removal while iterating.
		Iterator<Map.Entry<String, CameraLivePusher>> entryIterator = this.pusherMap.entrySet().iterator();
		while (entryIterator.hasNext()) {
			Map.Entry<String, CameraLivePusher> entry = entryIterator.next();
			entry.getValue().close();
			entryIterator.remove();
		}
	}
	
	/**
	 * 获取本管理类使用的通信连接生成器
	 * 
	 * @return  {@code NioSocketConnector}
	 */
	public NioSocketConnector getNioSocketConnector() {
		return this.connector;
	}

	@Override
	protected void doRun() throws Exception {
		//轮询所有正在进行的视频推送，以判断是否有失效的推送在其中个，如果存在将断开它
		Iterator<Map.Entry<String, CameraLivePusher>> iterator = this.pusherMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, CameraLivePusher> entry = iterator.next();
			// If the service context or its config cache is unavailable, every pusher counts as
			// unconfigured and is closed and removed.
			if (ServiceUtil.getServiceContext() == null
					|| ServiceUtil.getServiceContext().getDBConfigCache() == null
					|| ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVo(entry.getKey()) == null) {
				if (!entry.getValue().isClosed()) {
					entry.getValue().close();
				}
				iterator.remove();
			} else {
				if (entry.getValue().isClosed()) {
					iterator.remove();
				} else {
					entry.getValue().check();
				}
			}
		}
	}
}
