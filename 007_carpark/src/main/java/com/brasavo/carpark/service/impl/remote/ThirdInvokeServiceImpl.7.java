package com.brasavo.carpark.service.impl.remote;

import com.brasavo.carpark.DispatchDataTaskUtil;
import com.brasavo.carpark.ThirdApiService;
import com.brasavo.carpark.dto.CarparkDiscountProject;
import com.brasavo.carpark.dto.CarparkDiscountRecord;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.remote.ThirdInvokeService;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JavaBeanTool;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.ibatis.session.SqlSession;

/**
 * Handles third-party API calls. Each method writes a single JSON object with code and msg to the
 * writer, and errors are reported through printErr instead of exceptions, except for database
 * failures.
 */
@Service
public class ThirdInvokeServiceImpl implements ThirdInvokeService{
	
	@ThirdApiService
	@Override
	public void queryPassRecord(Map<String, String> paramMap, PrintWriter writer) {
		CommonDaoService daoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		
		SearchParam sp = new SearchParam(daoService.getTableName(CarparkPassRecord.class));
		
		String _pass_plate = paramMap.get("pass_plate");
		if(_pass_plate != null && _pass_plate.length() > 0) {
			// Plates are matched upper-cased, so lowercase input still finds stored plates.
			sp.addEQ("pass_plate", _pass_plate.toUpperCase());
		}
		setStringQuery(sp, paramMap, "pass_channel_nos", "pass_channel_no", true);
		setStringQuery(sp, paramMap, "passport_type_nos", "passport_type_no", true);
		setStringQuery(sp, paramMap, "car_type_nos", "pass_car_type_no", true);
		setIntQuery(sp, paramMap, "pass_type", "pass_type");
		
		// Both time bounds are mandatory and inclusive. The first one missing or malformed ends
		// the call with PARAM_ERROR.
		Date d_begin = getDate(paramMap, "passTimeBegin", true);
		if(d_begin != null) {
			sp.addGTE("pass_time", d_begin);
		}else {
			printErr(writer, "PARAM_ERROR", "通行起始时间为空或格式错误");
			return;
		}
		Date d_end = getDate(paramMap, "passTimeEnd", true);
		if(d_end != null) {
			sp.addLTE("pass_time", d_end);
		}else {
			printErr(writer, "PARAM_ERROR", "通行结束时间为空或格式错误");
			return;
		}
		sp.setOrder_by("pass_time");
		
		
		String queryType = paramMap.get("queryType");
		if(queryType != null) {
			// Type 1 means entered but not yet exited. Type 2 means any record with an exit time.
			// Any other value, or none, adds no filter.
			if("1".equals(queryType)) {//只查车辆进场通行记录
				sp.addNotEQ("enter_time", null);
				sp.addEQ("exit_time", null);
			}else if("2".equals(queryType)) {//查车辆出场通行记录
				sp.addNotEQ("exit_time", null);
			}//其他值查询所有进场或出场通行记录
		}
		
		
		
		Pagination pagination = getPagination(paramMap);
		int gotoPage = pagination.getGotoPage();
		
		List<Map<String, Object>> recordList = daoService.selectList(sp, pagination);
		if(recordList != null && !recordList.isEmpty()) {
			// A page past the last one returns an empty list but echoes the requested page number
			// as current, instead of whatever page the query fell back to.
			if(gotoPage > pagination.getTotalPages()) {
				recordList = new LinkedList<Map<String, Object>>();
				pagination.setGotoPage(gotoPage);
				pagination.setCurrentPage(gotoPage);
			}
		}
		
		List<Map<String,Object>> dataList = new LinkedList<>();
		if(recordList != null && !recordList.isEmpty()) {
			for(Map<String, Object> dataMap : recordList) {
				setPassRecordPicPath(dataMap);
				dataList.add(ServiceUtil.toStringMap(dataMap, null));
			}
		}
		Map<String, Object> dataMap;
		dataMap = new LinkedHashMap<>();
		dataMap.put("code", "SUCCESS");
		dataMap.put("msg", "操作成功");
		
		dataMap.put("recordsCount", String.valueOf(pagination.getRecordsCount()));
		dataMap.put("totalPages", String.valueOf(pagination.getTotalPages()));
		dataMap.put("pageSize", String.valueOf(pagination.getPageSize()));
		dataMap.put("currentPage", String.valueOf(pagination.getCurrentPage()));
		dataMap.put("data", dataList);
		
		writer.print(GsonBuilder.create().toJson(dataMap));
	}
	/**
	 * These are the picture columns whose values are replaced in each returned row.
	 */
	private void setPassRecordPicPath(Map<String, Object> objMap) {
		String[] picPaths = {"enter_car_pic","enter_plate_pic","enter_face_pic","exit_car_pic","exit_plate_pic","exit_face_pic","certificate_pic"};
		for(String name : picPaths) {
			setPicPath(name, objMap);
		}
	}
	private void setPicPath(String name, Map<String, Object> objMap) {
		String path = (String)objMap.get(name);
		if(path != null && path.length() > 0) {
			try {
				// The path is replaced by its compressed UTF-8 bytes. If encoding fails, the
				// original path stays in the row.
				path = BytesTool.compressBytes(path.getBytes("UTF-8"));
				objMap.put(name, path);
			} catch (UnsupportedEncodingException e) {
			}
		}
	}
	private static void setIntQuery(SearchParam sp, Map<String, ?> paramMap, String key, String name) {
		Integer value = getIntValue(paramMap, key, null);
		if(value != null) {
			sp.addEQ(name, value);
		}
	}
	private static void setStringQuery(SearchParam sp,Map<String, ?> paramMap, String key, String name, boolean muti) {
		Object x = paramMap.get(key);
		if(x == null) {
			return;
		}
		// Non-string values are ignored and add no condition.
		if(x instanceof String) {
			String v = (String)x;
			if(v.length() == 0) {
				return;
			}
			if(muti) {
				// The value is a comma list with each token added as an IN value. Empty tokens are
				// skipped, so "a,,b" yields a and b. Tokens are not trimmed.
				String[] parts = v.split(",");
				for(String token : parts) {
					if(token.length() > 0) {
						sp.addIN(name, token);
					}
				}
				return;
			}
			sp.addEQ(name, v);
		}
	}
	/**
	 * Returns null on a missing, empty or unparsable value, so callers cannot tell these cases
	 * apart. dateTime selects "yyyy-MM-dd HH:mm:ss" over "yyyy-MM-dd".
	 */
	private static Date getDate(Map<String, ?> paramMap , String key, boolean dateTime) {
		try {
			String v = (String)paramMap.get(key);
			if(v == null || v.length() == 0) {
				return null;
			}
			return new SimpleDateFormat(dateTime?"yyyy-MM-dd HH:mm:ss":"yyyy-MM-dd").parse(v);
		} catch (Exception ex) {
			return null;
		}
	}
	private static Pagination getPagination(Map<String, ?> paramMap) {
		Pagination p = new Pagination();
		int pageSize = getIntValue(paramMap, "pageSize", 10);
		// The page size is clamped. Above 50 becomes 50, and 0 or negative becomes 10. A missing
		// or unparsable value also gives 10.
		if(pageSize > 50) {
			pageSize = 50;
		}else if(pageSize < 1) {
			pageSize = 10;
		}
		p.setPageSize(pageSize);
		
		int gotoPage = getIntValue(paramMap, "gotoPage", 1);
		// A page number below 1, or a missing one, becomes page 1.
		if(gotoPage < 1) {
			gotoPage = 1;
		}
		p.setGotoPage(gotoPage);

		// A positive recordsCount from the caller is trusted and the count query is skipped.
		// Totals are then computed from that value.
		int recordsCount = getIntValue(paramMap, "recordsCount", 0);
		if(recordsCount > 0) {
			p.setRecordsCount(recordsCount);
			p.setNeedQueryCount(false);
		}
		return p;
	}
	/**
	 * Accepts a Number or its string form. A null, empty or unparsable value returns the default,
	 * which may itself be null.
	 */
	private static Integer getIntValue(Map<String, ?> paramMap, String key, Integer defaultV) {
		Object obj = paramMap.get(key);
		if(obj == null) {
			return defaultV;
		}
		if(obj instanceof Number) {
			return ((Number) obj).intValue();
		}
		String vx = obj.toString();
		try {
			if(vx.length() > 0) {
				return Integer.valueOf(vx);
			}
		} catch (Exception e) {
		}
		return defaultV;
	}
	
