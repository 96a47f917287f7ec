/*
 * Extends the framework sync-table descriptor with the id of the latest sync log entry, which is
 * set at construction and only read afterwards.
 */
package com.brasavo.carpark.cloud.client;

import com.brasavo.framework.db.sync.DataSyncService;

public class SyncTable extends DataSyncService.SyncTable {

    private long latest_sync_log_id ;

    public SyncTable(String tableName, Class<?> poClass, byte op_type,long latest_sync_log_id) {
        super(tableName,(Class) poClass,op_type);
        this.latest_sync_log_id = latest_sync_log_id;
    }

    public long getLatest_sync_log_id() {
        return latest_sync_log_id;
    }

}
