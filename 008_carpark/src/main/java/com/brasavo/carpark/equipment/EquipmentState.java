package com.brasavo.carpark.equipment;

/**
 * 设备状态，每个设备类型的状态可能都不一样
 */
public enum EquipmentState {
    /**
     * 设备处于连接状态
     */
    CONNECTED,
    /**
     * 设备处于断开状态
     */
    DISCONNECTED,
    /**
     * 道闸抬杆中
     */
    BARRIER_RAISING,
    /**
     * 道闸落杆中
     */
    BARRIER_DROPPING,
    /**
     * 道闸抬杆到位
     */
    BARRIER_RAISED_IN_PLACE,
    /**
     * 道闸落杆到位
     */
    BARRIER_DROPPED_IN_PLACE,
    /**
     * 道闸停止
     */
    BARRIER_STOPPED;
}
