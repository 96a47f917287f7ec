package com.brasavo.carpark;

import com.brasavo.carpark.vo.HostEquipmentSate;

/**
 * 多机系统主机和通道设备状态
 */
public interface HostEquipmentSateManager {

	/**
	 * 设置主机上线,并记录其设备状态
	 */
	void setHostOnline(HostEquipmentSate s);

	/**
	 * 设置主机下线
	 */
	void setHostOffline(String hostNo);

	boolean isHostOnline(String hostNo);

	/**
	 * @return 主机最近一次的设备状态, 未知时为null
	 */
	HostEquipmentSate getHostEquipmentSate(String hostNo);

	/**
	 * @return 本机当前的设备状态
	 */
	HostEquipmentSate getLocalHostEquipmentSate();

	/**
	 * @return 代理该通道的在线主机编号, null when none
	 */
	String findProxyChannelHost(String channelNo);
}
