/*
 * Holds the last known network route for one host number: its direct address, whether replies go
 * through a cloud proxy, and the proxy address and token. The registry creates one instance per
 * host and calls update on each accepted message. isConnected compares the time of the last update
 * with the service clock.
 */
package com.brasavo.carpark.conn.udp;

import com.brasavo.carpark.internel.ServiceUtil;

import java.net.InetSocketAddress;

public class CarparkUdpClient {
    private final String hostNo;

    private volatile InetSocketAddress clientAddress;

    /**
     * Starts at 0 until the first successful update, so a client that has never been updated does
     * not count as connected.
     */
    private volatile long lastRevTimeMills;

    private volatile boolean useCloudProxy;
    private volatile InetSocketAddress cloudSocketAddress;
    private volatile byte[] proxyToken;


    public CarparkUdpClient(String hostNo){
        this.hostNo=hostNo;
    }

    public void update(InetSocketAddress clientAddress,
                       boolean useCloudProxy,InetSocketAddress cloudSocketAddress,byte[] proxyToken){
        // A cloud-proxy update without an address or with a null or empty token is dropped whole.
        // The previous route and timestamp stay as they were, so the client can drop offline after
        // 15 s.
        if(useCloudProxy){
            if(cloudSocketAddress==null||proxyToken==null||proxyToken.length==0){
                return;
            }
        }
        this.clientAddress=clientAddress;
        this.useCloudProxy=useCloudProxy;

        this.cloudSocketAddress=cloudSocketAddress;
        this.proxyToken=proxyToken;

        this.lastRevTimeMills= ServiceUtil.getServiceContext().currentTimeMillis();
    }

    public InetSocketAddress getClientAddress() {
        return clientAddress;
    }

    public String getHostNo() {
        return hostNo;
    }

    public long getLastRevTimeMills() {
        return lastRevTimeMills;
    }

    public  boolean isConnected(){
        // For example, with the last update at t=100000 ms, the client counts as connected up to
        // t=115000 and not connected from t=115001.
        if(ServiceUtil.getServiceContext().currentTimeMillis()-lastRevTimeMills<=15000){ // 最后一次活跃间隔还未超过15秒认为在线
            return true;
        }
        return false;
    }

    public boolean isUseCloudProxy() {
        return useCloudProxy;
    }

    public InetSocketAddress getCloudSocketAddress() {
        return cloudSocketAddress;
    }

    public byte[] getProxyToken() {
        return proxyToken;
    }
}
