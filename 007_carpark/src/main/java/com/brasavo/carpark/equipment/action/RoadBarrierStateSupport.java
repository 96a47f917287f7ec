/*
 * Lets a device report whether it can detect barrier state.
 */
package com.brasavo.carpark.equipment.action;

public interface RoadBarrierStateSupport {

	/**
     * 是否支持道闸状态检测
     * @return
     */
    boolean isSupportBarrierStateDetected();
}
