package com.brasavo.carpark;

import java.util.Map;

import com.brasavo.carpark.vo.PlateEntry;

/**
 * 黑白名单缓存: the plates of the blacklist and of the whitelisted passport types, and their
 * download to the channels' cameras. Implementations are thread safe.
 */
public interface BlackWhiteListCache {

	/**
	 * @param channelNo
	 *            通道编号
	 * @return 通道的白名单, key = 车牌; a new map on each call
	 */
	Map<String, PlateEntry> newWhiteListMapFromCache(String channelNo);

	/**
	 * @param channelNo
	 *            通道编号
	 * @return 黑名单, key = 车牌; a new map on each call
	 */
	Map<String, PlateEntry> newBlackListMapFromCache(String channelNo);

	void addBlackWhiteListTaskMonitor(BlackWhiteListTaskMonitor monitor);

	void removeBlackWhiteListTaskMonitor(BlackWhiteListTaskMonitor monitor);

	/**
	 * 立即开始下载黑白名单到相机
	 */
	void tryStartDownload();
}
