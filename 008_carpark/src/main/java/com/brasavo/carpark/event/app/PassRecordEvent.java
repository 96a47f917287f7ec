/*
 * Wraps a pass record in an event with code 5628, which listeners read through getPassRecord.
 * setPassRecord can replace the record after construction.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.event.DefaultCarparkEvent;

/**
 * 通行记录
 * <p>
 * EventCode：5628<br/>
 */
public class PassRecordEvent extends DefaultCarparkEvent<Object> {

	private static final long serialVersionUID = 5682545386341566526L;
	
	private CarparkPassRecord passRecord;
	
	public PassRecordEvent(Object source, CarparkPassRecord passRecord) {
		super(source, 5628);
		this.passRecord = passRecord;
	}

	public CarparkPassRecord getPassRecord() {
		return passRecord;
	}

	public void setPassRecord(CarparkPassRecord passRecord) {
		this.passRecord = passRecord;
	}
}