	@ThirdApiService
	@Override
	public void queryDiscountPojs(Map<String, String> paramMap, PrintWriter writer) {
		String discountProjName = paramMap.get("discountProjName");
		
		
		CommonDaoService daoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		
		SearchParam sp = new SearchParam(daoService.getTableName(CarparkDiscountProject.class));
		if(discountProjName != null && discountProjName.length() > 0) {
			sp.addEQ("discount_project_name", discountProjName);
		}
		List<CarparkDiscountProject> list = daoService.selectList(sp, CarparkDiscountProject.class, null);
		List<Map<String, String>> recordList = new ArrayList<>(list == null ? 0 : list.size());
		ApplicationService applicationService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		if(list != null && !list.isEmpty()) {
			for(CarparkDiscountProject p : list) {
				Map<String, String> reMap = new LinkedHashMap<>();
				reMap.put("discountProjNo", p.getDiscount_project_no());
				reMap.put("discountProjName", p.getDiscount_project_name());
				
				// Method 3 has no fixed value, so it gets a fixed description instead of one built
				// from the value.
				if(p.getDiscount_method().intValue() == 3) {
					//按免费停车到指定时间
					reMap.put("discountProjDesc", "免费停车到指定时间");
				}else {
					String des = applicationService.getDiscountValueDes(p.getDiscount_method(), p.getDiscount_value());
					reMap.put("discountProjDesc", des);
				}
				
				reMap.put("discountProjMethod", p.getDiscount_method().toString());
				
				
				recordList.add(reMap);
			}
		}
		Map<String, Object> dataMap = new LinkedHashMap<>();
		dataMap.put("code", "SUCCESS");
		dataMap.put("msg", "操作成功");
		dataMap.put("data", recordList);
		writer.print(GsonBuilder.create().toJson(dataMap));
	}
	
