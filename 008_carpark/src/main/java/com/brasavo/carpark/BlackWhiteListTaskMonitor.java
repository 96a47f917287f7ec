package com.brasavo.carpark;

import java.util.Collection;

import com.brasavo.carpark.vo.PlateEntry;

/**
 * Told of each step of a black/white list download to the cameras.
 */
public interface BlackWhiteListTaskMonitor {

	/**
	 * 开始比对相机名单
	 */
	void onCheck(String cameraNo, boolean reCheck);

	/**
	 * 开始查询相机内的全部名单
	 */
	void onQueryAll(String cameraNo);

	/**
	 * 查询相机名单完成
	 */
	void onQueryAllFinish(String cameraNo, int cameraWhiteCount, int cameraBlackCount, int chanalWhiteCount,
			int channelWhiteCout);

	/**
	 * 比对结果: 白名单 新增/更新/删除/相同数, 黑名单 新增/更新/删除/相同数
	 */
	void onCheckReusult(String cameraNo, int iWCount, int uWCount, int dWcount, int sWcount, int iBCount, int uBCount,
			int dBcount, int sBCount, boolean reCheck);

	void onStartDownlod(String cameraNo);

	void onFinishDownlod(String cameraNo, Collection<PlateEntry> whiteTotal, Collection<PlateEntry> blackTotal,
			Collection<PlateEntry> whiteSuccess, Collection<PlateEntry> whiteFaild, Collection<PlateEntry> blackSuccess,
			Collection<PlateEntry> blackFaild);

	void onDownlodException(String cameraNo, Exception exception);

	void onStartTask();

	void onEndTask();

	void onMessage(String msg);
}
