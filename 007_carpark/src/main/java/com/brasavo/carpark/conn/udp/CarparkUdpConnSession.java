/*
 * Holds one connection's fixed carpark server details (address, signing key and both host numbers)
 * alongside mutable cloud proxy settings. The proxy address and token come from the constructor
 * and can later be replaced together. The proxy flag is set separately.
 */
package com.brasavo.carpark.conn.udp;

import java.net.InetSocketAddress;

/**
 * 停车系统UDP连接会话
 *
 */
public class CarparkUdpConnSession {

    /**
     * 停车系统服务器信息
     */
    private final InetSocketAddress carparkServerAddress;
    private final String carparkSignKey;
    private final String carparkSeverHostNo;
    private final String localHostNo;

    /**
     * Not set by the constructor, so it starts false until setUseCloudProxy is called.
     */
    private boolean useCloudProxy;
    private InetSocketAddress cloudSocketAddress;
    /**
     * Stored and returned by reference without a copy, so changes a caller makes to the array show
     * through here.
     */
    private byte[] proxyToken;


    public CarparkUdpConnSession(InetSocketAddress carparkServerAddress, String carparkSignKey, String carparkSeverHostNo, String localHostNo, InetSocketAddress cloudSocketAddress, byte[] proxyToken) {
        this.carparkServerAddress = carparkServerAddress;
        this.carparkSignKey = carparkSignKey;
        this.carparkSeverHostNo = carparkSeverHostNo;
        this.localHostNo = localHostNo;
        this.cloudSocketAddress = cloudSocketAddress;
        this.proxyToken = proxyToken;
    }

    public InetSocketAddress getCarparkServerAddress() {
        return carparkServerAddress;
    }

    public String getCarparkSignKey() {
        return carparkSignKey;
    }

    public String getCarparkSeverHostNo() {
        return carparkSeverHostNo;
    }

    public String getLocalHostNo() {
        return localHostNo;
    }

    public boolean isUseCloudProxy() {
        return useCloudProxy;
    }

    public void setUseCloudProxy(boolean useCloudProxy) {
        this.useCloudProxy = useCloudProxy;
    }

    public byte[] getProxyToken() {
        return proxyToken;
    }

    /**
     * Replaces the address and the token in one call, and leaves useCloudProxy unchanged.
     */
    public void setProxyInfo(InetSocketAddress cloudSocketAddress, byte[] proxyToken) {
        this.cloudSocketAddress = cloudSocketAddress;
        this.proxyToken = proxyToken;
    }

    public InetSocketAddress getCloudSocketAddress() {
        return cloudSocketAddress;
    }
}
