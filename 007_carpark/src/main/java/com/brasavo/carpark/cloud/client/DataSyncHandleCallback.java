/*
 * Adds per-record, table-list and check-result notifications to the framework sync callback.
 * SyncAllDataCallback calls onFinishARecord with type "I" after each row it inserts.
 */
package com.brasavo.carpark.cloud.client;

import com.brasavo.framework.db.sync.DataSyncService;

import java.util.Collection;

public interface DataSyncHandleCallback extends DataSyncService.DataSyncHandleCallback {
	/**完成一条记录插入或者更新操作之后回调*/
	void onFinishARecord(String table, String recordId, String operType);
	void onCheckSyncTables(Collection<String> values);
	void onSyncCheckResult(String table,String status);
}
