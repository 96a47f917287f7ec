package com.brasavo.framework.db.sync;

import com.brasavo.framework.dao.CommonDaoService;

/**
 * What the {@link DataSyncServlet} serves from: the database and the sync log table that the
 * database's triggers write each change of a sync table to (columns id, op_time, op_type,
 * pk_value, table_name; ids from the sequence &lt;table&gt;_seq).
 */
public class DataSyncWebHelper {
	private final CommonDaoService commonDaoService;
	private final String syncLogTableName;

	public DataSyncWebHelper(CommonDaoService commonDaoService, String syncLogTableName) {
		this.commonDaoService = commonDaoService;
		this.syncLogTableName = syncLogTableName;
	}

	public CommonDaoService getCommonDaoService() {
		return commonDaoService;
	}

	public String getSyncLogTableName() {
		return syncLogTableName;
	}
}
