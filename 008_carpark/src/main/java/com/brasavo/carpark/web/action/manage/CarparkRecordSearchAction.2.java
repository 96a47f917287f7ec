package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.ExportService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.vo.ClientHost;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Action("/manage")
public class CarparkRecordSearchAction {
	@Permission("[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuParkingRecord}] - ({permissionQuery})")
	@LeftMenu(name = "{menuParkingRecord}", parent_name = "{menuWebRecordQuery}", order = 311)
	@Path("/queryPresenceRecord.action")
	public void queryPresenceRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String op = request.getParameter("op");
		if (op == null) {
			request.setAttribute("select2Language", WebUtil.getSelect2Language());
			request.setAttribute("dataTableLanguage", WebUtil.getDataTableLanguage());

			Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
			if (areaMap != null)request.setAttribute("areaMap", areaMap);
			Map<String, ChannelArea> channalAreaMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();
			Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
			List<CarparkChannel> channelList = new ArrayList<CarparkChannel>();
			if (channelMap != null && !channelMap.isEmpty()) {
				ChannelArea cha;
				for (CarparkChannel ch : channelMap.values()) {
					cha = channalAreaMap.get(ch.getChannel_no());
					if (cha != null && cha.getEnterAreas() != null && !cha.getEnterAreas().isEmpty()) {
						channelList.add(ch);
					}
				}
			}
			request.setAttribute("channelList", channelList);
			Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache()
					.getPassportTypeMap();
			if (passportTypeMap != null)request.setAttribute("passportTypeMap", passportTypeMap);
			Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
			if (carTypeMap != null)request.setAttribute("carTypeMap", carTypeMap);

			WebUtil.showMainContentWithHead(L.get("menuParkingRecord"), "report/presenceRecord", request,
					response);
		} else if (("query".equals(op) || request.getAttribute("export")!=null || request.getAttribute("removeByQuery")!=null)) {
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class));

			String queryAttr1 = request.getParameter("queryAttr1");// 查询属性1
			String queryValue1 = request.getParameter("queryAttr1_value");// 查询属性1的值
			String start_enter_time = request.getParameter("start_enter_time");
			String end_enter_time = request.getParameter("end_enter_time");

			if (start_enter_time != null && start_enter_time.length() > 0) {
				sp.addGTE("enter_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start_enter_time));
			}
			if (end_enter_time != null && end_enter_time.length() > 0) {
				sp.addLTE("enter_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end_enter_time));
			}
			this.setMutiSelect(sp, "area_no", request.getParameter("area_no"), String.class);
			this.setMutiSelect(sp, "enter_channel_no", request.getParameter("enter_channel_no"), String.class);

			this.setMutiSelect(sp, "passport_type_no", request.getParameter("passport_type_no"), String.class);
			this.setMutiSelect(sp, "enter_car_type_no", request.getParameter("enter_car_type_no"), String.class);
			if (queryAttr1 != null && (queryAttr1 = queryAttr1.trim()).length() > 0
					&& queryAttr1.matches("[A-Za-z_][A-Za-z0-9_]*")) {
				if (queryValue1!=null&&(queryValue1=queryValue1.trim()).length()>0) {
					// Quotes and ASCII spaces are stripped from every free-text value, so a search
					// for "AB 12" matches records stored as "AB12" and no quote reaches the LIKE
					// value.
					queryValue1 = queryValue1.replaceAll("\"", "").replaceAll("'", "").replaceAll(" ", "");
					String v1 = null;
					// Plate numbers are upper-cased and also lose ideographic (U+3000) and
					// six-per-em (U+2006) spaces; when nothing remains the plate filter is skipped
					// instead of matching on an empty string.
					if ("enter_plate".equals(queryAttr1)) {
						v1 = queryValue1.toUpperCase();
						v1 = v1.replaceAll("\u3000", "");
						v1 = v1.replaceAll(" ", "");
						v1 = v1.replaceAll("\u2006", "");
						if (v1.length() > 0)
							sp.addLike(queryAttr1, v1);
					}else {
						sp.addLike(queryAttr1, queryValue1);
					}
				}
			}
			if ("query".equals(op)) {
				sp.setOrerbySql(WebUtil.getOrderBy(request, "enter_time DESC"));
				Pagination p = WebUtil.getPagination(request);
				List<Map<String, Object>> dataList = commonDaoService.selectList(sp, p);
				List<Map<String, Object>> resultList = new ArrayList<>(dataList == null ? 0 : dataList.size());
				if (dataList != null && !dataList.isEmpty()) {
					DateFormat dfx = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
							ServiceUtil.getServiceContext().getDateLocale());
					long currentMills = System.currentTimeMillis();
					ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
					long parkingTimeLen;
					for (Map<String, Object> data : dataList) {
						String enter_plate_pic = (String) data.get("enter_plate_pic");
						String hostNo = (String) data.get("enter_host_no");
						// Plate and car picture paths are rewritten in place to URIs; the raw
						// plate path is kept in a local so a second, non-true variant can be built
						// below.
						data.put("enter_plate_pic", getPicUri(request.getContextPath(), enter_plate_pic, hostNo, true));
						String enter_car_pic = (String) data.get("enter_car_pic");
						data.put("enter_car_pic", getPicUri(request.getContextPath(), enter_car_pic, hostNo,true));
						// The extra plate picture is added only when both pictures exist, so the
						// page can show the car picture and plate picture together.
						if (enter_car_pic != null && enter_car_pic.length() > 0 && enter_plate_pic != null
								&& enter_plate_pic.length() > 0) {
							data.put("enter_plate_pic0", getPicUri(request.getContextPath(), enter_plate_pic, hostNo,false));
						}

						String v = (String) data.get("enter_plate");
						if(v==null)data.put("enter_plate", "");

						Integer enter_plate_source = (Integer) data.get("enter_plate_source");
						String v1 = null;
						// A source label is shown only when a plate is present; unknown source
						// codes and missing plates both give an empty description.
						if(enter_plate_source!=null && v!=null && v.length()>0){
							if(enter_plate_source==0){
								v1 = L.get("labelRecognition");//识别
							} else if(enter_plate_source==1){
								v1 = L.get("buttonPlateNumberPass");//车牌放行
							} else if(enter_plate_source==2){
								v1 = L.get("labelManualModify");//修改
							} else if(enter_plate_source==3){
								v1 = "ETC";
							} else if(enter_plate_source==4){
								v1 = L.get("labelFuzzyMatch");
							}
						}
						if(v1==null){
							v1 = "";
						}
						data.put("pass_desx",v1);
						Date enter_time = (Date) data.get("enter_time");
						
						// Minutes parked are measured against one clock reading taken before the
						// loop, so every row in a page uses the same "now"; a future enter_time is
						// clamped to zero, and a null enter_time throws here.
						parkingTimeLen = currentMills - enter_time.getTime();
						if (parkingTimeLen < 0L) {
							parkingTimeLen = 0L;
						}
						// Whole minutes, truncated: an entry 119,999 ms ago shows 1 minute, not 2.
						parkingTimeLen = TimeUnit.MILLISECONDS.toMinutes(parkingTimeLen);
						data.put("parkingTimeLen", String.valueOf(parkingTimeLen));
						// The cast to int cannot overflow in practice, since a long stay of 10
						// years is only about 5.3 million minutes.
						data.put("parkingTimeDes", appService.getTimeLenDes((int) parkingTimeLen));
						// enter_time is replaced by its formatted text only after the duration has
						// been computed from the Date; swapping these lines would cast a String to
						// Date on the next use.
						data.put("enter_time", dfx.format(enter_time));
						resultList.add(data);
					}
				}
				WebUtil.printTableListJson(request, response, resultList, p.getRecordsCount());
			}else if (request.getAttribute("removeByQuery")!=null) {
				Date opTime = WebUtil.getNow();
				ClientHost clientHost = WebUtil.getLoginClientHost(request);
				String userCode, userName;
				// The operator recorded for the deletion is the logged-in client host's user when
				// there is one, otherwise the manage user; if neither is logged in this throws on
				// the null user.
				if (clientHost != null) {
					userCode = clientHost.getUserCode();
					userName = clientHost.getUserName();
				} else {
					CarparkUser user = WebUtil.getLoginManageUser(request);
					userCode = user.getUser_code();
					userName = user.getUser_name();
				}
				
				RecordSaveService recordSaveService = (RecordSaveService)ServiceUtil.getServiceContext().getService(
						RecordSaveService.class);
				// Deletion selects ids only, in id order and with no pagination, so every record
				// matching the filter is removed, not just the visible page.
				sp.setOrder_by("id");
				sp.setQueryFields(new String[] {"id"});
				List<Map<String, Object>> dataList = commonDaoService.selectList(sp, null);
				Long id;
				if (dataList != null && !dataList.isEmpty()) {
					for (Map<String, Object> obj : dataList) {
						id = (Long) obj.get("id");
						if (id != null) {
							recordSaveService.removeCarparkPresenceRecord(id, userCode, userName, opTime, true);
						}
					}
				}
				// The reported count is the number of rows selected, including any whose id was
				// null and so were not removed.
				WebUtil.printFinshJson(0, L.get("tipSuccessDeleteRecords", String.valueOf(dataList == null ? 0 : dataList.size())), response);
			}else {
				// Exported rows are in ascending entry order, unlike the on-screen list, which
				// defaults to newest first.
				sp.setOrder_by("enter_time");
				// A LinkedHashMap keeps insertion order, which fixes the column order of the
				// exported sheet.
				Map<String, String> headAtrrMap = new LinkedHashMap<>();
				headAtrrMap.put("enter_time", L.get("labelEntryTime"));
				headAtrrMap.put("enter_plate", L.get("plateNumber"));
				headAtrrMap.put("enter_plate_source", L.get("labelDescription"));
				headAtrrMap.put("area_name", L.get("labelParkingArea"));
				headAtrrMap.put("enter_channel_name", L.get("labelEntryLane"));
				headAtrrMap.put("passport_type_name", L.get("labelCardType"));
				headAtrrMap.put("enter_car_type_name", L.get("labelVehicle"));
				headAtrrMap.put("car_owner_name", L.get("carOwnerName"));
				headAtrrMap.put("car_owner_addr", L.get("carOwnerAddress"));
				headAtrrMap.put("enter_valid_date", L.get("expiryDate"));
				headAtrrMap.put("enter_balance", L.get("balance"));
				headAtrrMap.put("enter_host_name", L.get("labelHost"));
				headAtrrMap.put("enter_duty_user_name", L.get("labelOperator"));

				ExportService exportService = (ExportService) ServiceUtil.getServiceContext().getService(
						ExportService.class);
				response.setContentType("application/vnd.ms-excel");
				SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMddHHmmss");
				response.addHeader("Content-Disposition", new StringBuilder().append("attachment;filename=Export_")
						.append(df1.format(new Date())).append(".xls").toString());
				//禁止浏览器缓存行为
				response.setHeader("Pragma", "No-cache");
				response.setHeader("Cache-Control", "no-cache");
				response.setDateHeader("Expires", 0);

				OutputStream out = response.getOutputStream();
				// The response stream is closed even when the export fails part way, so the client
				// sees the download end.
				try {
					exportService.exportPresenceRecordExcel(sp, headAtrrMap, out);
				} finally {
					out.close();
				}

			}
		} else if ("showDetail".equals(op)) {
			// A missing or non-numeric id throws NumberFormatException here instead of giving the
			// not-found page.
			Long id = Long.valueOf(request.getParameter("id"));

			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class));
			sp.addEQ("id", id);
			Map<String, Object> dataMap = commonDaoService.selectOne(sp);
			if (dataMap == null) {
				WebUtil.printFinshHtml(response, "404notfound");
				return;
			}
			// The raw Date is read before any rewriting, because enter_time is used unformatted in
			// the discount and self-pay lookups and only formatted at the very end.
			Date enter_time = (Date) dataMap.get("enter_time");
			String enter_car_pic = (String) dataMap.get("enter_car_pic");
			String enter_plate_pic = (String) dataMap.get("enter_plate_pic");

			String hostNo = (String) dataMap.get("enter_host_no");
			dataMap.put("enter_car_pic", getPicUri(request.getContextPath(), enter_car_pic, hostNo,true));
			// Detail view uses the plate picture only when a path exists, otherwise the stored
			// empty or null value stays.
			if (enter_plate_pic!=null && enter_plate_pic.length()>0)
				dataMap.put("enter_plate_pic", getPicUri(request.getContextPath(), enter_plate_pic, hostNo,false));

			DateFormat df1 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,		ServiceUtil.getServiceContext().getDateLocale());
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,		ServiceUtil.getServiceContext().getDateLocale());

			Integer enter_plate_source = (Integer) dataMap.get("enter_plate_source");
			String v = null,v2=null;
			String z = ", ";
			// Source 2 (manual change) and 4 (fuzzy match) also record what was originally read:
			// the recognised plate first, then the ETC plate; only source 2 falls back to the
			// plate-pass label when neither is present.
			if(enter_plate_source!=null){
				if(enter_plate_source==0){
					v = new StringBuilder(" [").append(L.get("labelRecognition")).append("]").toString();
				} else if(enter_plate_source==1){
					v = new StringBuilder(" [").append(L.get("labelManualInput")).append("]").toString();
				} else if(enter_plate_source==2){
					String enter_plate_modify_user_name = (String) dataMap.get("enter_plate_modify_user_name");
					if(enter_plate_modify_user_name!=null && enter_plate_modify_user_name.length()>0){
						v = new StringBuilder("[").append(enter_plate_modify_user_name).append(" ").append(L.get("labelModified")).append("]").toString();
					}else{
						v = new StringBuilder(" [").append(L.get("labelManualModify")).append("]").toString();
					}
					String enter_reg_plate = (String) dataMap.get("enter_reg_plate");
					if(enter_reg_plate!=null && enter_reg_plate.length()>0){
						v2 = new StringBuilder(String.valueOf(L.get("labelRecognition"))).append(" :").append(enter_reg_plate).toString();
					}else{
						//车牌
						String enter_obu_plate = (String) dataMap.get("enter_obu_plate");
						if(enter_obu_plate!=null && enter_obu_plate.length()>0){
							v2 = new StringBuilder("ETC\uff1a").append(enter_obu_plate).toString();
						}
					}
					if(v2==null || v2.length()==0){
						v2 = L.get("buttonPlateNumberPass");//车牌放行
					}
				} else if(enter_plate_source==3){
					v = "[ETC]";
				} else if(enter_plate_source==4){
					v = new StringBuilder("[").append(L.get("labelFuzzyMatch")).append("]").toString();
					String enter_reg_plate = (String) dataMap.get("enter_reg_plate");
					if(enter_reg_plate!=null && enter_reg_plate.length()>0){
						v2 = new StringBuilder(String.valueOf(L.get("labelRecognition"))).append(": ").append(enter_reg_plate).toString();
					}else{
						//车牌
						String enter_obu_plate = (String) dataMap.get("enter_obu_plate");
						if(enter_obu_plate!=null && enter_obu_plate.length()>0){
							v2 = new StringBuilder("ETC\uff1a").append(enter_obu_plate).toString();
						}
					}
				}
			}
			if (v!=null) {
				dataMap.put("enter_plate_source", v);
			}

			// line2 joins the original-plate note, pass state, repeat entry and lane state with ",
			// ", then always ends with host name and duty operator; e.g. "Recognition :AB123,
			// host1, admin".
			StringBuilder sbr = new StringBuilder(128);
			if (v2 != null && v2.length() > 0) {
				if (sbr.length() > 0) sbr.append(z);
				sbr.append(v2);
			}

			v = "";
			Integer pass_state_value = (Integer) dataMap.get("pass_state_value");// PassState
			// Only pass states 1, 4, 6, 7 and 8 add a note; zero, negatives and other codes add
			// nothing.
			if (pass_state_value!=null && pass_state_value > 0) {
					 if (pass_state_value == 6) {
							v = L.get("blacklistCar");//黑名单车辆
					}  else if (pass_state_value == 7) {
							v = L.get("notEnabled");//未启用
					}else if (pass_state_value == 8) {
						v = L.get("disabled");//已禁用
					} else if (pass_state_value == 4) {
							v = L.get("monthlyPassExpired");//月票过期
					}else if (pass_state_value == 1) {
							v = L.get("noPermissionToEntry");//进场禁止放行
					}
			}
			if(v!=null && v.length()>0){
				if (sbr.length() > 0) sbr.append(z);
				sbr.append(v);
			}
		
			Integer record_state = (Integer) dataMap.get("record_state");
			if (record_state!=null) {
				if (record_state == 5) {
					if (sbr.length() > 0) sbr.append(z);
					sbr.append(L.get("repeatEntryParkingArea"));//重复入场
				}
			}
			
			Integer lanState = (Integer) dataMap.get("enter_lan_state");
			if (lanState != null) {
				if (lanState == 1) {//相机断开
					String enter_reg_plate = (String) dataMap.get("enter_reg_plate");
					// A camera disconnect is reported only when nothing was recognised; if a plate
					// was still read, the lane state is not shown.
					if (enter_reg_plate == null || enter_reg_plate.length() == 0) {
						if (sbr.length() > 0) sbr.append(z);
						sbr.append(L.get("errorCameraDisconnected"));
					}
				} else if (lanState == 2) {
					if (sbr.length() > 0) sbr.append(z);
					sbr.append(L.get("errorServerDisconnected"));// 服务器未连接
				} else if (lanState == 3) {
					if (sbr.length() > 0) sbr.append(z);
					sbr.append(L.get("errorHostDisconnected"));// 本机未连接
				}
			}
			if (sbr.length() == 0) {
				sbr.append(dataMap.get("enter_host_name")).append(z).append(	dataMap.get("enter_duty_user_name"));// 进口主机，操作员
			} else {
				sbr.append(", ").append(dataMap.get("enter_host_name")).append(z).append(	dataMap.get("enter_duty_user_name"));// 进口主机，操作员
			}
			dataMap.put("line2", sbr.toString());
			
			
			String car_owner_no = (String) dataMap.get("car_owner_no");
			// line3 is built only for records tied to a car owner; expiry date is shown for pass
			// type 2 and balance for pass type 1.
			if (car_owner_no!=null && car_owner_no.length()>0) {
				sbr = new StringBuilder(128);
				sbr.append(dataMap.get("car_owner_name"));
				Integer pass_type = (Integer) dataMap.get("pass_type");// PassType
				if (pass_type != null) {
					if (pass_type == 2) {
						Date enter_valid_date = (Date) dataMap.get("enter_valid_date");
						if (enter_valid_date != null) {
							if (sbr.length() > 0) sbr.append(z);
							sbr.append(L.get("expiryDate")).append(": ").append(df1.format(enter_valid_date)); // 到 期日:
						}
					} else if (pass_type == 1) {
						BigDecimal enter_balance = (BigDecimal) dataMap.get("enter_balance");
						if (enter_balance!=null) {
							if (sbr.length() > 0) sbr.append(z);
							sbr.append(L.get("balance")).append(": ").append(enter_balance); // 余额
						}
					}
				}
				
				String car_owner_addr = (String) dataMap.get("car_owner_addr");
				if (car_owner_addr!=null && car_owner_addr.length() > 0) {
					if (sbr.length() > 0) sbr.append(z);
					sbr.append(car_owner_addr);
				}
				dataMap.put("line3", sbr.toString());
			}
			request.setAttribute("record", dataMap);
			
			
			ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(
					ApplicationService.class);
			// Discounts and self-payments are matched to this stay by passport number, medium type
			// and the exact entry time, so the Date must be the unformatted value.
			SearchParam sk = new SearchParam().addEQ("passport_number", dataMap.get("passport_number")).addEQ(
					"medium_type", dataMap.get("medium_type")).addEQ("enter_time",dataMap.get("enter_time"));
			sk.setOrder_by("discount_time");
			List<CarparkPassDiscount> discountList = commonDaoService.selectList(sk, CarparkPassDiscount.class,
					null);
			StringBuilder discountInfo = new StringBuilder();
			String v1;
			if (discountList != null && !discountList.isEmpty()) {

				for (CarparkPassDiscount m : discountList) {
					if (discountInfo.length() > 0) {
						discountInfo.append("; ");
					}
					discountInfo.append(m.getDiscount_project_name());
					v1 = m.getDiscount_value_des();
					// When a discount has no stored description, one is derived from method and
					// value and written back onto the object, not to the database.
					if ((v1==null || v1.length()==0) && m.getDiscount_method() != null && m.getDiscount_value()!=null) {
						v1 = appService.getDiscountValueDes(m.getDiscount_method(), m.getDiscount_value());
						m.setDiscount_value_des(v1);
					}
					if (v1!=null && v1.length() > 0) {
						discountInfo.append(' ').append('[').append(v1).append(']');
					}
					if (m.getDiscount_time() != null) {
						discountInfo.append(',').append(' ').append(df1.format(m.getDiscount_time()));
					}
				}
			}

			if (discountInfo!=null && discountInfo.length()>0) {
				dataMap.put("line4", discountInfo.toString());
			}

			SearchParam param1 = new SearchParam().addEQ("passport_number", dataMap.get("passport_number")).addEQ(
					"medium_type", dataMap.get("medium_type")).addEQ("enter_time",dataMap.get("enter_time"));
			param1.setOrder_by("paid_time ASC");
			List<CarparkPassSelfPay> selfPayList = commonDaoService.selectList(param1, CarparkPassSelfPay.class,
					null);
			StringBuilder selfPayInfo = new StringBuilder();
			if (selfPayList != null && !selfPayList.isEmpty()) {
				String paMdes;
				for (CarparkPassSelfPay p1 : selfPayList) {
					if (selfPayInfo.length() > 0) {
						selfPayInfo.append("; ");
					}
					// An unknown pay method leaves out the method label but the amount is still
					// listed.
					paMdes = (String) ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().get(p1.getPaid_method());
					if (paMdes != null)					selfPayInfo.append(paMdes).append(": ");// 付款方式

					selfPayInfo.append(ServiceUtil.getMoneyStr(p1.getPaid_amount()));// 付费金额
					if (p1.getPaid_time() != null) {
						selfPayInfo.append(", ").append(df1.format(p1.getPaid_time()));
					}
				}
			}
			
			if (selfPayInfo!=null && selfPayInfo.length()>0) {
				dataMap.put("line5", selfPayInfo.toString());
			}
			if (enter_time != null) {
				dataMap.put("enter_time", df.format(enter_time));
			}
			
			WebUtil.dispathTemplatePage("report/presenceRecord", request, response);
		}
		else if ("downloadImportExcel".equals(op)) {
		}
	}
}
