/*
 * Checks whether vehicles entering the level-1 area have a senseless-pay contract, and records
 * each confirmed contract as a CarparkSenselessPay row together with dispatch tasks. onAdd reacts
 * to pass records. An exit deletes the plate's pay rows and cancels its pending check. An entry
 * deletes older rows and queues a check. Pending checks are held in a deque, which sets their
 * order, and a map keyed by plate, which allows one check per plate; addQueryContractIfNeed keeps
 * the two in step. doRun drains the deque and then re-queues plates present during the last two
 * days.
 */
package com.brasavo.carpark.cloud;

import com.brasavo.carpark.CarparkPassRecordListener;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.DispatchDataTaskUtil;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkSenselessPay;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.senseless.pay.CcbSenselessPayer;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.ibatis.session.SqlSession;

public class SenselessPayJob extends JobTask implements CarparkPassRecordListener {
	/**
	 * 无感支付 - 签约任务
	 */
	private static class ContractTask{
		/**
		 * 车牌号码
		 */
		private String plate;
		/**
		 * 进场时间
		 */
		private Date enterTime;
		/**
		 * 是否取消
		 */
		private boolean cancel;
		/**
		 * 进场记录是否是新增的
		 */
		private boolean newPass;
		/**
		 * 是否执行了查询
		 */
		private boolean exeQuery;
		/**
		 * 签约来源: 9=自有无感支付, 1=二方无感支付
		 */
		private int contractType = 9;
		
		/**
		 * exeQuery starts false and cancel defaults to false; contractType stays 9 until runTask
		 * picks a config source.
		 */
		public ContractTask(String plate,Date enterTime,boolean newPass) {
			this.plate = plate;
			this.enterTime = enterTime;
			this.newPass = newPass;
			this.exeQuery = false;
		}
		
