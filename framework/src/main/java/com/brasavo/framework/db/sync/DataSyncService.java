package com.brasavo.framework.db.sync;

import java.util.List;
import java.util.Map;

/**
 * Brings tables of the local database up to the tables of a remote host.
 */
public interface DataSyncService {

	/**
	 * Pulls the changes of each table from the host's sync URL, with threadCount tables at a
	 * time, and keeps each table's position in syncTableLogTableName.
	 */
	void doSyncRemoteData(String url, int connectTimeoutMills, DataSyncHandleCallback callback, int threadCount,
			List<SyncTable> syncTables, Map<String, String> paramMap, String syncTableLogTableName);

	/**
	 * Told how the sync of each table goes.
	 */
	interface DataSyncHandleCallback {
		void onFinishARecord(String table);

		void onFinishATable(String table);

		void onSynException(String table, Throwable ex);
	}

	/**
	 * A table to sync, the PO class of its records, and its op type (1: whole table).
	 */
	class SyncTable {
		private final String tableName;
		private final Class<?> poClass;
		private final byte op_type;

		public SyncTable(String tableName, Class<?> poClass) {
			this(tableName, poClass, (byte) 0);
		}

		public SyncTable(String tableName, Class<?> poClass, byte op_type) {
			this.tableName = tableName;
			this.poClass = poClass;
			this.op_type = op_type;
		}

		public String getTableName() {
			return tableName;
		}

		public Class<?> getPoClass() {
			return poClass;
		}

		public byte getOp_type() {
			return op_type;
		}
	}
}
