/*
 * Gate control request that adds an action string and a lane name to BasicVo.
 */
package com.evrovex.carparking.fragment.mpayapi.vo;

/**
 * 道闸控制申请
 *
 */
public class GateControlRequest extends BasicVo {

	/**
	 * These are the only two action values the class defines, but setAction accepts any string,
	 * including null, so nothing here limits action to them.
	 */
	public static final String ACTION_OPEN = "open" ;
	public static final String ACTION_CLOSE = "close" ;
	
	/**
	 * 指令动作(open/close)
	 */
	private String action ;
	/**
	 * 车道名称
	 */
	private String lane_name ;
	
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public String getLane_name() {
		return lane_name;
	}
	public void setLane_name(String lane_name) {
		this.lane_name = lane_name;
	}
	
	
	
	
}
