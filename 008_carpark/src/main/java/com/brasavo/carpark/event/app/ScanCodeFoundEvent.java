/*
 * Event whose source is a scanned code string, optionally paired with a list of channel numbers.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.event.DefaultCarparkEvent;

import java.util.List;

public class ScanCodeFoundEvent extends DefaultCarparkEvent<String> {
	
	private static final long serialVersionUID = 4940553827668218901L;
	/**
	 * Null when the event is built with the single-argument constructor.
	 */
	private List<String> channelNos;
	
	public ScanCodeFoundEvent(String scanCode) {
		super(scanCode,6652);
	}
	
	public ScanCodeFoundEvent(String scanCode,List<String> channelNos){
		this(scanCode);
		this.channelNos = channelNos;
	}
	
	public String getScanCode(){
		return this.getSource();
	}

	
	public List<String> getChannelNos() {
		return channelNos;
	}

}
