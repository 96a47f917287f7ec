package com.brasavo.carpark;

import com.brasavo.carpark.equipment.action.PlateRegCameraAction;

/**
 * Told of each step of a black/white list download to the cameras: the steps of each camera (as
 * the camera actions report them to an {@link PlateRegCameraAction.ImportPlateCallback}, with the
 * camera number as task id), and the start, end and messages of the whole task.
 */
public interface BlackWhiteListTaskMonitor extends PlateRegCameraAction.ImportPlateCallback {

	/**
	 * 开始下载任务
	 */
	void onStartTask();

	/**
	 * 下载任务结束
	 */
	void onEndTask();

	/**
	 * 下载过程中的提示信息
	 */
	void onMessage(String msg);
}
