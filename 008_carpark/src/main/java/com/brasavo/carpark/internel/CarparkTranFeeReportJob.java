/*
 * Rebuilds the daily fee report of the local car park for yesterday and today. doRun cuts the
 * service context's clock to local midnight and calls report once for each day as a half-open
 * range. report sums that day's transactions per group in memory, then in one SQL session deletes
 * the day's old rows and inserts the new ones.
 */
package com.brasavo.carpark.internel;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

import com.brasavo.carpark.dto.CarparkFeeReport;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;

/**
 * 停车场交易费用统计: each run sums the transactions (ck_carpark_transaction) of yesterday and of
 * today into the daily fee report (ck_carpark_fee_report), one row per day, area, operator, host,
 * passport type, car type, pass type, service type, pay method, pay scene and charge org. The
 * rows of the two days are replaced as a whole, so a later run takes in late transactions.
 */
public class CarparkTranFeeReportJob extends JobTask {

	/**
	 * The constructor is private, so all runs go through this one instance, and its synchronized
	 * doRun keeps two runs from interleaving.
	 */
	private static final CarparkTranFeeReportJob instance = new CarparkTranFeeReportJob();

	public static CarparkTranFeeReportJob getInstance() {
		return instance;
	}

	private CarparkTranFeeReportJob() {
	}

	@Override
	protected synchronized void doRun() throws Exception {
		Calendar cl = Calendar.getInstance();
		cl.setTimeInMillis(ServiceUtil.getServiceContext().currentTimeMillis());
		cl.set(Calendar.HOUR_OF_DAY, 0);
		cl.set(Calendar.MINUTE, 0);
		cl.set(Calendar.SECOND, 0);
		cl.set(Calendar.MILLISECOND, 0);
		Date today = cl.getTime();
		// Calendar.add rolls over months: with today on 1 March, one day back gives the last day
		// of February, and two forward from there gives 2 March.
		cl.add(Calendar.DAY_OF_MONTH, -1);
		Date yesterday = cl.getTime();
		cl.add(Calendar.DAY_OF_MONTH, 2);
		Date tomorrow = cl.getTime();
		report(yesterday, today);
		report(today, tomorrow);
	}

	/**
	 * Builds the report rows of the day [dayStart, dayEnd).
	 */
	private void report(Date dayStart, Date dayEnd) {
		CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext()
				.getService(CommonDaoService.class);
		Integer carparkId = ServiceUtil.getServiceContext().getCarparkId();
		Integer projectId = ServiceUtil.getServiceContext().getProjectId();
		// GTE on the start and LT on the end mean a transaction at exactly midnight counts only
		// for the day it opens.
		List<CarparkTransaction> list = daoService.selectList(
				new SearchParam(daoService.getTableName(CarparkTransaction.class)).addGTE("tran_time", dayStart)
						.addLT("tran_time", dayEnd).addEQ("carpark_id", carparkId),
				CarparkTransaction.class, null);
		Calendar cl = Calendar.getInstance();
		cl.setTime(dayStart);
		java.sql.Date reportDate = new java.sql.Date(dayStart.getTime());
		// List keys compare element by element and allow nulls, so transactions with the same ten
		// values share one row.
		Map<List<Object>, CarparkFeeReport> reportMap = new LinkedHashMap<List<Object>, CarparkFeeReport>();
		if (list != null) {
			for (CarparkTransaction t : list) {
				// A group made only of transactions without money produces no row.
				if (t.getTran_money() == null)
					continue;
				List<Object> key = Arrays.<Object> asList(t.getTran_area_no(), t.getOperate_user_code(),
						t.getHost_no(), t.getPassport_type_no(), t.getCar_type_no(), t.getPass_type(),
						t.getService_type(), t.getPay_method(), t.getPay_scene(), t.getCharge_org());
				CarparkFeeReport r = reportMap.get(key);
				if (r == null) {
					r = new CarparkFeeReport();
					r.setYear(cl.get(Calendar.YEAR));
					// Calendar months run 0 to 11: May is 4, so 4 / 3 + 1 = 2 gives the second
					// quarter, and the stored month is 5.
					r.setQuarter(cl.get(Calendar.MONTH) / 3 + 1);
					r.setMonth(cl.get(Calendar.MONTH) + 1);
					r.setDay(cl.get(Calendar.DAY_OF_MONTH));
					r.setReport_date(reportDate);
					r.setTran_area_no(t.getTran_area_no());
					r.setOperate_user_code(t.getOperate_user_code());
					r.setHost_no(t.getHost_no());
					r.setPassport_type_no(t.getPassport_type_no());
					r.setCar_type_no(t.getCar_type_no());
					r.setPass_type(t.getPass_type());
					r.setService_type(t.getService_type());
					r.setPay_method(t.getPay_method());
					r.setPay_scene(t.getPay_scene());
					r.setCharge_org(t.getCharge_org());
					r.setTran_money(BigDecimal.ZERO);
					r.setCarpark_id(carparkId);
					r.setProject_id(projectId);
					reportMap.put(key, r);
				}
				r.setTran_money(r.getTran_money().add(t.getTran_money()));
			}
		}
		// The delete and the inserts commit together; on a runtime failure the rollback keeps the
		// day's old rows and the exception reaches the caller.
		SqlSession session = daoService.openSqlSession();
		try {
			// The whole day of this car park is replaced, so a day without transactions ends with
			// no rows.
			daoService.delete(session, new SearchParam(daoService.getTableName(CarparkFeeReport.class))
					.addEQ("report_date", reportDate).addEQ("carpark_id", carparkId));
			for (CarparkFeeReport r : reportMap.values()) {
				r.setId(daoService.getSequece("ck_common_seq"));
				daoService.insert(session, r);
			}
			session.commit();
		} catch (RuntimeException ex) {
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}
	}
}
