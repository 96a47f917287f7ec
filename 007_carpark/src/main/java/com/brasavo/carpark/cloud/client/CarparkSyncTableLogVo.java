/*
 * Extends SyncTableLog with one JSON text field. SyncAllDataCallback parses END lines into this
 * type to read the latest sync log id and time.
 */
package com.brasavo.carpark.cloud.client;

import com.brasavo.framework.db.sync.SyncTableLog;

@SuppressWarnings("serial")
public class CarparkSyncTableLogVo extends SyncTableLog {

	private String recordJson;

	public String getRecordJson() {
		return recordJson;
	}

	public void setRecordJson(String recordJson) {
		this.recordJson = recordJson;
	}

}
