/*
 * Callback for a presence record plate change, given the record id, plate and colour, entry time,
 * host and channel, the old presence record and a pass value object.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.vo.PassVo;

import java.util.Date;

public interface ModifyPlateListener {
	void onMoidfyPresenceRecordPlate(long recordId,String plate,String plateColor,Date inDateTime,String hostNo,String channelNo,CarparkPresenceRecord oldPresence,PassVo passVo);
}
