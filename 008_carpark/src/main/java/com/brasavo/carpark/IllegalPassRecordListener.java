/*
 * Callback contract that receives one illegal pass record together with the capture event it
 * arrived with.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.dto.CarparkIllegalPassRecord;
import com.brasavo.carpark.event.app.CaptureEvent;

public interface IllegalPassRecordListener {
	/**
	 * 处理一条违规通行记录
	 * @param record
	 * @param cmd
	 */
	void handleIlleagelPass(CarparkIllegalPassRecord record,CaptureEvent cmd);
}