		/**
		 * 执行查询
		 */
		public boolean runTask() {
			// A false result means no remote query ran, and doRun then skips its pause after this
			// task.
			if(ServiceUtil.getServiceContext().getCloudContext() == null) {
				return false;
			}
			if(!ServiceUtil.getServiceContext().isSupportSenselessPay()) {
				return false;
			}
			if(this.cancel) {
				return false;
			}
			// Source 9 is tried first and source 1 is used when 9 is null or empty; contractType
			// records the source chosen on this call and is later passed to handleContract.
			Map<String,String> ccbConfig = ServiceUtil.getServiceContext().getSenselessConfig(9);
			this.contractType = 9;
			if(ccbConfig == null || ccbConfig.isEmpty()) {//使用线上无感支付
				ccbConfig = ServiceUtil.getServiceContext().getSenselessConfig(1);
				this.contractType = 1;
			}
			if(ccbConfig != null && !ccbConfig.isEmpty()) {
				doCcbQuery(ccbConfig);
			}
			return this.exeQuery;
		}
		/**
		 * 处理查询成功的签约数据
		 * @param contract_type 签约来源: 9=自有无感支付, 1=二方无感支付
		 */
		private void handleContract(int contract_type) {
			final CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			final String tableName = commonDaoService.getTableName(CarparkSenselessPay.class);
			// A row is inserted only when none matches plate, source and entry time, so a second
			// positive query for the same entry adds no duplicate.
			final long count = commonDaoService.selectCount(
					new SearchParam(tableName)
					.addEQ("plate_number", plate)
					.addEQ("contract_type", contract_type)
					.addEQ("enter_time", enterTime)
					);
			if(count == 0L) {	
				final ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
				final long payId = appService.createLocalRecordSeq("ck_carpark_senseless_pay_seq");
				final CarparkSenselessPay pay = new CarparkSenselessPay();
				pay.setId(payId);
				pay.setPlate_number(plate);
				pay.setContract_type(contract_type);//签约来源: 9=自有无感支付, 1=二方无感支付
				pay.setEnter_time(this.enterTime);
				pay.setCredit_support(0);
				pay.setCreated_time(ServiceUtil.getNow());
				pay.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
				pay.setProject_id(ServiceUtil.getServiceContext().getProjectId());
				
				// The pay row and its dispatch tasks are written in one session and committed
				// together; any throwable rolls back both and is rethrown to doCcbQuery, which
				// logs it.
				final List<CarparkDispatchTask> dispatchTaskList = DispatchDataTaskUtil.createDispatchRecordByIdTaskList(tableName, pay.getId().toString(), "ALL_HOSTS");
				final SqlSession sqlsession = commonDaoService.openSqlSession();
				try {
					commonDaoService.insert(sqlsession, pay, tableName);
					if(dispatchTaskList != null && !dispatchTaskList.isEmpty()) {
						for(CarparkDispatchTask t : dispatchTaskList) {
							commonDaoService.insert(sqlsession, t);
						}
					}
					sqlsession.commit();
				}catch(Throwable ex) {
					sqlsession.rollback();
					throw ex;
				}finally {
					sqlsession.close();
				}
				// Dispatch tasks are handed to the asynchronous runner only after the commit, so
				// they always refer to a stored row.
				if(dispatchTaskList != null && !dispatchTaskList.isEmpty()) {
					appService.asynTryRunDispatchTask(dispatchTaskList);
				}
			}
		}
		/**
		 * 线上建行无感支付是否签约 查询
		 */
		private void doCcbQuery(final Map<String,String> ccbConfig) {
			// Cancel is checked again here because onAdd or addQueryContractIfNeed may set it from
			// another thread.
			if(this.cancel) {
				return;
			}
			try {
				final KeyValueEntry<String, Object> centry = CcbSenselessPayer.queryContract(plate, ccbConfig);
				// REQUEST_ERROR and RESPONSE_ERROR still count as an executed query, so doRun
				// pauses after them; any other non-SUCCESS key returns with exeQuery false.
				if(!"SUCCESS".equals(centry.getKey())) {
					if("REQUEST_ERROR".equals(centry.getKey()) || "RESPONSE_ERROR".equals(centry.getKey())) {
						this.exeQuery = true;
					}
					return;
				}
				this.exeQuery = true;
				final Map<?,?> responseMap = (Map<?,?>)centry.getValue();
				boolean isContract = false;
				// A contract is recognised only when AUTHNO equals the queried plate and
				// AUTHSTATUS is "1"; a missing field or a different plate is logged and nothing is
				// stored.
				if(responseMap.get("AUTHSTATUS") != null && responseMap.get("AUTHNO") != null) {
					if(plate.equals(responseMap.get("AUTHNO").toString())) {
						isContract = "1".equals(responseMap.get("AUTHSTATUS").toString());
					}else {
						ServiceLog.getLog().warn(
								new StringBuilder()
								.append("请求建行无感支付查询车牌是否签约异常! 返回车牌不一致,期待车牌: ").append(plate)
								.append(", 返回数据: ").append(responseMap)
								.toString()
								);
						return;
					}
				}else {
					ServiceLog.getLog().warn(
							new StringBuilder()
							.append("请求建行无感支付查询车牌是否签约异常! 缺少数据属性,返回数据: ").append(responseMap)
							.toString()
							);
					return;
				}
				if(isContract) {//签约成功
					handleContract(this.contractType);//签约来源: 9=自有无感支付, 1=二方无感支付
				}
			}catch(Throwable ex) {
				ServiceLog.getLog().warn(
						new StringBuilder()
						.append("执行建行无感支付查询是否签约异常! ")
						.append(ex.getMessage())
						.toString()
						);
			}
		}
	}
	/**
	 * Entry-triggered tasks go to the front and backfill tasks go to the back, so new entries are
	 * checked first and overflow eviction drops backfill first.
	 */
	private ConcurrentLinkedDeque<ContractTask> constactDeque = new ConcurrentLinkedDeque<>();
	private ConcurrentHashMap<String,ContractTask> constactMap = new ConcurrentHashMap<>();
	
