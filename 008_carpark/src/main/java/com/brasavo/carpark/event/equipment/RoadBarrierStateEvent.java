/*
 * Extends the equipment state event for a road barrier and always builds it with event id 363. It
 * adds the set of signals seen with the transition, the channel number, and a control box open
 * handle type that only its setter fills.
 */
package com.brasavo.carpark.event.equipment;

import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentState;

import java.util.Set;

/**
 * 停车闸机的状态
 */
public class RoadBarrierStateEvent extends EquipmentStateEvent {

    private static final long serialVersionUID = 6200115301589899616L;

    public enum SignalType {
        /** COM + 无动作 + COM */
        NO_ACTION,
        /** 刷卡或者升杆 */
        READCARD_OR_RAISEPOLE,
        /** 降杆 */
        DOWNPOLE,
        /** 压地感或者红外触发 */
        PRESSURE_WAVE_OR_INFRARED,
        /** 车闸降杆到底压到地感 */
        GROUND_SENSOR,
        /** 超时关闭车闸 */
        TIMEOUT,
        /** 485命令强制升杆 */
        COMMAND_485,
        /** 关闭控制盒 STOP */
        CONTROL_BOX_STOP,
        /** 控制盒打开　OPEN */
        CONTROL_BOX_OPEN,
        /** 控制盒关闭　CLOSE  */
        CONTROL_BOX_CLOSE;
    }

    /**
     * Two int constants. The controlBoxOpenHandleType field starts at 0, equal to
     * CONTROL_BOX_OPEN_HANLDETYPE0, and its setter checks no range.
     */
    public static final int CONTROL_BOX_OPEN_HANLDETYPE0 = 0;

    public static final int CONTROL_BOX_OPEN_HANLDETYPE1 = 1;

    /**
     * Stored and returned as the caller's own Set, not copied. It may hold several signals at
     * once, or be null if null was passed.
     */
    private Set<SignalType> signals;
    private int controlBoxOpenHandleType;

    private String channelNo; // 1进 或 2出

    public RoadBarrierStateEvent(Equipment equipment,
            EquipmentState lastState,
            EquipmentState newState, Set<SignalType> signals, String channelNo) {
        super(363, equipment, lastState, newState);
        this.signals = signals;
        this.channelNo = channelNo;
    }

    public Set<SignalType> getSignals() {
        return signals;
    }

    public void setSignals(Set<SignalType> signals) {
        this.signals = signals;
    }
    public int getControlBoxOpenHandleType() {
        return controlBoxOpenHandleType;
    }
    public void setControlBoxOpenHandleType(int controlBoxOpenHandleType) {
        this.controlBoxOpenHandleType = controlBoxOpenHandleType;
    }

    public String getChannelNo() {
        return channelNo;
    }

    public void setChannelNo(String channelNo) {
        this.channelNo = channelNo;
    }

}
