/*
 * Backs the management page for granting a discount to a vehicle that is still parked. With no
 * `op` parameter, vehicleDiscount fills request attributes from the config cache and renders the
 * page. With `op=queryList` it returns a page of first-level presence records, each with the
 * discounts already applied and whether another is allowed. With `op=doDiscount` it checks the
 * chosen project and the record, then writes the discount record, its pass-discount copy and their
 * dispatch tasks in one transaction. Both query paths use getDis_statry for the per-stay cap and
 * ApplicationService for existing discounts.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.DispatchDataTaskUtil;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkDiscountProject;
import com.brasavo.carpark.dto.CarparkDiscountRecord;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.vo.ClientHost;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.JavaBeanTool;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.ibatis.session.SqlSession;

@Action(value = "/manage")
public class CarparkVehicleDiscountAction {

	@Permission("[{menuWebBusinessManagement}] - ({menuVehicleDiscount})")
	@LeftMenu(name = "{menuVehicleDiscount}", parent_name = "{menuWebBusinessManagement}", iconCssClass = "fa fa-ticket", order = 23)
	@Path("/vehicleDiscount.action")
	public void vehicleDiscount(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The `op` parameter picks the branch: null renders the page, and "queryList" and
		// "doDiscount" write JSON through the private handlers.
		String op = request.getParameter("op");
		if (op == null) {
			request.setAttribute("select2Language", WebUtil.getSelect2Language());
			request.setAttribute("dataTableLanguage", WebUtil.getDataTableLanguage());
			Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache()
					.getPassportTypeMap();
			if (passportTypeMap != null) {
				request.setAttribute("passportTypeMap", passportTypeMap);
			}
			Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
			if (carTypeMap != null) {
				request.setAttribute("carTypeMap", carTypeMap);
			}
			request.setAttribute("today", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			// Sent to the page as a day count; doDiscount separately limits the free deadline to
			// the end of the 27th day after the entry day, which is a 28-day span counting the
			// entry day.
			request.setAttribute("maxfreeTimeDays", 28);
			ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext()
					.getService(ApplicationService.class);
			List<KeyValueEntry<String, String>> discountPojList = new ArrayList<>();
			Map<String, CarparkDiscountProject> dmap = ServiceUtil.getServiceContext().getDBConfigCache()
					.getDiscountProjectMap();
			// Builds the dropdown of discount projects. Projects whose use_type is 1 are left out,
			// and an empty or missing project map leaves the list empty, so no attribute is set.
			if (dmap != null && !dmap.isEmpty()) {
				for (CarparkDiscountProject p : dmap.values()) {
					if (p.getUse_type() == 1)
						continue;
					int discount_method = p.getDiscount_method();
					int discount_value = p.getDiscount_value();
					String discountDes;
					String discountValue0;
					// For method 3 the value packs a time of day into its low three bytes, which
					// are shown as zero-padded hh:mm:ss instead of going through
					// getDiscountValueDes.
					if (discount_method == 3) {
						// Each shift pair isolates one byte: shifting left drops the higher bytes,
						// then the unsigned right shift by 24 brings the byte down. For value
						// 0x0A1E05 this gives hour 10, mins 30 and secs 5, formatted as
						// "10:30:05".
						int hour = (discount_value << 8) >>> 24;
						int mins = (discount_value << 16) >>> 24;
						int secs = (discount_value << 24) >>> 24;
						StringBuilder sbr = new StringBuilder(16);
						if (hour < 10)
							sbr.append('0');
						sbr.append(hour).append(':');

						if (mins < 10)
							sbr.append('0');
						sbr.append(mins).append(':');
						if (secs < 10)
							sbr.append('0');
						sbr.append(secs);
						discountDes = L.get("labelFreeParkingToCustomTime");
						discountValue0 = sbr.toString();
					} else {
						discountDes = applicationService.getDiscountValueDes(discount_method, discount_value);
						discountValue0 = String.valueOf(discount_value);
					}
					// The option key is "method,value,id,projectNo", for example "1,30,7,P01".
					// doDiscount splits it on commas and expects exactly these four parts in this
					// order.
					String key = new StringBuilder(String.valueOf(discount_method)).append(",")
							.append(discountValue0).append(",").append(p.getId()).append(",")
							.append(p.getDiscount_project_no()).toString();
					discountPojList.add(new KeyValueEntry<String, String>(key,
							new StringBuilder(String.valueOf(p.getDiscount_project_name())).append(" (")
									.append(discountDes).append(")").toString()));
				}
			}
			if (!discountPojList.isEmpty()) {
				request.setAttribute("discountPojList", discountPojList);
			}
			WebUtil.showMainContentWithHead(L.get("menuVehicleDiscount"), "carparkVehicleDiscount", request, response);
		} else if ("queryList".equals(op)) {
			queryList(request, response);
		} else if ("doDiscount".equals(op)) {
			doDiscount(request, response);
		}
	}

	/**
	 * 获取车场配置的车辆同进入车场的优惠券优惠次数
	 */
	private int getDis_statry() {
		// Starts at 1, so a missing, empty or non-numeric strategy value allows one discount per
		// stay.
		int dis_statry = 1;
		String v = ServiceUtil.getServiceContext().getDBConfigCache()
				.getCarparkStrategyValue("CARPARK_DISCOUT_T_ACARAPARK");
		if (v != null && v.length() > 0) {
			try {
				dis_statry = Integer.parseInt(v);
			} catch (Exception e) {

			}
		}
		// Clamps the cap to 1..10: "0" gives 1, "25" gives 10 and "3" stays 3.
		if (dis_statry <= 0) {
			dis_statry = 1;
		} else if (dis_statry > 10) {
			dis_statry = 10;
		}
		return dis_statry;
	}

	private void queryList(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Dates from the request must match this pattern. A start or end time that fails to parse
		// is ignored, so that bound is simply not applied.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String enterPlate = request.getParameter("enterPlate");
		String enter_time_start = request.getParameter("enter_time_start");
		String enter_time_end = request.getParameter("enter_time_end");
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext()
				.getService(CommonDaoService.class);
		// Lists presence records for this carpark at area_level 1 only, in the order from the
		// request or newest entry first. Only the fields the table needs are fetched.
		SearchParam searchP = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class))
				.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId())
				.setOrerbySql(WebUtil.getOrderBy(request, "enter_time DESC")).addEQ("area_level", 1)
				.setQueryFields(new String[] { "id", "enter_record_no", "enter_plate_pic", "passport_number", "medium_type",
						"passport_type_no", "passport_type_name", "enter_time", "enter_car_type_no",
						"enter_car_type_name", "enter_plate", "enter_plate_source", "enter_car_pic",
						"enter_channel_name", "enter_host_no" });
		if (enter_time_start != null) {
			if ((enter_time_start = enter_time_start.trim()).length() > 0) {
				try {
					searchP.addGTE("enter_time", df.parse(enter_time_start));
				} catch (Exception e) {
				}
			}
		}
		if (enter_time_end != null) {
			if ((enter_time_end = enter_time_end.trim()).length() > 0) {
				try {
					searchP.addLTE("enter_time", df.parse(enter_time_end));
				} catch (Exception e) {
				}
			}
		}

		// The plate filter is untrimmed and matched with LIKE, while the passport type and car
		// type filters below are trimmed and must match exactly.
		if (enterPlate != null && enterPlate.length() > 0) {
			searchP.addLike("enter_plate", enterPlate);
		}
		String passport_type_no = request.getParameter("passport_type_no");
		String enter_car_type_no = request.getParameter("enter_car_type_no");
		if (passport_type_no != null) {
			if ((passport_type_no = passport_type_no.trim()).length() > 0) {
				searchP.addEQ("passport_type_no", passport_type_no);
			}
		}
		if (enter_car_type_no != null) {
			if ((enter_car_type_no = enter_car_type_no.trim()).length() > 0) {
				searchP.addEQ("enter_car_type_no", enter_car_type_no);
			}
		}
		// The cap is read once per request and compared against every row's discount count below.
		int dis_statry = getDis_statry();
		Pagination pagination = WebUtil.getPagination(request);
		List<Map<String, Object>> queryList = commonDaoService.selectList(searchP, pagination);
		DateFormat dfx = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,
				ServiceUtil.getServiceContext().getDateLocale());
		DateFormat dfx1 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
				ServiceUtil.getServiceContext().getDateLocale());
		if (queryList != null && !queryList.isEmpty()) {
			ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext()
					.getService(ApplicationService.class);
			for (Map<String, Object> dataMap : queryList) {
				String enter_plate_pic = (String) dataMap.get("enter_plate_pic");
				String hostNo = (String) dataMap.get("enter_host_no");
				// The stored picture path is replaced by a URI. The separate enter_plate_pic1 flag
				// is set from the raw path, so the page can tell whether a plate picture exists.
				dataMap.put("enter_plate_pic",
						WebUtil.getPicUri(request.getContextPath(), enter_plate_pic, hostNo, true));
				if (enter_plate_pic != null && enter_plate_pic.length() > 0) {
					dataMap.put("enter_plate_pic1", "1");
				}
				String enter_car_pic = (String) dataMap.get("enter_car_pic");
				dataMap.put("enter_car_pic", WebUtil.getPicUri(request.getContextPath(), enter_car_pic, hostNo, true));

				String passportNumber = (String) dataMap.get("passport_number");
				Integer mediumType = (Integer) dataMap.get("medium_type");
				Date enterTime = (Date) dataMap.get("enter_time");
				dataMap.put("enter_time_format", dfx.format(enterTime));
				// Loads the discounts already applied to this pass for this entry time. Each one
				// is rendered as an HTML list item with its time, project name and value
				// description.
				List<CarparkPassDiscount> discountList = applicationService.getPassDiscountList(passportNumber,
						mediumType, enterTime, null);
				int disocuntTimes = 0;
				int prepayTimes = 0;
				StringBuilder discountSbr = new StringBuilder();
				if (discountList != null && !discountList.isEmpty()) {
					for (CarparkPassDiscount d : discountList) {
						discountSbr.append("<li>[").append(dfx1.format(d.getDiscount_time())).append(']').append(' ')
								.append(d.getDiscount_project_name()).append("<br>").append('(')
								.append(d.getDiscount_value_des()).append(')').append("</li>");
						// Discounts with project number "0" and method 0 are also counted in
						// prepayTimes, but every discount, these included, adds to disocuntTimes
						// here.
						if ("0".equals(d.getDiscount_project_no())) {
							if (d.getDiscount_method() == 0) {
								++prepayTimes;
							}
						}
						++disocuntTimes;
					}
				}
				if (discountSbr.length() > 0) {
					dataMap.put("discountDes",
							new StringBuilder("<ol>").append(discountSbr.toString()).append("</ol>").toString());
				} else {
					dataMap.put("discountDes", L.get("noDiscount"));
				}
				dataMap.put("disocuntTimes", String.valueOf(disocuntTimes));
				dataMap.put("prepayTimes", String.valueOf(prepayTimes));
				// candiscount is "1" while the count is below the cap: with a cap of 2 and one
				// existing discount it is "1", and with two it is "0".
				dataMap.put("candiscount", String.valueOf(disocuntTimes < dis_statry ? 1 : 0));
			}
		}
		WebUtil.printTableListJson(request, response, queryList, pagination.getRecordsCount());
	}

	private void doDiscount(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String _record_id = request.getParameter("record_id");
		String record_no = request.getParameter("record_no");
		String drule = request.getParameter("drule");
		String selectTime = request.getParameter("selectTime");
		// Record id, record number and discount rule are required and trimmed. Any missing value
		// gets the generic 400 message and nothing is written.
		if (_record_id == null || (_record_id = _record_id.trim()).length() == 0 || record_no == null
				|| (record_no = record_no.trim()).length() == 0 || drule == null
				|| (drule = drule.trim()).length() == 0) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		// The rule must be the four-part key built for the dropdown. Part 2 is parsed only so that
		// a non-numeric id is rejected; the project itself is looked up by part 3, the project
		// number.
		String[] ruleInfo = drule.split(",");
		if (ruleInfo.length != 4) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		String proj_no = ruleInfo[3];
		Long record_id;
		int discoutMethod;
		try {
			record_id = Long.valueOf(_record_id);
			Long.valueOf(ruleInfo[2]);
			discoutMethod = Integer.parseInt(ruleInfo[0]);
		} catch (Exception ex) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext()
				.getService(CommonDaoService.class);
		CarparkDiscountProject discountProj = ServiceUtil.getServiceContext().getDBConfigCache()
				.getDiscountProjectMap().get(proj_no);
		if (discountProj == null) {
			WebUtil.printFinshJson(1, L.get("tipDiscountRuleError"), response);
			return;
		}
		// Only projects with use_type 2 or 3 can be applied from this page. Any other project gets
		// its own error message.
		if (discountProj.getUse_type() != 2 && discountProj.getUse_type() != 3) {
			WebUtil.printFinshJson(1, L.get("tipDiscountRuleApppError"), response);
			return;
		}

		// Rebuilds the method and value string exactly as the dropdown did. If the cached project
		// no longer matches what the page sent, the request is refused as a changed rule instead
		// of applying different terms.
		int discount_method = discountProj.getDiscount_method();
		int discount_valuex = discountProj.getDiscount_value();
		String discountValue0;
		if (discount_method == 3) {
			int hour = (discount_valuex << 8) >>> 24;
			int mins = (discount_valuex << 16) >>> 24;
			int secs = (discount_valuex << 24) >>> 24;
			StringBuilder sbr = new StringBuilder(16);
			if (hour < 10)
				sbr.append('0');
			sbr.append(hour).append(':');

			if (mins < 10)
				sbr.append('0');
			sbr.append(mins).append(':');
			if (secs < 10)
				sbr.append('0');
			sbr.append(secs);
			discountValue0 = sbr.toString();
		} else {
			discountValue0 = String.valueOf(discount_valuex);
		}
		if (discoutMethod != discount_method || !discountValue0.equals(ruleInfo[1])) {
			WebUtil.printFinshJson(1, L.get("tipDiscountRuleChangedError"), response);
			return;
		}

		int discountValue = discountProj.getDiscount_value();
		Date feeTime = null;
		// For method 3 the operator must choose a free-until time in yyyy-MM-dd HH:mm:ss. Other
		// methods use the project's value as it is.
		if (discount_method == 3) {
			if (selectTime == null || (selectTime = selectTime.trim()).length() == 0) {
				WebUtil.printFinshJson(1, L.get("labelPleaseSelectFreeDeadline"), response);
				return;
			}
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				feeTime = df.parse(selectTime);
			} catch (Exception ex) {
				WebUtil.printFinshJson(1, L.get("tipTimeFormatError"), response);
				return;
			}
		}
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		String tableName = commonDaoService.getTableName(CarparkPresenceRecord.class);
		SearchParam searchP = new SearchParam(tableName).addEQ("carpark_id", carpark_id).addEQ("area_level", 1)
				.addEQ("id", record_id).addEQ("enter_record_no", record_no);
		CarparkPresenceRecord record = commonDaoService.selectOne(searchP, CarparkPresenceRecord.class);
		if (record == null) {
			WebUtil.printFinshJson(1, L.get("tipVehicleParkingRecordNotFound"), response);
			return;
		}
		DateFormat dfx = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,
				ServiceUtil.getServiceContext().getDateLocale());
		if (feeTime != null) {
			// The deadline must be strictly after entry. The upper limit is 23:59:59 on the 27th
			// day after the entry day: an entry at 09:15 on day D allows deadlines up to 23:59:59
			// on D+27.
			if (!feeTime.after(record.getEnter_time())) {
				WebUtil.printFinshJson(1, L.get("tipFreeDeadlineError"), response);
				return;
			}
			Calendar cl = Calendar.getInstance();
			cl.setTime(record.getEnter_time());
			cl.set(Calendar.MILLISECOND, 0);
			cl.set(Calendar.MINUTE, 59);
			cl.set(Calendar.SECOND, 59);
			cl.set(Calendar.HOUR_OF_DAY, 23);
			cl.add(Calendar.DAY_OF_YEAR, 27);
			if (feeTime.after(cl.getTime())) {
				WebUtil.printFinshJson(1, L.get("tipFreeDeadlineError1", dfx.format(cl.getTime())), response);
				return;
			}

			// free deadline is stored as minutes since 2018-01-01 00:00:00
			cl.set(2018, 0, 1, 0, 0, 0);
			cl.set(Calendar.MILLISECOND, 0);
			// The same Calendar is reused and reset to the epoch. The millisecond difference is
			// truncated to whole minutes and cast to int, and this replaces the packed project
			// value as the stored discount value.
			int mins = (int) TimeUnit.MILLISECONDS.toMinutes(feeTime.getTime() - cl.getTimeInMillis());
			discountValue = mins;
		}
		int dis_statry = getDis_statry();
		ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext()
				.getService(ApplicationService.class);
		List<CarparkPassDiscount> discountList = applicationService.getPassDiscountList(record.getPassport_number(),
				record.getMedium_type(), record.getEnter_time(), null);
		int disocuntTimes = 0;
		// Unlike queryList, this count skips entries with a null method, value or time, and it
		// does not count prepay entries (project "0", method 0) toward the cap.
		if (discountList != null && !discountList.isEmpty()) {
			for (CarparkPassDiscount d : discountList) {
				if (d.getDiscount_method() != null && d.getDiscount_value() != null && d.getDiscount_time() != null) {
					if ("0".equals(d.getDiscount_project_no())) {
						if (d.getDiscount_method() == 0) {
							continue;
						}
					}
					++disocuntTimes;
				}
			}
		} else {
			discountList = new ArrayList<>(1);
		}

		// Refuses when the stay already has as many counted discounts as the cap, for example two
		// counted discounts with a cap of 2.
		if (disocuntTimes >= dis_statry) {
			WebUtil.printFinshJson(1, L.get("tipNumberOfTimesCapped"), response);
			return;
		}
		String userCode = null;
		String userName = null;
		String dutyNo = null;
		String hostNo = null;
		// The operator is taken from the logged-in client host first. Only when that gives no user
		// code does the code fall back to the logged-in management user, and duty and host numbers
		// default to "0" and the local host number.
		ClientHost clientHost = WebUtil.getLoginClientHost(request);
		if (clientHost != null) {
			userCode = clientHost.getUserCode();
			userName = clientHost.getUserName();
			dutyNo = clientHost.getDutyNo();
			hostNo = clientHost.getHostNo();
		}
		if (userCode == null || userCode.length() == 0) {
			CarparkUser user = WebUtil.getLoginManageUser(request);
			userCode = user.getUser_code();
			userName = user.getUser_name();
		}
		if (dutyNo == null || dutyNo.length() == 0)
			dutyNo = "0";
		if (hostNo == null || hostNo.length() == 0)
			hostNo = ServiceUtil.getServiceContext().getLocalHostNo();

		Date now = ServiceUtil.getNow();
		CarparkDiscountRecord discountRecord = new CarparkDiscountRecord();
		discountRecord.setDiscount_time(now);
		discountRecord.setEnter_record_no(record.getEnter_record_no());
		discountRecord.setPalte_number(record.getEnter_plate());
		discountRecord.setEnter_time(record.getEnter_time());
		discountRecord.setPassport_number(record.getPassport_number());
		discountRecord.setMedium_type(record.getMedium_type());
		// Discounts made here use "0" for coupon, order and merchant numbers, with merchant type 0
		// and source 1.
		discountRecord.setCoupon_no("0");
		discountRecord.setCoupon_order_no("0");
		discountRecord.setDiscount_project_no(discountProj.getDiscount_project_no());
		discountRecord.setDiscount_project_name(discountProj.getDiscount_project_name());
		discountRecord.setDiscount_merchant_type(0);
		discountRecord.setDiscount_merchant_no("0");
		discountRecord.setDiscount_merchant_name(Constants.getCarparkDisocuntMerchantName());
		discountRecord.setDiscount_method(discount_method);
		discountRecord.setDiscount_value(discountValue);
		discountRecord.setDiscount_source(1);
		discountRecord.setOperation_user_code(userCode);
		discountRecord.setOperation_user_name(userName);
		discountRecord.setCreated_time(now);
		discountRecord.setDiscount_value_des(applicationService.getDiscountValueDes(discountRecord.getDiscount_method(),
				discountRecord.getDiscount_value()));
		discountRecord.setPassport_type_no(record.getPassport_type_no());
		discountRecord.setPassport_type_name(record.getPassport_type_name());
		discountRecord.setCertificate_pic(null);
		discountRecord.setExit_time(null);
		discountRecord.setExit_record_no(null);
		discountRecord.setCarpark_id(carpark_id);
		discountRecord.setProject_id(ServiceUtil.getServiceContext().getProjectId());
		// The id comes from a local sequence before anything is inserted, so the discount number
		// can be built from it, for example id 512 gives "C512".
		long rdId = applicationService.createLocalRecordSeq("ck_carpark_discount_record_seq");
		discountRecord.setId(rdId);
		discountRecord.setDiscount_no(new StringBuilder("C").append(discountRecord.getId()).toString());
		CarparkPassDiscount d = new CarparkPassDiscount();
		// The pass-discount row is a property copy of the discount record, so both share the same
		// id, which is used for its dispatch tasks.
		JavaBeanTool.copyTo(discountRecord, d);
		LinkedList<CarparkDispatchTask> dispatchTaskList = new LinkedList<>();
		// Dispatch tasks are built for both rows by id, targeted at "ALL_HOSTS", and inserted in
		// the same transaction as the rows they refer to.
		dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(
				commonDaoService.getTableName(CarparkDiscountRecord.class), discountRecord.getId().toString(),
				"ALL_HOSTS"));
		dispatchTaskList.addAll(
				DispatchDataTaskUtil.createDispatchRecordByIdTaskList(commonDaoService.getTableName(CarparkPassDiscount.class),
						d.getId().toString(), "ALL_HOSTS"));
		// The two inserts and every task insert commit together. Any failure rolls all of them
		// back and rethrows, and the session is closed in every case.
		SqlSession sqlsession = commonDaoService.openSqlSession();
		try {
			commonDaoService.insert(sqlsession, discountRecord,
					commonDaoService.getTableName(CarparkDiscountRecord.class));
			commonDaoService.insert(sqlsession, d, commonDaoService.getTableName(CarparkPassDiscount.class));
			for (CarparkDispatchTask t : dispatchTaskList) {
				commonDaoService.insert(sqlsession, t);
			}
			sqlsession.commit();
		} catch (Exception ex) {
			sqlsession.rollback();
			throw ex;
		} finally {
			sqlsession.close();
		}
		// Dispatch runs only after the commit, so the tasks are processed after their rows are in
		// the database. On success the new discount number is returned with status 0.
		applicationService.asynTryRunDispatchTask(dispatchTaskList);
		++disocuntTimes;
		WebUtil.printFinshJson(0, discountRecord.getDiscount_no(), response);
	}
}
