package com.brasavo.carpark.event.equipment;

import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentState;

import java.util.Set;

/**
 * Barrier state change event carrying which signals triggered it and the channel it happened on;
 * the event code passed up is 363.
 */
public class RoadBarrierStateEvent extends EquipmentStateEvent{

	private static final long serialVersionUID = 6200115301589899616L;
	
	/**
	 *  <pre>
	 * 	  <b>0 无采取行动 </b>
	 *    <b>1 读卡抬杆  </b>
	 *    <b>2 落杆   </b>
	 *    <b>3 压力波或红外 </b>
	 *    <b>4 地感 </b>
	 *    <b>5 时间过时 </b>
	 *    <b>6 485指令   </b>
	 *    <b>7 控制箱停止  </b>
	 *    <b>8 控制箱打开 </b>
	 *    <b>9 控制箱关闭 </b>
	 * </pre>
	 */
	public enum SignalType{
		/**
		 * Order must match the numbered list above (NO_ACTION is 0 through CONTROL_BOX_CLOSE is
		 * 9), so do not reorder or insert values.
		 */
		NO_ACTION,READCARD_OR_RAISEPOLE,DOWNPOLE,PRESSURE_WAVE_OR_INFRARED,GROUND_SENSOR,
		TIMEOUT,COMMAND_485,CONTROL_BOX_STOP,CONTROL_BOX_OPEN,CONTROL_BOX_CLOSE;
	}
	
	/**
	 * 信号类型
	 */
	private Set<SignalType> signals;
	/**
	 * 设备控制箱被打开处理结果
	 * @see #CONTROL_BOX_OPEN_HANLDETYPE0
	 * @see #CONTROL_BOX_OPEN_HANLDETYPE1
	 */
	private int controlBoxOpenHandleType;
	/** 出口挡杆被人破坏扫描 */
	public static final int CONTROL_BOX_OPEN_HANLDETYPE0 = 0;
	/** 出口挡杆被人破坏，需要弹起挡杆 */
	public static final int CONTROL_BOX_OPEN_HANLDETYPE1 = 1;
	/**
	 * 设备通道号
	 */
	private String channelNo;

	public RoadBarrierStateEvent(Equipment source,EquipmentState lastState,
			EquipmentState newState,Set<SignalType> signals, String channelNo) {
		super(363, source, lastState,newState);
		// Stored as given, so the caller's set and this event share one instance and a null set
		// stays null.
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
