/*
 * Wraps a local pass record in an event with code 3324. The record can be swapped through the
 * setter after the event is built.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.event.DefaultCarparkEvent;

/**
 * 本地通行记录
 * <p>
 * EventCode：3324<br/>
 */
public class LocalPassRecordEvent extends DefaultCarparkEvent<Object> {

	private static final long serialVersionUID = 5682545386341566526L;
	
	private CarparkPassRecord localPassRecord;
	
	public LocalPassRecordEvent(Object source, CarparkPassRecord passRecord) {
		super(source, 3324);
		this.localPassRecord = passRecord;
	}

	public CarparkPassRecord getLocalPassRecord() {
		return localPassRecord;
	}

	public void setLocalPassRecord(CarparkPassRecord localPassRecord) {
		this.localPassRecord = localPassRecord;
	}
}
