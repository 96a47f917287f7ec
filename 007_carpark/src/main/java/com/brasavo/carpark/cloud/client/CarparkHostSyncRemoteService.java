/*
 * Contract for six remote calls, each returning a CloudResultResponse. One takes a SyncRecord, one
 * a string-valued map and four take maps of object values. The interface fixes no map keys; what
 * each map must hold is left to the implementation.
 */
package com.brasavo.carpark.cloud.client;

import com.brasavo.carpark.cloud.CloudResultResponse;
import com.brasavo.carpark.cloud.SyncRecord;

import java.util.Map;

public interface CarparkHostSyncRemoteService {

	CloudResultResponse uploadRecord(SyncRecord record);
	
	CloudResultResponse modifyPreCarType(Map<String,String> paramMap);

	CloudResultResponse queryVideoCallRoomStatus(Map<String,Object> paramMap);
	
	CloudResultResponse callNotify(Map<String,Object> paramMap);
	
	CloudResultResponse obtainSdziboCarInfo(Map<String,Object> paramMap);
	
	CloudResultResponse rollbackPassRecord(Map<String,Object> paramMap);
}
