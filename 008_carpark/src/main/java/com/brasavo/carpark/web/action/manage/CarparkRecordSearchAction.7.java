package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkAttribute;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkIllegalPassRecord;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.ExportService;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Action("/manage")
public class CarparkRecordSearchAction {
	
	/**
	 * Entry missing gives a notice, and exit missing gives an empty string because the vehicle is
	 * still parked. Otherwise the difference is truncated to whole minutes, for example 10:00:00
	 * to 11:30:59 gives 90.
	 */
	private String getParkingTimeLen(CarparkPassRecord cpr) {
		if(cpr.getEnter_time() == null)
			return L.get("noEntryRecord");
		if(cpr.getExit_time() == null) 
			return "";
		
		ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
		// The cast to int is safe for any realistic stay, since even a century is only about 52.6
		// million minutes.
		int time_len = (int) TimeUnit.MILLISECONDS.toMinutes(cpr.getExit_time().getTime() - cpr.getEnter_time().getTime());
		return appService.getTimeLenDes(time_len);
	}
	
	/**
	 * Uses the same source codes as getEnterPassInfo. Unlike entry, a missing exit plate is shown
	 * as the card number, and the modified label never names a user.
	 */
	private String getExitPassInfo(CarparkPassRecord cpr, String[] plate_label) {
		
		if(cpr.getExit_time() == null) 
			return null;	
		if(cpr.getExit_plate() == null || cpr.getExit_plate().length() == 0) {
			return L.get("cardNo") + ": "+ cpr.getPassport_number();
		}
		
		Integer exit_plate_source = cpr.getExit_plate_source();
		if(exit_plate_source == null)
			return null;
		
		if(exit_plate_source == 0) 
			return L.get("labelExitRecognition");
		if(exit_plate_source == 1) 
			return L.get("exitManualPass");
		if(exit_plate_source == 3)
			return "ETC";
		if(exit_plate_source == 2) {
			// plate_label is a one-element array used as an out-parameter, so the caller receives
			// the marked-up plate label along with the returned text. The caller must pass an
			// array of length at least 1.
			plate_label[0] = plate_label[0] + " [" +  L.get("labelModified") + "]";
			String exit_reg_plate = cpr.getExit_reg_plate();
			if(exit_reg_plate != null && exit_reg_plate.length() > 0) {
				return L.get("labelRecognition") + ": " + exit_reg_plate;
			} 
			String exit_obu_plate = cpr.getExit_obu_plate();
			if(exit_obu_plate != null && exit_obu_plate.length() > 0) {
				return "ETC: " + exit_obu_plate;
			}
			return L.get("exitManualPass");
		}
		if(exit_plate_source == 4) {
			plate_label[0] = plate_label[0] + " [" +  L.get("labelFuzzyMatch") + "]";
			String exit_reg_plate = cpr.getExit_reg_plate();
			if(exit_reg_plate != null && exit_reg_plate.length() > 0) {
				return L.get("labelRecognition") + ": " + exit_reg_plate;
			} 
			String exit_obu_plate = cpr.getExit_obu_plate();
			if(exit_obu_plate != null && exit_obu_plate.length() > 0) {
				return "ETC: " + exit_obu_plate;
			}
		}
			
		return null;
	}
	
