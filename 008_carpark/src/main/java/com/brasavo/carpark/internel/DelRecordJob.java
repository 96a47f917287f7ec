package com.brasavo.carpark.internel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.StrategyConstants;
import com.brasavo.carpark.dto.CarparkIllegalPassRecord;
import com.brasavo.carpark.dto.CarparkOperationLog;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;

/**
 * 删除历史记录信息: deletes the pass records, illegal pass records and operation logs older than
 * the record retention days, and the day folders of the local pictures older than the picture
 * retention days. A workstation (host_use 1) reads CLIENT_RECORD_MAX_DAY and
 * CLIENT_PICTURE_MAX_DAY, the server SERVER_RECORD_MAX_DAY and SERVER_PICTURE_MAX_DAY; unset they
 * are 730 and 365 days, and a value of 0 or less keeps everything.
 */
public class DelRecordJob extends JobTask {

	private static final long DAY_MILLS = 24L * 3600L * 1000L;

	@Override
	protected void doRun() throws Exception {
		boolean client = ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use().intValue() == 1;
		int recordDays = getDays(client ? StrategyConstants.CLIENT_RECORD_MAX_DAY
				: StrategyConstants.SERVER_RECORD_MAX_DAY, 730);
		int pictureDays = getDays(client ? StrategyConstants.CLIENT_PICTURE_MAX_DAY
				: StrategyConstants.SERVER_PICTURE_MAX_DAY, 365);
		long now = ServiceUtil.getServiceContext().currentTimeMillis();
		if (recordDays > 0) {
			Date before = new Date(now - recordDays * DAY_MILLS);
			CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext()
					.getService(CommonDaoService.class);
			daoService.delete(new SearchParam(daoService.getTableName(CarparkPassRecord.class)).addLT("pass_time",
					before));
			daoService.delete(new SearchParam(daoService.getTableName(CarparkIllegalPassRecord.class))
					.addLT("pass_time", before));
			daoService.delete(new SearchParam(daoService.getTableName(CarparkOperationLog.class)).addLT("op_time",
					before));
		}
		if (pictureDays > 0) {
			String before = new SimpleDateFormat("yyyyMMdd").format(new Date(now - pictureDays * DAY_MILLS));
			File[] dayDirs = PathFinder.findLocalPicDir().listFiles();
			if (dayDirs != null) {
				for (File dir : dayDirs) {
					// 图片按天存放: pic/yyyyMMdd/设备编号/
					if (dir.isDirectory() && dir.getName().matches("[0-9]{8}") && dir.getName().compareTo(before) < 0)
						DelTempFileJob.deleteAll(dir);
				}
			}
		}
	}

	private static int getDays(String strategyName, int defaultDays) {
		String v = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue(strategyName);
		if (v == null || v.length() == 0)
			return defaultDays;
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException ex) {
			return defaultDays;
		}
	}
}
