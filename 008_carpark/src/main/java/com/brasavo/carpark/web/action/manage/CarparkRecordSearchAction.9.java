package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkRegplateRecord;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.vo.ChannelEquipmentVo;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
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
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the plate-recognition log page. The "op" request parameter picks the mode: missing shows
 * the query page, "query" returns one page of rows as table JSON, and "showDetail" renders a
 * single record. Any other value writes no response.
 */
@Action(value = "/manage")
public class CarparkRecordSearchAction {

	@Permission("[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuLicensePlateRecognitionLog}] - ({permissionQuery})")
	@LeftMenu(name = "{menuLicensePlateRecognitionLog}", parent_name = "{menuWebRecordQuery}", order = 317)
	@Path(value = "/queryCarPlateRegLog.action")
	public void queryCarPlateRegLog(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A missing "op" shows the page, but an empty string matches no branch and produces no
		// output.
		String op = request.getParameter("op");
		if (op == null) { // show query page
			request.setAttribute("select2Language", WebUtil.getSelect2Language());
			request.setAttribute("dataTableLanguage", WebUtil.getDataTableLanguage());
			// The default range runs from today at 00:00:00 to now. "endTime" is formatted before
			// the fields are cleared, because the same Calendar is reused for the start.
			Calendar cl = Calendar.getInstance();
			// A new formatter is built on each request because SimpleDateFormat is not thread-safe
			// and this action can serve requests concurrently.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			request.setAttribute("endTime", df.format(cl.getTime())); // now
			cl.set(Calendar.SECOND, 0);  // second 0
			cl.set(Calendar.MINUTE , 0); // minute 0
			cl.set(Calendar.HOUR_OF_DAY , 0); // hour 0
			cl.set(Calendar.MILLISECOND , 0); // millisecond 0
			request.setAttribute("startTime", df.format(cl.getTime())); // today 00:00:00
			
			Map<String , CarparkHost> hosMap =  ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
			request.setAttribute("hosMap", hosMap);
			
			Map<String , CarparkChannel> channelMap =  ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
			if(channelMap != null){
				request.setAttribute("channelMap", channelMap);
			}

			Map<String,  List<ChannelEquipmentVo>> channelEqMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVoListMap();
			// Only equipment of type 33 is offered in the camera filter. Channels whose list is
			// null are skipped.
			List<ChannelEquipmentVo> eqList = new LinkedList<ChannelEquipmentVo>();
			if(channelEqMap != null && !channelEqMap.isEmpty()){
				for(List<ChannelEquipmentVo> l : channelEqMap.values()){
					if(l != null){
						for(ChannelEquipmentVo v : l){
							// only camera equipment
							if(v.getEquipment_type().intValue() == 33){
								eqList.add(v);
							}
						}
					}
				}
			}
			request.setAttribute("eqList", eqList);
			WebUtil.showMainContentWithHead(L.get("titleLicensePlateRecognitionLog"), "report/carplateRegRecord", request, response);
		} else if("query".equals(op)){ 	// query log
			String plate_number = request.getParameter("plate_number");
			String start_reg_time = request.getParameter("start_reg_time");
			String end_reg_time = request.getParameter("end_reg_time");
			String host_no = request.getParameter("host_no");
			String channel_no = request.getParameter("channel_no");
			String camera_no = request.getParameter("camera_no");

			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkRegplateRecord.class));
			// The plate filter is normalised before matching. It is upper-cased and both
			// full-width (U+3000) and ASCII spaces are removed, so " ab 12 " becomes "AB12". Input
			// made only of spaces adds no filter.
			if (plate_number != null&& (plate_number = plate_number.trim()).length() > 0) {
				String v2 = plate_number.toUpperCase();
				v2 = v2.replaceAll("　", "");
				v2 = v2.replaceAll(" ", "");
				if(v2.length() > 0){
					sp.addLike("plate_number", v2);
				}
			}
			if (start_reg_time != null && start_reg_time.length() > 0) {
				// A value that is present but does not match "yyyy-MM-dd HH:mm:ss" throws
				// ParseException out of this method. Empty values leave that end of the range
				// open.
				sp.addGTE("reg_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start_reg_time));
			}
			if (end_reg_time != null && end_reg_time.length() > 0) {
				// The upper bound is inclusive, so a record at exactly the end second is returned.
				sp.addLTE("reg_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end_reg_time));
			}
			// Host, channel and camera filters are trimmed, then matched exactly. A blank value
			// means no filter.
			if (host_no != null && (host_no = host_no.trim()).length() > 0) {
				sp.addEQ("host_no", host_no);
			}
			if (channel_no != null && (channel_no = channel_no.trim()).length() > 0) {
				sp.addEQ("channel_no", channel_no);
			}
			if (camera_no != null && (camera_no = camera_no.trim()).length() > 0) {
				sp.addEQ("camera_no", camera_no);
			}
			String defualtOrderBy = "reg_time desc";
			// When the request gives no sort, rows come back newest first.
			String sortBy = WebUtil.getOrderBy(request, defualtOrderBy);
			sp.setOrder_by(sortBy);
			
			Pagination p = WebUtil.getPagination(request);
			// The pagination object goes into the query first, and its record count is only read
			// afterwards, when the JSON is written.
			List<Map<String, Object>> dataList = commonDaoService.selectList(sp, p);
			
			// A null or empty result still produces an empty list, so the table JSON is always
			// written.
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(dataList == null ? 0 : dataList.size());
			if(dataList != null && !dataList.isEmpty()){
				Map<String , CarparkHost> hosMap =  ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
				Map<String , CarparkChannel> channelMap =  ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
				Map<String,  List<ChannelEquipmentVo>> channelEqMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVoListMap();
				// Flat lookup by equipment_no across all channels. If two channels list the same
				// equipment number, the one iterated last wins.
				Map<String, ChannelEquipmentVo> eqMap = new HashMap<String, ChannelEquipmentVo>();
				if(channelEqMap != null && !channelEqMap.isEmpty()){
					for(List<ChannelEquipmentVo> l : channelEqMap.values()){
						for(ChannelEquipmentVo v : l){
							eqMap.put(v.getEquipment_no(), v);
						}
					}
				}
				// Dates use the service's configured locale in MEDIUM style rather than a fixed
				// pattern, so the displayed text varies by locale.
				DateFormat dfx = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ServiceUtil.getServiceContext().getDateLocale());
				// Each row map is changed in place. After this loop "reg_time" holds a String
				// instead of a Date, and "small_pic_path", "plate_number" and "trigger_method"
				// hold display values rather than stored ones.
				for(Map<String, Object> data : dataList){
					String small_pic_path = (String)data.get("small_pic_path");
					String hostNo = (String)data.get("host_no");
					
					data.put("small_pic_path", getPicUri(request.getContextPath(), small_pic_path, hostNo, true));
					// An unknown channel, camera or host shows as an empty string rather than
					// being left out, so every row has the same keys.
					CarparkChannel channel = channelMap.get(data.get("channel_no"));
					String channel_name;
					if(channel != null){
						channel_name = channel.getChannel_name();
					}else{
						channel_name = "";
					}
					data.put("channel_name", channel_name);
					
					Date reg_time = (Date)data.get("reg_time");
					if(reg_time != null){
						data.put("reg_time", dfx.format(reg_time));
					}
					
					// The list's camera label is "[ip] name" when both are set. Otherwise it is
					// whichever one exists, and it can be null when the equipment has neither.
					ChannelEquipmentVo eq = eqMap.get(data.get("camera_no"));
					String camera_ip;
					if(eq != null){
						if(eq.getEquipment_ip() != null && eq.getEquipment_ip().length() > 0){
							String eqName = eq.getEquipment_name();
							if(eqName != null && eqName.length() > 0){
								camera_ip = new StringBuilder("[").append(eq.getEquipment_ip()).append("] ").append(eqName).toString();
							}else{
								camera_ip = eq.getEquipment_ip();
							}
						}else{
							camera_ip = eq.getEquipment_name();
						}
					}else{
						camera_ip = "";
					}
					data.put("camera_ip", camera_ip);
					
					CarparkHost host = hosMap.get(hostNo);
					String host_name;
					if(host != null){
						host_name = host.getHost_name();
					}else{
						host_name = "";
					}
					data.put("host_name", host_name);
					String plateNumber = (String)data.get("plate_number");
					// A colour is appended only when a plate number exists, for example "AB12
					// [blue]". A colour with no plate is not shown.
					if(plateNumber != null && plateNumber.length() > 0){
						String plate_color = (String)data.get("plate_color");
						if(plate_color != null && plate_color.length() > 0){
							plateNumber = new StringBuilder(plateNumber).append(" [").append(plate_color).append("]").toString();
							data.put("plate_number", plateNumber);
						}
					}
					// "reg_info" joins only the non-empty fields with ", ", plate fields first and
					// then vehicle fields. Confidence and speed get localised labels, for example
					// "T1, Confidence: 95, red". With all fields empty it is "".
					StringBuilder sbr = new StringBuilder();
					// information
					String plate_type = (String)data.get("plate_type");
					String plate_judge = (String)data.get("plate_judge");
					String plate_confi = (String)data.get("plate_confi");
					
					String car_color = (String)data.get("car_color");
					String car_logo = (String)data.get("car_logo");
					String car_dir = (String)data.get("car_dir");
					String car_type = (String)data.get("car_type");
					String car_speed = (String)data.get("car_speed");
					// plate info
					if(plate_type != null && plate_type.length() > 0){
						if(sbr.length() > 0){
							sbr.append(", ");
						}
						sbr.append(plate_type);
					}
					if(plate_judge != null && plate_judge.length() > 0){
						if(sbr.length() > 0){
							sbr.append(", ");
						}
						sbr.append(plate_judge);
					}
					if(plate_confi != null && plate_confi.length() > 0){
						if(sbr.length() > 0){
							sbr.append(", ");
						}
						sbr.append(L.get("labelConfidence")).append(": ").append(plate_confi);
					}
					// vehicle info
					if(car_color != null && car_color.length() > 0){
						if(sbr.length() > 0){
							sbr.append(", ");
						}
						sbr.append(car_color);
					}
					if(car_logo != null && car_logo.length() > 0){
						if(sbr.length() > 0){
							sbr.append(", ");
						}
						sbr.append(car_logo);
					}
					if(car_dir != null && car_dir.length() > 0){
						if(sbr.length() > 0){
							sbr.append(", ");
						}
						sbr.append(car_dir);
					}
					
					if(car_type != null && car_type.length() > 0){
						if(sbr.length() > 0){
							sbr.append(", ");
						}
						sbr.append(car_type);
					}
					if(car_speed != null && car_speed.length() > 0){
						if(sbr.length() > 0){
							sbr.append(", ");
						}
						sbr.append(L.get("labelSpeed")).append(": ").append(car_speed);
					}
					data.put("reg_info", sbr.toString());
					
					// Codes 1 to 4 map to their own labels. A null or any other code is shown as a
					// recognizer trigger.
					Integer trigger_method = (Integer)data.get("trigger_method");
					if(trigger_method != null){
						if(trigger_method.intValue() == 1){
							data.put("trigger_method", L.get("labelManualTrigger"));
						}else if(trigger_method.intValue() == 2){
							data.put("trigger_method", L.get("labelSoftwareTrigger"));
						}else if(trigger_method.intValue() == 3){
							data.put("trigger_method", L.get("labelVideoTrigger"));
						}else if(trigger_method.intValue() == 4){
							data.put("trigger_method", L.get("labelSenseCoilTrigger"));
						}else{
							data.put("trigger_method", L.get("labelRecognizerTrigger"));
						}
					}else{
						data.put("trigger_method", L.get("labelRecognizerTrigger"));
					}
					resultList.add(data);
				}
			}
			// The total count comes from the pagination, not from the size of resultList, which
			// holds only the current page.
			WebUtil.printTableListJson(request, response, resultList, p.getRecordsCount());
		}else if("showDetail".equals(op)){ // show detail info
			// A missing or non-numeric id throws NumberFormatException here. No 404 page is shown
			// for it.
			Long id = Long.valueOf(request.getParameter("id"));
			
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkRegplateRecord.class))
											.addEQ("id", id);
			Map<String, Object> dataMap = commonDaoService.selectOne(sp);
			// An id with no stored record gets the "404notfound" page, and nothing further runs.
			if(dataMap == null){
				// not found
				WebUtil.printFinshHtml(response, "404notfound");
				return;
			}
			String big_pic_path = (String)dataMap.get("big_pic_path");
			String small_pic_path = (String)dataMap.get("small_pic_path");
			String hostNo = (String)dataMap.get("host_no");
			
			// The detail view always rewrites the big picture path. The small path is rewritten
			// only when it is non-empty, and it passes false where the list passes true.
			dataMap.put("big_pic_path", getPicUri(request.getContextPath(), big_pic_path, hostNo, true));
			if(small_pic_path != null && small_pic_path.length() > 0){
				dataMap.put("small_pic_path", getPicUri(request.getContextPath(), small_pic_path, hostNo, false));
			}
			Map<String , CarparkHost> hosMap =  ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
			Map<String , CarparkChannel> channelMap =  ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
			Map<String,  List<ChannelEquipmentVo>> channelEqMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVoListMap();
			Map<String, ChannelEquipmentVo> eqMap = new HashMap<String, ChannelEquipmentVo>();
			if(channelEqMap != null && !channelEqMap.isEmpty()){
				for(List<ChannelEquipmentVo> l : channelEqMap.values()){
					for(ChannelEquipmentVo v : l){
						eqMap.put(v.getEquipment_no(), v);
					}
				}
			}
			// The detail view repeats the list's row formatting with two differences. The camera
			// IP and name go into separate "camera_ip" and "camera_name" keys, and either key is
			// absent when its value is empty.
			Map<String, Object> data = dataMap;
			CarparkChannel channel = channelMap.get(data.get("channel_no"));
			String channel_name;
			if(channel != null){
				channel_name = channel.getChannel_name();
			}else{
				channel_name = "";
			}
			data.put("channel_name", channel_name);
			ChannelEquipmentVo eq = eqMap.get(data.get("camera_no"));
			if(eq != null){
				if(eq.getEquipment_ip() != null && eq.getEquipment_ip().length() > 0){
					data.put("camera_ip", eq.getEquipment_ip());
				}
				if(eq.getEquipment_name() != null && eq.getEquipment_name().length() > 0){
					data.put("camera_name", eq.getEquipment_name());
				}
			}
			Date reg_time = (Date)data.get("reg_time");
			if(reg_time != null){
				// The formatter is created only when a time exists, in the same locale and style
				// as the list.
				DateFormat dfx = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ServiceUtil.getServiceContext().getDateLocale());
				data.put("reg_time", dfx.format(reg_time));
			}
			CarparkHost host = hosMap.get(hostNo);
			String host_name;
			if(host != null){
				host_name = host.getHost_name();
			}else{
				host_name = "";
			}
			data.put("host_name", host_name);
			String plateNumber = (String)data.get("plate_number");
			if(plateNumber != null && plateNumber.length() > 0){
				String plate_color = (String)data.get("plate_color");
				if(plate_color != null && plate_color.length() > 0){
					plateNumber = new StringBuilder(plateNumber).append(" [").append(plate_color).append("]").toString();
					data.put("plate_number", plateNumber);
				}
			}
			StringBuilder sbr = new StringBuilder();
			// information 
			String plate_type = (String)data.get("plate_type");
			String plate_judge = (String)data.get("plate_judge");
			String plate_confi = (String)data.get("plate_confi");
			
			String car_color = (String)data.get("car_color");
			String car_logo = (String)data.get("car_logo");
			String car_dir = (String)data.get("car_dir");
			String car_type = (String)data.get("car_type");
			String car_speed = (String)data.get("car_speed");
			// plate info
			if(plate_type != null && plate_type.length() > 0){
				if(sbr.length() > 0){
					sbr.append(", ");
				}
				sbr.append(plate_type);
			}
			if(plate_judge != null && plate_judge.length() > 0){
				if(sbr.length() > 0){
					sbr.append(", ");
				}
				sbr.append(plate_judge);
			}
			if(plate_confi != null && plate_confi.length() > 0){
				if(sbr.length() > 0){
					sbr.append(", ");
				}
				sbr.append(L.get("labelConfidence")).append(": ").append(plate_confi);
			}
			// vehicle info
			if(car_color != null && car_color.length() > 0){
				if(sbr.length() > 0){
					sbr.append(", ");
				}
				sbr.append(car_color);
			}
			if(car_logo != null && car_logo.length() > 0){
				if(sbr.length() > 0){
					sbr.append(", ");
				}
				sbr.append(car_logo);
			}
			if(car_dir != null && car_dir.length() > 0){
				if(sbr.length() > 0){
					sbr.append(", ");
				}
				sbr.append(car_dir);
			}
			
			if(car_type != null && car_type.length() > 0){
				if(sbr.length() > 0){
					sbr.append(", ");
				}
				sbr.append(car_type);
			}
			if(car_speed != null && car_speed.length() > 0){
				if(sbr.length() > 0){
					sbr.append(", ");
				}
				sbr.append(L.get("labelSpeed")).append(": ").append(car_speed);
			}
			data.put("reg_info", sbr.toString());
			Integer trigger_method = (Integer)data.get("trigger_method");
			if(trigger_method != null){
				if(trigger_method.intValue() == 1){
					data.put("trigger_method", L.get("labelManualTrigger"));
				}else if(trigger_method.intValue() == 2){
					data.put("trigger_method", L.get("labelSoftwareTrigger"));
				}else if(trigger_method.intValue() == 3){
					data.put("trigger_method", L.get("labelVideoTrigger"));
				}else if(trigger_method.intValue() == 4){
					data.put("trigger_method", L.get("labelSenseCoilTrigger"));
				}else{
					data.put("trigger_method", L.get("labelRecognizerTrigger"));
				}
			}else{
				data.put("trigger_method", L.get("labelRecognizerTrigger"));
			}
			
			// The record is exposed as the "record" attribute to the same template used for the
			// query page.
			request.setAttribute("record", data);
			
			WebUtil.dispathTemplatePage("report/carplateRegRecord", request, response);
		}
	}
}