	/**
	 * Source codes: 0 is recognition, 1 is manual pass, 2 is a modified plate, 3 is ETC, 4 is
	 * fuzzy match. A null or unknown source returns null, and so does a fuzzy match with neither a
	 * recognised nor an OBU plate. The caller has to handle null.
	 */
	private String getEnterPassInfo(CarparkPassRecord cpr, String[] plate_label) {
		if(cpr.getEnter_time() == null) 
			return L.get("noEntryRecord");	
		if(cpr.getEnter_plate() ==null || cpr.getEnter_plate().length() == 0) {
			return "";
		}
		
		Integer enter_plate_source = cpr.getEnter_plate_source();
		if(enter_plate_source == null)
			return null;
		
		if(enter_plate_source == 0) 
			return L.get("labelEntryRecognition");
		if(enter_plate_source == 1) 
			return L.get("entryManualPass");
		if(enter_plate_source == 3)
			return "ETC";
		// When a user name was stored, the label names who modified the plate; otherwise it falls
		// back to a generic manual-modify marker.
		if(enter_plate_source == 2) {
			String label = plate_label[0];
			if(cpr.getEnter_plate_modify_user_name() != null &&  cpr.getEnter_plate_modify_user_name().length() > 0) {
				label = label + "["+cpr.getEnter_plate_modify_user_name() + " "+L.get("labelModified")+"]";
			} else {
				label = label + "["+L.get("labelManualModify")+"]";
			}
			plate_label[0] = label;
			String enter_reg_plate = cpr.getEnter_reg_plate();
			if(enter_reg_plate != null && enter_reg_plate.length() > 0) {
				return L.get("labelRecognition") + ": " + enter_reg_plate;
			}
			String enter_obu_plate = cpr.getEnter_obu_plate();
			if(enter_obu_plate != null && enter_obu_plate.length() > 0) {
				return "ETC: " + enter_obu_plate;
			}
			return L.get("entryManualPass");
		}
		if(enter_plate_source == 4) {
			plate_label[0] = plate_label[0] + " [" +  L.get("labelFuzzyMatch") + "]";
			String enter_reg_plate = cpr.getEnter_reg_plate();
			if(enter_reg_plate != null && enter_reg_plate.length() > 0) {
				return L.get("labelRecognition") + ": " + enter_reg_plate;
			} 
			String enter_obu_plate = cpr.getEnter_obu_plate();
			if(enter_obu_plate != null && enter_obu_plate.length() > 0) {
				return "ETC: " + enter_obu_plate;
			}
		}
		return null;
	}
	
	@Permission(value = "[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuVehicleDepartureRecord}] - "
			+ "({permissionExport})")
	@Path(value = "/exportExitPassRecord.action")
	public void exportExitPassRecord(HttpServletRequest request,
			HttpServletResponse response) throws Exception { 	 	
		request.setAttribute("export", Boolean.TRUE);
		queryExitPassRecord(request, response);
	}
	
	@LeftMenu(order=314, name="{menuManualOpenGateRecord}", parent_name="{menuWebRecordQuery}")
	@Permission(value = "[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuManualOpenGateRecord}] - "
			+ "({permissionQuery})")
	@Path(value = "/queryManualOpenPoleRecord.action")
	public void queryManualOpenPoleRecord(HttpServletRequest request,
			HttpServletResponse response) throws Exception { 	 	
		request.setAttribute("queryPath", "/manage/queryManualOpenPoleRecord.action");
		request.setAttribute("exportPath", "/manage/exportManualOpenPoleRecord.action");
		request.setAttribute("reasonTitle", L.get("operationMode"));
		request.setAttribute("reasonSelectAll", L.get("allOperationModes"));		
		request.setAttribute("hasExportPermission", 
				WebUtil.hasPermission(request,(String) request.getAttribute("exportPath") ));
		
		List<KeyValueEntry<String, String>> list = new LinkedList<>();
	
		list.add(new KeyValueEntry<String, String>("0", L.get("softwareButtonOpenGate")));
		list.add(new KeyValueEntry<String, String>("1", L.get("remoteControlOpenGate")));	
		
		request.setAttribute("reasonsList", list);
		// Record type 0 is the manual gate-open type; the matching export action must pass the
		// same value, or the export will read a different set of rows than the page lists.
		hadleIllagePassRecord(0,request, response);
	}
	
	@Permission(value = "[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuManualOpenGateRecord}] - "
			+ "({permissionExport})")
	@Path(value = "/exportManualOpenPoleRecord.action")
	public void exportManualOpenPoleRecord(HttpServletRequest request, HttpServletResponse response) throws Exception { 	 	
		request.setAttribute("export", Boolean.TRUE);
		hadleIllagePassRecord(0, request, response);
	}
	
	@LeftMenu(order=315, name="{menuQuickReleaseRecord}", parent_name="{menuWebRecordQuery}")
	@Permission(value = "[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuQuickReleaseRecord}] - "
			+ "({permissionQuery})")
	@Path(value = "/querySpecialCarPassRecord.action")
	public void querySpecialCarPassRecord(HttpServletRequest request,
			HttpServletResponse response) throws Exception { 	 	
		request.setAttribute("queryPath", "/manage/querySpecialCarPassRecord.action");
		request.setAttribute("exportPath", "/manage/exportSpecialCarPassRecord.action");
		request.setAttribute("reasonTitle", L.get("labelType"));
		request.setAttribute("reasonSelectAll", L.get("allTypes"));
		
		request.setAttribute("hasExportPermission", 
				WebUtil.hasPermission(request,(String) request.getAttribute("exportPath") ));
		
		List<KeyValueEntry<String, String>> list = new LinkedList<>();
	
		Map<Integer, Map<String, CarparkAttribute>> attrTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getAttributeTypeMap();
		if(attrTypeMap != null) {
			// attribute type 4 holds the quick release types
			Map<String, CarparkAttribute> attrMap  = attrTypeMap.get(4);
			if(attrMap!=null) {
				for(CarparkAttribute attr : attrMap.values()) {
					list.add(new KeyValueEntry<String, String>(attr.getAttribute_key(), attr.getAttribute_value()));
				}
			}
		}
		
		request.setAttribute("reasonsList", list);
		// Record type 1 is the quick release type; exportSpecialCarPassRecord passes the same
		// value so the export matches this page.
		hadleIllagePassRecord(1,request, response);
	}
	
