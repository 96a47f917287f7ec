/*
 * Routes each incoming application packet either to a pending response listener waiting for it or,
 * when none claims it, to the subclass's handleAppPacket. Listeners are registered with
 * offerInterestResponseListener, which queues them and also places them in the shared timeout
 * pool. Whichever comes first, a completing packet or the timeout, removes the entry and notifies
 * the listener through handleResponse or handleException. Connection state is derived only from
 * isWorkingProperly.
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
 * 基于应用层通讯处理的设备动作
 */
public abstract class PacketHandleEquipmentAction extends AbstractEquipmentAction implements AppProtocolPacketHandler{
    
    /**
     * 设备状态<br>
     * 工作正常时为已连接，否则为未连接
     */
    @Override
    public EquipmentState getEquipmentState() {
        
        boolean workp = isWorkingProperly();
        
        if (workp) {
            return EquipmentState.CONNECTED;
        }else{
            return EquipmentState.DISCONNECTED;
        }
    }
    
    /**
     * The default does nothing, so unclaimed packets are dropped unless a subclass overrides this.
     */
    protected void handleAppPacket(AppProtocolPacket receivePacket) throws Exception{}

    /**
     * 应用通常处理包之前调用
     * @param receivePacket
     * @throws Exception
     */
    protected void preHandleAppPacket(AppProtocolPacket receivePacket) throws Exception{
        
    }
    
    @Override
    public void handleAppProtocolPacket(AppProtocolPacket receivePacket) throws Exception {
        
        // Runs for every packet before any listener check, including packets a listener later
        // claims.
        preHandleAppPacket(receivePacket);
        
        if (!interest(receivePacket)){
            handleAppPacket(receivePacket);
        }
    }

    /**
     * 感兴趣的处理<br>
     * 检查收到的包是否为正在等待的响应
     * @param receivePacket
     */
    protected boolean interest(AppProtocolPacket receivePacket) {
        
        if (receivePacket!=null) {
            Iterator<AppResponseWrapper> its = interstResponseQueue.iterator();
            
            while(its.hasNext()){
                try{
                    
                    AppResponseWrapper w = its.next();
                    
                    // The first listener that recognises the packet claims it and true is
                    // returned; later listeners are not consulted.
                    if (!w.response.checkReceiveDataIsWaitData(receivePacket)) {
                        continue;
                    }
                    
                    // Any result other than FALSE counts as complete. On FALSE the listener stays
                    // queued for more data, but the packet is still reported as claimed.
                    if(w.response.checkReceiveCompleted(receivePacket) != Condition.Result.FALSE){
                        
                        try {
                            its.remove();
                            
                            ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(w);
                        } finally {
                            // Placed in finally so the listener receives the packet even if
                            // removal from the queue or timeout pool throws.
                            w.response.handleResponse(receivePacket);
                        }
                    }
                    
                    return true;
                }catch(Throwable e1){
                    // An exception from one listener's checks is logged, and the scan moves on to
                    // the next listener.
                    CommunicationLog.getLog().error("条件判断包是否是需要时出现异常!",e1);
                }
            }
            
        }
        return false;
    }
    
    /**
     * Gives each registration its own identity, which serves as the key in both the queue and the
     * timeout pool, since the wrapper compares by reference.
     */
    private static class AppResponseWrapper{
        
        private final AppResponseListener<?> response;
        
        public AppResponseWrapper(AppResponseListener<?> response) {
            this.response = response;
        }
    }
    
    /**
     * 需要的返回
     */
    private ConcurrentLinkedQueue<AppResponseWrapper> interstResponseQueue = new ConcurrentLinkedQueue<AppResponseWrapper>();
    
    /**
     * 取消关注某个响应
     * @param response 响应
     */
    protected void cancelInterestResponseListener(AppResponseListener<?> response){
        if (response.getWaitkey()!=null) {
            // The wait key is the wrapper set by offerInterestResponseListener. A listener that
            // was never offered has none and is left alone; the response itself must be non-null.
            interstResponseQueue.remove(response.getWaitkey());
            ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(response.getWaitkey());
        }
    }

    /**
     * 需要对回应数据保持兴趣
     * @param response 
     */
    protected void offerInterestResponseListener(
            final AppResponseListener<?> response) {
        
        if (response!= null) {
            final AppResponseWrapper w = new AppResponseWrapper(response);
            
            // Stored on the listener so cancelInterestResponseListener can later find this exact
            // wrapper.
            response.setWaitkey(w);
            
            interstResponseQueue.offer(w);
            
            // The wrapper is both key and value in the pool, and the listener's wait timeout is
            // read in nanoseconds.
            ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(w, w, new TimeoutObjectPool.TimeoutCallback() {
                
                @Override
                public void onTimeout(Object key, Object object) throws Exception {
                    AppResponseWrapper w = (AppResponseWrapper)key;
                    
                    try {
                        interstResponseQueue.remove(w);
                    } finally {
                        // Removal sits in try so the timeout exception is delivered even if
                        // removal fails.
                        w.response.handleException(new TimeoutException("Wait response data timeout!"));
                    }
                }
            }, response.getWaitTimeout(), TimeUnit.NANOSECONDS);
        }
    }
    
}
