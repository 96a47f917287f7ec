/*
 * Serves the parking-duration query screen, choosing its behaviour from the "op" request
 * parameter. With no op it renders the page, seeded with a default time window and the cached
 * area, passport-type and car-type maps. With op "query" it validates a time window and optional
 * filters, asks CarparkCommonService for a paged list, masks the owner fields and writes table
 * JSON. With op "queryDetail" it validates the window and a plate number and returns the detail
 * rows as JSON under "data". Each branch writes its own response and returns at once.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.CarparkCommonService;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 停车场公共查询统计Action..<br> 
 * 
 */
@Action(value="/manage")
public class CarparkCommonSearchAction {
	
	/**
	 * 查询停车超时车辆.<br>
	 * @param request
	 * @param response
	 * @throws Exception
	 * 
	 */
	@Permission(value="查询与统计-记录查询-车辆停车时长查询")
	@LeftMenu(name="车辆停车时长查询", parent_name="{menuWebRecordQuery}", order=314)
	@Path(value="/queryParkingDuration.action")	
	public void queryParkingDuration(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A missing op means the page itself is being opened; the two query branches below are
		// matched by exact string value.
		String op = request.getParameter("op");
		if (op == null) {	
			// 进入车辆停车时长查询界面,缺省开始时间为前一天零点，结束时间为当前时间
			Calendar cl = Calendar.getInstance(); 
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			request.setAttribute("endTime",  df.format(cl.getTime()));
			// The end time is formatted first because the following calls change the same
			// Calendar; at 15:30 today this yields an end of now and a start of 00:00:00
			// yesterday.
			cl.set(Calendar.SECOND, 0);  
	        cl.set(Calendar.MINUTE, 0);  
	        cl.set(Calendar.HOUR_OF_DAY, 0);  
	        cl.set(Calendar.MILLISECOND, 0);  
	        cl.add(Calendar.DAY_OF_YEAR, -1);
	        request.setAttribute("startTime", df.format(cl.getTime()));  			
			// Each map is set on the request only when the cache returns one, so the view sees no
			// attribute rather than a null value.
			Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
			if (areaMap != null) {
				request.setAttribute("areaMap", areaMap);
			}
			Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
			if (passportTypeMap != null) {
				request.setAttribute("passportTypeMap", passportTypeMap);
			}	
			Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
			if (carTypeMap != null) {
				request.setAttribute("carTypeMap", carTypeMap);
			}						
			WebUtil.showMainContentWithHead("车辆停车时长查询", "report/parkingDurationQuery", request, response);
			return;
		}
		if ("query".equals(op)) {
			// 根据时间段、车牌号、通行证类型、车辆类型、区域、车主姓名、车主地址、起始停车时长（天数或小时）查询
			String q_time_begin = request.getParameter("q_time_begin");
			String q_time_end = request.getParameter("q_time_end");
			String q_passport_type_no = request.getParameter("q_passport_type_no");
			String q_car_type_no = request.getParameter("q_car_type_no");
			String q_area_no = request.getParameter("q_area_no");
			String q_plate_number = request.getParameter("q_plate_number");
			String q_parking_duration_begin = request.getParameter("q_parking_duration_begin");
			String q_parking_duration_end = request.getParameter("q_parking_duration_end");
			String q_carowner_name = request.getParameter("q_carowner_name");
			String q_carowner_addr = request.getParameter("q_carowner_addr");
			String q_unit = request.getParameter("q_unit");
			// The trimmed value is written back, so the same text is both parsed here and echoed
			// into every result row later.
			if (q_time_begin == null || (q_time_begin = q_time_begin.trim()).length() == 0) {
				WebUtil.printFinshJson(1, "缺少查询开始时间", response);
				return;
			}
			if (q_time_end == null || (q_time_end = q_time_end.trim()).length() == 0) {
				WebUtil.printFinshJson(1, "缺少查询结束时间", response);
				return;
			}
			Date time_begin, time_end;
			// A new formatter is built per request because SimpleDateFormat is not thread-safe;
			// its default lenient parsing rolls out-of-range fields over instead of rejecting
			// them.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				time_begin = df.parse(q_time_begin);
				time_end = df.parse(q_time_end);
			} catch (Exception ex) {
			    WebUtil.printFinshJson(1, "时间格式错误", response); 
			    return;
			}	
			// Equal start and end times are accepted; only an end strictly before the start is
			// rejected.
			if (time_end.before(time_begin)) {
			    WebUtil.printFinshJson(1, "时间范围错误，开始时间大于结束时间", response); 
			    return;
			}
			// A blank or non-numeric bound is swallowed and stays null, so that side of the
			// duration range is simply not passed as a limit.
			Long parking_duration_begin = null;
			Long parking_duration_end = null;
			try {
				if (q_parking_duration_begin != null && (q_parking_duration_begin = q_parking_duration_begin.trim()).length() > 0) {
					parking_duration_begin = Long.valueOf(q_parking_duration_begin);
				}
			} catch (Exception ex) {
				// ignore
			}
			try {
				if (q_parking_duration_end != null && (q_parking_duration_end = q_parking_duration_end.trim()).length() > 0) {
					parking_duration_end = Long.valueOf(q_parking_duration_end);
				}
			} catch (Exception ex) {
				// ignore
			}
			// Scales the bounds by unit: 2 with "days" becomes 2 × 24 × 60 = 2880, 3 with "hours"
			// becomes 180; any other q_unit passes the numbers on unchanged.
			if ("days".equals(q_unit)) {
				if (parking_duration_begin != null) {
					parking_duration_begin = parking_duration_begin * 24L * 60L;
				}
				if (parking_duration_end != null) {
					parking_duration_end = parking_duration_end * 24L * 60L;
				}
			} else if ("hours".equals(q_unit)) {
				if (parking_duration_begin != null) {
					parking_duration_begin = parking_duration_begin * 60L;
				}
				if (parking_duration_end != null) {
					parking_duration_end = parking_duration_end * 60L;
				}
			}
			// Only these four code-like filters are trimmed; the owner name and address go to the
			// service exactly as received.
			if (q_plate_number != null) {
				q_plate_number = q_plate_number.trim();
			}
			if (q_passport_type_no != null) {
				q_passport_type_no = q_passport_type_no.trim();
			}			
			if (q_area_no != null) {
				q_area_no = q_area_no.trim();
			}
			if (q_car_type_no != null) {
				q_car_type_no = q_car_type_no.trim();
			}
			// The same Pagination object is handed to the query, and its record count is read
			// after the call to build the table response.
			Pagination pagination = WebUtil.getPagination(request);
			CarparkCommonService carparkCommonService = ServiceUtil.getServiceContext().getService(CarparkCommonService.class);
			List<Map<String, String>> queryList = 
                    carparkCommonService.queryParkingExceedCars(time_begin, time_end, parking_duration_begin, parking_duration_end,
                            q_plate_number, true, q_area_no, q_passport_type_no, q_car_type_no, q_carowner_name, q_carowner_addr, pagination, null);
            final String str_carOwnerNameStr = "carOwnerName";             
            final String str_carOwnerAddrStr = "carOwnerAddr";
            final String car_owner_name_str = "car_owner_name";
            final String addressStr = "address";
            final String queryBeginTime = "queryBeginTime"; 
            final String queryEndTime = "queryEndTime";               
               // Rows are rewritten in place: the owner name and address are replaced by the
               // values getWebSensitiveValue returns for the "car_owner_name" and "address" field
               // kinds.
               if ((queryList != null) && (!queryList.isEmpty())) {
                   for (Map<String, String> row:queryList) {
                       row.put(str_carOwnerNameStr, ServiceUtil.getServiceContext().getHideSensitiveInfo().getWebSensitiveValue(
                               car_owner_name_str, row.get(str_carOwnerNameStr), request));
                                row.put(str_carOwnerAddrStr, ServiceUtil.getServiceContext().getHideSensitiveInfo().getWebSensitiveValue(
                               addressStr, row.get(str_carOwnerAddrStr), request));
                      // show query start time and end time 
                       row.put(queryBeginTime, q_time_begin);
                       // Every row carries the trimmed query window, so the client can issue the
                       // matching detail request for that row.
                       row.put(queryEndTime, q_time_end);                                  
                   }
               }		
			// A null list is handed on unchanged; only the masking loop above is skipped for it.
			WebUtil.printTableListJson(request, response, queryList, pagination.getRecordsCount());
			return;
		} else if ("queryDetail".equals(op)) {
			//  根据查询时间(起始时间和结束时间)，车牌号 ，区域编码
			String q_time_begin = request.getParameter("q_time_begin");
			String q_time_end = request.getParameter("q_time_end");
			String q_area_no = request.getParameter("q_area_no");
			String q_plate_number = request.getParameter("q_plate_number");
			if (q_time_begin == null || (q_time_begin = q_time_begin.trim()).length() == 0) {
				WebUtil.printFinshJson(1, "缺少查询开始时间", response);
				return;
			}
			if (q_time_end == null || (q_time_end = q_time_end.trim()).length() == 0) {
				WebUtil.printFinshJson(1, "缺少查询结束时间", response);
				return;
			}
			Date time_begin, time_end;
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				time_begin = df.parse(q_time_begin);
				time_end = df.parse(q_time_end);
			} catch (Exception ex) {
			    WebUtil.printFinshJson(1, "时间格式错误", response); 
			    return;
			}	
			if (time_end.before(time_begin)) {
			    WebUtil.printFinshJson(1, "时间范围错误，开始时间大于结束时间", response); 
			    return;
			}
			// The plate number is required here, while the area code stays optional and is passed
			// through without trimming.
			if (q_plate_number == null || q_plate_number.length() == 0) {
				WebUtil.printFinshJson(1, "缺少车牌号", response);
				return;
			}
			CarparkCommonService carparkCommonService = ServiceUtil.getServiceContext().getService(CarparkCommonService.class);
			// The detail query takes no Pagination, so all matching rows in the window come back
			// in one response.
			List<Map<String, Object>> dList = carparkCommonService.queryParkingExceedCarDetail(time_begin, time_end, q_plate_number, q_area_no, true);
			Map<String, Object> rMap = new HashMap<String, Object>();
			// The rows are wrapped under "data" and serialized with Gson, then written through the
			// overload of printFinshJson that takes ready-made JSON.
			rMap.put("data", dList);
			String json = GsonBuilder.create().toJson(rMap);
			WebUtil.printFinshJson(response, json);
			return;
		}		
	}	

}
