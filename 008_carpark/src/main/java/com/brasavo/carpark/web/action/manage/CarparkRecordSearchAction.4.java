package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ExportService;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Action(value = "/manage")
public class CarparkRecordSearchAction {     
	
	@Permission("[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuVehicleEntryRecord}] - ({permissionQuery})")
	@LeftMenu(name = "{menuVehicleEntryRecord}", parent_name = "{menuWebRecordQuery}", order = 312)
	@Path(value = "/queryEnterPassRecord.action")
	public void queryEnterPassRecord(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		String op = request.getParameter("op");
		
		if(op == null) {
			request.setAttribute("select2Language", WebUtil.getSelect2Language());
			request.setAttribute("dataTableLanguage", WebUtil.getDataTableLanguage());
			
			Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap(); 
			if(areaMap != null) {
				request.setAttribute("areaMap", areaMap);
			}
			
			Map<String, ChannelArea> channalAreaMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();
			Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
			List<CarparkChannel> channelList = new ArrayList<CarparkChannel>();
			if(channelMap != null && !channelMap.isEmpty()) {
				ChannelArea cha;
				for(CarparkChannel ch : channelMap.values()) {
					cha = channalAreaMap.get(ch.getChannel_no());
					if(cha != null && cha.getEnterAreas() != null && !cha.getEnterAreas().isEmpty()) {
						channelList.add(ch);
					}
				}
			}
			request.setAttribute("channelList", channelList);
			
			Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
			if(passportTypeMap != null) {
				request.setAttribute("passportTypeMap", passportTypeMap);
			}
			
			Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
			if(carTypeMap != null) {
				request.setAttribute("carTypeMap", carTypeMap);
			}
			
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			request.setAttribute("endTime", formatter.format(calendar.getTime()));
			
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			request.setAttribute("startTime", formatter.format(calendar.getTime()));

			WebUtil.showMainContentWithHead(L.get("menuVehicleEntryRecord"), "report/enterPassRecord", request, response);
		} else if("query".equals(op) || request.getAttribute("export") != null) {
			CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			
			SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkPassRecord.class));
					
			String queryAttr1 = request.getParameter("queryAttr1");
			String queryValue1 = request.getParameter("queryAttr1_value");
			String start_enter_time = request.getParameter("start_enter_time");
			String end_enter_time = request.getParameter("end_enter_time");
			String _record_des = request.getParameter("record_des");

