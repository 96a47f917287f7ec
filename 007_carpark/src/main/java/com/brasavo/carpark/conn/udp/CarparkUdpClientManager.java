/*
 * Process-wide registry mapping host numbers to their latest UDP client route. updateClient reads
 * the sender address and any cloud-proxy entry from an incoming request. It keeps the route only
 * for hosts listed in the configuration cache, and removes any other host. Lookups by host number
 * or by address give back the stored client; the getConnectedClient variants also require activity
 * within the client's 15 s window.
 */
package com.brasavo.carpark.conn.udp;

import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.communication.protocol.Receiver;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CarparkUdpClientManager {
    /**
     * Keyed by host number, so there is at most one client per host; a host that sends from a new
     * address replaces its previous address.
     */
    private final ConcurrentHashMap<String, CarparkUdpClient> manager = new ConcurrentHashMap<>();

    private static final CarparkUdpClientManager instance = new CarparkUdpClientManager();

    private CarparkUdpClientManager() {
    }

    public static CarparkUdpClientManager getInstance() {
        return instance;
    }

    /**
     * Runs a linear scan over all clients and returns the first one whose stored address equals
     * the given one; if several hosts share an address, which one is returned depends on iteration
     * order.
     */
    public CarparkUdpClient getCarparkUdpClient(SocketAddress addess){
        if(addess==null){
            return null;
        }
        Iterator<CarparkUdpClient> iterator= this.manager.values().iterator();
        while(iterator.hasNext()){
            CarparkUdpClient c=iterator.next();
            if(c.getClientAddress()!=null&&c.getClientAddress().equals(addess)){
                return c;
            }
        }
        return null;
    }

    /**
     * Returns null for an unknown address and also for a known client that has gone quiet.
     */
    public CarparkUdpClient getConnectedClient(SocketAddress addess){
        CarparkUdpClient c=getCarparkUdpClient(addess);
        if(c==null){
            return null;
        }
        if(!c.isConnected()){
            return null;
        }

        return c;
    }

    public CarparkUdpClient getConnectedClient(String hostNo){
        CarparkUdpClient c=getCarparkUdpClient(hostNo);
        if(c==null){
            return null;
        }
        if(!c.isConnected()){
            return null;
        }

        return c;
    }

    public CarparkUdpClient getCarparkUdpClient(String hostNo){
        if(hostNo==null){
            return null;
        }
        return this.manager.get(hostNo);
    }

    /**
     * Only messages whose source type attribute is the Integer 2 are read for proxy details. Any
     * other type is recorded as a direct route from the request's remote address.
     */
    public void updateClient(String hostNo, Receiver request){
        if(request==null||hostNo==null){
            return;
        }
        InetSocketAddress cloudPorxySocketAddress=null;
        byte[] proxyToken=null;

        InetSocketAddress clientAddress=(InetSocketAddress)request.getRemoteAddress();
        Object revTypeObj=request.getAttribute("MSG_FROM_SOURCE_TYPE");
        if(revTypeObj!=null&&revTypeObj instanceof Integer) {
            Integer revType = (Integer) revTypeObj;
            if (revType.intValue() == 2) { // 来自云端代理的消息
                Object entry = request.getAttribute("USE_CLOUD_PROXY_ENTRY");
                if(entry!=null&&(entry instanceof KeyValueEntry)) {
                    KeyValueEntry rke = (KeyValueEntry) entry;
                    try {
                        cloudPorxySocketAddress = (InetSocketAddress)rke.getKey();
                        proxyToken = (byte[])rke.getValue();
                    }catch (Exception ex){
                        ServiceLog.getLog().warn("代理Entry错误！"+rke);
                        cloudPorxySocketAddress=null;
                        proxyToken=null;
                    }
                }else{
                    ServiceLog.getLog().warn("不应该出现的情况，来自云端代理请求,缺少代理信息！请检查。。。");
                }
            }
        }

        boolean useCloudProxy=false;
        // The proxy route is chosen only when both parts are present and the token is non-empty,
        // which matches the rule CarparkUdpClient.update applies.
        if(cloudPorxySocketAddress!=null&&proxyToken!=null&&proxyToken.length>0){
            useCloudProxy=true;
        }
        updateClient(hostNo,clientAddress,useCloudProxy,cloudPorxySocketAddress,proxyToken);
    }

    public void updateClient(String hostNo,InetSocketAddress clientAddress,
            boolean useCloudProxy,InetSocketAddress cloudPorxySocketAddress,byte[] proxyToken) {
        if(hostNo==null||hostNo.length()==0||clientAddress==null){
            return;
        }

        // Registration depends on the hosts map from the configuration cache; a host missing from
        // it is never stored, whatever the request contains.
        Map<String, CarparkHost> hmap= ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();// 需要注册的机器已经存在数据库中才行
        if(hmap!=null&&hmap.get(hostNo)!=null){
            CarparkUdpClient client= this.manager.get(hostNo); // 立即根据主机号可以找到地址
            if(client==null){
                // 放入注册管理器
                CarparkUdpClient newClient=new CarparkUdpClient(hostNo);
                newClient.update(clientAddress,useCloudProxy,cloudPorxySocketAddress,proxyToken);
                // A new client is filled in before it is put into the map, so readers never see it
                // without an address. If update rejects the route, the client is still stored,
                // with a null address and not connected.
                this.manager.put(hostNo,newClient);
            }else{
                client.update(clientAddress,useCloudProxy,cloudPorxySocketAddress,proxyToken); // 更新下地址
            }
        }else{
            // A host that is no longer in the configuration loses its entry, so later lookups
            // return null for it.
            if(this.manager.containsKey(hostNo)){
                this.manager.remove(hostNo);
            }
        }
    }


}
