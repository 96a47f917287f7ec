/*
 * Callback carrying host, channel, plate, car type, entry time and the presence record for a car
 * type modification.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.dto.CarparkPresenceRecord;

import java.util.Date;

public interface ModifyCarTypeListener {
	void onMoidfyPresenceRecordCarType(String hostNo,String channelNo,String plateNo,String carType,Date inDateTime,CarparkPresenceRecord record);
}