			if(start_enter_time != null && start_enter_time.length() > 0) {
				sp.addGTE("pass_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start_enter_time));
			}
			
			if(end_enter_time != null && end_enter_time.length() > 0) {
				sp.addLTE("pass_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end_enter_time));
			}
			
			//只查入场未出场的记录
			sp.addEQ("exit_time", null);
			sp.addNotEQ("enter_time", null);
						
			setMutiSelect(sp, "area_no", request.getParameter("area_no"), String.class);
			setMutiSelect(sp, "enter_channel_no", request.getParameter("enter_channel_no"), String.class);
			setMutiSelect(sp, "passport_type_no", request.getParameter("passport_type_no"), String.class);
			setMutiSelect(sp, "enter_car_type_no", request.getParameter("enter_car_type_no"), String.class);
			
			// The attribute name becomes a column in the LIKE clause, so it must look like an
			// identifier: a letter or underscore first, then letters, digits or underscores.
			// Anything else drops the free-text filter entirely.
			if (queryAttr1 != null && (queryAttr1 = queryAttr1.trim()).length() > 0 
					&& queryAttr1.matches("[A-Za-z_][A-Za-z0-9_]*")
					&& queryValue1 != null && (queryValue1 = queryValue1.trim()).length() > 0) {
				// Quotes and ASCII spaces are removed from every free-text value. So "A B'C"
				// searches for "ABC".
				queryValue1 = queryValue1.replaceAll("\"", "").replaceAll("'", "").replaceAll(" ", "");
				if("enter_plate".equals(queryAttr1)) {
					String plateValue = queryValue1.toUpperCase();
					plateValue = plateValue.replaceAll("\u3000", ""); //全角空格
					plateValue = plateValue.replaceAll(" ", ""); //半角空格
					plateValue = plateValue.replaceAll("\u2006", ""); //空格
					
					// A plate made only of spaces becomes empty once they are stripped. The filter
					// is then skipped instead of adding an empty LIKE.
					if(plateValue.length() > 0) {
						sp.addLike(queryAttr1, plateValue);
					}
				} else {
					sp.addLike(queryAttr1, queryValue1);
				}
			}
			
			if(_record_des != null && (_record_des = _record_des.trim()).length() > 0) {
				// A non-numeric record_des throws NumberFormatException and ends the request.
				// Codes 100 and 101 are special cases; every other number is matched as an
				// enter_plate_source value.
				int recordDesType = Integer.parseInt(_record_des);
				if(recordDesType == 100) {
					sp.addEQ("record_state", 5);
				} else if(recordDesType == 101) {
					sp.addNotEQ("remove_op_time", null);
				} else {
					sp.addEQ("enter_plate_source", recordDesType);
				}
			}
			
			// Here op is anything but "query", so only an export gets this far. It streams CSV and
			// returns before ordering and pagination are applied, so the export is neither paged
			// nor sorted by the request.
			if(!"query".equals(op)) {
				// A LinkedHashMap keeps insertion order, which sets the CSV column order. The keys
				// must match the record's column names.
				Map<String, String> headAtrrMap = new LinkedHashMap<String, String>();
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
				
				ExportService exportService = (ExportService)ServiceUtil.getServiceContext().getService(ExportService.class);
				response.setContentType("text/plain; charset="+ServiceUtil.getServiceContext().getLocaleCharacterEncoding());
				response.setCharacterEncoding(ServiceUtil.getServiceContext().getLocaleCharacterEncoding());
				
				SimpleDateFormat fileTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				response.addHeader("Content-Disposition", "attachment;filename=EntryRecord_" + fileTimeFormat.format(new Date()) + ".csv");
		        response.setHeader("Pragma", "No-cache");
		        response.setHeader("Cache-Control", "no-cache");
		        response.setDateHeader("Expires", 0);
				
				// The writer is closed in finally, so the response is committed even when the
				// export throws.
				PrintWriter out = response.getWriter();	
				try {
					exportService.exportEnterRecordCsv(sp, headAtrrMap , out);
					
				} finally {
					out.close();
				}
				return;
			}
			
			sp.setOrerbySql(WebUtil.getOrderBy(request, "pass_time DESC"));
			Pagination p = WebUtil.getPagination(request);
			List<Map<String, Object>> dataList = commonDaoService.selectList(sp, p);
			
			// Sized to the page result so the list needs no regrowth; a null result yields an
			// empty table, not an error.
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(dataList == null ? 0 : dataList.size());
			if(dataList != null && !dataList.isEmpty()) {
				DateFormat timeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ServiceUtil.getServiceContext().getDateLocale());
				
				for(Map<String, Object> data : dataList) {
					String enter_plate_pic = (String)data.get("enter_plate_pic");
					String hostNo = (String)data.get("enter_host_no");
					// The list view always passes true to getPicUri, while the detail view passes
					// false for a non-empty plate picture.
					data.put("enter_plate_pic", getPicUri(request.getContextPath(), enter_plate_pic, hostNo, true));
					String enterPlate = (String)data.get("enter_plate");
					
					String sourceLabel = null;
					Integer enter_plate_source = (Integer)data.get("enter_plate_source");
					// No label is given when the plate is null, even when a source code is set.
					// Codes outside 0 to 4 also give an empty label.
					if(enter_plate_source != null && enterPlate != null) {
						if(enter_plate_source.intValue() == 0) {
							sourceLabel = L.get("labelRecognition");//识别
						} else if(enter_plate_source.intValue() == 1) {
							sourceLabel = L.get("buttonPlateNumberPass");//抬杆
						} else if(enter_plate_source.intValue() == 2) {
							sourceLabel = L.get("labelManualModify");
						}  else if(enter_plate_source.intValue() == 3) {
							sourceLabel = "ETC";
						}  else if(enter_plate_source.intValue() == 4) {
							sourceLabel = L.get("labelFuzzyMatch");//模糊匹配
						}
					}
					
					if(sourceLabel == null)
						sourceLabel = "";
					
					data.put("pass_desx", sourceLabel);
					
					// recordDesc starts empty, so the comma check before the repeat-entry text
					// never fires. Only the deleted-record text can follow another entry, joined
					// with "<br>".
					String recordDesc = "";
					
					Integer record_state = (Integer)data.get("record_state");
					if(record_state != null && record_state == 5) {
						if(recordDesc.length() > 0) {
							recordDesc += ", ";
						}
						recordDesc += L.get("repeatEntryParkingArea");
					}
					
					if(data.get("remove_op_time") != null) {
						if(recordDesc.length() > 0) {
							recordDesc += "<br>";
						}
						recordDesc += L.get("labelManuallyDeleteParkingRecord");
					}
					
					data.put("record_des", recordDesc);
					
					Date enter_time = (Date)data.get("enter_time");
					// enter_time must not be null here. The query filters out null entry times,
					// and DateFormat.format rejects null.
					data.put("enter_time", timeFormat.format(enter_time));
					resultList.add(data);
				}
			}
			
			WebUtil.printTableListJson(request, response, resultList, p.getRecordsCount());
			
		} else if("showDetail".equals(op)) {
			// A missing or non-numeric id throws here before any lookup.
			Long id = Long.valueOf(request.getParameter("id"));
			
			CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			
			SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkPassRecord.class));
			sp.addEQ("id", id);
			
			Map<String, Object> dataMap = commonDaoService.selectOne(sp);
			if(dataMap == null) {
				WebUtil.printFinshHtml(response, "404notfound");//该通行记录已经被删除
				return;
			}
			
			Date enter_time = (Date)dataMap.get("enter_time");
			Date pass_time = (Date)dataMap.get("pass_time");
			
			String enter_car_pic = (String)dataMap.get("enter_car_pic");
			String enter_plate_pic = (String)dataMap.get("enter_plate_pic");
			String hostNo = (String)dataMap.get("enter_host_no");
			
			dataMap.put("enter_car_pic", getPicUri(request.getContextPath(), enter_car_pic, hostNo, true));
			if(enter_plate_pic != null && enter_plate_pic.length() > 0) {
				dataMap.put("enter_plate_pic", getPicUri(request.getContextPath(), enter_plate_pic, hostNo, false));
			}
			
			Integer enter_plate_source = (Integer)dataMap.get("enter_plate_source");
			
			
			String sourceText = null;
			String plateText = null;
			
			// Parts of line2 are joined with this separator only after the first part, so line2
			// never starts with ", ".
			String separator = ", ";
			
			if(enter_plate_source != null) {
				if(enter_plate_source.intValue() == 0) {
					//识别
					sourceText = new StringBuilder(" [").append(L.get("labelRecognition")).append("]").toString();
				} else if(enter_plate_source.intValue() == 1) {
					// 手工输入
					sourceText = new StringBuilder(" [").append(L.get("labelManualInput")).append("]").toString();
				} else if(enter_plate_source.intValue() == 2) {
					//手工修改
					String enter_plate_modify_user_name =(String)dataMap.get("enter_plate_modify_user_name"); 
					if(enter_plate_modify_user_name != null && enter_plate_modify_user_name.length() > 0) {
						sourceText = new StringBuilder("[").append(enter_plate_modify_user_name).append(" ").append(L.get("labelModified")).append("]").toString();
					} else {
						sourceText = new StringBuilder(" [").append(L.get("labelManualModify")).append("]").toString();
					}
					
					String enter_reg_plate = (String)dataMap.get("enter_reg_plate");
					if(enter_reg_plate != null && enter_reg_plate.length() > 0) {
						plateText = new StringBuilder(String.valueOf(L.get("labelRecognition"))).append(" :").append(enter_reg_plate).toString(); //识别：
					} else {
						String enter_obu_plate = (String)dataMap.get("enter_obu_plate");
						if(enter_obu_plate != null && enter_obu_plate.length() > 0) {
							plateText = new StringBuilder("ETC：").append(enter_obu_plate).toString();
						}
					}
					
					// For a manually modified plate with neither a recognised nor an ETC plate,
					// the plate-pass label is shown instead.
					if(plateText == null || plateText.length() == 0) {
						plateText = L.get("buttonPlateNumberPass");
					}
				} else if(enter_plate_source.intValue() == 3) {
					//ETC
					sourceText = "[ETC]"; 
				} else if(enter_plate_source.intValue() == 4) {
					//模糊匹配
					sourceText = new StringBuilder("[").append(L.get("labelFuzzyMatch")).append("]").toString();//模糊匹配
					String enter_reg_plate = (String)dataMap.get("enter_reg_plate");
					if(enter_reg_plate != null && enter_reg_plate.length() > 0) {
						plateText = new StringBuilder(String.valueOf(L.get("labelRecognition"))).append(": ").append(enter_reg_plate).toString(); 
					} else {
						String enter_obu_plate = (String)dataMap.get("enter_obu_plate");
						if(enter_obu_plate != null && enter_obu_plate.length() > 0) {
							plateText = new StringBuilder("ETC：").append(enter_obu_plate).toString();
						}
					}
				}
			}
			
			// When the source code is null or unknown, the raw numeric enter_plate_source stays in
			// the map.
			if(sourceText != null)
				dataMap.put("enter_plate_source", sourceText);
			
			StringBuilder sbr = new StringBuilder(128);
			
			if(plateText != null && plateText.length() > 0) {
				if(sbr.length() > 0) {
					sbr.append(separator);
				}
				sbr.append(plateText);
			}
			
			// sourceText is reused for the pass-state text. Only states 1, 4, 6, 7 and 8 add a
			// message.
			sourceText = "";
			Integer pass_state_value = (Integer)dataMap.get("pass_state_value");
			if(pass_state_value != null && pass_state_value >0) {
				if(pass_state_value == 6) {
					sourceText = L.get("blacklistCar");
				} else if(pass_state_value == 7) {
					sourceText = L.get("notEnabled");//"车夹卡未启用";
				} else if(pass_state_value == 8) {
					sourceText = L.get("disabled");//"车夹卡已失效";
				} else if(pass_state_value == 4) {
					sourceText = L.get("monthlyPassExpired");//"车夹卡已过期";
				} else if(pass_state_value == 1) {
					sourceText = L.get("noPermissionToEntry");//"车夹卡无权限进入停车场";
				} 
			}
			
			if(sourceText != null && sourceText.length() > 0) {
				if(sbr.length() > 0) {
					sbr.append(separator);
				}
				sbr.append(sourceText);
			}
			
			Integer record_state = (Integer)dataMap.get("record_state");
			if(record_state != null && record_state==5) {
				if(sbr.length() > 0) {
					sbr.append(separator);
				}
				sbr.append(L.get("repeatEntryParkingArea"));//"重复入同一停车区域";
			}
			
			Integer lanState = (Integer)dataMap.get("enter_lan_state");
			if(lanState != null && lanState != 0) {
				if(lanState == 1) {
					// A disconnected camera is reported only when no plate was recognised. A
					// recognised plate shows that the camera answered.
					String enter_reg_plate = (String)dataMap.get("enter_reg_plate");
					if(enter_reg_plate == null || enter_reg_plate.length() == 0) {
						if(sbr.length() > 0) {
							sbr.append(separator);
						}
						
						sbr.append(L.get("errorCameraDisconnected"));//"摄像头(车牌识别器)断开";
					}
				} else if(lanState == 2) {
					if(sbr.length() > 0) {
						sbr.append(separator);
					}
					sbr.append(L.get("errorServerDisconnected"));//"后台服务断开";
				} else if(lanState == 3) {
					if(sbr.length() > 0) {
						sbr.append(separator);
					}
					sbr.append(L.get("errorHostDisconnected"));//"主机断开";
				}
			}
		
			// Host and operator names always end line2. A null name is appended as the text
			// "null".
			if(sbr.length() == 0) {
				sbr.append(dataMap.get("enter_host_name"))
				.append(separator)
				.append(dataMap.get("enter_duty_user_name"));
			} else {
				sbr.append(", ").append(dataMap.get("enter_host_name"))
				.append(separator)
				.append(dataMap.get("enter_duty_user_name"));
			}
			
			dataMap.put("line2", sbr.toString());
			
			DateFormat shortFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());
			DateFormat mediumFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ServiceUtil.getServiceContext().getDateLocale());
			
			String car_owner_no = (String)dataMap.get("car_owner_no");
			// line3 is built only for records with an owner. pass_type 2 adds the expiry date and
			// pass_type 1 adds the balance.
			if(car_owner_no != null && car_owner_no.length() > 0) {
				sbr = new StringBuilder(128);
				sbr.append(dataMap.get("car_owner_name"));
				
				Integer pass_type = (Integer)dataMap.get("pass_type");
				if(pass_type != null) {
					if(pass_type == 2) {
						Date enter_valid_date = (Date)dataMap.get("enter_valid_date");
						if(enter_valid_date != null) {
							if(sbr.length() > 0) {
								sbr.append(separator);
							}
							
							sbr.append(L.get("expiryDate") + ": ").append(shortFormat.format(enter_valid_date));
						}
						
					} else if(pass_type == 1) {
						BigDecimal enter_balance = (BigDecimal)dataMap.get("enter_balance");
						if(enter_balance != null) {
							if(sbr.length() > 0) {
								sbr.append(separator);
							}
							sbr.append(L.get("balance") + ": ").append(enter_balance);
						}
					}
				}
				
				String car_owner_addr = (String)dataMap.get("car_owner_addr");
				if(car_owner_addr != null && car_owner_addr.length() > 0) {
					if(sbr.length() > 0) {
						sbr.append(separator);
					}
					sbr.append(car_owner_addr);
				}
				
				dataMap.put("line3", sbr.toString());
			}
			
			Date remove_op_time = (Date)dataMap.get("remove_op_time");
			if(remove_op_time != null) {
				sbr = new StringBuilder(128);
				String opName = (String)dataMap.get("remove_user_name");
				// A single space stands in for a null user name so the message template still
				// fills its first slot.
				if(opName == null) {
					opName = " ";
				}
				String opTime = shortFormat.format(remove_op_time);
				//用户{0}于{1}手工删除了停车记录
				dataMap.put("line4", L.get("tipDeleteParkingRecord5", opName, opTime));
			}
			
			// These dates are formatted last because line2 to line4 above read the raw Date values
			// from the same map.
			if(enter_time != null) {
				dataMap.put("enter_time", mediumFormat.format(enter_time));
			}
			
			if(pass_time != null) {
				dataMap.put("pass_time", mediumFormat.format(pass_time));
			}
			
			request.setAttribute("record", dataMap);
			WebUtil.dispathTemplatePage("report/enterPassRecord", request, response);
		}
	}
	
	@Permission("[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuVehicleEntryRecord}] - ({permissionExport})")
	@Path(value = "/exportEnterPassRecord.action")
	public void exportEnterPassRecord(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// The attribute makes queryEnterPassRecord take its query branch even without op=query,
		// and then the export branch at the first op check.
		request.setAttribute("export", Boolean.TRUE);
		queryEnterPassRecord(request, response);
	}
	
	
}
