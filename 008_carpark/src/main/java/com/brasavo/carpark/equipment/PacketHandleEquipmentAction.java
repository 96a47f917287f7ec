/*
 * Base class for actions that receive protocol packets from a device. Callers register an
 * AppResponseListener through offerInterestResponseListener to wait for a reply; it is queued and
 * also placed in the shared timeout pool. Each incoming packet first goes through
 * preHandleAppPacket and is then offered to the waiting listeners. Only packets that no listener
 * claims reach handleAppPacket. A listener leaves the queue when its reply is complete, when it
 * times out (it then receives a TimeoutException), or when it is cancelled.
 */
package com.brasavo.carpark.equipment;

import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.AppProtocolPacket;
import com.brasavo.framework.communication.AppProtocolPacketHandler;
import com.brasavo.framework.communication.AppResponseListener;
import com.brasavo.framework.communication.CommunicationLog;
import com.brasavo.framework.communication.Condition;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * @description 通用的设备业务报文处理器接口
 */
public abstract class PacketHandleEquipmentAction extends AbstractEquipmentAction implements AppProtocolPacketHandler {
	
	 /**
	  * 当前Action所期望接收的相关命令数据的响应器队列
	  */
	 private ConcurrentLinkedQueue<AppResponseWrapper> interstResponseQueue = new ConcurrentLinkedQueue<AppResponseWrapper>();
	 
	/**
	 * State is derived only from isWorkingProperly, as CONNECTED or DISCONNECTED. The barrier
	 * states are never produced here.
	 */
	@Override
	public EquipmentState getEquipmentState() {
		boolean workp = isWorkingProperly();
		if(workp){
			return EquipmentState.CONNECTED;
		}
		return EquipmentState.DISCONNECTED;
	}
	 
	 /**
     * 业务数据包处理（被handleAppProtocolPacket调用）
     * @param receivePacket  设备反馈回来的业务数据包
     * @throws Exception 业务数据包处理过程中发生异常
     */
    protected void handleAppPacket(AppProtocolPacket receivePacket) throws Exception{
    	//NONE
    }
    
    /**
     * 此方法会在接收到AppProtocolPacket的时候、进行后续处理之前调用，子类可在此对报文做预处理
     * @param receivePacket 收到的业务数据包
     * @throws Exception 处理报文发生异常
     */
    protected void preHandleAppPacket(AppProtocolPacket receivePacket) throws Exception{
    	    
    }
    
	 /***
     * 处理协议设备发送的数据报文
     *
     * @param receivePacket
     */
    @Override
    public void handleAppProtocolPacket(AppProtocolPacket receivePacket) throws Exception {
    	// Runs for every packet, including packets that a waiting listener later consumes.
    	preHandleAppPacket(receivePacket);
    	//如果需要监听当前receivePacket，则不在进行后续处理
        if(!interest(receivePacket)){
        	 handleAppPacket(receivePacket);
        }
    }
    
    /**
     * 判断对于当前handler来说是否对receivePacket感兴趣
     *
     * @param receivePacket 收到的数据包
     * @return true or false
     */
    protected boolean interest(AppProtocolPacket receivePacket) {
        // Scans the listeners in registration order. The first listener whose
        // checkReceiveDataIsWaitData accepts the packet claims it, and true is returned even if
        // the reply is not yet complete. In that case the listener stays queued for the following
        // packets. A listener that throws is logged and skipped, and scanning moves on to the next
        // one.
        if (receivePacket != null) {
            Iterator<AppResponseWrapper> its = interstResponseQueue.iterator();
            while (its.hasNext()) {
                try {
                    AppResponseWrapper w = its.next();
                    AppResponseListener<?> response = w.response;
                    if (response.checkReceiveDataIsWaitData(receivePacket)) {
                        // Any result other than FALSE counts as complete. The listener is removed
                        // from both the queue and the timeout pool, so the timeout callback can no
                        // longer fire for it. The finally block delivers the packet even if
                        // removal throws.
                        if (response.checkReceiveCompleted(receivePacket) != Condition.Result.FALSE) {
                            try {
                                its.remove();
                                ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(w);
                            } finally {
                                response.handleResponse(receivePacket);
                            }
                        }
                        return true;
                    }
                } catch (Throwable e) {
                    CommunicationLog.getLog().error("Exception occurs when the condition determines whether the package is needed!", e);
                    continue;
                }
            }
            return false;
        } else {
            return false;
        }
    }
    
    /**
     * A dedicated wrapper object is the shared key in both the queue and the timeout pool. It is
     * also stored as the listener's wait key so the listener can be cancelled later.
     */
    private static class AppResponseWrapper {
        private final AppResponseListener<?> response;
        
        public AppResponseWrapper(AppResponseListener<?> rp) {
            this.response = rp;
        }
    }
    
    /**
     * Does nothing if the listener was never offered. Otherwise it removes the wrapper from the
     * queue and drops its timeout entry, so neither a packet nor the timeout will reach the
     * listener afterwards.
     */
    protected void cancelInterestResponseListener(AppResponseListener<?> response) {
    	if(response.getWaitkey()!=null){
    		interstResponseQueue.remove(response.getWaitkey());
    		ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(response.getWaitkey());
    	}
    }
    
    /**
     * The wrapper is queued before the timeout is registered, so a packet that arrives right away
     * can still be matched. A null listener is ignored.
     */
    protected void offerInterestResponseListener(final AppResponseListener<?> response){
    	if (response != null) {
            AppResponseWrapper w = new AppResponseWrapper(response);
            response.setWaitkey(w);
            /**
             * 监听到达的数据报文数据
             */
            interstResponseQueue.offer(w);
            
            /**
             * 如果超时完全没有接到报文，则处理超时（Exception）结果
             */
            ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(w, w, new TimeoutObjectPool.TimeoutCallback() {
                @Override
                public void onTimeout(Object key, Object object) throws Exception {
                	// The pool passes the wrapper back as its key. Removing it from the queue
                	// stops later packets from reaching the expired listener, and the finally
                	// block guarantees the TimeoutException is still delivered.
                	AppResponseWrapper w = (AppResponseWrapper)key;
                    try {
                        interstResponseQueue.remove(w);
                    } finally {
                    	//超时则以超时异常通知响应器
                    	w.response.handleException(new TimeoutException("Wait response data timeout!"));
                    }
                }
            }, response.getWaitTimeout(), TimeUnit.NANOSECONDS);
        }
    	
    } 
}
