/*
 * Keeps a per-host-number record of how each peer host was last heard from, fed by cloud reports
 * (updateCloudInfo) and by LAN broadcast and heartbeat messages, each stamped with the service
 * context clock. The query methods treat a source as live only while its last stamp is recent:
 * 30000 ms for cloud and broadcast data, 6000 ms for the LAN heartbeat. check prunes records for
 * hosts that are no longer configured. Records live in a concurrent map and are created on first
 * update through putIfAbsent, so concurrent updaters for one host share one HostSate.
 */
package com.brasavo.carpark.cloud.client;

import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.internel.ServiceUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 这个类的主要功能是用于当局域网服务器与云端服务器都两边都工作的时候，
 * 都维护各自另外一边的状态，并支持选择其中哪一边工作更优
 *
 */
public class OtherHostSateManager {

    /**
     * Keyed by hostNo; entries are added only by the three update methods and removed only by
     * check.
     */
    private ConcurrentHashMap<String,HostSate> hostSateMap = new ConcurrentHashMap<>();

    /**
     * A null or empty host map drops every record; otherwise only records whose key is missing
     * from hostMap are removed, and no record is created for a newly listed host.
     */
    public void check(Map<String, CarparkHost> hostMap) {
        if(hostMap==null||hostMap.isEmpty()){
            hostSateMap.clear();
            return;
        }
        // Removing through the entry-set iterator removes from the map itself, and iterating a
        // ConcurrentHashMap does not fail if updaters insert at the same time.
        Iterator<Map.Entry<String,HostSate>> it = hostSateMap.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String,HostSate> en = it.next();
            if(!hostMap.containsKey(en.getKey())){
                it.remove();
            }
        }
    }


    /**
     * A null or empty hostNo is ignored, so no record can be keyed by an empty string.
     */
    public void updateCloudInfo(String hostNo, String version, Map<String, String> cloudConnectedEqSatesMap, Map<String, Set<InetAddress>> cloudLocalIpv4Map) {
        if(hostNo==null||hostNo.length()==0){
            return;
        }
        HostSate state = this.hostSateMap.get(hostNo);
        if(state ==null){
            HostSate newSate = new HostSate();
            newSate.setHostNo(hostNo);
            // If another thread inserted first, its object is used, so both threads' fields land
            // on the record that stays in the map.
            HostSate oldState = this.hostSateMap.putIfAbsent(hostNo,newSate);
            state = oldState!=null?oldState:newSate;
        }
        state.setCversion(version);
        state.setCconnectedEqSatesMap(cloudConnectedEqSatesMap);
        state.setChostLocalIps(cloudLocalIpv4Map);
        // isConnectCloud compares this stamp against a 30000 ms window.
        state.setLastCloudMills(ServiceUtil.getServiceContext().currentTimeMillis());
    }

    /**
     * Stores the announced address and port separately; getBroadcastReportLanSocketAddress joins
     * them later only if both are set and the stamp is fresh.
     */
    public void updateLanBroadcastNetAddress(String hostNo, InetAddress lanBroadcastNetAddress,int lanConnPort) {
        if(hostNo==null||hostNo.length()==0){
            return;
        }
        HostSate state = this.hostSateMap.get(hostNo);
        if(state==null){
            HostSate newSate = new HostSate();
            newSate.setHostNo(hostNo);
            HostSate oldState = this.hostSateMap.putIfAbsent(hostNo,newSate);
            state = oldState!=null?oldState:newSate;
        }
        state.setLanConnPort(lanConnPort);
        state.setLanBroadcastNetAddress(lanBroadcastNetAddress);
        state.setLanBroadcastMills(ServiceUtil.getServiceContext().currentTimeMillis());
    }

    public void updateLanHeartbeat(String hostNo, String lanVersion, InetSocketAddress lanSocketAddress,Map<String, String> lanConnectedEqSatesMap ) {
        if(hostNo==null||hostNo.length()==0){
            return;
        }
        HostSate state = this.hostSateMap.get(hostNo);
        if(state==null){
            HostSate newSate = new HostSate();
            newSate.setHostNo(hostNo);
            HostSate oldState = this.hostSateMap.putIfAbsent(hostNo,newSate);
            state = oldState!=null?oldState:newSate;
        }
        state.setLanVersion(lanVersion);
        state.setLanConnectedEqSatesMap(lanConnectedEqSatesMap);
        state.setLanSocketAddress(lanSocketAddress);
        long currentMills = ServiceUtil.getServiceContext().currentTimeMillis();
        // Both stamps get the same instant; the freshness checks in this class read lanHostMills.
        state.setLanHostHeartBeatMills(currentMills);
        state.setLanHostMills(currentMills);
    }

    /**
     * Example: last cloud stamp 100000, now 130001 gives 30001 > 30000, so false; at now 130000 it
     * is still true. An unknown host is false.
     */
    public boolean isConnectCloud(String hostNo) {
        HostSate state = this.hostSateMap.get(hostNo);
        if(state==null){
            return false;
        }
        if(ServiceUtil.getServiceContext().currentTimeMillis()-state.getLastCloudMills()>30000L){
            return false;
        }
        return true;
    }

    public boolean isConnectedLan(String hostNo){
        if(this.getConnectedLanSocektAddress(hostNo)!=null){
            return true;
        }
        return false;
    }

    /**
     * Needs both a heartbeat address and a heartbeat within 6000 ms; e.g. heartbeat at 10000 and
     * now 16500 gives 6500 > 6000, so null.
     */
    public InetSocketAddress getConnectedLanSocektAddress(String hostNo){
        HostSate state = this.hostSateMap.get(hostNo);
        if(state==null){
            return null;
        }
        InetSocketAddress lanSocketAddress = state.getLanSocketAddress();
        long lanHostMills = state.getLanHostMills();
        if(lanSocketAddress==null){
            return null;
        }
        if(ServiceUtil.getServiceContext().currentTimeMillis()-lanHostMills>6000L){
            return null;
        }
        return lanSocketAddress;
    }

    /**
     * Returns null unless the broadcast stamp is within 30000 ms, the port is non-zero and an
     * address was recorded.
     */
    public InetSocketAddress getBroadcastReportLanSocketAddress(String hostNo){
        HostSate state = this.hostSateMap.get(hostNo);
        if(state==null){
            return null;
        }
        InetAddress lanHostNetAddress = state.getLanBroadcastNetAddress();
        int port = state.getLanConnPort();
        long lanHostMills = state.getLanBroadcastMills();
        if(ServiceUtil.getServiceContext().currentTimeMillis()-lanHostMills>30000L){
            return null;
        }
        if(port==0){
            return null;
        }
        if(lanHostNetAddress==null){
            return null;
        }
        // The constructor rejects ports outside 0-65535; that exception is swallowed and null is
        // returned.
        try{
            return new InetSocketAddress(lanHostNetAddress,port);
        }catch (Exception ex){

        }
        return null;
    }

    /**
     * Plain lookup with no freshness check, so the record may be stale.
     */
    public HostSate getHostSate(String hostNo) {
        return this.hostSateMap.get(hostNo);
    }

    /**
     * Applies the same 6000 ms heartbeat test as getConnectedLanSocektAddress but returns the
     * whole record.
     */
    public HostSate getConnectedLanHostSate(String hostNo) {
        HostSate state = this.hostSateMap.get(hostNo);
        if(state==null){
            return null;
        }
        InetSocketAddress lanSocketAddress = state.getLanSocketAddress();
        long lanHostMills = state.getLanHostMills();
        if(lanSocketAddress==null){
            return null;
        }
        if(ServiceUtil.getServiceContext().currentTimeMillis()-lanHostMills>6000L){
            return null;
        }
        return state;
    }



}
