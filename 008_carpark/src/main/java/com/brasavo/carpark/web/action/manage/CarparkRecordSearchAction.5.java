package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCancelPassRecord;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkDiscountProject;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkMerchant;
import com.brasavo.carpark.dto.CarparkMerchantCouponProj;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.ExportService;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Action("/manage")
public class CarparkRecordSearchAction
{
	
	@Permission(value="[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuVehicleDepartureRecord}] - ({permissionQuery})")
	@LeftMenu(name="{menuVehicleDepartureRecord}", parent_name="{menuWebRecordQuery}", order=313)
	@Path(value="/queryExitPassRecord.action")
	public void queryExitPassRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String op = request.getParameter("op");
		// With no op, the search page is rendered and the filter options are loaded. Each filter
		// kind is handled by the op values below.
		if (op == null) {
			request.setAttribute("select2Language", WebUtil.getSelect2Language());
			request.setAttribute("dataTableLanguage", WebUtil.getDataTableLanguage());
			
			Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
			if(areaMap != null)
				request.setAttribute("areaMap", areaMap);
			
			Map<String, ChannelArea> channalAreaMap = ServiceUtil.getServiceContext()
					.getDBConfigCache().getChannelAreas();
			Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
			List<CarparkChannel> channelList = new ArrayList<CarparkChannel>();
			// Only channels that have at least one exit area are offered, so entry-only lanes
			// never appear in the exit-channel filter.
			if(channelMap != null && !channelMap.isEmpty()) {
				for(CarparkChannel ch : channelMap.values()) {
					// This assumes getChannelAreas() returns a map whenever the channel map is
					// non-empty. A null here throws a NullPointerException.
					ChannelArea cha = channalAreaMap.get(ch.getChannel_no());
					if(cha!= null && cha.getExitAreas() != null && !cha.getExitAreas().isEmpty())
						channelList.add(ch);
				}
			}
			request.setAttribute("channelList", channelList);
			
			Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext()
					.getDBConfigCache().getPassportTypeMap();
			
			if(passportTypeMap != null)
				request.setAttribute("passportTypeMap", passportTypeMap);
			
			Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext()
					.getDBConfigCache().getCarTypeMap();
			if(carTypeMap != null)
				request.setAttribute("carTypeMap", carTypeMap);
			
			// By default the range runs from 00:00:00 today up to the current time. endTime is
			// formatted before the fields are cleared, so it keeps the real time of day.
			Calendar cl = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			request.setAttribute("endTime", df.format(cl.getTime()));
			cl.set(Calendar.SECOND, 0);
			cl.set(Calendar.MINUTE, 0);
			cl.set(Calendar.HOUR_OF_DAY, 0);
			cl.set(Calendar.MILLISECOND, 0);
			request.setAttribute("startTime", df.format(cl.getTime()));
			
			//折扣商家
			CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			List<CarparkMerchant> merchantList = commonDaoService.selectList(new SearchParam().addEQ("merchant_type", 0), CarparkMerchant.class, null);
			// The list capacity is the merchants plus one for the fixed car-park entry with key
			// "0". That key is the one the "obtianPros" op treats specially.
			int counta = 1;
			if(merchantList != null && !merchantList.isEmpty())
				counta += merchantList.size();
			List<KeyValueEntry<String,String>> discountMerchantList = new ArrayList<KeyValueEntry<String,String>>(counta);
			discountMerchantList.add(new KeyValueEntry<String, String>("0", Constants.getCarparkDisocuntMerchantName()));
			if(merchantList != null && !merchantList.isEmpty())
			{
				for(CarparkMerchant t : merchantList)
					discountMerchantList.add(new KeyValueEntry<String, String>(t.getMerchant_no(), t.getMerchant_name()));
			}
			request.setAttribute("discountMerchantList", discountMerchantList);
			
			Map<String, CarparkHost> hosMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
			request.setAttribute("hosMap", hosMap);
			
			//获取操作员
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
			// Only users with role 1 or 2 in this project and car park are offered as operators.
			// They are ordered by role descending, then by user code.
			List<CarparkUser> userList = commonDaoService.selectList(
					new SearchParam().addINList("role_no", new String[] {"1", "2"})
					.addEQ("project_id", project_id)
					.addEQ("carpark_id", carpark_id)
					.setOrerbySql("role_no DESC,user_code"), CarparkUser.class, null);
			request.setAttribute("userList", userList);
			
			WebUtil.showMainContentWithHead(L.get("menuVehicleDepartureRecord"), "report/exitPassRecord", request, response);
			return;
		}
		
		
		// Export requests are recognised by the "export" request attribute, not a parameter, so
		// they enter this branch with any op value. Only an op of exactly "query" leads to paging;
		// every other value here ends in the totals or the CSV export.
		if("query".equals(op) || request.getAttribute("export") != null || "queryTotalMoney".equals(op)) {
			String record_des = request.getParameter("record_des");
			String discount_merchant_no = request.getParameter("discount_merchant_no");
			String discount_project_no = request.getParameter("discount_project_no");
			String start_exit_time = request.getParameter("start_exit_time");
			String end_exit_time = request.getParameter("end_exit_time");
			
			CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			String tableName = commonDaoService.getTableName(CarparkPassRecord.class);
			
			SearchParam sp = new SearchParam();
			// Both time bounds filter on pass_time and must be in the form yyyy-MM-dd HH:mm:ss. A
			// malformed value throws a ParseException out of the action.
			if(start_exit_time != null && start_exit_time.length() > 0)
				sp.addGTE("pass_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start_exit_time));
			if(end_exit_time != null && end_exit_time.length() > 0)
				sp.addLTE("pass_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end_exit_time));
			// Only departed vehicles are listed, so rows that have no exit_time are always
			// excluded.
			sp.addNotEQ("exit_time", null);
			
			String queryAttr1 = request.getParameter("queryAttr1");
			String queryValue1 = request.getParameter("queryAttr1_value");
			// The attribute name becomes a column in the LIKE filter, so it must look like an
			// identifier (a letter or underscore, then letters, digits or underscores). Otherwise
			// the text filter is skipped without an error.
			if(queryAttr1 != null && ((queryAttr1 = queryAttr1.trim()).length() > 0)
					&& queryAttr1.matches("[A-Za-z_][A-Za-z0-9_]*")
					&& queryValue1 != null && (queryValue1 = queryValue1.trim()).length() > 0) {
				// Quotes and ASCII spaces are removed from the value, so "ab 'c" is searched as
				// "abc".
				queryValue1 = queryValue1.replaceAll("\"", "").replaceAll("'", "").replaceAll(" ", "");
				
				// Plate searches are upper-cased and have ideographic (U+3000) and six-per-em
				// (U+2006) spaces removed too. If nothing is left, no plate filter is added at
				// all, so the query is not narrowed to an empty match.
				if("exit_plate".equals(queryAttr1)) {
					String plateKey = queryValue1.toUpperCase();
					plateKey = plateKey.replaceAll("\u3000", "");
					plateKey = plateKey.replaceAll(" ", "");
					plateKey = plateKey.replaceAll("\u2006", "");
					if(plateKey.length() > 0)
						sp.addLike(queryAttr1, plateKey);
				}else
					sp.addLike(queryAttr1, queryValue1);
			}
			
			String queryAttr2 = request.getParameter("queryAttr2");
			String start_money = request.getParameter("start_money");
			String end_money = request.getParameter("end_money");
			// The amount column is checked the same way. Each bound is rounded to 2 decimals
			// half-up, so "1.005" becomes 1.01. A bound that cannot be parsed is silently dropped,
			// and the other bound still applies.
			if(queryAttr2 != null && ((queryAttr2 = queryAttr2.trim()).length() > 0)
					&& queryAttr2.matches("[A-Za-z_][A-Za-z0-9_]*")) {
				queryAttr2 = queryAttr2.replaceAll("\"", "").replaceAll("'", "").replaceAll(" ", "");
				
				if(start_money != null && (start_money=start_money.trim()).length() > 0) {
					try{
						BigDecimal d1 = new BigDecimal(start_money).setScale(2, BigDecimal.ROUND_HALF_UP);
						sp.addGTE(queryAttr2, d1);
					}catch(Exception ex) {}
				}
				
				if(end_money != null && (end_money=end_money.trim()).length() > 0) {
					try{
						BigDecimal d2 = new BigDecimal(end_money).setScale(2, BigDecimal.ROUND_HALF_UP);
						sp.addLTE(queryAttr2, d2);
					}catch(Exception ex) {}
				}
			}
			
			setMutiSelect(sp, "area_no", request.getParameter("area_no"), String.class);
			setMutiSelect(sp, "exit_channel_no", request.getParameter("exit_channel_no"), String.class);
			setMutiSelect(sp, "passport_type_no", request.getParameter("passport_type_no"), String.class);
			setMutiSelect(sp, "exit_car_type_no", request.getParameter("exit_car_type_no"), String.class);
			setMutiSelect(sp, "exit_host_no", request.getParameter("exit_host_no"), String.class);
			setMutiSelect(sp, "exit_duty_user_code", request.getParameter("exit_duty_user_code"), String.class);
			
			if(discount_merchant_no != null && ((discount_merchant_no=discount_merchant_no.trim()).length() > 0))
				sp.addEQ("discount_merchant_no", discount_merchant_no);
			if(discount_project_no != null && ((discount_project_no=discount_project_no.trim()).length() > 0))
				sp.addEQ("discount_project_no", discount_project_no);
			
			boolean isCancelRecord = false;
			if(record_des != null && (record_des=record_des.trim()).length() > 0) {
				// A non-numeric record_des throws NumberFormatException here, and the request
				// fails. Values outside 1 to 12 add no filter.
				Integer recordDesType = Integer.valueOf(record_des);
				if(recordDesType != null) {
					if(recordDesType.intValue() == 1)
						sp.addEQ("enter_time", null);
					else if(recordDesType.intValue() == 2)
						sp.addEQ("record_state", 2);
					else if(recordDesType.intValue() == 3)
						sp.addEQ("enter_plate_source", 1);
					else if(recordDesType.intValue() == 4)
						sp.addEQ("enter_plate_source", 2);
					else if(recordDesType.intValue() == 5)
						sp.addEQ("enter_plate_source", 4);
					else if(recordDesType.intValue() == 6)
						sp.addEQ("exit_plate_source", 1);
					else if(recordDesType.intValue() == 7)
						sp.addEQ("exit_plate_source", 2);
					else if(recordDesType.intValue() == 8)
						sp.addEQ("exit_plate_source", 4);
					else if(recordDesType.intValue() == 9)
						sp.addNotEQ("certificate_pic", null);
					else if(recordDesType.intValue() == 10)
						sp.addNotEQ("remove_enter_time", null);
					else if(recordDesType.intValue() == 11) {
						// Code 11 switches the whole query to the cancel-record table instead of
						// adding a filter. It also sets isCancelRecord, which later picks the
						// export file name and labels every row as cancelled.
						tableName = commonDaoService.getTableName(CarparkCancelPassRecord.class);
						isCancelRecord = true;
					}else if(recordDesType.intValue() == 12)
						sp.addEQ("enter_plate_source", 5);
				}
			}
			
			// The table name is set only after the record_des switch, because code 11 may have
			// replaced it.
			sp.setTableName(tableName);
			
	
			if(!"query".equals(op)) {
				if("queryTotalMoney".equals(op)) {
					//查询总金额
					sp.setQueryFields(new String[] {
							"SUM(exit_should_charge) AS exit_should_charge_total",
							"SUM(period_multi_free) AS period_multi_free_total",
							"SUM(discount_money) AS discount_money_total",
							"SUM(already_paid) AS already_paid_total",
							"SUM(cash_pay) AS cash_pay_total",
							"SUM(deduct_money) AS deduct_money_total"
					});
					// If selectOne returns no row, an empty map is used. Then every total falls
					// back to MONEY_ZERO, so the JSON always carries all six keys as money
					// strings.
					Map<String, Object> totalMoneyMap = commonDaoService.selectOne(sp);
					if(totalMoneyMap == null)
						totalMoneyMap = new HashMap<String, Object>();
					//总收费
					for(String s : new String[]{"exit_should_charge_total", "period_multi_free_total", 
							"discount_money_total","already_paid_total", "cash_pay_total", "deduct_money_total"}) {
						BigDecimal d = (BigDecimal)totalMoneyMap.get(s);
						if(d == null)
							d = Constants.MONEY_ZERO;
						totalMoneyMap.put(s, ServiceUtil.getMoneyStr(d));
					}
					WebUtil.printFinshJson(0, "success", totalMoneyMap, response);
					return;
				}
				
				// The insertion order of this map sets the CSV column order. The keys must match
				// the column names the export service reads.
				Map<String,String> headAtrrMap = new LinkedHashMap<String,String>();
				headAtrrMap.put("enter_time", L.get("labelEntryTime"));
				headAtrrMap.put("enter_plate", L.get("entryPlateNumber"));
				headAtrrMap.put("enter_channel_name", L.get("labelEntryLane"));
				headAtrrMap.put("enter_host_name", L.get("entryHost"));
				headAtrrMap.put("enter_duty_user_name", L.get("entryOperator"));
				
				headAtrrMap.put("exit_time", L.get("labelExittime"));
				headAtrrMap.put("exit_plate", L.get("exitPlateNumber"));
				headAtrrMap.put("exit_plate_source", L.get("labelReleaseMethod"));
				headAtrrMap.put("exit_channel_name", L.get("labelExitLane"));
				headAtrrMap.put("exit_host_name", L.get("exitHost"));
				headAtrrMap.put("exit_duty_user_name", L.get("exitOperator"));
				headAtrrMap.put("exit_remark", L.get("labelRemark"));
				
				headAtrrMap.put("area_name", L.get("labelParkingArea"));
				headAtrrMap.put("passport_type_name", L.get("labelCardType"));
				headAtrrMap.put("exit_car_type_name", L.get("labelVehicle"));
				headAtrrMap.put("car_owner_name", L.get("carOwnerName"));
				headAtrrMap.put("car_owner_addr", L.get("carOwnerAddress"));
				headAtrrMap.put("exit_valid_date", L.get("expiryDate"));
				headAtrrMap.put("exit_balance", L.get("balance"));
				headAtrrMap.put("parkTimeLen", L.get("labelParkingDuration"));
				headAtrrMap.put("exit_fee_time_length", L.get("chargeTime"));
				headAtrrMap.put("exit_should_charge", L.get("labelChargeAmount"));
				headAtrrMap.put("period_multi_free", L.get("labelPeriodDiscount"));
				headAtrrMap.put("discount_money", L.get("labelDiscountAmount"));
				headAtrrMap.put("already_paid", L.get("labelAmountPaid"));
				headAtrrMap.put("cash_pay", L.get("labelExitCash"));
				headAtrrMap.put("deduct_money", L.get("labelExitDeduction"));
				
				
				ExportService exportService = (ExportService)ServiceUtil.getServiceContext()
							.getService(ExportService.class);
				
				response.setContentType("text/plain; charset="+ServiceUtil.getServiceContext().getLocaleCharacterEncoding());
				response.setCharacterEncoding(ServiceUtil.getServiceContext().getLocaleCharacterEncoding());
				SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMddHHmmss");
				// The file name has a yyyyMMddHHmmss stamp of the server time, for example
				// departureRecord_20240101120000.csv. The prefix depends on which table was
				// queried.
				String f = isCancelRecord ? "cancelRecord_" : "departureRecord_";
				response.addHeader("Content-Disposition", 
						new StringBuilder("attachment;filename=")
						.append(f)
						.append(df1.format(new Date())).append(".csv").toString());
				
				//防止ajax处理请求返回缓存了该页的cache
				response.setHeader("Pragma","No-cache");
		        response.setHeader("Cache-Control","no-cache");
		        response.setDateHeader("Expires", 0);
		        
				PrintWriter out = response.getWriter();
				// The writer is closed even if the export throws, so the response is always ended.
				try {
					exportService.exportExitRecordCsv(sp, headAtrrMap, out);
				}finally {
					out.close();
				}
				return;
			}
			
			// If the request gives no sort order, rows come newest pass_time first.
			String sortBy = WebUtil.getOrderBy(request, "pass_time DESC");	
			sp.setOrder_by(sortBy);
			Pagination p = WebUtil.getPagination(request);
			
			List<Map<String,Object>> dataList = commonDaoService.selectList(sp, p);
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>> (dataList == null ? 0 : dataList.size());
			if(dataList != null && !dataList.isEmpty()) {
				ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext()
						.getService(ApplicationService.class);
				for(Map<String,Object> data : dataList) {
					Date enter_time = (Date)data.get("enter_time");
					Date exit_time = (Date)data.get("exit_time");
					if(exit_time != null && enter_time != null) {
						// A negative duration, where exit is before entry, is clamped to 0.
						// Durations are cut down to whole minutes, so 59.9 seconds shows "less
						// than 1 minute".
						long parkingTimeLen = exit_time.getTime() - enter_time.getTime();
						if(parkingTimeLen < 0)
							parkingTimeLen = 0;
						parkingTimeLen = TimeUnit.MILLISECONDS.toMinutes(parkingTimeLen);
						if(parkingTimeLen < 1)
							data.put("parkingTimeDes", L.get("less1Mins"));
						else
							data.put("parkingTimeDes", appService.getTimeLenDes((int)parkingTimeLen));
					}else
						data.put("parkingTimeDes", "");
					
					String exit_plate_pic = (String)data.get("exit_plate_pic");
					String hostNo = (String)data.get("exit_host_no");
					// The plate picture URI is built from the exit host. Entry-side pictures are
					// not resolved in the list view.
					data.put("exit_plate_pic", getPicUri(request.getContextPath(), exit_plate_pic, hostNo, true));
					
					//出车牌号来源
					Integer exit_plate_source = (Integer)data.get("exit_plate_source");
					String exitPlate = (String)data.get("exit_plate");
					String passDesx = null;
					// A source label is shown only when an exit plate exists. Source 5 and unknown
					// codes give an empty label.
					if(exit_plate_source != null && exitPlate != null && exitPlate.length() > 0)
					{
						if(exit_plate_source.intValue() == 0)
							passDesx = L.get("labelExitRecognition");
						else if(exit_plate_source.intValue() == 1)
							passDesx = L.get("exitManualPass");
						else if(exit_plate_source.intValue() == 2)
							passDesx = L.get("modifyExitPlateNumber");
						else if(exit_plate_source.intValue() == 3)
							passDesx = "Exit ETC";
						else if(exit_plate_source.intValue() == 4)
							passDesx = L.get("exitFuzzyMatch");
						else if(exit_plate_source.intValue() == 5)
							passDesx = "";
					}
					if(passDesx == null)
						passDesx = "";
					data.put("pass_desx", passDesx);
					
					//出场记录说明
					String recordDes = null;
					if(isCancelRecord)
						recordDes = L.get("labelCancelled");
					else {
						// Precedence is cancelled, then manually removed entry, then missing
						// entry, then plate mismatch (state 2), then entry source. The entry
						// source is used only when no certificate picture exists.
						if(data.get("remove_enter_time") != null)
							recordDes = L.get("labelManuallyDeleteParkingRecord");
						else if(data.get("enter_time") == null)
							recordDes = L.get("noEntryRecord");
						else {
							Integer record_state = (Integer)data.get("record_state");
							if(record_state != null && record_state.intValue() == 2) {
								recordDes = L.get("inconPlateNumber");
								
								Integer enter_plate_source = (Integer)data.get("enter_plate_source");
								if(enter_plate_source != null) {
									if(enter_plate_source.intValue() == 1)
										recordDes = new StringBuilder(String.valueOf(recordDes)).append("<br>").append(L.get("entryManualPass")).toString();
									else if(enter_plate_source.intValue() == 2)
										recordDes = new StringBuilder(String.valueOf(recordDes)).append("<br>").append(L.get("modifyEntryPlateNumber")).toString();
									else if(enter_plate_source.intValue() == 4)
										recordDes = new StringBuilder(String.valueOf(recordDes)).append("<br>").append(L.get("entryFuzzyMatch")).toString();
									else if(enter_plate_source.intValue() == 5)
										recordDes = "";
									else if(enter_plate_source.intValue() == 3)
										recordDes = new StringBuilder(String.valueOf(recordDes)).append("<br>Entry ETC").toString();
									else if(enter_plate_source.intValue() == 0)
										recordDes = new StringBuilder(String.valueOf(recordDes)).append("<br>").append(L.get("labelEntryRecognition")).toString();
								}
							}else {
								String certificate_pic = (String)data.get("certificate_pic");
								if(certificate_pic == null || certificate_pic.length() <= 0) {
									Integer enter_plate_source = (Integer)data.get("enter_plate_source");
									if(enter_plate_source != null) {
										if(enter_plate_source.intValue() == 1)
											recordDes = L.get("entryManualPass");
										else if(enter_plate_source.intValue() == 2)
											recordDes = L.get("modifyEntryPlateNumber");
										else if(enter_plate_source.intValue() == 4)
											recordDes = L.get("entryFuzzyMatch");
										else if(enter_plate_source.intValue() == 5)
											recordDes = "";
										else if(enter_plate_source.intValue() == 3)
											recordDes = "Entry ETC";
										else if(enter_plate_source.intValue() == 0)
											recordDes = L.get("labelEntryRecognition");
									}
								}
							}
						}
						if(recordDes == null)
							recordDes = "";
					}
					
					data.put("record_des", recordDes);
					
					// The dates are formatted after the duration and description are computed,
					// because those steps need Date objects rather than strings.
					DateFormat df1 = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
							ServiceUtil.getServiceContext().getDateLocale());
					if(enter_time != null)
						data.put("enter_time", df1.format(enter_time));
					Date pass_time = (Date)data.get("pass_time");
					if(pass_time != null)
						data.put("pass_time", df1.format(pass_time));
					if(exit_time != null)
						data.put("exit_time", df1.format(exit_time));
					
					resultList.add(data);
				}
			}
				
			WebUtil.printTableListJson(request, response, resultList, p.getRecordsCount());
			return;
		}
		
			
		if("obtianPros".equals(op)) {
			String discount_merchant_no = request.getParameter("discount_merchant_no");
			// An empty or missing merchant number ends the request with no response body.
			if(discount_merchant_no == null || discount_merchant_no.length() == 0)
				return;
			
			CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			List<KeyValueEntry<String, String>> proList = new LinkedList<KeyValueEntry<String, String>>();
			// Merchant "0" is the car park itself. Its options are the cached discount projects
			// plus a fixed "certificates_free" entry. Other merchants list their coupon projects
			// from the database.
			if("0".equals(discount_merchant_no)) {
				Map<String, CarparkDiscountProject> dmap = ServiceUtil
						.getServiceContext().getDBConfigCache().getDiscountProjectMap();
				if(dmap != null && !dmap.isEmpty()) {
					for(CarparkDiscountProject p : dmap.values()) {
						proList.add(new KeyValueEntry<String, String>(p.getDiscount_project_no(), p.getDiscount_project_name()));
					}
				}
				proList.add(new KeyValueEntry<String, String>("certificates_free", "Free ID capture"));
			}else{
				List<CarparkMerchantCouponProj> proList0 = commonDaoService.selectList(new SearchParam().addEQ("merchant_no", discount_merchant_no), 
						CarparkMerchantCouponProj.class, null);
				if(proList0 != null && !proList0.isEmpty()) {
					for(CarparkMerchantCouponProj p : proList0) {
						proList.add(new KeyValueEntry<String, String>(p.getCoupon_proj_no(), p.getCoupon_proj_name()));
					}
				}
			}
			
			Map<String,Object> dataMap = new HashMap<String, Object>();
			dataMap.put("proList", proList);
			WebUtil.printFinshJson(0, "Success", dataMap, response);
			return;
		}
			
		
			
		if("showDetail".equals(op)) {
			// A missing or non-numeric id throws NumberFormatException.
			Long id = Long.valueOf(request.getParameter("id"));
			CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			String tableName = commonDaoService.getTableName(CarparkPassRecord.class);
			
			boolean canceled = "1".equals(request.getParameter("cancelRecord"));
			if(canceled)
				tableName = commonDaoService.getTableName(CarparkCancelPassRecord.class);
			SearchParam sp = new SearchParam(tableName);
			sp.addEQ("id", id);
			Map<String,Object> record = commonDaoService.selectOne(sp);
			if(record == null) {
				WebUtil.printFinshHtml(response, "404notfound");
				return;
			}
			
			String enter_car_pic = (String)record.get("enter_car_pic");
			String enter_plate_pic = (String)record.get("enter_plate_pic");
			String hostNo = (String)record.get("enter_host_no");
			// Car pictures always get a URI, even when empty. Plate pictures are replaced only
			// when present. Entry pictures use the entry host and exit pictures the exit host.
			record.put("enter_car_pic", getPicUri(request.getContextPath(), enter_car_pic, hostNo, true));
			if(enter_plate_pic != null && enter_plate_pic.length() > 0)
				record.put("enter_plate_pic", getPicUri(request.getContextPath(), enter_plate_pic, hostNo, false));
			
			String exit_car_pic = (String)record.get("exit_car_pic");
			String exit_plate_pic = (String)record.get("exit_plate_pic");
			hostNo = (String)record.get("exit_host_no");
			record.put("exit_car_pic", getPicUri(request.getContextPath(), exit_car_pic, hostNo, true));
			if(exit_plate_pic != null && exit_plate_pic.length() > 0)
				record.put("exit_plate_pic", getPicUri(request.getContextPath(), exit_plate_pic, hostNo, false));
			
			String certificate_pic = (String)record.get("certificate_pic");
			if(certificate_pic != null && certificate_pic.length() > 0)
				record.put("certificate_pic", getPicUri(request.getContextPath(), certificate_pic, hostNo, true));
			
			JavaBeanMap jbm = new JavaBeanMap(record);
			CarparkPassRecord passRecord = (CarparkPassRecord)jbm.toJavaBean(CarparkPassRecord.class);
			// The one-element arrays let the helper methods return a changed plate label next to
			// their main result. The label is copied back only when the plate is not null.
			String[] enterPlateLabel = new String[] {passRecord.getEnter_plate()};
			record.put("enter_pass_info", getEnterPassInfo(passRecord, enterPlateLabel));
			if(passRecord.getEnter_plate() != null)
				record.put("enter_plate", enterPlateLabel[0]);
			
			String[] exitPlateLabel = new String[] {passRecord.getExit_plate()};
			record.put("exit_pass_info", getExitPassInfo(passRecord, exitPlateLabel));
			if(passRecord.getExit_plate() != null)
				record.put("exit_plate", exitPlateLabel[0]);
			
			record.put("parkingTimeLen", getParkingTimeLen(passRecord));//在场时长
			record.put("exceptionInfo", getExceptionInfo(passRecord));
			record.put("carInfo", getCarInfo(passRecord));
			
			// The charge, discount and payment lines are built only for area level 1 records.
			if(passRecord.getArea_level() != null && passRecord.getArea_level().intValue() == 1) {
				String[] lineTip = new String[1];
				String line1 = getChageInfo(passRecord, lineTip);
				if(line1 != null && line1.length() > 0)
					record.put("line1", line1);
				if(lineTip[0] != null && lineTip[0].length() > 0)
					record.put("lineTip1", lineTip[0]);
				
				if(passRecord.getPeriod_multi_start() != null
						&& passRecord.getNext_period_multi_cur() != null)
					record.put("line2", getPeriodChageInfo(passRecord));
				
				//优惠信息
				if(passRecord.getDiscount_times() != null && passRecord.getDiscount_times() > 0) {
					// A single discount is described from the record's own fields. More than one
					// goes through the separate discount list.
					if(passRecord.getDiscount_times().intValue() == 1)
						record.put("line3", getDicountInfo(passRecord));
					else {
						String line3 = getDiscountListDes(getDiscoutList(passRecord));
						if(line3 != null && line3.length() > 0)
							record.put("line3", line3);
					}
				}
				
				//已缴费信息
				if(passRecord.getAlready_paid() != null && passRecord.getAlready_paid().doubleValue() > 0.0) {
					// Payment details are shown only when the paid amount is above zero. Exactly
					// one payment uses the record's fields, and otherwise the transaction list is
					// used.
					if(passRecord.getAlready_paid_times() != null && passRecord.getAlready_paid_times().intValue() == 1)
						record.put("line4", getSelfPayInfo(passRecord));
					else {
						String line4 = getSelfPayListDes(getTranscaList(passRecord));
						if(line4 != null && line4.length() > 0)
							record.put("line4", line4);
					}
				}
			}
			
			// A manually removed parking record shows up as no entry time plus a
			// remove_enter_time. The removal note uses the original entry time from that field.
			if(passRecord.getEnter_time() == null && passRecord.getRemove_enter_time() != null) {
				//停车记录已被手工删除
				DateFormat df1 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
						ServiceUtil.getServiceContext().getDateLocale());
				StringBuilder sbr = new StringBuilder(128);
				sbr.append(L.get("logDeleteParkingRecord", passRecord.getRemove_user_name())).append("! ");
				if(passRecord.getPass_plate() != null && passRecord.getPass_plate().length() > 0)
					sbr.append(L.get("entryPlateNumber")).append(": ").append(passRecord.getPass_plate()).append(", ");
				sbr.append(new StringBuilder(String.valueOf(L.get("labelEntryTime"))).append(": ").toString())
					.append(df1.format(passRecord.getRemove_enter_time()));
				if(passRecord.getRemove_op_time() != null)
					sbr.append(new StringBuilder(", ").append(L.get("labelDeleteTime")).append(": ").toString())
						.append(df1.format(passRecord.getRemove_op_time()));
				record.put("line5", sbr.toString());
			}
			
			if(canceled)//作废记录
				record.put("line6", L.get("tipRecordInvalidCauseCancel"));
			
			request.setAttribute("record", record);
			WebUtil.dispathTemplatePage("report/exitPassRecord", request, response);
			return;
		}
	}
		
}