	@Override
	public void onAdd(final CarparkPassRecord passRecord, final SqlSession session, final boolean remotePass) {
		try {
			// Records with a null or non-1 area level are ignored.
			if(passRecord.getArea_level() == null) {
				return;
			}
			if(passRecord.getArea_level().intValue() != 1) {
				return;
			}
			final CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			if(passRecord.getExit_time() != null) {
				// Only plates of length 7 or 8 are handled. Rows whose entry time is at or before
				// the exit time are deleted in the caller's session.
				if(passRecord.getExit_plate() != null && 
						(passRecord.getExit_plate().length() == 7 || passRecord.getExit_plate().length() == 8)) {//不是无牌车
					commonDaoService.delete(session, 
							new SearchParam(commonDaoService.getTableName(CarparkSenselessPay.class))
							.addEQ("plate_number", passRecord.getExit_plate())
							.addLTE("enter_time", passRecord.getExit_time())
							);
					ContractTask contractTask = this.constactMap.get(passRecord.getExit_plate());
					// Only a task entered strictly before this exit is cancelled; for example, an
					// exit at 12:00 cancels a task entered at 10:00 but keeps one entered at
					// 12:05.
					if(contractTask != null && contractTask.enterTime.before(passRecord.getExit_time())) {
						// Setting cancel first stops a task that doRun has already polled at its
						// next cancel check.
						contractTask.cancel = true;
						contractTask = this.constactMap.remove(passRecord.getExit_plate());
						if(contractTask != null) {
							this.constactDeque.remove(contractTask);
						}
					}
				}
			}else if(passRecord.getEnter_time() != null) {
				if(passRecord.getEnter_plate() != null && 
						(passRecord.getEnter_plate().length() == 7 || passRecord.getEnter_plate().length() == 8)) {//不是无牌车
					// Rows with an earlier entry time are deleted and rows for this exact entry
					// time are kept; the check is then queued at the front and run at once.
					commonDaoService.delete(session, 
							new SearchParam(commonDaoService.getTableName(CarparkSenselessPay.class))
							.addEQ("plate_number", passRecord.getEnter_plate())
							.addLT("enter_time", passRecord.getEnter_time())
							);
					this.addQueryContractIfNeed(passRecord.getEnter_plate(), passRecord.getEnter_time(), true, true);
				}
			}
		}catch(Exception ex) {
			ServiceLog.getLog().warn(ex.getMessage(),ex);
		}
	}
	/**
	 * 添加查询签约任务
	 */
	public void addQueryContractIfNeed(final String plate, final Date enterTime, boolean first, boolean tryRun) {
		if(ServiceUtil.getServiceContext().getCarparkLocalConfig() == null) {
			return;
		}
		if(plate == null || enterTime == null) {
			return;
		}
		if(plate.length() != 7 && plate.length() != 8) {//不是无牌车
			return;
		}
		int configType = ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use();
		// Only host_use 2 or 3 queues checks.
		if(configType != 2 && configType != 3) {//不是服务器模式不处理
			return;
		}
		// An older pending entry for the plate is replaced. A pending entry with the same or a
		// later time wins, and this request is dropped.
		ContractTask t = this.constactMap.get(plate);
		if(t != null) {
			if(t.enterTime.before(enterTime)) {
				t.cancel = true;
				t = this.constactMap.remove(plate);
				if(t != null) {
					this.constactDeque.remove(t);
				}
			}else {
				return;
			}
		}
		// Once the map holds more than 2000 tasks, tasks are evicted from the back of the deque;
		// for example, at 2003 tasks three are cancelled and removed. Because eviction runs before
		// the put, the map can reach 2001.
		int zmx = this.constactMap.size() - 2000;
		if(zmx >0) {//避免无限添加到容器
			ContractTask tas;
			while(zmx > 0 && (tas = this.constactDeque.pollLast()) != null) {
				zmx--;
				tas.cancel = true;
				this.constactMap.remove(tas.plate);
			}
		}
		t = new ContractTask(plate,enterTime,first);
		this.constactMap.put(plate, t);
		if(first) {
			this.constactDeque.addFirst(t);
		}else {
			this.constactDeque.addLast(t);
		}
		// doRun passes false here so that its own backfill does not start another run.
		if(tryRun) {
			this.run();
		}
	}
	/**
	 * 执行无感支付是否签约查询
	 */
	@Override
	protected void doRun() throws Exception {
		ContractTask task;
		int configType = ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use();
		boolean isServer = (configType == 2 || configType == 3);
		
		// The plate's map entry is removed in finally whether the task queried, was skipped or
		// threw.
		while((task = this.constactDeque.pollFirst()) != null) {
			try {
				if(isServer && task.runTask()) {
					// After an executed query the loop waits up to four 2-second sleeps, 8 seconds
					// in all. It stops early when the next queued task comes from an entry, or
					// when the queue is empty and this task came from an entry. An interrupt ends
					// doRun and leaves the remaining tasks queued.
					for(int i= 0; i < 4; i++) {//暂停4秒内如果有查询新的车牌立即执行
						try {
							Thread.sleep(2000);
							ContractTask a = this.constactDeque.peekFirst();
							if(a == null) {
								if(task.newPass) {
									break;
								}
							}else if(a.newPass) {
								break;
							}
						} catch (InterruptedException ex) {
							return;
						}
					}
				}
			}finally {
				this.constactMap.remove(task.plate);
			}
		}
		// Backfill runs only in server mode and when isSenselessQueryConstactOk passes.
		if(!isServer || !isSenselessQueryConstactOk()) {//建行无感支付是否签约查询排异常
			return;
		}
		String temPassportNo = null;
		// The passport type needs both number 0 and pass_type 0; if several match, the last one
		// iterated is used.
		final Map<String,CarparkPassportType> tmap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
		if(tmap != null && !tmap.isEmpty()) {
			for(CarparkPassportType t: tmap.values()) {
				if(t.getPassport_type_number().intValue() == 0 && t.getPass_type().intValue() == 0) {
					temPassportNo = t.getPassport_type_no();
				}
			}
		}
		if(temPassportNo == null) {
			return;
		}
		final CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// The window runs from two days before now up to now, with milliseconds cleared from both
		// ends.
		final Calendar cl = Calendar.getInstance();
		cl.set(Calendar.MILLISECOND, 0);
		final Date now = cl.getTime();
		cl.add(Calendar.DAY_OF_YEAR, -2);
		final Date minDate = cl.getTime();
		SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class));
		sp.setQueryFields(new String[] {"enter_plate","enter_time"});
		sp.addGTE("enter_time", minDate);
		sp.addLTE("enter_time", now);
		sp.addEQ("area_level", 1);
		sp.addEQ("passport_type_no", temPassportNo);
		sp.addNotEQ("enter_plate", null);
		sp.setOrder_by("enter_time DESC");
		// A single page of at most 500 rows is read, newest first, and no count query is made.
		final int fetchSize = 500;
		final Pagination p = new Pagination();
		p.setNeedQueryCount(false);
		p.setGotoPage(1);
		p.setPageSize(fetchSize);
		p.setRecordsCount(fetchSize);
		final List<Map<String,Object>> plist = commonDaoService.selectList(sp, p);
		if(plist == null || plist.isEmpty()) {
			return;
		}
		for(Map<String,Object> vmap : plist) {
			String enter_plate = (String)vmap.get("enter_plate");
			if(enter_plate == null || 
					(enter_plate.length() != 7 && enter_plate.length() != 8)) {
				continue;
			}
			Date enterTime = (Date)vmap.get("enter_time");
			if(enterTime == null) {
				continue;
			}
			// Backfill tasks go to the back without running; plates already pending with the same
			// or a later entry are skipped.
			this.addQueryContractIfNeed(enter_plate, enterTime, false, false);
		}
	}
	
	/**
	 * 检测当前系统建行无感支付查询是签约异常是否正常
	 * @return true:表示正常, false:表示异常
	 */
	private boolean isSenselessQueryConstactOk(){
		if(!ServiceUtil.getServiceContext().isSupportSenselessPay()) {
			return false;
		}
		// Unlike runTask, this falls back to source 1 only when source 9 is null, not when it is
		// empty.
		Map<String,String> ccbConfig = ServiceUtil.getServiceContext().getSenselessConfig(9);
		if(ccbConfig == null) {//使用线上无感支付
			ccbConfig = ServiceUtil.getServiceContext().getSenselessConfig(1);
		}
		if(ccbConfig != null && !ccbConfig.isEmpty()) {
			final String defaultSign = ccbConfig.get("WL_SCA");
			// The result is true only when WL_SCA is not YES_STR and WL_CCA equals YES_STR.
			if(defaultSign == null || !Constants.YES_STR.equals(defaultSign)) {
				final String onlineSign = ccbConfig.get("WL_CCA");
				if(onlineSign != null && Constants.YES_STR.equals(onlineSign)) {
					return true;
				}
			}
		}
		return false;
	}

}
