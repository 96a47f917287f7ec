package com.brasavo.carpark.internel;

import java.util.Date;
import java.util.Map;

import com.brasavo.carpark.StrategyConstants;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;

/**
 * 自动删除过期车牌: for every passport type whose strategy PASSTYPE_EXPIREd_AUTO_DEL_DAYS is a
 * number of days above 0, deletes the passports of that type whose deadline lies more than that
 * many days back. Types without the strategy, or with 0, keep their expired passports.
 */
public class AutoDelPlateJob extends JobTask {

	private static final long DAY_MILLS = 24L * 3600L * 1000L;

	@Override
	protected void doRun() throws Exception {
		Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache()
				.getPassportTypeMap();
		if (passportTypeMap == null || passportTypeMap.isEmpty())
			return;
		CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext()
				.getService(CommonDaoService.class);
		long now = ServiceUtil.getServiceContext().currentTimeMillis();
		for (CarparkPassportType type : passportTypeMap.values()) {
			String v = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeStrategyValue(
					type.getPassport_type_no(), StrategyConstants.PASSTYPE_EXPIREd_AUTO_DEL_DAYS);
			int days;
			try {
				days = v == null || v.length() == 0 ? 0 : Integer.parseInt(v.trim());
			} catch (NumberFormatException ex) {
				days = 0;
			}
			if (days <= 0)
				continue;
			Date before = new Date(now - days * DAY_MILLS);
			int count = daoService.delete(new SearchParam(daoService.getTableName(CarparkPassport.class))
					.addEQ("passport_type_no", type.getPassport_type_no()).addLT("deadline", before)
					.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()));
			if (count > 0)
				ServiceLog.getLog().info("Deleted " + count + " passports of type " + type.getPassport_type_no()
						+ " expired before " + before);
		}
	}
}