	@Permission(value = "[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuQuickReleaseRecord}] - "
			+ "({permissionExport})")
	@Path(value = "/exportSpecialCarPassRecord.action")
	public void exportSpecialCarPassRecord(HttpServletRequest request, HttpServletResponse response) throws Exception { 	 	
		request.setAttribute("export", Boolean.TRUE);
		hadleIllagePassRecord(1, request, response);
	}
	
	private void hadleIllagePassRecord(int record_type,HttpServletRequest request,
			HttpServletResponse response) throws Exception{
		// With no "op" the page shell is rendered; "query" returns one page of table JSON;
		// "showDetail" loads a single record. Any other value writes nothing.
		String op = request.getParameter("op");
		if(op == null) {
			request.setAttribute("select2Language", WebUtil.getSelect2Language());
			request.setAttribute("dataTableLanguage", WebUtil.getDataTableLanguage());
			
			Map<String, CarparkHost> hosMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
			request.setAttribute("hosMap", hosMap);
			
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			// Only users with role 1 or 2 in the current project and car park fill the operator
			// filter.
			List<CarparkUser> userList = commonDaoService.selectList(new SearchParam()
					.addINList("role_no", new String[] {"1", "2"})
					.addEQ("project_id", project_id)
					.addEQ("carpark_id", carpark_id)
					.setOrerbySql("role_no DESC,user_code"),
					CarparkUser.class,null);
			request.setAttribute("userList", userList);
			// The default range runs from today's midnight to now, for example 00:00:00 to
			// 14:25:07 on the same date. The end time is formatted before the fields are zeroed,
			// because the same Calendar is reused.
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			request.setAttribute("endTime", dateFormat.format(calendar.getTime()));
			calendar.set(Calendar.SECOND,0);
			calendar.set(Calendar.MINUTE,0);
			calendar.set(Calendar.HOUR_OF_DAY,0);
			calendar.set(Calendar.MILLISECOND,0);
			
			request.setAttribute("startTime", dateFormat.format(calendar.getTime()));
			
			Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
			if(channelMap != null) {
				request.setAttribute("channelMap", channelMap);
			}
			
			Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
			if(areaMap != null) {
				request.setAttribute("areaMap", areaMap);
			}
			
			
			WebUtil.showMainContentWithHead(record_type == 1?L.get("titleQuickReleaseRecord"):L.get("titleManualOpenGateRecord"),
					"report/illegalPassRecord", request, response);	
			return;
		}
		// An export request carries no "op" parameter, so the "export" request attribute is what
		// sends it here and not to the page-render branch above. If that attribute were dropped, a
		// direct export call would only render the page.
		if("query".equals(op) || request.getAttribute("export") != null) {
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkIllegalPassRecord.class));
			