	@ThirdApiService
	@Override
	public void plateDiscount(Map<String, String> paramMap, PrintWriter writer) {
		String plateNumber = paramMap.get("plateNumber");
		if(plateNumber == null || plateNumber.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数：plateNumber 或值为空");
			return;
		}
		String discountProjNo = paramMap.get("discountProjNo");
		if(discountProjNo == null || discountProjNo.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数：discountProjNo 或值为空");
			return;
		}
		
		// Operator code and name fall back to fixed third-party values when absent or empty.
		String opUserCode = paramMap.get("opUserCode");
		if(opUserCode != null && opUserCode.length() > 0) {
			opUserCode = ServiceUtil.getString(opUserCode, 45);
		}else {
			opUserCode = "ORTHER_APP_USER_CODE";
		}
		String opUserName = paramMap.get("opUserName");
		if(opUserName != null && opUserName.length() > 0) {
			opUserName = ServiceUtil.getString(opUserName, 45);
		}else {
			opUserName = "第三方应用";
		}
		
		CommonDaoService daoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		
		SearchParam sp = new SearchParam(daoService.getTableName(CarparkPresenceRecord.class));
		sp.addEQ("enter_plate", plateNumber);
		sp.addEQ("area_level", 1);
		// Records are ordered by ascending entry time, so when a plate has several area-level-1
		// presence records, the earliest entry is the one discounted.
		sp.setOrder_by("enter_time ASC");
		List<CarparkPresenceRecord> list = daoService.selectList(sp, CarparkPresenceRecord.class, null);
		if(list != null && !list.isEmpty()) {
			CarparkPresenceRecord record = list.get(0);
			sp = new SearchParam(daoService.getTableName(CarparkDiscountProject.class));
			sp.addEQ("discount_project_no", discountProjNo);
			CarparkDiscountProject dicountProject = daoService.selectOne(sp, CarparkDiscountProject.class);
			if(dicountProject == null) {
				printErr(writer, "INVALID_DISCOUNT_PROJECT_NO", new StringBuilder("无效折扣项目编号: ").append(discountProjNo).toString());
				return;
			}
			
			
			// For methods other than 3, the project's stored value is recorded unchanged.
			int discountValue = dicountProject.getDiscount_value();
			int discoutMethod = dicountProject.getDiscount_method();
			
			Date expireTime = null;
			if(dicountProject.getDiscount_method().intValue() == 3) {
				String freeEndTime = paramMap.get("freeEndTime");
				
				
				/**
				 * 按免费到指定时间
				 */
				if(freeEndTime == null || freeEndTime.length() == 0) {
					printErr(writer, "PARAM_ERROR", "按免费到截止时间打折,截止时间不能为空");
					return;
				}
				try {
					expireTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(freeEndTime);
				}catch(Exception ex) {
					printErr(writer, "PARAM_ERROR", "按免费到截止时间打折,截止时间格式错误, 应该为yyyy-MM-dd HH:mm:ss");
					return;
				}
				// The deadline must be strictly later than the entry time. A deadline equal to the
				// entry time is rejected.
				if(expireTime.getTime() <= record.getEnter_time().getTime()) {
					printErr(writer, "PARAM_ERROR", "按免费到截止时间必须大于车辆入场时间 " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(record.getEnter_time()));
					return;
				}
				Calendar cl = Calendar.getInstance();
				cl.setTime(record.getEnter_time());
				cl.set(Calendar.MILLISECOND, 0);
				cl.set(Calendar.SECOND, 59);
				cl.set(Calendar.MINUTE, 59);
				cl.set(Calendar.HOUR_OF_DAY, 23);
				// The latest allowed deadline is 23:59:59 on the entry day plus 27 days. For
				// example, entry at 2024-03-01 10:00 gives a cap of 2024-03-28 23:59:59. A
				// deadline equal to the cap is accepted.
				cl.add(Calendar.DAY_OF_YEAR, 27);
				if(expireTime.after(cl.getTime())) {
					printErr(writer, "PARAM_ERROR", "免费截止时间不能超过: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cl.getTime()));
					return;
				}
				//截止时间以距2018-01-01 00:00:00的分钟数作为折扣值
				cl.set(2018, Calendar.JANUARY, 1, 0, 0, 0);
				cl.set(Calendar.MILLISECOND, 0);
				
				// For method 3 the discount value is not an amount but the deadline as whole
				// minutes since 2018-01-01 00:00:00 local time. For example, a deadline of
				// 2018-01-02 00:00:00 gives 1440. Any fraction of a minute is dropped.
				int mins = (int)TimeUnit.MILLISECONDS.toMinutes(expireTime.getTime() - cl.getTimeInMillis());
				discountValue = mins;
			}
				
			
			
			
			ApplicationService applicationService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
			
			Date now = ServiceUtil.getNow();
			
			long rdId = applicationService.createLocalRecordSeq("ck_carpark_discount_record_seq");
			
			CarparkDiscountRecord discountRecord = new CarparkDiscountRecord();
			discountRecord.setDiscount_time(now);
			discountRecord.setEnter_record_no(record.getEnter_record_no());
			discountRecord.setPalte_number(record.getEnter_plate());
			discountRecord.setEnter_time(record.getEnter_time());
			discountRecord.setPassport_number(record.getPassport_number());
			discountRecord.setMedium_type(record.getMedium_type());
			discountRecord.setCoupon_no("0");
			discountRecord.setCoupon_order_no("0");
			discountRecord.setDiscount_project_no(dicountProject.getDiscount_project_no());
			discountRecord.setDiscount_project_name(dicountProject.getDiscount_project_name());
			discountRecord.setDiscount_merchant_type(0);
			discountRecord.setDiscount_merchant_no("0");
			discountRecord.setDiscount_merchant_name("车场管理");
			discountRecord.setDiscount_method(discoutMethod);
			discountRecord.setDiscount_value(discountValue);
			// Source 4 and merchant type 0 mark this discount as issued through the third-party
			// call under car park management.
			discountRecord.setDiscount_source(4);
			discountRecord.setOperation_user_code(opUserCode);
			discountRecord.setOperation_user_name(opUserName);
			discountRecord.setCreated_time(now);
			discountRecord.setDiscount_value_des(applicationService.getDiscountValueDes(discoutMethod, discountValue));
			discountRecord.setPassport_type_no(record.getPassport_type_no());
			discountRecord.setPassport_type_name(record.getPassport_type_name());
			discountRecord.setCertificate_pic(null);
			discountRecord.setExit_time(null);
			discountRecord.setExit_record_no(null);
			discountRecord.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
			discountRecord.setProject_id(ServiceUtil.getServiceContext().getProjectId());
			
			
			// The id must be set before the copy into the pass-discount bean. That copy is what
			// gives both rows the same id, and the dispatch tasks are keyed on it.
			discountRecord.setId(rdId);
			// The discount number returned to the caller is "C" followed by the sequence id, for
			// example "C1024".
			discountRecord.setDiscount_no("C" + discountRecord.getId());
			
			
			CarparkPassDiscount d1 = new CarparkPassDiscount();
			JavaBeanTool.copyTo(discountRecord, d1);
			
			// The tasks target "ALL_HOSTS" for both the discount record table and the
			// pass-discount table.
			LinkedList<CarparkDispatchTask> dispatchTaskList = new LinkedList<>();
			dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(daoService.getTableName(CarparkDiscountRecord.class), discountRecord.getId().toString(), "ALL_HOSTS"));
			dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(daoService.getTableName(CarparkPassDiscount.class), d1.getId().toString(), "ALL_HOSTS"));
			
			// Both discount rows and all dispatch tasks are written in one session, so they commit
			// together or not at all. On failure the exception is rethrown and nothing is written
			// to the response.
			SqlSession sqlsession = daoService.openSqlSession();
			try {
				daoService.insert(sqlsession, discountRecord, daoService.getTableName(CarparkDiscountRecord.class));
				daoService.insert(sqlsession, d1, daoService.getTableName(CarparkPassDiscount.class));
				for(CarparkDispatchTask t : dispatchTaskList) {
					daoService.insert(sqlsession, t);
				}
				sqlsession.commit();
			}catch(Exception ex) {
				sqlsession.rollback();
				throw ex;
			}finally {
				sqlsession.close();
			}
			
			// Dispatch runs only after the commit, so the tasks never point at rows that were
			// rolled back.
			applicationService.asynTryRunDispatchTask(dispatchTaskList);
			
			
			
			
			Map<String, Object> dataMap = new LinkedHashMap<>();
			dataMap.put("code", "SUCCESS");
			dataMap.put("msg", "操作成功");
			dataMap.put("dicountRecordNo", discountRecord.getDiscount_no());
			
			
			writer.print(GsonBuilder.create().toJson(dataMap));
			
		}else {
			printErr(writer, "CAR_NOT_ENTER", new StringBuilder("车牌:").append(plateNumber).append(", 不在场内").toString());
			return;
		}
	}
	
}
