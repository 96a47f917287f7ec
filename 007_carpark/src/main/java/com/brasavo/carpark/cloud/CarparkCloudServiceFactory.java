/*
 * Creates client proxies for remote service interfaces that call the cloud's RPC gateway over
 * HTTP. createIfConnected copies the current connection's domain, access token, crypto, id, name,
 * sign key and receive-class manager into a new factory, or returns null if any of them is
 * missing. crateRemoteService combines these into a gateway URL and hands them, with the timeouts
 * and a network proxy chosen for the domain, to CloudHttpRemoteServiceProxy. Since values are
 * copied at creation, a token or domain change on the connection needs a new factory.
 */
package com.brasavo.carpark.cloud;

import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.carpark.WanNetHostSelector;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.transfer.TransferCrypto;

import java.net.Proxy;

public class CarparkCloudServiceFactory implements RpcReomtecServiceFactory
{
    
    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";
    
    private int connectTimeoutMills;
    private int readTimeoutMills;
    private String requestProtocol;
    private String connectDomain;
    private TransferCrypto crypto;
    private String token;
    private String connId;
    private String connName;
    private String signKey;
    private CloudReceiveClassManager receiveClassManager;
    
    public CarparkCloudServiceFactory(int connectTimeoutMills, int readTimeoutMills, String requestProtocol, String connectDomain, //
            TransferCrypto crypto, String token, String connId, String connName, String signKey, CloudReceiveClassManager receiveClassManager)
    {
        super();
        this.connectTimeoutMills = connectTimeoutMills;
        this.readTimeoutMills = readTimeoutMills;
        if( requestProtocol == null || requestProtocol.length() == 0 )
        {
            requestProtocol = HTTP;
        }
        else
        {
            if( HTTP.equals(requestProtocol) || HTTPS.equals(requestProtocol) )
            {
                
            }
            else
            {
                requestProtocol = HTTP;
            }
        }
        this.requestProtocol = requestProtocol;
        this.connectDomain = connectDomain;
        this.crypto = crypto;
        this.token = token;
        this.connId = connId;
        this.connName = connName;
        this.signKey = signKey;
        this.receiveClassManager = receiveClassManager;
    }
    
    /**
     * Defaults: 8000 ms to connect, 10 000 ms to read, and plain http.
     */
    public static CarparkCloudServiceFactory createIfConnected()
    {
        return createIfConnected(8 * 1000, 10 * 1000);
    }
    
    public static CarparkCloudServiceFactory createIfConnected(int connectTimeoutMills, int readTimeoutMills)
    {
        return createIfConnected(connectTimeoutMills, readTimeoutMills, null);
    }
    
    public static CarparkCloudServiceFactory createIfConnected(int connectTimeoutMills, int readTimeoutMills, String requestProtocol)
    {
        
        // Each check returns null at the first missing piece, so callers must treat null as not
        // ready; a partial factory is never built.
        CarparkLocalConfig config = ServiceUtil.getServiceContext().getCarparkLocalConfig();
        if( config == null )
        {
            return null;
        }
        
        CarparkCloudConnection connection = ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection();
        
        if( connection == null || ! connection.isConnected() )
        {
            return null;
        }
        
        TransferCrypto crypto = connection.getTransferCrypto();
        if( crypto == null )
        {
            return null;
        }
        
        String token = connection.getValidAccessToken();
        if( token == null || token.length() == 0 )
        {
            return null;
        }
        String connectDomain = connection.getConnectCloudDomin();
        if( connectDomain == null || connectDomain.length() == 0 )
        {
            return null;
        }
        
        String connName = connection.getName();
        if( connName == null || connName.length() == 0 )
        {
            return null;
        }
        
        String connId = connection.getId();
        if( connId == null || connId.length() == 0 )
        {
            return null;
        }
        
        String signKey = connection.getSignKey();
        if( signKey == null || signKey.length() == 0 )
        {
            return null;
        }
        
        return new CarparkCloudServiceFactory(connectTimeoutMills, readTimeoutMills, requestProtocol, connectDomain, //
                crypto, token, connId, connName, signKey, connection.getCloudReceiveClassManager());
    }
    
    @Override
    public <T> T crateRemoteService(Class<T> remoteServiceClass)
    {
        String className = remoteServiceClass.getSimpleName();
        // The remote name is the simple class name with a lower-case first letter, so
        // ParkingService becomes parkingService.
        String remoteServiceName = className.substring(0, 1).toLowerCase() + className.substring(1);
        return crateRemoteService(remoteServiceClass, remoteServiceName);
    }
    
    @Override
    public <T> T crateRemoteService(Class<T> remoteServiceClass, String remoteServiceName)
    {
        if( remoteServiceName == null || remoteServiceName.length() == 0 )
        {
            return null;
        }
        
        // Only interfaces get a proxy; a class argument, like an empty name, yields null rather
        // than an exception.
        if( ! remoteServiceClass.isInterface() )
        {
            return null;
        }
        
        StringBuilder urlBuilder = new StringBuilder(128);
        // URL shape: protocol, domain, the fixed gateway path, then the access token as the last
        // path segment.
        urlBuilder.append(getRequestProtocol()).append(connectDomain);
        urlBuilder.append("/core/remote/gateway/rpc/transfer/invoke/");
        urlBuilder.append(token);
        String requestUrl = urlBuilder.toString();
        // The network proxy is looked up for the domain on each call rather than stored in the
        // factory.
        Proxy proxy=WanNetHostSelector.getWanProxyHost(connectDomain).getProxy();
        T t = CloudHttpRemoteServiceProxy.newProxy(remoteServiceClass, //
                requestUrl, remoteServiceName, signKey, crypto, //
                getConnectTimeoutMills(), getReadTimeoutMills(), receiveClassManager, connId, connName,proxy);
        return t;
    }
    
    public String getRequestProtocol()
    {
        return requestProtocol;
    }
    
    public void setRequestProtocol(String requestProtocol)
    {
        this.requestProtocol = requestProtocol;
    }
    
    /**
     * Timeouts changed here affect only proxies created afterwards, since each proxy receives the
     * int values when it is made.
     */
    @Override
    public int getReadTimeoutMills()
    {
        return readTimeoutMills;
    }
    
    @Override
    public void setReadTimeoutMills(int readTimeoutMills)
    {
        this.readTimeoutMills = readTimeoutMills;
    }
    
    @Override
    public int getConnectTimeoutMills()
    {
        return connectTimeoutMills;
    }
    
    @Override
    public void setConnectTimeoutMills(int connectTimeoutMills)
    {
        this.connectTimeoutMills = connectTimeoutMills;
    }
    
}
