/*
 * Holds the cloud-side collaborators: one action manager and one message-handler register made
 * with the context, a transfer crypto created on first use, and the connection and connection
 * manager set from outside. The same object serves as its own receive-class manager, forwarding to
 * the process-wide ReceiveClassManager, and as the handler factory, which looks handlers up as
 * services by name. registMessageHandler passes this object to the register, so lookups come back
 * through getCloudMessageHandler.
 */
package com.brasavo.carpark.cloud;

import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.transfer.ReceiveClassManager;
import com.brasavo.framework.transfer.TransferCrypto;

public class CarparkCloudContext implements CloudContext, CloudReceiveClassManager, CloudMessageHandlerFactory
{
    
    private CloudServiceActionManager cloudServiceActionManager = new CloudServiceActionManager();
    /**
     * Runs during construction after cloudServiceActionManager is assigned, because field
     * initializers and this block run in textual order; getResponseEndFlag only returns a static
     * constant, so it works this early.
     */
    private CloudMessageHandlerRegister cloudMessageHandlerRegister;
    {
        cloudMessageHandlerRegister = new DefaultCloudMessageHandlerRegister(cloudServiceActionManager, this, getResponseEndFlag());
    }
    private final static String RESPONSE_END_STR = ".response";
    private CloudConnectTransferCrypto cloudConnectTransferCrypto;
    private CarparkCloudConnection carparkCloudConnection;
    private CloudConnectionManager cloudConnectionManager;
    
    @SuppressWarnings("unchecked")
    @Override
    public <T extends CloudMessageHandler> T getCloudMessageHandler(String handlerName)
    {
        // Unchecked: a service whose type does not match T fails only where the caller uses the
        // result.
        return (T)ServiceUtil.getServiceContext().getService(handlerName);
    }
    
    @Override
    public void addDataClass(String cmd, Class<?> cl)
    {
        ReceiveClassManager.getInstance().addDataClass(cmd, cl);
    }
    
    @Override
    public Class<?> getDataClass(String cmd)
    {
        return ReceiveClassManager.getInstance().getDataClass(cmd);
    }
    
    @Override
    public CloudReceiveClassManager getCloudReceiveClassManager()
    {
        return this;
    }
    
    @Override
    public CloudServiceActionManager getCloudServiceActionManager()
    {
        return cloudServiceActionManager;
    }
    
    @Override
    public void registMessageHandler(Class<? extends CloudMessageHandler> messageHandlerClass, String handlerName)
    {
        cloudMessageHandlerRegister.registMessageHandler(messageHandlerClass, handlerName, this);
    }
    
    @Override
    public String getResponseEndFlag()
    {
        return RESPONSE_END_STR;
    }
    
    @Override
    public TransferCrypto getCloudConnTransferCrypto()
    {
        // Created on first use and reused afterwards, so AhrcuPayTool and other callers share one
        // instance.
        if( cloudConnectTransferCrypto == null )
        {
            cloudConnectTransferCrypto = new CloudConnectTransferCrypto();
        }
        return cloudConnectTransferCrypto;
    }
    
    @Override
    public CarparkCloudConnection getCarparkCloudConnection()
    {
        return carparkCloudConnection;
    }
    
    @Override
    public void setCarparkCloudConnection(CarparkCloudConnection conn)
    {
        carparkCloudConnection = conn;
    }
    
    @Override
    public void setCloudConnectionManager(CloudConnectionManager cloudConnectionManager)
    {
        // A null argument is ignored and the previous manager is kept.
        if (cloudConnectionManager != null)
        {
            this.cloudConnectionManager = cloudConnectionManager;
        }
    }
    
    @Override
    public CloudConnectionManager getCloudConnectionManager()
    {
        return cloudConnectionManager;
    }
    
}
