/*
 * Base class that fulfils ServiceActionGetter and SyncRunAction with no-op behaviour for camera
 * push connections.
 */
package com.brasavo.carpark.p2p.media;

import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.ServiceActionGetter;
import com.brasavo.framework.p2p.action.SyncRunAction;

/**********************************************************************
 * *    描  述: 摄像机主建连接的服务方法获取实现。
 **********************************************************************/
public abstract class CameraConnServiceActionGetter implements ServiceActionGetter, SyncRunAction {

	/**
	 * Returns null for every name, so no service action is offered unless a subclass overrides
	 * this.
	 */
	@Override
	public ServiceAction getAction(String actionName) {
		return null;
	}

	/**
	 * Ignores every request.
	 */
	@Override
	public void service(Receiver request) throws Exception {
	}
}
