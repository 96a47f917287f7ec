/*
 * Announces a scanned code as an event. The code itself is the event source and is read back by
 * getScanCode. An optional channel number can be given at construction.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.event.DefaultCarparkEvent;

public class ScanCodeFoundEvent extends DefaultCarparkEvent<String> {
	
	private static final long serialVersionUID = 4940553827668218901L;
	
	//通道
	private String channelNo;
	
	public ScanCodeFoundEvent(String scanCode) {
		super(scanCode, 6652);
	}

	public ScanCodeFoundEvent(String scanCode,String channelNo) {
		this(scanCode);
		this.channelNo = channelNo;
	}

	public String getScanCode() {
		return this.getSource();
	}
	
	public String getChannelNo() {
		return channelNo;
	}

}
