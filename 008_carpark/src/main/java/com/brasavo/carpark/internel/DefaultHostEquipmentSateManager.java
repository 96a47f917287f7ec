/*
 * Keeps the latest status snapshot sent by each other host of a multi-host car park and answers
 * questions about hosts, equipment and channels from those snapshots and from local state.
 * setHostOnline stores a snapshot keyed by host number and stamps it with the service clock.
 * Readers ignore snapshots older than 20 seconds, or 12 seconds when looking up which host proxies
 * a channel. Equipment state comes from the local equipment manager when the device belongs to
 * this host, otherwise from the first fresh remote snapshot that lists it, and defaults to
 * DISCONNECTED. getLocalHostEquipmentSate builds the same kind of snapshot for this host.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.HostEquipmentSateManager;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassChannelManager;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentManager;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.vo.HostEquipmentSate;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

//多机系统主机和通道状态
public class DefaultHostEquipmentSateManager implements HostEquipmentSateManager{
	
	/**
	 * Remote snapshots by host number. Entries leave only through setHostOffline or the stale
	 * eviction in getHostEquipmentSate; the loops in getEquipmentSate and findProxyChannelHost
	 * skip stale entries but leave them in place.
	 */
	private ConcurrentHashMap<String,HostEquipmentSate> sMap=new ConcurrentHashMap<String,HostEquipmentSate>();
	
	
	//设置从机上线(会自动设置刷新拉取状态的时间为当前时间)
	public void setHostOnline(HostEquipmentSate s){
		if(s==null){
			return;
		}
		if(s.getHostNo()==null || s.getHostNo().length()==0 ){
			return;
		}
		// Any timestamp the caller set is overwritten, so every freshness check measures from
		// registration here. Registering the same host again replaces its earlier snapshot.
		s.setLastConnectedMills( ServiceUtil.getServiceContext().currentTimeMillis() );
		sMap.put( s.getHostNo() , s);
	}
	//设置从机下线
	public void setHostOffline(String hostNo){
		if(hostNo!=null){
			sMap.remove(hostNo);
		}
	}
	//判断从机是否在线
	public boolean isHostOnline(String hostNo){
		if(ServiceUtil.getServiceContext().getLocalHostNo().equals(hostNo) ){
			return true;
		}
		// Goes through getHostEquipmentSate, so asking about a stale host also evicts it.
		if(getHostEquipmentSate(hostNo)!=null){
			return true;
		}
		return false;
	}
	//判断一个设备是否是本机的设备(通过所属主机或配置的外接通道映射确定)
	public boolean isLocalManagerEquipment(Equipment eq){
		if(eq==null){
			return false;
		}
		String ownerHostNo=(String)eq.getAttribute("EQ_OWNER_HOST_NO");
		String localHostNo= ServiceUtil.getServiceContext().getLocalHostNo();
		if( localHostNo!=null && localHostNo.equals(ownerHostNo)){
			return true;
		}
		
		// Without the owner attribute, a device counts as local when any of its channels is known
		// to the local channel manager. That manager holds both self and proxy channels, so a
		// device on a proxied channel is treated as local too.
		List<String> chNos=eq.getChannelNos();
		if(chNos==null || chNos.isEmpty()){
			return false;
		}
		for(String chNo:chNos){
			//本地存在该通道
			if(ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(chNo)!=null){
				return true;
			}
		}
		return false;
	}
	public String getEquipmentSate(String equipmentNo){
		if(equipmentNo==null){
			return EquipmentState.DISCONNECTED.name();
		}
		EquipmentManager equipmentManager=ServiceUtil.getServiceContext().getEquipmentManager();
		if( equipmentManager!=null ){
			Equipment eq=equipmentManager.getByEquipmentNo( equipmentNo );
			// An unknown equipment number gives null here, which is not local, so the lookup falls
			// through to the remote snapshots.
			if( isLocalManagerEquipment(eq) ){
				EquipmentState s=eq.getEquipmentState();
				if(s==null){
					s=EquipmentState.DISCONNECTED;
				}
				return s.name();
			}
		}
		// Map iteration order is unspecified, so if two fresh hosts report the same device, the
		// one whose value wins is not fixed.
		for( HostEquipmentSate hostSate : sMap.values() ){
			
			long lastConnectedMills=0L;
			if(hostSate.getLastConnectedMills()!=null){
				lastConnectedMills=hostSate.getLastConnectedMills();
			}
			// With a last refresh at 100000 ms and now at 121000 ms, the gap is 21000 ms, over
			// 20000, so this host is skipped. A missing timestamp counts as 0 and is always stale.
			if( ServiceUtil.getServiceContext().currentTimeMillis()-lastConnectedMills> 20 * 1000L ){
				//当前主机状态信息太久没刷新 不参与状态判定
				continue;
			}

			Map<String,String> eqSates=hostSate.getEqSates();
			if(eqSates==null){
				continue;
			}
			String state=eqSates.get(equipmentNo);
			if(state!=null){
				return state;
			}
		}
		return EquipmentState.DISCONNECTED.name();
	}
	
	//获取从机状态
	public HostEquipmentSate getHostEquipmentSate(String hostNo){
		if(ServiceUtil.getServiceContext().getLocalHostNo().equals(hostNo) ){
			return getLocalHostEquipmentSate();
		}
		HostEquipmentSate hostSate=sMap.get(hostNo);
		if(hostSate==null){
			return null;
		}
		long lastConnectedMills=0L;
		if(hostSate.getLastConnectedMills()!=null){
			lastConnectedMills=hostSate.getLastConnectedMills();
		}
		//当前主机状态信息太久没刷新
		if( ServiceUtil.getServiceContext().currentTimeMillis()-lastConnectedMills> 20 * 1000L ){
			// Stale snapshots are removed on read, so the host reads as offline until it registers
			// again.
			sMap.remove(hostNo);
			return null;
		}
		return hostSate;
	}
	//获取本机的设备和通道状态
	public HostEquipmentSate getLocalHostEquipmentSate(){
		HostEquipmentSate sate=new HostEquipmentSate();
		sate.setVersion( ServiceUtil.getServiceContext().getVersion() );
		// Flags whether an upgrade package named after the current version is already downloaded
		// under the local directory.
		File upgradeFile=new File( PathFinder.findLocalDir()  , "upgrade/download/"+sate.getVersion()+".zip" );
		if( upgradeFile.exists() && upgradeFile.isFile() ){
			sate.setExistUpgradeFile(1);
		}
		sate.setHostNo( ServiceUtil.getServiceContext().getLocalHostNo() );
		List<String> selfChNos= null;
		List<String> proxyChNos= null;
		PassChannelManager channelManager=ServiceUtil.getServiceContext().getPassChannelManager();
		if(channelManager!=null){
			Enumeration<PassChannel> channels=channelManager.getChannels();
			if(channels!=null){
				while( channels.hasMoreElements() ){
					PassChannel ch=channels.nextElement();
					if(ch!=null){
						if(ch.isLocalHostChannel()){
							// The channel lists are created lazily, so a host with no channels of
							// one kind reports null rather than an empty list.
							if(selfChNos==null){
								selfChNos=new LinkedList<String>();
							}
							selfChNos.add(ch.getChannelNo());
						}else{
							if(proxyChNos==null){
								proxyChNos=new LinkedList<String>();
							}
							proxyChNos.add(ch.getChannelNo());
						}
					}
				}
			}	
		}
		sate.setSelfChNos( selfChNos );
		sate.setProxyChNos( proxyChNos );
		Map<String,String> eqSates=new HashMap<String,String>();
		EquipmentManager equipmentManager=ServiceUtil.getServiceContext().getEquipmentManager();
		if( equipmentManager!=null ){
			Enumeration<Equipment> equipments=equipmentManager.getAllEquipments();
			if(equipments!=null){
				while( equipments.hasMoreElements() ){
					Equipment eq= equipments.nextElement();
					if( isLocalManagerEquipment(eq) ){
						EquipmentState s=eq.getEquipmentState();
						if(s==null){
							s=EquipmentState.DISCONNECTED;
						}
						eqSates.put(eq.getEquipmentNo(), s.name() );
					}
				}
			}	
		}
		sate.setEqSates(eqSates);
		return sate;
	}
	
	public String findProxyChannelHost( String channelNo ){
		if(channelNo==null || channelNo.length()==0 ){
			return null;
		}
		for( Map.Entry<String,HostEquipmentSate> entry:sMap.entrySet() ){
			long lastConnectedMills=0L;
			HostEquipmentSate hostSate=entry.getValue();
			if( hostSate.getLastConnectedMills()!=null ){
				lastConnectedMills=hostSate.getLastConnectedMills();
			}
			// Uses a stricter 12-second window than the 20 seconds used for state lookups. Returns
			// the first fresh host whose proxy list holds the channel.
			if( ServiceUtil.getServiceContext().currentTimeMillis()-lastConnectedMills> 12 * 1000L ){
				continue;
			}
			if( hostSate.getProxyChNos()!=null && hostSate.getProxyChNos().contains(channelNo) ){
				return entry.getKey();
			}
		}
		return null;
	}
}
