package com.brasavo.framework.db.sync;

import java.util.Calendar;

import com.brasavo.framework.JobTask;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;

/**
 * Run daily: deletes the rows of the sync log written before the start of the day it runs. A
 * host whose position is among the deleted rows gets the whole table at its next sync.
 */
public class DeleteSyncLogJob extends JobTask {
	private final String syncLogTableName;
	private final CommonDaoService commonDaoService;

	public DeleteSyncLogJob(String syncLogTableName, CommonDaoService commonDaoService) {
		this.syncLogTableName = syncLogTableName;
		this.commonDaoService = commonDaoService;
	}

	@Override
	protected void doRun() throws Exception {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		int count = commonDaoService.delete(new SearchParam(syncLogTableName).addLT("op_time", today.getTime()));
		LogUtil.getLog().info("deleted " + count + " rows of " + syncLogTableName + " before " + today.getTime());
	}
}
