package com.brasavo.carpark;

import java.util.ArrayList;
import java.util.List;

import com.brasavo.carpark.dto.CarparkArea;

/**
 * The areas that a channel leads into (its entrance side) and out of (its exit side), as
 * DBConfigCache reads them from the channel-area table.
 */
public class ChannelArea {

	private final String channelNo;
	private final List<CarparkArea> enterAreas = new ArrayList<CarparkArea>();
	private final List<CarparkArea> exitAreas = new ArrayList<CarparkArea>();

	public ChannelArea(String channelNo) {
		this.channelNo = channelNo;
	}

	public String getChannelNo() {
		return channelNo;
	}

	/**
	 * @return 通道入口进入的区域
	 */
	public List<CarparkArea> getEnterAreas() {
		return enterAreas;
	}

	/**
	 * @return 通道出口离开的区域
	 */
	public List<CarparkArea> getExitAreas() {
		return exitAreas;
	}
}