			String start_pass_time = request.getParameter("start_pass_time");
			String end_pass_time   = request.getParameter("end_pass_time");
			// The parse pattern must match the format used for startTime and endTime, or a default
			// range posted back would fail to parse. Any other format throws a ParseException.
			if(start_pass_time != null && start_pass_time.length() > 0)
				sp.addGTE("pass_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start_pass_time));
			
			if(end_pass_time != null && end_pass_time.length() > 0)
				sp.addLTE("pass_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end_pass_time));
			
			setMutiSelect(sp,"area_no", request.getParameter("area_no"),String.class);
			setMutiSelect(sp,"channel_no", request.getParameter("channel_no"),String.class);
			setMutiSelect(sp,"host_no", request.getParameter("host_no"),String.class);
			setMutiSelect(sp,"reason_code", request.getParameter("reason_code"),String.class);
			setMutiSelect(sp,"op_user_code", request.getParameter("op_user_code"),String.class);
			sp.addEQ("record_type",record_type);
			
			if("query".equals(op)) {
				String defualtOrderBy = "pass_time desc";
				String sortBy = WebUtil.getOrderBy(request, defualtOrderBy);
				sp.setOrder_by(sortBy);
				Pagination pagination = WebUtil.getPagination(request);
				List<Map<String, Object>> dataList = commonDaoService.selectList(sp, pagination);
				
				// When the DAO returns null, the list is sized to 0, so an empty JSON table is
				// still printed.
				List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(dataList == null ? 0:dataList.size()); 
				if(dataList != null && !dataList.isEmpty()) {
					// Times are formatted as text in the car park's date locale, so the JSON
					// carries display strings, not Date objects.
					DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
							ServiceUtil.getServiceContext().getDateLocale());
					for(Map<String, Object> data : dataList) {
	
						String pic_path = (String) data.get("pic_path");
						String hostNo = (String) data.get("host_no");
						// The picture path is rewritten to a URI under the context path and the
						// record's host, and the same is done in showDetail.
						data.put("pic_path", getPicUri(request.getContextPath(), pic_path, hostNo, true));
						
						Date pass_time = (Date) data.get("pass_time");
						if(pass_time != null) {
							data.put("pass_time", dateFormat.format(pass_time));
						}
						String pass_plate = (String) data.get("pass_plate");
						if(pass_plate != null && pass_plate.length() > 0 ) {
							// "ManualPlateNumber" is a placeholder plate stored for manual passes,
							// and it is blanked so it never shows as a plate.
							if("ManualPlateNumber".equals(pass_plate)) {
								pass_plate = null;
							}
						}
						if(pass_plate == null)
							pass_plate = "";
						data.put("pass_plate", pass_plate);
						resultList.add(data);
					}
				}
				WebUtil.printTableListJson(request, response, resultList, pagination.getRecordsCount());
			} else {
				// A LinkedHashMap keeps insertion order, which sets the CSV column order.
				Map<String, String> headAtrrMap = new LinkedHashMap<>();
				headAtrrMap.put("pass_time", L.get("operationTime"));
				headAtrrMap.put("channel_name", L.get("labelLane"));
				headAtrrMap.put("area_name", L.get("labelParkingArea"));
				headAtrrMap.put("description", record_type == 1 ? L.get("labelType") : L.get("operationMode"));
				headAtrrMap.put("host_name", L.get("operationHost"));
				headAtrrMap.put("op_user_name", L.get("labelOperator"));
				
				ExportService exportService = (ExportService) ServiceUtil.getServiceContext().getService(ExportService.class);	
				// The content type and encoding must be set before getWriter, or the writer keeps
				// the container's default charset.
				response.setContentType("text/plain; charset="+ServiceUtil.getServiceContext().getLocaleCharacterEncoding());
				response.setCharacterEncoding(ServiceUtil.getServiceContext().getLocaleCharacterEncoding());
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				// A timestamped filename keeps repeated exports from overwriting each other in the
				// download folder, for example record_20240101093000.csv.
				response.addHeader("Content-Disposition","attachment;filename=record_"+ df.format(new Date()) + ".csv");
				response.setHeader("Pragma", "No-cache");
				response.setHeader("Cache-Control", "no-cache");
			    response.setDateHeader("Expires", 0);
			    
				PrintWriter out = response.getWriter();
				// The writer is closed even if the export throws, so the response is always
				// committed.
				try{
					exportService.exportIllegalRecordCsv(sp, headAtrrMap, out);
				} finally {
					out.close();
				}
			}
		} else if("showDetail".equals(op)) {
			// A missing or non-numeric id throws a NumberFormatException here, before any lookup
			// is made.
			Long id = Long.valueOf(request.getParameter("id"));
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkIllegalPassRecord.class));
			sp.addEQ("id", id);
			Map<String, Object> record = commonDaoService.selectOne(sp);
			if(record == null) { //记录不存在
				WebUtil.printFinshHtml(response, "404notfound");
				return;
			}
			
			String pic_path = (String) record.get("pic_path");
			String hostNo = (String) record.get("host_no");
			record.put("pic_path", getPicUri(request.getContextPath(), pic_path, hostNo, true));

			request.setAttribute("record", record);
			WebUtil.dispathTemplatePage("report/illegalPassRecord", request, response);
		}
	}	

};
