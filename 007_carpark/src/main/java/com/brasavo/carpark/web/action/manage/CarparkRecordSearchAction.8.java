package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkRegplateRecord;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.vo.ChannelEquipmentVo;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JavaBeanUtil;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Action("/manage")
public class CarparkRecordSearchAction {

	/**
	 * Sets the "export" request attribute, then hands off to queryCarDiscountRecord, so the export
	 * produces the same rows as the query path with only the output format switched by that flag.
	 */
	@Permission("查询与统计-记录查询-车辆折扣记录导出")
	@Path("/exportCarDiscountRecord.action")
	public void exportCarDiscountRecord(HttpServletRequest req, HttpServletResponse resp)throws Exception {
		req.setAttribute("export", Boolean.TRUE);
		queryCarDiscountRecord(req, resp);
	}
	
	
	@Permission("查询与统计-记录查询-车牌识别日志查询")
	@LeftMenu(name = "车牌识别日志查询", parent_name = "记录查询", order = 318)
	@Path("/queryCarPlateRegLog.action")
	public void
	queryCarPlateRegLog(HttpServletRequest req, HttpServletResponse resp)throws Exception {
		// Without an "op" parameter the page is rendered with default filters; "query" returns one
		// JSON page of rows; "showDetail" renders a single record; any other value produces no
		// response body.
		String op = req.getParameter("op");
		if (op == null) {
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			req.setAttribute("endTime", formatter.format(calendar.getTime()));
			// Truncates the start time to midnight today, so the default window runs from 00:00:00
			// to the current second, e.g. 2024-05-03 00:00:00 to 2024-05-03 14:27:09.
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			req.setAttribute("startTime", formatter.format(calendar.getTime()));
			Map<String, CarparkHost> hosMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
			req.setAttribute("hosMap", hosMap);
			Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
			if (channelMap != null) {
				req.setAttribute("channelMap", channelMap);
			}
			Map<String,List<ChannelEquipmentVo>> channelEqMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVoListMap();
			List<ChannelEquipmentVo> eqList = new LinkedList<ChannelEquipmentVo>();
			if (channelEqMap != null && ! channelEqMap.isEmpty()) {
				for (List<ChannelEquipmentVo> eqs : channelEqMap.values()) {
					if (eqs != null) {
						for (ChannelEquipmentVo eqVo : eqs) {
							// Only equipment of type 33 or 38 is offered in the camera filter
							// list; every other type is left out of eqList.
							if (eqVo.getEquipment_type().intValue() == 33) {
								eqList.add(eqVo);
							} else if (eqVo.getEquipment_type().intValue() == 38) {
								eqList.add(eqVo);
							}
						}
					}
				}
			}
			req.setAttribute("eqList", eqList);
			WebUtil.showMainContentWithHead("车牌识别日志", "report/carplateRegRecord", req, resp);
		} else if ("query".equals(op)) {
			// 查询条件
			String plate_number = req.getParameter("plate_number");
			String start_reg_time = req.getParameter("start_reg_time");
			String end_reg_time = req.getParameter("end_reg_time");
			String host_no = req.getParameter("host_no");
			String channel_no = req.getParameter("channel_no");
			String camera_no = req.getParameter("camera_no");
			
			CommonDaoService commonDaoService = 
					(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			
			SearchParam sp = 
				new SearchParam(commonDaoService.getTableName(CarparkRegplateRecord.class));
		
			// The plate filter is normalised before a LIKE match: trimmed, upper-cased,
			// ideographic and ASCII spaces removed, and every "I" replaced by "1", so input "ab
			// I23" becomes "AB123". If nothing remains after the spaces are stripped, no plate
			// condition is added.
			if (plate_number != null && (plate_number = plate_number.trim()).length() > 0) {
				plate_number = plate_number.toUpperCase();
				plate_number = plate_number.replaceAll("　", "");
				plate_number = plate_number.replaceAll(" ", "");
				plate_number = plate_number.replaceAll("I", "1");
				if (plate_number.length() > 0) {
					sp.addLike("plate_number", plate_number);
				}
			}
			
			// The time bounds must match yyyy-MM-dd HH:mm:ss; any other text makes parse throw
			// ParseException, and the request fails instead of running without that filter. Both
			// bounds are inclusive.
			if (start_reg_time != null && start_reg_time.length() > 0) {
				sp.addGTE("reg_time", 
						(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(start_reg_time));
			}
			
			if (end_reg_time != null && end_reg_time.length() > 0) {
				sp.addLTE("reg_time", 
						(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(end_reg_time));
			}
			
			if (host_no != null && (host_no = host_no.trim()).length() > 0) {
				sp.addEQ("host_no", host_no);
			}
			
			if (channel_no != null && (channel_no = channel_no.trim()).length() > 0) {
				sp.addEQ("channel_no", channel_no);
			}
			
			if (camera_no != null && (camera_no = camera_no.trim()).length() > 0) {
				sp.addEQ("camera_no", camera_no);
			}
			
			String sortOrder = req.getParameter("sortOrder");
			String sortName = req.getParameter("sortName");
			
			// 排序字段只允许列名，排序方向只允许 asc/desc
			if (sortName != null && (sortName = sortName.trim()).length() > 0 
					&& sortOrder != null && (sortOrder = sortOrder.trim()).length() > 0
					&& sortName.matches("[A-Za-z0-9_.]+") && sortOrder.matches("(?i)asc|desc")) {
				sp.setOrder_by((sortName + " " + sortOrder).replaceAll("'", ""));
			} else {
				sp.setOrder_by("reg_time desc");
			}
			
			Pagination p = WebUtil.getPagination(req);
			
			List<Map<String,Object>> dataList = 
					commonDaoService.selectList(sp, p);
			
			// Starts with capacity 0 when the DAO returns null, so the JSON still carries an empty
			// "rows" array together with the total.
			List<Map<String,Object>> resultList = new ArrayList<Map<String,Object>>(dataList == null ? 0 : dataList.size());
			if (dataList != null && ! dataList.isEmpty()) {
				Map<String, CarparkHost> hosMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
				Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
				Map<String,List<ChannelEquipmentVo>> channelEqMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVoListMap();
				Map<String, ChannelEquipmentVo> eqMap = new HashMap<String, ChannelEquipmentVo>();
				
				// Flattens the per-channel equipment lists into a map keyed by equipment number.
				// When the same number appears under two channels, the entry read last wins.
				if (channelEqMap != null && ! channelEqMap.isEmpty()) {
					for (List<ChannelEquipmentVo> eqs : channelEqMap.values()) {
						for (ChannelEquipmentVo eqVo : eqs) {
							eqMap.put(eqVo.getEquipment_no(), eqVo);
						}
					}
				}
				
				String small_pic_path, hostNo, channel_name, camera_ip, host_name;
				CarparkChannel channel;
				ChannelEquipmentVo eq;
				CarparkHost host;
				for (Map<String, Object> data : dataList) {
					small_pic_path = (String)data.get("small_pic_path");
					hostNo = (String)data.get("host_no");
					data.put("small_pic_path", getPicUri(req.getContextPath(), small_pic_path, hostNo, true));
					// 车道名称
					channel = channelMap.get(data.get("channel_no"));
					if (channel != null) {
						channel_name = channel.getChannel_name();
					} else {
						channel_name = "";
					}
					data.put("channel_name", channel_name);
					// 抓拍摄像机ip
					eq = eqMap.get(data.get("camera_no"));
					if (eq != null) {
						// The list view shows the equipment name in place of the IP when the IP is
						// empty, so the camera_ip column is never blank for known equipment.
						if (eq.getEquipment_ip() == null || eq.getEquipment_ip().length() == 0) {
							camera_ip = eq.getEquipment_name();
						} else {
							camera_ip = eq.getEquipment_ip();
						}
					} else {
						camera_ip = "";
					}
					data.put("camera_ip", camera_ip);
					// 主控名称
					host = hosMap.get(hostNo);
					if (host != null) {
						host_name = host.getHost_name();
					} else {
						host_name = "";
					}
					data.put("host_name", host_name);
					// 车牌号码、车牌颜色
					String plateNumber = (String)data.get("plate_number");
					// A colour is appended only when both plate number and colour are non-empty,
					// e.g. "ABC123" with colour "blue" becomes "ABC123 [blue]".
					if (plateNumber != null && plateNumber.length() > 0) {
						String plate_color = (String)data.get("plate_color");
						if (plate_color != null && plate_color.length() > 0) {
							plateNumber = plateNumber + " [" + plate_color + "]";
							data.put("plate_number", plateNumber);
						}
				}
					
					// Builds reg_info from the non-empty recognition fields in a fixed order,
					// separated by 、. Features alone are set off with ；, e.g. "small
					// car、blue；sunroof". The separator is written only once something has already
					// been appended, so the text never starts with one.
					StringBuilder sbr = new StringBuilder();
					
					String plate_type = (String)data.get("plate_type");
					String plate_judge = (String)data.get("plate_judge");
					String plate_confi = (String)data.get("plate_confi");
					String car_color = (String)data.get("car_color");
					String car_logo = (String)data.get("car_logo");
					String car_dir = (String)data.get("car_dir");
					String car_type = (String)data.get("car_type");
					String car_speed = (String)data.get("car_speed");
					String features = (String)data.get("features");
					
					if (plate_type != null && plate_type.length() > 0) {
						if (sbr.length() > 0) {
							sbr.append('、');
						}
						sbr.append(plate_type);
					}
					
					if (plate_judge != null && plate_judge.length() > 0) {
						if (sbr.length() > 0) {
							sbr.append('、');
						}
						sbr.append(plate_judge);
					}
					
					if (plate_confi != null && plate_confi.length() > 0) {
						if (sbr.length() > 0) {
							sbr.append('、');
						}
						sbr.append("可信度：").append(plate_confi);
					}
					
					if (car_color != null && car_color.length() > 0) {
						if (sbr.length() > 0) {
							sbr.append('、');
						}
						sbr.append(car_color);
					}
					
					if (car_logo != null && car_logo.length() > 0) {
						if (sbr.length() > 0) {
							sbr.append('、');
						}
						sbr.append(car_logo);
					}
					
					if (car_dir != null && car_dir.length() > 0) {
						if (sbr.length() > 0) {
							sbr.append('、');
						}
						sbr.append(car_dir);
					}
					
					if (car_type != null && car_type.length() > 0) {
						if (sbr.length() > 0) {
							sbr.append('、');
						}
						sbr.append(car_type);
					}
					
					if (car_speed != null && car_speed.length() > 0) {
						if (sbr.length() > 0) {
							sbr.append('、');
						}
						sbr.append("车速：").append(car_speed);
					}
					
					if (features != null && features.length() > 0) {
						if (sbr.length() > 0) {
							sbr.append('；');
						}
						sbr.append(features);
					}
					
					data.put("reg_info", sbr.toString());
					
					// Code 1 is manual, 10 is the vehicle-type detector and 2 is the ground loop.
					// Null or any other code shows as camera recognition.
					Integer trigger_method = (Integer)data.get("trigger_method");
					if (trigger_method != null && trigger_method.intValue() == 1) {
						data.put("trigger_method", "人工触发");
					} else if (trigger_method != null && trigger_method.intValue() == 10) {
						data.put("trigger_method", "车型识别器");
					} else if (trigger_method != null && trigger_method.intValue() == 2) {
						data.put("trigger_method", "地感线圈");
					} else {
						data.put("trigger_method", "相机识别");
					}
					
					// Every value is converted to a string before being sent as JSON.
					resultList.add(JavaBeanUtil.toStringMap(data));
				}
			}
			
			Map<String,Object> resMap = new HashMap<String,Object>();
			resMap.put("rows", resultList);
			resMap.put("total", p.getRecordsCount());
			
			WebUtil.printFinshJson(resp, GsonBuilder.create().toJson(resMap));
			
		} else if ("showDetail".equals(op)) {
			// A missing or non-numeric id throws NumberFormatException and fails the request.
			Long id = Long.valueOf(req.getParameter("id"));
			
			CommonDaoService commonDaoService = 
					(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			
			SearchParam sp = 
					new SearchParam(commonDaoService.getTableName(CarparkRegplateRecord.class)).addEQ("id", id);
			
			Map<String,Object> dataMap = commonDaoService.selectOne(sp);
			
			// A missing record returns the text "404notfound" with no template rendered.
			if (dataMap == null) {
				WebUtil.printFinshHtml(resp, "404notfound");
				return;
			}
			
			String big_pic_path = (String)dataMap.get("big_pic_path");
			String small_pic_path = (String)dataMap.get("small_pic_path");
			String hostNo = (String)dataMap.get("host_no");
			
			// In the detail view the big picture takes the flag value true and the small picture
			// false, the reverse of the list view, where the small picture took true. The small
			// path is rewritten only when it is non-empty.
			dataMap.put("big_pic_path", getPicUri(req.getContextPath(), big_pic_path, hostNo, true));
			if (small_pic_path != null && small_pic_path.length() > 0) {
				dataMap.put("small_pic_path", getPicUri(req.getContextPath(), small_pic_path, hostNo, false));
			}
			
			Map<String, CarparkHost> hosMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
			Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
			Map<String,List<ChannelEquipmentVo>> channelEqMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVoListMap();
			Map<String, ChannelEquipmentVo> eqMap = new HashMap<String, ChannelEquipmentVo>();
			if (channelEqMap != null && ! channelEqMap.isEmpty()) {
				for (List<ChannelEquipmentVo> eqs : channelEqMap.values()) {
					for (ChannelEquipmentVo eqVo : eqs) {
						eqMap.put(eqVo.getEquipment_no(), eqVo);
					}
				}
			}
			
			Map<String, Object> data = dataMap;
			String channel_name, host_name;
			// 车道名称
			CarparkChannel channel = channelMap.get(data.get("channel_no"));
			if (channel != null) {
				channel_name = channel.getChannel_name();
			} else {
				channel_name = "";
			}
			data.put("channel_name", channel_name);
			// 抓拍摄像机ip
			ChannelEquipmentVo eq = eqMap.get(data.get("camera_no"));
			// Unlike the list view, IP and name are stored as separate keys here, and each is set
			// only when non-empty, so the template may find neither.
			if (eq != null) {
				if (eq.getEquipment_ip() != null && eq.getEquipment_ip().length() > 0) {
					data.put("camera_ip", eq.getEquipment_ip());
				}
				if (eq.getEquipment_name() != null && eq.getEquipment_name().length() > 0) {
					data.put("camera_name", eq.getEquipment_name());
				}
			}
			// 主控名称
			CarparkHost host = hosMap.get(hostNo);
			if (host != null) {
				host_name = host.getHost_name();
			} else {
				host_name = "";
			}
			data.put("host_name", host_name);
			
			// 车牌号码、车牌颜色
			String plateNumber = (String)data.get("plate_number");
			if (plateNumber != null && plateNumber.length() > 0) {
				String plate_color = (String)data.get("plate_color");
				if (plate_color != null && plate_color.length() > 0) {
					plateNumber = plateNumber + " [" + plate_color + "]";
					data.put("plate_number", plateNumber);
				}
			}
			
			// This reg_info omits the features field that the list view appends.
			StringBuilder sbr = new StringBuilder();
			
			String plate_type = (String)data.get("plate_type");
			String plate_judge = (String)data.get("plate_judge");
			String plate_confi = (String)data.get("plate_confi");
			String car_color = (String)data.get("car_color");
			String car_logo = (String)data.get("car_logo");
			String car_dir = (String)data.get("car_dir");
			String car_type = (String)data.get("car_type");
			String car_speed = (String)data.get("car_speed");
			
			if (plate_type != null && plate_type.length() > 0) {
				if (sbr.length() > 0) {
					sbr.append('、');
				}
				sbr.append(plate_type);
			}
			
			if (plate_judge != null && plate_judge.length() > 0) {
				if (sbr.length() > 0) {
					sbr.append('、');
				}
				sbr.append(plate_judge);
			}
			
			if (plate_confi != null && plate_confi.length() > 0) {
				if (sbr.length() > 0) {
					sbr.append('、');
				}
				sbr.append("可信度：").append(plate_confi);
			}
			
			if (car_color != null && car_color.length() > 0) {
				if (sbr.length() > 0) {
					sbr.append('、');
				}
				sbr.append(car_color);
			}
			
			if (car_logo != null && car_logo.length() > 0) {
				if (sbr.length() > 0) {
					sbr.append('、');
				}
				sbr.append(car_logo);
			}
			
			if (car_dir != null && car_dir.length() > 0) {
				if (sbr.length() > 0) {
					sbr.append('、');
				}
				sbr.append(car_dir);
			}
			
			if (car_type != null && car_type.length() > 0) {
				if (sbr.length() > 0) {
					sbr.append('、');
				}
				sbr.append(car_type);
			}
			
			if (car_speed != null && car_speed.length() > 0) {
				if (sbr.length() > 0) {
					sbr.append('、');
				}
				sbr.append("车速：").append(car_speed);
			}
			
			data.put("reg_info", sbr.toString());
			
			// Code 2 is not mapped here, so ground-loop records show as camera recognition in the
			// detail view while the list shows them correctly.
			Integer trigger_method = (Integer)data.get("trigger_method");
			if (trigger_method != null && trigger_method.intValue() == 1) {
				data.put("trigger_method", "人工触发");
			} else if (trigger_method != null && trigger_method.intValue() == 10) {
				data.put("trigger_method", "车型识别器");
			} else {
				data.put("trigger_method", "相机识别");
			}
			
			req.setAttribute("record", data);
			WebUtil.dispathTemplatePage("report/carplateRegRecord", req, resp);
		}
	}
	
	
}
