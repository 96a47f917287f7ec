package com.brasavo.carpark.cloud;

/**
 * 
 * @ClassName: CloudContext
 * @Description: 云端上下文
 *
 */
public interface CloudContext {
    /**
     * 
     * @Title: setCloudConnectionManager
     * @Description: 设置云连接管理器
     * @param connmanager
     */
    void setCloudConnectionManager(CloudConnectionManager connmanager);

    /**
     * 
     * @Title: getCloudConnectionManager
     * @Description: 获得云连接管理器
     * @return
     */
    CloudConnectionManager getCloudConnectionManager();
    
    /**
     * 
     * @Title: isConnected
     * @Description:  是否连通
     * @return
     */
    public boolean isConnected();

    /**
     * 
     * @Title: registMessageHandler
     * @Description: 注册消息处理者
     * @param handler
     * @param messageType
     */
    void registMessageHandler(Class<? extends CloudMessageHandler> handler, String messageType);

    /**
     * 
     * @Title: getCloudMessageHandlerRegister
     * @Description: 获得云端消息处理注册工厂
     * @return
     */
    CloudMessageHandlerRegister getCloudMessageHandlerRegister();

    /**
     * 
     * @Title: setCloudMessageHandlerRegister
     * @Description:设置注册工厂
     * @param pool
     */
    void setCloudMessageHandlerRegister(CloudMessageHandlerRegister pool);

}
