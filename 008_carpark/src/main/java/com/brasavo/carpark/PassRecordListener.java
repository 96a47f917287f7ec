/*
 * Callback told when a vehicle entry or exit pass record is added.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.dto.CarparkPassRecord;

/**
 * 车辆进出事件监听器
 */
public interface PassRecordListener {

	public void onAddEnterPassRecord(CarparkPassRecord passRecord);

	public void onAddExitPassRecord(CarparkPassRecord passRecord);
}
